/*
 * Unchecked exception whose only data is an optional message.
 */
package com.bravoria.pjc.exception;

public class LicenseException extends RuntimeException {
	public LicenseException(){}
	public LicenseException(String message){
		super(message);
	}
}
