package com.bravoria.wpf.response;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * A buffered HTTP response: what is written stays here until the framework sends it, so a writer may be closed
 * and asked for again.
 */
public class HttpResponse {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String contentType;

    public PrintWriter getPrintWriter() {
        return new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
    }

    public OutputStream getOutputStream() {
        return buffer;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return buffer.toByteArray();
    }
}
