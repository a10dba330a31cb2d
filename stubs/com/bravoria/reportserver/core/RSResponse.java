/*
 * Stand-in for the SoDA Report Server client, which cannot be had here: a plain stand-in for the renderer. For
 * each page request it writes a plain HTML report page (naming the data source, the template and the report)
 * where the caller polls, and reports the request complete. See README.md.
 */
package com.bravoria.reportserver.core;

public class RSResponse {

    private boolean complete;
    private String additionalData;

    public RSResponse(boolean complete, String additionalData) {
        this.complete = complete;
        this.additionalData = additionalData;
    }

    public boolean isRequestComplete() {
        return complete;
    }

    public RSRequestStatus getRSRequestStatus() {
        return new RSRequestStatus(complete ? RSRequestStatus.COMPLETE : RSRequestStatus.PROCESSING);
    }

    /** @return the ancestor artifact types, colon separated; null when there are none */
    public String getAdditionalData() {
        return additionalData;
    }
}
