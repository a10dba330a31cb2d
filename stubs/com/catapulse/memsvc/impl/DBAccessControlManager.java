/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.OrganizationKey;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Resources (cata_resource, a tree), groups (cata_group, cata_user_group) and ACL entries (cata_resource_acl).
 * An ACL entry is identified by its resource, its group and its person (none for the group's own entry).
 */
class DBAccessControlManager implements AccessControlManager {

    static final String PRIVILEGES = "crud";

    public Enumeration getResourceList(ResourceKey parent, PersonKey person, String type) throws CataSecurityException {
        try {
            List resources = new ArrayList();
            for (Iterator i = readableChildren(parent, person).iterator(); i.hasNext();) {
                Resource rsc = (Resource) i.next();
                if (type.equals(rsc.getType())) {
                    resources.add(rsc);
                }
            }
            return Collections.enumeration(resources);
        } catch (Exception e) {
            throw new CataSecurityException(e.getMessage());
        }
    }

    public Enumeration getResourceList(ResourceKey parent) throws Exception {
        return Collections.enumeration(resources(MemsvcDB.query("resource.children", new Object[] {parent.getId()})));
    }

    public Enumeration getResourceList(ResourceKey parent, PersonKey person) throws Exception {
        return Collections.enumeration(readableChildren(parent, person));
    }

    public List getResourceList(PersonKey person, boolean inherited, String type) throws Exception {
        List resources = new ArrayList();
        for (Iterator i = readable(person, inherited).iterator(); i.hasNext();) {
            Resource rsc = (Resource) i.next();
            if (type.equalsIgnoreCase(rsc.getType())) {
                resources.add(rsc);
            }
        }
        return resources;
    }

    public ResourceKey createResource(ResourceKey parent, Resource rsc) throws Exception {
        return createResource(parent, rsc, false);
    }

    public synchronized ResourceKey createResource(ResourceKey parent, Resource rsc, boolean inherit)
            throws Exception {
        getResource(parent);
        ResourceKey key = new ResourceKey(MemsvcDB.nextId("cata_resource_seq"));
        MemsvcDB.update("resource.insert", new Object[] {key.getId(), parent.getId(), rsc.getName(),
                rsc.getDescription(), rsc.getType(), Integer.valueOf(rsc.isEnabled() ? 1 : 0)});
        if (inherit) {
            MemsvcDB.update("acl.copy", new Object[] {key.getId(), parent.getId()});
        }
        rsc.setKey(key);
        return key;
    }

    public Resource getResource(ResourceKey key) throws Exception {
        List rows = resources(MemsvcDB.query("resource.byId", new Object[] {key.getId()}));
        if (rows.isEmpty()) {
            throw new CataSecurityException("No resource " + key);
        }
        return (Resource) rows.get(0);
    }

    public void updateResource(Resource rsc) throws Exception {
        MemsvcDB.update("resource.update", new Object[] {rsc.getName(), rsc.getDescription(), rsc.getType(),
                Integer.valueOf(rsc.isEnabled() ? 1 : 0), rsc.getKey().getId()});
    }

    /** Removes the resource with its descendants and their ACL entries. */
    public boolean removeResource(ResourceKey key) throws Exception {
        for (Enumeration e = getResourceList(key); e.hasMoreElements();) {
            removeResource(((Resource) e.nextElement()).getKey());
        }
        MemsvcDB.update("acl.deleteResource", new Object[] {key.getId()});
        boolean found = !MemsvcDB.query("resource.byId", new Object[] {key.getId()}).isEmpty();
        MemsvcDB.update("resource.delete", new Object[] {key.getId()});
        return found;
    }

    public Resource getParentResource(ResourceKey key) throws Exception {
        List rows = resources(MemsvcDB.query("resource.parent", new Object[] {key.getId()}));
        return rows.isEmpty() ? null : (Resource) rows.get(0);
    }

    public Group getGroup(GroupKey key) throws CataSecurityException {
        List groups = null;
        try {
            groups = groups(MemsvcDB.query("group.byId", new Object[] {key.getId()}));
        } catch (Exception e) {
            throw new CataSecurityException(e.getMessage());
        }
        if (groups.isEmpty()) {
            throw new CataSecurityException("No group " + key);
        }
        return (Group) groups.get(0);
    }

    public Enumeration getGroupList(OrganizationKey org) throws Exception {
        return Collections.enumeration(groups(MemsvcDB.query("group.byOrg", new Object[] {org.getId()})));
    }

    public List getGroupList(ResourceKey rsc) throws Exception {
        return groups(MemsvcDB.query("group.byResource", new Object[] {rsc.getId()}));
    }

    public Enumeration getPrincipalList(OrganizationKey org) throws Exception {
        return Collections.enumeration(principals(MemsvcDB.query("user.byOrg", new Object[] {org.getId()})));
    }

    public Enumeration getPrincipalList(GroupKey group) throws Exception {
        return Collections.enumeration(principals(MemsvcDB.query("user.byGroup", new Object[] {group.getId()})));
    }

    public List getPrincipalList(ResourceKey rsc, GroupKey group) throws Exception {
        return principals(MemsvcDB.query("user.byResourceGroup", new Object[] {rsc.getId(), group.getId()}));
    }

    public CataPrincipal getPrincipal(PersonKey person) throws Exception {
        User user = new DBUserManager().findUser(person);
        if (user == null) {
            throw new CataSecurityException("No person " + person);
        }
        return user.getPrincipal();
    }

    public void addPrincipalToGroup(GroupKey group, PersonKey person) throws Exception {
        getGroup(group);
        if (MemsvcDB.query("group.member", new Object[] {person.getId(), group.getId()}).isEmpty()) {
            MemsvcDB.update("group.addMember", new Object[] {person.getId(), group.getId()});
        }
    }

    public Enumeration getAclList(ResourceKey rsc) throws Exception {
        List entries = new ArrayList();
        for (Iterator i = MemsvcDB.query("acl.byResource", new Object[] {rsc.getId()}).iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            entries.add(new CataAclEntry(new GroupKey((BigDecimal) row[0]),
                    row[1] == null ? null : new PersonKey((BigDecimal) row[1])));
        }
        return Collections.enumeration(entries);
    }

    public void addPrincipalToResource(ResourceKey rsc, PersonKey person, GroupKey group, String privileges,
            String status, int flag) throws Exception {
        getPrincipal(person);
        removePrincipalFromResource(rsc, group, person);
        addEntry(rsc, group, person.getId(), privileges, status, flag);
    }

    public void addPrincipalToResource(ResourceKey rsc, PersonKey person, GroupKey group, String privileges,
            String status) throws Exception {
        addPrincipalToResource(rsc, person, group, privileges, status, 0);
    }

    public void addGroupToResource(ResourceKey rsc, GroupKey group, String privileges, String status, int flag)
            throws Exception {
        removeGroupFromResource(rsc, group);
        addEntry(rsc, group, null, privileges, status, flag);
    }

    public void addGroupToResource(ResourceKey rsc, GroupKey group, String privileges, String status)
            throws Exception {
        addGroupToResource(rsc, group, privileges, status, 0);
    }

    public void removePrincipalFromResource(ResourceKey rsc, PersonKey person) throws Exception {
        MemsvcDB.update("acl.deletePerson", new Object[] {rsc.getId(), person.getId()});
    }

    public void removePrincipalFromResource(ResourceKey rsc, GroupKey group, PersonKey person) throws Exception {
        MemsvcDB.update("acl.deletePersonOfGroup", new Object[] {rsc.getId(), group.getId(), person.getId()});
    }

    public void removePrincipalFromResource(ResourceKey rsc, GroupKey group, PersonKey person, int flag)
            throws Exception {
        removePrincipalFromResource(rsc, group, person);
    }

    public void removeGroupFromResource(ResourceKey rsc, GroupKey group) throws Exception {
        MemsvcDB.update("acl.deleteGroup", new Object[] {rsc.getId(), group.getId()});
    }

    public void removeGroupFromResource(ResourceKey rsc, GroupKey group, int flag) throws Exception {
        removeGroupFromResource(rsc, group);
    }

    /** @return the privileges as stored: a digit for each of c, r, u and d */
    static String digits(String privileges) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < PRIVILEGES.length(); i++) {
            digits.append(privileges.indexOf(PRIVILEGES.charAt(i)) >= 0 ? '1' : '0');
        }
        return digits.toString();
    }

    private void addEntry(ResourceKey rsc, GroupKey group, BigDecimal person, String privileges, String status,
            int flag) throws Exception {
        getResource(rsc);
        getGroup(group);
        MemsvcDB.update("acl.insert", new Object[] {rsc.getId(), group.getId(), person, digits(privileges), status,
                Integer.valueOf(flag)});
    }

    private List readableChildren(ResourceKey parent, PersonKey person) throws Exception {
        Set readable = new HashSet();
        for (Iterator i = readable(person, true).iterator(); i.hasNext();) {
            readable.add(((Resource) i.next()).getKey().getId());
        }
        List children = new ArrayList();
        for (Enumeration e = getResourceList(parent); e.hasMoreElements();) {
            Resource rsc = (Resource) e.nextElement();
            if (readable.contains(rsc.getKey().getId())) {
                children.add(rsc);
            }
        }
        return children;
    }

    private List readable(PersonKey person, boolean inherited) throws Exception {
        return resources(MemsvcDB.query("resource.readable",
                new Object[] {person.getId(), Integer.valueOf(inherited ? 1 : 0), person.getId()}));
    }

    private static List resources(List rows) {
        List resources = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            Resource rsc = new Resource((String) row[1]);
            rsc.setKey(new ResourceKey((BigDecimal) row[0]));
            rsc.setDescription((String) row[2]);
            rsc.setType((String) row[3]);
            rsc.setEnabled(((Number) row[4]).intValue() != 0);
            resources.add(rsc);
        }
        return resources;
    }

    private static List groups(List rows) {
        List groups = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            groups.add(new Group(new GroupKey((BigDecimal) row[0]), (String) row[1]));
        }
        return groups;
    }

    static List principals(List rows) {
        List principals = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            principals.add(new DBPrincipal(new PersonKey((BigDecimal) row[0]), (String) row[1], (String) row[2],
                    (String) row[3]));
        }
        return principals;
    }
}
