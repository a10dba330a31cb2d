/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import java.util.Enumeration;
import java.util.List;

/**
 * Resources, groups, principals and the access control lists (ACLs) of the resources. Privileges are strings of
 * the letters c, r, u and d; an ACL entry grants them to a group, or to a person as a member of a group.
 */
public interface AccessControlManager {

    /** @return the resources of the type under the parent that the person may read */
    Enumeration getResourceList(ResourceKey parent, PersonKey person, String type) throws CataSecurityException;

    /** @return the children of the parent */
    Enumeration getResourceList(ResourceKey parent) throws Exception;

    /** @return the children of the parent that the person may read */
    Enumeration getResourceList(ResourceKey parent, PersonKey person) throws Exception;

    /** @return the resources of the type (any case) that the person may read; inherited: also through groups */
    List getResourceList(PersonKey person, boolean inherited, String type) throws Exception;

    /** @return the key of the new child */
    ResourceKey createResource(ResourceKey parent, Resource rsc) throws Exception;

    /** @param inherit true gives the new resource the parent's ACL */
    ResourceKey createResource(ResourceKey parent, Resource rsc, boolean inherit) throws Exception;

    Resource getResource(ResourceKey key) throws Exception;

    void updateResource(Resource rsc) throws Exception;

    boolean removeResource(ResourceKey key) throws Exception;

    Resource getParentResource(ResourceKey key) throws Exception;

    Group getGroup(GroupKey key) throws CataSecurityException;

    Enumeration getGroupList(OrganizationKey org) throws Exception;

    /** @return the groups that have an ACL entry of their own on the resource */
    List getGroupList(ResourceKey rsc) throws Exception;

    Enumeration getPrincipalList(OrganizationKey org) throws Exception;

    /** @return the members of the group */
    Enumeration getPrincipalList(GroupKey group) throws Exception;

    /** @return the principals that have an ACL entry on the resource as members of the group */
    List getPrincipalList(ResourceKey rsc, GroupKey group) throws Exception;

    CataPrincipal getPrincipal(PersonKey person) throws Exception;

    void addPrincipalToGroup(GroupKey group, PersonKey person) throws Exception;

    /** @return the CataAclEntry objects of the resource */
    Enumeration getAclList(ResourceKey rsc) throws Exception;

    void addPrincipalToResource(ResourceKey rsc, PersonKey person, GroupKey group, String privileges, String status,
            int flag) throws Exception;

    void addPrincipalToResource(ResourceKey rsc, PersonKey person, GroupKey group, String privileges, String status)
            throws Exception;

    void addGroupToResource(ResourceKey rsc, GroupKey group, String privileges, String status, int flag)
            throws Exception;

    void addGroupToResource(ResourceKey rsc, GroupKey group, String privileges, String status) throws Exception;

    void removePrincipalFromResource(ResourceKey rsc, PersonKey person) throws Exception;

    void removePrincipalFromResource(ResourceKey rsc, GroupKey group, PersonKey person) throws Exception;

    void removePrincipalFromResource(ResourceKey rsc, GroupKey group, PersonKey person, int flag) throws Exception;

    void removeGroupFromResource(ResourceKey rsc, GroupKey group) throws Exception;

    void removeGroupFromResource(ResourceKey rsc, GroupKey group, int flag) throws Exception;
}
