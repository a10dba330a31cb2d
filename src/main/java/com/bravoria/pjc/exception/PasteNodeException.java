/*
 * Unchecked exception that carries only an optional message.
 */
package com.bravoria.pjc.exception;

public class PasteNodeException extends RuntimeException {
	public PasteNodeException(){}
	public PasteNodeException(String message){
		super(message);		
	}
}
