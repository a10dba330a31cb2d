package com.bravoria.projsvc.artifact;

/**
 * The name of an artifact's attribute; keys of the same name are equal.
 */
public class Key {

    private String name;

    public Key(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
