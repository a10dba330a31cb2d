/*
 * Writes the XML of one project, selected by the numeric projid request parameter, as the response
 * body. The security context comes from the session of this request. The project is loaded through
 * the project service and written with toXML(false). Any exception along the way makes the handler
 * return null instead of a response.
 */
package com.bravoria.pjc.usecase.projectcontext;

import com.bravoria.pjc.security.PJCConstants;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.pjc.project.PJCProjectServiceControllerLocator;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.SecuritySessionContext;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.PrintWriter;
import java.math.BigDecimal;

public class ProjectSummaryUseCaseHandler extends DefaultUseCaseHandler
	implements PJCConstants {
		
  @Override
  public IUseCaseResponse handleRequest( IUseCaseRequest useCaseRequest)
	throws UseCaseException {
    
	try{
		IUseCaseResponse response = super.handleRequest(useCaseRequest);
		response.getHttpResponse().setContentType("text/html");
		
		// Throws, and so ends with a null return, when the session or its security context is
		// missing.
		SecurityContext securityContext = ((SecuritySessionContext)SessionManager.getInstance().getSession(
			useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER).getSecurityContext()).getSecurityContext();
		
		String projid = useCaseRequest.getHttpRequest().getParameter("projid");
		
		IProjectServiceController psc = PJCProjectServiceControllerLocator.getInstance();
		
		// The id must be a decimal number: "1024" becomes project 1024. A missing parameter or
		// text that is not a number makes the BigDecimal constructor throw.
		ProjectIdentifier pId = new ProjectIdentifier(new BigDecimal(projid));
		ISimpleArtifact thisProj = psc.getProject(securityContext,pId);
		
		StringBuffer xmlOutput = new StringBuffer();
		xmlOutput.append(thisProj.toXML(false));
		
		//write the response
		PrintWriter pw = response.getHttpResponse().getPrintWriter();
		pw.println(xmlOutput);
		pw.flush();
		pw.close();
		
		return response;
	}
	catch(Exception e){
		// Every failure, whether parsing, lookup or writing, ends here and returns null without
		// any output written.
		return null;
	}
   } // handleRequest
  
}
