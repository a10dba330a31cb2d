/*
 * Stand-in for the Catapulse infrastructure types that the membership services and the project service share,
 * which cannot be had here. See README.md.
 */
package com.catapulse.infrastructure.artifact;

import java.math.BigDecimal;

/**
 * Identifies an artifact by the id of its resource; it prints as the bare id.
 */
public interface ArtifactIdentifier {

    BigDecimal getResourceID();
}
