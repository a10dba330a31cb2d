/*
 * Checked project service failure thrown by removeMember and memberRemoved.
 */
package com.bravoria.projsvc.api;

public class ProjectRemoveMemberException extends ProjectServiceControllerException {

    public ProjectRemoveMemberException(String message) {
        super(message);
    }
}
