package com.bravoria.wpf.http;

/**
 * A cookie of the request.
 */
public interface IHttpCookie {

    String getName();

    String getValue();
}
