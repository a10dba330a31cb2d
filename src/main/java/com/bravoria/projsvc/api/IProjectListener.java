/*
 * Declares the callbacks a project listener implements: init with a properties file, then
 * notifications for project creation and deletion, online and offline changes, member and role
 * changes, and commit and rollback of an artifact. Each callback except init and
 * getAvailableSystemResourceIDs reports failure through its own ProjectServiceControllerException
 * subclass.
 */
package com.bravoria.projsvc.api;

import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.SecurityContext;

import java.util.List;

/**
 * Told of the changes of the projects; an implementation has a public constructor without arguments.
 */
public interface IProjectListener {

    /**
     * Reports setup failure as a false result rather than an exception.
     */
    boolean init(String propsFile);

    void commit(ISimpleArtifact artifact) throws ProjectCommitException;

    List getAvailableSystemResourceIDs(SecurityContext securityContext);

    void goOffline(SecurityContext securityContext, ISimpleArtifact project) throws ProjectGoOfflineException;

    void goOnline(SecurityContext securityContext, ISimpleArtifact project) throws ProjectGoOnlineException;

    void projectDeleted(SecurityContext securityContext, ISimpleArtifact project) throws ProjectDeleteException;

    void rolesGranted(SecurityContext securityContext, ISimpleArtifact project, CataPrincipal principal, List roles)
            throws ProjectGrantRolesException;

    void rolesRevoked(SecurityContext securityContext, ISimpleArtifact project, CataPrincipal principal, List roles)
            throws ProjectRevokeRolesException;

    void rollback(ISimpleArtifact artifact) throws ProjectRollbackException;

    /**
     * Receives the project leader as well as the removed member.
     */
    void memberRemoved(SecurityContext securityContext, ISimpleArtifact project, CataPrincipal member,
            CataPrincipal projectLeader) throws ProjectRemoveMemberException;

    void memberAdded(SecurityContext securityContext, ISimpleArtifact project, CataPrincipal member)
            throws ProjectAddMemberException;

    /**
     * Unlike the other notifications, it returns an artifact for the created project.
     */
    ISimpleArtifact projectCreated(SecurityContext securityContext, ISimpleArtifact project)
            throws ProjectCreateException;
}
