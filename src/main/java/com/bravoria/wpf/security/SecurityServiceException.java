package com.bravoria.wpf.security;

/**
 * Thrown when the security service cannot do its work.
 */
public class SecurityServiceException extends Exception {

    public SecurityServiceException(String message) {
        super(message);
    }
}
