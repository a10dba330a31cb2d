package com.bravoria.projsvc.artifact;

import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;

import java.math.BigDecimal;

/**
 * Identifies a project's member by the person's id.
 */
public class MemberIdentifier extends SimpleArtifactIdentifier {

    public MemberIdentifier(BigDecimal personId) {
        super(personId, "PROJECT", "MEMBER");
    }
}
