/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

import java.io.Serializable;

/**
 * A user as the security checks see it.
 */
public interface CataPrincipal extends Serializable {

    String getLogin();

    PersonKey getPersonKey();

    String getFirstName();

    String getLastName();
}
