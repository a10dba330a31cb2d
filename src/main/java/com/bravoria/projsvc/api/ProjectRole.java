package com.bravoria.projsvc.api;

/**
 * The roles of a project's members.
 */
public enum ProjectRole {
    PROJECT_MEMBER, PROJECT_LEADER
}
