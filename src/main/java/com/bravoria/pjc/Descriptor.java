package com.bravoria.pjc;

import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.persist.DescriptorDBI;

import java.sql.Date;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a tree node: its id (the id of the node's resource), its type (the key of its handler) and its
 * properties. A descriptor made from a request is not persistable.
 */
public class Descriptor {

    private String id;
    private String type;
    private Map properties = new LinkedHashMap();
    private boolean persistable = true;
    private Date creationDate;

    public Descriptor() {
    }

    /** A descriptor of the request's element type. */
    public Descriptor(ElementQuery elementQuery) {
        type = elementQuery.getRequestProperty("elementtype");
        persistable = false;
    }

    /** @return the descriptor of the request's descriptor_id, null if there is none */
    public static Descriptor locateByID(ElementQuery elementQuery) throws PjCProcessException {
        return found(new DescriptorDBI().locateByID(elementQuery));
    }

    /** @return the descriptor of the id, null if there is none */
    public static Descriptor locateByID(String id) throws PjCProcessException {
        return found(new DescriptorDBI().locateByID(id));
    }

    /** @return the newest descriptor that has all the properties, null if there is none */
    public static Descriptor locateByProperty(Hashtable properties) throws PjCProcessException {
        return found(new DescriptorDBI().locateByProperty(properties));
    }

    private static Descriptor found(Descriptor descriptor) {
        return descriptor == null || descriptor.getID() == null ? null : descriptor;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** @return the property's value, null if it is not set */
    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** @return the names of the properties */
    public Enumeration keys() {
        return Collections.enumeration(properties.keySet());
    }

    public boolean isPersistable() {
        return persistable;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /** Inserts or updates the descriptor and its properties. */
    public void persist() throws PjCProcessException {
        DescriptorDBI dbi = new DescriptorDBI();
        if (creationDate != null) {
            dbi.setCreationDate(creationDate);
        }
        dbi.persist(this);
    }

    public boolean delete() throws PjCProcessException {
        return new DescriptorDBI().delete(this);
    }
}
