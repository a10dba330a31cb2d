package com.bravoria.rtml;

import java.util.Iterator;

/**
 * An RTML tree: its top-level nodes. As XML it is the top-level nodes one after the other, without a root element.
 */
public class RTMLDocument implements RTMLNodeParent {

    private nodeChildren children = new nodeChildren();

    public nodeChildren getChildren() {
        return children;
    }

    /** Appends a top-level node. */
    public void addNode(RTMLNode node) {
        children.insert(node);
        node.setParent(this);
    }

    /** @return the node of the id anywhere in the tree, null if there is none */
    public RTMLNode locateByID(String id) {
        return locate(children, id);
    }

    private RTMLNode locate(nodeChildren nodes, String id) {
        for (Iterator i = nodes.iterate(); i.hasNext();) {
            RTMLNode node = (RTMLNode) i.next();
            RTMLNode found = id.equals(node.getID()) ? node : locate(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Detaches the node from its parent. */
    public void removeFromParent(RTMLNode node) {
        if (node.getParent() != null) {
            node.getParent().getChildren().remove(node);
            node.setParent(null);
        }
    }

    public void sortChildren() {
        children.sort();
    }

    /**
     * @param indented true writes a line for each element, indented by its depth
     */
    public String toString(boolean indented) {
        StringBuffer xml = new StringBuffer();
        write(xml, indented ? "" : null);
        return xml.toString();
    }

    void write(StringBuffer xml, String indent) {
        children.write(xml, indent);
    }
}
