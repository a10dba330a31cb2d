/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc;

/**
 * Creates, finds and updates users.
 */
public interface UserManager {

    /** @return the user, null if there is none */
    User findUser(PersonKey key) throws Exception;

    /** @return the user of the login, null if there is none */
    User findUser(String login) throws Exception;

    /** Creates the user in the organization of its org field; the new user is inactive. */
    PersonKey createUser(User user) throws Exception;

    void updateUser(User user) throws Exception;
}
