/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;

import java.util.Iterator;
import java.util.List;

/**
 * Answers from the group memberships and the ACL entries, for the context it was obtained for.
 */
class DBAuthorizationManager implements AuthorizationManager {

    private SecurityContext caller;

    DBAuthorizationManager(SecurityContext caller) {
        this.caller = caller;
    }

    public boolean isPrincipalInGroup(PersonKey person, GroupKey group) throws Exception {
        return !MemsvcDB.query("group.member", new Object[] {person.getId(), group.getId()}).isEmpty();
    }

    public boolean checkPermission(ResourceKey rsc, GroupKey group) throws Exception {
        return !MemsvcDB.query("acl.groupEntry", new Object[] {rsc.getId(), group.getId()}).isEmpty();
    }

    public boolean checkPermission(ResourceKey rsc, CataPrincipal principal) throws Exception {
        return !MemsvcDB.query("acl.personEntry", new Object[] {rsc.getId(), principal.getPersonKey().getId()})
                .isEmpty();
    }

    public boolean checkPermission(ResourceKey rsc, CataPrincipal principal, String privileges) throws Exception {
        StringBuffer columns = new StringBuffer();
        for (int i = 1; i <= DBAccessControlManager.PRIVILEGES.length(); i++) {
            columns.append(i > 1 ? ", " : "").append(MemsvcDB.sqlFactory.getPrivilegeSql(i));
        }
        String sql = MemsvcDB.sqlFactory.getProperties().getProperty("acl.privileges").replace("{0}", columns);
        Object[] sums = (Object[]) MemsvcDB.querySql(sql, new Object[] {rsc.getId(),
                principal.getPersonKey().getId(), principal.getPersonKey().getId()}).get(0);
        return holds(sums, privileges);
    }

    public boolean checkPermission(ResourceKey rsc, GroupKey group, CataPrincipal principal, String privileges)
            throws Exception {
        List rows = MemsvcDB.query("acl.personOfGroupEntry",
                new Object[] {rsc.getId(), group.getId(), principal.getPersonKey().getId()});
        for (Iterator i = rows.iterator(); i.hasNext();) {
            String digits = (String) ((Object[]) i.next())[0];
            Object[] sums = new Object[digits.length()];
            for (int d = 0; d < sums.length; d++) {
                sums[d] = Integer.valueOf(digits.charAt(d) - '0');
            }
            if (holds(sums, privileges)) {
                return true;
            }
        }
        return false;
    }

    public SecurityContext getCallerContext() {
        return caller;
    }

    /** @return true if each privilege asked for has a positive sum */
    private boolean holds(Object[] sums, String privileges) {
        String wanted = DBAccessControlManager.digits(privileges);
        for (int i = 0; i < wanted.length(); i++) {
            if (wanted.charAt(i) == '1' && (sums[i] == null || ((Number) sums[i]).intValue() <= 0)) {
                return false;
            }
        }
        return true;
    }
}
