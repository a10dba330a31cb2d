/*
 * Checked project service failure thrown by updateProject.
 */
package com.bravoria.projsvc.api;

public class ProjectUpdateException extends ProjectServiceControllerException {

    public ProjectUpdateException(String message) {
        super(message);
    }
}
