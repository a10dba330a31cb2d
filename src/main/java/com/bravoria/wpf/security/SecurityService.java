package com.bravoria.wpf.security;

import com.bravoria.ssm.ISession;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.MembershipServicesFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates the sessions against the membership services. A session that holds a security context is
 * authenticated; otherwise the request's USER and PASSWORD are checked and the context is kept in the session.
 */
public class SecurityService {

    public static final String AUTHENTICATION_SIGNATURE = "catasec";

    /**
     * @param response the IUseCaseResponse or the HttpServletResponse of the request
     * @return true if the session's user is authenticated
     */
    public boolean authenticateUser(HttpServletRequest request, Object response, ISession session)
            throws SecurityServiceException {
        if (session.getSecurityContext() != null) {
            return true;
        }
        return login(request, session);
    }

    public boolean login(HttpServletRequest request, ISession session) throws SecurityServiceException {
        return login(request.getParameter("USER"), request.getParameter("PASSWORD"), session);
    }

    /**
     * @return true if the user id and password are right; the session then holds the user's security context
     */
    public boolean login(String userId, String password, ISession session) throws SecurityServiceException {
        if (userId == null || password == null) {
            return false;
        }
        AuthenticationManager authMgr = null;
        try {
            authMgr = MembershipServicesFactory.getInstance().getAuthenticationManager(AUTHENTICATION_SIGNATURE);
        } catch (Exception e) {
            throw new SecurityServiceException("Failed to obtain Authentication Manager: " + e.getMessage());
        }
        try {
            session.setSecurityContext(authMgr.login(userId, password));
            return true;
        } catch (CataSecurityException e) {
            return false;
        }
    }
}
