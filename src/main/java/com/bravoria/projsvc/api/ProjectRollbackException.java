/*
 * Checked project service failure thrown by a listener's rollback.
 */
package com.bravoria.projsvc.api;

public class ProjectRollbackException extends ProjectServiceControllerException {

    public ProjectRollbackException(String message) {
        super(message);
    }
}
