/*
 * Deletes one node from a framed tree view and tells the browser frames to drop it. The session
 * for the project explorer context feeds a license check tied to the client address, and then a
 * group check that applies only to public nodes. If both pass, the service controller deletes the
 * node. On success, a script is written that removes the node from the tree, shows a confirmation
 * page and resets the cursors. Each branch writes its text to the same print writer, then flushes
 * and closes it before returning or throwing.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.exception.DeleteNodeException;
import com.bravoria.pjc.exception.LicenseException;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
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
import java.math.BigDecimal;

public class DeleteNodeInTreeUseCaseHandler extends DefaultUseCaseHandler { 
    /**
     * Points at the logger held by SecurityServices, so this handler's messages go to that same
     * logger object.
     */
    public static Logger logger  = SecurityServices.logger ;


    @Override
    public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) 
         		throws UseCaseException{
    logger.debug("DeleteNodeInTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)","Entering");

       String result = "";
       // The response from the parent handler supplies the HTTP writer that every branch below
       // writes to and closes.
       IUseCaseResponse response = super.handleRequest(useCaseRequest);  
       IHttpRequest request = useCaseRequest.getHttpRequest();
       PrintWriter pw = response.getHttpResponse().getPrintWriter();
       response.getHttpResponse().setContentType("text/html");
           
       ISessionManager aSessionManager = SessionManager.getInstance();
       // The same session object is used for the license check and for the security context that
       // authorizes the delete.
       ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(),ContextID.PROJECTEXPLORER);
      
       //Get the IP address of the user
        String sRemoteAddr = "";
        // If the address lookup throws, the failure is ignored and the license check runs with the
        // empty string.
        try
        {
            sRemoteAddr = request.getRemoteAddr();
        }
        catch(Exception ex)
        {
           
        }
      
        try
        {
            PJCLicenseManager aMgr = PJCLicenseManager.getInstance();
            result = aMgr.checkLicense(aSession,sRemoteAddr);
            // A result containing "Error" anywhere counts as a license failure and is echoed to
            // the client unchanged.
            if (result.indexOf("Error") >= 0)
            {
                response.setXslUri("");
                pw.println(result);
                pw.flush();pw.close();
                return response;
            }
        }
        catch(LicenseException le)
        {
          response.setXslUri("");
          pw.println("License Exception occurred. Make sure you have the proper licensing setup. ERROR:" + le.getMessage()); 
          pw.flush();pw.close();
          return response; 
        }
         
        try{   
            SecurityContext secCon = aSession.getSecurityContext();
            CataPrincipal aPrincipal = secCon.getPrincipal();
       
            response.getHttpResponse().setContentType("text/html");
            PJCServiceController svc = (PJCServiceController)PJCServiceController.getInstance();
    
            String nodeStatus = request.getParameter("NODESTATUS");
            // A request without NODESTATUS leaves nodeStatus null, so this call throws a
            // NullPointerException, which the first catch below reports and rethrows.
            if(nodeStatus.equals("public"))
            {
                // Only org admins may delete public nodes
                AuthorizationManager authMgr = MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);
                // Membership is checked with the principal's person key against the org admin
                // group key; non-public statuses skip this check entirely.
                if(!authMgr.isPrincipalInGroup(aPrincipal.getPersonKey(), SecurityServices.getInstance().getPJCOrgAdminGroup().getKey()))
                {               
                    response.setXslUri("");
                    pw.println("User is not authorized to perform this action");
                    pw.flush();pw.close();
                    return response;
                }
            }
            String nodeId = request.getParameter("NODEID");            
            // The node id is passed as the raw request string; it is parsed as a number only
            // afterwards, for the script.
            svc.deleteNode(secCon,nodeId,nodeStatus);
            
            String strStart = " <html><script>";
            String strEnd =   " </script></html>";
	      // The id is parsed after the delete has already run, so a non-numeric id fails here,
	      // with the generic catch, even though the node is gone; for "0042" the script receives
	      // 42.
	      pw.println(strStart + " top.tree.deleteNode("+new BigDecimal(nodeId)+"); " 
						+ "top.contentFrame.location = '/projectconsole/pjc/html/confirmation.html';"
						+ "top.treeFrame.document.body.style.cursor = 'default';"
						+ "top.contentFrame.document.body.style.cursor = 'default';"
						+ strEnd);

            pw.flush();
            pw.close();

        }
        catch(NullPointerException nPe)
        {
        
                    pw.println("Nullpointer exception occured while deleting a node.");
                    pw.flush();
                    pw.close();
                    throw new UseCaseException("Nullpointer exception occured in DeleteNodeInTreeUseCaseHandler");
         
        }
        catch(DeleteNodeException de)
        {
             String mesg = de.getMessage();
             // A message containing "Access denied" is shown to the user as a node-in-use alert
             // and returns normally instead of throwing.
             if (mesg.indexOf("Access denied")>= 0)
             {
                logger.severe("DeleteNodeInTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)","Access denied. Node is in use.");
	                 response.setXslUri(null);
	      	result = "<html> <script language=\"javascript\"> alert(\"Access denied. Node is in use.\");top.treeFrame.document.body.style.cursor = 'default';top.contentFrame.document.body.style.cursor = 'default';</script> </html>";
             pw.println(result);
             pw.flush();pw.close();
             return response;
           }
            
            // Any other delete failure is logged, its message is written to the client, and it is
            // rethrown as a UseCaseException.
            logger.severe("DeleteNodeInTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)","An error occured in the handlerequest method of the PasteNodeToTreeUseCaseHandler" + de.getMessage());
            pw.println(de.getMessage());
            pw.flush();
            pw.close();
            throw new UseCaseException(de.getMessage());
        }
        catch(Exception eXception)
        {
            // Any other failure, including a bad number format in the success script, is written
            // out and rethrown with the same message.
            pw.println(eXception.getMessage());
            pw.flush();
            pw.close();
            throw new UseCaseException(eXception.getMessage());
         
         }
    // This is reached only after a successful delete, because every failure path above either
    // returns or throws.
    logger.debug("DeleteNodeInTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)","Leaving");
      return response;
    }
}
