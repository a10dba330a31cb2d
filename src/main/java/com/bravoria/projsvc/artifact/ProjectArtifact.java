/*
 * Holds a project's identifier and its attributes in insertion order, and renders them as a flat
 * XML element. Two projects are equal only when both have ids with non-null, equal resource ids,
 * and hashCode follows the same resource id.
 */
package com.bravoria.projsvc.artifact;

import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.wpf.util.XmlUtil;
import com.catapulse.infrastructure.artifact.ArtifactIdentifier;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project: its identifier and its attributes (project_name, project_description, system_resource_id,
 * project_status). Projects of the same id are equal.
 */
public class ProjectArtifact implements ISimpleArtifact {

    private ArtifactIdentifier id;
    private Map attributes = new LinkedHashMap();

    public ProjectArtifact() {
    }

    public ProjectArtifact(ArtifactIdentifier id) {
        this.id = id;
    }

    public ArtifactIdentifier getID() {
        return id;
    }

    public void setID(ArtifactIdentifier id) {
        this.id = id;
    }

    public Object getAttribute(Key key) {
        return attributes.get(key);
    }

    public void setAttribute(Key key, Object value) {
        attributes.put(key, value);
    }

    public String toXML(boolean withDeclaration) {
        StringBuffer xml = new StringBuffer(withDeclaration ? "<?xml version=\"1.0\"?>" : "");
        // The id is appended through its string form, so a null id prints as "null".
        xml.append("<project><id>").append(id).append("</id>");
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // The tag name is the Key's name (Key.toString). It is written as is, so it must be a
            // valid XML name.
            xml.append('<').append(e.getKey()).append('>');
            // A null value becomes an empty element, so every attribute always appears.
            xml.append(e.getValue() == null ? "" : XmlUtil.escape(e.getValue().toString()));
            xml.append("</").append(e.getKey()).append('>');
        }
        return xml.append("</project>").toString();
    }

    public boolean equals(Object o) {
        // Without an id or resource id, an artifact is unequal to everything, itself included.
        return o instanceof ProjectArtifact && id != null && ((ProjectArtifact) o).id != null
                && id.getResourceID() != null && id.getResourceID().equals(((ProjectArtifact) o).id.getResourceID());
    }

    public int hashCode() {
        // Equal resource ids give equal hashes, which keeps the equals contract. An artifact
        // without an id hashes to 0.
        return id == null || id.getResourceID() == null ? 0 : id.getResourceID().intValue();
    }
}
