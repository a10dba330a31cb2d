package com.bravoria;

/**
 * Marker interface of the classes that hold or use the ProjectConsole constants.
 */
public interface Constants {
}
