/*
 * Holds one node of an RTML tree and writes it as XML. Its twelve attribute values live in one
 * array indexed like ATTRIBUTES, so the named getters and setters and setAttribute all reach the
 * same slots. write emits the non-null attributes, then the properties, then has nodeChildren
 * write each child, which calls back into write one level deeper. A null indent gives compact
 * output, and a string gives one line per element.
 */
package com.bravoria.rtml;

import com.bravoria.wpf.util.XmlUtil;

/**
 * A node of an RTML tree: its label, icons, actions, properties and children. As XML it is a node element with
 * the non-null fields as attributes, a property element for each property, then the child nodes.
 */
public class RTMLNode implements RTMLNodeParent {

    /**
     * The position of each name is its slot, getID using 0 and getToolTip 11, so adding or moving
     * a name here must shift the accessors too; attributes are written in this order.
     */
    static final String[] ATTRIBUTES = {"id", "text", "icon", "openIcon", "select", "expand", "dynamicExpand",
        "expansionState", "menus", "open", "popupID", "toolTip"};

    /**
     * Sized from ATTRIBUTES; a null slot means the attribute is absent and is left out of the XML.
     */
    private String[] fields = new String[ATTRIBUTES.length];
    private property[] properties = new property[0];
    private nodeChildren children = new nodeChildren();
    private RTMLNodeParent parent;

    public String getID() {
        return fields[0];
    }

    public void setID(String id) {
        fields[0] = id;
    }

    public String getText() {
        return fields[1];
    }

    public void setText(String text) {
        fields[1] = text;
    }

    public String[] getIcons() {
        return new String[] {fields[2], fields[3]};
    }

    /**
     * The first entry becomes the icon and the last the openIcon, so a one-element array such as
     * {"a"} sets both to the same value; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setIcons(String[] icons) {
        fields[2] = icons[0];
        fields[3] = icons[icons.length - 1];
    }

    public String getSelect() {
        return fields[4];
    }

    public void setSelect(String select) {
        fields[4] = select;
    }

    public String getExpand() {
        return fields[5];
    }

    public void setExpand(String expand) {
        fields[5] = expand;
    }

    public String getDynamicExpand() {
        return fields[6];
    }

    public void setDynamicExpand(String dynamicExpand) {
        fields[6] = dynamicExpand;
    }

    public String getExpansionState() {
        return fields[7];
    }

    public void setExpansionState(String expansionState) {
        fields[7] = expansionState;
    }

    public String getMenus() {
        return fields[8];
    }

    public void setMenus(String menus) {
        fields[8] = menus;
    }

    public String getOpen() {
        return fields[9];
    }

    public void setOpen(String open) {
        fields[9] = open;
    }

    public String getPopupID() {
        return fields[10];
    }

    public void setPopupID(String popupID) {
        fields[10] = popupID;
    }

    public String getToolTip() {
        return fields[11];
    }

    public void setToolTip(String toolTip) {
        fields[11] = toolTip;
    }

    /** Sets the field of the XML attribute's name. */
    public void setAttribute(String name, String value) {
        // An unknown or null name matches no slot and is ignored.
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if (ATTRIBUTES[i].equals(name)) {
                fields[i] = value;
            }
        }
    }

    public property[] getProperties() {
        return properties;
    }

    public void setProperties(property[] properties) {
        this.properties = properties;
    }

    public nodeChildren getChildren() {
        return children;
    }

    public void setChildren(nodeChildren children) {
        this.children = children;
    }

    public RTMLNodeParent getParent() {
        return parent;
    }

    public void setParent(RTMLNodeParent parent) {
        this.parent = parent;
    }

    /** Appends the child and makes this node its parent. */
    public void addNode(RTMLNode child) {
        children.insert(child);
        child.setParent(this);
    }

    public void sortChildren() {
        children.sort();
    }

    /**
     * @param indented true writes a line for each element, indented by its depth
     * @return the node and its subtree as XML
     */
    public String toString(boolean indented) {
        StringBuffer xml = new StringBuffer();
        // The empty string starts the top level with no indent; null selects compact output with
        // no newlines.
        write(xml, indented ? "" : null);
        return xml.toString();
    }

    public String toString() {
        return toString(false);
    }

    void write(StringBuffer xml, String indent) {
        String newline = indent == null ? "" : "\n";
        xml.append(indent == null ? "" : indent).append("<node");
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if (fields[i] != null) {
                // Values are escaped, so a text such as a<b is written as a&lt;b.
                xml.append(' ').append(ATTRIBUTES[i]).append("=\"").append(XmlUtil.escape(fields[i])).append('"');
            }
        }
        xml.append('>').append(newline);
        // Properties and children sit four spaces deeper than this element; null stays null, so
        // compact mode carries down the whole subtree.
        String inner = indent == null ? null : indent + "    ";
        for (int i = 0; i < properties.length; i++) {
            // Null entries in the properties array are skipped; a null name is written as the text
            // null and a null value as an empty attribute.
            if (properties[i] != null) {
                xml.append(inner == null ? "" : inner).append("<property name=\"")
                        .append(XmlUtil.escape(String.valueOf(properties[i].name))).append("\" value=\"")
                        .append(properties[i].value == null ? "" : XmlUtil.escape(properties[i].value)).append("\"/>")
                        .append(newline);
            }
        }
        // Each child is written with the deeper indent, recursing until nodes with no children.
        children.write(xml, inner);
        xml.append(indent == null ? "" : indent).append("</node>").append(newline);
    }
}
