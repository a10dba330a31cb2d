/*
 * Unchecked exception that carries an optional message and nothing else.
 */
package com.bravoria.pjc.exception;

public class EditNodeException extends RuntimeException {
	public EditNodeException(){}
	public EditNodeException(String message){
		super(message);
	}
}
