/*
 * Handles a request to change the current project of a project explorer session and writes the
 * result straight to the HTTP response. After the base handler runs, it looks up the explorer
 * session and checks the license for that session and the client address. On a license problem it
 * writes an HTML page that a script pushes into the top window. Otherwise it loads the project
 * named by the projid parameter, stores its identifier on the session under _PID_ and writes a
 * projectswitched payload. Other failures write the plain PROJECT_ERROR text.
 */
package com.bravoria.pjc.usecase.projectcontext;

import com.bravoria.pjc.security.PJCConstants;
import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.pjc.exception.LicenseException;
import com.bravoria.pjc.project.PJCProjectServiceControllerLocator;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SecuritySessionContext;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.PrintWriter;
import java.math.BigDecimal;

public class ProjectSwitchUseCaseHandler extends DefaultUseCaseHandler implements PJCConstants
{
    private static final String PROJECT_ERROR = "FAILED TO GET PROJECT";    
    /**
     * Set by getProjectArtifactID and read back when the payload is written, so the lookup must
     * run before that output; String.valueOf turns a still-null name into the text null.
     */
    private String projectName;

  public ProjectSwitchUseCaseHandler()
    {
    } 

/*++ handleRequest
Makes a call to switch project context and return updated content based on new project.
--*/
  public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest)
  throws UseCaseException
  {
		// Do generic/super specific processing
		IUseCaseResponse response = super.handleRequest(useCaseRequest);
		// The base handler call sits outside this try, so its UseCaseException reaches the caller;
		// anything thrown inside ends in the catch below, which writes PROJECT_ERROR.
		try {
			response.getHttpResponse().setContentType("text/html");								
			
			IHttpRequest request = useCaseRequest.getHttpRequest();
			// this needs to get the explorer session regardless.
			ISessionManager aSessionManager = SessionManager.getInstance();
			ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);

			String sRemoteAddr = "";
				// If reading the client address throws, the license check still runs, with the
				// address left empty.
				try {
					sRemoteAddr = request.getRemoteAddr();
				} catch (Exception ex) { }

				// check the license for an explorer session only.
				String result = "";
				try {
					 result = PJCLicenseManager.getInstance().checkLicense(aSession,sRemoteAddr);
					 // The check reports problems through its return text: any result containing
					 // Error, case-sensitive and anywhere in the string, stops the switch before
					 // the session is changed.
					 if (result.indexOf("Error")>=0) {
					    // means it wasn't able to check license properly because of errors.
						// output error and return the response
						 response.setXslUri("");
					 	 PrintWriter pw = response.getHttpResponse().getPrintWriter();
					 	 String errStrStart = new String();
					 	 String errStrEnd = new String();
					 	 errStrStart =  " <html><script>";
						 errStrEnd = " </script></html>";
					 	 StringBuffer str = new StringBuffer("<html>");
						 str.append("<body><table>");
						 str.append("<tr><td style=\"color:#cc3300;font-weight:600;text-decoration : none;\"> License Error:</td></tr>");
						 str.append("<tr><td>");
						 str.append(result);
						 str.append("</td></tr></table></body></html>");
						 // The page is escaped into a single-quoted script string and written with
						 // top.document.write, so it replaces the top window's document rather
						 // than only the frame that made the request.
						 pw.println(errStrStart+" top.document.write('"+toScriptString(str.toString())+"');"+errStrEnd);
						 pw.flush();
						 pw.close();
						return response;
					 }
				} catch (LicenseException le) {
					// output license exception info
					response.setXslUri("");
					 PrintWriter pw = response.getHttpResponse().getPrintWriter();
					 String errStrStart = new String();
					 String errStrEnd = new String();
					 errStrStart =  " <html><script>";
					 errStrEnd = " </script></html>";

					 StringBuffer str = new StringBuffer("<html>");
					 str.append("<body><table>");
					 str.append("<tr><td style=\"color:#cc3300;font-weight:600;text-decoration : none;\"> License Error:</td></tr>");
					 str.append("<tr><td>");
					 str.append("Licensing exception occured. Make sure you have the proper licensing setup. ERROR: "+le.getMessage());
					 str.append("</td></tr></table></body></html>");
					 pw.println(errStrStart+" top.document.write('"+toScriptString(str.toString())+"');"+errStrEnd);
					 pw.flush();
					 pw.close();
						return response;
				}

			if (aSession != null) {
				// A session whose security context is not a SecuritySessionContext throws
				// ClassCastException here, which the outer catch turns into PROJECT_ERROR.
				SecuritySessionContext securityContext = (SecuritySessionContext)aSession.getSecurityContext();
			    SecurityContext realSecurityContext = securityContext.getSecurityContext();	
			    String projid = useCaseRequest.getHttpRequest().getParameter("projid");
			    				
				ArtifactIdentifier anArtifact = null;

				// The actual switching is done here.
				PrintWriter pw = response.getHttpResponse().getPrintWriter();

                // A missing or non-numeric projid also makes the lookup return null, since the
                // number parse fails inside its try.
                anArtifact = getProjectArtifactID(realSecurityContext, projid);
                // a project that could not be retrieved ends in the error output below and keeps the current project
                if (anArtifact == null)
                    throw new Exception(PROJECT_ERROR);
                aSession.setAttribute("_PID_", anArtifact);

				System.out.println("Artifact id is " +anArtifact);
				// The payload sits in CDATA inside a projectId element, with both attributes
				// escaped; for a project named A&B whose resource ID prints as 42 it carries
				// <project name="A&amp;B" id="42" />.
				pw.write("<projectId><![CDATA[<payload eventName=\"projectswitched\" version=\"1.0\"><project name=\""+toXmlAttribute(String.valueOf(projectName))+"\" "+"id=\""+toXmlAttribute(anArtifact.getResourceID().toString()) + "\" /></payload>]]>"+"</projectId>");
				System.out.println("<projectId><![CDATA[<payload eventName=\"projectswitched\" version=\"1.0\"><project name=\""+projectName+"\" "+"id=\""+anArtifact.getResourceID().toString() + "\" /></payload>]]>"+"</projectId>");
				pw.flush();
				pw.close();

			}else{
			    // no session found
				PrintWriter pw = response.getHttpResponse().getPrintWriter();
				// Without an explorer session nothing further is done and the same error text is
				// written as for a failed lookup.
				pw.write(PROJECT_ERROR);
				pw.flush();
				pw.close();
			}
		} catch(Exception e)
 		{
               PrintWriter pw = response.getHttpResponse().getPrintWriter();
               pw.write(PROJECT_ERROR);
               pw.flush();
               pw.close();
		}
		
		return response;
   }

	/**
	 * Looks up the project with the given id, remembers its name and returns its identifier,
	 * or null if it could not be retrieved.
	 */
	private ArtifactIdentifier getProjectArtifactID(SecurityContext realSecurityContext, String projectId)
	{
        ISimpleArtifact anArtifact = null;
        try {
            IProjectServiceController aProjSvc = PJCProjectServiceControllerLocator.getInstance();
            // The id must be a decimal number such as 1005; text like abc throws
            // NumberFormatException and a null id throws as well, and both are caught below.
            BigDecimal projBD = new BigDecimal (projectId);
            anArtifact = aProjSvc.getProject(realSecurityContext,	new ProjectIdentifier(projBD));
            // The name is stored before the identifier is returned; a non-String attribute throws
            // ClassCastException and the method returns null.
            projectName = (String) anArtifact.getAttribute (new Key("project_name"));
        } catch (Exception e) {
            System.out.println("Failed to retrieve projects");
            return null;
        }

        System.out.println("Retrieved the project successfully");
        return anArtifact.getID();
	}

	/**
	 * Replaces the five XML special characters with entities so the value fits in a double-quoted
	 * attribute; Tom's "plan" becomes Tom&apos;s &quot;plan&quot;.
	 */
	private static String toXmlAttribute(String s)
	{
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private static String toScriptString(String s)
	{
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\'': b.append("\\'"); break;
				case '"': b.append("\\\""); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '<': b.append("\\u003c"); break;
				case '>': b.append("\\u003e"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
