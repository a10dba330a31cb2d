/*
 * Checked project service failure thrown by grantRoles and rolesGranted.
 */
package com.bravoria.projsvc.api;

public class ProjectGrantRolesException extends ProjectServiceControllerException {

    public ProjectGrantRolesException(String message) {
        super(message);
    }
}
