/*
 * Unchecked exception that carries only an optional message.
 */
package com.bravoria.pjc.exception;

public class AddNodeException extends RuntimeException {
	public AddNodeException(){	}
	public AddNodeException(String message){
		super(message);
	}
}
