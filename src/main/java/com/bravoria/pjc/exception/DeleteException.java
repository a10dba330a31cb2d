/*
 * Unchecked exception with an optional message and no added state.
 */
package com.bravoria.pjc.exception;

public class DeleteException extends RuntimeException {
	public DeleteException(){}
	public DeleteException(String message){
		super(message);
	}
}
