package com.bravoria.wpf.usecase;

/**
 * Thrown when a use case fails.
 */
public class UseCaseException extends Exception {

    public UseCaseException(String message) {
        super(message);
    }
}
