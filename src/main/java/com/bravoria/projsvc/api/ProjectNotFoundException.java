/*
 * Thrown by isOffline, isAvailable, getProject and getProjectByPSID for an unknown project.
 */
package com.bravoria.projsvc.api;

public class ProjectNotFoundException extends ProjectServiceControllerException {

    public ProjectNotFoundException(String message) {
        super(message);
    }
}
