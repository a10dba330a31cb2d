/*
 * Unchecked exception with an optional message and no added state.
 */
package com.bravoria.pjc.exception;

public class SelectException extends RuntimeException {
	public SelectException() {}
	public SelectException(String message) {
		super(message);
	}
}
