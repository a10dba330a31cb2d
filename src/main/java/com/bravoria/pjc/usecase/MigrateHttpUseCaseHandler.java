/*
 * Serves an admin-only servlet endpoint that, depending on the ACTION parameter, either imports
 * users from a semicolon-separated file in the temporary folder or creates an access-controlled
 * resource. It answers with one Java-serialized SerializableString holding a success flag and a
 * message. handleRequest first checks that the session principal is in the org admin group, then
 * calls createUsersFromFile or one of the createResource overloads. Those helpers catch their own
 * exceptions and report failure as a string beginning "ERROR: ", and callers detect failure by
 * searching for "ERROR". createUsersFromFile calls the five-argument createUser for each line,
 * which uses prepareUserForSave and then updateUserPasswordInDB.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.User;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.util.PhoneNumber;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.persist.JDCConnectionPool;
import com.bravoria.pjc.project.PJCProjectListenerProxy;
import com.bravoria.pjc.security.PJCConstants;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.projsvc.artifact.ProjectArtifact;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SecuritySessionContext;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.HttpRequest;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles user migration and resource creation requests.
 */
public class MigrateHttpUseCaseHandler extends HttpServletBasedUseCaseHandler {
	/**
	 * Same logger object as SecurityServices.logger, so messages from this handler go wherever
	 * that logger is configured to send them.
	 */
	public static Logger logger = SecurityServices.logger;
	/** makes each user's challenge answers, which nobody knows until the user sets his own */
	private static SecureRandom random = new SecureRandom();
	public MigrateHttpUseCaseHandler() {
		super();
	}
	/**
	 * Creates the Resource.
	 * @return String
	 * @param rsc com.catapulse.memsvc.Resource
	 * @param id BigDecimal
	 */
	public String createResource(Resource rsc, BigDecimal id)
	{
	    logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id)","Entering");
		String result="";
		try{
			CataPrincipal principal =SecurityServices.getInstance().getWebsecCataPrincipal();
			// The access control manager is obtained for the principal from
			// getWebsecCataPrincipal, not for the requesting user's security context.
			AccessControlManager aclMgr=SecurityServices.getInstance().getAccessControlManager(principal);
	
			// The id is wrapped as a ResourceKey and passed along with the new Resource, and
			// handleRequest supplies it from PARENT_ID. The returned key, not id, identifies the
			// created resource and becomes the result.
			ResourceKey rscKey=aclMgr.createResource(new ResourceKey(id),rsc,false);
			GroupKey groupKey=SecurityServices.getInstance().getPJCOrgAdminGroup().getKey();
			// The org admin group gets "crud" on the new resource, as in the other two overloads.
			aclMgr.addGroupToResource(rscKey, groupKey,"crud","active",0);
			result=rscKey.getId().toString();
			// The result of setResourceDescription is ignored; that method logs and returns its
			// own failures, so a created resource still yields its id here.
			setResourceDescription(rscKey.getId(),"");
		}catch(Exception e)
		{
			logger.severe("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id)","Exception occured while creating resource "+e.getMessage());
			// Failure value is "ERROR: " plus the exception message; handleRequest treats any
			// result containing "ERROR" as a failure.
			result="ERROR: "+e.getMessage();
		}
		logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id)","Leaving");
		return result;
	}
	/**
	 * Handles the Http Request.
	 * @param req javax.servlet.http.HttpServletRequest
	 * @param response javax.servlet.http.HttpServletResponse
	 * @exception java.io.IOException if the response cannot be written
	 * @exception UseCaseException if the use case fails
	 */
	public void handleRequest(HttpServletRequest req,HttpServletResponse response) throws IOException, UseCaseException {
	    logger.debug("MigrateHttpUseCaseHandler","handleRequest(HttpServletRequest req,HttpServletResponse response)","Entering");
	    ObjectOutputStream output =null;
		try{
			  ISessionManager aSessionManager =SessionManager.getInstance();
			  // The session is looked up for the PROJECTEXPLORER context. With no session,
			  // securityContext stays null and the check below rejects the request.
			  ISession aSession=aSessionManager.getSession(req,ContextID.PROJECTEXPLORER);
			  SecurityContext securityContext=null; 
			  if(aSession!=null){
					  securityContext = ((SecuritySessionContext)aSession.getSecurityContext()).getSecurityContext();
			  }else{
				  logger.severe("MigrateHttpUseCaseHandler","handleRequest(HttpServletRequest req,HttpServletResponse response)","Could not get the securitycontext");
			  }
			  // Gate: the request proceeds only if the session principal's person key is in the
			  // org admin group. Otherwise one failure object is written and the method returns
			  // before ACTION is read.
			  if(securityContext==null || !MembershipServicesFactory.getInstance().getAuthorizationManager(securityContext).isPrincipalInGroup(securityContext.getPrincipal().getPersonKey(),SecurityServices.getInstance().getPJCOrgAdminGroup().getKey())){
				SerializableString ss = new SerializableString();
				ss.setBoolean(false);
				ss.setString("ERROR: User is not authorized to perform this action");
				output=new ObjectOutputStream(response.getOutputStream());
				output.writeObject(ss);
				output.flush();
				output.close();
				return;
			  }
			  
		// ACTION is compared case-sensitively, and "migrate_user" and "CREATE_RESOURCE" are the
		// two values handled.
		String action=req.getParameter("ACTION");
		if(action.equals("migrate_user"))
		{
			  String userfile=req.getParameter("userfile");
			  // userfile arrives URL-encoded and is decoded once with the platform default
			  // charset. The decoded name is resolved against the temporary folder by
			  // createUsersFromFile.
			  String datafile=URLDecoder.decode(userfile);
				SerializableString ss = new SerializableString();
			  if(datafile==null){
				ss.setBoolean(false);
				String errStr="The userdata file cannot be null";
				ss.setString(errStr);
				output=new ObjectOutputStream(response.getOutputStream());
				output.writeObject(ss);
				output.flush();
				output.close();
				return;
			  }
				String res=createUsersFromFile(securityContext,datafile);
	  
				// Success requires the exact text "OK", which createUsersFromFile returns only
				// when no line failed; any other text is the last error message.
				if(res.equals("OK"))
					ss.setBoolean(true);
				else
					ss.setBoolean(false); 
				ss.setString(res);
				output=new ObjectOutputStream(response.getOutputStream());
				output.writeObject(ss);
				output.flush();
				output.close();
		}else if(action.equals("CREATE_RESOURCE")) {
		      IHttpRequest httpRequest = new HttpRequest(req); 
			  String name=httpRequest.getParameter("RESOURCE_NAME");
			  String suser=httpRequest.getParameter("USER_NAME");
			  String parentId=req.getParameter("PARENT_ID");
			  String type= req.getParameter("RESOURCE_TYPE");
			  String flag=req.getParameter("EVERYONE_FLAG");
			  Resource rsc=new Resource(name);
			  rsc.setType(type);
			  String res=null;
			  boolean bFlag=false;
			  // A blank or missing EVERYONE_FLAG selects the per-user overload, which needs
			  // USER_NAME. A non-blank flag selects the group overload, and USER_NAME is then
			  // ignored. Example: " true " trims to "true" and grants the user group read access,
			  // while "TRUE" or "yes" gives false.
			  if((flag==null)||(flag.equals(""))){
				  if((suser==null)||(suser.equals(""))){
					  res="ERROR: Both user and the everyone flag cannot be null";
				  }else{
					  // new BigDecimal(parentId) runs before createResource's own catch. A missing
					  // or non-numeric PARENT_ID therefore throws into the catch at the end of
					  // this method.
					  res = createResource(rsc,new BigDecimal(parentId),suser);
				  }
			  }else{
				  flag=flag.trim();
				  if(flag.equals("true"))
						bFlag=true;
				  else
						bFlag=false;

				  res = createResource(rsc,new BigDecimal(parentId),bFlag);
			  }
 			  output = new ObjectOutputStream(response.getOutputStream());
			  SerializableString ss = new SerializableString(); 
			  // Success means "ERROR" appears nowhere in res, which on success holds the new
			  // resource id.
			  if(res.indexOf("ERROR")<0) {
					ss.setBoolean(true);
			  } else {
					ss.setBoolean(false); 
			  }
			  ss.setString(res);
			  output.writeObject(ss);
			  output.flush();
			  output.close();
		   } 
        }catch(Exception e){
			e.printStackTrace();
			// Any exception above, including a failed parameter parse, still produces a failure
			// object whose message is "Exception occured in handleRequest" followed directly by
			// the exception text.
			output = new ObjectOutputStream(response.getOutputStream());
			SerializableString ss = new SerializableString(); 
			ss.setBoolean(false); 
			ss.setString("Exception occured in handleRequest"+e.getMessage());
			output.writeObject(ss);
			output.flush();
			output.close();
			System.out.println("Exception occured in handleRequest"+e.getMessage());
			logger.severe("MigrateHttpUseCaseHandler","handleRequest(HttpServletRequest req,HttpServletResponse response)","Exception occured in handleRequest"+e.getMessage());
		}  
		logger.debug("MigrateHttpUseCaseHandler","handleRequest(HttpServletRequest req,HttpServletResponse response)","Leaving");
	}
	/**
	 * Creates the Resource.
	 * @return String
	 * @param rsc com.catapulse.memsvc.Resource
	 * @param id BigDecimal
	 * @param user the user to be given access to the resource
	 */
	public String createResource(Resource rsc, BigDecimal id, String user)
	{
	    logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, String user)","Entering");
		String result="";
		try{
			CataPrincipal principal =SecurityServices.getInstance().getWebsecCataPrincipal();
			AccessControlManager aclMgr=SecurityServices.getInstance().getAccessControlManager(principal);
	
			ResourceKey rscKey=aclMgr.createResource(new ResourceKey(id),rsc,false);
			GroupKey groupKey=SecurityServices.getInstance().getPJCOrgAdminGroup().getKey();
			aclMgr.addGroupToResource(rscKey, groupKey,"crud","active",0);
			//get the key for the user
			UserManager usrMgr  =SecurityServices.getInstance().getUserManager();
			// The user is found by login name, and its person key gets "crud" through
			// addPrincipalToResource together with the user group key. A failure here, including
			// an unknown login, comes after the resource was created above, and the method returns
			// an error string without removing it.
			PersonKey pKey=usrMgr.findUser(user).getPersonKey();
			GroupKey eGroupKey=SecurityServices.getInstance().getPJCUserGroup().getKey();
			aclMgr.addPrincipalToResource(rscKey,pKey, eGroupKey,"crud","active",0);

 			result=rscKey.getId().toString();
			setResourceDescription(rscKey.getId(),"");
		}catch(Exception e)
		{
			logger.severe("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, String user)","Exception occured while creating resource "+e.getMessage());
			result="ERROR: "+e.getMessage();
		}
		logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, String user)","Leaving");
		return result;
	}
	/**
	 * Creates the Resource.
	 * @return String
	 * @param rsc com.catapulse.memsvc.Resource
	 * @param id BigDecimal
	 * @param everyoneFlag whether all users get read access
	 */
	public String createResource(Resource rsc, BigDecimal id,boolean everyoneFlag)
	{
	    logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, boolean everyoneFlag)","Entering");
		String result="";
		try{
			CataPrincipal principal =SecurityServices.getInstance().getWebsecCataPrincipal();
			AccessControlManager aclMgr=SecurityServices.getInstance().getAccessControlManager(principal);
	
			ResourceKey rscKey=aclMgr.createResource(new ResourceKey(id),rsc,false);
			GroupKey groupKey=SecurityServices.getInstance().getPJCOrgAdminGroup().getKey();
			aclMgr.addGroupToResource(rscKey, groupKey,"crud","active",0);
			// With everyoneFlag set, the user group gets only "r", while the org admin group has
			// "crud". Without the flag, only the admin group is granted access.
			if(everyoneFlag){
				GroupKey eGroupKey=SecurityServices.getInstance().getPJCUserGroup().getKey();
				aclMgr.addGroupToResource(rscKey, eGroupKey,"r","active",0);
			}

 			result=rscKey.getId().toString();
			setResourceDescription(rscKey.getId(),"");
		}catch(Exception e)
		{
			logger.severe("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, boolean everyoneFlag)","Exception occured while creating resource "+e.getMessage());
			result="ERROR: "+e.getMessage();
		}
		logger.debug("MigrateHttpUseCaseHandler","createResource(Resource rsc, BigDecimal id, boolean everyoneFlag)","Leaving");
		return result;
	}
	/**
	 * To update the resource description
	 */
	public String setResourceDescription (BigDecimal id, String description)
	{
         logger.debug("MigrateHttpUseCaseHandler","setResourceDescription(BigDecimal resourceID, String description)","Entering.");
	      String result="";
		  try{
				CataPrincipal principal =SecurityServices.getInstance().getWebsecCataPrincipal();
				AccessControlManager aclMgr=SecurityServices.getInstance().getAccessControlManager(principal);
				// Read-modify-write: the stored Resource is fetched by key, its description
				// replaced, then saved with updateResource. The method returns "OK" or "ERROR: "
				// plus the message.
				Resource rsc=aclMgr.getResource(new ResourceKey(id));
				rsc.setDescription(description);
				aclMgr.updateResource(rsc);
				result="OK";
		  }catch(Exception e){
			  logger.severe("MigrateHttpUseCaseHandler","setResourceDescription(BigDecimal resourceID, String description)","Exception occured while updating the resource"+e.getMessage());
			  result="ERROR: "+e.getMessage();
		  }
		logger.debug("MigrateHttpUseCaseHandler","setResourceDescription(BigDecimal resourceID, String description)","Exitting.");
		return result;
	 
	}
	/**
	 * Creates the user, or updates it if it already exists.
	 * @return java.lang.String
	 * @param aUser catapulse.memsvc.User
	 */
	 public String createUser( SecurityContext secCon, User aUser, boolean admin)
	{
		String result="";
		try{
			SecurityServices ss=SecurityServices.getInstance();
			UserManager aUserManager=ss.getUserManager();
			// The lookup is by login, so an existing login takes the update path and a new one the
			// create path. Both paths return the person id as a string.
			User usr=aUserManager.findUser(aUser.getLogin());
			if(usr!=null){
				logger.debug("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin)","Updating the user.."+usr.getPersonKey().getId());
			   //try to update the information that is already there.
				usr.setFirstName(aUser.getFirstName());
				usr.setEmail(aUser.getEmail());
				usr.setPhone(aUser.getPhone());
				// Name, email, phone and password are copied from the incoming object. The status
				// is forced to "ACTIVE" with userStatus 100, whatever the incoming values were.
				usr.setPassword(aUser.password);
				usr.status									=	"ACTIVE";
				usr.userStatus = 100;
				aUserManager.updateUser(usr);
				AccessControlManager acmMgr=ss.getAccessControlManager(ss.getWebsecCataPrincipal());
				AuthorizationManager authMgr=MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);
				
				GroupKey grpKey1=ss.getPJCUserGroup().getKey();
				// Membership is checked before each add, so running this again for an existing
				// user adds each group at most once.
				if(!authMgr.isPrincipalInGroup(usr.getPersonKey(),grpKey1))
					acmMgr.addPrincipalToGroup(grpKey1,usr.getPersonKey());
				//If User group is given admin. privilege, make the user Org Admin
				if(admin){
					GroupKey grpKey=ss.getPJCOrgAdminGroup().getKey();
					if(!authMgr.isPrincipalInGroup(usr.getPersonKey(),grpKey))
						acmMgr.addPrincipalToGroup(grpKey,usr.getPersonKey());
				}
				
				CataPrincipal principal =usr.getPrincipal();
				// The user is added to the default project only when checkPermission reports that
				// the principal lacks "r" on the DEFAULT_PROJECT_ID resource through the user
				// group.
				if(!authMgr.checkPermission(new ResourceKey(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID)) , grpKey1, principal , "r")){
		    	   PJCProjectListenerProxy psvc=new PJCProjectListenerProxy();
				   psvc.addMember(secCon,(new ProjectArtifact(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID),"PROJECT","PROJECT"))), (principal));
				}
				result=usr.getPersonKey().getId().toString();
				return result;
			}
			logger.debug("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin)","Creating the user.."+aUser.login);
			// New users get fixed defaults for every field the incoming data does not carry.
			aUser.lastName="";
			aUser.middleInitial=' ';
			aUser.company="Examplesoft";
			aUser.address1=" ";
			aUser.address2=" ";
			aUser.city=" ";
			aUser.state=" ";
			aUser.zip=" ";
			aUser.timeZone="PST";
			aUser.country="USA";
			aUser.challengeResponseMap=new HashMap();
			// Each of the five answers is a 130-bit random number written in base 32, so it has at
			// most 26 digits (130 bits / 5 bits per digit).
			aUser.challengeResponseMap.put("answerToQuestion1",new BigInteger(130,random).toString(32));
			aUser.challengeResponseMap.put("answerToQuestion2",new BigInteger(130,random).toString(32));
			aUser.challengeResponseMap.put("answerToQuestion3",new BigInteger(130,random).toString(32));
			aUser.challengeResponseMap.put("answerToQuestion4",new BigInteger(130,random).toString(32));
			aUser.challengeResponseMap.put("answerToQuestion5",new BigInteger(130,random).toString(32));
			aUser.org="PJC";
			aUser.locale="en_US";
			aUser.typeCode="PJC";
			PersonKey pkey=aUserManager.createUser(aUser);
			User newUser=aUserManager.findUser(pkey);
			if(newUser==null){
				logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin)","The user is not created properly.");
			}
			//currently we do not have a way to save the status while creating itself. So it needs to be explicitly updated 
			//after creating.
			if(aUser.getUserStatus()==100){
				newUser.status									=	"ACTIVE";
				newUser.userStatus = 100;
				newUser.org = "PJC";
				aUserManager.updateUser(newUser);
			}

			AccessControlManager acmMgr=ss.getAccessControlManager(ss.getWebsecCataPrincipal());
			GroupKey grpKey1=ss.getPJCUserGroup().getKey();
			// On the create path the groups are added without a membership check.
			acmMgr.addPrincipalToGroup(grpKey1,pkey);
			//If User is to be given admin. privilege, make the user Org Admin
			if(admin){
				GroupKey grpKey=ss.getPJCOrgAdminGroup().getKey();
				acmMgr.addPrincipalToGroup(grpKey,pkey);
			}
	 		CataPrincipal principal =newUser.getPrincipal();

	    	   PJCProjectListenerProxy psvc=new PJCProjectListenerProxy();
					System.out.println("Got the listener proxy");
				   // Every newly created user reaching this step is added to the default project,
				   // with no permission check.
				   psvc.addMember(secCon,(new ProjectArtifact(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID),"PROJECT","PROJECT"))), (principal));
				result=pkey.getId().toString();
			}catch(NullPointerException ne)
			{
				logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin)","NullpointerException occured while creating user ");
				result="ERROR: Nullpointer exception occured while creating the user.";
			}catch(Exception e){
				logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin)","Exception occured while creating user "+e.getMessage());
				result="ERROR: "+e.getMessage();
			}
			return result;
	 
	}
	/**
	 * Creates the user, or updates it if it already exists, and stores its password.
	 * @return java.lang.String
	 * @param aUser catapulse.memsvc.User
	 */
	 public String createUser( SecurityContext secCon,User aUser,boolean admin, AccessControlManager aclMgr,UserManager aUserManager)
	{
		String result="";
		// The password is captured at entry and later written straight to the person table by
		// updateUserPasswordInDB, after the manager calls. The column therefore ends up holding
		// this value exactly as it was read.
		String password=aUser.password;
		SecurityServices ss=SecurityServices.getInstance();
		try{
			User usr=aUserManager.findUser(aUser.getLogin());
			if(usr!=null){
				logger.debug("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin, AccessControlManager aclMgr, UserManager aUserManager)","Updating the user.."+usr.getPersonKey().getId());
			   //try to update the information that is already there.
				usr.setFirstName(aUser.getFirstName());
				usr.setEmail(aUser.getEmail());
				usr.setPhone(aUser.getPhone());
				usr.setPassword(aUser.password);
				usr.status									=	"ACTIVE";
				usr.userStatus = 100;
				// prepareUserForSave returns at once when a person key is set. usr came from
				// findUser and its key was already used in the log line above, so on the update
				// path this call changes nothing.
				prepareUserForSave(usr);
				aUserManager.updateUser(usr);
				GroupKey grpKey1=ss.getPJCUserGroup().getKey();
				AuthorizationManager authMgr=MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);

				if(!authMgr.isPrincipalInGroup(usr.getPersonKey(),grpKey1))
					aclMgr.addPrincipalToGroup(grpKey1,usr.getPersonKey());
				//If User group is given admin. privilege, make the user Org Admin
				if(admin){
					GroupKey grpKey=ss.getPJCOrgAdminGroup().getKey();
					if(!authMgr.isPrincipalInGroup(usr.getPersonKey(),grpKey))
						aclMgr.addPrincipalToGroup(grpKey,usr.getPersonKey());
				}
				CataPrincipal principal =usr.getPrincipal();
				if(!authMgr.checkPermission(new ResourceKey(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID)) , grpKey1, principal , "r")){
					PJCProjectListenerProxy psvc=new PJCProjectListenerProxy();
					psvc.addMember(secCon,(new ProjectArtifact(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID),"PROJECT","PROJECT"))), (principal));
				}

 				// The password write comes last on this path. If it throws, the catch below turns
 				// it into an "ERROR: " result, even though the group and project changes above
 				// have already been made.
 				updateUserPasswordInDB(usr.getPersonKey().getId(),password);
				result=usr.getPersonKey().getId().toString();
				return result;
			}
			logger.debug("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin, AccessControlManager aclMgr, UserManager aUserManager)","Creating the user.."+aUser.login);
			// On the create path aUser has no person key yet, so the defaults and random challenge
			// answers are filled in before createUser runs.
			prepareUserForSave(aUser);
			PersonKey pkey=aUserManager.createUser(aUser);
			User newUser=aUserManager.findUser(pkey);
			if(newUser==null){
				logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin, AccessControlManager aclMgr, UserManager aUserManager)","The user is not created properly.");
			}
			//currently we do not have a way to save the status while creating itself. So it needs to be explicitly updated 
			//after creating.
			if(aUser.getUserStatus()==100){
				newUser.status									=	"ACTIVE";
				newUser.userStatus = 100;
				newUser.org = "PJC";
				aUserManager.updateUser(newUser);
			}

			GroupKey grpKey1=ss.getPJCUserGroup().getKey();
			aclMgr.addPrincipalToGroup(grpKey1,pkey);
			
			//If User is to be given admin. privilege, make the user Org Admin
			if(admin){
				GroupKey grpKey=ss.getPJCOrgAdminGroup().getKey();
				aclMgr.addPrincipalToGroup(grpKey,pkey);
			}
			CataPrincipal principal =newUser.getPrincipal();
			PJCProjectListenerProxy psvc=new PJCProjectListenerProxy();
				   psvc.addMember(secCon,(new ProjectArtifact(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID),"PROJECT","PROJECT"))), (principal));
 			// Same direct password write as on the update path, using the person key returned by
 			// createUser.
 			updateUserPasswordInDB(pkey.getId(),password);
				result=pkey.getId().toString();
		}catch(NullPointerException ne)
		{
			logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin, AccessControlManager aclMgr, UserManager aUserManager)","NullPointerException occured while creating user ");
			result="ERROR: Nullpointer exception occured while creating the user";
		}catch(Exception e){
			logger.severe("MigrateHttpUseCaseHandler","createUser(SecurityContext secCon, User aUser, boolean admin, AccessControlManager aclMgr, UserManager aUserManager)","Exception occured while creating user. ERROR: "+e.getMessage());
			result="ERROR: "+e.getMessage();
		}
			return result;
	 
	}
	/**
	 * Creates users from the data file.
	 * @return java.lang.String
	 * @param securityContext com.catapulse.memsvc.SecurityContext
	 * @param datafile java.lang.String the name or path of a file in the temporary folder (java.io.tmpdir)
	 */
	public String createUsersFromFile(SecurityContext securityContext,String datafile) {
		// These are declared outside the loops, so each value carries over from earlier lines
		// until a later line overwrites it.
		String line		=null;
		String userID=null;
		String password=null;
		String name=null;
		String email=null;
		String phone=null;
		String admin=null;
		String active=null;
		User aUser=null;
		String res				=	null;
		String error			=	null;
		File file				=	null;
		RandomAccessFile rfile	=	null;
		logger.debug("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ","Entering");
		try{
			SecurityServices ss=SecurityServices.getInstance();

			AccessControlManager aclMgr=ss.getAccessControlManager(ss.getWebsecCataPrincipal());
			UserManager aUserMgr=ss.getUserManager();
			  
			 // Both folder and file are canonicalized, so ".." segments and symbolic links are
			 // resolved before the prefix test. Path.startsWith compares whole name elements.
			 // Example: "../etc/users" resolves outside tmpdir and is rejected, while
			 // "import/users.txt" stays inside and is opened read-only.
			 File folder					=	new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
			 file							=	folder.toPath().resolve(datafile).toFile().getCanonicalFile();
			 if(!file.toPath().startsWith(folder.toPath()))
				 throw new Exception("The userdata file must be in the folder "+folder);
			 rfile							=	new RandomAccessFile(file,"r");
			 // RandomAccessFile.readLine turns each byte into one char, so multi-byte UTF-8 text
			 // in the file is not decoded.
			 while((line=rfile.readLine()) != null){
				StringTokenizer st=new StringTokenizer(line, ";");
				// Each pass consumes seven tokens in fixed order: user id, password, name, email,
				// phone, admin, active. A line with fewer than seven tokens makes nextToken throw,
				// which ends the whole import in the outer catch. With fourteen tokens, the second
				// seven overwrite the first.
				while (st.hasMoreTokens()) 
				{
					userID=st.nextToken();
					// Each token loses a fixed count of leading characters before use. Here it is
					// eight, so "abcdefghjsmith" yields "jsmith", and the later tokens drop 10, 6,
					// 7, 7, 7 and 8 characters. A token shorter than its count throws
					// StringIndexOutOfBoundsException and stops the import.
					userID=userID.substring(8);
					password=st.nextToken();
					password=password.substring(10);
					name=st.nextToken();
					name=name.substring(6);
					email=st.nextToken();
					email=email.substring(7);
					phone=st.nextToken();
					phone=phone.substring(7);
					admin=st.nextToken();
					admin=admin.substring(7);
					active=st.nextToken();
					active=active.substring(8);
				}
				// A fresh User is built for every line. A line with no tokens reuses the values
				// kept from the previous line.
				aUser=new User();
				if(userID!=null)
					aUser.setLogin(userID.trim());
				else
					logger.severe("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ","ERROR: UserId cannot be null for creating the user");
				if(password!=null)
					aUser.setPassword(password.trim());
				if(name!=null)
					aUser.setFirstName(name.trim());
				else
					logger.severe("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ","ERROR: User name cannot be null for creating the user");
				if(email!=null)
					aUser.setEmail(email.trim());
				else
					aUser.setEmail(name.trim());
			 if(phone!=null){
					PhoneNumber ph=new PhoneNumber(phone.trim());
					aUser.setPhone(ph);
			 }
			 // active and admin are compared with "true" exactly, without trimming, so "true " or
			 // "TRUE" count as false. A missing active value gives INACTIVE with status 2.
			 if(active !=null){
				if(active.equals("true")){
					aUser.status    = "ACTIVE";        
					aUser.setUserStatus(100); 
				}
				else{
					aUser.status    = "INACTIVE";      
					aUser.setUserStatus(2);           
				}
			 }
			else{
				aUser.status    = "INACTIVE";      
				aUser.setUserStatus(2);           
			}

			if(admin!=null){
			if(admin.equals("true"))
					res=createUser(securityContext,aUser,true, aclMgr,aUserMgr);
			else{
					res=createUser(securityContext,aUser,false, aclMgr,aUserMgr);
			}
			}
			else{
					res=createUser(securityContext,aUser,false, aclMgr,aUserMgr);
			}
			// Only the latest error is kept, and later lines are still processed. Any failing line
			// makes the final result that error instead of "OK".
			if(res.indexOf("ERROR")>=0)
				error=res;
		  }
			if(error==null)
				res="OK";
			else
				res=error;
		}catch(Exception e){
	       res="ERROR: Exception occured while creating users from file "+e.getMessage();
	       logger.severe("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ",res);
		}
		finally{
		 try{
		   // Errors from closing the file are ignored.
		   rfile.close();
		 }catch(Exception ne){
		 }
		 // The file is deleted only when the run ended without an error, so a failed import leaves
		 // it in place. Running it again sends logins already created down the update path of
		 // createUser.
		 if(res.indexOf("ERROR")<0){
		   logger.debug("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ","Deleting the file....");
		   file.delete();
		 }
		}
		logger.debug("MigrateHttpUseCaseHandler","createUsersFromFile(SecurityContext securityContext,String datafile) ","Leaving");
		return res;
	}
	/**
	 * Fills in the default values needed to save a new user; an existing user keeps its own.
	 * @param aUser catapulse.memsvc.User
	 */
	private void prepareUserForSave(User aUser) 
	{
		// A set person key marks a stored user, whose fields are left unchanged.
		if(aUser.getPersonKey()!=null)
			return;
		aUser.lastName							=	"";
		aUser.middleInitial						=	' ';
		aUser.company							=	"Examplesoft";
		aUser.address1							=	" ";
		aUser.address2							=	" ";
		aUser.city								=	" ";
		aUser.state								=	" ";
		aUser.zip								=	" ";
		aUser.timeZone							=	"PST";
		aUser.country							=	"USA";
		// Fresh answers are generated on each call, one independent value per question.
		aUser.challengeResponseMap				=	new HashMap();
		aUser.challengeResponseMap.put("answerToQuestion1",new BigInteger(130,random).toString(32));
		aUser.challengeResponseMap.put("answerToQuestion2",new BigInteger(130,random).toString(32));
		aUser.challengeResponseMap.put("answerToQuestion3",new BigInteger(130,random).toString(32));
		aUser.challengeResponseMap.put("answerToQuestion4",new BigInteger(130,random).toString(32));
		aUser.challengeResponseMap.put("answerToQuestion5",new BigInteger(130,random).toString(32));		
		aUser.org								=	"PJC";
		aUser.locale							=	"en_US";
		aUser.typeCode							=	"PJC";
	}
   
	/**
	 * Writes the user's password directly to the person table.
	 */
	public void updateUserPasswordInDB(BigDecimal id,String password) throws Exception
	{
		Connection con=null;
		PreparedStatement ps=null;
		try{
			// The connection comes from JDCConnectionPool with empty arguments. Autocommit makes
			// this single update commit as soon as it runs.
			con=JDCConnectionPool.getInstance("","").getConnection();
			con.setAutoCommit(true);
			String updateStr="update cata_person set passwd = ? where person_id = ?";
			ps=con.prepareStatement(updateStr);
			ps.setString(1,password);
			ps.setBigDecimal(2,id);
			// Only the row whose person_id equals id is changed. An id with no row updates nothing
			// and raises no error.
			ps.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
			// Exceptions are printed to stderr and rethrown, so createUser's catch reports them as
			// "ERROR: " results.
			throw e;
		}finally{
			
			try {
				// Each close is tried separately, and a NullPointerException from a statement or
				// connection never opened is ignored. Any exception from the try block still
				// propagates.
				ps.close();
				}catch(NullPointerException e) {
				}catch(Exception e) {}
				
				try {
				con.close();
				}catch(NullPointerException e) {
				}catch(Exception ce) {}
		}
	}
}
