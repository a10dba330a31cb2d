/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import java.io.Serializable;

/**
 * A resource of the access control tree.
 */
public class Resource implements Serializable {

    private ResourceKey key;
    private String name;
    private String description = "";
    private String type;
    private boolean enabled = true;

    public Resource(ResourceKey key) {
        this.key = key;
    }

    public Resource(String name) {
        this.name = name;
    }

    public ResourceKey getKey() {
        return key;
    }

    public void setKey(ResourceKey key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
