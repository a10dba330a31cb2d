/*
 * Checked project service failure thrown by both goOffline methods.
 */
package com.bravoria.projsvc.api;

public class ProjectGoOfflineException extends ProjectServiceControllerException {

    public ProjectGoOfflineException(String message) {
        super(message);
    }
}
