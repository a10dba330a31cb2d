package com.bravoria.ssm;

/**
 * Names the application context a session is used in.
 */
public class ContextID {

    public static final ContextID PROJECTEXPLORER = new ContextID("PROJECTEXPLORER");

    private String name;

    private ContextID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
