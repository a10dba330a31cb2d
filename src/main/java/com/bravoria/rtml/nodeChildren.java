package com.bravoria.rtml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The children of an RTML node or document, in document order.
 */
public class nodeChildren {

    private ArrayList nodes = new ArrayList();

    public Iterator iterate() {
        return nodes.iterator();
    }

    /** Appends the node. */
    public void insert(RTMLNode node) {
        nodes.add(node);
    }

    /** Writes the nodes as XML, each indented by the indent (none when it is null). */
    void write(StringBuffer xml, String indent) {
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            ((RTMLNode) i.next()).write(xml, indent);
        }
    }

    boolean remove(RTMLNode node) {
        return nodes.remove(node);
    }

    void sort() {
        Collections.sort(nodes, new Comparator() {
            public int compare(Object a, Object b) {
                return String.valueOf(((RTMLNode) a).getText()).compareToIgnoreCase(String.valueOf(((RTMLNode) b).getText()));
            }
        });
    }
}
