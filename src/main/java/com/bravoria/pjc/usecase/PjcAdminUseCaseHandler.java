/*
 * Tells the client-side page whether the signed-in user is a project console administrator, after
 * checking the license for the session and remote address. If the license result contains "Error",
 * or a LicenseException is thrown, it writes a script that replaces the top document with an error
 * table and returns. Otherwise it writes a script calling top.pjc.setPjcAdmin, passing true only
 * when the user's person key is in the org admin group. When the result contains "Warning", that
 * script also raises an alert.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.pjc.exception.LicenseException;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.PrintWriter;

public class PjcAdminUseCaseHandler extends DefaultUseCaseHandler {


	public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) throws UseCaseException {
		String result = "";
		IUseCaseResponse response = super.handleRequest(useCaseRequest);
		IHttpRequest request = useCaseRequest.getHttpRequest();	

		response.getHttpResponse().setContentType("text/html");

		ISessionManager aSessionManager = SessionManager.getInstance();
		ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);
		// Stays empty if the address lookup throws; the license check still runs with the empty
		// value.
		String sRemoteAddr = "";
		try {
			sRemoteAddr = request.getRemoteAddr();
		}catch (Exception ex) {
		}
		PrintWriter pw = response.getHttpResponse().getPrintWriter();
	
		
		try{
			/* Check the license on each load of the top page.
			   If there is a license error, display only the license message.
			*/
			result = PJCLicenseManager.getInstance().checkLicense(aSession, sRemoteAddr);
			// The substring test is case-sensitive, and a result containing both "Error" and
			// "Warning" takes this error path.
			if(result.indexOf("Error") >= 0){
				response.setXslUri("");
				String errStrStart = new String();
				String errStrEnd = new String();
				errStrStart = " <html><script>";
				errStrEnd = " </script></html>";
				
				StringBuffer str = new StringBuffer("<html>");
				str.append("<body><table>");
				str.append("<tr><td style=\"color:#cc3300;font-weight:600;text-decoration : none;\"> License Error:</td></tr>");
				str.append("<tr><td>");
				str.append(result);
				str.append("</td></tr></table></body></html>");
			
				// The error table is put into the top frame by document.write from a script block,
				// and the method returns before any admin check.
				pw.println(errStrStart + " top.document.write('" + str.toString() + "');" + errStrEnd);
				pw.flush();
				pw.close();
				
				return response;
			}
		}
		catch(LicenseException le){
			response.setXslUri("");
			
			String errStrStart = " <html><script>";
			String errStrEnd = " </script></html>";				
			StringBuffer str = new StringBuffer("<html>");
			str.append("<body><table>");
			str.append("<tr><td style=\"color:#cc3300;font-weight:600;text-decoration : none;\"> License Error:</td></tr>");
			str.append("<tr><td>");
			// Unlike the "Error" branch, the exception's message is shown here rather than the
			// license result.
			str.append("Licensing exception occured. Make sure you have the proper licensing setup. ERROR:" + le.getMessage());
			str.append("</td></tr></table></body></html>");
		
			pw.println(errStrStart + " top.document.write('" + str.toString() + "');" + errStrEnd);
			pw.flush();
			pw.close();
			return response;			
		}

		try{
			// Handle when there is a warning message about the license to display
			String licenseMsg = "";
			// Only "Warning" results add an alert; otherwise licenseMsg stays empty and the script
			// just sets the flag.
			if( result.indexOf("Warning") >= 0 )
				licenseMsg = " alert(\"" + result + "\");";		

			
			SecurityContext secCon = aSession.getSecurityContext();
				
			CataPrincipal aPrincipal = secCon.getPrincipal();
		
			response.getHttpResponse().setContentType("text/html");
		
			AuthorizationManager authMgr = MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);
					
			// Group membership is checked for the session principal's person key against the org
			// admin group's key; the result becomes the true or false argument below.
			if (authMgr.isPrincipalInGroup(aPrincipal.getPersonKey(), SecurityServices.getInstance().getPJCOrgAdminGroup().getKey())) {
				result = "<html> <script language=\"javascript\"> top.pjc.setPjcAdmin(true); " + licenseMsg + " </script> </html>" ;
			}
			else {
				result = "<html> <script language=\"javascript\"> top.pjc.setPjcAdmin(false); " + licenseMsg + " </script> </html>" ;				
			}

			pw.println(result);
			pw.flush();
			pw.close();
		}
		catch(NullPointerException nPe){
			throw new UseCaseException("A Null PointerException has occured in the PJCAdminUseCase**");
		}
		catch(Exception eXception){
			throw new UseCaseException("An error occured in the handlerequest method of the PJCAdminUseCase" + eXception.getMessage());
		}
		return response;
	}

}
