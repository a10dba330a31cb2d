/*
 * Stand-in for the Catapulse membership services (memsvc), which cannot be had here: a small working
 * replacement on the project's own Derby database (the cata_* tables). See README.md.
 */
package com.catapulse.memsvc.impl.vendor;

import java.util.Properties;

/**
 * The SQL of a database vendor.
 */
public interface SQLFactory {

    String getCurrentSystemDateFunction();

    /** @return the SQL column that sums the privilege digit id of the matching ACL entries */
    String getPrivilegeSql(int id);

    /** @return the statements, by name */
    Properties getProperties();
}
