package com.bravoria.pjc.persist;

import com.bravoria.logging.Logger;
import com.bravoria.wpf.WPFMain;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is responsible for serving up JDBC connections along with having 
 * the ability to start up and shut down the database driver. If the database 
 * needs to be restarted, this class creates the proper JDBC connection used
 * to stop the database properly.  The calling layer doesn't have to worry 
 * about the details.
 */
public class JDCConnectionPool {

	public static final String	PROJECTCONSOLE_LOGGING = "ProjectConsole";
	public static Logger			logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);

	private Vector		connections; 	// Vector of JDCConnections.
	private String		url;			// JDBC URL.
	private String		user;			// Username used to connect to DB.
	private String		password;		// Password used to connect to DB.
	/**
	 * A leased connection idle longer than this (60,000 ms) becomes a reap candidate, but it is
	 * removed only if it also fails validation.
	 */
	private final long	timeout			= 60 * 1000; // 60 seconds
    private ConnectionReaper reaper		= null;		 // The object used to clean up idle connections
	private int			poolsize		= 10;            // Default per instance
	private String		databaseLocation;
	private static JDCConnectionPool	singleton;
	
	private static final String		DATABASE_LOCATION = "pjc.database";
	private static final String		CONNECTION_POOL_SIZE = "pjc.connectionpoolsize";
	private static final String		DATABASE_USER = "pjc.database.user";
	private static final String		DATABASE_PASSWORD = "pjc.database.password";
    static final long		SLEEP_TIME = 15000;

	/**
	 * Cleans up stale connections to the database. A leased connection that has
	 * not been used for more than 'timeout' milliseconds and fails validation
	 * is removed from the pool.
	 */
	public synchronized void reapConnections() {
		
		// Connections whose last use is earlier than this are stale. For example, at now =
		// 1,000,000 the cutoff is 940,000, so a connection last used at 930,000 qualifies.
		long stale = System.currentTimeMillis() - timeout;
        Enumeration connlist = connections.elements();

		while ((connlist != null) && (connlist.hasMoreElements())) {
            JDCConnection conn = (JDCConnection)connlist.nextElement();
            
            // Only leased connections are checked; connections not in use are kept. Because of
            // short-circuit evaluation, validate() runs only on leased, stale connections.
            if ((conn.inUse()) && (stale > conn.getLastUse()) && (!conn.validate())) {
            	logger.debug("JDCConnectionPool", "reapConnections", 
            				 "Removing a stale connection.");
            	removeConnection(conn);
            }
        }
	}
	
	
	/**
	 * Commits and closes every pooled connection and empties the pool. A connection whose commit
	 * or close fails is logged at debug level and still removed.
	 */
	public synchronized void closeConnections() {
		
        logger.debug("JDCConnectionPool","closeConnections","Entering method.");

		// Walks backwards so that removeElementAt(i) never shifts an index that has not been
		// visited yet.
		for (int i = connections.size()-1; i >= 0; i--) {
			JDCConnection conn = (JDCConnection) connections.elementAt(i);
			
			try {
            	logger.debug("JDCConnectionPool", "closeConnections", 
            				 "Closing connection, id=" + conn);
				conn.commit();
				conn.getConnection().close();
			}
			catch (Exception ex) {
				logger.debug("JDCConnectionPool","closeConnections",
							 "Exception caught closing connection: " + ex);
			}
			
			connections.removeElementAt(i);
		}
		
        logger.debug("JDCConnectionPool", "closeConnections", 
        			 "Exitting method.");
	}
	
	
	/**
	 * Only drops the entry from the pool; the underlying connection is not closed here.
	 */
	private synchronized void removeConnection(JDCConnection conn) {

		connections.removeElement(conn);
	}
	
	
	/**
	 * Hands out the first connection whose lease succeeds. When none can be leased, a new
	 * connection is opened and added, leased, to the pool.
	 */
	public synchronized Connection getConnection() throws SQLException {
		
        for (int i = 0; i < connections.size(); i++) {
			JDCConnection c = (JDCConnection)connections.elementAt(i);
			if (c.lease()) {
            	logger.debug("JDCConnectionPool", "getConnection", 
            				 "Returning a connection from the pool, id=" + c);
				return c;
			}
		}


		try {
			// Create the connection using the setting in the properties file
			String dbName = databaseLocation.replace('\"',' ').trim();
			
			logger.debug("JDCConnectionPool", "getConnection()", 
						 "Loading JDBC driver classes...");
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	
			// An empty pool means a first or restarted use. Any earlier embedded instance is shut
			// down and the properties are reloaded before the new connection is opened.
			if (connections.size() == 0) {
				
				logger.debug("JDCConnectionPool", "getConnection()", 
							 "Shutting down old connection...");
				
				// Shutdown any prior connection to the database
				try {
					// Derby reports a shutdown by throwing, so an exception here is expected and
					// only logged.
					DriverManager.getConnection("jdbc:derby:" + dbName + 
												";shutdown=true;user=" + user +		
												";password=" + password);
				
				}
				catch (Exception ex) {
					logger.debug("JDCConnectionPool", "getConnection()", 
								 "Exception caught shutting down old connection: " + ex);
				}
			
				// This replaces the connection vector and databaseLocation. Passing the current
				// credentials keeps them unless they are blank.
				startDBServer(user, password); // keep the credentials of the pool

				// Recomputed because the reload may have changed the location.
				dbName = databaseLocation.replace('\"',' ').trim();
			}

			String connectionURL = "jdbc:derby:" + dbName + 
								   ";create=false;" + 		// don't create a new database
								   "user=" + user + ";" +
								   "password=" + password;
			
            // Logs the URL with the password masked.
            logger.debug("JDCConnectionPool", "getConnection()", 
            			 "Getting a new connection using URL: " + "jdbc:derby:" + dbName +
            			 ";create=false;user=" + user + ";password=****");
			Connection conn = DriverManager.getConnection(connectionURL);
			
            JDCConnection c = new JDCConnection(conn, this);
			// Leased before being added, so the new connection counts as in use for later callers.
			c.lease();
            connections.addElement(c);

			logger.debug("JDCConnectionPool","getConnection()", 
						 "JDBC connction has been created, id=" + c + 
						 ", the connection pool size is " + connections.size());
			
            return c;
		}
		catch (ClassNotFoundException ce) {
			logger.severe("JDCConnectionPool", " getConnection()", 
						  "Exception getting connection. Error: " + ce.getMessage());
			throw new SQLException(ce.getMessage());
		}
		catch (SQLException e) {
			logger.severe("JDCConnectionPool", " getConnection()", 
						  "Exception getting connection. Error: " + e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * Returns a connection of the given user: one from the pool if the pool connects as that 
	 * user, else a connection of its own that the database opens with the given credentials.
	 */
	public synchronized Connection getConnection(String _user, String _password) throws SQLException {
		
		// Only the pool's own credentials get a pooled connection. Other users get a separate
		// connection that the pool never tracks or reaps.
		if (user.equals(_user) && password.equals(_password)) {
			return getConnection();
		}
		
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		}
		catch (ClassNotFoundException ce) {
			throw new SQLException(ce.getMessage());
		}
		return DriverManager.getConnection("jdbc:derby:" + databaseLocation.replace('\"',' ').trim() + 
										   ";create=false", _user, _password);
	}
	
	
	/**
	 * Ends the lease so getConnection can hand the connection out again; the connection stays open
	 * in the pool.
	 */
	public synchronized void returnConnection(JDCConnection conn) {

		logger.debug("JDCConnectionPool","returnConnection()", 
					 "JDBC connction has been returned, id=" + conn);

		conn.expireLease();
		return;
	}
	
		
	private JDCConnectionPool(String _user, String _password) throws SQLException {
		
        logger.debug("JDCConnectionPool", "init", "Entering method.");

		if (_user == null || _user.equals("")) {
			user = "dba";
		}
		
		if (_password == null || _password.equals("")) {
			password = "sql";		
		}

		// Sets user and password from the arguments, falling back to PJC.properties when an
		// argument is null or empty.
		startDBServer(_user, _password);
		
        logger.debug("JDCConnectionPool", "init", "Exitting method.");
	}

	
	/**
	 * Double-checked creation of the single pool. Only the first caller's credentials take effect;
	 * arguments of later calls are ignored.
	 */
	public static JDCConnectionPool getInstance(String _user, String _password) throws SQLException {
		
		logger.debug("JDCConnectionPool", "getInstance(user, password)", 
					 "Entering method.");

		if (singleton == null) {
			
			synchronized(JDCConnectionPool.class) {

				if (singleton == null) {
					try {
						singleton = new JDCConnectionPool(_user, _password);
					}
					catch (SQLException e) {
						throw e;
					}
				}
			}	
		}	
		
		logger.debug("JDCConnectionPool", "getInstance(user, password)", 
					 "Exitting method."); 

		return singleton;
	}
	
	
	public void startDBServer(String _user, String _password) throws SQLException {
				
		Properties pjcProps  = null;
		FileInputStream 	fstream = null;
				
		// Setup the properties
		try {

			logger.debug("JDCConnectionPool", "startDBServer", 
						 "Getting the properties.");

            // Any failure to open or read PJC.properties is rethrown as SQLException.
            fstream = new FileInputStream(WPFMain.getInstance().getDocDir() + "WEB-INF/classes/PJC.properties");
            pjcProps = new Properties();
            pjcProps.load(fstream);
 
		}
		catch (Exception ex) {
			logger.severe("JDCConnectionPool", "startDBServer",
						  "Exception occured loading the properties file. ERROR: " + ex.getMessage());
			throw new SQLException(ex.getMessage());
		}

		// See where the database is located
		databaseLocation = pjcProps.getProperty(DATABASE_LOCATION);
		
		// Grab the connection pool size
		String strPoolSize = pjcProps.getProperty(CONNECTION_POOL_SIZE);
		// A missing or non-numeric pool size throws NumberFormatException, which is not wrapped.
		poolsize = Integer.parseInt(strPoolSize);
		
		user = _user;
		password = _password;
		
		if (_user == null || _user.equals("")) {
			user = pjcProps.getProperty(DATABASE_USER);
		}
		
		if (_password == null || _password.equals("")) {
			password = pjcProps.getProperty(DATABASE_PASSWORD);
		}
        
        logger.debug("JDCConnectionPool", "startDBServer",
        			 "Creating new connection pool of size " + poolsize);
        // Starts with an empty pool. Connections in the previous vector are no longer tracked,
        // which is why stopDBServer closes them first.
        connections = new Vector(poolsize);
            
        // Create the connection reaper thread to cleanup old connections
        if (reaper == null) {
            reaper = new ConnectionReaper(this);
            reaper.start();
        }		
	}
	
	
	/**
	 * Stops, waits 5 seconds, and starts again with the current credentials. Any failure is
	 * rethrown as SQLException.
	 */
	public void restartDBServer() throws SQLException {
		
		logger.debug("JDCConnectionPool", "restartDBServer()", 
					 "Entering method.");

		try {
			// stop the DB server	
			stopDBServer();
	
			// sleep for 5 seconds before starting the server again
			Thread.sleep(5000);
	
			// start the DB Server
			startDBServer(user, password);
		}
		catch (Exception e) {
            logger.severe("JDCConnectionPool", "restartDBServer", 
            			  "Exception occured restarting the database. ERROR: " + e.getMessage());
			throw new SQLException(e.getMessage());
		}
		
		logger.debug("JDCConnectionPool", "restartDBServer()", 
					 "Exitting method.");
	}
	
	
	/**
	 * Closes pooled connections before shutting down the database. Exceptions are only logged, so
	 * callers cannot tell whether the shutdown failed.
	 */
	public void stopDBServer() throws SQLException {
		
		logger.debug("JDCConnectionPool", "stopDBServer()", 
					 "Entering method.");

        try {
            logger.debug("JDCConnectionPool", "stopDBServer()", 
            			 "Closing database connections...");        
            
            closeConnections();
            
            /* make sure you strip off the quotes if the user put the 
               database location in a quoted string */
            String dbName = databaseLocation.replace('\"', ' ').trim();
            
            logger.debug("JDCConnectionPool", "stopDBServer()", 
            			 "Shutting down database driver...");        
            
            DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true;" +
            					                            "user=" + user + ";" + 
            					                            "password=" + password);
        } 
        catch (Exception e) {
            logger.severe("JDCConnectionPool", "stopDBServer", 
            			  "Exception occured stopping the database. ERROR: " + e.getMessage());
        }	

		logger.debug("JDCConnectionPool", "stopDBServer()", 
					 "Exitting method.");
	}
}
