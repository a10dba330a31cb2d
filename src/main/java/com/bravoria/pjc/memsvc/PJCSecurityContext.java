/*
 * Security context whose only state is an optional principal. PJCLocalAuthenticationManager.login
 * uses the two-argument constructor, which builds a PJCPrincipal from the login, while the
 * getSecurityContext methods use the no-argument one and leave the principal null. Every manager
 * and browser getter returns null, setData discards its argument and getData returns null, so the
 * principal is the only value a caller can read back.
 */
package com.bravoria.pjc.memsvc;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.GroupBrowser;
import com.catapulse.memsvc.OrganizationBrowser;
import com.catapulse.memsvc.ResourceBrowser;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserBrowser;
import com.catapulse.memsvc.UserManager;

/**
 * @see com.catapulse.memsvc.SecurityContext
 */
public class PJCSecurityContext implements SecurityContext {

	/**
	 * Constructor for PJCSecurityContext.
	 */
	public PJCSecurityContext() {
		// Leaves principal null; this is the context returned by the getSecurityContext methods of
		// PJCLocalAuthenticationManager.
		super();
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getAccessControlManager()
	 */
	public AccessControlManager getAccessControlManager()
		throws
			CataSecurityException {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getAuthorizationManager()
	 */
	public AuthorizationManager getAuthorizationManager()
		throws
			CataSecurityException {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getData()
	 */
	public Object getData() {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getGroupBrowser()
	 */
	public GroupBrowser getGroupBrowser()
		throws
			CataSecurityException {
		return null;
	}


	/**
	 * @see com.catapulse.memsvc.SecurityContext#getOrganizationBrowser()
	 */
	public OrganizationBrowser getOrganizationBrowser()
		throws
			CataSecurityException {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getPrincipal()
	 */
	public CataPrincipal getPrincipal() {
		// Null for contexts made with the no-argument constructor; callers must check before
		// calling getLogin on it.
		return principal;
	}


	/**
	 * @see com.catapulse.memsvc.SecurityContext#getResourceBrowser()
	 */
	public ResourceBrowser getResourceBrowser()
		throws
			CataSecurityException {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.SecurityContext#getUserBrowser()
	 */
	public UserBrowser getUserBrowser()
		throws
			CataSecurityException {
		return null;
	}


	/**
	 * @see com.catapulse.memsvc.SecurityContext#getUserManager()
	 */
	public UserManager getUserManager() throws CataSecurityException {
		return null;
	}


	/**
	 * @see com.catapulse.memsvc.SecurityContext#setData(Object)
	 */
	public void setData(Object data) {
	}

	//-------------------- private members/methods for the implementation
	private CataPrincipal principal = null;
	
	/**
	 * Creates a context whose principal is built from the given login.
	 */
	public PJCSecurityContext(String login, String pwd) {
		// The password is passed on to PJCPrincipal, which keeps only the login; a null login
		// gives a principal whose getLogin returns null.
		principal = new PJCPrincipal(login, pwd);
	}
}
