/*
 * Membership services factory that supplies only login and authentication: both of those lookups
 * return the one shared PJCLocalAuthenticationManager, whatever signature is passed. Every other
 * manager lookup here returns null, whether for credentials, access control, authorization, users,
 * organizations or invitations, so callers must check for null before use. The only state carried
 * between calls is the singleton held by PJCLocalAuthenticationManager.
 */
package com.bravoria.pjc.memsvc;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CredentialManager;
import com.catapulse.memsvc.InvitationManager;
import com.catapulse.memsvc.LoginContext;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.OrganizationManager;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.UserSession;

/**
 * @see com.catapulse.memsvc.MembershipServicesFactory
 */
public class PJCMembershipServicesFactory extends
		MembershipServicesFactory {

	private boolean local = true;

	public PJCMembershipServicesFactory() {
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getAuthenticationManager(String)
	 */
	public AuthenticationManager getAuthenticationManager(String signature) throws Exception {
		// The signature argument is not consulted; the result is the same object that
		// getLoginContext returns, created on first use.
		return PJCLocalAuthenticationManager.getInstance();
	}
	
	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getCredentialManager(UserSession)
	 */
	public CredentialManager getCredentialManager(UserSession usrSess) throws Exception {
		// Null regardless of the session passed; the session is not inspected.
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getAccessControlManager(UserSession)
	 */
	public AccessControlManager getAccessControlManager(UserSession usrSess) throws Exception {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getAuthorizationManager(UserSession)
	 */
	public AuthorizationManager getAuthorizationManager(UserSession usrSess) throws Exception {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getAuthorizationManager(SecurityContext)
	 */
	public AuthorizationManager getAuthorizationManager(SecurityContext secCtx) throws Exception {
		// Also null for a SecurityContext argument, including contexts produced by
		// PJCLocalAuthenticationManager.login.
		return null;
	}
	
	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getUserManager(UserSession)
	 */
	public UserManager getUserManager(UserSession usrSess) throws Exception {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getLoginContext(String)
	 * @see com.catapulse.memsvc.LoginContext
	 */
	public LoginContext getLoginContext(String signature) throws Exception {
		// Returns the singleton as a LoginContext; callers reach login and the principal-less
		// getSecurityContext methods through it.
		return PJCLocalAuthenticationManager.getInstance();
		
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getOrganizationManager(UserSession)
	 */
	public OrganizationManager getOrganizationManager(UserSession usrSess) throws Exception {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.MembershipServicesFactory#getInvitationManager(UserSession)
	 */
	public InvitationManager getInvitationManager(UserSession usrSess) throws Exception {
		return null;
	}
}
