/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.UserSession;

/**
 * The context of a user, or, without a principal, the membership services' own session.
 */
class DBSecurityContext implements UserSession {

    private CataPrincipal principal;

    DBSecurityContext(CataPrincipal principal) {
        this.principal = principal;
    }

    public AccessControlManager getAccessControlManager() {
        return new DBAccessControlManager();
    }

    public AuthorizationManager getAuthorizationManager() {
        return new DBAuthorizationManager(this);
    }

    public CataPrincipal getPrincipal() {
        return principal;
    }

    public UserManager getUserManager() {
        return new DBUserManager();
    }
}
