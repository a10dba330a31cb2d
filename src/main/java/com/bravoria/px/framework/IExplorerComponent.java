package com.bravoria.px.framework;

import org.xml.sax.Attributes;

/**
 * A component of an explorer site. The configuration's elements inside the component's element are handed to it.
 */
public interface IExplorerComponent {

    /** @return the name of the package the component belongs to */
    String getPackageName();

    void startElement(String namespaceURL, String localName, String qname, Attributes attributes);

    void characters(char[] buffer, int start, int length);

    void endElement(String namespaceURL, String localName, String qname);
}
