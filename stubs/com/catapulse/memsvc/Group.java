/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import java.io.Serializable;

/**
 * A group of users of an organization.
 */
public class Group implements Serializable {

    private GroupKey key;
    private String name;

    public Group(GroupKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public GroupKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + " (" + key + ")";
    }
}
