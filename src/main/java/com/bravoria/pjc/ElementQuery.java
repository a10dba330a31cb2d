package com.bravoria.pjc;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A request for an element of a tree: its type (the children of a node, or a page) and the request's properties.
 */
public class ElementQuery implements Serializable {

    public static final String ACTION_CHILDREN = "children";
    public static final String ACTION_PAGE = "page";

    private String requestType;
    private Hashtable requestProperties = new Hashtable();

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setRequestProperties(Hashtable requestProperties) {
        this.requestProperties = requestProperties;
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    /** @return the property's value, null if it is not set */
    public String getRequestProperty(String name) {
        return (String) requestProperties.get(name);
    }
}
