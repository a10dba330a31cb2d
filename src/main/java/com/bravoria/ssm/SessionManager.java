/*
 * Keeps every session in one process-wide Hashtable keyed by a random UUID string. A lookup by
 * request first uses an id cached as a request attribute, then scans the cookies; a cookie hit
 * marks the session not new and caches its id so later lookups in the same request skip the scan.
 */
package com.bravoria.ssm;

import java.util.Hashtable;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the sessions by id. The id travels in the cookie SSM-SessionContext-ID; during the request that
 * created a session it is also a request attribute of that name.
 */
public class SessionManager implements ISessionManager {

    public static final String SESSION_COOKIE = "SSM-SessionContext-ID";

    private static SessionManager singleton = new SessionManager();
    private Hashtable sessions = new Hashtable();

    public static ISessionManager getInstance() {
        return singleton;
    }

    public ISession getSession(String sessionId, ContextID context) {
        // Lookup is by id alone; a null id returns null here, since Hashtable.get would throw on
        // it.
        return sessionId == null ? null : (ISession) sessions.get(sessionId);
    }

    public ISession getSession(HttpServletRequest request, ContextID context) {
        String id = (String) request.getAttribute(SESSION_COOKIE);
        if (id != null) {
            return getSession(id, context);
        }
        Cookie[] cookies = request.getCookies();
        // A cookie naming no known session is passed over, so a stale cookie ahead of a valid one
        // does not end the search.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            SessionContext session = null;
            if (SESSION_COOKIE.equals(cookies[i].getName())) {
                session = (SessionContext) getSession(cookies[i].getValue(), context);
            }
            if (session != null) {
                session.setNew(false);
                request.setAttribute(SESSION_COOKIE, session.getId());
                return session;
            }
        }
        return null;
    }

    public ISession createSession(ContextID context) {
        SessionContext session = new SessionContext(UUID.randomUUID().toString());
        sessions.put(session.getId(), session);
        return session;
    }
}
