/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.LoginContext;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.UserSession;

import java.math.BigDecimal;
import java.util.List;

/**
 * Checks logins against cata_person.passwd; only ACTIVE users may log in.
 */
class DBAuthenticationManager implements LoginContext {

    private UserSession userSession = new DBSecurityContext(null);

    public SecurityContext getSecurityContext(String login) throws CataSecurityException {
        return context(findLogin(login));
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public SecurityContext login(String userName, String password) throws CataSecurityException {
        Object[] row = findLogin(userName);
        if (!password.equals(row[4]) || !"ACTIVE".equals(row[5])) {
            throw new CataSecurityException("Invalid login or password for " + userName);
        }
        return context(row);
    }

    /** @return the context of the user of the row */
    private SecurityContext context(Object[] row) {
        return new DBSecurityContext(new DBPrincipal(new PersonKey((BigDecimal) row[0]), (String) row[1],
                (String) row[2], (String) row[3]));
    }

    private Object[] findLogin(String login) throws CataSecurityException {
        List rows = null;
        try {
            rows = MemsvcDB.query("user.byLogin", new Object[] {login});
        } catch (Exception e) {
            throw new CataSecurityException(e.getMessage());
        }
        if (rows.isEmpty()) {
            throw new CataSecurityException("Unknown login " + login);
        }
        return (Object[]) rows.get(0);
    }
}
