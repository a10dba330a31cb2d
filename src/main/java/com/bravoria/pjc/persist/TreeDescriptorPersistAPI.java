/*
 * Stores and fetches tree descriptors as PROJECT_PROPERTIES rows. The initial project tree is
 * stored under initialprojecttree_rtml, the admin tree under initialprojecttree_tcml, and each
 * user's tree under the user principal plus _rtml. Node ids come from a counter row in
 * cata_sequences, which is read and then incremented by one. All methods are static and share one
 * data source created on first use, while each method opens and closes its own connection.
 * insertUserProjectTree first calls removeUserProjectTree, which uses a separate connection, to
 * delete the user's previous row before the new one is inserted.
 */
package com.bravoria.pjc.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Persistence access for the tree descriptors
*/
public class TreeDescriptorPersistAPI 
{
    /**
     * Matches both the project's initial tree row and the row named by the second parameter, so it
     * can return up to two rows; with no ORDER BY, their order is not fixed.
     */
    public static final String SQL_SELECT_PROJECT_USER_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and (PROPERTYID = 'initialprojecttree_rtml' " +
                                      "or PROPERTYID = ?)";
    public static final String SQL_SELECT_USER_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and PROPERTYID = ?";                                  
    public static final String SQL_SELECT_PROJECT_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and PROPERTYID = 'initialprojecttree_rtml'"; 
                                      
    /**
     * Admin counterpart of SQL_SELECT_PROJECT_USER_TREE, keyed on the _tcml project tree instead
     * of the _rtml one.
     */
    public static final String SQL_SELECT_ADMIN_PROJECT_USER_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and (PROPERTYID = 'initialprojecttree_tcml' " +
                                      "or PROPERTYID = ?)";
    public static final String SQL_SELECT_ADMIN_USER_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and PROPERTYID = ?";                                  
    public static final String SQL_SELECT_ADMIN_PROJECT_TREE
                                    = "select PROPERTYVALUE from " +
                                      "PROJECT_PROPERTIES where PROJECTID = ? " +
                                      "and PROPERTYID = 'initialprojecttree_tcml'";                                                                                                                                                           

    /**
     * Column order is project id, property id, value, which matches the bind order in both insert
     * methods.
     */
    public static final String SQL_INSERT_PROJECT_TREE
                                    = "insert into PROJECT_PROPERTIES (PROJECTID, PROPERTYID,PROPERTYVALUE) VALUES(?,?,?)";
    
    /**
     * Binds the property id first and the project id second, the reverse of
     * SQL_DELETE_PROJECT_TREE.
     */
    public static final String SQL_DELETE_USER_PROJECT_TREE
                                    = "delete from "+
                                      "PROJECT_PROPERTIES where propertyid = ? and PROJECTID = ?";

    public static final String SQL_SELECT_NEXT_DESCRIPTOR
             	                    = "";
                                    
    public static final String SQL_SET_NEXT_DESCRIPTOR
             	                    = "";
                                    
    public static final String SQL_DELETE_PROJECT_TREE
                                    = "delete from "+
                                      "PROJECT_PROPERTIES where PROJECTID= ? and PROPERTYID= ?";
                                      
    /**
     * Reads the counter row named cata_node_id_seq; its value is the next node id to hand out.
     */
    public static final String SQL_GET_NODE_ID
             	                    = "select seq_value from cata_sequences where seq_name = 'cata_node_id_seq'";
                                    
    public static final String SQL_UPDATE_NODE_ID
             	                    = "update cata_sequences set seq_value = ? where seq_name = 'cata_node_id_seq'";                                  
    public static final String PROJECT_TREE_KEY 
                                    = "initialprojecttree_rtml"; 
    public static final String PROJECT_TREE_ADMIN_KEY 
                                    = "initialprojecttree_tcml"; 
    /**
     * Suffix for admin-side property ids, matching the _tcml ending of PROJECT_TREE_ADMIN_KEY.
     */
    public static final String USER_TREE_ADMIN_TYPE
                                    = "_tcml";
    /**
     * Appended to a principal to form that user's property id; for example, principal u1 gives
     * u1_rtml.
     */
    public static final String USER_TREE_TYPE
                                    = "_rtml";
	private static PJCDataSource dataSrc = null;
	/**
	 * Returns the counter's current value, stores value + 1, then commits. For example, a stored
	 * 41 returns 41 and leaves 42. If the row is missing, the method writes 0 (that is, -1 + 1)
	 * and returns -1; any exception also gives -1. Synchronizing on the class keeps calls within
	 * one JVM from interleaving the read and the update.
	 */
	public static synchronized int getNodeId()
	{
		int retVal = -1;
		Connection con = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try
		{
			if(dataSrc == null)
				dataSrc = new PJCDataSource();

			con = dataSrc.getConnection();
			
			String sql = SQL_GET_NODE_ID;
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			if(rs.next())
			{
				retVal = rs.getInt(1);
			}
			
			sql = SQL_UPDATE_NODE_ID;
			ps = con.prepareStatement(sql);
			ps.setInt(1, retVal+1);
			ps.executeUpdate();
			ps.close();
			con.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The empty catches absorb the null statement references left when an earlier step
			// fails.
			try
			{
				// closing the statement closes its result set
				stmt.close();
				ps.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				con.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return retVal;
	}
	
    /**
     * Replaces the user's tree for the Project
     * @param projectName The name of the Project
     * @param projectId The Primary Key for the Project
     * @param cataPrincipal The user the tree belongs to
     * @param defaultUserTree The default user tree
     * @param tree The user tree to store
     */
    public static void insertUserProjectTree(String projectName, String projectId, String cataPrincipal, String defaultUserTree, String tree) throws Exception
    {
        // Prints any failure and rethrows it to the caller, unlike the other methods in this
        // class.
        String sql = SQL_INSERT_PROJECT_TREE;
        System.out.println("Executing insert project");
        Connection conn = null;
        PreparedStatement statement = null;
        try
        {
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            conn = dataSrc.getConnection();
            conn.setAutoCommit(true);
            
			// Deletes the old user row first, through removeUserProjectTree's own auto-commit
			// connection, so the user keeps a single row for this project. That method only prints
			// its errors, so the insert still runs even if the delete fails.
			TreeDescriptorPersistAPI.removeUserProjectTree(projectId, cataPrincipal);
		
			System.out.println("Inserting " +projectId + ", " + projectName + USER_TREE_TYPE);
			statement = conn.prepareStatement(sql);
			statement.setString(1, projectId);
			// The property id is the principal plus _rtml, the same key that removeUserProjectTree
			// deletes.
			statement.setString(2, cataPrincipal + USER_TREE_TYPE);
			statement.setString(3, tree);
            
			statement.executeUpdate();
            statement.close();
      }
        catch(Exception e)
        { 
            e.printStackTrace();
			throw e;
        }
        finally
        {
            try
            {
                statement.close();
            }
            catch(Exception e)
            {
            }
            try
            {
                conn.close();
            }
            catch(Exception e)
            {
            }
        }
    }
    
 	/**
 	 * Deletes the principal's _rtml row for the project with auto-commit on. Errors are printed
 	 * and not rethrown, so callers cannot tell whether a row was removed.
 	 */
 	public static void removeUserProjectTree(String projectId, String cataPrincipal)
    {
     	System.out.println("TreeDescriptorPersistAPI:removeUserProjectTree for: " + cataPrincipal + USER_TREE_TYPE + " - Begin");           
        String sql = SQL_DELETE_USER_PROJECT_TREE;
        Connection conn = null;
        PreparedStatement ps = null;
		
        try
        {
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            conn = dataSrc.getConnection();
            conn.setAutoCommit(true);
            
			ps = conn.prepareStatement(sql);
			ps.setString(1, cataPrincipal + USER_TREE_TYPE);
			ps.setString(2, projectId);
			ps.executeUpdate();
			
        }
        catch(Exception e)
		{
			System.out.println("TreeDescriptorPersistAPI:removeUserProjectTree for " + cataPrincipal + USER_TREE_TYPE + " - EXCEPTION CAUGHT:  " + e.getMessage());
		}
		finally
		{
			try
			{
				ps.close();
				conn.close();
			}
			catch(Exception e)
			{
			}
		}
        System.out.println("TreeDescriptorPersistAPI:removeUserProjectTree for: " + cataPrincipal + USER_TREE_TYPE + "   End");
    }
    
    /**
     * Inserts the Initial Project Tree and the admin tree for the Project
     * @param projectName The name of the Project
     * @param projectId The Primary Key for the Project
     * @param defaultProjectTree The admin project tree
     * @param tree The initial project tree
     */
    public static void insertProjectTree(String projectName, String projectId, String defaultProjectTree, String tree)
    {
        // Inserts two rows for the project: tree under PROJECT_TREE_KEY and defaultProjectTree
        // under PROJECT_TREE_ADMIN_KEY, in that order. Any exception is discarded without output.
        String sql = SQL_INSERT_PROJECT_TREE;
        Connection conn = null;
        PreparedStatement statement = null;

        try
        {
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            
            conn = dataSrc.getConnection();
            statement = conn.prepareStatement(sql);
            
            statement.setString(1, projectId);
            statement.setString(2, PROJECT_TREE_KEY);
            statement.setString(3, tree);
            
            
            statement.executeUpdate();
            statement.close();
            
            //admin tree
           
            statement = conn.prepareStatement(sql);
            
            statement.setString(1, projectId);
            statement.setString(2, PROJECT_TREE_ADMIN_KEY);
            statement.setString(3, defaultProjectTree);
            
            
            statement.executeUpdate();
            statement.close();
            
            
        }
        catch(Exception e)
        {
            
        }
        finally
        {
            try
            {
                statement.close();
            }
            catch(Exception e)
            {
            }
            try
            {
                conn.close();
            }
            catch(Exception e)
            {
            }
        }
    }
}
