/*
 * Builds secured tree nodes from SAX parsing events. Each outline element creates an
 * access-control resource under the project root resource and pushes a Descriptor holding that
 * resource's ID onto a stack. Nested context elements write properties into the descriptor on top
 * of the stack, which belongs to the innermost open outline. The closing outline tag pops that
 * descriptor, completes and persists it, then grants group or person access to its resource. Any
 * failure in either callback is rethrown as a SAXException that carries only the original message.
 */
package com.bravoria.pjc.servicecontroller;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.security.ITreeSecurityHandler;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.soda.utilities.fileLocator;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * ProjectTreeSecurityHandler is responsible for setting element properties and permissions
 * for an outline element and its context elements.
 */
public class ProjectTreeSecurityHandler extends ITreeSecurityHandler {
    /**
     * Holds a Descriptor for each outline element that is still open, with the innermost one on
     * top.
     */
    private Stack stk = new Stack();
    private static final String NODE_TYPE = "nodeType";
    /**
     * Set to the new resource's ID when an outline opens and reset to the popped descriptor's ID
     * when one closes, so it follows the most recent event.
     */
    private String currentID = null;
	private AccessControlManager accessMgr;
	private PersonKey personKey;
	/**
	 * Taken once at construction, so every descriptor persisted by one handler shares the same
	 * creation date.
	 */
	private Date creationDate;

	public ProjectTreeSecurityHandler(AccessControlManager accessMgr, PersonKey personKey) {
		this.accessMgr = accessMgr;
		this.personKey = personKey;
		creationDate = new Date(System.currentTimeMillis());
	}

	public Stack getStack() {
		return this.stk;
	}

    @Override
    public String getCurrentID(){
        return currentID;
    }


	/**
	 * When we encounter an outline element we create a resource and a descriptor and push
	 * the descriptor onto the stack; context elements populate its properties.
	 */
	@Override
	public void startElement (String namespaceURL, String localName, String qname, Attributes attributes) throws SAXException {
		try {
		if (qname.equals("outline")) {
			Descriptor descriptor = new Descriptor();
            SecurityServices securityServices = SecurityServices.getInstance();

			String resourceName = String.valueOf(System.currentTimeMillis());
			Resource resource = new Resource(resourceName);
			ResourceKey resourceKey = accessMgr.createResource(securityServices.getProjectRootResource().getKey(), resource);
			// The key's string form becomes the descriptor ID, and endElement parses it back with
			// new BigDecimal, so it must be numeric text.
			currentID = resourceKey.toString();
			descriptor.setID(currentID);
			stk.push(descriptor);
		}

		if (qname.equals("context")) {
			// Contexts named image are ignored. A context without a name attribute fails here with
			// a NullPointerException, and a context seen before any outline fails at peek on an
			// empty stack.
			if (!(attributes.getValue("name").equalsIgnoreCase("image"))){
				// Nodetype marks the element as soda and maps its value: dashboard, label and
				// static become folder, and portal becomes report. Any other value leaves the
				// nodetype property unset.
				if(attributes.getValue("name").equalsIgnoreCase("nodetype")){
					Descriptor descriptor = (Descriptor) stk.peek();
					descriptor.setProperty("elementtype", "soda");
					if(attributes.getValue("value").equalsIgnoreCase("dashboard"))
						descriptor.setProperty(attributes.getValue("name"),"folder");
					else if(attributes.getValue("value").equalsIgnoreCase("label"))
						descriptor.setProperty(attributes.getValue("name"),"folder");
					else if(attributes.getValue("value").equalsIgnoreCase("static"))
						descriptor.setProperty(attributes.getValue("name"),"folder");
					else if(attributes.getValue("value").equalsIgnoreCase("portal"))
						descriptor.setProperty(attributes.getValue("name"),"report");
				}
				else if (attributes.getValue("name").equalsIgnoreCase("template")){
					Descriptor descriptor = (Descriptor) stk.peek();
					// Renamed so that endElement can combine soda_template with soda_data_source
					// for report nodes.
					descriptor.setProperty("soda_template", attributes.getValue("value"));
				}
				else if (attributes.getValue("name").equalsIgnoreCase("artifactID")){
					Descriptor descriptor = (Descriptor) stk.peek();
					descriptor.setProperty("soda_data_source", attributes.getValue("value"));
				}
				else{
					// Any other context is stored under its own name and value.
					Descriptor descriptor = (Descriptor) stk.peek();
					descriptor.setProperty(attributes.getValue("name"), attributes.getValue("value"));
				}
			}
		}
		} catch (Throwable e) {
			throw new SAXException(e.getMessage());
		}
	}

	/**
	 * When we reach the end of the outline element we pop the descriptor off of the
	 * stack, persist it and grant access to the resource.
	 */
	@Override
	public void endElement (String namespaceURL, String localName, String qname) throws SAXException {
		try {
		if (qname.equals("outline")) {
				Descriptor descriptor = (Descriptor) stk.pop();
				// Uses elementtype, which is only set when a nodetype context was seen.
				descriptor.setType(descriptor.getProperty("elementtype"));

                // Only report nodes, which come from the portal nodetype, get a soda_filelocation
                // built from the data source and the template.
                if ("report".equalsIgnoreCase(descriptor.getProperty(NODE_TYPE))) {
                    String filename = fileLocator.buildFileLocation(descriptor.getProperty("soda_data_source"),descriptor.getProperty("soda_template"));
                    descriptor.setProperty("soda_filelocation", filename);
                }
                descriptor.setCreationDate(creationDate);
			    // Persisted before any access is granted.
			    descriptor.persist();

            SecurityServices securityServices = SecurityServices.getInstance();
            GroupKey groupKey = securityServices.getPJCUserGroup().getKey();

			    currentID = descriptor.getID();
			    ResourceKey resourceKey = new ResourceKey(new BigDecimal(currentID));
			    // Without a person, the PJC user group gets read access and the org admin group
			    // gets crud access. With a person, that person gets crud access under the PJC user
			    // group.
			    if (personKey == null) {
			        // no person: users get read access, org admins get full access
			        accessMgr.addGroupToResource(resourceKey, groupKey, "r", "active", 0);
                    groupKey = securityServices.getPJCOrgAdminGroup().getKey();
                    accessMgr.addGroupToResource(resourceKey, groupKey, "crud", "active", 0);
			    } else {
				    accessMgr.addPrincipalToResource(resourceKey, personKey, groupKey, "crud", "active", 0);
			    }
            }
		} catch (Throwable e) {
			throw new SAXException(e.getMessage());
		}
	}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}
}
