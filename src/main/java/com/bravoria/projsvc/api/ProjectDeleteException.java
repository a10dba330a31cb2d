/*
 * Checked project service failure thrown by deleteProject and projectDeleted.
 */
package com.bravoria.projsvc.api;

public class ProjectDeleteException extends ProjectServiceControllerException {

    public ProjectDeleteException(String message) {
        super(message);
    }
}
