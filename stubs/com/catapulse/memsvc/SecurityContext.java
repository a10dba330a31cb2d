/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

/**
 * What a user may do: the managers acting with the user's rights, and the user's principal.
 */
public interface SecurityContext {

    AccessControlManager getAccessControlManager() throws CataSecurityException;

    AuthorizationManager getAuthorizationManager() throws CataSecurityException;

    CataPrincipal getPrincipal();

    UserManager getUserManager() throws CataSecurityException;
}
