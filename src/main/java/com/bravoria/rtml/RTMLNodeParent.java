package com.bravoria.rtml;

/**
 * What holds RTML nodes: a node or the document.
 */
public interface RTMLNodeParent {

    nodeChildren getChildren();

    /** Sorts the children by their labels. */
    void sortChildren();
}
