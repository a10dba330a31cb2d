/*
 * Keeps node locks and stored tree text in two tables over JDBC: NODE_LOCK holds a "locked" or
 * "unlocked" string per NODE_ID, and PROJECT_PROPERTIES holds tree text keyed by project id and
 * property id. Every method borrows a connection from the dataSrc field, runs its statements, and
 * closes statements, result set and connection in a finally block. The lock and store methods log
 * and rethrow SQLException, while unlockAllNodes and the three tree readers log any failure and
 * return their default result. Lock rows are created on demand, so getLock, setLock and deleteLock
 * may be called in any order for a node. Tree writes go under DEFAULT_PROJECT_ID, while the
 * readers take the project id from the caller's identifier.
 */
package com.bravoria.pjc.persist;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class PjCServiceControllerDBI {
	/**
	 * Stays null if construction failed; getLock and the three tree readers retry creating it, the
	 * other methods use it as it is.
	 */
	private com.bravoria.pjc.persist.PJCDataSource dataSrc = null;
	public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";
	public static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);
	/**
	 * Spliced unquoted into the storeTree and storeUserTree statements as the PROJECTID that every
	 * stored tree is written under.
	 */
	public static final String DEFAULT_PROJECT_ID = "9";
	
	/**
	 * A failure to build the data source is logged, not thrown, so the object is still created
	 * with dataSrc null.
	 */
	public PjCServiceControllerDBI()
	{
		logger.debug("PjCServiceControllerDBI","PjCServiceControllerDBI()","Entering method.");
		try
		{
			dataSrc = new PJCDataSource();
		}
		catch(Exception e)
		{
			logger.severe("PjCServiceControllerDBI","PjCServiceControllerDBI()","could not obtain PJCDataSource");
		}
		logger.debug("PjCServiceControllerDBI","PjCServiceControllerDBI()","Exitting method.");
	}
	
	// Doubles single quotes so the value can be embedded in a quoted SQL literal.
	private static String escapeSql(String value)
	{
		if (value == null)
			return null;
		// Example: a'b becomes a''b, so inside '...' the doubled quote is read as one quote
		// character and the literal ends only at the closing quote.
		return value.replace("'", "''");
	}
	
	/**
	 * Returns true only when the stored LOCK_VALUE is exactly "locked"; it reads an existing row
	 * without changing it. When the node has no row it inserts one as "unlocked" and returns
	 * false, so the first query for a node also creates its row.
	 */
	public boolean getLock(String nodeId) throws SQLException
	{
			String sql = "SELECT LOCK_VALUE FROM NODE_LOCK WHERE NODE_ID = '"+escapeSql(nodeId)+"'";
			// Starts empty, so a missing or different value ends as false at the final comparison.
			String retVal = "";
			PreparedStatement ps = null , statement = null;
			Connection con = null;
			ResultSet res = null;
			
			logger.debug("PjCServiceControllerDBI","getLock(String nodeId)","Entering method.");
			
			try
			{
				if (dataSrc == null)
				{
					dataSrc = new PJCDataSource();
				}
				
				con = dataSrc.getConnection();
				statement = con.prepareStatement(sql);
				logger.debug("PjCServiceControllerDBI","getLock(String nodeId)","Executing query: "+ sql);
				res = statement.executeQuery();
			
				if (res.next())
				{
					retVal = res.getString("LOCK_VALUE");
					logger.debug("PjCServiceControllerDBI","getLock(String nodeId)","Lock value is "+retVal);
				}
				else
				{
					logger.debug("PjCServiceControllerDBI","getLock(String nodeId)","Creating new lock node");
					// does not exist, create lock node
					String updateStr = "insert into NODE_LOCK(NODE_ID, MODIFIED_DATE, LOCK_VALUE) values('"+escapeSql(nodeId)+"', CURRENT DATE, 'unlocked')";
					ps = con.prepareStatement(updateStr);
					ps.executeUpdate();
					
					// Returning here still runs the finally block, so the statements and
					// connection are closed; only the exit log line is skipped.
					return false;
				}
			}
			catch (SQLException e) 
			{
			   logger.severe("PjCServiceControllerDBI","getLock(String nodeId)","Exception creating new lock node. ERROR: "+e.getMessage());
			   throw e;
			} 
			finally
			{
				try
				{
					statement.close();
					ps.close();
					res.close();
				} catch (Exception e) { }
				
			  		// Closed in its own try so the connection close is still attempted when a
			  		// statement close above throws.
			  		try
					{
						con.close();
					}catch(Exception ce){}
			}
			logger.debug("PjCServiceControllerDBI","getLock(String nodeId)","Exitting method.");
			
			// Exact, case-sensitive match against the literal that setLock writes.
			if (retVal.equals("locked"))
			return true;
			else
				return false;

	}
	/**
	 * Writes "locked" or "unlocked" for one node whatever its current value, updating the row when
	 * it exists and inserting it otherwise. With autocommit on, the select and the write are
	 * separate statements, each committed alone. Unlike the list overload, it never refuses to
	 * lock a node that is already locked.
	 */
	public void setLock(String nodeId, boolean lock) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		String updateStr = null;
		String lockvalue = "";
		logger.debug("PjCServiceControllerDBI","setLock(String nodeId, boolean lock)","Entering method.");
			
		try {
	      con = dataSrc.getConnection();
	      con.setAutoCommit(true);
	      stmt = con.createStatement();
	      // Only the presence of a row matters here; the selected LOCK_VALUE is never read.
	      rs = stmt.executeQuery("select LOCK_VALUE from NODE_LOCK where NODE_ID = '"+escapeSql(nodeId)+"'");
	      if (lock) {
	        lockvalue = "locked";
	      }else {
	        lockvalue = "unlocked";
	      }

	      if (rs.next()) {
	      	logger.debug("PjCServiceControllerDBI","setLock(String nodeId, boolean lock)","Going to update lockvalue for "+nodeId+"to "+lockvalue);
	        // lockvalue is always one of the two fixed literals above, so it is spliced without
	        // escaping.
	        updateStr = "update NODE_LOCK set LOCK_VALUE = '"+lockvalue+"' where NODE_ID = '"+escapeSql(nodeId)+"'";
	      }else {
	      	logger.debug("PjCServiceControllerDBI","setLock(String nodeId, boolean lock)","Going to create new lockvalue for "+nodeId+"with lockvalue= "+lockvalue);
	        updateStr = "insert into NODE_LOCK(NODE_ID, MODIFIED_DATE, LOCK_VALUE) values('"+escapeSql(nodeId)+"', CURRENT DATE, '"+lockvalue+"')";
	      }
	      ps = con.prepareStatement(updateStr);

	      ps.executeUpdate();
	    }
	    catch (SQLException e) {
	      logger.severe("PjCServiceControllerDBI","setLock(String nodeId, boolean lock)","Exception occured while updating lockvalue for "+nodeId+"with lockvalue= "+lockvalue);
	      throw e;
	    }
		finally
		{
			try
			{
				stmt.close();
				ps.close();
				rs.close();
			
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

			try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","setLock(String nodeId, boolean lock)","Exitting method.");
		
	}

	/**
	 * Sets every NODE_LOCK row to "unlocked" with one unconditional update. Rows are kept, so a
	 * later getLock finds them and returns false. Errors are logged and swallowed, so the caller
	 * cannot tell whether the update ran.
	 */
	public void unlockAllNodes()
	{
		Connection con = null;
		PreparedStatement ps = null;
		String updateStr = null;
		logger.debug("PjCServiceControllerDBI","unlockAllNodes()","Entering method.");
		try {
			con = dataSrc.getConnection();
			con.setAutoCommit(true);
			logger.debug("PjCServiceControllerDBI","unlockAllNodes()","Going to update unlock nodes.");
			// unset the node lock in table
			updateStr = "update NODE_LOCK set LOCK_VALUE = 'unlocked'";
			ps = con.prepareStatement(updateStr);
			ps.executeUpdate();

			
		}catch (SQLException e) 
		{
			logger.severe("PjCServiceControllerDBI","unlockAllNodes()","Exception occured while unlocking nodes ");
		}
		finally
		{
			try
			{
				ps.close();
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)  {}

			try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","unlockAllNodes()","Exitting method.");
	
	}
	/**
	 * Locks or unlocks a set of nodes as one transaction. When locking, if any listed node is
	 * already "locked" it returns false and writes nothing; otherwise it updates the rows that
	 * exist, inserts rows for the rest, commits and returns true. The caller's list is modified:
	 * ids found in the table are removed from it. Elements must be Strings, and the list must hold
	 * at least one id, since for an empty list the trailing-comma delete gets start -1 and throws
	 * StringIndexOutOfBoundsException.
	 */
	public boolean setLock(ArrayList nodes, boolean lock) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		String updateStr = null;
		String lockvalue = "";
		logger.debug("PjCServiceControllerDBI","setLock(ArrayList nodes, boolean lock)","Entering method.");
		
		try {
	    
      con = dataSrc.getConnection();
      // Autocommit is off so the update and the inserts below commit or roll back together.
      con.setAutoCommit(false);
      stmt = con.createStatement();
      Iterator ior = nodes.iterator();
      StringBuffer nodeids = new StringBuffer("");
      while(ior.hasNext())
      {
      	nodeids.append("'");
      	nodeids.append(escapeSql((String)ior.next()));
      	nodeids.append("'");
      	nodeids.append(",");
      }
      // Drops the trailing comma; for ["a","b"] the buffer 'a','b', becomes 'a','b' for the IN
      // list.
      nodeids.delete(nodeids.length()-1,nodeids.length());
			rs = stmt.executeQuery("select LOCK_VALUE, NODE_ID from NODE_LOCK where NODE_ID in ("+nodeids+")");
			
			
      if (lock) {
        lockvalue = "locked";
      }else {
        lockvalue = "unlocked";
      }
      ArrayList updateNodeIds = new ArrayList();
    
      while(rs.next())
      {
      	String sLock = rs.getString("LOCK_VALUE");
      	String sNodeId = rs.getString("NODE_ID");
      	// a node is already locked, so the whole set cannot be locked
      	if(lockvalue.equals("locked") && sLock.equals("locked"))
      	{
      		// Nothing has been written before this point, so no rollback is needed; the finally
      		// block still runs after the return and repeats these closes, ignoring their
      		// exceptions.
      		try{
	            con.setAutoCommit(true);
							stmt.close();
							rs.close();
							con.close();
						}
						catch (NullPointerException e)
						{
						} catch (Exception e)
						{
						}
           
      		return false;
      	}
      	// Example: for nodes [a,b,c] where a and c have rows, updateNodeIds ends as [a,c] and
      	// nodes as [b], which the insert loop then handles.
      	updateNodeIds.add(sNodeId);
      	// Removes the first matching id, so after the loop nodes holds only ids without a row; a
      	// duplicated input id keeps its second copy and is inserted too.
      	nodes.remove(nodes.indexOf(sNodeId));
      }
      
      ior = updateNodeIds.iterator();
      
      
      
      
      nodeids.delete(0,nodeids.length());
      nodeids = new StringBuffer("");
      while(ior.hasNext())
      {
      	nodeids.append("'");
      	nodeids.append(escapeSql((String)ior.next()));
      	nodeids.append("'");
      	nodeids.append(",");
      }
      
      // Empty when no listed id had a row, in which case the update is skipped and every id is
      // inserted below.
      if(!nodeids.toString().equals(""))
      {
	      nodeids.delete(nodeids.length()-1,nodeids.length());
	      updateStr = "update NODE_LOCK set LOCK_VALUE = '"+lockvalue+"' where NODE_ID in ("+nodeids+")";
	      	
	      ps = con.prepareStatement(updateStr);
	      ps.executeUpdate();
	      ps.close();
      }
      
      // the remaining nodes have no lock row yet
      ior = nodes.iterator();
      // Each insert uses the new lock value and runs in the same transaction as the update above.
      while(ior.hasNext())
      {
      	updateStr = "insert into NODE_LOCK(NODE_ID, MODIFIED_DATE, LOCK_VALUE) values('"+escapeSql((String)ior.next())+"', CURRENT DATE, '"+lockvalue+"')";
	      ps = con.prepareStatement(updateStr);
	    
	      ps.executeUpdate();
	      ps.close();
      }
      
      con.commit();
    }
    catch (SQLException e) {
      // Undoes the update and any inserts from this call before the exception is rethrown.
      try{
      con.rollback();
      }
      catch(SQLException se){}
      logger.severe("PjCServiceControllerDBI","setLock(ArrayList nodes, boolean lock)","Exception occured while updating lockvalue = "+lockvalue);
      throw e;
    }
		finally
		{
			try
			{
				// Autocommit is restored before the connection is closed, on both the success and
				// the failure path.
				con.setAutoCommit(true); 
				try{
				stmt.close();}
				catch(Exception ex){}
				try{
				ps.close();
				}catch(Exception ex){}
				try{
				rs.close();}
				catch(Exception ex){}
				try{
				con.close();}
				catch(Exception ex){}
			
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

			
		}
		
		logger.debug("PjCServiceControllerDBI","setLock(ArrayList nodes, boolean lock)","Exitting method.");	
		return true;
	}
	
	/**
	 * Removes the node's row entirely; a later getLock then finds no row, inserts a fresh
	 * "unlocked" one and returns false. Deleting an id with no row affects zero rows without
	 * error.
	 */
	public void deleteLock(String nodeId) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		logger.debug("PjCServiceControllerDBI","deleteLock(String nodeId)","Entering method.");
		
		try {
      con = dataSrc.getConnection();
      con.setAutoCommit(true);
      stmt = con.createStatement();
      logger.debug("PjCServiceControllerDBI","deleteLock(String nodeId)","GOING TO DELETE LOCK node "+nodeId);
      // delete the lock node for the designated nodeId
      String updateStr = "delete from NODE_LOCK where NODE_ID = '"+escapeSql(nodeId)+"'";
      stmt.executeUpdate(updateStr);
    }
    catch (SQLException e) {
      logger.severe("PjCServiceControllerDBI","deleteLock(String nodeId)","Exception occured while deleting the lock node "+nodeId+". ERROR: "+e.getMessage());
      throw e;
    }
		finally
		{
			try
			{
				stmt.close();
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

			try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","deleteLock(String nodeId)","Exitting method.");
	}
	
	/**
	 * Saves the project tree text under PROPERTYID 'initialprojecttree_rtml' for
	 * DEFAULT_PROJECT_ID, choosing update or insert from a prior select. The two steps are
	 * separate autocommitted statements. The text is bound as a parameter rather than spliced, so
	 * it needs no escaping.
	 */
	public void storeTree(String tree) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		logger.debug("PjCServiceControllerDBI","storeTree(String tree)","Entering method.");	

		try {
			
			con = dataSrc.getConnection();
			con.setAutoCommit(true);
			stmt = con.createStatement();
			rs = stmt.executeQuery("select PROJECTID from PROJECT_PROPERTIES where PROJECTID = "+DEFAULT_PROJECT_ID+" and PROPERTYID = 'initialprojecttree_rtml'");
			String updateStr;
			if (rs.next())
			{
				logger.debug("PjCServiceControllerDBI","storeTree(String tree)","Updating the existing tree...");
				// update operation
				updateStr = "update PROJECT_PROPERTIES set PROPERTYVALUE = ? where PROJECTID = "+DEFAULT_PROJECT_ID+" and PROPERTYID = 'initialprojecttree_rtml'";
			}
			else
			{
				logger.debug("PjCServiceControllerDBI","storeTree(String tree)","Creating a new tree...");
				// create new tree
				updateStr = "insert into PROJECT_PROPERTIES(PROJECTID, PROPERTYID, PROPERTYVALUE) values("+DEFAULT_PROJECT_ID+", 'initialprojecttree_rtml', ?)";
			}

			ps = con.prepareStatement(updateStr);
			// The String is bound with setObject, leaving the choice of SQL type to the driver.
			ps.setObject(1, tree);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.severe("PjCServiceControllerDBI","storeTree(String tree)","Exception while updating/creating a tree. ERROR: "+e.getMessage());
			throw e;
		}
		finally
		{
			try
			{
				try{
				stmt.close();}
				catch(Exception ex){}
				try{
				ps.close();
				}catch(Exception ex){}
				try{
				rs.close();}
				catch(Exception ex){}
			
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

			try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","storeTree(String tree)","Exitting method.");	
	}
	
	/**
	 * Saves tree text like storeTree, but under a caller-given property id. getUserTree and
	 * getProjectTreeWithUserTree look up login plus "_rtml" under the caller's resource id, so
	 * they find this value only when propertyid has that form and the resource id equals
	 * DEFAULT_PROJECT_ID.
	 */
	public void storeUserTree(String tree, String propertyid) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		logger.debug("PjCServiceControllerDBI","storeUserTree(String tree, String propertyid)","Entering method.");

		try {
			
			con = dataSrc.getConnection();
			con.setAutoCommit(true);
			stmt = con.createStatement();
			rs = stmt.executeQuery("select PROJECTID from PROJECT_PROPERTIES where PROJECTID = "+DEFAULT_PROJECT_ID+" and PROPERTYID = '"+escapeSql(propertyid)+"'");
			String updateStr;
			
			if (rs.next())
			{
				logger.debug("PjCServiceControllerDBI","storeUserTree(String tree, String propertyid)","Updating the existing user tree...");
				// update operation
				updateStr = "update PROJECT_PROPERTIES set PROPERTYVALUE = ? where PROJECTID = "+DEFAULT_PROJECT_ID+" and PROPERTYID = '"+escapeSql(propertyid)+"'";
			}
			else
			{
				logger.debug("PjCServiceControllerDBI","storeUserTree(String tree, String propertyid)","Creating a new user tree...");
				// create new tree
				updateStr = "insert into PROJECT_PROPERTIES(PROJECTID, PROPERTYID, PROPERTYVALUE) values("+DEFAULT_PROJECT_ID+", '"+escapeSql(propertyid)+"', ?)";
			}

			ps = con.prepareStatement(updateStr);
			ps.setObject(1, tree);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.severe("PjCServiceControllerDBI","storeUserTree(String tree, String propertyid)","Exception occured while creating/updating a new user tree. ERROR: "+e.getMessage());
			throw e;
		}
		finally
		{
			try
			{
				stmt.close();
				ps.close();
				rs.close();
			
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

			try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","storeUserTree(String tree, String propertyid)","Exitting method.");
	}
	
	/**
	 * Reads the project tree and the current user's tree in one query and returns them as
	 * {projectTree, userTree}; a slot stays null when its row is absent. On any exception it logs
	 * and returns the slots filled so far.
	 */
	public String[] getProjectTreeWithUserTree(com.catapulse.memsvc.SecurityContext securityContext,com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)
	{
			// The CASE ordering puts the project row first, so when both rows exist the first is
			// the project tree and the second the user tree.
			String sql = "select PROPERTYVALUE, PROPERTYID from PROJECT_PROPERTIES where PROJECTID = ? and (PROPERTYID = 'initialprojecttree_rtml' or PROPERTYID = ?) order by case when PROPERTYID = 'initialprojecttree_rtml' then 0 else 1 end";

			String[] retVal = new String[2];
			retVal[0] = null;
			retVal[1] = null;
			
			PreparedStatement statement = null;
			ResultSet res = null;
			Connection con = null;
			long start = 0, stop = 0;

			logger.debug("PjCServiceControllerDBI","getProjectTreeWithUserTree(SecurityContext securityContext, com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Entering method.");	
			
			try 
			{
				if (dataSrc == null)
				{
					dataSrc = new PJCDataSource();
				}
				
				con = dataSrc.getConnection();
				statement = con.prepareStatement(sql);
				statement.setString(1,projectID.getResourceID().toString());
				// The user tree's property id is the principal's login plus "_rtml", the same key
				// getUserTree uses.
				statement.setString(2,securityContext.getPrincipal().getLogin()+"_rtml");
				// Query and fetch times are measured in milliseconds and printed to standard
				// output, separately from the logger.
				start = System.currentTimeMillis();
	
				res = statement.executeQuery();
				stop = System.currentTimeMillis();
System.out.println("PjCServiceControllerDBI:getProjectTreeWithUserTree:  time to execute SQL Query: "+(stop-start));
				if (res.next())
				{
					start = System.currentTimeMillis();
					// a project without its own tree has the user tree alone
					retVal[res.getString(2).equals("initialprojecttree_rtml") ? 0 : 1] = res.getString(1);
stop = System.currentTimeMillis();
System.out.println("PjCServiceControllerDBI:getProjectTreeWithUserTree:  time to get string(1): "+(stop-start));
				}
				
				// With at most one row per property id, a second row can only be the user tree,
				// which the ORDER BY sorts after the project tree.
				if (res.next())
				{
					start = System.currentTimeMillis();
					retVal[1] = res.getString(1);
stop = System.currentTimeMillis();
System.out.println("PjCServiceControllerDBI:getProjectTreeWithUserTree:  time to get string(2): "+(stop-start));
				}
			}
			catch (Exception e) 
			{
			   logger.severe("PjCServiceControllerDBI","getProjectTreeWithUserTree(SecurityContext securityContext, com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exception occured while getting the project tree. ERROR: "+e.getMessage());
			}
			finally
			{	
				try
				{
					statement.close();
					res.close();
				}
				catch (NullPointerException e)
				{
				} catch (Exception e)
				{
				}

			  	try
				{
					con.close();
				}
				catch(NullPointerException e)
				{
				}
				catch(Exception ce){}
			}
			logger.debug("PjCServiceControllerDBI","getProjectTreeWithUserTree(SecurityContext securityContext, com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exitting method.");	

			return retVal;
	}
	/**
	 * Returns the project tree text for the given project, or "" when no row exists or any
	 * exception is logged; unlike getProjectTreeWithUserTree, the default is an empty string, not
	 * null.
	 */
	public String getProjectTree(com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)
	{
			String sql = "select PROPERTYVALUE from PROJECT_PROPERTIES where PROJECTID = ? and PROPERTYID = 'initialprojecttree_rtml'";

			String retVal = "";
			
			PreparedStatement statement = null;
			ResultSet res = null;
			Connection con = null;

			logger.debug("PjCServiceControllerDBI","getProjectTree(com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Entering method.");	
			
			try 
			{
				if (dataSrc == null)
				{
					dataSrc = new PJCDataSource();
				}
				
				con = dataSrc.getConnection();
				statement = con.prepareStatement(sql);
				statement.setString(1,projectID.getResourceID().toString());
				
				res = statement.executeQuery();
				// Only the first row is read; a stored null PROPERTYVALUE is returned as null.
				if (res.next())
				{
					retVal = res.getString(1);
				}
			}
			catch (Exception e) 
			{
			   logger.severe("PjCServiceControllerDBI","getProjectTree(com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exception occured while getting the project tree. ERROR: "+e.getMessage());
			}
			finally
			{	
				try
				{
					statement.close();
					res.close();
				}
				catch (NullPointerException e)
				{
				} catch (Exception e)
				{
				}

			  	try
				{
					con.close();
				}
				catch(NullPointerException e)
				{
				}
				catch(Exception ce){}
			}
			logger.debug("PjCServiceControllerDBI","getProjectTree(com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exitting method.");	
			
			return retVal;
	}
	
	/**
	 * Returns the current user's tree for the given project, keyed by login plus "_rtml", or ""
	 * when there is no row or any exception is logged.
	 */
	public String getUserTree(com.catapulse.memsvc.SecurityContext securityContext,com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID) 
	{
		String sql = "select PROPERTYVALUE from PROJECT_PROPERTIES where PROJECTID = ? and PROPERTYID = ?";
		String retVal = "";
		Connection con = null;
		PreparedStatement statement = null;
		ResultSet res = null;
		logger.debug("PjCServiceControllerDBI","getUserTree(SecurityContext securityContext,com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Entering method.");	
		try 
		{
			if (dataSrc == null)
			{
				dataSrc = new PJCDataSource();
			}
			con = dataSrc.getConnection();
			statement = con.prepareStatement(sql);
			statement.setString(1,projectID.getResourceID().toString());
			// Must match the key the tree was stored under with storeUserTree for the lookup to
			// find it.
			statement.setString(2,securityContext.getPrincipal().getLogin()+"_rtml");
			res = statement.executeQuery();
			if (res.next())
			{
				retVal = res.getString(1);
			}
		}
		catch (Exception e) 
		{
		   logger.severe("PjCServiceControllerDBI","getUserTree(SecurityContext securityContext,com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exception occured while getting the project tree. ERROR: "+e.getMessage());
		}
		finally
		{	
			try
			{
				statement.close();
				res.close();
			}
			catch (NullPointerException e)
			{
			} catch (Exception e)
			{
			}

		  	try
			{
				con.close();
			}
			catch(NullPointerException e)
			{
			}
			catch(Exception ce){}
		}
		logger.debug("PjCServiceControllerDBI","getUserTree(SecurityContext securityContext,com.catapulse.infrastructure.artifact.ArtifactIdentifier projectID)","Exitting method.");		
		return retVal;
	}
}
