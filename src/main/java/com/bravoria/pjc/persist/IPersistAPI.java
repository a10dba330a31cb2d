package com.bravoria.pjc.persist;

import com.bravoria.pjc.exception.DeleteException;
import com.bravoria.pjc.exception.InsertException;
import com.bravoria.pjc.exception.SelectException;
import com.bravoria.pjc.exception.UpdateException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Project persistence contract. Most methods take project ids as BigDecimal, but the user-project
 * association methods take Strings.
 */
public interface IPersistAPI {

    public static final String MASTER_DB_ATTRIBUTE = "system_resource_id";
    // Information columns on the table
	public static final String PROJECT_NAME_ATTRIBUTE = "project_name";
	public static final String PROJECT_DESCRIPTION_ATTRIBUTE = "project_description";
    public static final String PROJECT_STATUS_ATTRIBUTE = "project_status";

	// Primary key
    public static final String PROJECT_ID_ATTRIBUTE = "PROJECTID";

	// Attribute sequence name
    public static final String PROJECT_SEQUENCE_NAME = "PROJECTID";

    /**
     * Delete the project.
     *
     * @param projectId  a BigDecimal key identifying the project to delete.
     *
     * The set of actions performed by the delete include :
     * <p>
     * <ul>
     * <li>Remove the attribute sequence entries for the project.</li>
     * <li>Delete the project data.</li>
     * <li>Remove project information from the MASTER_DB.</li>
     * </ul>
     *
     * @return BigDecimal  null if the project was deleted successfuly, 
     *                     otherwise, return the project key.
     *
     */
	public BigDecimal deleteProject(BigDecimal projectId) throws DeleteException;

    /**
     * Delete the userId/projectId association information from the repository.
     *
     * @param projectId  a String identifying the project_id.
     * @param userId  a String identifying the user_id.
     *
     */
	public void deleteUserProject(String projectId, String userId) throws InsertException;

    /**
     * Get next sequence number.  
     *
     * @param sequenceName  String that identifies the sequence name
     *
     * @return String  null if no sequence value was found a String
     *                 containing the next sequential number for the
     *                 named sequence.
     *
     */
	public String getNextSequence(String sequenceName) throws SelectException;

    /**
     * Generate a project entry in the MASTER_DB.
     *
     * @param projectId  BigDecimal that identifies the project
     * @param projectProperties  Map containing a hash of the attribute
     *     entities for the project.
     *
     * The set of actions performed by the insert include :
     * <p>
     * <ul>
     * <li>The insertion of the attribute entries for the project.</li>
     * <li>The insertion of the attribute data into the project table.</li>
     * </ul>
     *
     * @return boolean  boolean is true if insertion is successful.
     *
     */
	public boolean insertProject(BigDecimal projectId, Map projectProperties) throws InsertException;

	/**
	 * Stores a userId/projectId association, project first then user, in the same order as
	 * deleteUserProject.
	 */
	public String insertUserProject(String projectId, String userId) throws InsertException;

    /**
     * Select all projects in the MASTER_DB.
     *
     * @return List of the projects in the MASTER_DB.
     *
     */
	public List selectAllProjects() throws SelectException;

	/**
	 * Returns a String, not a List like selectAllProjects; the implementing class defines its
	 * format.
	 */
	public String selectAllUserProjects() throws SelectException;

    /**
     * Select all the projects identified in projectIds List.
     *
     * @return List of the projects in the MASTER_DB.
     *
     */
	public List selectAllProjects(List projectIds) throws SelectException;

    /**
     * Select the project identified by projectId.
     *
     * @param projectId  a BigDecimal that identifies the project to 
     *        select data about.
     *  
     * @return Map containing the set of project attributes associated
     *		with the project row.
     *
     */
	public Map selectProjectById(BigDecimal projectId) throws SelectException;

	/**
	 * Looks up by username rather than the userId the association methods take, and returns a
	 * String, not a List.
	 */
	public String selectUserProjects(String username) throws SelectException;

    /**
     * Update the project entry in the MASTER_DB.
     *
     * @param projectId  a BigDecimal that identifies the project
     * @param projectProperties  Map containing a hash of the attribute
     *     entities for the project.
     *
     * The set of actions performed by the update include :
     * <p>
     * <ul>
     * <li>The update the attribute entries for the project.</li>
     * <li>The update the attribute data into the project table.</li>
     * </ul>
     *
     * @return boolean  boolean is true if update is successful.
     *
     */
	public boolean updateProject(BigDecimal projectId, Map projectProperties) throws UpdateException;
}
