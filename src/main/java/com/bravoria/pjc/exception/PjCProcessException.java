/*
 * Checked exception, so callers must catch or declare it; it carries an optional message.
 */
package com.bravoria.pjc.exception;

public class PjCProcessException extends Exception{
	public PjCProcessException(){}
	public PjCProcessException(String message){
		super(message);
	}
}
