package com.bravoria.rtml;

/**
 * Writes RTML documents.
 */
public class RTMLDocumentFactory {

    /**
     * @return the document in an rtml element, without an XML declaration: the nodes, indented by the indent
     */
    public String exportDocument(RTMLDocument doc, String indent) {
        StringBuffer xml = new StringBuffer("<rtml version=\"1.0\">\n");
        doc.write(xml, indent);
        return xml.append("</rtml>").toString();
    }
}
