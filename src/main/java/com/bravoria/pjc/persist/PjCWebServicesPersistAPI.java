/*
 * Reads and writes server and automated-generation settings as rows of PROJECT_PROPERTIES, keyed
 * by the default project id and a fixed property name. The two save methods reuse one prepared
 * UPDATE and rebind all three parameters for each non-null argument, so a null argument leaves
 * that property's stored value untouched. The two get methods run the SELECT once per property and
 * put each value at a fixed array index, leaving null where no row matches. All four methods
 * create the static data source on first use and close their statement and connection in a finally
 * block.
 */
package com.bravoria.pjc.persist;

import com.bravoria.pjc.security.PJCConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PjCWebServicesPersistAPI {
    /**
     * Only changes rows that already exist. A property with no row for the project stays absent,
     * because executeUpdate then affects zero rows, and the save methods never check that count.
     */
    public static final String SQL_UPDATE_SERVER_SETTINGS = "update PROJECT_PROPERTIES set PROPERTYVALUE=? where PROJECTID = ? and PROPERTYID = ?";
    /**
     * Parameters are the project id, then the property id. Each getter reads only the first
     * matching row.
     */
    public static final String SQL_SELECT_SETTING = "select PROPERTYVALUE from PROJECT_PROPERTIES where PROJECTID = ? and PROPERTYID = ?";
    
    /**
     * Static, so one data source serves every instance. Each method creates it if it is still
     * null.
     */
    private static PJCDataSource dataSrc = null;
    
    /**
     * Writes up to three settings and commits them together. Returns true once every executed
     * update and the commit succeed, and false on any exception, including failure to get a
     * connection; nothing is rethrown.
     */
    public boolean saveServerSettings(String threshold, String artifactRepository, String webPath)
    {
        String sqlStatement =  SQL_UPDATE_SERVER_SETTINGS;
        String projectID = PJCConstants.DEFAULT_PROJECT_ID;
		PreparedStatement statement = null;
        Connection con = null;
        
        try
        {
            //instantiate a pjc data source obj
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            
            //get a connection with the database
            con = dataSrc.getConnection();
            statement = con.prepareStatement(sqlStatement);
            
            // Bind order follows the UPDATE: value, project id, property id. For example,
            // saveServerSettings("5", null, "/w") runs two updates, one for threshold and one for
            // web_path, and skips artifact_repository.
            if(threshold != null)
            {
                statement.setString(1, threshold);
                statement.setString(2, projectID);
                statement.setString(3, "threshold");
                statement.executeUpdate();
            }
            if(artifactRepository != null)
            {
                statement.setString(1, artifactRepository);
                statement.setString(2, projectID);
                statement.setString(3, "artifact_repository");
                statement.executeUpdate();
                
            }
            if(webPath != null)
            {
                statement.setString(1, webPath);
                statement.setString(2, projectID);
                statement.setString(3, "web_path");
                statement.executeUpdate();
            }
            
            // Commits all updates run above on this connection in one step.
            con.commit();    
            // The finally block closes the statement again; under JDBC, closing an already closed
            // Statement has no effect.
            statement.close(); 
            return true;
        }
        catch(Exception e)
        {
            // The exception is discarded, so callers see only false.
            return false;
        }
        finally
        {
            if(statement != null)
            {
                try
                {
                    statement.close();
                    statement = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                    con = null;
                }
                catch (SQLException sqe2)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
        }
    }
    
    /**
     * Follows the same pattern as saveServerSettings for generation_period and which_pages.
     * Returns true once the update for each non-null value has run, and false on any exception.
     */
    public boolean saveAutomatedGeneration(String generationPeriod, String whichPages)
    {
        String sqlStatement =  SQL_UPDATE_SERVER_SETTINGS;
        String projectID = PJCConstants.DEFAULT_PROJECT_ID;
		PreparedStatement statement = null;
        Connection con = null;
        
        try
        {
            //instantiate a pjc data source obj
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            
            //get a connection with the database
            con = dataSrc.getConnection();
            statement = con.prepareStatement(sqlStatement);
            
            if(generationPeriod != null)
            {
                statement.setString(1, generationPeriod);
                statement.setString(2, projectID);
                statement.setString(3, "generation_period");
                statement.executeUpdate();
            }
            if(whichPages != null)
            {
                statement.setString(1, whichPages);
                statement.setString(2, projectID);
                statement.setString(3, "which_pages");
                statement.executeUpdate();
            }

            statement.close(); 
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            if(statement != null)
            {
                try
                {
                    statement.close();
                    statement = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                    con = null;
                }
                catch (SQLException sqe2)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
        }
    }
    
    /**
     * Returns a three-element array: index 0 is threshold, 1 is artifact_repository and 2 is
     * web_path. An entry stays null if its row is missing. If an exception occurs, it is printed
     * and the array is returned with whatever entries were filled before the failure.
     */
    public String[] getServerSettings()
    {
        String[] retVal = new String[3];
        String sqlStatement =  SQL_SELECT_SETTING;
        String projectID = PJCConstants.DEFAULT_PROJECT_ID;
        ResultSet rs = null;
        Connection con = null;
        
        PreparedStatement stmt = null;
        
        try
        {
            //instantiate a pjc data source obj
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            
            //get a connection with the database
            con = dataSrc.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setString(1, projectID);
            stmt.setString(2, "threshold");
            rs = stmt.executeQuery();
            if(rs.next())
            {
                retVal[0] = rs.getString(1);
            }
            // The statement is closed and prepared again for each property. Under JDBC, closing a
            // Statement also closes the ResultSet from its previous query.
            stmt.close();
            stmt = null;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, projectID);
            stmt.setString(2, "artifact_repository");
            rs = stmt.executeQuery();
            if(rs.next())
            {
                retVal[1] = rs.getString(1);
            }
            stmt.close();
            stmt = null;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, projectID);
            stmt.setString(2, "web_path");
            rs = stmt.executeQuery();
            if(rs.next())
            {
                retVal[2] = rs.getString(1);
            }    
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the statement, then the last result set, then the connection. Each close is
            // guarded separately, so one failure does not stop the others.
            if(stmt != null)
            {
                try
                {
                    stmt.close();
                    stmt = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
                }
            }
		    
            if(rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                    con = null;
                }
                catch (SQLException sqe2)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
        }
        
        return retVal;
        
    }
    
    /**
     * Returns [generation_period, which_pages]. Missing rows give null, and failures are printed
     * rather than thrown, as in getServerSettings.
     */
    public String[] getAutomatedGenerationSettings()
    {
        String[] retVal = new String[2];
        String sqlStatement =  SQL_SELECT_SETTING;
        String projectID = PJCConstants.DEFAULT_PROJECT_ID;
        ResultSet rs = null;
		PreparedStatement stmt = null;
        Connection con = null;
        
        try
        {
            //instantiate a pjc data source obj
            if(dataSrc == null)
                dataSrc = new PJCDataSource();
            
            //get a connection with the database
            con = dataSrc.getConnection();
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setString(1, projectID);
            stmt.setString(2, "generation_period");
            rs = stmt.executeQuery();
            if(rs.next())
            {
                retVal[0] = rs.getString(1);
            }
            // Here the same prepared statement is rebound and executed again instead of being
            // prepared again. Under JDBC, executing a Statement again closes its previous
            // ResultSet.
            stmt.setString(1, projectID);
            stmt.setString(2, "which_pages");
            rs = stmt.executeQuery();
            if(rs.next())
            {
                retVal[1] = rs.getString(1);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(stmt != null)
            {
                try
                {
                    stmt.close();
                    stmt = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
                }
            }
		    
            if(rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch (SQLException sqe)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                    con = null;
                }
                catch (SQLException sqe2)
                {
                    System.out.println("getProject(): Error: Failed to close resultset object.");
                }
            }
        }
        
        return retVal;
    }
}
