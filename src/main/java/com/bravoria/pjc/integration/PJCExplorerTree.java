package com.bravoria.pjc.integration;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.framework.IProjectExplorerComponent;
import com.bravoria.pjc.framework.TreeArtifact;
import com.bravoria.pjc.project.PJCProjectServiceControllerLocator;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.px.framework.IExplorerTree;
import com.bravoria.px.framework.PxConfigManager;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SecuritySessionContext;
import com.bravoria.ssm.SessionManager;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages a project explorer tree for PJC
 */
public class PJCExplorerTree 
	implements IExplorerTree {
	
	private String template = null;

	// logging stuff
	private String CLASS_NAME = "com.bravoria.hds.HDSExplorerTree";	
	public Logger logger;
	private PxConfigManager pxCM = null;

	ISessionManager m_sessionMgr = null;
	/**
	 * constructor
	 */
	public PJCExplorerTree() {
		logger = PxConfigManager.logger;
		if (m_sessionMgr == null) {
			m_sessionMgr = SessionManager.getInstance();
		}	
	}

	/**
	 * Process tree call
	 * @param	useCaseRequest		the request we were passed by WPF
	 * @param	useCaseResponse		the reply we'll send back to WPF
	 */
	public void getTree(IUseCaseRequest useCaseRequest, IUseCaseResponse useCaseResponse) {
		// Loaded on first use and needed below for the component list.
		if (pxCM == null) {
			pxCM = PxConfigManager.getInstance();
		}

		if (PxConfigManager.debugging) {
			logger.debug(CLASS_NAME, "getTree", "Getting tree...");
		}

		// getting the pieces we need
		PrintWriter pw = useCaseResponse.getHttpResponse().getPrintWriter();

		// get session
		ISessionManager aSessionManager = SessionManager.getInstance();
		ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);

		if (aSession == null) {
			// Without a session nothing is written to the response.
			return;	// we should have gotten a session
		}
		if (PxConfigManager.debugging) {
			logger.debug(CLASS_NAME, "getTree", "Got session");
		}

		SecurityContext securityContext = ((SecuritySessionContext) (aSession.getSecurityContext())).getSecurityContext();

		if (PxConfigManager.debugging) {
			logger.debug(CLASS_NAME, "getTree", "Got securityContext");
		}

		// get the project name
		String projName;
		ArtifactIdentifier projArtId = null;
		try {
			CataPrincipal user = securityContext.getPrincipal();
			user.getLogin();

			String projStr = useCaseRequest.getHttpRequest().getParameter(PARAM_PROJECTID);
			
			IProjectServiceController psc = PJCProjectServiceControllerLocator.getInstance();

			// A missing or non-numeric projid throws here. The catch then uses the default name,
			// and projArtId stays null for the components.
			BigDecimal projectID = new BigDecimal(projStr);
			projArtId = new ProjectIdentifier(projectID);
			ISimpleArtifact thisProj = psc.getProject(securityContext, projArtId);

			projName = (String)thisProj.getAttribute(new Key(PROJSVC_PROJNAME));
		} catch (Exception e) {
			// report the problem and identify with the default name
			projName = PROJECT_DEFAULT_NAME;

			if (logger.isSevereEnabled()) {
				String[] list = new String[1];
				list[0] = e.toString();

				logger.severe(CLASS_NAME, "getTree", "Couldn't retrieve project name: {0}", list);
			}
		}

		Vector treeList = new Vector();
		
		// gather the explorer components
		Vector compList = pxCM.getComponentListForSite("pjc");
		// call each explorer component for their portion of the tree
		int len = compList.size();
		// Only IProjectExplorerComponent entries contribute. A component that throws is logged and
		// skipped, so the others still supply their segments.
		for (int i = 0; i < len; i++) {
			Object obj = compList.elementAt(i);
			if (obj instanceof IProjectExplorerComponent) {
				try {
					TreeArtifact treeArtifact = ((IProjectExplorerComponent)obj).getIntialTreePortion(securityContext, projArtId);
					treeList.add(treeArtifact);
				} catch (Exception f) {
					if (logger.isSevereEnabled()) {
						logger.severe(CLASS_NAME, "getTree", "Couldn't retrieve a tree fragment.");
					}					
				}
			}
		}
		
		Hashtable defaultVals = new Hashtable();
		// route returns from above, aggregating by name
		len = treeList.size();
		// A later segment with the same name overwrites an earlier one. Null values are skipped
		// because Hashtable rejects them. The project name is put after this loop, so it wins over
		// any segment with its key.
		for (int j = 0; j < len; j++) {
			TreeArtifact ta = (TreeArtifact)treeList.elementAt(j);
			for (int i = 0; i < ta.getSegmentCount(); i++) {
				if (ta.getSegmentAt(i) != null) {
					defaultVals.put(ta.getSegmentNameAt(i), ta.getSegmentAt(i));
				}
			}
		}
		
		// add some values we already have
		defaultVals.put(TEMPL_PROJNAME, projName);
		

		// ok... fill template
		String retVal = stringUtilities.fillTemplate(template, defaultVals, "<!--!#", "#!-->");
		
		// The filled template goes through buildSecureTree, and that result is what gets printed.
		IPJCServiceController pjcsc = (IPJCServiceController)(new PJCServiceLocator()).getServiceInstance();
		// get the rights restricted tree
		retVal = pjcsc.buildSecureTree(securityContext, retVal);

		
		pw.println(retVal);		
		pw.flush();
		// Closing ends the response; nothing may be written after this.
		pw.close();
		if (PxConfigManager.info) {
			logger.info(CLASS_NAME, "getTree", "Processing complete.");
		}
	}

	// inject a tree template (comes with the class, in the XML file)
	public void setTemplate(String template) {
		this.template = template;
	}

	// constants
	private String PARAM_PROJECTID = "projid";
	/**
	 * Used whenever the project lookup above fails for any reason.
	 */
	private String PROJECT_DEFAULT_NAME = "Project";
	// used to match to project service constants
	private String PROJSVC_PROJNAME = "project_name";
	// used by this class to handshake with the template
	private String TEMPL_PROJNAME = "projectroot";

}
