/*
 * Checked project service failure thrown by createProject and projectCreated.
 */
package com.bravoria.projsvc.api;

public class ProjectCreateException extends ProjectServiceControllerException {

    public ProjectCreateException(String message) {
        super(message);
    }
}
