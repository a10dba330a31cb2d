/*
 * Serves the web-services administration pages. Each request is routed by its "section" and
 * "ACTION" parameters to a step that either builds an XML document of current settings or applies
 * a change. That step also sets the XSL stylesheet URI on the response, and the resulting text is
 * written to the response. Threshold, artifact repository, web path and automated-generation
 * settings are read and saved through a service controller held in a static field, which is
 * created on the first request. Report-server entries are listed from, and removed from,
 * AgentRegistry. Save and execute steps answer with a small success document whose value is true
 * only when the controller call returns true without throwing.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.Constants;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.agent.AgentRegistry;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.soda.utilities.SodaAutomatedGenerator;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;
import com.bravoria.wpf.util.XmlUtil;

import java.io.PrintWriter;
import java.util.Enumeration;

public class PjCWebServicesUseCaseHandler extends DefaultUseCaseHandler implements Constants {
	
	private static String PARAM_ACTION	= "ACTION";
	private static String PARAM_ACTION_VALUE_INITIAL 	 	= "initial";
	private static String PARAM_ACTION_VALUE_SAVE = "save";
	private static String PARAM_ACTION_VALUE_EXECUTE = "execute";
	private static String PARAM_ACTION_VALUE_STATUS = "status";
	private static String PARAM_AGENT_NAME	= "agent_name";
	private static String PARAM_THRESHOLD = "threshold";
	private static String PARAM_ARTIFACT_REPOSITORY = "artifact_repository";
	private static String PARAM_GENERATION_PERIOD = "generation_period";
	private static String PARAM_WEB_PATH = "web_path";
	
	private static String PARAM_SECTION	= "section";
	private static String PARAM_SECTION_VALUE_AGENT_REGISTRY = "agentregistry";
	private static String PARAM_SECTION_VALUE_SERVICE_SETTINGS = "servicesettings";
	private static String PARAM_SECTION_VALUE_AUTOMATED_GENERATION = "automatedgeneration";

	private static String PARAM_OPTION	= "option";
	private static String CLASS_NAME = "com.bravoria.pjc.usecase.PjCWebServicesUseCaseHandler";	
	
	private static String PARAM_REPORTCHECK_NAME = "reportcheck";

	/**
	 * Shared by all instances and used by every private method below. handleRequest assigns it
	 * before dispatching, so those methods must only run after that point.
	 */
	private static IPJCServiceController pjcsc = null;
		
	public final static String PROJECTCONSOLE_LOGGING = "ProjectConsole";
    
	static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);	

	private static String error_template = null;

	
	/**
	 * Constructor
	 */
	public PjCWebServicesUseCaseHandler() {
	}
	
	
	/**
	 * Method handleRequest
	 * 
	 * @param useCaseRequest
	 * 
	 * @return IUseCaseResponse
	 * 
	 * @throws UseCaseException
	 */
	public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest)
		throws UseCaseException {
		
		// The base handler creates the response. The body written later is the XML (or status
		// text) chosen below, and the stylesheet is whatever XSL URI the chosen branch sets.
		IUseCaseResponse response = super.handleRequest(useCaseRequest);
		response.getHttpResponse().setContentType("text/html");
		        
		IHttpRequest request = useCaseRequest.getHttpRequest();
		
		ISessionManager aSessionManager = SessionManager.getInstance();
		// The returned session is not kept; only the call itself is made here.
		aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);
		
		// this will contain the action we are used for display purposes
		String action = null;
		// this will get set for to the section so that we know which section should be displayed
		String section = null;
						
		// get what the user was trying to do
		action = request.getParameter(PARAM_ACTION);
		
		section = request.getParameter(PARAM_SECTION);
		
		// The action is captured for the audit line at the end, which is logged even when the
		// action is null or matched no branch.
		Object loggingParams[] = new Object[1];
		loggingParams[0] = action;
		
		PrintWriter pw = response.getHttpResponse().getPrintWriter();
		
		// Looked up once; later requests reuse the same controller.
		if (pjcsc == null) {  
			pjcsc = (IPJCServiceController)(new PJCServiceLocator()).getServiceInstance();
		}
		String res = null;
		
		// With no section, the two "initial..." actions return a tiny XML naming the follow-up
		// action in its section element. The two "primary..." actions load the full admin XML for
		// the threshold or report-server removal page.
		if (section == null) {
			if ("initialUpdateThreshold".equalsIgnoreCase(action)) {
				response.setXslUri("/pjc/xsl/webservice_admin.xsl");
				res = (new StringBuffer())
					.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<webserveradmin><section>primaryUpdateThreshhold</section></webserveradmin>")
					.toString();
			}
			else if ("initialRemoveReportServer".equalsIgnoreCase(action)) {
				response.setXslUri("/pjc/xsl/webservice_admin.xsl");
				res = (new StringBuffer())
					.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<webserveradmin><section>primaryRemoveReportServer</section></webserveradmin>")
					.toString();
			}
			else if ("primaryUpdateThreshhold".equalsIgnoreCase(action)){
	            response.setXslUri("/pjc/xsl/webservice_adminUI_threshhold.xsl");

				res = getWebServiceAdminXML();
			}
			else if ("primaryRemoveReportServer".equalsIgnoreCase(action)){
	            response.setXslUri("/pjc/xsl/webservice_adminUI_removereport.xsl");
				res = getWebServiceAdminXML();
			}
		}
		
		else if (section.equals(PARAM_SECTION_VALUE_AGENT_REGISTRY)) {
			// Agent registry changes take two requests: a non-save action echoes the checked
			// entries for confirmation, and save unregisters them and returns the refreshed admin
			// XML.
			if (PARAM_ACTION_VALUE_SAVE.equalsIgnoreCase(action)) {
				saveAllAgentRegistrySettings(request);
				response.setXslUri("/pjc/xsl/webservice_adminUI_removereport.xsl");
	            res = getWebServiceAdminXML();
			}
			else {
				// Any action other than save, including a missing one, goes to the confirmation
				// step.
				response.setXslUri("/pjc/xsl/agentregistry_admin_confirm.xsl");
	            res = confirmAgentRegistryChanges(request);
			}
		}
		else if (section.equals(PARAM_SECTION_VALUE_SERVICE_SETTINGS)) {
			if (PARAM_ACTION_VALUE_SAVE.equalsIgnoreCase(action)) {
				response.setXslUri("/pjc/xsl/servicesettings_admin_confirm.xsl");
				res = saveServerSettings(request);
			}
		}
		else if (section.equals(PARAM_SECTION_VALUE_AUTOMATED_GENERATION)) {
			if (PARAM_ACTION_VALUE_SAVE.equalsIgnoreCase(action)) {
				response.setXslUri("/pjc/xsl/automatedgeneration_admin_confirm.xsl");
				res = saveAutomatedGeneration(request);
			}
			else if (PARAM_ACTION_VALUE_EXECUTE.equalsIgnoreCase(action)) {
				response.setXslUri("/pjc/xsl/automatedgeneration_admin_execute_confirm.xsl");
				// which_pages is passed as received; executeAutomatedGeneration maps unknown or
				// missing values to "current".
				res = executeAutomatedGeneration(request.getParameter("which_pages"));
			}
			else if (PARAM_ACTION_VALUE_STATUS.equalsIgnoreCase(action)) {
				// The generator's status text is written unchanged, and this branch sets no XSL
				// URI of its own.
				res =  SodaAutomatedGenerator.getStatus();
			}
		} 
		// When no branch matched, res is still null and println writes the text "null".
		pw.println(res);
		pw.flush();
		// Closing the writer ends the body, so nothing can be added to the response after this
		// point.
		pw.close();
        String logHeader = "";
		logger.info(CLASS_NAME, "handleRequest", logHeader + "AUD_PROJL_SUCC: Successfully processed action {0}.", loggingParams);
		
		return response;
	}
	
	
	/**
	 * private method getWebServiceAdminXML()
	 * 
	 * @return String : xml data with the primary web services data 
	 * 
	 */
	private String getWebServiceAdminXML() {
		// Indexes 0 to 2 of the server settings and 0 to 1 of the automated-generation settings
		// are read below. Shorter arrays throw ArrayIndexOutOfBoundsException.
		String [] serverSettings = pjcsc.getServerSettings() ;
		
		
		Enumeration registrySettings = null;
		
		try	{
			// If this throws, registrySettings stays null and the reportServers element is left
			// out entirely rather than written empty.
			registrySettings = AgentRegistry.entries();
		} catch (Exception e) {
			// if we have a problem dont worry about it it is just that there is no data for these
			
		}
		
		String[] automatedGeneration = pjcsc.getAutomatedGenerationSettings() ;
	
		StringBuffer retVal = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<webserviceadmin>");
		
		retVal.append("\t<threshold>");
		// String.valueOf turns a null entry into the text "null" before escaping.
		retVal.append(XmlUtil.escape(String.valueOf(serverSettings[0])));
		retVal.append("</threshold>\n");
		retVal.append("\t<artifactrepository>");
		retVal.append(XmlUtil.escape(String.valueOf(serverSettings[1])));
		retVal.append("</artifactrepository>\n");
		retVal.append("\t<webpath>");
		retVal.append(XmlUtil.escape(String.valueOf(serverSettings[2])));
		retVal.append("</webpath>\n");
		retVal.append("\t<generationperiod>");
		retVal.append(XmlUtil.escape(String.valueOf(automatedGeneration[0])));
		retVal.append("</generationperiod>\n");
		retVal.append("\t<whichpages>\n\t\t");
		retVal.append("\t\t<whichpage>");
		retVal.append(XmlUtil.escape(String.valueOf(automatedGeneration[1])));
		retVal.append("</whichpage>\n");
		retVal.append("\t\t<whichpage>");
		// Two whichpage options are emitted: the stored value, then the other choice. For example,
		// stored "All" gives All then current, and stored "current" (or null, which is written as
		// "null") gives it first, then All.
		if ("All".equalsIgnoreCase(automatedGeneration[1])) {
			retVal.append("current");
		}
		else {
			retVal.append("All");
		}
		retVal.append("</whichpage>\n");
		retVal.append("\t</whichpages>\n");
		
		if ( registrySettings != null) {
			retVal.append("<reportServers>");
			while (registrySettings.hasMoreElements()) {
				retVal.append("<reportServer>") ;
				// Each registry entry is cast to String, so a non-String element throws
				// ClassCastException out of this method.
				retVal.append( XmlUtil.escape((String) registrySettings.nextElement()) );
				retVal.append("</reportServer>") ;
			}
			retVal.append("</reportServers>");
		}
		
		retVal.append("</webserviceadmin>");
		return retVal.toString();
	}
	
	
	/**
	 * save the server setttings that were entered
	 */
	private String saveServerSettings(IHttpRequest request) {
		// Starts as the false document and is replaced only when the controller returns true. An
		// exception keeps false.
		String retVal = (new StringBuffer())
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<success>")
				.append("false")
				.append("</success>")
				.toString();
		// All three values are passed as received and may be null when a field is absent.
		String threshold = request.getParameter(PARAM_THRESHOLD) ;
		String artifactrepository = request.getParameter(PARAM_ARTIFACT_REPOSITORY) ;
		String webpath = request.getParameter(PARAM_WEB_PATH) ;
		try {
			if (pjcsc.saveServerSettings(threshold, artifactrepository, webpath)) {
				retVal = (new StringBuffer())
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
						.append("<success>")
						.append("true")
						.append("</success>")
						.toString();
			}
		}
		catch (Exception e) {
				// TBD : Log		
		}
		return retVal;
	}
	
	
	/**
	 * this method gets the checkBoxes that were selected and returns an
	 * XML representation of them
	 */
	private String confirmAgentRegistryChanges(IHttpRequest request) {
		// Echoes the checked names in submitted order, escaped, without consulting the registry.
		// With no checkboxes it yields an empty reportServers element.
		StringBuffer retVal = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<webserviceadmin>")
			.append("<reportServers>");
		String[] name = request.getParameterValues(PARAM_REPORTCHECK_NAME);
		int len = name == null ? 0 : name.length;
		for (int i = 0; i < len; i++) {
			retVal.append("<reportServer>") ;
			retVal.append( XmlUtil.escape(name[i]) );
			retVal.append("</reportServer>") ;
		}
		retVal.append("</reportServers>");
		
		retVal.append("</webserviceadmin>");
		return retVal.toString();
	}
	
	
	/**
	 * unregister the named agent; failures are ignored
	 * 
	 * @param name
	 */
	private void removeRegistrySettings(String name) {
		// Null and empty names are skipped. Any exception from unRegister, including a null
		// return, is swallowed, so one failing name does not stop the rest.
		if (name != null && !"".equals(name)) {
			try {
				AgentRegistry.unRegister(name).equalsIgnoreCase("ok");
			}
			catch (Exception e) {
				// TBD : Log		
			}
		}
	}

	/**
	 * remove the selected entries from the registry
	 */
	private void saveAllAgentRegistrySettings(IHttpRequest request) {

		String[] name = request.getParameterValues(PARAM_REPORTCHECK_NAME);
		int len = name == null ? 0 : name.length;
		// Names are processed in submitted order; a duplicated name is unregistered again.
		for (int i = 0; i < len; i++) {
			removeRegistrySettings(name[i]);
		}	
	}


	/**
	 * save the automated generation settings that were entered
	 */
	private String saveAutomatedGeneration(IHttpRequest request) {
		String retVal = (new StringBuffer())
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<success>")
				.append("false")
				.append("</success>")
				.toString();
		String generationPeriod = request.getParameter(PARAM_GENERATION_PERIOD);
		
		// Like the period, the page choice is passed to the controller without validation.
		String whichPages = request.getParameter("which_pages");
		try {
			if (pjcsc.saveAutomatedGeneration(generationPeriod, whichPages)) {
				retVal = (new StringBuffer())
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
						.append("<success>")
						.append("true")
						.append("</success>")
						.toString();
			}
		}
		catch (Exception e) {
				// TBD : Log		
		}
		return retVal;

	}
	
	private String executeAutomatedGeneration(String whichPages) {
		boolean noPagesGiven = (whichPages == null);
		boolean allPages = "All".equals(whichPages);
		boolean currentPages = "current".equals(whichPages);

		// Only the exact case-sensitive values "All" and "current" survive. For example, null,
		// "all" or "x" all become "current".
		if( noPagesGiven || (!allPages && !currentPages)){
			whichPages = "current";
		}
		String retVal = (new StringBuffer())
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<success>")
				.append("false")
				.append("</success>")
				.toString();
		try {
			if (pjcsc.executeAutomatedGeneration(whichPages)) {
				retVal = (new StringBuffer())
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
						.append("<success>")
						.append("true")
						.append("</success>")
						.toString();
			}
		}
		catch (Exception e) {
				// TBD : Log		
		}
		return retVal;

	}
}
