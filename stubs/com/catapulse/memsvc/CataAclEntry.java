/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

/**
 * An entry of a resource's ACL: privileges of a group, or of a person as a member of the group
 * (the person key is null for a group entry).
 */
public class CataAclEntry {

    private GroupKey groupKey;
    private PersonKey personKey;

    public CataAclEntry(GroupKey groupKey, PersonKey personKey) {
        this.groupKey = groupKey;
        this.personKey = personKey;
    }

    public GroupKey getGroupKey() {
        return groupKey;
    }

    public PersonKey getPersonKey() {
        return personKey;
    }
}
