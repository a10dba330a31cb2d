/*
 * Stand-in for the SoDA Report Server's settings, which cannot be had here: it reads the server name (host and
 * port) and protocol of this machine's ProjectConsole from RSConfig.properties in the given folder. See README.md.
 */
package com.bravoria.reportserver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class RSConfigProperties {

    public static final String FILE = "RSConfig.properties";
    private Properties settings = new Properties();

    public RSConfigProperties(String baseDir) throws Exception {
        FileInputStream in = new FileInputStream(new File(baseDir, FILE));
        settings.load(in);
        in.close();
    }

    public String getPJCServerName() {
        return settings.getProperty("PJCServerName");
    }

    public String getPJCServerProtocol() {
        return settings.getProperty("PJCServerProtocol", "http");
    }
}
