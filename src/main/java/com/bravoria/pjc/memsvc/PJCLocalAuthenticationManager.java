/*
 * Serves as the single shared LoginContext, whose login call turns a user name and password into a
 * PJCSecurityContext carrying a principal for that login. The getSecurityContext methods hand back
 * fresh contexts with no principal, the getUserSession methods return null, and logout does
 * nothing. So a principal exists only on contexts produced by login. The constructor is protected,
 * so callers outside the package obtain the object through getInstance.
 */
package com.bravoria.pjc.memsvc;

import com.catapulse.memsvc.CataInsufficientPrivilegeException;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.LoginContext;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Local login context that hands out PJC security contexts.
 */
public class PJCLocalAuthenticationManager implements LoginContext{

	/**
	 * Shared by every caller of getInstance, including both lookups in
	 * PJCMembershipServicesFactory.
	 */
	private static PJCLocalAuthenticationManager instance = null;
	
	protected PJCLocalAuthenticationManager() {
		super();
	}
	
	public static PJCLocalAuthenticationManager getInstance() throws CataSecurityException {
		// The unlocked check skips the lock once the instance exists; the second check inside the
		// lock stops two threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (PJCLocalAuthenticationManager.class) {
				if (instance == null) {
					instance = new PJCLocalAuthenticationManager();
				} 
			}
		}
		
		return instance;
	}
	
	/**
	 * @see com.catapulse.memsvc.LoginContext#getUserSession(String)
	 */
	public UserSession getUserSession(String login)
		throws
			CataInsufficientPrivilegeException,
			CataSecurityException {
		return null;
	}

	/**
	 * @throws  CataSecurityException
	 * @see com.catapulse.memsvc.LoginContext#getUserSession()
	 */
	public UserSession getUserSession() throws CataSecurityException {
		return null;
	}
	/**
	 * @see com.catapulse.memsvc.LoginContext#getUserSession(HttpServletRequest)
	 */
	public UserSession getUserSession(HttpServletRequest req)
		throws
			CataInsufficientPrivilegeException,
			CataSecurityException {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.AuthenticationManager#getSecurityContext(HttpServletRequest)
	 */
	public SecurityContext getSecurityContext(HttpServletRequest req)
		throws
			CataInsufficientPrivilegeException,
			CataSecurityException {
				//-- returns a context without a principal.
				return new PJCSecurityContext();
	}

	/**
	 * @see com.catapulse.memsvc.AuthenticationManager#getSecurityContext(String)
	 */
	public SecurityContext getSecurityContext(String login)
		throws
			CataInsufficientPrivilegeException,
			CataSecurityException {
				//-- returns a context without a principal.
				return new PJCSecurityContext();
	}

	/**
	 * @see com.catapulse.memsvc.LoginContext#login(String, String)
	 */
	public SecurityContext login(String userName, String password)
		throws
			CataSecurityException {
				SecurityContext sc = null;
				
				try {
					// Any exception from building the context is rethrown as CataSecurityException
					// carrying only the original message, so callers see one exception type.
					sc = new PJCSecurityContext(userName, password);
				} catch (Exception e) {
					throw new CataSecurityException(e.getMessage());
				}
				return sc;
	}

	/**
	 * @see com.catapulse.memsvc.LoginContext#logout(String)
	 */
	public void logout(String userName)
		throws
			CataInsufficientPrivilegeException,
			CataSecurityException {
	}

}
