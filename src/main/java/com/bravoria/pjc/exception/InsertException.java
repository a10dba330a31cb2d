/*
 * Unchecked exception with an optional message and no extra fields.
 */
package com.bravoria.pjc.exception;

public class InsertException extends RuntimeException {
	public InsertException(){}
	public InsertException(String message){
		super(message);
	}
}
