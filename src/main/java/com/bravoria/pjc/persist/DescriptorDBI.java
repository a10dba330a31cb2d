/*
 * Reads and writes Descriptor objects kept in two tables: one row per descriptor in descriptor
 * (id, creation_date, type) and one row per name/value property in descriptor_property, linked by
 * id. Every public method takes its own connection from the PJCDataSource built in the constructor
 * and closes it before returning. locateByID and locateByProperty both end in locateByID0, which
 * runs one query for the descriptor row and one for its properties. persist and delete each run in
 * a single transaction with auto-commit turned off and restored afterwards. Read failures surface
 * as SelectException and write failures as PjCProcessException.
 */
package com.bravoria.pjc.persist;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.exception.SelectException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The DAO for the Descriptor class.  This class provides the actual database
 * access routines.
 *
 */
public class DescriptorDBI   {


    /**
     * Stays null if PJCDataSource construction failed; every later getConnection call then throws
     * inside a try block and is reported as SelectException or PjCProcessException.
     */
    private PJCDataSource dataSrc = null;

    //-------------- SQL statements
    private String SQL_SET_DESCRIPTOR =
    	"insert into descriptor(id, creation_date, type) values(?, ?, ?)";
    
    private String SQL_SET_DESCRIPTOR_PROPERTY =
   		"insert into descriptor_property(id, name, value) values(?, ?, ?)";
   		
    private String SQL_DESCRIPTOR_EXISTENCE =
   		"select type from descriptor where id=?";
   		
    /**
     * Only the type changes on update, so the creation_date written at insert time is kept.
     */
    private String SQL_UPDATE_DESCRIPTOR = 
		"update descriptor set type=? where id=?";
    
    private String SQL_DESCRIPTOR_PROPERTY_EXISTS =
   		"select value from descriptor_property where id=? and name=?";
   		
    private String SQL_UPDATE_DESCRIPTOR_PROPERTY = 
		"update descriptor_property set value=? where id=? and name=?";
		
    /**
     * Removes every property row of one descriptor in a single statement.
     */
    private String SQL_DELETE_DESCRIPTOR_PROPERTY =
    	"delete from descriptor_property where id=?";
    	
   	private String SQL_DELETE_DESCRIPTOR =
    	"delete from descriptor where id=?";

	/**
	 * Date written into new descriptor rows by persist; it is set once at construction, so every
	 * descriptor inserted through the same instance gets that date unless setCreationDate is
	 * called in between.
	 */
	private Date creationDate;
    	
  /**
   * Constructor for DescriptorDBI. 
   * 
   */
    public DescriptorDBI() {

    try {
		dataSrc = new PJCDataSource();
		creationDate = new Date(System.currentTimeMillis());
    } catch (Exception e) {
		// ignored: dataSrc stays null
    }
    }
    
    /**
     * Affects only inserts made by later persist calls; rows already stored are not touched.
     */
    public void setCreationDate(Date date) {
		creationDate = date;
    }
    public Descriptor locateByID(ElementQuery elementQuery) 
    						throws PjCProcessException {
    	System.out.println("locateByID(ElementQuery): Entering.");
		// A missing descriptor_id request property returns null without opening a connection.
		String id = elementQuery.getRequestProperty("descriptor_id");
		if (id == null)
			return null;
			
		return locateByID0(id);
    }
    
    public Descriptor locateByID(String id) 
    						throws PjCProcessException {
    	System.out.println("locateByID(String): Entering.");
		if (id == null)
			return null;
			
		return locateByID0(id);
    }
    
    /**
     * Returns a Descriptor even when no descriptor row has this id; it then has no ID, type or
     * date set and holds only property rows stored under that id, if any. It returns null only for
     * a null id, which is how locateByProperty reports no match.
     */
    private Descriptor locateByID0(String id) 
    						throws PjCProcessException {
    	System.out.println("locateByID0(): Entering.");
		if (id == null)
			return null;
    	
		Connection conn = null;
	    try {
			conn = dataSrc.getConnection();
	    } catch (Exception e) {
	    	e.printStackTrace();
			throw new SelectException(e.getMessage());
	    } 
	    PreparedStatement selectProjPropStmt = null;
	    
	    ResultSet resultSet = null;
		Descriptor descriptor = new Descriptor();

		// set the properties on the descriptor object
		try {
			
			selectProjPropStmt = 
				conn.prepareStatement(
					"SELECT * FROM descriptor WHERE id = ?");
			selectProjPropStmt.setString(1,id);
		} catch (SQLException e) { 
			System.out.println(
				"getProject(): Error: Could not get PreparedStatement object. Failed to access DB." + 
				e.getMessage());
			try { conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
		}    
	    try {
			resultSet = selectProjPropStmt.executeQuery();
			
			// for each row in resultset set descriptor...
			while (resultSet.next()) {
				String descID = resultSet.getString("id");
				descriptor.setID(descID);
				String descType = resultSet.getString("type");
				descriptor.setType(descType);
				Date descDate = resultSet.getDate("creation_date");
				descriptor.setCreationDate(descDate);
			}
	    } catch (SQLException e) {
			System.out.println(
		    	"getProject(): Error: Failed to query descriptor table." +
		    e.getMessage());
			try { selectProjPropStmt.close(); conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
	    }
	    
		try {
			selectProjPropStmt.close();
			selectProjPropStmt = null;
			selectProjPropStmt = 
		    conn.prepareStatement(
	    "SELECT name,value FROM descriptor_property WHERE id = ?");
		    selectProjPropStmt.setString(1,id);
		} catch (SQLException e) { 
			System.out.println(
		    "getProject(): Error: Could not get PreparedStatement object. Failed to access DB." + 
		    e.getMessage());
			try { conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
		}
			
		try {
		    resultSet = selectProjPropStmt.executeQuery();
			
		    // for each row in resultset add name/value pair on descriptor
		    while (resultSet.next() ) {
		    	String name = resultSet.getString("name");
		    	String value = resultSet.getString("value");
			descriptor.setProperty(name, value);
		    }
		    
		} catch (SQLException e) {
		    System.out.println(
			"getProject(): Error: Failed to query descriptor table." +
			e.getMessage());
			try { selectProjPropStmt.close(); conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
		}
	    // Done with the queries: close the connection the PreparedStatement
		//    and resultset objects.
		
	    if (null != selectProjPropStmt) {
		    try {
			selectProjPropStmt.close();
			selectProjPropStmt = null;
		    } catch (SQLException e) {
			System.out.println(
			"getProject(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
		    }
	    }
	    if (null != resultSet) {
		    try {
			resultSet.close();
			resultSet = null;
		    } catch (SQLException e) {
			System.out.println(
			"getProject(): Error: Failed to close resultset object.");
		    }
	    }

	    if (conn != null) {
	    	try {
	    		conn.close();
	    	} catch (Exception e) {
	    		System.out.println(e.getMessage());
	    	}
		}
	    System.out.println("selectProjectById(): Leaving.");
	    return descriptor;
    }

    /**
     * Finds the descriptor whose properties contain every name/value pair in queryProperties and
     * returns the one with the highest id in the query's ordering, or null for an empty table or
     * no match. Keys and values are cast to String. The pairs become placeholders, so names and
     * values are bound rather than spliced into the SQL.
     */
    public Descriptor locateByProperty(Hashtable queryProperties) 
    		throws PjCProcessException {
    	
		//-- SELECT d1.id FROM descriptor_property as d1, descriptor_property as d2 	
		//-- WHERE (d1.name = ? and d1.value = ?) 
		//-- AND (d1.id = d2.id) AND (d2.name = ? and d2.value = ?)
		//-- ORDER BY d1.id DESC
		StringBuffer partialQuery = 
		new StringBuffer("select d1.id from descriptor_property as d1 ");		
		//-- name/value pairs bound to the placeholders, in query order
		List queryParams = new ArrayList();
		
		//-- find out which id 's to use: 1, 2, 3, etc, within the partialQuery
		Enumeration keys = queryProperties.keys();
		int size = queryProperties.size();
		boolean firstTime = true;
		String id = null;
		
		// Adds one more alias per extra pair: with three pairs the FROM list becomes d1, d2 and
		// d3.
		for (int i = 1; i < size; i++) {
			partialQuery.append(",descriptor_property as d");
			partialQuery.append(i + 1);
		}	
		if (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) queryProperties.get(key);
			partialQuery.append(" where (d1.name = ? and d1.value = ?) ");
			queryParams.add(key);
			queryParams.add(value);
			firstTime = false;
		}
		// An empty table leaves firstTime true and returns null before any connection is opened.
		if (firstTime)
			return null;
			
		int j = 1;
		// Each further pair joins alias d(j+1) to d(j) on id and tests its name and value. For
		// {a=1, b=2} the WHERE part reads (d1.name = ? and d1.value = ?) and (d1.id = d2.id) and
		// (d2.name = ? and d2.value = ?), bound with a, 1, b, 2 if a comes out of the enumeration
		// first.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) queryProperties.get(key);
			partialQuery.append(" and (d");
			partialQuery.append(j);	
			partialQuery.append(".id = d");	
			partialQuery.append((j+1));	
			partialQuery.append(".id) and (d");	
			partialQuery.append((j+1));
			partialQuery.append(".name = ? and d");
			partialQuery.append((j+1));	
			partialQuery.append(".value = ?)");	
			queryParams.add(key);
			queryParams.add(value);
			j++;	
		}
		// Descending order puts the highest id first, and only that first row is read below.
		partialQuery.append(" order by d1.id desc");
		System.out.println(partialQuery.toString() );
		//-- done with query part, now run it and get back the id's of matching descriptors.
    	
		Connection conn = null;
	    try {
			conn = dataSrc.getConnection();
	    } catch (Exception e) {
	    	e.printStackTrace();
			throw new SelectException(e.getMessage());
	    } 
	    PreparedStatement selectProjPropStmt = null;    
	    ResultSet resultSet = null;

		try {
			selectProjPropStmt = 
				conn.prepareStatement(partialQuery.toString());
			for (int k = 0; k < queryParams.size(); k++) {
				selectProjPropStmt.setString(k + 1, (String) queryParams.get(k));
			}
		} catch (SQLException e) { 
			System.out.println(
				"locateByProperty(): Error: Could not get PreparedStatement object. " +
				"Failed to access DB." + e.getMessage());
			try { conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
		}    
	    try {
			resultSet = selectProjPropStmt.executeQuery();
			
			// the first row holds the newest descriptor
			if (resultSet.next()) {
				id = resultSet.getString("id");
			}
	    } catch (SQLException e) {
			System.out.println(
		    	"locateByProperty(): Error: Failed to query descriptor table." +
		    e.getMessage());
			try { selectProjPropStmt.close(); conn.close(); } catch (Exception ce) { }
			throw new SelectException(e.getMessage());
	    }
	    
	    // Done with the queries: close the connection the PreparedStatement
		//    and resultset objects.
		
	    if (null != resultSet) {
		    try {
			resultSet.close();
			resultSet = null;
		    } catch (SQLException e) {
			System.out.println(
			"locateByProperty(): Error: Failed to close resultset object.");
		    }
	    }
	    if (null != selectProjPropStmt) {
		    try {
			selectProjPropStmt.close();
			selectProjPropStmt = null;
		    } catch (SQLException e) {
			System.out.println(
			"locateByProperty(): Error: " +
			"Failed to close PreparedStatement (selectProjPropStmt) object.");
		    }
	    }
	    if (conn != null) {
	    	try {
	    		conn.close();
	    	} catch (Exception e) {
	    		System.out.println(e.getMessage());
	    	}
		}
		// Opens a second connection after the first is closed; id is still null when no row
		// matched, and locateByID0 then returns null.
		return locateByID0(id);
    }

    /**
     * Writes a descriptor and its properties in one transaction. A new id gets an inserted row
     * stamped with creationDate plus one inserted row per property. An existing id gets its type
     * updated, and each property is updated or inserted by name. Property rows already in the
     * table whose names are absent from the descriptor are left in place.
     */
    public void persist(Descriptor descriptor) throws PjCProcessException {
    	
    	Connection con = null;
    	ResultSet rs = null;
    	PreparedStatement statement = null;
    	boolean savedAutoCommit = false;
	    try {
			con = dataSrc.getConnection();
			// The original auto-commit setting is saved so it can be restored after commit or
			// rollback.
			savedAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			
			String id = descriptor.getID();
			// The id must parse as an int: "12" gives 12, while "12a" or null throws, which the
			// catch below turns into a rollback and PjCProcessException.
			int intId = Integer.parseInt(id);
			//-- find out if the descriptor exists or not.
			//--     if not, insert row in table.
			//--     else, update.
			String sql = SQL_DESCRIPTOR_EXISTENCE;
			boolean isNewDescriptor = true;
			statement = con.prepareStatement(sql);
			statement.setInt(1, intId);
			rs = statement.executeQuery();
			
			// A row under this id means the descriptor exists, so only its type is updated and its
			// creation date stays.
			if (rs.next()) {
				isNewDescriptor = false;
				sql = SQL_UPDATE_DESCRIPTOR;
				statement.close();
				statement = con.prepareStatement(sql);
				statement.setString(1, descriptor.getType());
				statement.setInt(2, intId);
				statement.executeUpdate();
			} else {
				sql = SQL_SET_DESCRIPTOR;
				statement.close();
				statement = con.prepareStatement(sql);
				statement.setInt(1, intId);
				statement.setDate(2, creationDate);
				statement.setString(3, descriptor.getType());
				statement.executeUpdate();
			}
			
			//-- store the descriptor's properties.
			Enumeration e;
			String name;
			// For a new descriptor one insert statement is reused: the id is bound once, and name
			// and value are rebound for each property.
			if (isNewDescriptor) {
				sql = SQL_SET_DESCRIPTOR_PROPERTY;
				statement.close();
				statement = con.prepareStatement(sql);
				statement.setInt(1, intId);				
				for (e = descriptor.keys(); e.hasMoreElements(); ) {
					name = (String) e.nextElement();
					statement.setString(2, name);
					statement.setString(3, descriptor.getProperty(name));
					statement.executeUpdate();
				}
			} else {
				// For an existing descriptor each property is first looked up by id and name, then
				// updated if found or inserted otherwise.
				for (e = descriptor.keys(); e.hasMoreElements(); ) {
					name = (String) e.nextElement();
					sql = SQL_DESCRIPTOR_PROPERTY_EXISTS;
					statement.close();
					statement = con.prepareStatement(sql);
					statement.setInt(1, intId);
					statement.setString(2, name);
					rs = statement.executeQuery();	
					if (rs.next()) {
						sql = SQL_UPDATE_DESCRIPTOR_PROPERTY;
						statement.close();
						statement = con.prepareStatement(sql);
						statement.setString(1, descriptor.getProperty(name));
						statement.setInt(2, intId);
						statement.setString(3, name);
						statement.executeUpdate();
					} else {
						sql = SQL_SET_DESCRIPTOR_PROPERTY;
						statement.close();
						statement = con.prepareStatement(sql);
						statement.setInt(1, intId);
						statement.setString(2, name);
						statement.setString(3, descriptor.getProperty(name));
						statement.executeUpdate();
					}
				}
				
			}
			con.commit();
			con.setAutoCommit(savedAutoCommit);
	    } catch (Exception e) {
			// Rollback and restore are attempted for any failure; if the connection was never
			// obtained, the resulting exception is swallowed so the original message still reaches
			// the caller.
			try {
				con.rollback();
				con.setAutoCommit(savedAutoCommit);
			} catch(Throwable ignore) {
			}	    
			throw new PjCProcessException("Descriptor persist failed: " + e.getMessage());
	    } finally {
	    	if (null != rs) {
			    try {
					rs.close();
					rs = null;
			    } catch (SQLException e) {
					System.out.println(
				    	"persist(): Error: " +
				    	"Failed to close resultset object.");
			    }
	    	}
	    	if (null != statement) {
			    try {
					statement.close();
					statement = null;
			    } catch (SQLException e) {
					System.out.println(
					"persist(): Error: Failed to close PreparedStatement (selectProjPropStmt) object.");
			    }
		    }
		    if (con != null) {
		    	try {
		    		con.close();
		    	} catch (Exception e) {
		    		System.out.println(e.getMessage());
		    	}
			}
	    }
    }

    /**
     * Removes the property rows and then the descriptor row for the descriptor's id inside one
     * transaction, so either both deletions commit or neither does. An id with no rows is not an
     * error.
     */
    public boolean delete(Descriptor descriptor) throws PjCProcessException {
    	
    	Connection con = null;
    	boolean savedAutoCommit = false;
    	PreparedStatement statement = null;
	    try {
			con = dataSrc.getConnection();
			savedAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			
			String id = descriptor.getID();
			// A non-numeric or null id throws here and is reported as PjCProcessException after a
			// rollback attempt.
			int intId = Integer.parseInt(id);
			String sql = SQL_DELETE_DESCRIPTOR_PROPERTY;
			statement = con.prepareStatement(sql);
			statement.setInt(1, intId);
			//-- the descriptor may or may not have properties associated.
			statement.executeUpdate();
			statement.close();
			statement = null;
			
			sql = SQL_DELETE_DESCRIPTOR;
			statement = con.prepareStatement(sql);
			statement.setInt(1, intId);
			statement.executeUpdate();
		
			con.commit();
			con.setAutoCommit(savedAutoCommit);
	    } catch (Exception e) {
			try {
				con.rollback();
				con.setAutoCommit(savedAutoCommit);
			} catch(Throwable ignore) {
			}	    
			throw new PjCProcessException("Descriptor delete failed: " + e.getMessage());
	    } finally {
	    	if (null != statement) {
			    try {
					statement.close();
					statement = null;
			    } catch (SQLException e) {
					System.out.println(
					"delete(): Error: Failed to close PreparedStatement (statement) object.");
			    }
		    }
		    if (con != null) {
		    	try {
		    		con.close();
		    	} catch (Exception e) {
		    		System.out.println(e.getMessage());
		    	}
			}
	    }
	    // True on every normal return; failures throw instead of returning false.
	    return true;
    }
}
