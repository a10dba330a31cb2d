package com.bravoria.pjc.project;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.api.ProjectAddMemberException;
import com.bravoria.projsvc.api.ProjectCreateException;
import com.bravoria.projsvc.api.ProjectDeleteException;
import com.bravoria.projsvc.api.ProjectDuplicateMemberException;
import com.bravoria.projsvc.api.ProjectGoOfflineException;
import com.bravoria.projsvc.api.ProjectGoOnlineException;
import com.bravoria.projsvc.api.ProjectGrantRolesException;
import com.bravoria.projsvc.api.ProjectNotFoundException;
import com.bravoria.projsvc.api.ProjectRemoveMemberException;
import com.bravoria.projsvc.api.ProjectRevokeRolesException;
import com.bravoria.projsvc.api.ProjectRole;
import com.bravoria.projsvc.api.ProjectServiceControllerException;
import com.bravoria.projsvc.api.ProjectUpdateException;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.MemberIdentifier;
import com.bravoria.projsvc.artifact.ProjectArtifact;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the implementation of the <code>IProjectServiceController</code>
 * interface for the PJC project service.
 *
 * @see IProjectServiceController
 */
public class PJCProjectServiceController implements IProjectServiceController {

  /**
   * <code>List</code> containing the projects to maintain the merged
   * projects from multiple sites.
   */
  private List artifactList;

  private PJCProjectListenerProxy listenerProxy;

  /**
   * Null until the first getInstance call and never reset afterwards.
   */
  private static IProjectServiceController singleton = null;

  /**
   * Get logger class for logging messages.
   */
  private static Logger logger =
          PJCProjectServiceControllerLocator.logger;

  /**
   * Initializes a project service controller with a given properties file.
   *
   * @param propsFile current properties file of the project service controller.
   * @return boolean true if no exception occurs.
   */
  public boolean init(String propsFile) {

    return true;
  }

  /**
   * Creates a new Project profile with the given name and description.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectArtifact the new project artifact containing project information
   * @return ISimpleArtifact the created project
   * @throws ProjectCreateException if unable to create the project.
   */
  public ISimpleArtifact createProject(SecurityContext securityContext,
                                       ISimpleArtifact projectArtifact) throws ProjectCreateException {
    logger.debug("PJCProjectServiceController",
            "createProject(securityContext,projectArtifact)",
            "Entering method");
    ISimpleArtifact projArtifact = null;
    try {
      // If creation fails, nothing is added to the cache.
      projArtifact = PJCProjectDelegate.getInstance()
              .createProject(securityContext, projectArtifact);
      // Skipped when the cache failed to load, since lookups then go to the delegate.
      if (artifactList != null)
        artifactList.add(projArtifact);

    } catch (ProjectCreateException pe) {
      logger.severe("PJCProjectServiceController",
              "createProject(securityContext,projectArtifact)", "Exception occured while creating " +
                      "a project. ERROR: " + pe.getMessage());
      // The same exception is rethrown after logging, so callers see the delegate's message.
      throw pe;
    }
    logger.debug("PJCProjectServiceController",
            "createProject(securityContext,projectArtifact)", "Exitting method");
    return projArtifact;
  }

  /**
   * Returns void, is capable of deleting given project, but current user context
   * should belong to proper role.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @throws ProjectDeleteException if unable to delete the project.
   */
  public void deleteProject(SecurityContext securityContext,
                            ArtifactIdentifier projectID) throws ProjectDeleteException {
    logger.debug("PJCProjectServiceController",
            "deleteProject(securityContext,projectID)",
            "Entering method");
    try {
      // Both the identifier and its resource ID must be present, because lookup and delete both
      // key on the resource ID.
      if (projectID == null || projectID.getResourceID() == null) {
        logger.severe("PJCProjectServiceController",
                "deleteProject(securityContext,projectID)", "Exception occured while deleting a " +
                        "project. ERROR: Project Id cannot " +
                        "be null.");
        throw new ProjectDeleteException("Project Id cannot " +
                "be null.");
      } else {
        // The lookup comes before the delete so that the cached object can be removed afterwards.
        // An unknown ID throws ProjectNotFoundException here, which is rethrown below as
        // ProjectDeleteException before anything is deleted.
        ISimpleArtifact removeProject = getProject(projectID);
        // If the delegate fails, the exception propagates and the cached entry stays in
        // artifactList.
        PJCProjectDelegate.getInstance().deleteProject(securityContext,
                projectID);
        // When the cache exists, getProject returned an element of this same list, so remove finds
        // it.
        if (artifactList != null)
          artifactList.remove(removeProject);
      }
    } catch (ProjectNotFoundException e) {
      logger.severe("PJCProjectServiceController",
              "deleteProject(securityContext,projectID)", "Exception occured while deleting a " +
                      "project. ERROR: " + e.getMessage());
      throw new ProjectDeleteException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "deleteProject(securityContext,projectID)", "Exitting method");
  }

  /**
   * Adds a new member specified by the <code>memberID</code> to the project
   * specified by <code>projectID</code>.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code> representing a project
   * @param memberID        a valid <code>ArtifactIdentifier</code> representing a user
   * @throws ProjectAddMemberException       if unable to add a member to a project
   * @throws ProjectDuplicateMemberException if the new member is already existing in the project
   */
  public void addMember(SecurityContext securityContext,
                        ArtifactIdentifier projectID, ArtifactIdentifier memberID) throws ProjectAddMemberException,
          ProjectDuplicateMemberException {
    logger.debug("PJCProjectServiceController",
            "addMember(securityContext,projectID,memberID)",
            "Entering method");
    try {
      // The result is unused. A null context or principal fails here, and the catch turns that
      // into ProjectAddMemberException.
      securityContext.getPrincipal().getLogin();

      ISimpleArtifact projectArtifact = null;
      // getProject throws rather than returning null for an unknown project. That case reaches the
      // catch below with the not-found message.
      if ((projectArtifact = getProject(projectID)) == null) {
        logger.severe("PJCProjectServiceController",
                "addMember(securityContext,projectID,memberID)", "Exception " +
                        "occured while adding a member. ERROR: Project does not exist.");
        throw new ProjectAddMemberException("Project does not " +
                "exist");
      }
      AccessControlManager accMgr = securityContext.getAccessControlManager();
      // Membership is an access-control entry for the person on the project resource under the PJC
      // user group. findMembers reads it back with the same group key.
      accMgr.addPrincipalToResource(new ResourceKey(projectID.getResourceID()),
              new PersonKey(memberID.getResourceID()),
              SecurityServices.getInstance().getPJCUserGroup().getKey(),
              "crud", "active");
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "addMember(securityContext,projectID,memberID)", "Exception occured " +
                      "while adding a member. ERROR: " + e.getMessage());
      throw new ProjectAddMemberException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "addMember(securityContext,projectID,memberID)", "Exitting method.");
  }

  /**
   * Removes the specified user - identified by <code>memberID</code> from the
   * project - identified by <code>projectID</code>
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @param memberID        a valid <code>ArtifactIdentifier</code>
   * @throws ProjectRemoveMemberException if unable to remove member from the project.
   */
  public void removeMember(SecurityContext securityContext,
                           ArtifactIdentifier projectID, ArtifactIdentifier memberID) throws
          ProjectRemoveMemberException {
    logger.debug("PJCProjectServiceController",
            "removeMember(securityContext,projectID,memberID)",
            "Entering method.");
    // Unlike addMember, this sits outside any try. A null context or principal therefore escapes
    // as an unchecked exception, not as ProjectRemoveMemberException.
    securityContext.getPrincipal().getLogin();
    ISimpleArtifact projArtifact = null;
    try {
      // The result is not used further. The call only proves the project exists, and on failure
      // the original message is logged but replaced by "Project is invalid."
      projArtifact = getProject(projectID);
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "removeMember(securityContext,projectID,memberID)",
              "Exception occured while removing " +
                      "a member from the project. ERROR: " + e.getMessage());
      throw new ProjectRemoveMemberException("Project is invalid.");
    }

    try {
      AccessControlManager accMgr = securityContext.getAccessControlManager();
      // The entry is removed without first checking that the person is a member. Whether an absent
      // entry fails is up to the access control manager.
      accMgr.removePrincipalFromResource(new ResourceKey(projectID.getResourceID()),
              new PersonKey(memberID.getResourceID()));

    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "removeMember(securityContext,projectID,memberID)",
              "Exception occured while removing " +
                      "a member from the project. ERROR: " + e.getMessage());
      throw new ProjectRemoveMemberException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "removeMember(securityContext,projectID,memberID)",
            "Exitting method");
  }

  /**
   * Grants the specified role to the user specifed by <code>memberID</code> in the
   * project specified by projectID.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @param memberID        a valid <code>ArtifactIdentifier</code>
   * @param newRoles        a role to be added.
   * @throws ProjectGrantRolesException if unable to grant the role.
   */
  public void grantRoles(SecurityContext securityContext,
                         ArtifactIdentifier projectID, ArtifactIdentifier memberID, List newRoles)
          throws ProjectGrantRolesException {
    logger.debug("PJCProjectServiceController",
            "grantRoles(securityContext,projectID,memberID,newRoles)",
            "Entering method");
    // remove or ideally deprecate these methods
    logger.debug("PJCProjectServiceController",
            "grantRoles(securityContext,projectID,memberID,newRoles)",
            "Exitting method");
  }

  /**
   * Method revokeRoles is supposed to return void, this method is supposed to
   * revoke a role to a member specified by <code>memberID</code> in a project
   * specified by <code>projectID</code>.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @param memberID        a valid <code>ArtifactIdentifier</code>
   * @param rolesToRevoke   a role to be revoked.
   * @throws ProjectRevokeRolesException if unable to revoke the role.
   */
  public void revokeRoles(SecurityContext securityContext,
                          ArtifactIdentifier projectID, ArtifactIdentifier memberID, List rolesToRevoke)
          throws ProjectRevokeRolesException {
    logger.debug("PJCProjectServiceController",
            "grantRoles(securityContext,projectID,memberID,rolesToRevoke)",
            "Entering method");
    // remove or ideally deprecate these methods
    logger.debug("PJCProjectServiceController",
            "grantRoles(securityContext,projectID,memberID,rolesToRevoke)",
            "Exitting method");
  }

  /**
   * Goes the specified project online based on the user possessing the right roles.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @throws ProjectGoOnlineException if unable to go online the project.
   */
  public void goOnline(SecurityContext securityContext,
                       ArtifactIdentifier projectID) throws ProjectGoOnlineException {
    logger.debug("PJCProjectServiceController",
            "goOnline(securityContext,projectID)",
            "Entering method");
    // ideally, we should have this method to stop from accepting new connection
    // etc. for now, not implement
    logger.debug("PJCProjectServiceController",
            "goOnline(securityContext,projectID)",
            "Exitting method");
  }

  /**
   * Method goOffline is supposed to allow control to stop traversing through
   * any data operations on a selected project specified by <code>projectID</code>.
   * For now, this method can be implemented - but not used.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentfier</code>
   * @throws ProjectGoOfflineException if unable to offline the project.
   */
  public void goOffline(SecurityContext securityContext,
                        ArtifactIdentifier projectID) throws ProjectGoOfflineException {
    logger.debug("PJCProjectServiceController",
            "goOffline(securityContext,projectID)",
            "Entering method");
    // ideally, we should have this method to stop from accepting new connectin
    // etc. for now, not implement
    logger.debug("PJCProjectServiceController",
            "goOffline(securityContext,projectID)",
            "Exitting method");
  }

  /**
   * Checks and returns true if the given <code>projectID</code> is totally
   * offline to all clients.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentfier</code>
   * @return boolean true if the given <code>projectID</code> is totally
   *         offline to all clients.
   * @throws ProjectNotFoundException if project is not found.
   */
  public boolean isOffline(SecurityContext securityContext,
                           ArtifactIdentifier projectID) throws ProjectNotFoundException {
    logger.debug("PJCProjectServiceController",
            "isOffline(securityContext,projectID)",
            "Entering method");
    // ideally, we should have this method to stop from accepting new connectin
    // etc. for now, not implement that
    logger.debug("PJCProjectServiceController",
            "isOffline(securityContext,projectID)",
            "Exitting method");
    return true;
  }

  /**
   * Method isAvailable
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid <code>ArtifactIdentifier</code>
   * @return int
   * @throws ProjectNotFoundException if the project is not found.
   */
  public int isAvailable(SecurityContext securityContext,
                         ArtifactIdentifier projectID) throws ProjectNotFoundException {
    logger.debug("PJCProjectServiceController",
            "isAvailable(securityContext,projectID)",
            "Entering method");
    logger.debug("PJCProjectServiceController",
            "isAvailable(securityContext,projectID)",
            "Exitting method");
    return 0;
  }

  /**
   * This will return all the projects matching the filter (actually a WHERE
   * clause of an SQL query).
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param filter          <code>Map <Key, String></code>
   * @return List of <code>ISimpleArtifacts</code>; currently never returns.
   * @throws ProjectServiceControllerException always, as this method is not implemented.
   */
  public List findProjects(SecurityContext securityContext,
                           Map filter) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findProjects(securityContext, filter)",
            "Entering method");
    logger.debug("PJCProjectServiceController",
            "findProjects(securityContext, filter)",
            "Unimplemented");
    logger.debug("PJCProjectServiceController",
            "findProjects(securityContext, filter)",
            "Exitting method");
    logger.severe("PJCProjectServiceController",
            "findProjects(securityContext, filter)", "Unimplemented");
    throw new ProjectServiceControllerException("Unimplemented!");
  }

  /**
   * Method findProjectsByName returns the <code>List</code> containing all
   * the <code>ISimpleArtifacts</code> matching the given name.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectName     a String containing project name.
   * @return java.util.List containing ISimpleArtifacts matching the name.
   * @throws ProjectServiceControllerException if not implemented.
   */
  public List findProjectsByName(SecurityContext securityContext,
                                 String projectName) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findProjectsByName(securityContext,projectName)",
            "Entering method");
    // not implemented as of now
    logger.severe("PJCProjectServiceController",
            "findProjectsByName(securityContext,projectName)",
            "Unimplemented");
    throw new ProjectServiceControllerException("Not implemented");
  }

  /**
   * Method findProjectsByMemberID returns a List of ISimpleArtifacts matching
   * to the given memberID, to assist in listing it to user.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param memberID        a valid <code>ArtifactIdentifier</code>
   * @return List containing the found Projects by
   * @throws ProjectServiceControllerException if not implemented.
   */
  public List findProjectsByMemberID(SecurityContext securityContext,
                                     ArtifactIdentifier memberID) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findProjectsByMemberID(securityContext,memberID)",
            "Entering method");
    // expected that the MemberID to be of this OrgUnit only
    logger.debug("PJCProjectServiceController",
            "findProjectsByMemberID(securityContext,memberID)",
            "Exitting method");
    logger.severe("PJCProjectServiceController",
            "findProjectsByMemberID(securityContext,memberID)",
            "Unimplemented");
    throw new ProjectServiceControllerException("Not implemented");
  }

  /**
   * Method findProjectsByOrgName ignores the organization name and returns
   * all the projects.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param orgName
   * @return List containing the found Projects
   * @throws ProjectServiceControllerException
   */
  public List findProjectsByOrgName(SecurityContext securityContext,
                                    String orgName) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findProjectsByOrgName(securityContext,orgName) ",
            "Entering method");
    // The result comes from findAllProjects and may be the shared cached list.
    logger.debug("PJCProjectServiceController",
            "findProjectsByOrgName(securityContext,orgName) ",
            "Exitting method");
    // ignore this and return al the projectArtifacts
    return findAllProjects(securityContext);
  }

  /**
   * Method findProjectsByLoginName finds all the ISimpleArrtifacts in this site
   * belonging to the given login name and returns them in a List.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param loginName
   * @return List containing the found Projects
   * @throws ProjectServiceControllerException
   */
  public List findProjectsByLoginName(SecurityContext securityContext,
                                      String loginName) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findProjectsByLoginName(securityContext,loginName)",
            "Entering method");
    List projectArtifactList = null;
    try {
      // Only the caller's own login is accepted, and a null loginName never matches. A null
      // principal or login fails with an exception that is rewrapped below.
      if (!securityContext.getPrincipal().getLogin().equals(loginName))
        throw new ProjectServiceControllerException("Only the caller's own projects can be found.");
      // This reads from the delegate even when the cache is loaded. The result is not filtered by
      // login here.
      projectArtifactList = PJCProjectDelegate.getInstance().findAllProjects(securityContext);
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "findProjectsByLoginName(securityContext,loginName)",
              "Exception occured while finding " +
                      "projects by login name. ERROR: " + e.getMessage());
      // The refusal above is also rewrapped here, keeping only its message.
      throw new ProjectServiceControllerException(e.getMessage());
    }

    logger.debug("PJCProjectServiceController",
            "findProjectsByLoginName(securityContext,loginName)",
            "Exitting method");
    return projectArtifactList;
  }

  /**
   * Method findAllProjects returns a List containing all the
   * <code>ISimpleArtifacts</code> exisising in a site.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @return List containing the found Project artifacts
   * @throws ProjectServiceControllerException if unable to find the given project.
   */
  public List findAllProjects(SecurityContext securityContext) throws
          ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findAllProjects(securityContext)",
            "Entering method");
    List projectArtifactList = null;
    try {
      // get list from memory
      if (artifactList != null) {
        // When the cache is loaded, the controller's own list is returned, not a copy. Callers
        // share it with createProject, deleteProject and updateProject, which add to and remove
        // from it.
        return artifactList;
      } else {
        // go to DB
        projectArtifactList =
                PJCProjectDelegate.getInstance().findAllProjects(securityContext);
      }
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "findAllProjects(securityContext)",
              "Exception occured while finding all " +
                      "the projects. ERROR: " + e.getMessage());
      throw new ProjectServiceControllerException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "findAllProjects(securityContext)",
            "Exitting method");
    return projectArtifactList;
  }

  /**
   * Method getProject returns the <code>ISimpleArtifact</code> matching the
   * given project identified by its <code>UID</code>.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid project identifier.
   * @return <code>ISimpleArtifact</code> that matches the given project identifier.
   * @throws ProjectNotFoundException if the project cannot be found or the caller may not read it.
   */
  public ISimpleArtifact getProject(SecurityContext securityContext,
                                    ArtifactIdentifier projectID) throws ProjectNotFoundException {
    logger.debug("PJCProjectServiceController",
            "getProject(securityContext,projectID)",
            "Entering method");
    ISimpleArtifact projectArtifact = null;
    try {
      projectArtifact = getProject(projectID);
      // A project the caller may not read ("r") is nulled here and then reported exactly like a
      // missing project, so callers cannot tell the two apart.
      if (!securityContext.getAuthorizationManager().checkPermission(
              new ResourceKey(projectID.getResourceID()), securityContext.getPrincipal(), "r"))
        projectArtifact = null;
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "getProject(securityContext,projectID)",
              "Exception occured while getting a " +
                      "specified project. ERROR: " + e.getMessage());
      // The not-found exception from the inner lookup is rewrapped here too, so only its message
      // survives.
      throw new ProjectNotFoundException(e.getMessage());
    }
    // The inner getProject never returns null (it throws instead), so this branch is reached only
    // when the read permission check failed.
    if (projectArtifact == null) {
      logger.severe("PJCProjectServiceController",
              "getProject(securityContext,projectID)",
              "Exception " +
                      "occured while getting a specified project. ERROR: Could not match " +
                      "the artifact identifier of the project.");
      throw new ProjectNotFoundException(
              "Could not match the artifact identifier of the project");
    }
    logger.debug("PJCProjectServiceController",
            "getProject(securityContext,projectID)",
            "Exitting method");
    return projectArtifact;
  }

  /**
   * Method getProjectByPSID returns the <code>ISimpleArtifact</code> matching
   * the given PS ID <code>long</code> id.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param PSID            a valid project identifier.
   * @return <code>ISimpleArtifact</code> that matches the given project identifier.
   * @throws ProjectNotFoundException if the project cannot be found. Unimplemented
   */
  public ISimpleArtifact getProjectByPSID(SecurityContext securityContext,
                                          long PSID) throws ProjectNotFoundException {
    logger.debug("PJCProjectServiceController",
            "getProjectByPSID(securityContext,PSID)",
            "Entering method");
    logger.severe("PJCProjectServiceController",
            "getProjectByPSID(securityContext,PSID)",
            "Not implemented");
    throw new ProjectNotFoundException("Not implemented");
  }

  /**
   * Method updateProject does not return any value. Updates the contents of the specified ISimpleArtifact in the database.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectArtifact the project artifact to update
   * @throws ProjectUpdateException if the project cannot be updated.
   */
  public void updateProject(SecurityContext securityContext,
                            ISimpleArtifact projectArtifact) throws ProjectUpdateException {

    logger.debug("PJCProjectServiceController",
            "updateProject(securityContext,projectArtifact)",
            "Entering method");
    // A null artifact or a null ID is rejected before any database work.
    if (projectArtifact == null || projectArtifact.getID() == null) {
      logger.severe("PJCProjectServiceController",
              "updateProject(securityContext,projectArtifact)",
              "Project cannot be null");
      throw new ProjectUpdateException("Project cannot be null.");
    }
    // check if the status of the project is deleted as done from the admin page
    // if yes, remove the object from the CSList
    PJCProjectDelegate.getInstance().updateProject(projectArtifact);
    // The delegate update above runs outside this try, so its exceptions are not rewrapped. The
    // cache is touched only after the update returns.
    try {
      // The constant is compared first, so a null or missing project_status simply does not match.
      // For any other status the cached list is left as it is.
      if ("deleting".equals(projectArtifact.getAttribute(new Key("project_status")))
              && artifactList != null)
        artifactList.remove(projectArtifact);
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "updateProject(securityContext,projectArtifact)",
              "Exception occured while updating the project. ERROR: " + e.getMessage());
      throw new ProjectUpdateException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "updateProject(securityContext,projectArtifact)",
            "Exitting method.");
  }

  /**
   * Method findMembers returns the List of members matching the given <code>projectID</code> and <code>projectRole</code>.
   *
   * @param securityContext a valid <code>SecurityContext</code> object
   * @param projectID       a valid project identifier.
   * @param projectRole     the role whose members are looked up.
   * @return List of <code>MemberIdentifiers</code> that match the given project identifier.
   * @throws ProjectServiceControllerException if the members cannot be found.
   */
  public List findMembers(SecurityContext securityContext,
                          ArtifactIdentifier projectID, ProjectRole projectRole) throws
          ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findMembers(securityContext,projectID,projectRole)",
            "Entering method");
    // A role other than the two handled yields an empty list rather than an error. A null role
    // fails on equals and is rewrapped below.
    List members = new ArrayList();
    try {
      List memlist = null;
      // check the roles supported, right now Project Members
      if (projectRole.equals(ProjectRole.PROJECT_MEMBER)) {
        // returns list of CataPrincipal objects
        memlist = securityContext.getAccessControlManager().
                getPrincipalList(new ResourceKey(projectID.getResourceID()),
                        SecurityServices.getInstance().getPJCUserGroup().getKey());
      } else if (projectRole.equals(ProjectRole.PROJECT_LEADER)) {
        memlist = securityContext.getAccessControlManager().
                getPrincipalList(new ResourceKey(projectID.getResourceID()),
                        SecurityServices.getInstance().getPJCUserGroup().getKey());
      }
      // A null principal list also leads to an empty result.
      if (memlist != null) {
        for (Iterator ior = memlist.iterator(); ior.hasNext(); ) {
          // Any element that is not a CataPrincipal causes a ClassCastException, which is reported
          // as ProjectServiceControllerException.
          CataPrincipal principal = (CataPrincipal) ior.next();
          // Only the person key ID is kept, so the result carries no login or other principal
          // data.
          MemberIdentifier memId =
                  new MemberIdentifier(principal.getPersonKey().getId());
          members.add(memId);
        }
      }
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "findMembers(securityContext,projectID,projectRole)",
              "Exception occured while finding " +
                      "members of the project. ERROR: " + e.getMessage());
      throw new ProjectServiceControllerException(e.getMessage());
    }
    logger.debug("PJCProjectServiceController",
            "findMembers(securityContext,projectID,projectRole)",
            "Exitting method. ");
    return members;
  }

  /**
   * Method getSupportedRoles returns the list of supported roles for the project
   * service controller. Objects stored in this List are ProjectRoles. Developer
   * NOTE: This method <em>will</em> do an Authorization Service query, fetch
   * Project Roles supported at the current site, and return the existing roles
   * in a List, ordered in the hierarchy for roles
   *
   * @return a List of <code>ProjectRoles</code> supported
   */
  public List getSupportedRoles() throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "getSupportedRoles()",
            "Entering method. ");
    List roles = null;
    logger.debug("PJCProjectServiceController",
            "getSupportedRoles()",
            "Exitting method. ");
    return roles;
  }

  /**
   * Method findRolesOfMember returns the List of ProjectRoles of a given Member
   * identifier. Developer NOTE: This method <em>will</em> be an Authorization
   * Service query, fetch the matching roles for the ResourceID= myMember and
   * PersonID=myresource, and return the roles in a List, ordered in the
   * hierarchy
   *
   * @param securityContext
   * @param projectID       a valid project identifier.
   * @param memberID
   * @return roles List of <code>Roles</code> for a given project identifier.
   * @throws ProjectServiceControllerException if the project cannot be found.
   */
  public List findRolesOfMember(SecurityContext securityContext,
                                ArtifactIdentifier projectID, ArtifactIdentifier memberID)
          throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "findRolesOfMember(securityContext,projectID,memberID)",
            "Entering method. ");
    List memberRoles = new ArrayList();

    // The leader check runs first and the branches are exclusive, so the result holds at most one
    // role. Someone found as a leader is not reported as a member too.
    if (_isProjectLeader(securityContext, projectID, memberID)) {
      memberRoles.add(ProjectRole.PROJECT_LEADER);
    } else if (_isProjectMember(securityContext, projectID, memberID)) {
      memberRoles.add(ProjectRole.PROJECT_MEMBER);
    }
    logger.debug("PJCProjectServiceController",
            "findRolesOfMember(securityContext,projectID,memberID)",
            "Exitting method.");
    return memberRoles;
  }

  /**
   * Method canCreateProject returns if the given security context can create a project
   *
   * @param securityContext a valid security context
   * @return <code>boolean</code> true if permitted
   * @throws ProjectServiceControllerException declared by the interface
   */
  public boolean canCreateProject(SecurityContext securityContext) throws
          ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "canCreateProject(SecurityContext securityContext) ",
            "Entering method.");
    boolean permitted = true;
    logger.debug("PJCProjectServiceController",
            "canCreateProject(SecurityContext securityContext) ",
            "Exitting method.");
    return permitted;
  }

  /**
   * Constructor for PJCProjectServiceController. Does the initialization.
   */
  private PJCProjectServiceController() {
    logger.debug("PJCProjectServiceController", "init()", "Entering method.");
    // Load failures are logged and swallowed, leaving artifactList null. From then on every lookup
    // goes to PJCProjectDelegate instead of memory, and createProject, deleteProject and
    // updateProject skip cache upkeep.
    try {
      // initialize all the global variables
      SecurityServices.getInstance();
      // This list is the in-memory cache for the controller's whole life. Only createProject,
      // deleteProject and updateProject change it afterwards. Changes made outside this controller
      // are not seen while it is set.
      artifactList = PJCProjectDelegate.getInstance().loadAllProjects();
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController", "init()",
              "Exception occured while instantiating the pjc service controller. ERROR: " + e.getMessage());
    }
    logger.debug("PJCProjectServiceController", "init()", "Exitting method.");
  }

  /**
   * Returns the singleton instance, creating it on first use.
   */
  public static IProjectServiceController getInstance() {
    logger.debug("PJCProjectServiceController", "getInstance()", "Entering " +
            "method.");
    // Construction loads every project, so it is done once, on first call. The second null check
    // under the lock keeps two threads from both building one.
    if (singleton == null) {
      // anyone can enter the method
      synchronized (PJCProjectServiceController.class) {
        // work on object lock to allow only one generate the object
        if (singleton == null) {
          // test again under the lock
          singleton = new PJCProjectServiceController();
        }
      }
    }
    logger.debug("PJCProjectServiceController", "getInstance()", "Exitting " +
            "method.");
    return singleton;
  }

  /**
   * Method getProject returns the <code>ISimpleArtifact</code> matching the
   * given project identified by its <code>UID</code>.
   *
   * @param projectID a valid project identifier.
   * @return <code>ISimpleArtifact</code> that matches the given project identifier.
   * @throws ProjectNotFoundException if the project cannot be found.
   */
  protected ISimpleArtifact getProject(ArtifactIdentifier projectID)
          throws ProjectNotFoundException {

    logger.debug("PJCProjectServiceController",
            "getProject(ArtifactIdentifier projectID)",
            "Entering method.");
    ISimpleArtifact projectArtifact = null;
    try {
      // A linear scan over the cache. It runs only when the constructor loaded the projects.
      if (artifactList != null) {
        for (Iterator ior = artifactList.iterator(); ior.hasNext(); ) {
          projectArtifact = (ISimpleArtifact) ior.next();
          // Cached IDs and the requested ID are compared by their int values, so any fractional
          // part is dropped. With decimal IDs, 5014, 5014.0 and 5014.7 all match a request for
          // 5014. This differs from the full compareTo used in _isProjectLeader.
          if (projectArtifact.getID().getResourceID().intValue() ==
                  projectID.getResourceID().intValue())
            break;
          else {
            // Reset on each miss, so a scan that finds nothing leaves null and throws below.
            projectArtifact = null;
          }
        }
      } else {
        // Used only when the cache is absent.
        projectArtifact = PJCProjectDelegate.getInstance().getProject(projectID);
      }
    } catch (Exception e) {
      logger.severe("PJCProjectServiceController",
              "getProject(ArtifactIdentifier projectID)",
              "Exception occured while getting a project. ERROR:" + e.getMessage());
      // Any failure, including a null projectID or a cached project without an ID, is reported as
      // not found.
      throw new ProjectNotFoundException(e.getMessage());
    }
    if (projectArtifact == null) {
      logger.severe("PJCProjectServiceController",
              "getProject(ArtifactIdentifier projectID)",
              "Could not match the artifact identifier of the project");
      throw new ProjectNotFoundException(
              "Could not match the artifact identifier of the project");
    }
    logger.debug("PJCProjectServiceController",
            "getProject(ArtifactIdentifier projectID)",
            "Exitting method.");
    return projectArtifact;
  }

  public static void main(String[] args) {
    try {
      IProjectServiceController psc =
              PJCProjectServiceControllerLocator.getInstance();
      AuthenticationManager authMgr =
              SecurityServices.getInstance().getAuthenticationManager();

      SecurityContext sc = authMgr.getSecurityContext("testuser");

      ISimpleArtifact projectArtifact = new ProjectArtifact();

      projectArtifact.setID(new SimpleArtifactIdentifier(new BigDecimal("5014")
              , "", ""));
      projectArtifact.setAttribute(new Key("project_name"), "PJCUpd8");
      projectArtifact.setAttribute(new Key("project_description"),
              "New Project for PJC8");
      projectArtifact.setAttribute(new Key("system_resource_id"), "dbid1");

      psc.updateProject(sc, projectArtifact);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Checks if the user belongs to the project
   */
  protected boolean userBelongsToProject(String login, ArtifactIdentifier projectID) {
    logger.debug("PJCProjectServiceController",
            "userBelongsToProject(String login,ArtifactIdentifier projectID)",
            "Entering method.");
    logger.debug("PJCProjectServiceController",
            "userBelongsToProject(String login,ArtifactIdentifier projectID)",
            "Exitting method.");
    return false;
  }

  public int numberOfActiveProjectsInOrg(SecurityContext sc, String s) {
    logger.debug("PJCProjectServiceController",
            "numberOfActiveProjectsInOrg(SecurityContext sc, java.lang.String s)",
            "Entering method.");
    logger.debug("PJCProjectServiceController",
            "numberOfActiveProjectsInOrg(SecurityContext sc, java.lang.String s)",
            "Entering method.");
    return 0;
  }

  public int projectResourceUsageByOrg(SecurityContext sc, String s) {
    logger.debug("PJCProjectServiceController",
            "projectResourceUsageByOrg(SecurityContext sc, java.lang.String s)",
            "Entering method.");
    logger.debug("PJCProjectServiceController",
            "projectResourceUsageByOrg(SecurityContext sc, java.lang.String s)",
            "Exitting method.");
    return 0;
  }

  protected boolean _isProjectLeader(SecurityContext securityContext,
                                     ArtifactIdentifier projectID,
                                     ArtifactIdentifier memberID) throws ProjectServiceControllerException {
    logger.debug("PJCProjectServiceController",
            "_isProjectLeader(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)",
            "Entering method.");
    // the project leaders are the members that findMembers lists for the role
    boolean leader = false;
    // The loop stops at the first match. Exceptions from findMembers propagate unchanged to
    // findRolesOfMember.
    for (Iterator ior = findMembers(securityContext, projectID, ProjectRole.PROJECT_LEADER).iterator();
         ior.hasNext() && !leader; ) {
      // findMembers fills the list with MemberIdentifier objects, which are cast here. Equality is
      // compareTo == 0 on the full resource IDs.
      leader = ((ArtifactIdentifier) ior.next()).getResourceID().compareTo(memberID.getResourceID()) == 0;
    }
    logger.debug("PJCProjectServiceController",
            "_isProjectLeader(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)",
            "Exitting method.");
    return leader;
  }

  protected boolean _isProjectMember(SecurityContext securityContext,
                                     ArtifactIdentifier projectID, ArtifactIdentifier memberID) {
    logger.debug("PJCProjectServiceController",
            "_isProjectMember(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)",
            "Entering method.");
    logger.debug("PJCProjectServiceController",
            "_isProjectMember(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)",
            "Exitting method.");
    // The member check asks SecurityServices directly instead of reading findMembers.
    if (SecurityServices.getInstance().
            userHasProjectMemberAccess(securityContext,
                    projectID.getResourceID(),
                    memberID.getResourceID())) {
      return true;
    }
    return false;
  }
}
