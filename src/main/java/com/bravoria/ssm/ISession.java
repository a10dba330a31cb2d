package com.bravoria.ssm;

import com.catapulse.memsvc.SecurityContext;

/**
 * A user's session: its id, its security context once the user is authenticated, and its attributes.
 */
public interface ISession {

    String getId();

    boolean isNew();

    /** @return the SecuritySessionContext of the authenticated user, null before authentication */
    SecurityContext getSecurityContext();

    void setSecurityContext(SecurityContext securityContext);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
