/*
 * Stand-in for the IBM Installation Manager inventory, which cannot be had here: it answers the version that the
 * inventory file shipped with the build (/improdinfo.properties) records for a product key. See README.md.
 */
package com.ibm.rational.team.install.improdinfo;

public class ProductInformation {

    private String version;

    public ProductInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
