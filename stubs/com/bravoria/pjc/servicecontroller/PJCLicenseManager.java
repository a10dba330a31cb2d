/*
 * Stand-in for the client of the licence server, which cannot be had here. No licence server can be reached,
 * so every check is refused: the answer always contains "Error". See README.md.
 */
package com.bravoria.pjc.servicecontroller;

import com.bravoria.ssm.ISession;

public class PJCLicenseManager {

    private static PJCLicenseManager singleton = new PJCLicenseManager();

    public static PJCLicenseManager getInstance() {
        return singleton;
    }

    /**
     * @return the licence server's answer: always a refusal, since no licence server can be reached
     */
    public String checkLicense(ISession session, String remoteAddr) {
        return "Error: no license server can be reached, so ProjectConsole has no license for " + remoteAddr + ".";
    }
}
