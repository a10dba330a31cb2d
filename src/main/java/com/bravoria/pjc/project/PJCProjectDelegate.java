/*
 * Bridges project operations between two stores: an access-control layer reached through
 * AccessControlManager, which holds project resources and membership, and a persistence API that
 * holds project rows with a name, description, master DB id and status. Callers share one instance
 * from getInstance, and its constructor creates the single persistence object that every instance
 * method uses. Reads either take rows straight from persistence or first ask the security layer
 * which project resource ids are visible, then load each row through getProject into a
 * ProjectArtifact with four string attributes. createProject registers a security resource before
 * inserting the row, so the row id is the resource id; deleteProject removes them in the same
 * order. Failures are logged and rethrown as the operation's own project-service exception,
 * carrying only the cause's message.
 */
package com.bravoria.pjc.project;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.CataSecurityException;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.persist.IPersistAPI;
import com.bravoria.pjc.persist.PJCProjectDBPersistAPI;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.api.ProjectAddMemberException;
import com.bravoria.projsvc.api.ProjectCreateException;
import com.bravoria.projsvc.api.ProjectDeleteException;
import com.bravoria.projsvc.api.ProjectDuplicateMemberException;
import com.bravoria.projsvc.api.ProjectNotFoundException;
import com.bravoria.projsvc.api.ProjectRemoveMemberException;
import com.bravoria.projsvc.api.ProjectServiceControllerException;
import com.bravoria.projsvc.api.ProjectUpdateException;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.ProjectArtifact;
import com.bravoria.projsvc.artifact.ProjectIdentifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PJCProjectDelegate {

	/**
	 * Stays null until the first getInstance call assigns it.
	 */
	private static PJCProjectDelegate singleton = null;
	/**
	 * Assigned once in the constructor and never replaced, so every row read and write in this
	 * class goes through the same persistence object.
	 */
	private IPersistAPI persistAPI = null;
	/**
	 * Read once, when the class is initialized, so this class logs through whatever logger the
	 * locator holds at that moment.
	 */
	private static Logger logger = PJCProjectServiceControllerLocator.logger;

	/**
	 * Private, so the only way to get an instance is through getInstance.
	 */
	private PJCProjectDelegate() {
		logger.debug("PJCProjectDelegate","init","Entering method");
		persistAPI = new PJCProjectDBPersistAPI();
		logger.debug("PJCProjectDelegate","init","Exitting method");
	}
	
	/**
	 * This method returns all projects from master db i.e ignoring security
	 * This method MUST NOT be called by anyone other than administrators.
	 */
	public List findAllProjects() throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findAllProjects()","Entering method");
		// Each row map from the unfiltered selectAllProjects becomes one ProjectArtifact, kept in
		// the same order as the rows.
		List projectArtifactList = new ArrayList();
		try {
			List projects = persistAPI.selectAllProjects();
			Iterator ior = projects.iterator();
			while (ior.hasNext()) {
				Map map = (Map)ior.next();
				// The id is read under the key "PROJECTID" and cast to BigDecimal; any other type
				// throws ClassCastException, which the catch below turns into a
				// ProjectServiceControllerException.
				BigDecimal projectId = (BigDecimal)map.get("PROJECTID");
				String projectName = (String)map.get("project_name");
				String masterDBId = (String)map.get("system_resource_id");
				String projectDesc = (String)map.get("project_description");
				String projectStatus = (String)map.get("project_status");
				ISimpleArtifact projectArtifact = null;
				projectArtifact = new ProjectArtifact(new ProjectIdentifier(projectId));
				projectArtifact.setAttribute(new Key("project_name"),projectName);
				projectArtifact.setAttribute(new Key("system_resource_id"),masterDBId);
				projectArtifact.setAttribute(new Key("project_description"),projectDesc);
				projectArtifact.setAttribute(new Key("project_status"),projectStatus);
				projectArtifactList.add(projectArtifact);
			}
		} catch(Exception e) {
			// Any failure discards the rows already converted, so the caller gets either every
			// project or an exception, never a partial list.
			logger.severe("PJCProjectDelegate","findAllProjects()",
				"Exception occured while finding all projects. ERROR: "+e.getMessage());
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","findAllProjects()","Exitting method");
		return projectArtifactList;
	}
	
	public List findProjectsByLoginName(String loginName) throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findProjectsByLoginName(String loginName)",
			"Entering method");
		List projectArtifactList = new ArrayList();
		try {
			ISimpleArtifact projectArtifact = null;
			// The persistence layer returns the user's project ids as a whitespace separated string
			String userProjects = persistAPI.selectUserProjects(loginName);
			// The default delimiters are space, tab, newline, carriage return and form feed, so
			// "12 7" yields ids 12 and 7 and an empty string yields an empty list. A non-numeric
			// token throws NumberFormatException, which is wrapped below.
			StringTokenizer st = new StringTokenizer(userProjects);
			while (st.hasMoreTokens()) {
				BigDecimal projectID = new BigDecimal(st.nextToken());
				// The type and name parts are empty strings; getProject reads only the resource
				// id.
				projectArtifact = getProject(new SimpleArtifactIdentifier(projectID,"",""));
				projectArtifactList.add(projectArtifact);
			}
		} catch (Exception e) {
			logger.severe("PJCProjectDelegate","findProjectsByLoginName(String loginName)",
				"Exception thrown while getting the projects "+e.getMessage());
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","findProjectsByLoginName(String loginName)",
			"Exitting method");
		return projectArtifactList;
	}
	
	public List findProjectsByName(String projectName) throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findProjectsByName(String projectName)",
			"Entering method");
		List projectArtifactList = new ArrayList(2);
		logger.debug("PJCProjectDelegate","findProjectsByName(String projectName)",
			"Exitting method");
		return projectArtifactList;
	}

	public List findRolesOfMember(ArtifactIdentifier projectID,ArtifactIdentifier memberID)
										throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findRolesOfMember(ArtifactIdentifier projectID,ArtifactIdentifier memberID)",
			"Entering method");
		List memberRoles = null;
		logger.debug("PJCProjectDelegate","findRolesOfMember(ArtifactIdentifier projectID,ArtifactIdentifier memberID)",
			"Exitting method");
		return memberRoles;
	}

	public static PJCProjectDelegate getInstance() {
		logger.debug("PJCProjectDelegate","getInstance()","Entering method");
		// Double-checked creation: the outer test avoids locking once the instance exists, and the
		// inner test stops two threads that both saw null from each constructing one.
		if (singleton == null) {
			synchronized (PJCProjectDelegate.class) {
				if (singleton == null) {
					singleton = new PJCProjectDelegate();
				}
			}
		}
		logger.debug("PJCProjectDelegate","getInstance()","Exitting method");
		return singleton;
	}
	/**
	 * This method retrieves the project artifact given the id
	 **/
	public ISimpleArtifact getProject(ArtifactIdentifier projectID)
									throws ProjectNotFoundException {
		logger.debug("PJCProjectDelegate","getProject(ArtifactIdentifier projectID)","Entering method");
		ISimpleArtifact projectArtifact = null;
		try {
			// Only the resource id is used as the lookup key. An empty map means there is no row
			// for that id.
			Map project = persistAPI.selectProjectById(projectID.getResourceID());
			if (project.isEmpty())
				throw new ProjectNotFoundException("Could not find the project "+projectID);
			String projectName = (String)project.get("project_name");
			String masterDBId = (String)project.get("system_resource_id");
			String projectDesc = (String)project.get("project_description");
			String projectStatus = (String)project.get("project_status");
			// The artifact's id comes from the requested identifier, not from the row.
			projectArtifact = new ProjectArtifact(new ProjectIdentifier(projectID.getResourceID()));
			projectArtifact.setAttribute(new Key("project_name"),projectName);
			projectArtifact.setAttribute(new Key("project_description"),projectDesc);
			projectArtifact.setAttribute(new Key("system_resource_id"),masterDBId);
			projectArtifact.setAttribute(new Key("project_status"),projectStatus);
		} catch (Exception e) {
			// Every failure, including a persistence error or a cast error, reaches the caller as
			// ProjectNotFoundException.
			logger.severe("PJCProjectDelegate","getProject(ArtifactIdentifier projectID)",
				"Exception occured while getting a project. "
				+ "ERROR:"+e.getMessage());
			throw new ProjectNotFoundException(e.getMessage());	
		}
		logger.debug("PJCProjectDelegate","getProject(ArtifactIdentifier projectID)","Exitting method");
		return projectArtifact;
	}
	/* this method returns the list of all projects from the master db
	 */
	public List loadAllProjects() throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","loadAllProjects()","Entering method");
		List projectArtifactList = new ArrayList();
		try {
			// Delegates to the unfiltered findAllProjects, whose exception is logged there and
			// then logged and wrapped again here.
			projectArtifactList = findAllProjects();
		} catch(Exception e) {
			logger.severe("PJCProjectDelegate","loadAllProjects()",
				"Exception occured while loading all projects. ERROR: "+e.getMessage());
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","loadAllProjects()","Exitting method");
		return projectArtifactList;
	}
	
	public HashMap loadAllUserProjects() 
									throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","loadAllUserProjects()","Entering method");
		HashMap userProjectMap = new HashMap();
		List projectArtifactList = null;
		try {
			// Uses the access manager of the session held by SecurityServices' authentication
			// manager, not one supplied by a caller.
			AccessControlManager aclMgr = SecurityServices.getInstance().getAuthenticationManager().getUserSession().getAccessControlManager();
			// Walks every principal in the PJC user group and builds a map from each principal's
			// login to the artifacts of that principal's PROJECT resources.
			Enumeration userlist = aclMgr.getPrincipalList(SecurityServices.getInstance().getPJCUserGroup().getKey());
			while(userlist.hasMoreElements()) {
				CataPrincipal user = (CataPrincipal)userlist.nextElement();
				// A fresh list for each user, so each map entry owns its own list.
				projectArtifactList = new ArrayList();
				Iterator ior = aclMgr.getResourceList(user.getPersonKey(),true,"PROJECT").iterator();
				while (ior.hasNext())
					projectArtifactList.add(getProject(new SimpleArtifactIdentifier(((Resource)ior.next()).getKey().getId(),
						"PROJECT",
						"PROJECT")));
				// If two principals share a login, the later put replaces the earlier list.
				userProjectMap.put(user.getLogin(),projectArtifactList);
			}
		} catch(Exception e) {
			// A single project that getProject cannot load fails the whole call, and nothing is
			// logged here before the exception is rethrown.
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","loadAllUserProjects()","Exitting method");
		return userProjectMap;
	}

	public static void main(String[] args) {
	}
	public void removeMember(ArtifactIdentifier projectID,String login)
										throws ProjectRemoveMemberException {
		logger.debug("PJCProjectDelegate","removeMember(ArtifactIdentifier projectID, String login)",
			"Entering method");
		// Deletes only the persistence link between login and project; the id is passed in decimal
		// string form, for example 42 becomes "42". Access-control membership is handled by the
		// SecurityContext overload.
		persistAPI.deleteUserProject(projectID.getResourceID().toString(),login);
		logger.debug("PJCProjectDelegate","removeMember(ArtifactIdentifier projectID, String login)",
			"Exitting method");
	}

	/**
	 * This method is used to update the attributes of the project
	 **/
	public void updateProject(ISimpleArtifact projectArtifact)
									throws ProjectUpdateException {
		logger.debug("PJCProjectDelegate","updateProject(ISimpleArtifact projectArtifact)",
			"Entering method");
		try {
			// All four attributes are always put into the map. Each is cast to String, so a
			// non-String value throws and surfaces as ProjectUpdateException.
			Map map = new HashMap();
			map.put("project_name",(String)projectArtifact.getAttribute(new Key("project_name")));
			map.put("project_description",(String)projectArtifact.getAttribute(new Key("project_description")));
			map.put("system_resource_id",(String)projectArtifact.getAttribute(new Key("system_resource_id")));
			map.put("project_status",(String)projectArtifact.getAttribute(new Key("project_status")));
			// A false result means persistence did not update the row; the exception is caught
			// just below and rethrown with the same message.
			if (!persistAPI.updateProject(projectArtifact.getID().getResourceID(),map))
				throw new ProjectUpdateException("Could not update the project "+projectArtifact.getID());
		} catch (Exception e) {
			logger.severe("PJCProjectDelegate","updateProject(ISimpleArtifact projectArtifact)",
				"Exception occured while updating project. "
				+ "ERROR: "+e.getMessage());
			throw new ProjectUpdateException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","updateProject(ISimpleArtifact projectArtifact)",
			"Exitting method");
	}

	public ISimpleArtifact createProject(SecurityContext securityContext,ISimpleArtifact projectArtifact)
										 throws ProjectCreateException {
		logger.debug("PJCProjectDelegate","createProject(SecurityContext securityContext, ISimpleArtifact projectArtifact)",
			"Entering method");
		try {
			BigDecimal projectId = null;
			
			// An artifact without an identifier leaves projectId null, which is treated as a
			// request for a new resource.
			if (projectArtifact.getID() != null)
				projectId = projectArtifact.getID().getResourceID();
			
			String projectName = (String)projectArtifact.getAttribute(new Key("project_name"));
			// Name and master DB id are required, and both null and "" are rejected. A missing
			// description becomes "" instead.
			if (projectName == null || projectName.equals("")) {
				throw new ProjectCreateException("Project Name cannot be null.");
			}
			String masterDBId = (String)projectArtifact.getAttribute(new Key("system_resource_id"));
			if (masterDBId == null || masterDBId.equals("")) {
				throw new ProjectCreateException("Master DB Id cannot be null.");
			}
			String projectDesc= (String)projectArtifact.getAttribute(new Key("project_description"));
			if (projectDesc == null)
				projectDesc = "";
			// BigDecimal.toString gives "0" only for zero with scale 0, so an id of 0 creates a
			// resource while 0.0 ("0.0") does not. Any other supplied id skips the security layer
			// and is used as the row id as it stands.
			if (projectId == null || projectId.toString().equals("0")) {
				// Create the project from security layer
				AccessControlManager accMgr = securityContext.getAccessControlManager();
				// Create a new project resource 
				Resource projRsc = new Resource(projectName);
				projRsc.setDescription(projectDesc);
				projRsc.setEnabled(true);
				projRsc.setType("project");
				// Associate the project with the PJC Project root resource
				ResourceKey rscKey = accMgr.createResource(SecurityServices.getInstance().
					getProjectRootResource().getKey(),projRsc);
				projectId = rscKey.getId();
			}
			// Reached only when the resource key came back without an id, because the other branch
			// already has a non-null id.
			if (projectId == null) {
				logger.severe("PJCProjectDelegate","createProject(SecurityContext securityContext, ISimpleArtifact projectArtifact)",
					"Unable to get the project Id for the new project.");
				throw new ProjectCreateException("Unable to get the project Id for the new project.");
			}
			
			// Add the project to the persistence layer
			Map map = new HashMap();
			map.put("project_name",projectName);
			map.put("project_description",projectDesc);
			map.put("system_resource_id",masterDBId);
			if (!persistAPI.insertProject(projectId,map))
				throw new ProjectCreateException("Could not add the project "+projectId);
			// Set the project id in the artifact
			projectArtifact.setID(new SimpleArtifactIdentifier(projectId,
				"PROJECT",
				"PROJECT"));
			projectArtifact.setAttribute(new Key("project_status"),"active");
		} catch (Exception e) {
			logger.severe("PJCProjectDelegate","createProject(SecurityContext securityContext, ISimpleArtifact projectArtifact)",
				"Exception occurred while creating the project "+e.getMessage());
			throw new ProjectCreateException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","createProject(SecurityContext securityContext, ISimpleArtifact projectArtifact)",
			"Exitting method.");
		return projectArtifact;
	}
	public void deleteProject(SecurityContext sc,ArtifactIdentifier projectID)
										throws ProjectDeleteException {
		logger.debug("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
			"Entering method.");
		try {
			AccessControlManager accMgr = sc.getAccessControlManager();
			// The result of removeResource is only logged; the persistence row is deleted whether
			// or not the security layer removed the resource.
			if (accMgr.removeResource(new ResourceKey(projectID.getResourceID()))) {
				logger.debug("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
					"Removed the project.");
		  	} else {
				logger.debug("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
					"Could not delete the proejct from security database");
            }
		    // Runs after the security removal, so an exception from removeResource leaves the row
		    // in place.
		    persistAPI.deleteProject(projectID.getResourceID());
		} catch(CataSecurityException cse) {
			logger.severe("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
				"Exception occured while deleting the project. "
				+ "ERROR: "+cse.getMessage());
			throw new ProjectDeleteException(cse.getMessage());
		} catch(Exception e) {
			logger.severe("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
				"Exception occured while deleting the project. "
				+ "ERROR: "+e.getMessage());
			throw new ProjectDeleteException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","deleteProject(SecurityContext sc, ArtifactIdentifier projectID)",
			"Exitting method.");
		return;
	}
	
	public List findAllProjects(SecurityContext sc) throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findAllProjects(SecurityContext sc)",
			"Entering method.");
		List projectArtifactList = new ArrayList();
		List projectIDs = null;
		try {
			Iterator ior = null;
			// Asks the security layer which project ids this context may see, and persistence is
			// then queried only for those ids.
			projectIDs = SecurityServices.getInstance().getAllProjects(sc);
			// The assignment inside the condition gives the iterator used for the emptiness test.
			// A null or empty list is logged as severe and returns an empty list without querying
			// persistence.
			if (projectIDs == null || (ior = projectIDs.iterator()) == null || !ior.hasNext()) {
				logger.severe("PJCProjectDelegate","findAllProjects(SecurityContext sc)",
					"Could not get the project resources from the security database");
				return projectArtifactList;
			}
			// Rows come back as maps shaped like those of the unfiltered selectAllProjects, so
			// they are converted in the same way.
			List projects = persistAPI.selectAllProjects(projectIDs);
			ior = projects.iterator();
			while (ior.hasNext()) {
				Map map = (Map)ior.next();
				BigDecimal projectId = (BigDecimal)map.get("PROJECTID");
				String projectName = (String)map.get("project_name");
				String masterDBId = (String)map.get("system_resource_id");
				String projectDesc = (String)map.get("project_description");
				String projectStatus = (String)map.get("project_status");
				ISimpleArtifact projectArtifact = null;
				projectArtifact = new ProjectArtifact(new ProjectIdentifier(projectId));
				projectArtifact.setAttribute(new Key("project_name"),projectName);
				projectArtifact.setAttribute(new Key("system_resource_id"),masterDBId);
				projectArtifact.setAttribute(new Key("project_description"),projectDesc);
				projectArtifact.setAttribute(new Key("project_status"),projectStatus);
				projectArtifactList.add(projectArtifact);
			}
		} catch(Exception e) {
			logger.severe("PJCProjectDelegate","findAllProjects(SecurityContext sc)",
				"Exception occured while getting the projects. ERROR: "+e.getMessage());
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","findAllProjects(SecurityContext sc)",
			"Exitting method.");
		return projectArtifactList;
	}
	
	public List findProjectsByLoginName(SecurityContext securityContext) throws ProjectServiceControllerException {
		logger.debug("PJCProjectDelegate","findProjectsByLoginName(SecurityContext securityContext)",
			"Entering method.");
		List projectArtifactList = new ArrayList();

		try {
			AccessControlManager aclManager = securityContext.getAccessControlManager();
			// Lists the PROJECT resources of the context's own principal, and each one is loaded
			// through getProject.
			List rscList = aclManager.getResourceList(securityContext.getPrincipal().getPersonKey(),
				true,
				"PROJECT");
			Iterator ior = rscList.iterator();
			while (ior.hasNext()) {
				Resource resource = (Resource)ior.next();
				BigDecimal rscId = resource.getKey().getId();
				ISimpleArtifact projectArtifact = getProject(new SimpleArtifactIdentifier(rscId,
					"PROJECT",
					"PROJECT"));
				// One resource without a persistence row makes getProject throw, and the whole
				// call fails instead of skipping that project.
				projectArtifactList.add(projectArtifact);
			}
		} catch (Exception e) {
			logger.severe("PJCProjectDelegate","findProjectsByLoginName(SecurityContext securityContext)",
				"Exception thrown while getting the projects "+e.getMessage());
			throw new ProjectServiceControllerException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","findProjectsByLoginName(SecurityContext securityContext)",
			"Exitting method.");
		return projectArtifactList;
	}

	public void removeMember(SecurityContext securityContext, ArtifactIdentifier projectID,
								String login)	throws ProjectRemoveMemberException {
		logger.debug("PJCProjectDelegate","removeMember(SecurityContext securityContext, ArtifactIdentifier projectID,String login)",
			"Entering method.");
		try {
			AccessControlManager aclMgr = securityContext.getAccessControlManager();
			// The login is resolved to a person key through the context's user manager, and that
			// principal is removed from the project resource. The persistence link removed by the
			// other overload is left untouched.
			aclMgr.removePrincipalFromResource(new ResourceKey(projectID.getResourceID()),
				securityContext.getUserManager().findUser(login).getPersonKey());
		} catch (Exception e) {
			logger.severe("PJCProjectDelegate","removeMember(SecurityContext securityContext, ArtifactIdentifier projectID,String login)",
				"Error removing the member from the project "+e.getMessage());
			throw new ProjectRemoveMemberException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","removeMember(SecurityContext securityContext, ArtifactIdentifier projectID,String login)",
			"Exitting method.");
		return;
	}

	public Iterator addMember(ArtifactIdentifier projectID,SecurityContext sc)
			throws ProjectAddMemberException,ProjectDuplicateMemberException {
		logger.debug("PJCProjectDelegate","addMember(ArtifactIdentifier projectID, SecurityContext sc)",
			"Entering method");
		try {
			AccessControlManager accMgr = sc.getAccessControlManager();
			// Adds the context's own principal, not a given login, to the project resource,
			// together with the PJC user group key and the strings "crud" and "active".
			accMgr.addPrincipalToResource(new ResourceKey(projectID.getResourceID()),
				sc.getPrincipal().getPersonKey(),
				SecurityServices.getInstance().getPJCUserGroup().getKey(),
				"crud","active");
		} catch(Exception e) {
			logger.severe("PJCProjectDelegate","addMember(ArtifactIdentifier projectID, SecurityContext sc)",
				"Exception occured while adding member to the project. "
				+ "ERROR: "+e.getMessage());
			// Any exception from the call is rethrown as ProjectAddMemberException; the declared
			// ProjectDuplicateMemberException is never thrown here.
			throw new ProjectAddMemberException(e.getMessage());
		}
		logger.debug("PJCProjectDelegate","addMember(ArtifactIdentifier projectID, SecurityContext sc)",
			"Exitting method");
		// Callers always receive null instead of an iterator.
		return null;
	}
}
