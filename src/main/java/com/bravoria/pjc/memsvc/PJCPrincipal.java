/*
 * Principal whose only varying value is the login name given at construction; first, last, full
 * and plain names are fixed literal strings and both keys are null.
 */
package com.bravoria.pjc.memsvc;

import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.OrganizationKey;
import com.catapulse.memsvc.PersonKey;

/**
 * @see com.catapulse.memsvc.CataPrincipal
 *
 */
public class PJCPrincipal implements CataPrincipal {

	/**
	 * Constructor for PJCPrincipal.
	 */
	public PJCPrincipal() {
		super();
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getFirstName()
	 */
	public String getFirstName() {
		return "firstname";
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getFullName()
	 */
	public String getFullName() {
		return "fullname";
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getLastName()
	 */
	public String getLastName() {
		return "lastname";
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getLogin()
	 */
	public String getLogin() {
		// Null when built with the no-argument constructor.
		return login;
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getName()
	 */
	public String getName() {
		return "name";
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getOrgKey()
	 */
	public OrganizationKey getOrgKey() {
		return null;
	}

	/**
	 * @see com.catapulse.memsvc.CataPrincipal#getPersonKey()
	 */
	public PersonKey getPersonKey() {
		return null;
	}

	//---------------- private implementation members
	private String login = null;

	/**
	 * Keeps the login only; the password argument is accepted but not stored, so the principal
	 * cannot report it.
	 */
	public PJCPrincipal(String _login, String pwd) {
			login = _login;
	}
}
