/*
 * Adapts a servlet Cookie to IHttpCookie by passing name and value reads straight to the wrapped
 * cookie.
 */
package com.bravoria.wpf.http;

import javax.servlet.http.Cookie;

/**
 * A servlet cookie seen as an IHttpCookie.
 */
public class HttpCookie implements IHttpCookie {

    private Cookie cookie;

    public HttpCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public String getName() {
        return cookie.getName();
    }

    public String getValue() {
        return cookie.getValue();
    }
}
