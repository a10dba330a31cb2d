/*
 * Checked project service failure thrown by addMember for duplicate members.
 */
package com.bravoria.projsvc.api;

public class ProjectDuplicateMemberException extends ProjectServiceControllerException {

    public ProjectDuplicateMemberException(String message) {
        super(message);
    }
}
