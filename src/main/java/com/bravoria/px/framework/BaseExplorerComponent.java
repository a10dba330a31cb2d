package com.bravoria.px.framework;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A component configured by an element named after it: its package attribute names its package, and each
 * property element inside it, &lt;property name="..."&gt;value&lt;/property&gt;, fills the property list.
 */
public class BaseExplorerComponent implements IExplorerComponent {

    /** the text of the current element */
    protected StringBuffer strBuf = new StringBuffer();
    private String xmlName;
    private String packageName;
    private String propertyName;
    private HashMap propertyList = new HashMap();

    /**
     * @param xmlName the name of the component's element in the configuration
     */
    public BaseExplorerComponent(String xmlName) {
        this.xmlName = xmlName;
    }

    public String getPackageName() {
        return packageName;
    }

    public HashMap getPropertyList() {
        return propertyList;
    }

    public void startElement(String namespaceURL, String localName, String qname, Attributes attributes) {
        strBuf.setLength(0);
        if (qname.equals(xmlName)) {
            packageName = attributes.getValue("package");
        } else if (qname.equals("property")) {
            propertyName = attributes.getValue("name");
        }
    }

    public void characters(char[] buffer, int start, int length) {
        strBuf.append(buffer, start, length);
    }

    public void endElement(String namespaceURL, String localName, String qname) {
        if (qname.equals("property")) {
            propertyList.put(propertyName, strBuf.toString().trim());
        }
    }
}
