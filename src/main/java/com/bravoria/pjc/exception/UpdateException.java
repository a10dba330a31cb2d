/*
 * Unchecked exception that carries only an optional message.
 */
package com.bravoria.pjc.exception;

public class UpdateException extends RuntimeException {
	public UpdateException(){}
	public UpdateException(String message){
		super(message);
	}
}
