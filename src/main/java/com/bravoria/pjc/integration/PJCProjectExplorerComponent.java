package com.bravoria.pjc.integration;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.pjc.framework.BaseProjectExplorerComponent;
import com.bravoria.pjc.framework.TreeArtifact;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.pjc.servicecontroller.handler.IPjCHandler;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class PJCProjectExplorerComponent
	extends BaseProjectExplorerComponent {

	public PJCProjectExplorerComponent() {
		super("PJCProjectExplorerComponent");
	}

	private final String PRODUCT = "PJC";
	
	/**
	 * Static, so one table is shared by all instances. It stays null until a handler tag with both
	 * attributes is parsed.
	 */
	private static Hashtable handlerList = null;

	/**
	 * Getter for the hashtable of handlers, indexed by handler type
	 */
	public Hashtable getHandlerList() {
		return handlerList;
	}

	/**
	 * gets the portion of the tree that should appear for a project (call at project open/create, for example)
	 * @param   securityContext   requestor
	 * @param      projectID         the project to get a tree for
	 * @return TreeArtifact the project and user tree segments
	 */
	public TreeArtifact getIntialTreePortion(SecurityContext securityContext, ArtifactIdentifier projectID) {
		IPJCServiceController pjcsc = (IPJCServiceController)(new PJCServiceLocator()).getServiceInstance();
		// Pairs by position with the array from getProjectTree: element 0 is projectnode, element
		// 1 usernode. The array must hold at least two elements.
		String[] namelist = new String[] {"projectnode", "usernode"};
		String[] projectTree = pjcsc.getProjectTree(securityContext, projectID);
		return (new TreeArtifact(namelist, projectTree));
	}	

	/**
	 * Callback from the SAXReader indicating that a starting XML tag has occurred at a lower level
	 * @param	namespaceURL	standard SAX parameter
	 * @param	localName		standard SAX parameter	
	 * @param	qname			the tag name
 	 * @param	attributes		the tag's attributes	
	 */
	public void startElement(String namespaceURL, String localName, String qname, Attributes attributes) {
		if (qname.equals("handler")) {
			String type = attributes.getValue("type");
			String className = attributes.getValue("classname");
			// Tags missing either attribute are ignored. A class that fails to load or isn't an
			// IPjCHandler is dropped silently, and a repeated type replaces the earlier handler.
			if (type != null && className != null) {
				try {
					if (handlerList == null) {
						handlerList = new Hashtable();
					}
					IPjCHandler handle = (IPjCHandler)(Class.forName(className).newInstance());
					handlerList.put(type, handle);
				} catch (Exception e) {
				}
			}
		} else 
			super.startElement(namespaceURL, localName, qname, attributes);
	}	
}
