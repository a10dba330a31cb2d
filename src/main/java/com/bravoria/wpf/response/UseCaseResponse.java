package com.bravoria.wpf.response;

/**
 * A use case response holding a buffered HTTP response and the XSL to apply to it.
 */
public class UseCaseResponse implements IUseCaseResponse {

    private HttpResponse httpResponse = new HttpResponse();
    private String xslUri;

    public UseCaseResponse(String xslUri) {
        this.xslUri = xslUri;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public String getXslUri() {
        return xslUri;
    }

    public void setXslUri(String uri) {
        xslUri = uri;
    }
}
