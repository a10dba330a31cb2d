/*
 * Unchecked exception; its only data is an optional message.
 */
package com.bravoria.pjc.exception;

public class DeleteNodeException extends RuntimeException {
	public DeleteNodeException(){}
	public DeleteNodeException(String message) {
		super(message);
	}
}
