package com.bravoria.wpf.request;

/**
 * The request handed to a DefaultUseCaseHandler.
 */
public interface IUseCaseRequest {

    IHttpRequest getHttpRequest();

    /** @return the id of the SSM session */
    String getSessionId();
}
