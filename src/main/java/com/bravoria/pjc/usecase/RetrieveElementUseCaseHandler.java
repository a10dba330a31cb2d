/*
 * Handles a request for an artifact page or for the children of an artifact tree, and writes
 * either the service's markup or a filled error page to the response. A license check runs first
 * and can end the request early. The request parameters become an ElementQuery that the PJC
 * service controller resolves, unless the option parameter asks to replay the page query saved in
 * the session. The returningTree flag is set from the stylesheet or the action and is carried into
 * every error output, so the error stylesheet knows whether it is drawn inside the tree.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.Constants;
import com.bravoria.dataTypes.nv_type;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.exception.LicenseException;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Loads an artifact page or the children of an artifact tree
 * through the PJC service controller.
 */
public class RetrieveElementUseCaseHandler extends DefaultUseCaseHandler
    implements Constants {
        
	private static String PARAM_ACTION = "action";
	private static String PARAM_OPTION = "option";
	
	private static String CLASS_NAME = "com.bravoria.pjc.usecase.RetrieveElementUseCaseHandler";

    public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";
    static Logger logger = Logger.getLogger( PROJECTCONSOLE_LOGGING );
    
    /**
     * Cached error page template, read from disk on the first error and then shared by every
     * request on every handler instance.
     */
    private static String error_template = null;
 
    /**
     * Loads the actual page for the artifact.
     */
    @Override
    public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) throws UseCaseException 
    {
        IUseCaseResponse response = super.handleRequest(useCaseRequest);
        response.getHttpResponse().setContentType("text/html");
        
        // Becomes true when the framework's stylesheet is a recursive tree stylesheet or the
        // action is the children action; it decides the inTree and returntree values in error
        // output.
        boolean returningTree = false;
        String respXSL = response.getXslUri();
        if ( (respXSL != null) && (respXSL.indexOf("rtmlAddTreeRecursive") >= 0) )
		{
			returningTree = true;
			
			// The tree stylesheet has a variant for user agents that are not IE; IE keeps the
			// standard file.
			if (!useCaseRequest.getHttpRequest().getUserAgent().isIE()) {
				response.setXslUri("/pjc/xsl/rtmlAddTreeRecursive_Netscape.xsl");
			}
			else {
				response.setXslUri("/pjc/xsl/rtmlAddTreeRecursive.xsl");
			}
		}
 
        IHttpRequest request = useCaseRequest.getHttpRequest();
        
        ISessionManager aSessionManager = SessionManager.getInstance();
        ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);
        
		// If reading the remote address throws, the license check gets an empty string instead.
		String sRemoteAddr = "";
		try {
			sRemoteAddr = request.getRemoteAddr();
		} catch ( Exception ex ) {
		}

		// Check License
		PrintWriter pw = response.getHttpResponse().getPrintWriter();
		try {
			// A result that contains "Error" anywhere is treated as a refusal: the stylesheet URI
			// is cleared and the message is written straight to the response.
			String result = PJCLicenseManager.getInstance().checkLicense ( aSession, sRemoteAddr );
			if ( result.indexOf("Error") >= 0 ) {
				response.setXslUri("");
				pw.println( result );
				pw.flush();
				pw.close();
				return response;
			}
		} catch ( LicenseException le ) {
			response.setXslUri("");
			pw.println( "License Exception occurred. Make sure you have the proper licensing setup. ERROR:" + le.getMessage() );
			pw.flush();
			pw.close();
			return response;
		}
        
        
        String action = request.getParameter(PARAM_ACTION);
        // A missing or blank action falls back to the children action, which also marks the
        // response as a tree.
        if ( (action == null) || ("".equals(action)) ) 
        {
            action = ElementQuery.ACTION_CHILDREN; // Default to this if empty
        }
        
        if ( ElementQuery.ACTION_CHILDREN.equals(action) )
	        returningTree = true;
        
        String option = request.getParameter(PARAM_OPTION);
        
		// Holds the action for the {0} placeholder in the final audit log entry.
		Object[] loggingParams = new Object[1];
        loggingParams[0] = action;
              
        PJCServiceLocator sl = new PJCServiceLocator();
        IPJCServiceController pjcsc = (IPJCServiceController)sl.getServiceInstance();
        
        ElementQuery elementQuery = null;
        // With no option parameter, a new query is built from all request parameters. Only page
        // queries are stored as "lastpage", so a later refresh replays the last page and not a
        // tree expansion.
        if ( option == null ) {
        	elementQuery = new ElementQuery(); 
			elementQuery.setRequestType(action);
			elementQuery.setRequestProperties(buildRequestProperties(request));            

			if ( ElementQuery.ACTION_PAGE.equals(action) )
				aSession.setAttribute("lastpage", elementQuery);
		} else {
			// Regenerate the last page shown in this session
			elementQuery = (ElementQuery)aSession.getAttribute("lastpage");

			// A refresh before any page was stored in this session gets a plain prompt instead of
			// a report.
			if ( elementQuery == null ) {
				response.setXslUri("");
				pw.println("<br><center>Please select an artifact report and then click the refresh button.</center>");
				pw.flush();
				pw.close();
				return response;
			}
			
			// The replayed query gets soda_action=generateNow on the object returned from the
			// session.
			elementQuery.setRequestProperty("soda_action", "generateNow" );
		}
     
       
        try {            
			// The returned string goes to the response as is, unless it is null, empty or contains
			// an embedded exception element.
			String res = pjcsc.locateElement(aSession, elementQuery);
			
			if ( res == null ) {
				Exception e = new Exception("Page returned was null");
				e.fillInStackTrace();
				
				res = processError(e, action, returningTree);
				response.setXslUri("/pjc/xsl/pjcError.xsl");
			}
			// This also runs when processError above returned an empty string because the template
			// could not be read.
			if ( res.equals("") ) {
				Exception e = new Exception("Page returned was empty");
				e.fillInStackTrace();
				
				res = processError(e, action, returningTree);
				response.setXslUri("/pjc/xsl/pjcError.xsl");
			}
			
			
			// Rewrap an embedded exception so the error stylesheet knows whether it is shown in the tree
			int pis = res.indexOf("<exception>");
			// Everything before and including the first "<exception>" tag (11 characters) is
			// dropped and replaced by a new declaration and tag with an inTree child. For example
			// "<?xml ...?><exception><msg>x</msg>" in a tree becomes "<?xml
			// ...?><exception><inTree>true</inTree><msg>x</msg>". A tag at position 0 is left
			// unchanged.
			if ( pis > 0 ) {				
				if ( returningTree )
					res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><exception><inTree>true</inTree>" + res.substring( pis + 11 );
				else
					res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><exception><inTree>false</inTree>" + res.substring( pis + 11 );
				
				response.setXslUri("/pjc/xsl/pjcError.xsl");
			}
				pw.println( res );
			
        } catch (PjCProcessException ppe) {
        	// A processing failure from the controller is shown through the error stylesheet and
        	// not passed up to the framework.
        	response.setXslUri("/pjc/xsl/pjcError.xsl");
			pw.println( processError(ppe, action, returningTree) );
        }        
        pw.flush();
        pw.close();

        String logHeader = "";
        // This entry is logged after every path that reaches this point, including ones that wrote
        // an error page.
        logger.info ( CLASS_NAME, "handleRequest",
				logHeader + "AUD_PROJL_SUCC: Successfully processed action {0}.",
				loggingParams );            
        
        return response;
    }
    

    /**
     * Fills the error template with the details of the given exception.
     */
    private String processError(Exception ex, String action, boolean returningTree)
	{
		try {
			// The template path is the web document directory joined with the ERROR_TEMPLATE_FILE
			// property. If reading it throws, the caller gets an empty string and the template
			// stays unloaded, so the next error tries again.
			if ( error_template == null ) {
				error_template = fileSystemService.getFile
					(WPFMain.getInstance().getDocDir() + PJCServiceController.getProperty("ERROR_TEMPLATE_FILE"));
				
			}
		    
	    } catch ( Exception e ) {
			return "";
		}
				
		nv_type[] paramArry = new nv_type[6];
		CharArrayWriter stackTrace = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(stackTrace);
		// Error code 1030 is fixed. The message, the exception text and the tree flag vary per
		// call and are passed to fillTemplate with the "<!--$$-" and "-$$-->" markers.
		paramArry[0] = new nv_type("errorcode", "1030");
		paramArry[1] = new nv_type("errorMsg", ex.getMessage());
		paramArry[2] = new nv_type("rootCause",ex.toString());
		paramArry[3] = new nv_type("stackTrace",stackTrace.toString());
		paramArry[4] = new nv_type("techSupportEmail", "");
		paramArry[5] = new nv_type("returntree", new Boolean(returningTree).toString());		

		return stringUtilities.fillTemplate( error_template, paramArry, "<!--$$-", "-$$-->");
		
	}
	
    private Hashtable buildRequestProperties(IHttpRequest req) {

		// Every request parameter is copied by name. Hashtable.put throws NullPointerException for
		// a null value, so each listed name must return a value from getParameter.
		Hashtable retVal = new Hashtable();

		Iterator it = req.getParameters();
		while (it.hasNext()) {
			String name = (String) it.next();
			String value = req.getParameter(name);
			retVal.put(name, value);
		}

		return retVal;
	}
 
}
