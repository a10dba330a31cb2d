package com.bravoria.projsvc.api;

import com.bravoria.projsvc.artifact.Key;
import com.catapulse.infrastructure.artifact.ArtifactIdentifier;

/**
 * An artifact of the project service: its identifier and its attributes.
 */
public interface ISimpleArtifact {

    /** @return the identifier, null until one is set */
    ArtifactIdentifier getID();

    void setID(ArtifactIdentifier id);

    /** @return the attribute's value, null if it is not set */
    Object getAttribute(Key key);

    void setAttribute(Key key, Object value);

    /**
     * @param withDeclaration true puts the XML declaration in front
     * @return the artifact's id and attributes as XML
     */
    String toXML(boolean withDeclaration);
}
