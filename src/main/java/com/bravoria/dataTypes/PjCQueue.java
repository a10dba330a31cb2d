package com.bravoria.dataTypes;

import java.util.LinkedList;

/**
 * A first in, first out queue that several threads may share.
 */
public class PjCQueue {

    private LinkedList items = new LinkedList();

    public synchronized void push(Object o) {
        items.addLast(o);
    }

    public synchronized Object pop() {
        return items.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }
}
