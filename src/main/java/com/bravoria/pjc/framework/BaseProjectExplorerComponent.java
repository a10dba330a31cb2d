package com.bravoria.pjc.framework;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.px.framework.BaseExplorerComponent;

import org.xml.sax.Attributes;

public class BaseProjectExplorerComponent 
	extends BaseExplorerComponent
	implements IProjectExplorerComponent {

	private String treeName;
	private String treeValue;
	
	/**
	 * constructor
	 * @param	xmlname		the name of the XML tag corresponding to the class
	 */
	public BaseProjectExplorerComponent(String xmlname) {
		super(xmlname);
	}
	
	/**
	 * Sets the name for the tree segment
	 * @param	name			name as it'll appear
	 */
	public void setName(String name) {
		treeName = name;
	}
	
	/**
	 * Gets the name for the tree segment
	 * @return							name as it'll appear, or null if none
	 */
	public String getName() {
		return treeName;
	}

	/**
	 * Sets the value for the tree segment
	 * @param	value			value as it'll appear in the tree (could include links, images, etc)
	 */
	public void setValue(String value) {
		treeValue = value;
	}
	
	/**
	 * Gets the value for the tree segment
	 * @return							value as it'll appear in the tree (could include links, images, etc), or null if none
	 */
	public String getValue() {
		return treeValue;
	}


	//------------Public Methods Below-----------------------------
	/**
	 * Callback from the SAXReader indicating that a starting XML tag has occurred at a lower level
	 * @param	namespaceURL	standard SAX parameter
	 * @param	localName		standard SAX parameter	
	 * @param	qname			the tag name
 	 * @param	attributes		the tag's attributes	
	 */
	public void startElement(String namespaceURL, String localName, String qname, Attributes attributes) {
		// Only the "tree" tag is handled here, and its name attribute becomes the segment name.
		// Every other tag goes to the base class.
		if (qname.equals("tree")) {
			setName(attributes.getValue("name"));
		} else 
			super.startElement(namespaceURL, localName, qname, attributes);
	}

	/**
	 * Callback from the SAXReader indicating that an ending XML tag has occurred at THIS level of the callstack
	 * @param	namespaceURL	standard SAX parameter
	 * @param	localName		standard SAX parameter	
	 * @param	qname			the tag name
	 */	
	public void endElement(String namespaceURL, String localName, String qname) {
		if (qname.equals("tree")) {
			// Whatever strBuf holds when the tree tag closes becomes the segment value after
			// trimming.
			setValue(strBuf.toString().trim());
		} else
			super.endElement(namespaceURL, localName, qname);
	}

	/**
	 * gets the portion of the tree that should appear for a project (call at project open/create, for example)
	 * @param	securityContext		requestor
	 * @param 	projectID			the project to get a tree for
	 */
	public TreeArtifact getIntialTreePortion(SecurityContext securityContext, ArtifactIdentifier projectID) {
		// Both arguments are ignored, so every project gets the same single segment read from the
		// XML. Either part is null if the tree tag never supplied it.
		return new TreeArtifact(getName(), getValue());
	}
}
