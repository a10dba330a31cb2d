/*
 * Checked project service failure that carries only a message.
 */
package com.bravoria.projsvc.api;

public class ProjectAdminFatalException extends ProjectServiceControllerException {

    public ProjectAdminFatalException(String message) {
        super(message);
    }
}
