/*
 * Parses tree XML into a DOM under an added tree root, removes the node elements the security
 * context may not read, and returns the result either as XML text or as an RTMLDocument. The
 * constructor does all the parsing and removal. If it fails, root stays null and both getters
 * return null. Removal walks the whole DOM: a node that may not be read is dropped with its
 * subtree without being visited, and every other element is walked into. Each check turns the
 * node's id attribute into a resource key and asks for "r" permission.
 */
package com.bravoria.pjc.servicecontroller;

import com.bravoria.logging.Logger;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLNode;
import com.bravoria.rtml.property;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads tree XML (stored node fragments, rtml documents, or the filled explorer template) and leaves out the
 * nodes whose resource the security context may not read, with their subtrees. A node whose id is not a
 * resource id stays; without a security context nothing is left out.
 */
public class PjCServiceControllerTreeSecurity {

    private static Logger logger = Logger.getLogger("ProjectConsole");
    private Element root;

    public PjCServiceControllerTreeSecurity(SecurityContext securityContext, String tree) {
        String xml = tree == null ? "" : tree.trim();
        if (xml.startsWith("<?xml")) {
            // A declaration inside the added tree element would make the text unparsable, so
            // everything up to the first "?>" is cut off.
            xml = xml.substring(xml.indexOf("?>") + 2);
        }
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<tree>" + xml + "</tree>"))).getDocumentElement();
            if (securityContext != null) {
                secure(root, securityContext);
            }
        } catch (Exception e) {
            logger.severe("PjCServiceControllerTreeSecurity", "PjCServiceControllerTreeSecurity",
                    "Cannot read the tree. ERROR: " + e.getMessage());
            // Any parse or permission-check failure lands here, so one failed check makes the
            // whole tree unreadable.
            root = null;
        }
    }

    /** @return the tree without the nodes the security context may not read, null if it cannot be read */
    public String getSecureTree() {
        if (root == null) {
            return null;
        }
        try {
            Transformer out = TransformerFactory.newInstance().newTransformer();
            // Each top-level child is written on its own and appended, so the output has the
            // input's fragments without the added tree root and without declarations.
            out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter xml = new StringWriter();
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                out.transform(new DOMSource(child), new StreamResult(xml));
            }
            return xml.toString();
        } catch (Exception e) {
            logger.severe("PjCServiceControllerTreeSecurity", "getSecureTree", "ERROR: " + e.getMessage());
            return null;
        }
    }

    /** @return the nodes of the tree (those of its rtml element, if it has one), null if it cannot be read */
    public RTMLDocument getRTMLTreeDocument() {
        if (root == null) {
            return null;
        }
        Element top = root;
        // The first rtml element in document order, at any depth, supplies the nodes; only its
        // direct node children become top-level nodes.
        NodeList rtml = root.getElementsByTagName("rtml");
        if (rtml.getLength() > 0) {
            top = (Element) rtml.item(0);
        }
        RTMLDocument doc = new RTMLDocument();
        for (Node child = top.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("node")) {
                doc.addNode(toRTMLNode((Element) child));
            }
        }
        return doc;
    }

    /**
     * Copies every attribute, collects property children as name/value pairs in document order,
     * and converts node children recursively; text and other children are ignored.
     */
    private RTMLNode toRTMLNode(Element element) {
        RTMLNode node = new RTMLNode();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            node.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        ArrayList properties = new ArrayList();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals("property")) {
                property prop = new property();
                prop.name = ((Element) child).getAttribute("name");
                prop.value = ((Element) child).getAttribute("value");
                properties.add(prop);
            } else if (child.getNodeName().equals("node")) {
                node.addNode(toRTMLNode((Element) child));
            }
        }
        node.setProperties((property[]) properties.toArray(new property[0]));
        return node;
    }

    private void secure(Node parent, SecurityContext securityContext) throws Exception {
        Node child = parent.getFirstChild();
        while (child != null) {
            // next is read before a possible removal, because a removed child no longer links to
            // its siblings.
            Node next = child.getNextSibling();
            // Non-node elements are walked into too, so a node nested inside another element is
            // still checked.
            if (child.getNodeName().equals("node") && !mayRead((Element) child, securityContext)) {
                parent.removeChild(child);
            } else {
                secure(child, securityContext);
            }
            child = next;
        }
    }

    private boolean mayRead(Element node, SecurityContext securityContext) throws Exception {
        BigDecimal id;
        try {
            // A missing id gives "", and "" or a non-numeric id such as "root" makes BigDecimal
            // throw, so the node stays.
            id = new BigDecimal(node.getAttribute("id"));
        } catch (NumberFormatException e) {
            return true;
        }
        // A checked exception from the permission check propagates through secure to the
        // constructor's catch.
        return securityContext.getAuthorizationManager().checkPermission(new ResourceKey(id),
                securityContext.getPrincipal(), "r");
    }
}
