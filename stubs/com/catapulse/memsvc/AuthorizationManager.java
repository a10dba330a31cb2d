/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

/**
 * Answers what the caller's principals may do.
 */
public interface AuthorizationManager {

    boolean isPrincipalInGroup(PersonKey person, GroupKey group) throws Exception;

    /** @return true if the group has an entry on the resource */
    boolean checkPermission(ResourceKey rsc, GroupKey group) throws Exception;

    /** @return true if the principal may read the resource */
    boolean checkPermission(ResourceKey rsc, CataPrincipal principal) throws Exception;

    /** @return true if the principal holds each of the privileges on the resource */
    boolean checkPermission(ResourceKey rsc, CataPrincipal principal, String privileges) throws Exception;

    /** @return true if the principal holds the privileges on the resource as a member of the group */
    boolean checkPermission(ResourceKey rsc, GroupKey group, CataPrincipal principal, String privileges)
            throws Exception;

    /** @return the context this manager was obtained for */
    SecurityContext getCallerContext() throws Exception;
}
