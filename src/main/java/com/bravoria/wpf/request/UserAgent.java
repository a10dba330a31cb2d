package com.bravoria.wpf.request;

/**
 * The browser that sent the request, from its User-Agent header.
 */
public class UserAgent {

    private String header;

    public UserAgent(String header) {
        this.header = header == null ? "" : header;
    }

    /** @return true for Internet Explorer */
    public boolean isIE() {
        return header.indexOf("MSIE") >= 0 || header.indexOf("Trident/") >= 0;
    }
}
