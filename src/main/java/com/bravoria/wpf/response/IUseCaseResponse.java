package com.bravoria.wpf.response;

/**
 * The response of a DefaultUseCaseHandler. The framework applies its XSL to what the handler writes;
 * an empty or null XSL URI sends it as written.
 */
public interface IUseCaseResponse {

    HttpResponse getHttpResponse();

    String getXslUri();

    void setXslUri(String uri);
}
