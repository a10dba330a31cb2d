/*
 * Stand-in for the SoDA Report Server client, which cannot be had here: a plain stand-in for the renderer. For
 * each page request it writes a plain HTML report page (naming the data source, the template and the report)
 * where the caller polls, and reports the request complete. See README.md.
 */
package com.bravoria.reportserver.core;

public class RSRequestStatus {

    public static final int PROCESSING = 1;
    public static final int COMPLETE = 2;
    public static final int FAILED = 3;

    private int status;

    public RSRequestStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
