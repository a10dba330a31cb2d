/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.util;

import java.io.Serializable;

/**
 * A phone number as it was written.
 */
public class PhoneNumber implements Serializable {

    private String number;

    public PhoneNumber(String number) {
        this.number = number.trim();
    }

    public String toString() {
        return number;
    }
}
