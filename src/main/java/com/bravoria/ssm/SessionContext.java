/*
 * Holds one session's id, new flag, security context and attributes; SessionManager creates it and
 * clears the new flag when a cookie finds it again.
 */
package com.bravoria.ssm;

import com.catapulse.memsvc.SecurityContext;

import java.util.Hashtable;

/**
 * The session kept by the SessionManager.
 */
class SessionContext implements ISession {

    private String id;
    private boolean isNew = true;
    private SecuritySessionContext securityContext;
    private Hashtable attributes = new Hashtable();

    SessionContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(SecurityContext sc) {
        // The context is stored inside a SecuritySessionContext, so the getter returns the
        // wrapper, not the object passed in; null clears it.
        securityContext = sc == null ? null : new SecuritySessionContext(sc);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        // Hashtable rejects null, so a null name or value throws NullPointerException.
        attributes.put(name, value);
    }
}
