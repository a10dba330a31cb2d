/*
 * Checked project service failure thrown by revokeRoles and rolesRevoked.
 */
package com.bravoria.projsvc.api;

public class ProjectRevokeRolesException extends ProjectServiceControllerException {

    public ProjectRevokeRolesException(String message) {
        super(message);
    }
}
