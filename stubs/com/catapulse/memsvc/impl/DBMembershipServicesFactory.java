/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.UserSession;

/**
 * The membership services on the ProjectConsole database.
 */
public class DBMembershipServicesFactory extends MembershipServicesFactory {

    private AuthenticationManager authenticationManager = new DBAuthenticationManager();

    public AuthenticationManager getAuthenticationManager(String signature) {
        return authenticationManager;
    }

    public AccessControlManager getAccessControlManager(UserSession usrSess) throws Exception {
        return usrSess.getAccessControlManager();
    }

    public UserManager getUserManager(UserSession usrSess) throws Exception {
        return usrSess.getUserManager();
    }

    public AuthorizationManager getAuthorizationManager(SecurityContext secCtx) throws Exception {
        return secCtx.getAuthorizationManager();
    }
}
