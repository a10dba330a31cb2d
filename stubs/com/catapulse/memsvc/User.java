/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import com.catapulse.memsvc.impl.DBPrincipal;
import com.catapulse.memsvc.util.PhoneNumber;

import java.util.Map;

/**
 * A user's record. status is ACTIVE or INACTIVE, userStatus 100 (active) or 2 (inactive).
 */
public class User {

    public String login;
    public String password;
    public String firstName;
    public String lastName;
    public char middleInitial;
    public String email;
    public PhoneNumber phone;
    public String status;
    public int userStatus;
    public String company, address1, address2, city, state, zip, timeZone, country, org, locale, typeCode;
    public Map challengeResponseMap;
    PersonKey personKey;

    public User() {
    }

    public User(PersonKey personKey) {
        this.personKey = personKey;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PhoneNumber getPhone() {
        return phone;
    }

    public void setPhone(PhoneNumber phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public PersonKey getPersonKey() {
        return personKey;
    }

    public CataPrincipal getPrincipal() {
        return new DBPrincipal(personKey, login, firstName, lastName);
    }
}
