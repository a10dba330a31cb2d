package com.bravoria.wpf.request;

import com.bravoria.wpf.http.IHttpCookie;

import java.util.Iterator;

/**
 * The HTTP request of a use case.
 */
public interface IHttpRequest {

    /** @return the parameter's value, null if it is absent */
    String getParameter(String name);

    String[] getParameterValues(String name);

    /** @return the names of the parameters */
    Iterator getParameters();

    String getRemoteAddr();

    /** @return the names of the cookies, null if there are none */
    Iterator getCookies();

    /**
     * Takes a name from getCookies; that iterator is null when there are no cookies.
     */
    IHttpCookie getCookie(String name);

    UserAgent getUserAgent();
}
