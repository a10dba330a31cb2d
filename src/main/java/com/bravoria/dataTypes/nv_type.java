/*
 * Holds one name and its value as two public, mutable strings.
 */
package com.bravoria.dataTypes;

/**
 * A name/value pair.
 */
public class nv_type {

    public String name;
    public String value;

    public nv_type(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
