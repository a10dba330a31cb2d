/*
 * Serves JDBC connections by handing every request to the JDCConnectionPool singleton, which it
 * creates lazily on the first getConnection call rather than in the constructor. The no-argument
 * getConnection passes empty credentials, so the pool takes its user and password from
 * PJC.properties. The credentialed variant either borrows a pooled connection, when the
 * credentials match the pool's own, or gets a separate connection opened with them. Log and
 * timeout settings are forwarded to DriverManager, through which the pool connects.
 */
package com.bravoria.pjc.persist;

import com.bravoria.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PJCDataSource implements javax.sql.DataSource {

    public static final String	PROJECTCONSOLE_LOGGING = "ProjectConsole";
    public static Logger		logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);

    private DataSource			dataSrc = null;
    /**
     * Since getInstance returns one process-wide pool, every PJCDataSource ends up sharing it, and
     * the credentials of the first getInstance call in the process decide the pool's user.
     */
    private JDCConnectionPool	connPool = null;


    public PJCDataSource() {
        
    	logger.debug("PJCDataSource", "init", "Entering method.");               
    }


    public Connection getConnection() throws java.sql.SQLException {
        
        logger.debug("PJCDataSource", "getConnection()", "Entering method.");    
    	Connection conn = null;
    	
		try {
            logger.debug("PJCDataSource", "getConnection()", "Getting Connection.");    
    		// If the pool was already created with other credentials, the empty strings passed
    		// here do not change them.
    		if(connPool == null) { 
    			// At this point a connection pool should be created and user specified
    			connPool = JDCConnectionPool.getInstance("", "");	// empty strings select the default credentials of PJC.properties
    		}
    		
    		// Get a connection from the connection pool
    		conn = connPool.getConnection();	
    		
            logger.debug("PJCDataSource", "getConnection()", "Obtained Connection.");               	  		            
        }
        catch (SQLException e) {
            logger.severe("PJCDataSource", " getConnection()", 
            			  "Exception getting connection. Error: " + e.getMessage());
            
            // Rethrown after logging so the caller sees the original error; a missing driver class
            // reaches here already turned into an SQLException by the pool.
            throw e;
        }

        logger.debug("PJCDataSource", "getConnection()", "Exitting method.");               
        return conn;
    }
    
    public Connection getConnection(String username, String password) throws java.sql.SQLException{

    	logger.debug("PJCDataSource", "getConnection(username,password)", "Entering method.");    
    	Connection conn = null;
    	
		try	{
           logger.debug("PJCDataSource", "getConnection()", "Getting Connection.");    
    		// Creating the pool here makes these credentials the pool's own only if no pool exists
    		// yet in the process; otherwise they serve only to choose between a pooled and a
    		// separate connection.
    		if (connPool == null) {
    			// At this point a connection pool should be created and user specified
    			connPool = JDCConnectionPool.getInstance(username, password);	 
    		}
    		
    		// Get a connection of the given user, from the connection pool if it is that user's
    		conn = connPool.getConnection(username, password);
    		
            logger.debug("PJCDataSource", "getConnection()", "Obtained Connection.");
        }
        catch (SQLException e) {
            logger.severe("PJCDataSource", " getConnection(username,password)", 
            			  "Exception getting connection. Error: " + e.getMessage());
            
            throw e;
        }
        
        logger.debug("PJCDataSource", "getConnection(username,password)", "Exitting method."); 
        return conn;
    }

    
    public int getLoginTimeout() throws java.sql.SQLException {
        return 60;
    }


    public java.io.PrintWriter getLogWriter() throws java.sql.SQLException {

        return null;
    }


    public void setLoginTimeout(int seconds) throws java.sql.SQLException {
        java.sql.DriverManager.setLoginTimeout(seconds);	// the pool connects through the DriverManager
    }


    public void setLogWriter(java.io.PrintWriter out) throws java.sql.SQLException {
        java.sql.DriverManager.setLogWriter(out);	// the pool connects through the DriverManager
    }
    
    
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }


    public Object unwrap(Class iface) throws java.sql.SQLException {
        // Always throws, in line with isWrapperFor answering false for every interface.
        throw new java.sql.SQLException("Not a wrapper for " + iface);
    }


    public boolean isWrapperFor(Class iface) throws java.sql.SQLException {
        return false;
    }


    /**
     * Only builds the data source, which merely logs; no pool, properties file or connection is
     * touched until getConnection runs.
     */
    public static void main(String[] args){
		try {
			new PJCDataSource();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }    
}
