/*
 * Stand-in for the Catapulse infrastructure types that the membership services and the project service share,
 * which cannot be had here. See README.md.
 */
package com.catapulse.infrastructure.artifact;

import java.io.Serializable;
import java.math.BigDecimal;

public class SimpleArtifactIdentifier implements ArtifactIdentifier, Serializable {

    private BigDecimal resourceId;

    public SimpleArtifactIdentifier(BigDecimal resourceId, String serviceName, String artifactType) {
        this.resourceId = resourceId;
    }

    public BigDecimal getResourceID() {
        return resourceId;
    }

    public String toString() {
        return String.valueOf(resourceId);
    }
}
