package com.bravoria.pjc.project;

import com.bravoria.logging.Logger;
import com.bravoria.projsvc.api.IProjectServiceController;

/**
 * This is the main class from which our PJC PSC will be instantiated
 */
public final class PJCProjectServiceControllerLocator {

	/**
	 * Never read or assigned in this class; getInstance delegates instead.
	 */
	private static IProjectServiceController _projectServiceController = null;
	public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole"; //Product Platform Logging
	
/**
 * Logger is created at class load under the PROJECTCONSOLE_LOGGING category, the same name
 * PJCConstants defines.
 */
public static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);
	
/**
 * The private constructor blocks instantiation, so access is through the static getInstance only.
 */
private PJCProjectServiceControllerLocator() {
	super();
}
/**
 * Returns the PJC project service controller.
 */
public static IProjectServiceController getInstance() {
	
	logger.debug("PJCProjectServiceControllerLocator", "getInstance", "Entering method");

	// The locator adds only entry and exit debug logging around
	// PJCProjectServiceController.getInstance.
	IProjectServiceController psc = PJCProjectServiceController.getInstance();
	
	logger.debug("PJCProjectServiceControllerLocator", "getInstance", "Exitting method");
	return psc;
	
}
}
