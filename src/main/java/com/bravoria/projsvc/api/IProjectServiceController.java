/*
 * Declares the project service: init from a properties file, creating, deleting, updating and
 * finding projects, managing members and their roles, online and offline status, and
 * per-organisation counts. Every method except init and getSupportedRoles takes the caller's
 * SecurityContext. Failures are reported through ProjectServiceControllerException or a subclass
 * named after the operation. The exceptions are init, numberOfActiveProjectsInOrg and
 * projectResourceUsageByOrg, which declare none.
 */
package com.bravoria.projsvc.api;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;

import java.util.List;
import java.util.Map;

/**
 * The project service: projects, their members and the members' roles.
 */
public interface IProjectServiceController {

    /**
     * Reports setup failure as a false result rather than an exception.
     */
    boolean init(String propsFile);

    ISimpleArtifact createProject(SecurityContext securityContext, ISimpleArtifact projectArtifact)
            throws ProjectCreateException;

    void deleteProject(SecurityContext securityContext, ArtifactIdentifier projectID) throws ProjectDeleteException;

    /**
     * A duplicate member has its own exception, apart from other add failures.
     */
    void addMember(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)
            throws ProjectAddMemberException, ProjectDuplicateMemberException;

    void removeMember(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)
            throws ProjectRemoveMemberException;

    void grantRoles(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID,
            List newRoles) throws ProjectGrantRolesException;

    void revokeRoles(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID,
            List rolesToRevoke) throws ProjectRevokeRolesException;

    void goOnline(SecurityContext securityContext, ArtifactIdentifier projectID) throws ProjectGoOnlineException;

    void goOffline(SecurityContext securityContext, ArtifactIdentifier projectID) throws ProjectGoOfflineException;

    /**
     * Returns a boolean, whereas isAvailable returns an int; both throw ProjectNotFoundException
     * for an unknown project.
     */
    boolean isOffline(SecurityContext securityContext, ArtifactIdentifier projectID) throws ProjectNotFoundException;

    int isAvailable(SecurityContext securityContext, ArtifactIdentifier projectID) throws ProjectNotFoundException;

    /** @param filter attribute values by Key */
    List findProjects(SecurityContext securityContext, Map filter) throws ProjectServiceControllerException;

    List findProjectsByName(SecurityContext securityContext, String projectName)
            throws ProjectServiceControllerException;

    List findProjectsByMemberID(SecurityContext securityContext, ArtifactIdentifier memberID)
            throws ProjectServiceControllerException;

    List findProjectsByOrgName(SecurityContext securityContext, String orgName)
            throws ProjectServiceControllerException;

    /** @return the ProjectArtifacts of the projects the login is a member of */
    List findProjectsByLoginName(SecurityContext securityContext, String loginName)
            throws ProjectServiceControllerException;

    List findAllProjects(SecurityContext securityContext) throws ProjectServiceControllerException;

    ISimpleArtifact getProject(SecurityContext securityContext, ArtifactIdentifier projectID)
            throws ProjectNotFoundException;

    /**
     * Looks a project up by a long instead of an ArtifactIdentifier.
     */
    ISimpleArtifact getProjectByPSID(SecurityContext securityContext, long PSID) throws ProjectNotFoundException;

    void updateProject(SecurityContext securityContext, ISimpleArtifact projectArtifact) throws ProjectUpdateException;

    /** @return the MemberIdentifiers of the project's members in the role */
    List findMembers(SecurityContext securityContext, ArtifactIdentifier projectID, ProjectRole projectRole)
            throws ProjectServiceControllerException;

    /**
     * Takes no SecurityContext, so the answer is the same for every caller.
     */
    List getSupportedRoles() throws ProjectServiceControllerException;

    /**
     * Returns the roles of one member within one project.
     */
    List findRolesOfMember(SecurityContext securityContext, ArtifactIdentifier projectID, ArtifactIdentifier memberID)
            throws ProjectServiceControllerException;

    boolean canCreateProject(SecurityContext securityContext) throws ProjectServiceControllerException;

    /**
     * Both count methods return int and declare no checked exception.
     */
    int numberOfActiveProjectsInOrg(SecurityContext sc, String s);

    int projectResourceUsageByOrg(SecurityContext sc, String s);
}
