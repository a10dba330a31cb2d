/*
 * Logs in as the seeded administrator, asks for the about use case, and checks that its XML reply
 * carries the version and build label read from two properties files on the test classpath.
 */
package com.bravoria.pjc;

import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AboutBoxTest extends WebAppTestCase {

    @Test
    public void aboutGivesTheInstalledVersionAndTheBuildLabel() throws Exception {
        Properties inventory = new Properties();
        // Both files are read at run time, so the expected values follow whatever the build put
        // there rather than fixed strings.
        inventory.load(getClass().getResourceAsStream("/improdinfo.properties"));
        Properties build = new Properties();
        build.load(getClass().getResourceAsStream("/build.properties"));
        String reply = login("admin", "admin").text("USE_CASE=about");
        assertTrue(reply, reply.contains("<pjcversion>" + inventory.getProperty("com.ibm.rational.pjc") + "</pjcversion>"));
        assertTrue(reply, reply.contains("<pjcbuild>" + build.getProperty("STAGE_LABEL") + "</pjcbuild>"));
    }
}
