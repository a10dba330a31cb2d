/*
 * Stores and reads rows of a PROJECT table over JDBC, using a PJCDataSource built once in the
 * constructor and shared by every call. Each method that reaches the database opens its own
 * connection, runs prepared statements, and then closes its statements, result set and connection
 * before it returns. Rows travel as maps keyed "PROJECTID" plus the lower-case column names, and
 * insertProject and updateProject read those same keys. Insert and update first run a SELECT on
 * the project id to check whether it exists, then write. Write methods report statement errors
 * through their return value (null or false), while the select methods throw SelectException.
 */
package com.bravoria.pjc.persist;

import com.bravoria.logging.Logger;
import com.bravoria.pjc.exception.DeleteException;
import com.bravoria.pjc.exception.InsertException;
import com.bravoria.pjc.exception.SelectException;
import com.bravoria.pjc.exception.UpdateException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PJCProjectDBPersistAPI implements IPersistAPI
{
	/**
	 * Logger category name, used to build the static logger below.
	 */
	public final static String PROJECTCONSOLE_LOGGING = "ProjectConsole";
	public static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);
	/**
	 * Left null when the PJCDataSource constructor throws. Each method calls getConnection inside
	 * a try, so the resulting exception is handled by that method's connection catch.
	 */
	PJCDataSource dataSrc = null;

	/**
	 * Constructor for PJCProjectDBPersistAPI
	 */
	public PJCProjectDBPersistAPI()
	{
		logger.debug("PJCProjectDBPersistAPI","init","Entering method.");

		try{
			dataSrc = new PJCDataSource();
		}catch(Exception e){
		
		}

		logger.debug("PJCProjectDBPersistAPI","init","Exitting method.");
	}

	public void deleteUserProject(String projectId, String login) throws InsertException
	{
		logger.debug("PJCProjectDBPersistAPI", "deleteUserProject(String projectId, String login)", "Entering method.");
		logger.debug("PJCProjectDBPersistAPI", "deleteUserProject(String projectId, String login)", "Exitting method.");
	}

	public String getNextSequence(String attribute) throws SelectException
	{
		logger.debug("PJCProjectDBPersistAPI", "getNextSequence(String attribute)", "Entering method.");

		String value = null;
		logger.debug("PJCProjectDBPersistAPI", "getNextSequence(String attribute)", "Exitting method.");
		return value;		
	}

	public String insertUserProject(String projectId, String login) throws InsertException
	{
		System.out.println("insertUserProject(): Entering.");
		String userProjects = null;
		System.out.println("Handled in security.... ");
		return userProjects;
	}

	public static void main(String []args)
	{

	}


	public String selectAllUserProjects() throws SelectException
	{

		System.out.println("selectAllUserProjects(): Entering.");

		String projects = null;

		System.out.println("Handled in security....");
		System.out.println("selectAllUserProjects(): Leaving.");

		return projects;
	}
	
	public String selectUserProjects(String login) throws SelectException
	{

		System.out.println("selectUserProjects(): Entering.");

		String result = null;

		System.out.println("Handled in security....");

		return result;
	}
	
	public BigDecimal deleteProject(BigDecimal projectId) throws DeleteException
	{
		System.out.println("deleteProject(): Entering.");

		Connection conn = null;
		// If no connection can be obtained, the delete fails with DeleteException carrying only
		// the cause's message.
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			throw new DeleteException(e.getMessage());
		}

		// Chooses the return value. It becomes true only once execute() finishes without an
		// exception, which makes the method return projectId; otherwise it returns null.
		boolean retval = false;
		
		PreparedStatement deleteProjPropStmt = null;

		// Errors skip straight to the cleanup below so the connection is always closed
		execute:
		{
			try
			{
				deleteProjPropStmt = conn.prepareStatement("DELETE FROM PROJECT WHERE PROJECTID = ?");
				deleteProjPropStmt.setBigDecimal(1, projectId);
			}
			catch (SQLException e)
			{
				System.out.println(
					"deleteProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
				// Leaves the labelled block without executing anything, so retval stays false and
				// the cleanup below still runs.
				break execute;
			}
			catch (Exception e)
			{
				System.out.println("deleteProject(): Error: Could not prepare delete statement." + e.getMessage());
				retval = false;
				break execute;

			}

			try
			{
				// Success does not depend on how many rows were deleted, so an id with no matching
				// row still returns projectId.
				deleteProjPropStmt.execute();
				retval = true;
			}
			catch (Exception e)
			{
				System.out.println("deleteProject(): Error: Failed to delete row from projects table." + e.getMessage());
				retval = false;

			}
		}

		// A failure while closing the statement turns even a completed delete into a null return.
		if (deleteProjPropStmt != null) 
			try{
				deleteProjPropStmt.close();
				deleteProjPropStmt = null;
			}catch(Exception e){
				System.out.println(
					"deleteProject(): Error: Failed to close PreparedStatement (deleteProjPropStmt) object." +
					e.getMessage());
				retval = false;
			}

		if (conn != null) try { conn.close(); } catch (Exception e){ System.out.println("Failed to close the connection"); }

		System.out.println("deleteProject(): Leaving.");
	
		// For example, deleteProject(new BigDecimal("42")) returns 42 when every step succeeds and
		// null when any step fails.
		if (retval)
			return projectId;
		else
			return null;

	}
	
	public boolean insertProject(BigDecimal projectID, Map projArtifact) throws InsertException
	{
		System.out.println("insertProject(): Entering.");

		Connection conn = null;
		// A connection failure returns false here instead of throwing InsertException.
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		boolean retval = false;
		PreparedStatement insertProjPropStmt = null;
		PreparedStatement selectProjPropStmt = null;
		ResultSet resultSet = null;

		// Errors skip straight to the cleanup below so all resources are always closed
		insert:
		{
			try
			{
				selectProjPropStmt =
					conn.prepareStatement("SELECT PROJECTID FROM PROJECT WHERE PROJECTID = ?");
				selectProjPropStmt.setInt(1, projectID.intValue());
				resultSet = selectProjPropStmt.executeQuery();

				// Finding any row with this id counts as a duplicate. The method returns false and
				// the INSERT is never prepared.
				if (resultSet.next())
				{
					System.out.println("createProject(): Error: Duplicate Project ID. Project ID must be unique.");
					retval = false;
					break insert;
				}
			}
			catch (SQLException e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
				break insert;
			}
			catch (Exception e)
			{
				System.out.println("createProject(): Error: Could not prepare select statement." + e.getMessage());
				retval = false;
				break insert;
			}

			try
			{
				// PROJECT_STATUS is not among the inserted columns. The other values come from
				// projArtifact under the same keys the select methods produce.
				insertProjPropStmt =
					conn.prepareStatement("INSERT INTO PROJECT(PROJECTID, PROJECT_NAME, PROJECT_DESCRIPTION, SYSTEM_RESOURCE_ID) VALUES (?, ?, ?, ?)");
		
				insertProjPropStmt.setBigDecimal(1, projectID);
				// An absent key binds null. A value that is not a String raises
				// ClassCastException, which the catch(Exception) below turns into a false return.
				insertProjPropStmt.setString(2, (String)projArtifact.get("project_name"));
				insertProjPropStmt.setString(3, (String)projArtifact.get("project_description"));
				insertProjPropStmt.setString(4, (String)projArtifact.get("system_resource_id"));

				insertProjPropStmt.execute();
				retval = true;
			}
			catch (SQLException e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
			}
			catch (Exception e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
			}
		}
		// Closing happens in a fixed order: select statement, insert statement, result set, then
		// connection. A failure to close any statement or result set sets retval to false, even
		// though the insert has already run.
		if (selectProjPropStmt != null) 
			try { selectProjPropStmt.close(); selectProjPropStmt = null; } catch(Exception e){
				System.out.println(
					"createProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object." +
					e.getMessage());
				retval = false;
			}
		if (insertProjPropStmt != null) 
			try{
				insertProjPropStmt.close();
				insertProjPropStmt = null;
			}catch(Exception e){
				System.out.println(
					"createProject(): Error: Failed to close PreparedStatement (insertProjPropStmt) object." +
					e.getMessage());
				retval = false;
			}
		if (resultSet != null) 
			try{
				resultSet.close();
				resultSet = null;
			}catch(Exception e){
				System.out.println("createProject(): Error: Failed to close resultset object." + e.getMessage());
				retval = false;
			}

		if (conn != null){ try{ conn.close(); }catch(Exception e){ System.out.println(e.getMessage()); } }

		System.out.println("insertProject(): Leaving.");

		return retval;

	}
	
	public List selectAllProjects() throws SelectException
	{
		System.out.println("selectAllProjects(): Entering.");

		// An empty list, never null, is returned when no active project exists.
		List projects = new ArrayList();
		
		Map projectArtifact = null;

		Connection conn = null;
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			throw new SelectException(e.getMessage());
		}

		// Only rows whose PROJECT_STATUS equals 'active' are returned. The statement has no
		// parameters.
		StringBuffer selectSql = new StringBuffer("SELECT * FROM PROJECT WHERE "+ 
												  "PROJECT_STATUS = 'active'");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(selectSql.toString());
			rs = stmt.executeQuery();
			while(rs.next())
			{
				int _id = rs.getInt("PROJECTID");
				// The id is read as an int and rebuilt through its decimal string, so a stored 42
				// becomes BigDecimal 42 with scale 0.
				BigDecimal id = new BigDecimal(String.valueOf(_id));
				String projName = rs.getString("project_name");
				String masterDb = rs.getString("system_resource_id");
				String projDesc = rs.getString("project_description");
				String projStatus = rs.getString("project_status");
				
				// A new map is created for each row, so the list entries do not share state.
				projectArtifact = new HashMap();
				
				// "PROJECTID" is upper case while the other keys are lower case. insertProject and
				// updateProject read these same lower-case keys.
				projectArtifact.put("PROJECTID", id);
				projectArtifact.put("project_name", projName);
				projectArtifact.put("project_description", projDesc);
				projectArtifact.put("system_resource_id", masterDb);
				projectArtifact.put("project_status", projStatus);
				projects.add(projectArtifact);
			}
		}
		catch(Exception e)
		{
			// Every failure is rethrown as SelectException with only the message. The finally
			// block still releases the statement, result set and connection.
			System.out.println("Exception while selecting the projects "+e.getMessage());
			throw new SelectException(e.getMessage());
		}
		finally
		{		
			// Errors while closing are swallowed, so they never replace a result or an exception
			// already on its way out.
			if(stmt != null) try{stmt.close();}catch(Exception e){e.getMessage();}
			if(rs != null) try{rs.close();}catch(Exception e){ e.getMessage();}
		
			try{ conn.close(); }catch(Exception e){ e.getMessage(); }
		}

		System.out.println("selectAllProjects(): Leaving.");
		
		return projects;
	}
	
	public List selectAllProjects(List projectIDs) throws SelectException
	{
		System.out.println("selectAllProjects(): Entering.");

		// projectIDs must not be null. Each element is cast to BigDecimal when the SQL is built.
		Iterator iterator = projectIDs.iterator();
		List projects = new ArrayList();
		
		Map projectArtifact = null;

		// An empty id list returns an empty result before any connection is opened. This also
		// guarantees that the trailing-comma removal below always has a comma to remove.
		if (projectIDs.isEmpty())
			return projects;

		Connection conn = null;
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			throw new SelectException(e.getMessage());
		}

		// The ids are written into the SQL text. For example, [3, 7] gives "SELECT * FROM PROJECT
		// WHERE PROJECTID IN (3,7) AND PROJECT_STATUS = 'active'".
		StringBuffer selectSql = new StringBuffer("SELECT * FROM PROJECT WHERE PROJECTID IN (");

		while(iterator.hasNext())
		{
			BigDecimal id = (BigDecimal) iterator.next();
			selectSql.append(id).append(",");
		}
		
		// Removes the comma left after the last id.
		selectSql.deleteCharAt(selectSql.length()-1);
		selectSql.append(") AND PROJECT_STATUS = 'active'");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(selectSql.toString());
			rs = stmt.executeQuery();
			while(rs.next())
			{
				// Unlike the no-argument overload, the id is read directly as a BigDecimal, so any
				// scale the driver reports is kept.
				BigDecimal id = rs.getBigDecimal("PROJECTID");
				String projName = rs.getString("project_name");
				String masterDb = rs.getString("system_resource_id");
				String projDesc = rs.getString("project_description");
				String projStatus = rs.getString("project_status");
				
				projectArtifact = new HashMap();
				
				projectArtifact.put("PROJECTID", id);
				projectArtifact.put("project_name", projName);
				projectArtifact.put("project_description", projDesc);
				projectArtifact.put("system_resource_id", masterDb);
				projectArtifact.put("project_status", projStatus);
				projects.add(projectArtifact);
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception while selecting the projects "+e.getMessage());
			throw new SelectException(e.getMessage());
		}
		finally
		{		
			if(stmt != null) try{stmt.close();}catch(Exception e){e.getMessage();}
			if(rs != null) try{rs.close();}catch(Exception e){ e.getMessage();}
		
			try{ conn.close(); }catch(Exception e){ e.getMessage(); }
		}

		return projects;
	}
	
	public Map selectProjectById(BigDecimal projectId) throws SelectException
	{

		System.out.println("selectProjectById(): Entering.");

		Connection conn = null;
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			throw new SelectException(e.getMessage());
		}

		PreparedStatement selectProjPropStmt = null;
		ResultSet resultSet = null;
		// Returned as an empty map when no row matches. It never contains a "PROJECTID" key, and
		// inactive projects are not filtered out.
		Map projectArtifact = new HashMap();
		// Holds the first SQLException so the resources can be closed before it is rethrown as
		// SelectException.
		SQLException failure = null;


		// Errors skip straight to the cleanup below so all resources are always closed, then fail the select
		query:
		{
			try
			{
				selectProjPropStmt = conn.prepareStatement("SELECT * FROM PROJECT WHERE PROJECTID = ?");
				selectProjPropStmt.setBigDecimal(1, projectId);
			}
			catch (SQLException e)
			{
				System.out.println(
					"getProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				failure = e;
				break query;
			}
			try
			{
				resultSet = selectProjPropStmt.executeQuery();

				// If more than one row matched, values from later rows overwrite those from
				// earlier rows.
				while (resultSet.next())
				{
					String projName = resultSet.getString("project_name");
					projectArtifact.put("project_name", projName);
					
					String projDesc = resultSet.getString("project_description");
					projectArtifact.put("project_description", projDesc);
					
					String masterDb = resultSet.getString("system_resource_id");
					projectArtifact.put("system_resource_id", masterDb);
					
					String projectStatus = resultSet.getString("project_status");
					projectArtifact.put("project_status", projectStatus);
				}
			}
			catch (SQLException e)
			{
				System.out.println("getProject(): Error: Failed to query project table." + e.getMessage());
				failure = e;
			}
		}

		// Failures while closing are only printed. They change neither the returned map nor the
		// thrown exception.
		if (selectProjPropStmt != null) 
			try{
				selectProjPropStmt.close();
				selectProjPropStmt = null;
			}catch(SQLException e){
				System.out.println("getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
			}
		if (resultSet != null) 
			try{
				resultSet.close();
				resultSet = null;
			}catch(SQLException e){
				System.out.println("getProject(): Error: Failed to close resultset object.");
			}
		if (conn != null){ try{ conn.close(); }catch(Exception e){ System.out.println(e.getMessage()); } }

		System.out.println("selectProjectById(): Leaving.");

		// The failure is reported only after the cleanup, so the connection is released on both
		// paths.
		if (failure != null)
			throw new SelectException(failure.getMessage());
		return projectArtifact;

	}

	public boolean updateProject(BigDecimal projectID, Map projArtifact) throws UpdateException
	{
		System.out.println("updateProject(): Entering.");

		Connection conn = null;
		// A connection failure returns false instead of throwing UpdateException.
		try{
			conn = dataSrc.getConnection();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		boolean retval = false;
		PreparedStatement updateProjPropStmt = null;
		PreparedStatement selectProjPropStmt = null;
		ResultSet resultSet = null;

		// Errors skip straight to the cleanup below so all resources are always closed
		update:
		{
			try
			{
				selectProjPropStmt =
					conn.prepareStatement("SELECT PROJECTID FROM PROJECT WHERE PROJECTID = ?");
				selectProjPropStmt.setInt(1, projectID.intValue());
				resultSet = selectProjPropStmt.executeQuery();

				// Returns false without updating anything when no row has this id.
				if (!resultSet.next())
				{
					System.out.println("createProject(): Error: Project with id not found.");
					retval = false;
					break update;
				}
			}
			catch (SQLException e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
				break update;
			}
			catch (Exception e)
			{
				System.out.println("createProject(): Error: Could not prepare select statement." + e.getMessage());
				retval = false;
				break update;
			}

			try
			{
				// COALESCE keeps the current status when project_status is null or missing from
				// the map. Name, description and resource id have no COALESCE, so a null from the
				// map is bound as it is. For example, a map with only those three keys changes
				// them and leaves the status untouched.
				updateProjPropStmt =
					conn.prepareStatement("UPDATE PROJECT SET PROJECT_NAME = ?, PROJECT_DESCRIPTION = ?, SYSTEM_RESOURCE_ID = ?, PROJECT_STATUS = COALESCE(?, PROJECT_STATUS) WHERE PROJECTID = ?");
		
				updateProjPropStmt.setString(1, (String)projArtifact.get("project_name"));
				updateProjPropStmt.setString(2, (String)projArtifact.get("project_description"));
				updateProjPropStmt.setString(3, (String)projArtifact.get("system_resource_id"));
				updateProjPropStmt.setString(4, (String)projArtifact.get("project_status"));
				updateProjPropStmt.setBigDecimal(5, projectID);

				updateProjPropStmt.execute();
				retval = true;
			}
			catch (SQLException e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
			}
			catch (Exception e)
			{
				System.out.println(
					"createProject(): Error: Could not get PreparedStatement object. Failed to access DB."
						+ e.getMessage());
				retval = false;
			}
		}
		// Closing follows the same order as insertProject, and any failure to close a statement or
		// result set sets retval to false, even after the update has run.
		if (selectProjPropStmt != null) 
			try { selectProjPropStmt.close(); selectProjPropStmt = null; } catch(Exception e){
				System.out.println(
					"createProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object." +
					e.getMessage());
				retval = false;
			}
		if (updateProjPropStmt != null) 
			try{
				updateProjPropStmt.close();
				updateProjPropStmt = null;
			}catch(Exception e){
				System.out.println(
					"createProject(): Error: Failed to close PreparedStatement (insertProjPropStmt) object." +
					e.getMessage());
				retval = false;
			}
		if (resultSet != null) 
			try{
				resultSet.close();
				resultSet = null;
			}catch(Exception e){
				System.out.println("createProject(): Error: Failed to close resultset object." + e.getMessage());
				retval = false;
			}

		if (conn != null){ try{ conn.close(); }catch(Exception e){ System.out.println(e.getMessage()); } }

		System.out.println("insertProject(): Leaving.");

		// The result is true only when the existence check found the row, the UPDATE executed, and
		// every close succeeded.
		return retval;
	}
}
