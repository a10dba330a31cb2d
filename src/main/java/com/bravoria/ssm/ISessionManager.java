package com.bravoria.ssm;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds and creates sessions.
 */
public interface ISessionManager {

    /** @return the session of the id, null if there is none */
    ISession getSession(String sessionId, ContextID context);

    /** @return the session of the request's session cookie, null if there is none */
    ISession getSession(HttpServletRequest request, ContextID context);

    ISession createSession(ContextID context);
}
