/*
 * Deletes one user by id with six statements on one connection. It first removes the user's
 * service links, resource ACL entries and group memberships. It then decrements the organization's
 * user count while the cata_user row still exists to supply its org_id, and finally deletes the
 * user row and the person row with the same id.
 */
package com.bravoria.pjc.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class UserManagerAPI {

	/**
	 * A failure is printed along with the SQL that failed and is not rethrown; the statements
	 * after the failing one do not run.
	 */
	public static void deleteUser ( int userID ) {
		String sqlStmt = null;

		try {
            PJCDataSource dataSrc = new PJCDataSource ();
			Connection con = dataSrc.getConnection ();
            
            PreparedStatement stmt = null;
            
			System.out.println ( "UserManagerAPI::deleteUser(): Deleting user " + userID );
			sqlStmt = "delete from cata_service_user where cata_user_id = " + userID;
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
		
			sqlStmt = "delete from cata_resource_acl where cata_user_id = " + userID;
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
			
			sqlStmt = "delete from cata_user_group where cata_user_id = " + userID;
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
			
			// Must run before the cata_user delete, because the subquery reads org_id from that
			// row. If the row is gone, no organization count changes.
			sqlStmt = "update cata_org set current_number_of_users = current_number_of_users - 1 where org_id = " +
				"(select org_id from cata_user where cata_user_id = " + userID + ")";
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
			
			sqlStmt = "delete from cata_user where cata_user_id = " + userID;
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
			
			sqlStmt = "delete from cata_person where person_id = " + userID;
			stmt = con.prepareStatement ( sqlStmt );
			stmt.executeUpdate ();
			stmt.close();
			
			con.close();
			dataSrc = null;
		} catch ( Throwable th ) {
			System.out.println ( "UserManagerAPI::deleteUser(), Exception caught executing statement: " + sqlStmt + ", " + th );
		}
	}
}
