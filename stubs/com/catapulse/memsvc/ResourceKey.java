/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Identifies a resource by its id; it prints as the bare id.
 */
public class ResourceKey implements Serializable {

    private BigDecimal id;

    public ResourceKey(BigDecimal id) {
        this.id = id;
    }

    public BigDecimal getId() {
        return id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
