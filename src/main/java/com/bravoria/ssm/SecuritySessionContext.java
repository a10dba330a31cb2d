/*
 * Wraps a membership-services SecurityContext and forwards each call of the interface to it
 * unchanged, so a session hands out its own type while the work stays with the wrapped context.
 */
package com.bravoria.ssm;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserManager;

/**
 * The security context of a session: it wraps the membership services' context of the authenticated user and
 * answers for it.
 */
public class SecuritySessionContext implements SecurityContext {

    /**
     * Every delegating method dereferences this, so a wrapper built from null throws
     * NullPointerException on first use.
     */
    private SecurityContext securityContext;

    public SecuritySessionContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * Returns the wrapped context itself, not this wrapper.
     */
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public AccessControlManager getAccessControlManager() throws CataSecurityException {
        return securityContext.getAccessControlManager();
    }

    public AuthorizationManager getAuthorizationManager() throws CataSecurityException {
        return securityContext.getAuthorizationManager();
    }

    public CataPrincipal getPrincipal() {
        return securityContext.getPrincipal();
    }

    public UserManager getUserManager() throws CataSecurityException {
        return securityContext.getUserManager();
    }
}
