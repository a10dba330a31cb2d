/*
 * Runs a singleton service that edits a project tree stored as RTML text, in one public copy and
 * in one private copy per user login. Each edit loads the tree through
 * PjCServiceControllerTreeSecurity and locks the nodes it touches through the shared dbi. It then
 * changes the tree together with the matching descriptors and access-control resources, stores the
 * whole tree text back and releases its locks. A node created here takes the id of a new
 * access-control resource, and its descriptor gets that same id. Separately, element queries are
 * sent by type to handlers read from the pjc explorer component.
 */
package com.bravoria.pjc.servicecontroller;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.catapulse.infrastructure.service.IService;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.Constants;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.exception.AddNodeException;
import com.bravoria.pjc.exception.DeleteNodeException;
import com.bravoria.pjc.exception.EditNodeException;
import com.bravoria.pjc.exception.PasteNodeException;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.integration.PJCProjectExplorerComponent;
import com.bravoria.pjc.notification.PjCWebServiceNotificationManager;
import com.bravoria.pjc.persist.PJCDataSource;
import com.bravoria.pjc.persist.PjCServiceControllerDBI;
import com.bravoria.pjc.persist.PjCWebServicesPersistAPI;
import com.bravoria.pjc.security.PJCConstants;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.handler.IPjCHandler;
import com.bravoria.pjc.utilities.ChangedContentContainer;
import com.bravoria.pjc.utilities.TcmlToRtmlConverter;
import com.bravoria.pjc.utilities.descriptor.DescriptorManagement;
import com.bravoria.px.framework.IExplorerComponent;
import com.bravoria.px.framework.PxConfigManager;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLNode;
import com.bravoria.rtml.RTMLNodeParent;
import com.bravoria.rtml.nodeChildren;
import com.bravoria.rtml.property;
import com.bravoria.soda.utilities.fileLocator;
import com.bravoria.ssm.ISession;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.WPFMain;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The constructor is private and getInstance hands out one shared instance. The two synchronized
 * checkNodeValidity methods therefore serialize the read-then-set of lock rows among all callers
 * of this class's methods.
 */
public class PJCServiceController implements IPJCServiceController, Constants {

    /**
     * Created lazily by getInstance. It stays null for as long as construction keeps failing, so
     * each getInstance call retries construction.
     */
    private static PJCServiceController singleton = null;

    private static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";

    /**
     * Maps an element type string to its IPjCHandler. It is filled from the pjc component on the
     * first getHandlerForType call and reused afterwards without reloading.
     */
    private static Hashtable handlerList = null;

    /**
     * Static even though the constructor assigns it, so the inner DeleteNodeAttributes class can
     * reach it as PJCServiceController.dbi. Every lock change, tree read and tree store in this
     * class goes through it.
     */
    private static PjCServiceControllerDBI dbi;

    /**
     * Assigned in the constructor, so it stays null until the first successful getInstance call.
     * Instance methods reach it through this.
     */
    private static Logger logger;

    private static String CLASS_NAME = "com.bravoria.pjc.servicecontroller.PJCServiceController";

    private static final String LOAD_ERROR = "Unable to build";

    /**
     * Constructor. Releases all node locks left over from earlier runs.
     */
    private PJCServiceController() throws Exception {
        // The logger is taken before the database work below, so a failure in unlockAllNodes
        // happens after logging is already available.
        logger = PxConfigManager.logger;
        // this.dbi resolves to the static field, so every user of the class shares this one
        // database interface.
        this.dbi = new PjCServiceControllerDBI();
        // Every node still marked locked in the database becomes editable once the singleton is
        // built, even one locked by an edit that never reached its unlock call. If this call
        // throws, the exception leaves the constructor and getInstance returns null.
        dbi.unlockAllNodes();
    }

    public String getServiceName() throws RemoteException {
        return PJCServiceLocator.getServiceName();
    }

    /**
     * Performs no initialization.
     * @return always false
     */
    public boolean init(String propsFile) {
        // propsFile is never read. The method only logs its entry and exit before returning.
        logger.debug("PJCServiceController", "init", "Entering method.");

        logger.debug("PJCServiceController", "init", "Exiting method.");
        return false;
    }

    /**
     * Gets the instance of the Service Controller for use.
     * @return IService, or null if it could not be created
     */
    public static IService getInstance() {

        // Double-checked creation. The outer test skips the class lock once the instance exists.
        // The inner test stops a thread that waited on the lock from building a second instance. A
        // failed construction returns null and leaves singleton unset, so the next call tries
        // again.
        if (singleton == null) {
            synchronized (PJCServiceController.class) {
                if (singleton == null) {
                    try {
                        singleton = new PJCServiceController();
                    }
                    catch(Exception e) {
                        return null;
                    }
                }
            }
        }

        return singleton;
    }

    /**
     * Retrieves the project tree together with the user's private tree.
     */
    public String[] getProjectTree(SecurityContext securityContext, ArtifactIdentifier projectID) {

        // Delegates to dbi, which returns the project tree together with the caller's private tree
        // as a String array. The array's layout is decided in dbi.
        return this.dbi.getProjectTreeWithUserTree(securityContext, projectID);
    }

    /**
     * Get secure tree (full)
     */
    public String buildSecureTree(SecurityContext securityContext, String tree) {
        // Null arguments are only logged as severe. The tree security object is still built with
        // them, and its result is returned.
        if ( tree==null ) {
		this.logger.severe("PJCServiceController", "buildSecureTree(SecurityContext securityContext,\tString tree)", "tree is null.");
        }
        if ( securityContext==null ) {
		this.logger.severe("PJCServiceController", "buildSecureTree(SecurityContext securityContext,\tString tree)", "securityContext is null.");
        }
        // The security guard processes the tree text for the given context. getSecureTree gives
        // the result as a String, while the load methods below take an RTMLDocument from the same
        // kind of guard.
        PjCServiceControllerTreeSecurity treeSecurityGuard = new PjCServiceControllerTreeSecurity(securityContext, tree);
        return treeSecurityGuard.getSecureTree();
    }

    /**
     * Passes the element query to the handler registered for the element's type,
     * either as a children request or as a page request.
     *
     * @param elementQuery  An element query holding the parameters required to
     *                      find the element in the repository.
     * @return  The handler's result, or null if the query or session is null.
     */
    public String locateElement(ISession aSession, ElementQuery elementQuery) throws PjCProcessException {
        Descriptor descriptor;
        IPjCHandler handler;

        // Both guards return null rather than throwing, so a null result can mean a missing
        // argument as well as a handler that answered null.
        if (elementQuery == null) {
            this.logger.severe("PJCServiceController", "locateElement(ISession aSession, ElementQuery elementQuery)",
                    "element query cannot be null.");
            return null;
        }
        if (aSession == null) {
            logger.severe("PJCServiceController", "locateElement(ISession aSession, ElementQuery elementQuery)",
                    "session cannot be null.");
            return null;
        }

        // A descriptor stored under the query's id is preferred. When none is found, a descriptor
        // is built from the query itself, without storing it here, so its type can still pick a
        // handler.
        descriptor = Descriptor.locateByID(elementQuery);
        if (descriptor == null) {
            descriptor = new Descriptor(elementQuery);
        }

        // An unknown type, or a type mapped to null, ends in PjCProcessException. A handler list
        // that can't be found throws earlier, from loadHandlerList.
        handler = getHandlerForType(descriptor.getType());
        if (handler == null) {
            String statement = "No handler defined for type: " + descriptor.getType();
            logger.severe("PJCServiceController:locateElement", statement, "Exiting method.");

            throw new PjCProcessException(statement);
        }

        // The request type picks one of the two handler entry points, and both receive the session
        // id rather than the session. Any exception from a handler is wrapped into
        // PjCProcessException carrying only its toString text.
        if (elementQuery.getRequestType().equals(ElementQuery.ACTION_CHILDREN)) {
            try {
                return handler.handleNodeRequest(descriptor, elementQuery, aSession.getId());
            }
            catch (Exception e) {
                String statement = "Unexpected error occured during handleNodeRequest call:\n" + e.toString();
                logger.severe("PJCServiceController:locateElement", statement, "Exiting method.");
                throw new PjCProcessException(statement);
            }
        }
        else if (elementQuery.getRequestType().equals(ElementQuery.ACTION_PAGE)) {
            try {
                return handler.handlePageRequest(descriptor, elementQuery, aSession.getId());
            }
            catch (Exception e) {
                String statement = "Unexpected error occured during handlePageRequest call:\n" + e.toString();
                logger.severe("PJCServiceController:locateElement", statement, "Exiting method.");
                throw new PjCProcessException(statement);
            }
        }
        else {
            // Any request type other than the two ElementQuery constants is refused with
            // PjCProcessException.
            String statement = "Unexpected Request type:" + elementQuery.getRequestType() + " no handler mechanism defined.";
            logger.severe("PJCServiceController:locateElement", statement, "Exiting method.");
            throw new PjCProcessException(statement);
        }
    }

    /**
     * Returns the handler for the specified element type.
     *
     * @param type  Element type the handler is to handle.
     */
    private IPjCHandler getHandlerForType(String type) throws PjCProcessException {
        // The list is loaded once. Later calls use the cached map even if the component
        // configuration changes.
        if (handlerList == null) {
            loadHandlerList();
        }

        // Hashtable.get returns null for a type with no entry, and locateElement turns that null
        // into an exception.
        return (IPjCHandler) handlerList.get(type);
    }

    /**
     * Loads the handler list from the pjc explorer component.
     */
    private void loadHandlerList() throws PjCProcessException {
        // Only the first component whose package name equals 'pjc', ignoring case, is consulted.
        // The loop breaks there even when that component's handler list is null, which then ends
        // in PjCProcessException without trying later components.
        Vector list = PxConfigManager.getInstance().getComponentListForSite("pjc");
        boolean found = false;

        for (int i=0; i < list.size(); i++) {
            IExplorerComponent comp = (IExplorerComponent)list.elementAt(i);

            if (comp.getPackageName().equalsIgnoreCase("pjc")) {

                // The cast requires the pjc component to be a PJCProjectExplorerComponent. Any
                // other class raises ClassCastException here.
                handlerList = ((PJCProjectExplorerComponent)comp).getHandlerList();
                if (handlerList != null) {
                    found = true;
                }
                break;
            }
        }

        if (!found) {
            throw new PjCProcessException("Can't locate handler list");
        }
    }

    /**
     * Looks up a property of the pjc explorer component.
     *
     * @return  The property value, or null if it is not set.
     */
    public static String getProperty(String property) throws PjCProcessException {
        // Unlike loadHandlerList, there is no break and no caching. Every call walks the whole
        // component list, and if several components match 'pjc', the last one's property map is
        // used.
        Vector list = PxConfigManager.getInstance().getComponentListForSite("pjc");
        boolean found = false;
        HashMap proplist = null;

        for (int i=0; i < list.size(); i++) {
            IExplorerComponent comp = (IExplorerComponent)list.elementAt(i);

            if (comp.getPackageName().equalsIgnoreCase("pjc")) {
                proplist = ((PJCProjectExplorerComponent)comp).getPropertyList();
            }
        }

        // A missing pjc component or a null property map throws. A map that exists but lacks the
        // key returns null instead.
        if (proplist == null) {
            throw new PjCProcessException("Can't locate property list");
        }

        return (String) proplist.get(property);
    }

    /*
     * Creates a new node and its descriptor from the values in the map, adds it under the
     * parent node and returns the parent node's xml.
     */
    public String addNodeToTree(SecurityContext sc,HashMap aMap) throws AddNodeException {
        this.logger.debug("PJCServiceController", "addNodeToTree", "Entering method.");
        // The map holds the form values under fixed keys. NODESTATUS 'public' selects the shared
        // tree and any other value selects the user's private tree. PARENTNODEID names the node to
        // add under, and NODETYPE and NODELABEL describe the new node.
        String nodeStatus = (String) aMap.get("NODESTATUS");
        String parentNodeId = (String) aMap.get("PARENTNODEID");
        RTMLDocument rtmlTree = null;

        if(nodeStatus.equals("public")) {
            rtmlTree = this.loadRTMLDocument(sc);
            this.logger.debug("PJCServiceController", "addNodeToTree", "Obtained the public rtml tree.");
        }
        else {
            rtmlTree = this.loadPrivateRTMLDocument(sc);
            this.logger.debug("PJCServiceController", "addNodeToTree", "Obtained the private rtml tree.");
        }
        // The parent's lock is released here and at every later exit, but the method never takes
        // it. It pairs with a prior checkNodeValidity(parentNodeId) call that set the lock.
        if (rtmlTree == null) {
            this.logger.severe("PJCServiceController", "addNodeToTree", "Rtml tree is null.");
            this.unlockNode(parentNodeId);
            throw new AddNodeException("RtmlTree is null");
        }

        // The new node's id is the id of a newly created resource.
        BigDecimal  descriptorId=null;
        AccessControlManager accessMgr=null;
        SecurityServices ssvc = SecurityServices.getInstance();
        Descriptor descriptor=null;
        try {
            descriptor = new Descriptor();
            // The resource name is the current time in milliseconds as text. The node's id comes
            // from the key the access manager returns, not from that name.
            String resourceName = String.valueOf(System.currentTimeMillis());
            Resource resource = new Resource(resourceName);
            accessMgr = ssvc.getAccessControlManager(ssvc.getWebsecCataPrincipal());
			// Every new resource is created directly under the project root resource, whatever the
			// node's depth in the RTML tree.
			ResourceKey resourceKey = accessMgr.createResource(ssvc.getProjectRootResource().getKey(), resource);
            descriptorId = resourceKey.getId();
            this.logger.debug("PJCServiceController", "addNodeToTree", "Resource created " + descriptorId);
            descriptor.setID(descriptorId.toString());
            // Descriptors created here get type 'soda', and the 'elementtype' property set below
            // repeats that value. Later lookups by descriptor_id also pass elementtype 'soda'.
            descriptor.setType("soda");
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "addNodeToTree", "Exception occured while creating descriptor " + e.getMessage());
            this.unlockNode(parentNodeId);
            throw new AddNodeException(e.getMessage());
        }
        String nodeId = descriptorId.toString();
        String nodeType = (String) aMap.get("NODETYPE");
        String nodeLabel = (String) aMap.get("NODELABEL");
        String urlImage = null;
        String linkurl = null;
        String templateName = null;
        String reportServer = null;
        String user = null;
        String passwd = null;
        String autogen = null;
        String sortflag = null;
        String displayframe = null;
        String dataSource = null;
        String[] icons = null;
        this.logger.debug("PJCServiceController", "addNodeToTree", "Setting node properties...");

		descriptor.setProperty("nodeType",nodeType);
		descriptor.setProperty("elementtype","soda");

        RTMLNode node = new RTMLNode();
        node.setID(nodeId);
        // 'ALL.PJC.showpage.*' is the default select action. The report branch replaces it with a
        // getpage action and adds an expand action, while other types keep it.
        node.setSelect("ALL.PJC.showpage.*");

        // A missing sortflag is stored as 'unchecked'. displayframe stays null when absent, and
        // that null later decides between seven and eight node properties.
        if((sortflag = (String) aMap.get("sortflag")) != null) { sortflag = sortflag.trim(); } else { sortflag = "unchecked"; }
        if((displayframe = (String) aMap.get("displayframe")) != null) { displayframe = displayframe.trim(); }
        descriptor.setProperty("SODA_SORT_FLAG", sortflag);

        // Link folders keep the escaped link URL in the descriptor and use the given image for
        // both icon slots. They fall back to Default.gif when the image is missing or empty after
        // trimming.
        if (nodeType.equals("linkedfolder")) {
            if((linkurl = (String) aMap.get("LINKURL")) != null) { linkurl = linkurl.trim(); }

			descriptor.setProperty("url",replaceWithEntities(linkurl));

            if((urlImage = (String) aMap.get("IMAGEURL")) != null) { urlImage = urlImage.trim(); }
    		if (urlImage != null && !urlImage.equals("")) {
    			icons = new String[2];
    			icons[0] = urlImage;
    			icons[1] = urlImage;
    		} else {
    			icons = new String[2];
    			icons[0] = "/projectconsole/pjc/Icons/Default.gif";
    			icons[1] = "/projectconsole/pjc/Icons/Default.gif";
    		}
            node.setSelect("ALL.PJC.showpage.*");
        } else if (nodeType.equals("report")) {
            if((linkurl = (String) aMap.get("LINKURL")) != null) { linkurl = linkurl.trim(); }
			descriptor.setProperty("url",replaceWithEntities(linkurl));
            if((urlImage = (String) aMap.get("IMAGEURL")) != null) { urlImage = urlImage.trim(); }
            if((templateName = (String) aMap.get("TEMPLATENAME")) != null) { templateName = templateName.trim(); }
            if((reportServer = (String) aMap.get("reportServer")) != null) { reportServer = reportServer.trim();
                descriptor.setProperty("soda_report_server", reportServer); }
            if((dataSource = (String) aMap.get("DATASOURCE")) != null) { dataSource = dataSource.trim();
                descriptor.setProperty("soda_data_source", dataSource); }
            if((user = (String) aMap.get("userid")) != null) { user = user.trim(); descriptor.setProperty("soda_username", user); }
            if((passwd = (String) aMap.get("passwd")) != null) { passwd = passwd.trim(); descriptor.setProperty("soda_password", passwd); }
            if((autogen = (String) aMap.get("autogen")) != null) { autogen = autogen.trim(); descriptor.setProperty("soda_report_autogenerate", autogen); }

    		if (urlImage != null && !urlImage.equals("")) {
    			icons = new String[2];
    			icons[0] = urlImage;
    			icons[1] = urlImage;
    		} else {
    			icons = new String[2];
    			icons[0] = "/projectconsole/pjc/Icons/DefaultLeaf.gif";
    			icons[1] = "/projectconsole/pjc/Icons/DefaultLeaf.gif";
    		}
            node.setSelect("ALL.PJC.getpage.*");
            node.setExpand("ALL.PJC.getchildren.*");
            // Everything from the first '.htm' onward is cut. For example, 'summary.html' has
            // '.htm' at index 7 and becomes 'summary', and 'a.htm.bak' becomes 'a'.
            if (templateName != null && !templateName.equals("")) {
                // strip off ".htm" if its present
                if( templateName.indexOf(".htm") >= 0 ) {
                    templateName = templateName.substring(0, templateName.indexOf(".htm"));
                }
                descriptor.setProperty("soda_template",templateName);
            }
        } else {
            // Any other node type, such as a plain folder, gets the default folder icon and no url
            // property in its descriptor.
            icons = new String[2];
            icons[0] = "/projectconsole/pjc/Icons/Default.gif";
            icons[1] = "/projectconsole/pjc/Icons/Default.gif";
        }
        this.logger.debug("PJCServiceController", "addNodeToTree", "Creating the node...");
        node.setIcons(icons);

        // Seven properties are always written. An eighth, displayframe, is added only when the map
        // supplied it.
        property props[]=null;
        if(displayframe==null)
            props = new property[7];
        else
            props = new property[8];
        props[0] = new property();
        props[0].name = "nodetype";
        props[0].value = nodeType;
        props[1] = new property();
        props[1].name = "nodestatus";
        props[1].value = nodeStatus;
        props[2] = new property();
        props[2].name = "descriptor_id";
        props[2].value = descriptorId.toString();
        props[3] = new property();
        props[3].name = "AssignNodeMenu";
        props[3].value = "pjc.getMenuID(top.node)";
        // Both a null link and the literal text 'null' become an empty url property, so the node
        // never carries the word null as its link.
        if(linkurl==null || linkurl.equals("null"))
            linkurl="";
        props[4] = new property();
        props[4].name = "url";
        props[4].value = replaceWithEntities(linkurl);
        props[5] = new property();
        props[5].name = "elementtype";
        props[5].value = "soda";
        props[6] = new property();
        props[6].name = "isLeafNode";
        // isLeafNode is 'false' only for reports, the one type given an expand action above. All
        // other types get 'true'.
        if(nodeType.equals("report"))
            props[6].value = "false";
        if(!nodeType.equals("report"))
            props[6].value = "true";
        if(displayframe!=null) {
            props[7] = new property();
            props[7].name = "displayframe";
            props[7].value = displayframe;
	}

        node.setProperties(props);
        node.setText(nodeLabel);
        RTMLNode parentNode=null;

        try {
            this.logger.debug("PJCServiceController", "addNodeToTree", "Persisting the descriptor");
            // The descriptor is stored before the parent is located and the tree is changed. A
            // failure from here on reports AddNodeException after the descriptor and the resource
            // have already been created.
            descriptor.persist();

            this.logger.debug("PJCServiceController", "addNodeToTree", "Locating the parent node " + parentNodeId);
            parentNode = rtmlTree.locateByID(parentNodeId);
            parentNode.addNode(node);

            this.logger.debug("PJCServiceController", "addNodeToTree", "Locating the parent descriptor...");
            ElementQuery elem=new ElementQuery();
            elem.setRequestProperty("descriptor_id",parentNodeId);
            elem.setRequestProperty("elementtype","soda");
            // The parent's own descriptor decides the ordering. Only the exact value 'checked'
            // triggers a sort, and null, empty or the text 'null' count as 'unchecked'. A flag of
            // 'Checked' does not sort, because equals is case sensitive.
            Descriptor srcdesc = Descriptor.locateByID(elem);
            String psortflag = srcdesc.getProperty("SODA_SORT_FLAG");
            if(psortflag==null || psortflag.equals("") || psortflag.equals("null"))
                    psortflag = "unchecked";
            if(psortflag.equals("checked")) {
                this.logger.debug("PJCServiceController", "addNodeToTree", "Sorting children");
                parentNode.sortChildren();
            }
            // store the current rtml tree and unlock the node
            this.logger.debug("PJCServiceController", "addNodeToTree", "Persisting the tree...");
            // The whole tree text is written back, not just the new node. The public tree goes
            // through storeTree, and a private tree is stored under login plus '_rtml'; for
            // example, login 'admin' gives key 'admin_rtml'.
            if(nodeStatus.equals("public"))
                this.dbi.storeTree(rtmlTree.toString(false));
            else
                this.dbi.storeUserTree(rtmlTree.toString(false),(sc.getPrincipal().getLogin()+"_rtml"));
            this.logger.debug("PJCServiceController", "addNodeToTree", "Unlocking the node..");
            // The lock is released right after the store and before access rights are added.
            // Another user can therefore edit the parent while the new node's rights are still
            // being granted.
            this.unlockNode(parentNodeId);

            this.logger.debug("PJCServiceController", "addNodeToTree", "Adding additional security...");
            // USERMAP and GROUPMAP hold ids as strings, and each becomes a BigDecimal key, e.g.
            // '42' becomes PersonKey(42). Users are added within the PJC user group, and both
            // kinds get rights 'crud' with state 'active'. A non-numeric id throws
            // NumberFormatException, which is reported as AddNodeException.
            ArrayList users = (ArrayList) aMap.get("USERMAP");
            ArrayList groups = (ArrayList) aMap.get("GROUPMAP");
            if(users!=null) {
                for(int i=0;i<users.size();i++) {
                    BigDecimal id = new BigDecimal((String)users.get(i));
    			    accessMgr.addPrincipalToResource(new ResourceKey(descriptorId), new PersonKey(id),(ssvc.getPJCUserGroup()).getKey(), "crud", "active");
                }
            }
            if(groups!=null) {
                for(int i=0;i<groups.size();i++) {
                    BigDecimal id = new BigDecimal((String)groups.get(i));
                    accessMgr.addGroupToResource(new ResourceKey(descriptorId), new GroupKey(id), "crud", "active");
                }
            }
            // without explicit users or groups the node inherits the parent's access list
            if((users==null || users.size()==0) && (groups==null || groups.size()==0)) {
                // The parent's resource id equals its node id, so parentNodeId parses straight
                // into the ResourceKey. An entry whose person key has an id above zero is granted
                // as a person, and any other entry as its group. For example, an entry with person
                // id 0 and group 7 is copied as group 7.
                Enumeration szEnum = accessMgr.getAclList(new ResourceKey(new BigDecimal(parentNodeId)));
                while (szEnum.hasMoreElements()) {
                    CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
                    GroupKey grpId = acl.getGroupKey();
			        PersonKey userId = acl.getPersonKey();
			    this.logger.debug("PJCServiceController","addNodeToTree","Group id is " + grpId + " and user id is " + userId);
			        if(userId!=null && userId.getId().intValue()>0)  {
			            accessMgr.addPrincipalToResource(new ResourceKey(descriptorId), userId,(ssvc.getPJCUserGroup()).getKey(), "crud", "active");
			        } else {
				        accessMgr.addGroupToResource(new ResourceKey(descriptorId), grpId, "crud", "active");
				    }
                }
            }
        }
        catch(NullPointerException ne) {
            // Both failure handlers release the parent's lock before rethrowing as
            // AddNodeException. When the failure came after the tree was stored, this repeats the
            // earlier unlock, and setting the lock to false twice leaves the same state.
            this.logger.severe("PJCServiceController", "addNodeToTree", "Nullpointer exception occured while adding a node to tree");
            this.unlockNode(parentNodeId);
            throw new AddNodeException("Nullpointer exception occured while adding a node to tree");
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "addNodeToTree", "Exception while adding node "+e.getMessage());
            this.unlockNode(parentNodeId);
            throw new AddNodeException(e.getMessage());
        }
        this.logger.debug("PJCServiceController", "addNodeToTree", "Exiting method.");
            // The parent node's text, produced by toString(false), is returned with the new child
            // in place among its children.
            return parentNode.toString(false);
    }

    /**
     * Method checkNodeValidity  Checks whether node can be modified or
     *                           not based on locks, and locks it if so.
     */
    public synchronized boolean checkNodeValidity(String nodeId) {
        this.logger.debug("PJCServiceController", "checkValidity", "Entering method.");
        // The test and the set run under this instance's monitor, so two callers can't both see
        // the lock free and both take it. The result is true only when this call set the lock.
        // False means the lock was already held or the database call failed.
        boolean retVal;

        try {
            retVal = this.dbi.getLock(nodeId);
            if(retVal == true) {
                return false;
            } else {
                this.dbi.setLock(nodeId,true);
            }
        this.logger.debug("PJCServiceController", "checkValidity", "Exitting method.");
            return true;
        }
        catch(Exception e) {
		this.logger.debug("PJCServiceController", "checkValidity", "Exitting method.");
            this.logger.severe("PJCServiceController", "checkValidity", "Exception occured while checking node validity. ERROR: " + e.getMessage());
            return false;
        }
    }

    /**
     * Collects the ids of all descendants of the node.
     */
    protected void getChildNodes(RTMLNode node, ArrayList childnodes) {
            // Walks the subtree depth first and appends ids in pre-order after whatever the list
            // already holds. For example, A with children B (whose child is C) and D adds B, C, D.
            // The starting node's own id is not added.
            nodeChildren children = node.getChildren();
            Iterator ior = children.iterate();
            while(ior.hasNext()) {
                RTMLNode childnode = (RTMLNode)ior.next();
                childnodes.add(childnode.getID());
                getChildNodes(childnode,childnodes);
            }
    }

    /**
     * Method checkNodeValidity  Checks whether node can be modified or
     *                           not based on locks.
     *                           inherit = true means recursively check for all
     *                           children of the node in that lineage.
     */
    public synchronized boolean checkNodeValidity(RTMLNode node, boolean inherit) {
        this.logger.debug("PJCServiceController","checkNodeValidity(RTMLNode node, boolean inherit)", "Entering method.");
        // The node's id comes first, followed by every descendant id when inherit is true. The
        // whole list is locked in one dbi.setLock call, whose boolean is returned as is. A null
        // node throws NullPointerException at getID and yields false.
        ArrayList locknodes = new ArrayList();
        try {
            String nodeId = node.getID();
            locknodes.add(nodeId);
            if(inherit)
                getChildNodes(node,locknodes);
            return this.dbi.setLock(locknodes,true);
        }
        catch(NullPointerException ne) {
            this.logger.severe("PJCServiceController", "checkNodeValidity(RTMLNode node, boolean inherit)", "NullPointerException occured while checking node validity. ");
            return false;
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "checkNodeValidity(RTMLNode node, boolean inherit)", "Exception occured while checking node validity. ERROR: " + e.getMessage());
            return false;
        }
    }

    /**
     * Utility method to prevent copy/paste into source node
     *
     */
    protected boolean isDestinationWithinSourceTree(RTMLNode srcNode, RTMLNode destNode) {
        // Collects every descendant id of the source and scans them for the destination's id, so
        // the cost grows with the size of the source subtree. Only descendants are compared; the
        // source's own id is not in the list.
        ArrayList srcChildren = new ArrayList();
        Iterator itr;
        String srcNodeID = null;
        String destNodeID = null;
        boolean isWithin=false;

        getChildNodes(srcNode,srcChildren);
        destNodeID = destNode.getID();

        for(itr=srcChildren.iterator(); itr.hasNext();) {
            String childNodeID=(String)itr.next();
            if( childNodeID.equals(destNodeID)) {
                isWithin=true;
                break;
            }
        }
    return isWithin;
    }

    /**
     * Copies a dynamically generated node, read from the generated rtml file of its
     * parent descriptor, under the given parent node.
     */
    protected String copyDynamicNode(String srcNodeId, String destNodeStatus, AccessControlManager accessMgr, RTMLNode parent,
                                     RTMLDocument destTree, SecurityContext sc) {
        this.logger.debug("PJCServiceController", "copyDynamicNode", "Entering method.");
        // Called by copyNode when the source id is not found in the source tree. The node is read
        // instead from the generated RTML file of the descriptor named by the source descriptor's
        // soda_parent_descriptorid property.
        Descriptor parentDescriptor=null;
        Descriptor srcd=null;
        try {
                this.logger.debug("PJCServiceController", "copyDynamicNode", "Locating the src descriptor...");
                ElementQuery elem=new ElementQuery();
                elem.setRequestProperty("descriptor_id",srcNodeId);
                elem.setRequestProperty("elementtype","soda");
                srcd = Descriptor.locateByID(elem);
                String parentDescId = srcd.getProperty("soda_parent_descriptorid");
                parentDescriptor = Descriptor.locateByID(parentDescId);
        } catch (Exception e2) {
		// Lookup failures become PasteNodeException. Because this method has no throws clause,
		// PasteNodeException must be an unchecked exception.
		this.logger.severe("PJCServiceController","copyDynamicNode", "Descriptor Data Corrupt could not locate a valid descriptor given and ID");
                throw new PasteNodeException(e2.getMessage());
            }
        if(parentDescriptor == null){
            this.logger.severe("PJCServiceController","copyDynamicNode", "Descriptor Data Corrupt could not locate a valid descriptor given and ID.");
                throw new PasteNodeException("Could not locate the parent descriptor for " + srcNodeId);
        }
        // The path is the document directory, then '/generated/soda', then the located path, then
        // '.rtml'. For example, located path '/p/q' with document directory '/docs' gives
        // '/docs/generated/soda/p/q.rtml'.
        String fileLocation = fileLocator.testFileLocation(parentDescriptor).getPath();
        fileLocation = WPFMain.getInstance().getDocDir()+"/generated/soda"+fileLocation+".rtml";
        String fileContent = fileSystemService.getFile(fileLocation);
        // secure the tree
        PjCServiceControllerTreeSecurity treeSecurityGuard = new PjCServiceControllerTreeSecurity(sc, fileContent);
        // Only the top-level children of the secured file are searched. The loop stops at the
        // first child whose id equals the source id.
        RTMLDocument srcNodeDoc = treeSecurityGuard.getRTMLTreeDocument();
        Iterator ior = srcNodeDoc.getChildren().iterate();
        RTMLNode dnode = null;
            if(ior!=null) {
                while(ior.hasNext()) {
                    dnode = (RTMLNode)ior.next();
                    if((dnode.getID()).equals(srcNodeId))
                        break;
                }
            }

        SecurityServices ssvc = SecurityServices.getInstance();
        ResourceKey resourceKey;
        BigDecimal descriptorId=null;

        try {
            // As in addNodeToTree, a new resource under the project root supplies the id for both
            // the copied node and its descriptor.
            String resourceName = String.valueOf(System.currentTimeMillis());
            Resource resource = new Resource(resourceName);
            resourceKey = accessMgr.createResource(ssvc.getProjectRootResource().getKey(), resource);
            descriptorId = resourceKey.getId();
            this.logger.debug("PJCServiceController", "copyDynamicNode", "Resource created " + descriptorId);
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "copyDynamicNode", "Exception occured while creating descriptor " + e.getMessage());
            throw new PasteNodeException(e.getMessage());
        }

        this.logger.debug("PJCServiceController", "copyDynamicNode", "Copying srcnode to destination");
        // Display attributes are copied one by one. Children are not copied, so a dynamic node is
        // pasted without descendants.
        RTMLNode destNode = new RTMLNode();
        destNode.setID(descriptorId.toString());
        destNode.setText(dnode.getText());

        destNode.setIcons(dnode.getIcons());
        destNode.setExpand(dnode.getExpand());
        destNode.setDynamicExpand(dnode.getDynamicExpand());
        destNode.setExpansionState(dnode.getExpansionState());
        destNode.setMenus(dnode.getMenus());
        destNode.setOpen(dnode.getOpen());
        destNode.setPopupID(dnode.getPopupID());
        destNode.setSelect(dnode.getSelect());
        destNode.setToolTip(dnode.getToolTip());

        this.logger.debug("PJCServiceController", "copyDynamicNode", "Copying srcnode node properties to dest node.");
        // Property values are copied as they are except for two. descriptor_id takes the new id
        // and nodestatus takes the destination status, so the copy points at its own descriptor
        // and records the tree it now lives in.
        property srcProps[] = dnode.getProperties();
        int length = srcProps.length;
        property props[] = new property[length];
        for(int i = 0; i < length; i++) {
            props[i] = new property();
            props[i].name = srcProps[i].name;
            if(props[i].name.equals("descriptor_id"))
                props[i].value = descriptorId.toString();
            else if(props[i].name.equals("nodestatus"))
                props[i].value = destNodeStatus;
            else if(props[i].name.equals("url"))
                props[i].value = srcProps[i].value;
            else
                props[i].value = srcProps[i].value;
        }

        destNode.setProperties(props);

        try {
            this.logger.debug("PJCServiceController", "copyDynamicNode", "Creating the new descriptor from src descriptor");
            // DescriptorManagement.newDescriptor derives the new descriptor from the source
            // descriptor. It then gets the new id and type 'soda' before it is stored.
            Descriptor descriptor = DescriptorManagement.newDescriptor(srcd,null);
            descriptor.setID(descriptorId.toString());
            descriptor.setType("soda");
            this.logger.debug("PJCServiceController", "copyDynamicNode", "Persisting the new descriptor");
            descriptor.persist();

            this.logger.debug("PJCServiceController", "copyDynamicNode", "Adding the dest node to parent");
            // The copy is added before the parent's sort flag is read, so a 'checked' parent sorts
            // with the copy already among its children.
            parent.addNode(destNode);

            this.logger.debug("PJCServiceController", "copyDynamicNode", "Locating the parent dest descriptor...");
            ElementQuery pelem=new ElementQuery();
            pelem.setRequestProperty("descriptor_id",parent.getID());
            pelem.setRequestProperty("elementtype","soda");
            Descriptor pdesc = Descriptor.locateByID(pelem);
            String psortflag = pdesc.getProperty("SODA_SORT_FLAG");
            if(psortflag==null || psortflag.equals("") || psortflag.equals("null"))
                    psortflag = "unchecked";
            if(psortflag.equals("checked")) {
                this.logger.debug("PJCServiceController", "copyDynamicNode", "Sorting the dest node children..");
                parent.sortChildren();
               }

            this.logger.debug("PJCServiceController", "copyDynamicNode", "Storing the rtml tree..");
            // Only the tree holding the destination is written. The generated source file is only
            // read.
            if(destNodeStatus.equals("public")) {
                String tre = destTree.toString(false);
                this.logger.debug("PJCServiceController", "copyDynamicNode:Tree to be stored:", tre);
                this.dbi.storeTree(tre);
            }
            else
                this.dbi.storeUserTree(destTree.toString(false),(sc.getPrincipal().getLogin()+"_rtml"));

            this.logger.debug("PJCServiceController", "copyDynamicNode", "Unlocking the src and dest nodes..");
            // Only the destination parent is unlocked, since copyNode locks nothing else for a
            // dynamic source. Access rights are then copied from the source resource: person
            // entries with an id above zero as persons in the PJC user group, all others as
            // groups.
            this.unlockNode(parent.getID());
            this.logger.debug("PJCServiceController", "copyDynamicNode", "Applying initial security..");

            // apply initial security
            Enumeration szEnum = accessMgr.getAclList(new ResourceKey(new BigDecimal(srcNodeId)));
            while (szEnum.hasMoreElements()) {
                CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
                GroupKey grpId = acl.getGroupKey();
                PersonKey userId = acl.getPersonKey();
                this.logger.debug("PJCServiceController", "copyDynamicNode", "Group id is " + grpId + " and user id is " + userId);
                if(userId!=null && userId.getId().intValue()>0) {
                    accessMgr.addPrincipalToResource(new ResourceKey(descriptorId), userId, (ssvc.getPJCUserGroup()).getKey(), "crud", "active");
                } else {
                    accessMgr.addGroupToResource(new ResourceKey(descriptorId), grpId, "crud", "active");
                }
            }
            }
            catch(NullPointerException ne) {
                // Failures here are raised as PasteNodeException. The destination parent's lock is
                // left to copyNode, whose handlers around this call release destNodeId.
                this.logger.severe("PJCServiceController", "copyDynamicNode", "Nullpointer exception occured while copying a node.");
            throw new PasteNodeException("Nullpointer exception occured while copying a node.");

        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "copyDynamicNode", "Exception occured while copying a node. ERROR: " + e.getMessage());
            throw new PasteNodeException(e.getMessage());
        }
        // Returns the destination parent's text with the copy in place, the same result shape as
        // copyNode.
        String nodeXml = parent.toString(false);
        this.logger.debug("PJCServiceController", "copyDynamicNode", "Copied src node branch.");
        this.logger.debug("PJCServiceController", "copyDynamicNode", "Exiting method.");
        return nodeXml;
    }

    /*
    * Copies the source node, its children and their descriptors under the destination node
    * and returns the destination node's xml.
    */
    public String copyNode(SecurityContext sc, String srcNodeId, String destNodeId, String srcNodeStatus, String destNodeStatus) throws PasteNodeException {
        this.logger.debug("PJCServiceController", "copyNode", "Entering method.");
        // The two statuses pick the source and destination trees. When the statuses match, one
        // loaded document serves both, so a single store carries the change. When they differ,
        // both documents are loaded and only the destination one is written later.
        BigDecimal  descriptorId=null;

        RTMLDocument destTree = null;
        RTMLDocument srcTree = null;

        if(srcNodeStatus.equals("public")) {
            srcTree = this.loadRTMLDocument(sc);
            if(destNodeStatus.equals("private"))
                destTree = this.loadPrivateRTMLDocument(sc);
            else
                destTree = srcTree;
        }
        else {
            srcTree = this.loadPrivateRTMLDocument(sc);
            if(destNodeStatus.equals("public"))
                destTree = this.loadRTMLDocument(sc);
            else
                destTree = srcTree;
        }

        if (srcTree == null) {
            this.logger.severe("PJCServiceController", "copyNode", "Src Rtml tree is null.");
        }
        if (destTree == null) {
            this.logger.severe("PJCServiceController", "copyNode", "Dest Rtml tree is null.");
        }

        this.logger.debug("PJCServiceController", "copyNode", "Locating the source node and the parent node of the destination node.");
		// The destination id names the node that will become the copy's parent. A source id that
		// isn't found in the source tree leads to copyDynamicNode further down.
		RTMLNode srcNode = srcTree.locateByID(srcNodeId);
		RTMLNode parent = destTree.locateByID(destNodeId);

		//prevent copying of node within itself
		if( srcNode != null)
		{
		    // Check if Destination is in subtree of Source
		    boolean isDestInSrcSubTree = isDestinationWithinSourceTree(srcNode,parent);
		    // This check runs before any lock is taken, so refusing the paste here leaves no lock
		    // to undo.
		    if( isDestInSrcSubTree )
            {
            	this.logger.debug( "PJCServiceController","copyNode", "Attempting to copy node within itself");
		        throw new PasteNodeException("Attempting to copy node within itself");
		    }
		}

    	// Locks are taken in this order: the destination parent first, then the source subtree.
    	// Each later failure releases what was taken so far; for example, a busy source releases
    	// destNodeId before throwing.
    	if (!this.checkNodeValidity(parent.getID())) {
        	this.logger.severe("PJCServiceController", "copyNode", "Node is in use.");
        	throw new PasteNodeException("Access denied. Destination Node is in Use.");
    	}
		RTMLNode destNode = new RTMLNode();

        SecurityServices ssvc = SecurityServices.getInstance();
        AccessControlManager accessMgr = null;

        try {
            // The manager is obtained for ssvc.getWebsecCataPrincipal(), not for the caller's
            // context. sc only decides which trees are loaded and the key of the private tree.
            accessMgr = ssvc.getAccessControlManager(ssvc.getWebsecCataPrincipal());
        } catch (Exception expExcp) {
		this.unlockNode(destNodeId);
            throw new PasteNodeException(expExcp.getMessage());
        }

        // if the srcNode is a dynamically generated node then skip some code
        if(srcNode == null) {
            try {
                // copyDynamicNode raises PasteNodeException or NullPointerException on failure.
                // Either way the handlers here release the destination lock before rethrowing.
                return copyDynamicNode(srcNodeId, destNodeStatus, accessMgr, parent, destTree, sc);
            }
            catch(NullPointerException ne) {
                this.unlockNode(destNodeId);
                throw new PasteNodeException("Null pointer exception occured while copying the dynamic src node.");
            }
            catch (PasteNodeException pe) {
                this.unlockNode(destNodeId);
                throw pe;
            }
        }

        // For a static source, the whole subtree is locked so none of its nodes can change while
        // it is being copied. If any node is busy, the paste is refused and the destination lock
        // is released.
        if (!this.checkNodeValidity(srcNode, true)) {
            this.unlockNode(destNodeId);
            this.logger.severe("PJCServiceController", "copyNode", "Node is in use.");
            throw new PasteNodeException("Access denied. Source Node is in Use.");
        }

        // Unlike the children in addChildren, this single resource creation is not retried. A
        // failure releases both locks and ends the paste.
        try {
            String resourceName = String.valueOf(System.currentTimeMillis());
            Resource resource = new Resource(resourceName);
			ResourceKey resourceKey = accessMgr.createResource(ssvc.getProjectRootResource().getKey(), resource);
            descriptorId = resourceKey.getId();
            this.logger.debug("PJCServiceController", "copyNode", "Resource created " + descriptorId);
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "copyNode", "Exception occured while creating descriptor " + e.getMessage());
            this.unlockNode(destNodeId);
            this.unlockNode(srcNode,true);
            throw new PasteNodeException(e.getMessage());
        }

        this.logger.debug("PJCServiceController", "copyNode", "Copying srcnode to destination");
        destNode.setID(descriptorId.toString());
        destNode.setText(srcNode.getText());
        destNode.setIcons(srcNode.getIcons());
        destNode.setExpand(srcNode.getExpand());
        destNode.setDynamicExpand(srcNode.getDynamicExpand());
        destNode.setExpansionState(srcNode.getExpansionState());
        destNode.setMenus(srcNode.getMenus());
        destNode.setOpen(srcNode.getOpen());
        destNode.setPopupID(srcNode.getPopupID());
        destNode.setSelect(srcNode.getSelect());
        destNode.setToolTip(srcNode.getToolTip());

        this.logger.debug("PJCServiceController", "copyNode", "Copying srcnode node children to destination.");
        // Children are copied first, each with its own new resource, descriptor and access list.
        // The finished child list is attached to destNode before destNode itself is added to the
        // tree.
        this.addChildren(destNode, srcNode,accessMgr,destNodeStatus);

        this.logger.debug("PJCServiceController", "copyNode", "Copying srcnode node properties to dest node.");
        // Same property rewrite as for a dynamic copy: descriptor_id becomes the new id,
        // nodestatus becomes the destination status, and every other value is copied unchanged.
        property srcProps[] = srcNode.getProperties();
        int length = srcProps.length;
        property props[] = new property[length];
        for(int i = 0; i < length; i++) {
            props[i] = new property();
            props[i].name = srcProps[i].name;
            if(props[i].name.equals("descriptor_id"))
                props[i].value = descriptorId.toString();
            else if(props[i].name.equals("nodestatus"))
                props[i].value = destNodeStatus;
            else
                props[i].value = srcProps[i].value;
        }
        destNode.setProperties(props);

        try {
            this.logger.debug("PJCServiceController", "copyNode", "Locating the src descriptor...");
            ElementQuery elem=new ElementQuery();
            elem.setRequestProperty("descriptor_id",srcNodeId);
            elem.setRequestProperty("elementtype","soda");
            Descriptor srcdesc = Descriptor.locateByID(elem);

            this.logger.debug("PJCServiceController", "copyNode", "Creating the new descriptor from src descriptor");
            Descriptor descriptor = DescriptorManagement.newDescriptor(srcdesc,null);
            descriptor.setID(descriptorId.toString());
            descriptor.setType("soda");
            this.logger.debug("PJCServiceController", "copyNode", "Persisting the new descriptor");
            descriptor.persist();

            this.logger.debug("PJCServiceController", "copyNode", "Adding the dest node to parent");
            parent.addNode(destNode);

            this.logger.debug("PJCServiceController", "copyNode", "Locating the parent dest descriptor...");
            ElementQuery pelem=new ElementQuery();
            pelem.setRequestProperty("descriptor_id",destNodeId);
            pelem.setRequestProperty("elementtype","soda");
            // The parent descriptor is found by destNodeId, which is the same id as
            // parent.getID(). Its SODA_SORT_FLAG decides whether the parent's children are sorted
            // after the add.
            Descriptor pdesc = Descriptor.locateByID(pelem);
            String psortflag = pdesc.getProperty("SODA_SORT_FLAG");
            if(psortflag==null || psortflag.equals("") || psortflag.equals("null"))
                psortflag = "unchecked";
            if(psortflag.equals("checked")) {
                this.logger.debug("PJCServiceController", "copyNode", "Sorting the dest node children..");
                parent.sortChildren();
            }
            this.logger.debug("PJCServiceController", "copyNode", "Storing the rtml tree..");
            // Only the destination document is stored. When source and destination share a status,
            // that document also holds the source branch, which is left unchanged by the copy.
            if(destNodeStatus.equals("public"))
                this.dbi.storeTree(destTree.toString(false));
            else
                this.dbi.storeUserTree(destTree.toString(false),(sc.getPrincipal().getLogin()+"_rtml"));

            this.logger.debug("PJCServiceController", "copyNode", "Unlocking the src and dest nodes..");
            // Locks are released after the store and before access rights are copied. A failure
            // while copying rights therefore runs both unlocks a second time in the handlers
            // below.
            this.unlockNode(destNodeId);
            this.unlockNode(srcNode,true);
            this.logger.debug("PJCServiceController", "copyNode", "Applying initial security..");

            // apply initial security
            Enumeration szEnum = accessMgr.getAclList(new ResourceKey(new BigDecimal(srcNodeId)));
		    // Entries are copied from the source node's resource to the new one. A person key with
		    // an id above zero is added as a person in the PJC user group, and any other entry as
		    // its group.
		    while (szEnum.hasMoreElements()) {
			    CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
			    GroupKey grpId = acl.getGroupKey();
			    PersonKey userId = acl.getPersonKey();
			    this.logger.debug("PJCServiceController","copyNode","Group id is " + grpId + " and user id is " + userId);
			    if(userId!=null && userId.getId().intValue()>0)  {
				    accessMgr.addPrincipalToResource(new ResourceKey(descriptorId), userId,(ssvc.getPJCUserGroup()).getKey(), "crud", "active");
			    } else {
				    accessMgr.addGroupToResource(new ResourceKey(descriptorId), grpId, "crud", "active");
			    }
		    }

        }
        catch(NullPointerException ne) {
            this.unlockNode(destNodeId);
            this.unlockNode(srcNode,true);
            this.logger.severe("PJCServiceController", "copyNode", "Nullpointer exception occured while copying a node.");
            throw new PasteNodeException("Nullpointer exception occured while copying a node.");
        }
        catch(Exception e) {
            this.unlockNode(destNodeId);
            this.unlockNode(srcNode,true);
            this.logger.severe("PJCServiceController", "copyNode", "Exception occured while copying a node. ERROR: " + e.getMessage());
            throw new PasteNodeException(e.getMessage());
        }
        String nodeXml = parent.toString(false);
        this.logger.debug("PJCServiceController", "copyNode", "Copied src node branch.");
        this.logger.debug("PJCServiceController", "copyNode", "Exiting method.");
        return nodeXml;
    }

    /**
     * Recursively copies the children of srcNode, with new resources and descriptors,
     * as the children of destNode.
     */
    protected void addChildren(RTMLNode destNode, RTMLNode srcNode, AccessControlManager accessMgr,
                               String destNodeStatus) throws PasteNodeException {
        this.logger.debug("PJCServiceController", "addChildren", "Entering method.");
        // Builds a fresh child list instead of adding to destNode, then puts it in place with
        // setChildren once every child is done. Each copy also gets setParent(destNode), so parent
        // links point into the new branch.
        nodeChildren children = srcNode.getChildren();
            Iterator ior = children.iterate();
            SecurityServices ssvc = SecurityServices.getInstance();
            nodeChildren newchildren = new nodeChildren();
        try {
            while(ior.hasNext()) {
                RTMLNode child = (RTMLNode)ior.next();
                BigDecimal  descriptorId=null;

                // resource names are time based, so retry briefly on a failed creation
                boolean bValidID = false;
                // Up to ten attempts are made, with a 10 ms pause between them. Because names come
                // from the millisecond clock, the pause also gives each retry a new name. If all
                // ten fail, resourceKey stays null, getId throws, and the catch below turns that
                // into PasteNodeException.
                int iMaxTries = 10;
                ResourceKey  resourceKey = null;
                for(int iCnt = 0; (!bValidID) && (iCnt < iMaxTries); iCnt++) {
				    try {
						    String resourceName = String.valueOf(System.currentTimeMillis());
						    Resource resource = new Resource(resourceName);
								resourceKey = accessMgr.createResource(ssvc.getProjectRootResource().getKey(), resource);
								bValidID = true;
				    } catch (Exception ex) {
						    this.logger.debug("PJCServiceController","addChildren exception while creating resource: ",ex.getMessage());
						    try { Thread.sleep(10); } catch (Exception ex2) {}
				    }
				}
                descriptorId = resourceKey.getId();
                this.logger.debug("PJCServiceController", "addChildren", "Resource created " + descriptorId);

                this.logger.debug("PJCServiceController", "addChildren", "Adding child node to destnode.");
                RTMLNode destChildNode = new RTMLNode();
                destChildNode.setID(descriptorId.toString());
                destChildNode.setText(child.getText());
                destChildNode.setIcons(child.getIcons());
                destChildNode.setExpand(child.getExpand());
                destChildNode.setDynamicExpand(child.getDynamicExpand());
                destChildNode.setExpansionState(child.getExpansionState());
                destChildNode.setMenus(child.getMenus());
                destChildNode.setOpen(child.getOpen());
                destChildNode.setPopupID(child.getPopupID());
                destChildNode.setSelect(child.getSelect());
                destChildNode.setToolTip(child.getToolTip());
                destChildNode.setParent(destNode);

                this.logger.debug("PJCServiceController", "addChildren", "Copying src child properties to dest child.");
                property srcProps[] = child.getProperties();
                int length = srcProps.length;
                property props[] = new property[length];
                for(int i = 0; i < length; i++) {
                    props[i] = new property();
                    props[i].name = srcProps[i].name;
                    if(props[i].name.equals("descriptor_id"))
                        props[i].value = descriptorId.toString();
                    else if(props[i].name.equals("nodestatus"))
                        props[i].value = destNodeStatus;
                    else
                        props[i].value = srcProps[i].value;
                }
                destChildNode.setProperties(props);

                // Recursing before the copy is inserted makes the copy depth first. A grandchild's
                // resource and descriptor are stored before its parent's descriptor is.
                this.addChildren(destChildNode,child,accessMgr,destNodeStatus);

				newchildren.insert(destChildNode);

                this.logger.debug("PJCServiceController", "addChildren", "Locating the src child descriptor");
                ElementQuery elem=new ElementQuery();
                elem.setRequestProperty("descriptor_id",child.getID());
                elem.setRequestProperty("elementtype","soda");
                // The source child's descriptor is looked up by the child's node id with
                // elementtype 'soda', because every node id is also its descriptor id.
                Descriptor srcdesc = Descriptor.locateByID(elem);

                this.logger.debug("PJCServiceController", "addChildren", "Creating the new descriptor from src child descriptor");
                Descriptor descriptor = DescriptorManagement.newDescriptor(srcdesc,null);
                descriptor.setID(descriptorId.toString());
                descriptor.setType("soda");
                this.logger.debug("PJCServiceController", "addChildren", "Persisting the new child descriptor");
                descriptor.persist();
                this.logger.debug("PJCServiceController", "addChildren", "Applying initial security of the child");
                // apply initial security
                Enumeration szEnum = accessMgr.getAclList(new ResourceKey(new BigDecimal(child.getID())));
		        // The new child gets the same access entries as its source child. The person or
		        // group choice uses the same id-above-zero test as elsewhere.
		        while (szEnum.hasMoreElements()) {
			        CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
			        GroupKey grpId = acl.getGroupKey();
			        PersonKey userId = acl.getPersonKey();
			        this.logger.debug("PJCServiceController","addChildren","Group id is " + grpId + " and user id is " + userId);
			        if(userId!=null && userId.getId().intValue()>0) {
				        accessMgr.addPrincipalToResource(new ResourceKey(descriptorId), userId,(ssvc.getPJCUserGroup()).getKey(), "crud", "active");
			        } else {
				        accessMgr.addGroupToResource(new ResourceKey(descriptorId), grpId, "crud", "active");
			        }
		    	}
            }
            this.logger.debug("PJCServiceController", "addChildren", "Setting the children of the dest node.");
		    // The whole new list replaces destNode's children in one step, after every child has
		    // its resource and descriptor.
		    destNode.setChildren(newchildren);
        }
        catch(NullPointerException ne) {
            // Any failure ends the whole copy with PasteNodeException. Resources and descriptors
            // already created for earlier children are not removed here.
            this.logger.severe("PJCServiceController", "addChildren", "NullPointerException while adding children.");
            throw new PasteNodeException("NullPointerException while adding children.");
            }
        catch(Exception e) {
        this.logger.severe("PJCServiceController", "addChildren", "Exception while adding children. ERROR: " + e.getMessage());
            throw new PasteNodeException(e.getMessage());
            }
        this.logger.debug("PJCServiceController", "addChildren", "Exitting method.");
    }

    /**
     * Deletes the node, its descendants and their attributes from the tree.
     */
    public boolean deleteNode(SecurityContext sc, String nodeId, String nodeStatus) throws DeleteNodeException {
        this.logger.debug("PJCServiceController", "deleteNode", "Entering method.");
        // nodeStatus picks the tree as in addNodeToTree: 'public' means the shared tree, and any
        // other value means the user's tree.
        RTMLDocument rtmlTree = null;
        RTMLNodeParent  parent = null;

        if(nodeStatus.equals("public"))
           rtmlTree = this.loadRTMLDocument(sc);
        else
           rtmlTree = this.loadPrivateRTMLDocument(sc);

        if (rtmlTree == null) {
            this.logger.severe("PJCServiceController", "deleteNode", "Rtml tree is null.");
            throw new DeleteNodeException("Rtml tree is null.");
        }
        RTMLNode node=null;
        try {
            this.logger.debug("PJCServiceController", "deleteNode", "Locating node "+nodeId+" in rtmlTree to delete the same.");
            node = rtmlTree.locateByID(nodeId);
            parent = node.getParent();
            this.logger.debug("PJCServiceController", "deleteNode", "Locking the parent.");
            // A top-level node has the document itself as its parent, which is not locked. In that
            // case only the node's subtree is locked.
            if(!(parent instanceof RTMLDocument)) {
                if (!this.checkNodeValidity(((RTMLNode)parent).getID())) {
                    this.logger.debug("PJCServiceController", "deleteNode", "Node is in use.");
                    throw new DeleteNodeException("Access denied. Parent node is in Use.");
                }
            }
            // Locks the node and all its descendants. On refusal, the parent lock taken just above
            // is released, so the call leaves none of its own locks behind.
            if (!this.checkNodeValidity(node, true)) {
                this.logger.severe("PJCServiceController", "deleteNode", "Node is in use.");
                if(!(parent instanceof RTMLDocument)) {
                    this.unlockNode(((RTMLNode)parent).getID());
                }
                throw new DeleteNodeException("Access denied. Node is in Use.");
            }
        }
        catch(NullPointerException ne) {
            this.logger.severe("PJCServiceController", "deleteNode", "NullPointerException occured while locking the nodes.");
            if(!(parent instanceof RTMLDocument)) {
                this.unlockNode(((RTMLNode)parent).getID());
            }
            throw new DeleteNodeException("NullPointerException occured while deleting the node.");
        }
        try {
        this.logger.debug("PJCServiceController", "deleteNode", "Deleting the children recursively.");
        // Descriptors, lock rows and resources are removed for the whole subtree before the node
        // leaves the tree. The subtree's locks are not released afterwards, because
        // deleteNodeAttributes deletes each node's lock row.
        this.deleteNodeAttributes(node);
        this.logger.debug("PJCServiceController", "deleteNode", "Deleting the node.");
        // removeFromParent changes only the loaded document. Others see the change once the tree
        // text is stored just below.
        rtmlTree.removeFromParent(node);
            this.logger.debug("PJCServiceController", "deleteNode", "Persisting the rtml tree.");
            if(nodeStatus.equals("public"))
                this.dbi.storeTree(rtmlTree.toString(false));
            else
                this.dbi.storeUserTree(rtmlTree.toString(false),(sc.getPrincipal().getLogin()+"_rtml"));

            this.logger.debug("PJCServiceController", "deleteNode", "Unlocking the parent node.");
            // Only the parent lock is released here, since the deleted subtree's lock rows no
            // longer exist.
            if(!(parent instanceof RTMLDocument)) {
                    this.unlockNode(((RTMLNode)parent).getID());
            }
        }
        catch(NullPointerException ne) {
            this.logger.severe("PJCServiceController", "deleteNode", "NullPointerException occured while deleting the node.");
            if(!(parent instanceof RTMLDocument))
                this.unlockNode(((RTMLNode)parent).getID());
            throw new DeleteNodeException("NullPointerException occured while deleting the node.");
        }
        catch(DeleteNodeException de) {
        // A DeleteNodeException from deleteNodeAttributes is caught separately, so it keeps its
        // own message while the parent is unlocked. The broad catch below would otherwise wrap it
        // again.
        this.logger.severe("PJCServiceController", "deleteNode", "Exception occured while deleting the node. ERROR: " + de.getMessage());
            if(!(parent instanceof RTMLDocument))
                this.unlockNode(((RTMLNode)parent).getID());
            throw de;
        }
        catch(Exception e) {
        this.logger.severe("PJCServiceController", "deleteNode", "Exception occured while deleting the node. ERROR: " + e.getMessage());
            if(!(parent instanceof RTMLDocument))
                this.unlockNode(((RTMLNode)parent).getID());
            throw new DeleteNodeException(e.getMessage());
        }
        this.logger.debug("PJCServiceController", "deleteNode", "Exiting method.");
        return true;
    }

    /*
	 * Delete the Attributes of the node and its children associated with it.
	 */
	protected void deleteNodeAttributes(RTMLNode node) throws DeleteNodeException {
		// Works top down. The node's descriptor, its lock row and its access-control resource go
		// first, then each child in turn. Nothing is rolled back, so a failure at one child leaves
		// the nodes handled before it deleted and raises DeleteNodeException.
		this.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Entering method.");
		try {
			this.logger.debug("PJCServiceController", "deleteNodeAttributes", "Locating the src descriptor");
			ElementQuery elem=new ElementQuery();
			elem.setRequestProperty("descriptor_id",node.getID());
			elem.setRequestProperty("elementtype","soda");
			Descriptor srcdesc = Descriptor.locateByID(elem);
			srcdesc.delete();

			this.logger.debug("DeleteNodeAttributes","deleteNodeAttributes","Deleting the managed content.");
			this.logger.debug("DeleteNodeAttributes","deleteNodeAttributes","Deleting the lock node.");
			// The lock row is deleted rather than cleared, which is why deleteNode does not unlock
			// the subtree afterwards.
			this.dbi.deleteLock(node.getID());

			SecurityServices ssvc = SecurityServices.getInstance();
			AccessControlManager aclMgr = SecurityServices.getInstance().getAccessControlManager(ssvc.getWebsecCataPrincipal());
			this.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Removing the resource ");
			// The resource key is the node id parsed as a BigDecimal. A non-numeric id fails here
			// with NumberFormatException, which is reported as DeleteNodeException.
			aclMgr.removeResource(new ResourceKey(new BigDecimal(node.getID())));

			this.logger.debug("PJCServiceController","deleteNodeAttributes","Getting the node children to delete them recursively ");
			nodeChildren children = node.getChildren();
			// A null child list is treated as having no children, which ends the recursion at that
			// node.
			if(children!=null) {
				Iterator ior = children.iterate();
			    	while(ior.hasNext()) {
					RTMLNode childnode = (RTMLNode)ior.next();
					deleteNodeAttributes(childnode);
			    	}
			}
		}
		catch(NullPointerException e) {
			this.logger.severe("DeleteNodeAttributes","deleteNodeAttributes","NullponterException occured while deleting the children recursively.");
			throw new DeleteNodeException("NullponterException occured while deleting the children recursively.");
	    	}
		catch(Exception e) {
			this.logger.severe("DeleteNodeAttributes","deleteNodeAttributes","Exception occured while deleting the children recursively. ERROR: " + e.getMessage());
			throw new DeleteNodeException(e.getMessage());
	    	}
		this.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Exitting method.");
	}

  	/**
  	 * A thread that removes a single node's descriptor, lock row and resource and announces the
  	 * removed descriptor, without touching the node's children. run does not throw a failure; it
  	 * stores the failure's message in status instead.
  	 */
  	private class DeleteNodeAttributes extends Thread {

        /**
         * The node whose attributes run removes, set only by the constructor.
         */
        private RTMLNode node=null;
        /**
         * Starts as 'OK', is replaced by the constructor's argument, and after run holds the error
         * message if the deletion failed.
         */
        private String status="OK";

        public DeleteNodeAttributes(RTMLNode _node,String _status) {
            this.node = _node;
            this.status = _status;
        }

	/*
	 * Delete the Attributes of the node and announce the deleted descriptor.
	 */
        protected void deleteNodeAttributes(RTMLNode node) throws DeleteNodeException {
		PJCServiceController.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Entering method.");
		try {
			PJCServiceController.logger.debug("PJCServiceController", "deleteNodeAttributes", "Locating the src descriptor");
			ElementQuery elem=new ElementQuery();
			elem.setRequestProperty("descriptor_id",node.getID());
			elem.setRequestProperty("elementtype","soda");
			Descriptor srcdesc = Descriptor.locateByID(elem);
			srcdesc.delete();
                        // Unlike the outer method, this one passes the deleted descriptor to the
                        // notification manager under 'PJC_VALUE_DESCRIPTOR_DELETED'. The notice is
                        // sent right after the delete and before the lock row and resource are
                        // removed.
                        ChangedContentContainer ccc = new ChangedContentContainer();
            ccc.setDescriptor(srcdesc);
                        PjCWebServiceNotificationManager.getInstance().valueChanged("PJC_VALUE_DESCRIPTOR_DELETED",ccc);

			PJCServiceController.logger.debug("DeleteNodeAttributes","deleteNodeAttributes","Deleting the managed content.");
			PJCServiceController.logger.debug("DeleteNodeAttributes","deleteNodeAttributes","Deleting the lock node.");
			PJCServiceController.dbi.deleteLock(node.getID());

			SecurityServices ssvc = SecurityServices.getInstance();
			AccessControlManager aclMgr = SecurityServices.getInstance().getAccessControlManager(ssvc.getWebsecCataPrincipal());
			PJCServiceController.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Removing the resource ");
			aclMgr.removeResource(new ResourceKey(new BigDecimal(node.getID())));
		}
		catch(NullPointerException e) {
			PJCServiceController.logger.severe("DeleteNodeAttributes","deleteNodeAttributes","NullponterException occured while deleting the children recursively.");
			throw new DeleteNodeException("NullponterException occured while deleting the children recursively.");
		}
		catch(Exception e) {
			PJCServiceController.logger.severe("DeleteNodeAttributes","deleteNodeAttributes","Exception occured while deleting the children recursively. ERROR: " + e.getMessage());
			throw new DeleteNodeException(e.getMessage());
		}
		PJCServiceController.logger.debug("DeleteNodeAttributes", "deleteNodeAttributes", "Exitting method.");
        }

		@Override
		public void run() {
			// deleteNodeAttributes wraps every exception into DeleteNodeException, so this catch
			// sees every failure of the deletion.
			try {
				this.deleteNodeAttributes(node);
			} catch (DeleteNodeException e) {
				this.status = e.getMessage();
			}
		}
	}

    /**
     * Reads the public project tree and returns it, secured for the given context,
     * as an RTMLDocument.
     */
    public RTMLDocument  loadRTMLDocument(SecurityContext securityContext)  {
        this.logger.debug("PJCServiceController", "loadRTMLDocument", "Entering method.");

        // The public tree is read for PJCConstants.DEFAULT_PROJECT_ID with artifact type and name
        // 'PROJECT', then run through the tree security for the given context. The edit methods
        // change this document and store it back whole.
        String tree = dbi.getProjectTree(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID), "PROJECT", "PROJECT"));
        PjCServiceControllerTreeSecurity treeSecurityGuard = new PjCServiceControllerTreeSecurity(securityContext, tree);
        this.logger.debug("PJCServiceController", "loadRTMLDocument", "Exitting method.");
        return treeSecurityGuard.getRTMLTreeDocument();
    }


    /**
     * Reads the user's private tree and returns it, secured for the given context,
     * as an RTMLDocument.
     */
    public RTMLDocument  loadPrivateRTMLDocument(SecurityContext securityContext)  {
        this.logger.debug("PJCServiceController", "loadPrivateRTMLDocument", "Entering method.");

        // Same project id as the public tree, but dbi.getUserTree also receives the security
        // context to pick the caller's private tree.
        String tree = dbi.getUserTree(securityContext, new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID), "PROJECT", "PROJECT"));
        PjCServiceControllerTreeSecurity treeSecurityGuard = new PjCServiceControllerTreeSecurity(securityContext, tree);
        this.logger.debug("PJCServiceController", "loadPrivateRTMLDocument", "Exitting method.");
        return treeSecurityGuard.getRTMLTreeDocument();
    }

    /**
     * Moves the source node under the destination node and returns the destination
     * node's xml.
     */
    public String moveNode(SecurityContext sc, String srcNodeId, String destNodeId, String srcNodeStatus, String destNodeStatus) throws PasteNodeException {
        this.logger.debug("PJCServiceController", "moveNode", "Entering method.");
        // The trees are chosen from the two statuses as in copyNode. Unlike copyNode, mixed
        // statuses here write both trees, because the node leaves one and enters the other.
        RTMLDocument srcTree = null;
        RTMLDocument destTree = null;
        if(srcNodeStatus.equals("public")) {
            srcTree = this.loadRTMLDocument(sc);
            if(destNodeStatus.equals("private"))
                destTree = this.loadPrivateRTMLDocument(sc);
            else
                destTree = srcTree;
        }
        else {
            srcTree = this.loadPrivateRTMLDocument(sc);
            if(destNodeStatus.equals("public"))
                destTree = this.loadRTMLDocument(sc);
            else
                destTree = srcTree;
        }

        if (srcTree == null) {
            this.logger.severe("PJCServiceController", "moveNode", "Src tree is null.");
        throw new PasteNodeException("Src tree is null.");
        }

        if (destTree == null) {
            this.logger.severe("PJCServiceController", "moveNode", "Dest tree is null.");
            throw new PasteNodeException("Dest tree is null.");
        }

        this.logger.debug("PJCServiceController", "moveNode", "Locating the src node.");
        // Unlike copyNode, the node object itself moves. It keeps its id, properties, descriptor
        // and resource, and its descendants move with it.
        RTMLNode srcNode    = srcTree.locateByID(srcNodeId);
        this.logger.debug("PJCServiceController", "moveNode", "Locating the dest node.");
        RTMLNode destParentNode  = destTree.locateByID(destNodeId);
        try {
            // The source subtree is locked before the destination parent. A busy destination
            // releases the source subtree before refusing, so either refusal leaves none of this
            // call's locks behind.
            if (!this.checkNodeValidity(srcNode, true)) {
                this.logger.severe("PJCServiceController", "moveNode", "Node is in use.");
                throw new PasteNodeException("Access denied. Node is in Use.");
            }
            if (!this.checkNodeValidity(destParentNode.getID())) {
                this.unlockNode(srcNode,true);
                this.logger.severe("PJCServiceController", "moveNode", "Node is in use.");
                throw new PasteNodeException("Access denied. Node is in Use.");
            }
            this.logger.debug("PJCServiceController", "moveNode", "Removing the src node from the parent.");
            // When both statuses match, srcTree and destTree are the same document, so the removal
            // and the add both happen in that one document.
            srcTree.removeFromParent(srcNode);
            this.logger.debug("PJCServiceController", "moveNode", "Adding the src node to the destnode.");
            destParentNode.addNode(srcNode);

            this.logger.debug("PJCServiceController", "moveNode", "Locating the dest parent descriptor");
        ElementQuery elem=new ElementQuery();
        elem.setRequestProperty("descriptor_id",destNodeId);
        elem.setRequestProperty("elementtype","soda");
        Descriptor pdesc = Descriptor.locateByID(elem);
        String psortflag = pdesc.getProperty("SODA_SORT_FLAG");
        if(psortflag==null || psortflag.equals("") || psortflag.equals("null"))
                psortflag = "unchecked";
        if(psortflag.equals("checked")) {
                this.logger.debug("PJCServiceController", "moveNode", "Sorting the children.");
            destParentNode.sortChildren();
        }
            // store the current rtml tree and unlock the node
            this.logger.debug("PJCServiceController", "moveNode", "Persisting the tree.");
            // Each affected tree is written once. For example, a public-to-private move stores the
            // public tree without the node and the user tree with it. A public-to-public move
            // stores only the shared tree, because both variables point to the same document.
            if(srcNodeStatus.equals("public")) {
                this.dbi.storeTree(srcTree.toString(false));
                if(destNodeStatus.equals("private"))
                    this.dbi.storeUserTree(destTree.toString(false), (sc.getPrincipal().getLogin()+"_rtml"));
            }
            else {
                this.dbi.storeUserTree(srcTree.toString(false), (sc.getPrincipal().getLogin()+"_rtml"));
                if(destNodeStatus.equals("public"))
                    this.dbi.storeTree(destTree.toString(false));
            }
            this.logger.debug("PJCServiceController", "moveNode", "Unlocking the src node and the dest node.");
            // The source subtree and the destination parent are released only after both stores
            // succeed.
            this.unlockNode(srcNode,true);
            this.unlockNode(destNodeId);
        }
        catch(PasteNodeException pe) {
            // refused before anything was locked, or after the own locks were released
            throw pe;
        }
        catch(NullPointerException ne) {
            // A null destParentNode fails at getID after the source subtree has been locked. This
            // handler releases that lock as well as the destination id.
            this.unlockNode(srcNode,true);
            this.unlockNode(destNodeId);
            this.logger.severe("PJCServiceController", "moveNode", "NullPointerException occured while unlocking the src node and the dest node.");
            throw new PasteNodeException("NullPointerException occured while unlocking the src node and the dest node.");
        }
        catch(Exception e) {
            this.logger.debug("PJCServiceController", "moveNode", "Exception occured while unlocking the src node and the dest node. ERROR: " + e.getMessage());
            this.unlockNode(srcNode,true);
            this.unlockNode(destNodeId);
            throw new PasteNodeException(e.getMessage());
        }
        this.logger.debug("PJCServiceController", "moveNode", "Exiting method.");
            return destParentNode.toString(false);
    }

    /**
     * Method unlockNode Unlocks specified node so that other users can modify.
     */
    public boolean unlockNode(String nodeId) {
        this.logger.debug("PJCServiceController", "unlockNode", "Entering method.");
        // Clears the lock flag for a single id. Failures are logged and reported as false, never
        // thrown, so the error handlers above can call it without a nested try.
        try {
            this.dbi.setLock(nodeId,false);
        }
        catch(NullPointerException e) {
            this.logger.severe("PJCServiceController", "unlockNode", "NullPointerException occured while unlocking the node.");
        return false;
        }
        catch(Exception e) {
        this.logger.severe("PJCServiceController", "unlockNode", "Exception occured while unlocking the node. ERROR: " + e.getMessage());
            return false;
        }
        this.logger.debug("PJCServiceController", "unlockNode", "Exiting method.");
        return true;
    }

    /**
     * Method unlockNode Unlocks specified node so that other users can modify.
     *                   inherit = true also unlocks all descendants of the node.
     */
    public boolean unlockNode(RTMLNode node, boolean inherit) {
        this.logger.debug("PJCServiceController", "unlockNode(RTMLNode node, boolean inherit)", "Entering method.");
        // Mirror of checkNodeValidity(RTMLNode, boolean). The same id list, node first and then
        // its descendants, is cleared in one setLock call.
        ArrayList locknodes = new ArrayList();
        try {
            String nodeId = node.getID();
            locknodes.add(nodeId);
            if(inherit)
                getChildNodes(node,locknodes);
        this.logger.debug("PJCServiceController", "unlockNode(RTMLNode node, boolean inherit)", "Exiting method.");
            return this.dbi.setLock(locknodes,false);
        }
        catch(NullPointerException ne) {
            this.logger.severe("PJCServiceController", "unlockNode(RTMLNode node, boolean inherit)", "NullPointerException occured while checking node validity. ");
            return false;
        }
        catch(Exception e) {
            this.logger.severe("PJCServiceController", "unlockNode(RTMLNode node, boolean inherit)", "Exception occured while checking node validity. ERROR: " + e.getMessage());
            return false;
        }
    }

    /**
     * Escapes xml special characters, unless the string already contains an entity.
     */
    private String replaceWithEntities(String s) {
	  // Null or empty input is returned unchanged.
	  if((s==null) || (s.equals("")) || s.length()==0)
		return s;
      // an ampersand that starts an entity is kept, else the entity would be shown to the user
      s = s.replaceAll("&(?!(amp|lt|gt|apos|quot);)", "&amp;");
      // The ampersand pass runs first so the entities produced below are not escaped again. For
      // example, 'a&b<c' becomes 'a&amp;b&lt;c', '&amp;' stays '&amp;', and '&nbsp;' becomes
      // '&amp;nbsp;'. A second run returns the same text, which matters because updateRtmlTree
      // escapes an already escaped url again.
      s = stringUtilities.replace(s,"<","&lt;");
      s = stringUtilities.replace(s,">","&gt;");
      s = stringUtilities.replace(s,"\'","&apos;");
      s = stringUtilities.replace(s,"\"","&quot;");
      return s;
    }

    /**
     *
     * Updates the RTML tree given the node. This method receives url, text, image and result
     * name-value pairs along with node id.
     */
    public String updateRtmlTree(SecurityContext sc, String nodeId, HashMap aMap) throws EditNodeException {
        this.logger.debug("PJCServiceController", "updateRtmlTree", "Entering method.");
        RTMLDocument rtmlTree=null;
        // NODESTATUS picks the tree as elsewhere. The node lock is released at the end without
        // being taken here, so the call pairs with a prior checkNodeValidity(nodeId).
        String nodeStatus = (String) aMap.get("NODESTATUS");
        if(nodeStatus.equals("public"))
            rtmlTree = this.loadRTMLDocument(sc);
        else
            rtmlTree = this.loadPrivateRTMLDocument(sc);

        if (rtmlTree == null) {
            this.logger.severe("PJCServiceController", "updateRtmlTree", "Rtml tree is null.");
            throw new EditNodeException("Rtml tree is null.");
        }

        String nodeType = (String) aMap.get("NODETYPE");
        String nodeLabel= (String) aMap.get("NODELABEL");
        String userId=null; String passwd=null; String urlImage=null;
        String linkurl=null; String templateName=null; String reportServer=null;
        String dataSource=null; String autogen = null; String sortflag = null;
        String displayframe=null; String inheritflag=null;

        this.logger.debug("PJCServiceController", "updateRtmlTree", "Locating the node.");
        // The node must already exist in the chosen tree; otherwise EditNodeException is thrown
        // before anything changes.
        RTMLNode node = rtmlTree.locateByID(nodeId);
        if(node==null) {
            this.logger.severe("PJCServiceController", "updateRtmlTree", "Node is null.");
            throw new EditNodeException("Node is null.");
        }
        String origLabel = node.getText();
        String[] icons=null;
        boolean labelchanged = false;
        // labelchanged is true only when the stored text differs from the escaped new label. It
        // later decides whether the parent's children are sorted again.
        if(!(origLabel.equals(replaceWithEntities(nodeLabel)))) {
            labelchanged =true;
            node.setText(nodeLabel);
        }
        // Each value is trimmed when present. sortflag, displayframe and inheritflag stay null
        // when the map lacks them, and each null is handled where it is used.
        if((sortflag = (String) aMap.get("sortflag")) != null) sortflag = sortflag.trim();
        if((displayframe = (String) aMap.get("displayframe")) != null) displayframe = displayframe.trim();
        if((inheritflag = (String) aMap.get("inheritflag")) != null) inheritflag = inheritflag.trim();

        // For link folders, only a non-empty image replaces the node's icons. Without one, the
        // node keeps the icons it already has.
        if (nodeType.equals("linkedfolder")) {
            if((linkurl = (String) aMap.get("LINKURL")) != null) { linkurl = linkurl.trim();
                linkurl = replaceWithEntities(linkurl); }
            if((urlImage = (String) aMap.get("IMAGEURL")) != null) { urlImage = urlImage.trim(); }
            if(urlImage!=null && !urlImage.equals("")) {
                icons = new String[2];
                icons[0] = urlImage;
                icons[1] = urlImage;
    		    node.setIcons(icons);
            }
            else {
                icons = new String[1];
                icons[0] = "/projectconsole/pjc/Icons/Default.gif";
            }
        }
        // Report fields are read and trimmed here but written to the descriptor only further down.
        // The '.htm' cut works as in addNodeToTree, e.g. 'x.html' becomes 'x'.
        if (nodeType.equals("report")) {
            if((userId = (String) aMap.get("userid")) != null) { userId = userId.trim(); }
            if((passwd = (String) aMap.get("passwd")) != null) { passwd = passwd.trim(); }
            if((autogen = (String) aMap.get("autogen")) != null) { autogen = autogen.trim(); }
            if((linkurl = (String) aMap.get("LINKURL")) != null) { linkurl = linkurl.trim();
                linkurl = replaceWithEntities(linkurl); }
            if((urlImage = (String) aMap.get("IMAGEURL")) != null) { urlImage = urlImage.trim(); }
            if((templateName = (String) aMap.get("TEMPLATENAME")) != null) { templateName = templateName.trim(); }
            if((reportServer = (String) aMap.get("reportServer")) != null) { reportServer = reportServer.trim(); }
            if((dataSource = (String) aMap.get("DATASOURCE")) != null) { dataSource = dataSource.trim(); }
            if(urlImage!=null && !urlImage.equals("")) {
    	    icons = new String[2];
    	    icons[0] = urlImage;
    	    icons[1] = urlImage;
    	    node.setIcons(icons);
            } else {
                    icons = new String[2];
                    icons[0] = "/projectconsole/pjc/Icons/DefaultLeaf.gif";
                    icons[1] = "/projectconsole/pjc/Icons/DefaultLeaf.gif";
            }
            if(templateName != null && !templateName.equals("")) {
                // strip off ".htm" if its present
                if( templateName.indexOf(".htm") >= 0) {
                    templateName = templateName.substring(0, templateName.indexOf(".htm"));
                }
            }
        }
        String nodeXml=null;
        // From here on linkurl is never null: a missing link or the text 'null' becomes an empty
        // string.
        if(linkurl==null || linkurl.equals("null"))
            linkurl="";
        try {
        	BigDecimal descriptorId=null;
            this.logger.debug("PJCServiceController", "updateRtmlTree", "updating the node properties");
        	property props[] = node.getProperties();
        	int length = props.length;
		boolean displayFrameProp = false;
        // The property update has three cases. An existing displayframe property is updated in
        // place along with url. A new displayframe on a node without one grows the array by one.
        // Otherwise only url changes. For example, a node with addNodeToTree's seven properties
        // and displayframe 'main' ends with eight, 'displayframe' last.
        for(int i = 0; i < length; i++)
                if(props[i].name.equals("displayframe")) {displayFrameProp=true; break;}
        if(displayFrameProp) {
        for(int i = 0; i < length; i++) {
                if(props[i].name.equals("url") && linkurl!=null)
                    props[i].value = replaceWithEntities(linkurl);
                else if(props[i].name.equals("displayframe") && displayframe!=null)
                    props[i].value = displayframe;
            }
            node.setProperties(props);
        }
        else if(displayframe!=null) {
            property newprops[];
            newprops = new property[length+1];
            // In the grow case every old value goes through replaceWithEntities again. Already
            // escaped text comes back unchanged, and a null value stays null.
            for(int i = 0; i < length; i++) {
                newprops[i] = new property();
                newprops[i].name = props[i].name;
                if(props[i].name.equals("url") && linkurl!=null)
                    newprops[i].value = replaceWithEntities(linkurl);
                else
                newprops[i].value = replaceWithEntities(props[i].value);
            }
            newprops[length] = new property();
            newprops[length].name = "displayframe";
            newprops[length].value = displayframe;
            node.setProperties(newprops);
    	    }
        else {
            for(int i = 0; i < length; i++)
                if(props[i].name.equals("url") && linkurl!=null)
                    props[i].value = replaceWithEntities(linkurl);
            node.setProperties(props);
        }
        // The node id is also the descriptor id and the resource id, so it parses straight into
        // the resource key used below.
        descriptorId = new BigDecimal(nodeId);

            this.logger.debug("PJCServiceController", "updateRtmlTree", "Locating the src descriptor");
        ElementQuery elem=new ElementQuery();
        elem.setRequestProperty("descriptor_id",nodeId);
        elem.setRequestProperty("elementtype","soda");
        Descriptor srcdesc = Descriptor.locateByID(elem);
        // These four old values are read before any change and sent with the updated descriptor in
        // the notification below.
        String oldData = srcdesc.getProperty("soda_data_source");
        String oldTemp = srcdesc.getProperty("soda_template");
        String oldUser = srcdesc.getProperty("soda_username");
        String oldPass = srcdesc.getProperty("soda_password");

    	// For reports every setting is rewritten, and missing fields are stored as empty strings.
    	// Omitting a field therefore clears it, unlike addNodeToTree, which skips absent keys.
    	if (nodeType.equals("report")) {
                if(dataSource==null) dataSource="";
                srcdesc.setProperty("soda_data_source", dataSource);
                if(linkurl==null) linkurl="";
                srcdesc.setProperty("url", replaceWithEntities(linkurl));
            if(templateName==null) templateName="";
    		    srcdesc.setProperty("soda_template",templateName);
            if(reportServer==null) reportServer="";
                srcdesc.setProperty("soda_report_server", reportServer);
                if(userId==null) userId="";
                srcdesc.setProperty("soda_username", userId);
                if(passwd==null) passwd="";
                srcdesc.setProperty("soda_password", passwd);
                if(autogen==null) autogen="";
                    srcdesc.setProperty("soda_report_autogenerate", autogen);
                    if(sortflag==null) sortflag = "unchecked";
                    srcdesc.setProperty("SODA_SORT_FLAG", sortflag);
                this.logger.debug("PJCServiceController", "updateRtmlTree", "Persisting the descriptor");
    		    srcdesc.persist();
            }
            // Link folders update url and sort flag, and plain folders update only the sort flag.
            // Other types leave the descriptor unstored, but the notification below is sent for
            // every type.
            if (nodeType.equals("linkedfolder")) {
                if(linkurl==null) linkurl="";
                    srcdesc.setProperty("url", replaceWithEntities(linkurl));
                    if(sortflag==null) sortflag = "unchecked";
                    srcdesc.setProperty("SODA_SORT_FLAG", sortflag);
                    srcdesc.persist();
            }
            if (nodeType.equals("folder")) {
                 if(sortflag==null) sortflag = "unchecked";
                 srcdesc.setProperty("SODA_SORT_FLAG", sortflag);
                 srcdesc.persist();
            }
            // Listeners receive the descriptor after the change, plus the four earlier values
            // under their property names, in one 'PJC_VALUE_DESCRIPTOR_CHANGED' event.
            ChangedContentContainer ccc = new ChangedContentContainer();
            ccc.put("soda_data_source",oldData);
            ccc.put("soda_template",oldTemp);
            ccc.put("soda_username",oldUser);
            ccc.put("soda_password",oldPass);
            ccc.setDescriptor(srcdesc);
            PjCWebServiceNotificationManager.getInstance().valueChanged("PJC_VALUE_DESCRIPTOR_CHANGED",ccc);

            this.logger.debug("PJCServiceController", "updateRtmlTree", "Applying security");
            // Ids in USERMAP that are not in SUSERMAP are added, and ids in SUSERMAP that are not
            // in USERMAP are removed; groups work the same way with GROUPMAP and SGROUPMAP. For
            // example, USERMAP ['1','2'] with SUSERMAP ['2','3'] adds person 1 and removes person
            // 3. Each direction runs only when the other list is non-null.
            ArrayList    users = (ArrayList)aMap.get("USERMAP");
            ArrayList    groups= (ArrayList)aMap.get("GROUPMAP");
                ArrayList    susers= (ArrayList)aMap.get("SUSERMAP");
                ArrayList    sgroups= (ArrayList)aMap.get("SGROUPMAP");

            SecurityServices ssvc = SecurityServices.getInstance();
            AccessControlManager aclMgr = ssvc.getAccessControlManager(ssvc.getWebsecCataPrincipal());
            ResourceKey rscKey = new ResourceKey(descriptorId);

            if(users!=null) {
                for(int i=0;i<users.size();i++) {
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Checking user "+users.get(i)+"'s permission to resource "+descriptorId);
                    if(susers!=null && !susers.contains(users.get(i))) {
                    BigDecimal id = new BigDecimal((String)users.get(i));
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Adding user "+id+" to resource "+descriptorId);
                aclMgr.addPrincipalToResource(rscKey, new PersonKey(id), (ssvc.getPJCUserGroup()).getKey(), "crud", "active");
                }
            }
            }
            if(groups!=null) {
                for(int i=0;i<groups.size();i++) {
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Checking group "+groups.get(i)+"'s permission to resource "+descriptorId);
                    if(sgroups!=null && !sgroups.contains(groups.get(i))) {
                    BigDecimal id = new BigDecimal((String)groups.get(i));
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Adding group "+id+" to resource "+descriptorId);
                aclMgr.addGroupToResource(rscKey, new GroupKey(id), "crud", "active");
                }
            }
            }
            if(susers!=null) {
                for(int i=0;i<susers.size();i++) {
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Checking user "+susers.get(i)+"'s permission to resource "+descriptorId);
                    if(users!=null && !users.contains(susers.get(i))) {
                    BigDecimal id = new BigDecimal((String)susers.get(i));
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Removing user "+id+" from resource "+descriptorId);
                aclMgr.removePrincipalFromResource(rscKey, new PersonKey(id));
                }
            }
            }
            if(sgroups!=null) {
                for(int i=0;i<sgroups.size();i++) {
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Checking group "+sgroups.get(i)+"'s permission to resource "+descriptorId);
                    if(groups!=null && !groups.contains(sgroups.get(i))) {
                    BigDecimal id = new BigDecimal((String)sgroups.get(i));
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Removing group "+id+" from resource "+descriptorId);
                aclMgr.removeGroupFromResource(rscKey, new GroupKey(id));
                }
            }
            }
            // With inheritflag 'checked', the node's access list, already including the changes
            // above, is copied onto every descendant by propogateACL.
            if(inheritflag!=null && inheritflag.equals("checked")) {
                Enumeration szEnum = aclMgr.getAclList(rscKey);
                ArrayList acllist = new ArrayList();
                while (szEnum.hasMoreElements()) {
                    CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
                    acllist.add(acl);
                }
                propogateACL(node,acllist,aclMgr);
            }

        // The parent is re-sorted only when the label changed and the parent's own flag is
        // 'checked'. A top-level node's parent is the document, so psortflag stays 'unchecked' and
        // no parent sort happens. The node's own children are sorted when its flag is 'checked'.
        RTMLNodeParent parent = node.getParent();
        String psortflag = null;
        if(parent instanceof RTMLNode) {
                this.logger.debug("PJCServiceController", "updateRtmlTree", "Locating the parent descriptor");
            ElementQuery pelem=new ElementQuery();
            pelem.setRequestProperty("descriptor_id",((RTMLNode)parent).getID());
            pelem.setRequestProperty("elementtype","soda");
            Descriptor pdesc = Descriptor.locateByID(pelem);
            psortflag = pdesc.getProperty("SODA_SORT_FLAG");
        }
        if(sortflag==null || sortflag.equals("") || sortflag.equals("null"))
            sortflag = "unchecked";
        if(psortflag==null || psortflag.equals("") || psortflag.equals("null"))
                    psortflag = "unchecked";
                if(parent!=null && labelchanged && psortflag.equals("checked")) {
                this.logger.debug("PJCServiceController", "updateRtmlTree", "Sorting children..");
                parent.sortChildren();
            }
                if(sortflag.equals("checked")) {
                    this.logger.debug("PJCServiceController", "updateRtmlTree", "Sorting node children..");
                node.sortChildren();
            }

            this.logger.debug("PJCServiceController", "updateRtmlTree", "Persisting the tree..");
            if(nodeStatus.equals("public"))
                this.dbi.storeTree(rtmlTree.toString(false));
            else
                this.dbi.storeUserTree(rtmlTree.toString(false),(sc.getPrincipal().getLogin()+"_rtml"));
            this.logger.debug("PJCServiceController", "updateRtmlTree", "Unlocking the node..");
            this.unlockNode(nodeId);
            this.logger.debug("PJCServiceController", "updateRtmlTree", "Getting the node xml..");
            // The result is 'NODEID=' plus the parent id, then ';', then that parent's RTML, e.g.
            // 'NODEID=17;' followed by the branch. A top-level node gives 'NODEID=null;' followed
            // by the node itself via toString().
            if(parent instanceof RTMLDocument)
                nodeXml = "NODEID=null;"+ node.toString();
            else
                nodeXml = "NODEID=" + ((RTMLNode)parent).getID()+ ";"+((RTMLNode)parent).toString(false);
    	}
    	catch(NullPointerException ne) {
		    // Both handlers release the node's lock and rethrow as EditNodeException, including
		    // after a tree store that already succeeded.
		    this.logger.severe("PJCServiceController","updateRtmlTree", "Nullpointer exception occured while updating the node in the tree.");
            this.unlockNode(nodeId);
            throw new EditNodeException("Nullpointer exception occured while updating the node in the tree.");
    	}
    	catch(Exception e) {
    	    this.logger.severe("PJCServiceController","updateRtmlTree", "Exception occured while updating the node in the tree. ERROR: " + e.getMessage());
            this.unlockNode(nodeId);
            throw new EditNodeException(e.getMessage());
    	}
        this.logger.debug("PJCServiceController", "updateRtmlTree", "Exiting method.");
        return nodeXml;
    }

    /**
     * Replaces the access list of every descendant of the node with the given list.
     */
    private void propogateACL(RTMLNode node, ArrayList acllist, AccessControlManager accessMgr) throws Exception {
        // Recursive and top down. For each child it removes every current entry, person or group,
        // then adds each entry of acllist, then descends into that child. The list collected once
        // by updateRtmlTree is reused at every depth, so every descendant ends with the same
        // entries.
        try {
            nodeChildren children = node.getChildren();
            Iterator ior = children.iterate();
            SecurityServices ssvc = SecurityServices.getInstance();

            while(ior.hasNext()) {
                RTMLNode child = (RTMLNode)ior.next();
                BigDecimal descriptorId = new BigDecimal(child.getID());
                ResourceKey rscKey = new ResourceKey(descriptorId);

                Enumeration szEnum = accessMgr.getAclList(rscKey);
                while (szEnum.hasMoreElements()) {
                    CataAclEntry acl=(CataAclEntry)(szEnum.nextElement());
                    GroupKey grpId = acl.getGroupKey();
                    PersonKey id = acl.getPersonKey();
                        if(id!=null && id.getId().intValue()>0) {
                        accessMgr.removePrincipalFromResource(rscKey, (ssvc.getPJCUserGroup()).getKey(), id);
                    } else {
                        accessMgr.removeGroupFromResource(rscKey, grpId);
                    }
                }
                for(int i=0;i<acllist.size();i++) {
                    CataAclEntry acl=(CataAclEntry)acllist.get(i);
                    GroupKey grpId = acl.getGroupKey();
                    PersonKey id = acl.getPersonKey();
                    if(id!=null && id.getId().intValue()>0) {
                        accessMgr.addPrincipalToResource(rscKey, id, (ssvc.getPJCUserGroup()).getKey(), "crud", "active");
                    } else {
                        accessMgr.addGroupToResource(rscKey, grpId, "crud", "active");
                    }
                }
                this.propogateACL(child,acllist,accessMgr);
            }
        }
        catch(Exception e) {
            throw e;
        }
    }

    public boolean saveServerSettings(String threshold, String artifactRepository, String webPath) {
        // Listeners hear of each of the three values under its own key before the persistence call
        // whose result is returned.
        PjCWebServiceNotificationManager.getInstance().valueChanged("threshold",threshold);
        PjCWebServiceNotificationManager.getInstance().valueChanged("artifact_repository",artifactRepository);
        PjCWebServiceNotificationManager.getInstance().valueChanged("web_path",webPath);
        return (new PjCWebServicesPersistAPI()).saveServerSettings(threshold,artifactRepository,webPath);
    }

    public boolean saveAutomatedGeneration(String generationPeriod, String whichPages) {
        return (new PjCWebServicesPersistAPI()).saveAutomatedGeneration(generationPeriod,whichPages);
    }

    public String[] getServerSettings() {
        return (new PjCWebServicesPersistAPI()).getServerSettings();
    }

    public String[] getAutomatedGenerationSettings() {
        return (new PjCWebServicesPersistAPI()).getAutomatedGenerationSettings();
    }

    /**
     * Notifies the listeners to start an automated generation of the given pages.
     */
    public boolean executeAutomatedGeneration(String whichpages) {
        // Only a notification is sent: 'START' under the event key and the page selection under
        // 'which_pages'. The generation itself is left to the listeners, and true is returned
        // whatever they do.
        ChangedContentContainer ccc = new ChangedContentContainer();
        ccc.put("PJC_VALUE_AUTOMATED_GENERATION","START");
        ccc.put("which_pages",whichpages);
        PjCWebServiceNotificationManager.getInstance().valueChanged("PJC_VALUE_AUTOMATED_GENERATION",ccc);
        return true;
    };

    /**
     * Converts the tcml tree in the given file to rtml and stores it as the initial project tree.
     */
    public boolean convertTCMLandStore(SecurityContext securityContext,String tree) throws Exception {
        String defaultProjectTree = null;
        StringBuffer tmpBuffer = new StringBuffer();
    	AccessControlManager accessMgr;
	    // The access manager comes from the security context of a fixed login obtained through the
	    // authentication manager.
	    AuthenticationManager authMgr = SecurityServices.getInstance().getAuthenticationManager();
        SecurityContext sc = authMgr.getSecurityContext("ratadmin");
        accessMgr = sc.getAccessControlManager();
	    // The file's contents are wrapped in an outline root with fixed text, id and context
	    // entries, so the converter sees one root above the file's nodes.
	    defaultProjectTree = "<outline text=\"All Projects\" id=\"99991\" checkChildren=\"true\" classArchive=\"#!--!url#/portaltree.jar\" className=\"com.bravoria.portal.tree.portalTreeControlUserObject\">";
	    defaultProjectTree += "<context name=\"image\" value=\"ProjectConsole/ProjectConsole.gif\"/>";
	    defaultProjectTree += "<context name=\"nodeType\" value=\"static\"/>";
	    defaultProjectTree += "<context name=\"frame\" value=\"main\"/>";
	    // Reads the file named by tree and replaces one fixed word in it with another before
	    // adding it to the wrapper.
	    defaultProjectTree += stringUtilities.replace(fileSystemService.getFile(tree),"TeamTest","TestManager");
	    // Every ampersand in the wrapped text becomes '&amp;'. This happens before the closing tag
	    // is appended, and the root's own attributes contain no ampersand.
	    defaultProjectTree = stringUtilities.replace(defaultProjectTree,"&","&amp;");
	    defaultProjectTree += "</outline>";
        TcmlToRtmlConverter tc = new TcmlToRtmlConverter();
        // Conversion runs with a ProjectTreeSecurityHandler built on that manager. The converted
        // RTML text from getTree is what gets stored.
        tc.process(new ProjectTreeSecurityHandler(accessMgr,null),defaultProjectTree,true,false);
        storeConvertedTree(tc.getTree());
        return true;
    };

    private void storeConvertedTree(String tree) throws Exception {
	    PJCDataSource  dataSrc = new PJCDataSource();
        Connection          con = null;
        Statement          stmt = null;
        ResultSet            rs = null;
        PreparedStatement    ps = null;
	    try {
            // Writes the tree into one PROJECT_PROPERTIES row, with PROJECTID 9 and PROPERTYID
            // 'initialprojecttree_rtml'. An existing row is updated; otherwise a new one is
            // inserted. The tree goes in as a bound parameter, so its quotes need no escaping.
            con = dataSrc.getConnection();
            // With auto-commit on, the update or insert is committed as soon as it runs.
            con.setAutoCommit(true);
            stmt = con.createStatement();
            rs = stmt.executeQuery("select PROJECTID from PROJECT_PROPERTIES where PROJECTID = 9 and PROPERTYID = \'initialprojecttree_rtml\'");
            String updateStr=null;
            if(rs.next())
                updateStr = "update PROJECT_PROPERTIES set PROPERTYVALUE = ? where PROJECTID = 9 and PROPERTYID = \'initialprojecttree_rtml\'";
            else
                updateStr = "insert into PROJECT_PROPERTIES(PROJECTID, PROPERTYID, PROPERTYVALUE) values(9, \'initialprojecttree_rtml\', ?)";
            ps = con.prepareStatement(updateStr);
            ps.setString(1,tree);
            ps.executeUpdate();
        } catch (Exception e) {
            return;
    	} finally {
    	    // The four JDBC objects are closed in the finally block whatever happened. Each is
    	    // checked for null because an early failure leaves the later ones unset.
    	    if(stmt != null) {
                stmt.close();
                stmt = null;
            }
            if(ps != null) {
                ps.close();
                ps = null;
            }
            if(rs != null) {
                rs.close();
                rs = null;
            }
            if(con != null) {
                con.close();
                con = null;
            }
        }
    }
}
