package com.bravoria.wpf.usecase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A use case handler that writes to the servlet response itself.
 */
public abstract class HttpServletBasedUseCaseHandler {

    public HttpServletBasedUseCaseHandler() {
    }

    public abstract void handleRequest(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, UseCaseException;
}
