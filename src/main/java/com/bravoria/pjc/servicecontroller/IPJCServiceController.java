package com.bravoria.pjc.servicecontroller;

import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.ssm.ISession;
import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.infrastructure.service.IService;
import com.catapulse.memsvc.SecurityContext;

/**
 * The ProjectConsole service: the project trees, the elements of the trees, and the web service settings.
 */
public interface IPJCServiceController extends IService {

    /** @return the project's public tree and the user's private tree */
    String[] getProjectTree(SecurityContext securityContext, ArtifactIdentifier projectID);

    /** @return the tree without the nodes the user may not read */
    String buildSecureTree(SecurityContext securityContext, String tree);

    String locateElement(ISession aSession, ElementQuery elementQuery) throws PjCProcessException;

    /** @return the threshold, the artifact repository and the web path */
    String[] getServerSettings();

    /** @return the generation period and which pages */
    String[] getAutomatedGenerationSettings();

    boolean saveServerSettings(String threshold, String artifactRepository, String webPath);

    boolean saveAutomatedGeneration(String generationPeriod, String whichPages);

    boolean executeAutomatedGeneration(String whichPages);

    /** Converts the TCML file into the public project tree and stores it. */
    boolean convertTCMLandStore(SecurityContext securityContext, String tcmlFilePath) throws Exception;
}
