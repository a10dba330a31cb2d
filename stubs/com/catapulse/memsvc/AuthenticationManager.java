/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

/**
 * Authenticates users and hands out their security contexts.
 */
public interface AuthenticationManager {

    /** @return the context of the login, without a password check */
    SecurityContext getSecurityContext(String login) throws CataInsufficientPrivilegeException, CataSecurityException;

    /** @return the membership services' own session */
    UserSession getUserSession() throws CataSecurityException;

    /** @return the user's context; throws when the login or the password is wrong */
    SecurityContext login(String userName, String password) throws CataSecurityException;
}
