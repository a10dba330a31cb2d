package com.bravoria.projsvc.api;

/**
 * Thrown when the project service cannot do what it is asked.
 */
public class ProjectServiceControllerException extends Exception {

    public ProjectServiceControllerException(String message) {
        super(message);
    }
}
