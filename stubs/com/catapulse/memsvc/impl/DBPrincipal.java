/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.PersonKey;

/**
 * A user of the cata_user and cata_person tables.
 */
public class DBPrincipal implements CataPrincipal {

    private PersonKey personKey;
    private String login;
    private String firstName;
    private String lastName;

    public DBPrincipal(PersonKey personKey, String login, String firstName, String lastName) {
        this.personKey = personKey;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public PersonKey getPersonKey() {
        return personKey;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
