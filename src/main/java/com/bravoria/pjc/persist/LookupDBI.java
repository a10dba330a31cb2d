package com.bravoria.pjc.persist;

import com.bravoria.pjc.exception.SelectException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reads and writes rows of the lookup table. Each row is identified by the pair (lookup_key,
 * element_key); mapKey is the lookup_key and key is the element_key.
 */
public class LookupDBI {
	
	private String SQL_SELECT_ENTRY = "SELECT value FROM lookup WHERE lookup_key=? and element_key=?";
	private String SQL_INSERT_ENTRY ="insert into lookup(lookup_key,element_key, value) values(?, ?, ?)";
	private String SQL_UPDATE_ENTRY = "update lookup set value=? where lookup_key=? and element_key=?";
	private String SQL_SELECT_ALL_ENTRIES_BY_KEY = "SELECT element_key,value FROM lookup WHERE lookup_key=?";
	private String SQL_DELETE_ENTRY = "delete from lookup where lookup_key=? and element_key=?";
	private PJCDataSource dataSrc = null;
	
	/**
	 * A failure here leaves dataSrc null. The first getConnection call then fails and surfaces as
	 * SelectException.
	 */
	public LookupDBI() {
		try {
			dataSrc = new PJCDataSource();
		}catch(Exception e) {
		  
		}
	}
	
	/**
	 * Inserts the entry or updates its value when the (mapKey, key) pair already exists. Only
	 * failure to obtain a connection is thrown; later SQL errors are printed and the method
	 * returns normally.
	 */
	public void put(String key, String value, String mapKey)
	{
		Connection conn = null;	
		boolean savedAutoCommit = false;
 		PreparedStatement stmt;
 		ResultSet resultSet;
 		
 		try{
 			// Retrieve a connection from the Datasource to access the DB
 			conn = dataSrc.getConnection();
 			// Saved so that the connection's auto-commit mode is restored before it is closed.
 			savedAutoCommit = conn.getAutoCommit();
 			stmt = null;
 			resultSet = null;
 		}
 		catch(Exception e)
 		{
 			e.printStackTrace();
 			throw new SelectException(e.getMessage());
 		}
 		
 		// Prepare statement for processing...
 		try {
 			stmt = conn.prepareStatement(SQL_SELECT_ENTRY);
 			// The bind order mapKey, then key matches lookup_key, element_key in the query.
 			stmt.setString(1, mapKey);
 			stmt.setString(2, key);
 		}
 		catch(SQLException e)
 		{
 			System.out.println("put(): Error: Could not get PreparedStatement object. Failed to access DB." + e.getMessage());
 		}
 		
 		// Query the database
		try	{
			resultSet = stmt.executeQuery();
			if (!resultSet.next())
			{
				// No existing entry, so insert a new one
				stmt.close();
				stmt=null;
				stmt = conn.prepareStatement(SQL_INSERT_ENTRY);
				stmt.setString(1, mapKey);
				stmt.setString(2, key);
				stmt.setString(3, value);
				stmt.executeUpdate();
			}
			else
			{
				// else this is an update
				stmt.close();
				stmt=null;
				stmt = conn.prepareStatement(SQL_UPDATE_ENTRY);
				// The UPDATE binds value first, then the two key columns.
				stmt.setString(1, value);
				stmt.setString(2, mapKey);
				stmt.setString(3, key); 
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			System.out.println("put(): Error: Failed to query descriptor table." + e.getMessage());
		}
		
		// Cleanup prepared statement, resultset, and connection objects
		if (stmt != null) {
			try	{
				stmt.close();
				stmt = null;
			}
			catch(SQLException e){
				System.out.println("put(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
			}
		}
		
		if (resultSet != null) {
			try	{
				resultSet.close();
				resultSet = null;
			}
			catch(SQLException e){
				System.out.println("put(): Error: Failed to close resultset object.");
			}
		}
		
		// Return the connection back to the pool
		if (conn != null) {
			try {
				// Commits before closing so the write is kept when auto-commit is off.
				conn.commit();
				conn.setAutoCommit(savedAutoCommit);
				conn.close();
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		
		System.out.println("put(): Leaving.");
	}
	
    /**
     * Returns a map of all element keys and values stored under the given lookup key.
     * @param mapKey the lookup key
     * @return the map of element keys to values
     */
	public HashMap populateMap(String mapKey){
		// Returns null if the query fails and an empty map when no row matches. Because the map is
		// keyed by element_key, a duplicate element_key keeps the last value read.
		Connection conn = null;
		HashMap map = null;
 		PreparedStatement stmt;
 		ResultSet resultSet;
 		
 		try{
 			// Retrieve a connection from the Datasource to access the DB
 			conn = dataSrc.getConnection();
 			stmt = null;
 			resultSet = null;
 		}
 		catch(Exception e){
 			e.printStackTrace();
 			throw new SelectException(e.getMessage());
 		}
 		
 		// Prepare statement for processing...
 		try {
			stmt = conn.prepareStatement(SQL_SELECT_ALL_ENTRIES_BY_KEY);
			stmt.setString(1, mapKey);
 		}
 		catch(SQLException e) {
 			System.out.println("populateMap(): Error: Could not get PreparedStatement object. Failed to access DB." + e.getMessage());
 		}
 		
 		// Query the database
		try	{
			resultSet = stmt.executeQuery();
			map = new HashMap();
			while (resultSet.next()){
				String elementkey = resultSet.getString("element_key");
				String value = resultSet.getString("value");
				map.put(elementkey, value);
			}
		}
		catch (SQLException e) {
			System.out.println("populateMap(): Error: Failed to query descriptor table." + e.getMessage());
		}
		
		// Cleanup prepared statement, resultset, and connection objects
		if (stmt != null) {
			try	{
				stmt.close();
				stmt = null;
			}
			catch(SQLException e){
				System.out.println("populateMap(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
			}
		}
		
		if (resultSet != null) {
			try	{
				resultSet.close();
				resultSet = null;
			}
			catch(SQLException e){
				System.out.println("populateMap(): Error: Failed to close resultset object.");
			}
		}
		
		// Return the connection back to the pool
		if (conn != null) {
			try {
				// No commit here because the method only reads.
				conn.close();
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		
		System.out.println("populateMap(): Leaving."); 
		return map;
	}	    
	
	/**
	 * Deletes the (mapKey, key) entry. A missing entry is not an error, and SQL failures are
	 * printed rather than thrown.
	 */
	public void removeEntryByKey(String key, String mapKey)
	{
		Connection conn = null;	
		boolean savedAutoCommit = false;
 		PreparedStatement stmt;
 		
 		try{
 			// Retrieve a connection from the Datasource to access the DB
 			conn = dataSrc.getConnection();
 			savedAutoCommit = conn.getAutoCommit();
 			stmt = null;
 		}
 		catch(Exception e)
 		{
 			e.printStackTrace();
 			throw new SelectException(e.getMessage());
 		}
 		
 		// Prepare and run the delete statement
 		try {
 			stmt = conn.prepareStatement(SQL_DELETE_ENTRY);
 			stmt.setString(1, mapKey);
 			stmt.setString(2, key);
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			System.out.println("removeEntryByKey(): Error: Failed to query descriptor table." + e.getMessage());
		}
		
		// Cleanup prepared statement and connection objects
		if (stmt != null) {
			try	{
				stmt.close();
				stmt = null;
			}
			catch(SQLException e){
				System.out.println("removeEntryByKey(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
			}
		}
		
		// Return the connection back to the pool
		if (conn != null) {
			try {
				// Commits so the delete is kept when auto-commit is off.
				conn.commit();
				conn.setAutoCommit(savedAutoCommit);
				conn.close();
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		
		System.out.println("removeEntryByKey(): Leaving.");
	}
}
