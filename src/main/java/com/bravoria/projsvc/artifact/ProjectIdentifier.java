package com.bravoria.projsvc.artifact;

import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;

import java.math.BigDecimal;

/**
 * Identifies a project by the id of its resource.
 */
public class ProjectIdentifier extends SimpleArtifactIdentifier {

    public ProjectIdentifier(BigDecimal projectId) {
        super(projectId, "PROJECT", "PROJECT");
    }
}
