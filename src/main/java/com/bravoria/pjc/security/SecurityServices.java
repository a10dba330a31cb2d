package com.bravoria.pjc.security;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.OrganizationKey;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.User;
import com.catapulse.memsvc.UserManager;
import com.catapulse.memsvc.UserSession;
import com.bravoria.logging.Logger;
import com.bravoria.ssm.ISession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the security management for PJC
 */
public class SecurityServices {
  /** The singleton instance of this class */
  private static SecurityServices singleton = null;

  /** Used to track the logs */
  public static Logger logger = Logger.getLogger("ProjectConsole");
  private AuthenticationManager authMgr = null;
  /** Holds the name of the PJC organization */
  public static final String PJC_ORG_NAME = "PJC";
  /** Holds the organization key for the PJC organization */
  public static final String PJC_ORG_KEY = "2";
  /** Holds the resource type for PROJECT_ROOT */
  public static final String PJC_PROJECT_ROOT_RESOURCE_TYPE = "PROJECT_ROOT";
  /** Holds the key for PJC projectrootresource */
  public static final String PJC_PROJECT_ROOT_RESOURCE_KEY = "4";
  /** Holds the key for PJC rootresource */
  public static final String PJC_ROOT_RESOURCE_KEY = "1";
  /** Holds the key for the Everyone group */
  public static final String PJC_USER_GROUP_KEY = "6";
  /** Holds the key for the administrator group*/
  public static final String PJC_ORG_ADMIN_GROUP_KEY = "5";
  /** Everyone group name */
  public static final String EVERYONE_GROUP_NAME = "Everyone";
  /** Administrator group name */
  public static final String ADMIN_GROUP_NAME = "Administrator";

  /** Everyone group handle */
  private Group pjcUserGroup = null;
  /** Administrator group handle */
  private Group pjcOrgAdminGroup = null;
  /** Root resource handle */
  private Resource rootResource = null;
  /** Project root resource handle */
  private Resource projectRootResource = null;
  /** PJC organization handle */
  private OrganizationKey pjcOrgKey = null;
  private UserManager userManager = null;

  /**
   * Private, so getInstance is the only way to obtain an instance and init runs once per instance.
   */
  private SecurityServices() {
    logger.debug("SecurityServices", "SecurityServices()", "Entering method");
    try {
      init();
    } catch (Exception e) {
      logger.severe("SecurityServices", "SecurityServices()",
        "Exception occured in the constructor of SecurityServices. ERROR: " + e.getMessage());
      // no instance without its managers and groups: the next getInstance tries again
      throw new IllegalStateException("SecurityServices could not be initialized: " + e.getMessage());
    }
    logger.debug("SecurityServices", "SecurityServices()", "Entering method");
  }

  /**
   * Gets all the project for a given user
   *
   * @param sc the security context for a user
   * @return the list of projects for a user
   */

  public List	getAllProjects(SecurityContext sc) throws CataSecurityException {	
    logger.debug("SecurityServices", "getAllProjects(SecurityContext sc)", "Entering method");
	List projects = new ArrayList();
	try {
	  AccessControlManager accMgr =	sc.getAccessControlManager();	
	  // Unlike the list methods, this uses the caller's own access control manager. Only "project"
	  // resources under the project root that this person key can see are returned.
	  Enumeration rscList = accMgr.getResourceList(getProjectRootResource().getKey(),	sc.getPrincipal().getPersonKey(), "project");
	  //get the project resources under the project root.	
	  if (rscList.hasMoreElements())	{		
	    while(rscList.hasMoreElements()) {			
		  Resource rsc = (Resource)rscList.nextElement();			
		  // Collects key ids, not Resource objects.
		  projects.add(rsc.getKey().getId());
		}	
	  } else {
	    logger.debug("SecurityServices", "getAllProjects(SecurityContext sc)", "Could not get any project resources from the security database.");
        return projects;
	  }
	} catch(CataSecurityException e)	{
	  logger.severe("SecurityServices", "getAllProjects(SecurityContext sc)", "Exception occured while getting the project resources from security database. ERROR: " + e.getMessage());
	  throw e;
	}	
    logger.debug("SecurityServices", "getAllProjects(SecurityContext sc)", "Exitting method");
	return	projects;
  
  }


  /**
   * Gets the AuthenticationManager handle
   *
   * @return Handle to the AuthenticationManager object
   */
  public AuthenticationManager getAuthenticationManager() {
    logger.debug("SecurityServices", "getAuthenticationManager()", "Entering method");
    logger.debug("SecurityServices", "getAuthenticationManager()", "Exitting method");
    return authMgr;
  }

  /**
   * Gets the singleton instance of the SecurityServices class
   *
   * @return Instance of the SecurityServices object
   */
  public static SecurityServices getInstance() {
    logger.debug("SecurityServices", "getInstance()", "Entering method");
    // The outer check skips locking once the instance exists. The inner check under the lock stops
    // two racing threads from each building one. If the constructor throws, singleton stays null
    // and the exception reaches the caller.
    if (singleton == null) {
      // synchronize and double check
      synchronized (SecurityServices.class) {
        if (singleton == null) {
          logger.debug("SecurityServices", "getInstance()", "Creating a new instance...");
          singleton = new SecurityServices();
        }
      }
    }
    logger.debug("SecurityServices", "getInstance()", "Exitting method");
    return singleton;
  }

  /**
   * Get the user group
   *
   * @return Handle to the PJC user group
   */
  public Group getPJCUserGroup() {
    logger.debug("SecurityServices", "getPJCUserGroup()", "Entering method");
    logger.debug("SecurityServices", "getPJCUserGroup()", "Exitting method");
    return pjcUserGroup;
  }

  /**
   * Gets the PJC organization admin group.
   * <p>
   * @return Handle to the PJC organization admin group
   */
  public Group getPJCOrgAdminGroup() {
    logger.debug("SecurityServices", "getPJCOrgAdminGroup()", "Entering method");
    logger.debug("SecurityServices", "getPJCOrgAdminGroup()", "Exitting method");
    return pjcOrgAdminGroup;
  }

  /**
   * Gets the principal associated with a user session
   *
   * @param session the user session to use
   * @return the principal for the user session
   */
  public static com.catapulse.memsvc.CataPrincipal getPrincipal(ISession session) {
    logger.debug("SecurityServices", "getPrincipal(ISession session)", "Entering method");
    // Static: uses the session's own security context and does not need the singleton to exist.
    SecurityContext sc = session.getSecurityContext();
    logger.debug("SecurityServices", "getPrincipal(ISession session)", "Exitting method");
    return sc.getPrincipal();
  }

  /**
   * gets the PJC root resource
   *
   * @return Handle to the root PJC resource
   */
  public Resource getRootResource() {
    logger.debug("SecurityServices", "getRootResource()", "Entering method");
    logger.debug("SecurityServices", "getRootResource()", "Exitting method");
    return rootResource;
  }

  /**
   * gets the PJC project root resource
   *
   * @return Handle to the PJC project root resource
   */
  public Resource getProjectRootResource() {
    logger.debug("SecurityServices", "getProjectRootResource()", "Entering method");
    logger.debug("SecurityServices", "getProjectRootResource()", "Exitting method");
    return projectRootResource;
  }

  /**
   * This method does the initialization of the security module
   * for the PJC project
   *
   * @return true on successfull initialization
   */
  public boolean init() throws Exception {
    logger.debug("SecurityServices", "init", "Entering method.");
    AccessControlManager accMgr = null;

    logger.debug("SecurityServices", "init", "Instantiating MembershipServicesFactory...");
    MembershipServicesFactory fact = MembershipServicesFactory.getInstance();

    // do the initialization
    logger.debug("SecurityServices", "init", "getting auth mgr...");
	// Every later manager and every security-context lookup in this class goes through authMgr, so
	// it is obtained first. It stays null until init has run.
	authMgr = fact.getAuthenticationManager("catasec");

    // This access control manager belongs to the factory session and lives only inside init. It is
    // used just to fetch the two group handles.
    accMgr = fact.getAccessControlManager(authMgr.getUserSession());
	UserSession userSession = authMgr.getUserSession();
	userManager = fact.getUserManager(userSession);
    // Only CataSecurityException is logged here. Other failures, and any failure getting the
    // managers above, propagate to the constructor, which logs them and refuses to create the
    // instance.
    try {
      // get the root resource
      logger.debug("SecurityServices", "init", "getting root resource...");
      // Built from the constant key alone. Only the two group handles below are fetched through
      // the access control manager.
      rootResource = new Resource(new ResourceKey(new BigDecimal(PJC_ROOT_RESOURCE_KEY)));

      // get the project root resource
      logger.debug("SecurityServices", "init", "getting project root resources...");
      projectRootResource = new Resource(new ResourceKey(new BigDecimal(PJC_PROJECT_ROOT_RESOURCE_KEY)));

      //get the PJC organization
      logger.debug("SecurityServices", "init", "getting the pjc organization...");
      pjcOrgKey = new OrganizationKey(new BigDecimal(SecurityServices.PJC_ORG_KEY));

      //get the PJC user group.
      logger.debug("SecurityServices", "init", "getting the Everyone group...");
      GroupKey pjcUserKey = new GroupKey(new BigDecimal(PJC_USER_GROUP_KEY));
      // A missing or unreadable group surfaces here, after the resource and organization handles
      // are already set.
      pjcUserGroup = accMgr.getGroup(pjcUserKey);

      //get the PJC administrator group.
      logger.debug("SecurityServices", "init", "getting the Administrator group...");
      GroupKey orgAdminKey = new GroupKey(new BigDecimal(PJC_ORG_ADMIN_GROUP_KEY));
      pjcOrgAdminGroup = accMgr.getGroup(orgAdminKey);
    } catch (CataSecurityException cse) {
      logger.severe("SecurityServices", "init", "Exception occured in the init method. ERROR: " + cse.getMessage());
      throw cse;
    }
    logger.debug("SecurityServices", "init", "Exiting method.");
    return true;
  }


  /**
   * This method will add a user to the PJC user group
   *
   * @param memberIdentifier the identifier of the user to add
   * @param acmMgr Handle to the AccessControlManager
   * @return true if the add was successfull; false otherwise
   */
  public static boolean addPrincipalToPM(BigDecimal memberIdentifier, AccessControlManager acmMgr)
  {
    logger.debug("SecurityServices", "addPrincipalToPM(BigDecimal memberIdentifier, AccessControlManager acmMgr)", "Entering method.");
    try {
      // Builds the group key from PJC_USER_GROUP_KEY instead of the cached group. The method is
      // static and works without getInstance. Any exception gives false, so the caller cannot tell
      // why it failed.
      acmMgr.addPrincipalToGroup(new GroupKey(new BigDecimal(PJC_USER_GROUP_KEY)), new PersonKey(memberIdentifier));
    } catch (Exception e) {
      logger.severe("SecurityServices", "addPrincipalToPM(BigDecimal memberIdentifier, AccessControlManager acmMgr)", "Entering method.");
      return false;
    }
    logger.debug("SecurityServices", "addPrincipalToPM(BigDecimal memberIdentifier, AccessControlManager acmMgr)", "Exitting method.");
    return true;
  }

  /**
   * Gets the group list
   * @return the group list for a PJC organization
   */
  public ArrayList getGroupList() throws Exception {
    logger.debug("SecurityServices", "getGroupList()", "Entering method.");
    ArrayList groups = new ArrayList();
    try {
	  // Lists groups through the admin principal for the PJC organization. An organization with no
	  // groups yields an empty list, never null.
	  AccessControlManager aclMgr = getAccessControlManager(getWebsecCataPrincipal());
	  Enumeration szEnum = aclMgr.getGroupList(getPJCOrgKey());
	  while(szEnum.hasMoreElements()) {
		Group grp = (Group) szEnum.nextElement();
		groups.add(grp);
	  }
	} catch(Exception e)	{
	  logger.severe("SecurityServices", "getGroupList()", "Exception occured while getting the group list. ERROR:" + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getGroupList()", "Exitting method.");
	return groups;
  }

  /**
   * Gets the user list
   * @return the list of users for a PJC organization
   */
  public ArrayList getPrincipalList() throws Exception {
    logger.debug("SecurityServices", "getPrincipalList()", "Entering method.");
    ArrayList users = new ArrayList();
    try {
	  AccessControlManager aclMgr = getAccessControlManager(getWebsecCataPrincipal());
	  Enumeration szEnum = aclMgr.getPrincipalList(getPJCOrgKey());
	  while(szEnum.hasMoreElements()) {
		CataPrincipal user = (CataPrincipal) szEnum.nextElement();
		users.add(user);
	  }
	} catch(Exception e)	{
	  logger.severe("SecurityServices", "getPrincipalList()", "Exception occured while getting the user list. ERROR:" + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getPrincipalList()", "Exitting method.");
	return users;
  }

  /**
   * Gets the group list
   *
   * @param resourceId the resourceid
   * @return the group list for a resource
   */
  public ArrayList getGroupList(BigDecimal resourceId) throws Exception {
    logger.debug("SecurityServices", "getGroupList(BigDecimal resourceId)", "Entering method.");
	ArrayList	groupList	= new ArrayList();
    logger.debug("SecurityServices", "getGroupList(BigDecimal resourceId)", "Getting groups for resourceid " + resourceId);
	try	{
	  AccessControlManager aclMgr = getAccessControlManager(getWebsecCataPrincipal());
	  // A null list from the manager becomes an empty list here.
	  List groups = aclMgr.getGroupList(new ResourceKey(resourceId));
	  if (groups != null)	{	
	    for (Iterator ior	= groups.iterator();ior.hasNext();)	{	
		  Group grp = (Group)ior.next();	
		  groupList.add(grp);	
		}	
	  } else {
	    logger.debug("SecurityServices", "getGroupList(BigDecimal resourceId)", "group list is null.");
	  }
	} catch(Exception e)	{
	  logger.severe("SecurityServices", "getGroupList(BigDecimal resourceId)", "Exception occured while getting the group list for a resource id. ERROR: " + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getGroupList(BigDecimal resourceId)", "Exitting method.");
	return	groupList;
  }

  /**
   * Gets the user list
   *
   * @param resourceId the resourceid
   * @return the user list for a resource id
   */
  public ArrayList getPrincipalList(BigDecimal resourceId) throws Exception {
    logger.debug("SecurityServices", "getPrincipalList(BigDecimal resourceId)", "Entering method.");
	ArrayList	userList = new ArrayList();
	try {
      logger.debug("SecurityServices", "getPrincipalList(BigDecimal resourceId)", "Getting users for resourceid " + resourceId);
	  AccessControlManager aclMgr = getAccessControlManager(getWebsecCataPrincipal());
	  // Reads only principals attached through the PJC user group. This needs init to have loaded
	  // pjcUserGroup.
	  List users = aclMgr.getPrincipalList(new ResourceKey(resourceId), getPJCUserGroup().getKey());
	  if(users != null)	{	
	    for(Iterator ior	= users.iterator();ior.hasNext();) {	
		  CataPrincipal user = (CataPrincipal)ior.next();	
		  userList.add(user);	
		}	
	  } else {
	    logger.debug("SecurityServices", "getPrincipalList(BigDecimal resourceId)", "User list is null.");
	  }
	} catch (Exception e) {
	  logger.severe("SecurityServices", "getGroupList(BigDecimal resourceId)", "Exception occured while getting the group list for a resource id. ERROR: " + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getPrincipalList(BigDecimal resourceId)", "Exitting method.");
	return	userList;

  }

  /**
   * This method will add a user to a resource as a member of the PJC user group
   *
   * @param memberIdentifier the identifier of the user to add
   * @param rscKey the resourcekey of the resource to add the user to.
   * @param acmMgr Handle to the AccessControlManager
   * @return true if the add was successfull; false otherwise
   */
  public static boolean addPrincipalToResource(BigDecimal memberIdentifier,
    ResourceKey rscKey, AccessControlManager acmMgr)
  {
    logger.debug("SecurityServices", "addPrincipalToResource(BigDecimal memberIdentifier, ResourceKey rscKey, AccessControlManager acmMgr)", "Entering method.");
    try {
      // Membership is recorded under the PJC user group key. getPrincipalList(BigDecimal) filters
      // on the same group, so both must use one key or added users will not be listed. Any failure
      // returns false and is logged, never thrown.
      acmMgr.addPrincipalToResource(rscKey,
        new PersonKey(memberIdentifier),
        new GroupKey(new BigDecimal(PJC_USER_GROUP_KEY)),
        "crud", "active", 0);
    } catch (Exception e) {
      logger.severe("SecurityServices", "addPrincipalToResource(BigDecimal memberIdentifier, ResourceKey rscKey, AccessControlManager acmMgr)", "Exception occured while adding principal to a resource. ERROR:" + e.getMessage());
      return false;
    }
    logger.debug("SecurityServices", "addPrincipalToResource(BigDecimal memberIdentifier, ResourceKey rscKey, AccessControlManager acmMgr)", "Exitting method.");
    return true;
  }

  /**
   * Gets the AccesControlManager for a principal
   *
   * @param aPrincipal The user principal for whom to get the access control manager
   * @return the AccessControlManager for the user
   */
  public AccessControlManager getAccessControlManager(CataPrincipal aPrincipal) throws Exception{
    logger.debug("SecurityServices", "getAccessControlManager(CataPrincipal aPrincipal)", "Entering method.");
	AccessControlManager acm = null;
	if(aPrincipal == null) {
	  logger.severe("SecurityServices", "getAccessControlManager(CataPrincipal aPrincipal)", "Principal cannot be null.");
	}
	try	{
	  // The context is found by the principal's login name, not by its key.
	  SecurityContext sc = authMgr.getSecurityContext(aPrincipal.getLogin());
	  if(sc == null) {
	    logger.severe("SecurityServices", "getAccessControlManager(CataPrincipal aPrincipal)", "Could not get the security context for the user, " + aPrincipal.getLogin());
	  }
	  acm = sc.getAccessControlManager();
	} catch(Exception e) {
	  logger.severe("SecurityServices", "getAccessControlManager(CataPrincipal aPrincipal)", "Exception occured while getting accesscontrolamanger for a principal. ERROR:" + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getAccessControlManager(CataPrincipal aPrincipal)", "Exitting method.");
	return acm;
  }

  /**
   * Gets the CataPrincipal for a user principal
   *
   * @param user - the login name of the user
   * @return the CataPrincipal for the user
   */
  public CataPrincipal getCataPrincipal(String user) throws Exception {
    logger.debug("SecurityServices", "getCataPrincipal(String user)", "Entering method.");
    if (user == null) {
	  logger.severe("SecurityServices", "getCataPrincipal(String user)", "User cannot be null.");
	  return null;
	}
	// The login is trimmed before lookup, so " admin " and "admin" find the same context. A null
	// login or a missing context returns null. A context without a principal throws.
	user = user.trim();
    CataPrincipal returnCataPrincipal = null;
    try {
      SecurityContext sc = authMgr.getSecurityContext(user);
      if (sc == null) {
        logger.severe("SecurityServices", "getCataPrincipal(String user)", "User does not have a valid security context.");
        return null;
      }
      returnCataPrincipal = sc.getPrincipal();
      if (returnCataPrincipal == null) {
	    logger.severe("SecurityServices", "getCataPrincipal(String user)", "Session returned a null principal.");
        throw new Exception("CataPrincipal is null");
      }
    } catch(Exception e) {
	  logger.severe("SecurityServices", "getCataPrincipal(String user)", "Exception occured while getting a pricipal from a login name. ERROR:" + e.getMessage());
      throw e;
    }
    logger.debug("SecurityServices", "getCataPrincipal(String user)", "Exitting method.");
    return returnCataPrincipal;
  }

  /**
   * Gets the organizationkey for the PJC organization
   *
   * @return the PJC OrganizationKey
   */
  public OrganizationKey getPJCOrgKey() {
    logger.debug("SecurityServices", "getPJCOrgKey()", "Entering method.");
    logger.debug("SecurityServices", "getPJCOrgKey()", "Exitting method.");
	return pjcOrgKey;
  }

  public UserManager	getUserManager() {
    logger.debug("SecurityServices", "getUserManager()", "Entering method.");
    logger.debug("SecurityServices", "getUserManager()", "Exitting method.");
	return 	userManager;
  }
  /**
   * Returns the principal of the admin user
   * @return the CataPrincipal of the admin user
   */
  public CataPrincipal getWebsecCataPrincipal() throws Exception {
    logger.debug("SecurityServices", "getWebsecCataPrincipal()", "Entering method.");
    // Fixed login. Every admin-side lookup goes through this principal: group and principal lists,
    // ACLs and getGroup. Their results are not limited by the current user's rights.
    String aUserName = "admin";
    CataPrincipal returnCataPrincipal = null;
	try {
      SecurityContext sc = authMgr.getSecurityContext(aUserName);
      if(sc == null) {
	    logger.severe("SecurityServices", "getWebsecCataPrincipal()", "User session for the admin user is null.");
      }
      returnCataPrincipal = sc.getPrincipal();
	} catch (Exception e) {
	  logger.severe("SecurityServices", "getWebsecCataPrincipal()", "Exception occured while getting the admin principal. ERROR:" + e.getMessage());
	  throw e;
	}
    logger.debug("SecurityServices", "getWebsecCataPrincipal()", "Exitting method.");
	return returnCataPrincipal;
  }

  public static void main( String[] args )
  {
    // Fails with IllegalStateException when init cannot load the managers or groups.
    SecurityServices ss = SecurityServices.getInstance();
    
    OrganizationKey org = ss.getPJCOrgKey();
    System.out.println( "PJC Org" + org);

    Group group = ss.getPJCOrgAdminGroup();
    System.out.println( "Administrator group" + group);

    group = ss.getPJCUserGroup();
    System.out.println( "Everyone group" + group);

  }


  /**
   * This method checks if a user has access to a project member resource
   *
   * @param securityContext  the security context to check for permissions
   * @param projectID  the project identifier
   * @param memberID   the member identifier
   * @returns true if user has the necessary permissions; false otherwise
   */
  public boolean userHasProjectMemberAccess(SecurityContext securityContext,
    BigDecimal projectID,
    BigDecimal memberID){

    logger.debug("SecurityServices", "userHasProjectMemberAccess(SecurityContext securityContext, BigDecimal projectID, BigDecimal memberID)", "Entering method.");

    try {
      AuthorizationManager authorMgr = securityContext.getAuthorizationManager();

      // Both tests must pass. The member must belong to the PJC user group and hold "r" on the
      // project resource through that group. The && short-circuits, so the principal lookup only
      // runs for group members. Any exception is caught below and denies access.
      if(authorMgr.isPrincipalInGroup(new PersonKey(memberID), pjcUserGroup.getKey())
         && authorMgr.checkPermission(new ResourceKey(projectID), pjcUserGroup.getKey(),
              securityContext.getAccessControlManager().getPrincipal(new PersonKey(memberID)), "r")) {
	    logger.debug("SecurityServices", "userHasProjectMemberAccess(SecurityContext securityContext, BigDecimal projectID, BigDecimal memberID)", "User has project member access.");
        return true;
      } else {
        logger.debug("SecurityServices", "userHasProjectMemberAccess(SecurityContext securityContext, BigDecimal projectID, BigDecimal memberID)", "User does not have project member access.");
        logger.debug("SecurityServices", "userHasProjectMemberAccess(SecurityContext securityContext, BigDecimal projectID, BigDecimal memberID)", "Exitting method.");
        return false;
      }
    }
    catch (Exception e)
    {
	  logger.severe("SecurityServices", "userHasProjectMemberAccess(SecurityContext securityContext, BigDecimal projectID, BigDecimal memberID)", "Exception occured while verifying the user privileges to a project. ERROR: " + e.getMessage());
      return false;
    }
  }

  /**
   * gets the access control list for a resource
   * @param rscKey - the resource key
   * @return enumeration of acls
   */
  public Enumeration getAclList(ResourceKey rscKey)	throws Exception
  {	
    try {
      AccessControlManager acmmgr = getAccessControlManager(getWebsecCataPrincipal());
	  // ACLs are read as the admin principal.
	  return acmmgr.getAclList(rscKey);
	}	catch (Exception e)	{		
      throw	e;	
	}
  }
  /**
	*	Gets	a	user	by	its	person	key.	
	*
	*	@return	the	user	for	the	key.
	*/	
  public User getUser(PersonKey userId) throws	Exception	{	
    try {			
	  // Uses the user manager bound to the session opened in init.
	  return userManager.findUser(userId);
	} catch(Exception e) {
	  throw e;
	}		
  }

  /**
   * Fetches the group freshly through the admin principal, independent of the handles cached in
   * init.
   */
  public Group getGroup(GroupKey grpId) throws	Exception	{	
    try {			
      AccessControlManager acmmgr = getAccessControlManager(getWebsecCataPrincipal());
	  return acmmgr.getGroup(grpId);
	} catch(Exception e) {
	  throw e;
	}		
  }

}
