/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import com.catapulse.memsvc.impl.DBMembershipServicesFactory;

/**
 * Hands out the membership services' managers.
 */
public abstract class MembershipServicesFactory {

    private static MembershipServicesFactory singleton = new DBMembershipServicesFactory();

    public static MembershipServicesFactory getInstance() {
        return singleton;
    }

    public abstract AuthenticationManager getAuthenticationManager(String signature) throws Exception;

    public abstract AccessControlManager getAccessControlManager(UserSession usrSess) throws Exception;

    public abstract UserManager getUserManager(UserSession usrSess) throws Exception;

    public abstract AuthorizationManager getAuthorizationManager(SecurityContext secCtx) throws Exception;
}
