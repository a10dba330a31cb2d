/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl.util;

import java.io.InputStream;
import java.util.Properties;

public class Misc {

    /** @return the properties of the class path resource, empty if it cannot be read */
    public static Properties loadProperties(String resourcePath) {
        Properties props = new Properties();
        try {
            InputStream in = Misc.class.getResourceAsStream(resourcePath);
            props.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }
}
