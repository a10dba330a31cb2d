/*
 * Converts a TCML file, named by the "path" request parameter, through the PJC service controller
 * and answers with a serialized SerializableString instead of HTML. The flag and text of that
 * object report the outcome: true with "ok" only when the conversion call returns normally,
 * otherwise false with "failed". The session is looked up from the raw servlet request, and its
 * security context is passed to the conversion. The object stream is flushed and closed in a
 * finally block, and then the path is written to the audit log.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.Constants;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.servicecontroller.IPJCServiceController;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.pjc.servicecontroller.PJCServiceLocator;
import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TcmlConversionUseCaseHandler  extends HttpServletBasedUseCaseHandler
        implements Constants {      
        
	private static String PARAM_FILE = "path" ;
	private static String CLASS_NAME = "com.bravoria.pjc.usecase.TcmlConversionUseCaseHandler";
    public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";
    static Logger logger = Logger.getLogger( PROJECTCONSOLE_LOGGING );
    
    private static String error_template = null;
    
    
    public void handleRequest( HttpServletRequest req, HttpServletResponse response) 
        throws IOException, UseCaseException {
    	
    	System.out.println("Entering handlerequest method of TcmlConversionUseCaseHandler");    		
        
        ISessionManager aSessionManager = SessionManager.getInstance();
        ISession aSession = aSessionManager.getSession(req, ContextID.PROJECTEXPLORER);
        
		String sRemoteAddr = "";
		try {
			sRemoteAddr = req.getRemoteAddr();
		} catch ( Exception ex ) {
		}

		// Check License
		ObjectOutputStream output=null;
		// A single status object is reused and may be written to the stream more than once on the
		// failure paths.
		SerializableString ss= new SerializableString();
		Object[] loggingParams=new Object[1] ;
		
		try 
		{
		    // The object stream wraps the servlet output stream, so the client must read Java
		    // serialized objects.
		    output = new ObjectOutputStream(response.getOutputStream());
		    
			String result = PJCLicenseManager.getInstance().checkLicense ( aSession, sRemoteAddr );
			// Here only the exact string "OK" counts as a licensed result. Any other result writes
			// a failed status, and processing then continues.
			if ( !result.equals("OK") ) {
			    
			    ss.setBoolean(false);
			    ss.setString("failed");			    
			    output.writeObject(ss);			    
			}
			
			// A missing path skips the conversion and success stays false, so the final object
			// reports "failed".
			String tcmlFile = req.getParameter(PARAM_FILE);
			loggingParams[0] = tcmlFile;
			boolean success = false;
			
			if (tcmlFile != null) 
			{
				try 
				{
				    PJCServiceLocator sl = new PJCServiceLocator();
				    IPJCServiceController pjcsc = (IPJCServiceController)sl.getServiceInstance();
				    // The conversion runs under the session's security context. Any exception from
				    // locating the controller or converting is caught here and reported as failed.
				    pjcsc.convertTCMLandStore(aSession.getSecurityContext(), tcmlFile);
				    success = true;
				} 
				catch (Exception ppe) 
				{
				        ss.setBoolean(false);
					    ss.setString("failed");	
					    output.writeObject(ss);
				}
			}
			
			if(success)
			{   			    
			    ss.setBoolean(true);
			    ss.setString("ok");
			}
		
			else 
			{
			    ss.setBoolean(false);
			    ss.setString("failed");			    
			}
			output.writeObject(ss);
			
		} 
		catch ( Exception e ) 
		{
			    // Any other exception in the block, such as a failed license check, writes a
			    // failed status.
			    ss.setBoolean(false);
			    ss.setString("failed");
		        output.writeObject(ss);		    	    
		}
		finally
		{		  
		    output.flush();
		    output.close();
		}
		
		String logHeader = "";
		// The {0} placeholder is the requested path, or null when the parameter was absent.
		logger.info ( CLASS_NAME, "handleRequest",
		    logHeader + "AUD_PROJL_SUCC: Successfully processed action {0}.",
			loggingParams );		    
	 }

}
