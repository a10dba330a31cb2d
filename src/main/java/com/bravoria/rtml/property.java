package com.bravoria.rtml;

/**
 * A name/value property of an RTML node.
 */
public class property {

    public String name;
    public String value;
}
