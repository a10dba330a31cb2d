/*
 * Checked project service failure thrown by addMember and memberAdded.
 */
package com.bravoria.projsvc.api;

public class ProjectAddMemberException extends ProjectServiceControllerException {

    public ProjectAddMemberException(String message) {
        super(message);
    }
}
