/*
 * Returns one of two HTML pages built by filling a template with the caller's session cookie
 * values. Both templates are read from the doc directory on first use and kept in static fields
 * shared by every instance. handleRequest then finds the SSM-SessionContext-ID and JSESSIONID
 * cookies, substitutes them into the template chosen by the action parameter and writes the
 * result.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.http.IHttpCookie;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Console usecase handler that returns the Dashboard or Dashboard Designer page, filled in with the session cookies.
 * The 'action' request parameter tells the class which page to return.
 */

public class DashboardAppletsUseCaseHandler extends DefaultUseCaseHandler {
	private static String PARAM_ACTION			= "action";

	private static String CLASS_NAME			=	"com.bravoria.pjc.usecase.DashboardAppletsUseCaseHandler";

	/**
	 * The static template fields stay null until the first request loads them, and later requests
	 * reuse the same strings.
	 */
	private static String dashboardDesignerTemplate = null;

	private static String dashboardTemplate = null;

	// Declare the logFile name
	public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";

	// Get the logger for the Logging area specified  the DEFAULT WPF OutputLogStream
	static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);


	public DashboardAppletsUseCaseHandler() {

	}

	/*=================================================================*
	* Public Methods
	*=================================================================*/
	/**
	* handleRequest method.  Main entry to the uses case.
	*
	* @param useCaseRequest - Wrapper for the HTTPRequest.
	* @throws UseCaseException
	*
	*/
	public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) throws UseCaseException {

		try {
			// Both templates load only when the designer template is null. Any failure ends the
			// request with UseCaseException before a response exists.
			if (dashboardDesignerTemplate == null)
			{
				dashboardDesignerTemplate = fileSystemService.getFile(WPFMain.getInstance().getDocDir() +PJCServiceController.getProperty("DASH_DESIGNER_TEMPLATE_FILE"));
				dashboardTemplate = fileSystemService.getFile(WPFMain.getInstance().getDocDir() +PJCServiceController.getProperty("DASH_ANALYZER_TEMPLATE_FILE"));
			}
		} catch (Exception e) {
			throw new UseCaseException("Couldn't load Dashboard or Designer templates");
		}

	    IUseCaseResponse response = super.handleRequest(useCaseRequest);	
        response.getHttpResponse().setContentType("text/html");  
        
        IHttpRequest request = useCaseRequest.getHttpRequest();
        
        ISessionManager aSessionManager =  SessionManager.getInstance();
        // The session lookup's result is not kept.
        aSessionManager.getSession( useCaseRequest.getSessionId(),  ContextID.PROJECTEXPLORER);
        
        String action = request.getParameter(PARAM_ACTION);
        
        //Temp use for logging stuff
        Object[] loggingParams = new Object[1];
        loggingParams[0] = action;
        PrintWriter pw = response.getHttpResponse().getPrintWriter();
        
        String SSNCookie = "";
        String JSessionID ="";
        IHttpCookie ourCookie= null;
        
        Iterator cookies = request.getCookies();
       
		int count = 0;
				
        // The loop stops once two matching cookies have been counted. A cookie that is not found
        // leaves its value as an empty string.
        if (cookies !=null)
        while (cookies.hasNext())
        {
        	ourCookie = request.getCookie((String)cookies.next());
        	    	
        	if (ourCookie.getName().equals("SSM-SessionContext-ID"))
        	{
        		count++;
        		SSNCookie = ourCookie.getValue();
        	}    
			     
        	if (ourCookie.getName().equals("JSESSIONID"))
		    {
				count++;
				JSessionID = ourCookie.getValue();
		    }	  

		    if (count == 2) break;	
		}
			
		// The template placeholders are named dashSSNSessionCookie and dashJSessionCookie, and
		// fillTemplate finds them between the "<!--!" and ">" delimiters.
		nv_type paramArry[] = new nv_type[2];
		
		//Create array of nv_type
		paramArry[0] = new nv_type("dashSSNSessionCookie",SSNCookie);
		paramArry[1] = new nv_type("dashJSessionCookie",JSessionID);
		
		String forward = "";
		
		// "launchDashboardDesigner" selects the designer template and "launchDashboard" the
		// analyzer template; any other or missing action leaves forward empty.
		if (action != null && "launchDashboardDesigner".equals(action))
		{
			forward = stringUtilities.fillTemplate(dashboardDesignerTemplate,paramArry, "<!--!", ">" );
		}else if (action != null && action.equals("launchDashboard"))
		{	
			forward = stringUtilities.fillTemplate(dashboardTemplate,paramArry, "<!--!", ">" );
		}
		
        pw.println(forward);
        pw.flush();

        String logHeader="";
        // The success line is logged with the action value whether or not a page was produced.
        logger.info(CLASS_NAME, "handleRequest",logHeader+"AUD_PROJL_SUCC: Successfully processed action {0}.", loggingParams);


        return response;		
	}

}
