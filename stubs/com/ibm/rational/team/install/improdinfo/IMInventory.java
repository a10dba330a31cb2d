/*
 * Stand-in for the IBM Installation Manager inventory, which cannot be had here: it answers the version that the
 * inventory file shipped with the build (/improdinfo.properties) records for a product key. See README.md.
 */
package com.ibm.rational.team.install.improdinfo;

import java.io.InputStream;
import java.util.Properties;

public class IMInventory {

    public static final String INVENTORY = "/improdinfo.properties";

    /** @return the product's information; its version is null when the inventory does not know the product */
    public static ProductInformation getProductInformation(String productKey) throws Exception {
        Properties inventory = new Properties();
        InputStream in = IMInventory.class.getResourceAsStream(INVENTORY);
        inventory.load(in);
        in.close();
        return new ProductInformation(inventory.getProperty(productKey));
    }
}
