/*
 * Builds an XML project list for the logged-in user and writes it to the response. The action
 * parameter (banner by default, or splash, dti, overview) decides how much detail each project
 * gets. Projects come from the project service through the session's security context. For the
 * overview action, the names of project leaders are resolved through a separate context returned
 * by circumventSecurity. Failures are logged and leave partial output instead of ending the
 * request. The four-slot loggingParams array is shared by all log calls: {0} login, {1} last
 * project id written, {2} action, {3} error text.
 */
package com.bravoria.pjc.usecase.projectcontext;

import com.bravoria.pjc.security.PJCConstants;
import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.User;
import com.catapulse.memsvc.UserManager;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.project.PJCProjectServiceControllerLocator;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ProjectRole;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.ProjectArtifact;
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
import java.util.Iterator;
import java.util.List;

public class ProjectListUseCaseHandler extends DefaultUseCaseHandler implements PJCConstants {
  @Override
  public IUseCaseResponse handleRequest( IUseCaseRequest useCaseRequest)
  	throws UseCaseException {
    
	IUseCaseResponse response = super.handleRequest(useCaseRequest);
		response.getHttpResponse().setContentType("text/html");
  
		IHttpRequest request = useCaseRequest.getHttpRequest();
  
		ISessionManager aSessionManager = SessionManager.getInstance();
		ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);
		
		StringBuffer xmlOutput = new StringBuffer(""); 
		xmlOutput.append("<?xml version=\"1.0\"?><appRoot>");
		
		boolean gotSecurityContext = false;
		SecurityContext securityContext = null;
		
		// Every slot starts as the "not yet defined" marker, so log entries written before a value
		// is known still fill all placeholders.
		Object[] loggingParams=new Object[4] ;
		loggingParams[0] = UNDEF;
		loggingParams[1] = UNDEF;
		loggingParams[2] = UNDEF;
		loggingParams[3] = UNDEF;
		
		CataPrincipal user = null;
		String userLogin = null;
		
		// Get an operation from the request
		String action = request.getParameter(PARAM_ACTION);
		if ( (action == null) || ("".equals(action)) ) 
		{
			action = ACTION_BANNER; // Default to this if empty
		}

		loggingParams[2] = action;  // Save info for later
		String logHeader = "ClientID not defined: ";
		logger.info ( CLASS_NAME, "handleRequest",
				"AUD_PROJL_1: Using action = {2}",
				loggingParams );
		
		// Get the last project id from a bookmark
		String bmkProjId = request.getParameter("projid");
		// Blank or "-" bookmark ids mean that no project is preselected.
		if ( "".equals( bmkProjId ) || "-".equals( bmkProjId ) ) {
			bmkProjId = null;
		}
		
		// Process the action
		if ( aSession != null )
		{
			//Get the security context
			try
			{				
				// The flag is set before the principal lookup. A non-null context whose principal
				// lookup then throws still goes on, with userLogin left null.
				securityContext = ((SecuritySessionContext)aSession.getSecurityContext()).getSecurityContext();
				
				if ( securityContext != null )
					gotSecurityContext = true;
				
				user = securityContext.getPrincipal();
				userLogin = user.getLogin();
				loggingParams[0] = userLogin;
			  
			} catch ( Exception secConE ) {
				logger.severe ( CLASS_NAME, "handleRequest",
						"ERR_PROJL_SC: Failed to retrieve a security context.",
						loggingParams );
			} 
			
			
			// Without a security context, the output is just an empty appRoot element; a splash
			// request gets only the splash tag.
			if (gotSecurityContext) {
				if (action.equals(ACTION_SPLASH)){
					xmlOutput.append(SPLASH_TAG);
				}
				else {				
				                    
					// Get a list of projects for this user.
					
					IProjectServiceController psc =
					 PJCProjectServiceControllerLocator.getInstance();
					
					try
					{ 
						// An empty list logs the fact and still writes an empty appRoot.
						List projList = psc.findProjectsByLoginName(securityContext,userLogin);
						Iterator listIt = projList.iterator();
						if (projList.isEmpty()){
							logger.info ( CLASS_NAME, "handleRequest",
								logHeader + "AUD_PROJL_2: Found no projects for user {0}.",
								loggingParams );
						} else {
							// one or more projects exist for the requesting user
							if ( (action.equals(ACTION_BANNER))
									&& (bmkProjId != null) ) {
								// The bookmarked id is echoed only for the banner action and only
								// when the user has at least one project.
								xmlOutput.append("<selectedId>"+escapeXml(bmkProjId)+"</selectedId>");
							}
							// This is the 1-based position in the overview. Only projects that
							// reach the overview branch increment it, so the third listed project
							// normally gets <idIdx>3</idIdx>.
							int idxCount = 0 ;
							while (listIt.hasNext()) {
								// process each project
								xmlOutput.append("<project>");
								// The project element is opened before this try and closed in its
								// finally, so one failing project still leaves a closed element
								// and the loop goes on to the next.
								try
								{
									// get the actual project
									ProjectArtifact thisProj = (ProjectArtifact)listIt.next();
									
									ArtifactIdentifier projIdent =
										thisProj.getID();			    
									
									String projName = (String)thisProj.getAttribute(new Key("project_name"));
									// get project name and write it to response
									xmlOutput.append("<name>");
									// String.valueOf turns a missing name into the text "null"
									// before escaping.
									xmlOutput.append(escapeXml(String.valueOf(projName)));
									xmlOutput.append("</name>");
									// get project ID and write it to response
									String projIdStr = projIdent.toString();								    
									xmlOutput.append("<id>");
									xmlOutput.append(projIdStr);
									xmlOutput.append("</id>");
									// Keeps the id of the last project written, for the {1}
									// placeholder in error logs.
									loggingParams[1] = projIdStr;
									
									// Banner and dti entries contain only the name and the id.
									if ( action.equals(ACTION_BANNER) || action.equals(ACTION_DTI) ) {							    
									    // name and id are all these actions need
									}
									else if ( action.equals(ACTION_OVERVIEW) ) { // get leads
										
										// status and description are fixed values
										xmlOutput.append("<idIdx>");
										xmlOutput.append(++idxCount);
										xmlOutput.append("</idIdx>");
										xmlOutput.append("<status>");
										xmlOutput.append("Active");
										xmlOutput.append("</status>");
										xmlOutput.append("<description>");
										xmlOutput.append("PJC Project for testing");
										xmlOutput.append("</description>");
										// get project leads
										xmlOutput.append("<projectLeaders>");
										// Leaders are looked up per project, with the requester's
										// context, by the project leader role.
										try {
											List leadList = psc.findMembers(securityContext,
													projIdent,
													ProjectRole.PROJECT_LEADER);
											Iterator leadIt = leadList.iterator();
											if (leadList.isEmpty()){
												xmlOutput.append(NO_LEADS);
											}
											else {
												// User records are read through the context that
												// circumventSecurity returns, not through the
												// requester's context.
												SecurityContext masterContext = circumventSecurity();
												
												UserManager um = masterContext.getUserManager();
												while (leadIt.hasNext()) {
													ArtifactIdentifier memberID = (ArtifactIdentifier)leadIt.next();
													// The member's resource id becomes the person key
													// passed to findUser.
													PersonKey pk = new PersonKey(memberID.getResourceID());
													User cp = um.findUser(pk);
													String firstName = cp.firstName;
													String lastName = cp.lastName;
													xmlOutput.append("<person>");
													xmlOutput.append("<firstName>");
													xmlOutput.append(escapeXml(String.valueOf(firstName)));
													xmlOutput.append("</firstName>");
													xmlOutput.append("<lastName>");
													xmlOutput.append(escapeXml(String.valueOf(lastName)));
													xmlOutput.append("</lastName>");
													xmlOutput.append("</person>");
												} // while there are more project leaders
											} // else
										} // try
										catch (Exception pLeadE) {
											// A failure in the leader lookup is logged as a
											// warning. The finally block still closes
											// projectLeaders, and the rest of the project stays in
											// the output.
											loggingParams[3] = pLeadE.toString();
											logger.warning ( CLASS_NAME, "handleRequest",
													logHeader + "ERR_PROJL_LD: Failed to retrieve leads for user {0}, project {1}, action {2} due to: {3}",
													loggingParams );
										} finally {
											xmlOutput.append("</projectLeaders>");
										}
										
									}
									else { // unknown code returned
										// An action not listed here still writes name and id for
										// each project and logs once per project.
										logger.info ( CLASS_NAME, "handleRequest",
												logHeader + "ERR_PROJL_AC: Received illegal action code {2} from user {0}.",
												loggingParams );
									}
									
								
								}
								catch (Exception projE) {
									loggingParams[3] = projE.toString();
									logger.severe ( CLASS_NAME, "handleRequest",
									   logHeader + "ERR_PROJL_RP: Failed to retrieve project " +
									   "info for user {0}.  Last successful project retrieved was: {1}\n. " + 
									   " Action is {2}.  This error due to: {3}",
										loggingParams );
								} // catch
								finally {
									// close project tag
									xmlOutput.append("</project>");
									xmlOutput.append("\n");
								}
							} // while there are more projects		  
						}// else there are projects for this user
					}
					catch (Exception pListE) {
						loggingParams[3] = pListE.toString();
						logger.severe ( CLASS_NAME, "handleRequest",
								logHeader + "ERR_PROJL_LPL: Failed to load project list for user {0} " +
								"with action {2} due to: {3}.",
								loggingParams );
					} // catch
				} // else action isn't splash screen
			} // if got a security context
			else {
				// This message is logged when no security context was obtained, although the
				// session itself exists.
				logger.severe ( CLASS_NAME, "handleRequest",
						"ERR_PROJL_SESS: Failed to retrieve a session!" );            
			} //else did not get a security context
		
		
			// close the xml output
		  	xmlOutput.append("</appRoot>");
		  	// The response body is written only when a session was found. A null session returns
		  	// the response with nothing written.
		  	PrintWriter pw = response.getHttpResponse().getPrintWriter();
		  	pw.println(xmlOutput);
		  	pw.flush();
		  	
		  	logger.info ( CLASS_NAME, "handleRequest",
		  			logHeader + "AUD_PROJL_SUCC: Successfully processed action {2} for user {0}.",
					loggingParams );
	      
		} // if the session is valid
	  
	  return response;
   } // handleRequest
  
   /**
    * Gets a user session from the authentication manager named "catasec". Any failure is thrown to
    * the caller, where the leader lookup catches it.
    */
   public SecurityContext circumventSecurity () throws Exception{
		  
		  // create a user session object to get a master security context
		  MembershipServicesFactory factory = MembershipServicesFactory.getInstance();
		  AuthenticationManager authenticationMgr = factory.getAuthenticationManager( "catasec" );
		  return authenticationMgr.getUserSession();
		  
	  }

  // Escapes markup characters of the values written into the XML output
  private static String escapeXml(String value) {
	  // Ampersands are replaced first so that the entities added afterwards are not escaped again.
	  // For example "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	  return value.replace("&", "&amp;").replace("<", "&lt;")
			  .replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  /**
   * Action values compared against the action parameter. Banner is the default.
   */
  private static String ACTION_BANNER = "banner";
  private static String ACTION_OVERVIEW = "overview";
  private static String ACTION_SPLASH = "splash";  
  private static String PARAM_ACTION = "action";
  private static String SPLASH_TAG = "<splashonly/>";
  private static String NO_LEADS = "none";
  private static String ACTION_DTI = "dti";

  /**
   * Class identifier used in log entries.
   */
  private static String CLASS_NAME = 
  	"com.bravoria.hds.usecase.ProjectListUseCaseHandler";
  
  public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";
  static Logger logger = Logger.getLogger( PROJECTCONSOLE_LOGGING );
  
  /**
   * Placeholder for logging parameters not yet known.
   */
  private static String UNDEF = "not yet defined";
  
}
