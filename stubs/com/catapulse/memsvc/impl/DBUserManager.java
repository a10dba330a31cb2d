/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl;

import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.User;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.util.PhoneNumber;

import java.math.BigDecimal;
import java.util.List;

/**
 * Users of cata_person and cata_user.
 */
class DBUserManager implements UserManager {

    public User findUser(PersonKey key) throws Exception {
        List rows = MemsvcDB.query("user.byId", new Object[] {key.getId()});
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = (Object[]) rows.get(0);
        User user = new User(key);
        user.login = (String) row[1];
        user.firstName = (String) row[2];
        user.lastName = (String) row[3];
        user.email = (String) row[4];
        user.phone = row[5] == null ? null : new PhoneNumber((String) row[5]);
        user.status = (String) row[6];
        user.userStatus = ((Number) row[7]).intValue();
        user.org = (String) row[8];
        return user;
    }

    public User findUser(String login) throws Exception {
        List rows = MemsvcDB.query("user.byLogin", new Object[] {login});
        return rows.isEmpty() ? null : findUser(new PersonKey((BigDecimal) ((Object[]) rows.get(0))[0]));
    }

    public synchronized PersonKey createUser(User user) throws Exception {
        if (user.login == null || user.login.trim().length() == 0) {
            throw new Exception("A user needs a login");
        }
        if (findUser(user.login) != null) {
            throw new Exception("The login " + user.login + " is taken");
        }
        BigDecimal id = MemsvcDB.nextId("cata_person_seq");
        if (MemsvcDB.update("user.insert", new Object[] {id, user.login, user.org}) == 0) {
            throw new Exception("No organization " + user.org);
        }
        MemsvcDB.update("person.insert", new Object[] {id, user.firstName, user.lastName, user.email,
                user.phone == null ? null : user.phone.toString(), user.password});
        MemsvcDB.update("org.addUser", new Object[] {user.org});
        return new PersonKey(id);
    }

    public void updateUser(User user) throws Exception {
        BigDecimal id = user.getPersonKey().getId();
        MemsvcDB.update("person.update", new Object[] {user.firstName, user.lastName, user.email,
                user.phone == null ? null : user.phone.toString(), user.password, id});
        MemsvcDB.update("user.update", new Object[] {user.status, Integer.valueOf(user.userStatus), id});
    }
}
