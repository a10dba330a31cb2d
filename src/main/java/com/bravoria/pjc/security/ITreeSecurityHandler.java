/*
 * SAX handler base that requires subclasses to report a current id, username and password.
 */
package com.bravoria.pjc.security;

import org.xml.sax.helpers.DefaultHandler;

public abstract class ITreeSecurityHandler extends DefaultHandler {

	public abstract String getCurrentID();
	public abstract String getUsername();
	public abstract String getPassword();

}
