/*
 * Adapts a servlet request to IHttpRequest, mostly by delegation. Cookies are either listed by
 * name or found by name and wrapped in HttpCookie, and the User-Agent header becomes a UserAgent.
 */
package com.bravoria.wpf.request;

import com.bravoria.wpf.http.HttpCookie;
import com.bravoria.wpf.http.IHttpCookie;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Wraps a servlet request; its parameters are read as UTF-8.
 */
public class HttpRequest implements IHttpRequest {

    private HttpServletRequest request;

    public HttpRequest(HttpServletRequest request) throws UnsupportedEncodingException {
        this.request = request;
        // UTF-8 is set only when the client named no encoding, and it must be set before any
        // parameter is read to take effect.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public String[] getParameterValues(String name) {
        return request.getParameterValues(name);
    }

    public Iterator getParameters() {
        // Copies the names into a list first, since the servlet API hands them out as an
        // Enumeration.
        return Collections.list(request.getParameterNames()).iterator();
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public Iterator getCookies() {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            // Null, not an empty iterator, when the request carries no cookies, so callers must
            // check.
            return null;
        }
        ArrayList names = new ArrayList();
        for (int i = 0; i < cookies.length; i++) {
            names.add(cookies[i].getName());
        }
        return names.iterator();
    }

    public IHttpCookie getCookie(String name) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            // With duplicate names, the first cookie in the request wins.
            if (cookies[i].getName().equals(name)) {
                return new HttpCookie(cookies[i]);
            }
        }
        return null;
    }

    public UserAgent getUserAgent() {
        return new UserAgent(request.getHeader("User-Agent"));
    }
}
