package com.bravoria.pjc.framework;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.px.framework.IExplorerComponent;

/**
 * This is the parent interface for all project explorer components
 */
public interface IProjectExplorerComponent extends IExplorerComponent {
	/**
	 * gets the portion of the tree that should appear for a project (call at project open/create, for example)
	 * @param	securityContext	  requestor
	 * @param 	projectID		  the project to get a tree for
	 * @return TreeArtifact the tree artifact to get the tree elements
	 */
	TreeArtifact getIntialTreePortion(SecurityContext securityContext, ArtifactIdentifier projectID);
}
