/*
 * Checked project service failure thrown by a listener's commit.
 */
package com.bravoria.projsvc.api;

public class ProjectCommitException extends ProjectServiceControllerException {

    public ProjectCommitException(String message) {
        super(message);
    }
}
