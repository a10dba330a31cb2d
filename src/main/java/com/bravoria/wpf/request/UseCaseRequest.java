package com.bravoria.wpf.request;

import com.bravoria.wpf.response.IUseCaseResponse;

/**
 * A use case request: the HTTP request, the session id, and the response that the handler fills.
 */
public class UseCaseRequest implements IUseCaseRequest {

    private IHttpRequest httpRequest;
    private String sessionId;
    private IUseCaseResponse response;

    public UseCaseRequest(IHttpRequest httpRequest, String sessionId, IUseCaseResponse response) {
        this.httpRequest = httpRequest;
        this.sessionId = sessionId;
        this.response = response;
    }

    public IHttpRequest getHttpRequest() {
        return httpRequest;
    }

    public String getSessionId() {
        return sessionId;
    }

    public IUseCaseResponse getUseCaseResponse() {
        return response;
    }
}
