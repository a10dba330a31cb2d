/*
 * Checked project service failure thrown by both goOnline methods.
 */
package com.bravoria.projsvc.api;

public class ProjectGoOnlineException extends ProjectServiceControllerException {

    public ProjectGoOnlineException(String message) {
        super(message);
    }
}
