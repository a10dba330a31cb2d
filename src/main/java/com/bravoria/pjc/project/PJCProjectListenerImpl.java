/*
 * Reacts to project-service lifecycle callbacks by building, storing and deleting the tree
 * descriptors kept for projects and their members. The constructor reads two classpath XML
 * templates into strings once, and those strings are read-only afterwards. projectCreated and
 * memberAdded each feed their template to a TcmlToRtmlConverter together with a
 * ProjectTreeSecurityHandler. The handler is built from the caller's access control manager and a
 * person key. They then hand both the raw template and the converted tree to
 * TreeDescriptorPersistAPI. memberRemoved deletes a member's stored tree, while the remaining
 * callbacks do nothing beyond returning a fixed value.
 */
package com.bravoria.pjc.project;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.persist.TreeDescriptorPersistAPI;
import com.bravoria.pjc.servicecontroller.ProjectTreeSecurityHandler;
import com.bravoria.pjc.utilities.TcmlToRtmlConverter;
import com.bravoria.projsvc.api.IProjectListener;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.api.ProjectAddMemberException;
import com.bravoria.projsvc.api.ProjectCommitException;
import com.bravoria.projsvc.api.ProjectCreateException;
import com.bravoria.projsvc.api.ProjectDeleteException;
import com.bravoria.projsvc.api.ProjectGoOfflineException;
import com.bravoria.projsvc.api.ProjectGoOnlineException;
import com.bravoria.projsvc.api.ProjectGrantRolesException;
import com.bravoria.projsvc.api.ProjectRemoveMemberException;
import com.bravoria.projsvc.api.ProjectRevokeRolesException;
import com.bravoria.projsvc.api.ProjectRollbackException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Implementation of the IProjectListener interface.
 * <p>
 * Creates the default project tree when a project is created and the
 * default user tree when a member is added, and removes a member's tree
 * when the member is removed.
 * <p>
 * See the documentation for {@link com.bravoria.projsvc.api.IProjectListener}
 * for more detail.
 */
public class PJCProjectListenerImpl implements IProjectListener
{
    /**
     * Raw project template text; projectCreated uses it as converter input and also stores it
     * unchanged beside the converted tree.
     */
    private String defaultProjectTree=null;
    /**
     * Raw per-member template text, used the same two ways by memberAdded.
     */
    private String defaultUserTree= null;
	private static Logger logger = PJCProjectServiceControllerLocator.logger;
    public PJCProjectListenerImpl()
    {
          // Paths starting with "/" resolve from the classpath root rather than this class's
          // package. getFile drops line breaks, so a template with the lines "<a>" and "</a>" is
          // held as "<a></a>".
          defaultProjectTree=PJCProjectListenerImpl.getFile(PJCProjectListenerImpl.class.getResourceAsStream("/defaultInitialTree.xml"));
         defaultUserTree=PJCProjectListenerImpl.getFile(PJCProjectListenerImpl.class.getResourceAsStream("/defaultUserInitialTree.xml"));
    }

    public void commit(ISimpleArtifact artifact) throws ProjectCommitException {
    	//Nothing to commit here.
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    public List getAvailableSystemResourceIDs(SecurityContext secCon) {
		return null;
    }

    public void goOffline(SecurityContext secCon, ISimpleArtifact projArt) throws ProjectGoOfflineException {
    //Taking a project offline is not supported.
	}

    public void goOnline(SecurityContext secCon, ISimpleArtifact projArt) throws ProjectGoOnlineException {
	//Bringing a project online is not supported.
    }

	/* (non-Javadoc)
	 * @see com.bravoria.projsvc.api.IProjectListener#init(java.lang.String)
	 */
	public boolean init(String propsFile)  {
		// Ignores propsFile and reports success; the proxy passes an empty path, so its loader
		// never calls this.
		return true;
	}
	
    public void projectDeleted(SecurityContext secCon, ISimpleArtifact projArt)
		throws ProjectDeleteException {
    }

    public void rolesGranted(  SecurityContext secCon, ISimpleArtifact projArt, CataPrincipal principal, List roles)
		throws ProjectGrantRolesException 
	{

    }

    public void rolesRevoked(   SecurityContext secCon,
				      ISimpleArtifact projArt,
				      CataPrincipal principal,
				      List roles )
		throws ProjectRevokeRolesException 
		{

		}

    public void rollback( ISimpleArtifact artifact )
		throws ProjectRollbackException 
		{

		}


    /**
     * Note: This method deletes the project tree of the member whose login is
     * supplied in the parameter 'memberPrincipal'.
     */
    public void memberRemoved( SecurityContext secCon,
				 ISimpleArtifact projArt,
				 CataPrincipal memberPrincipal,
				 CataPrincipal projectLeader )
		throws ProjectRemoveMemberException 
	{
		logger.debug("PJCProjectListenerImpl","memberRemoved","Entering method");
		try
		{
			
			// Stored trees are keyed by the project's resource ID string and the member's login,
			// matching the keys memberAdded inserts with.
			TreeDescriptorPersistAPI.removeUserProjectTree(projArt.getID().getResourceID().toString(),memberPrincipal.getLogin());
		}  
		catch(Exception e)
		{
			logger.severe("PJCProjectListenerImpl","memberRemoved","Exception occured while removing member to project. ERROR: " + e.getMessage());
			// Every failure, including a null artifact or principal, surfaces as this one
			// exception type carrying only the original message.
			throw new ProjectRemoveMemberException(e.getMessage());	
		}
		logger.debug("PJCProjectListenerImpl","memberRemoved","Exiting method");
    }

    /**
     * Note: This method is used to create tree for the new user to be added to the project.
     */
    public void memberAdded(  SecurityContext secCon, ISimpleArtifact projArt, CataPrincipal memberPrincipal )
		throws ProjectAddMemberException 
	{
	
		logger.debug("PJCProjectListenerImpl","memberAdded(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2, com.catapulse.memsvc.CataPrincipal arg3)","Entering method");
		AccessControlManager accessMgr=null;
		try
		{
			accessMgr = secCon.getAccessControlManager();
			// The handler gets the added member's person key, so the conversion is evaluated for
			// that member and not for the caller.
			ProjectTreeSecurityHandler handler = new ProjectTreeSecurityHandler(accessMgr,memberPrincipal.getPersonKey());

			logger.debug("PJCProjectListenerImpl","memberAdded(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2, com.catapulse.memsvc.CataPrincipal arg3)","Default user tree is " + defaultUserTree);
			TcmlToRtmlConverter tc = new TcmlToRtmlConverter();
			// Passes true for both flags, where projectCreated passes false for both; the
			// converted result is read from the converter afterwards.
			tc.process(handler,this.defaultUserTree,true,true);
			String tree =tc.getTree();
		
			logger.debug("PJCProjectListenerImpl","memberAdded(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2, com.catapulse.memsvc.CataPrincipal arg3)","New tree after conversion is "+tree);
			// Arguments in order: login of the caller doing the add, project resource ID, added
			// member's login, raw template, converted tree.
			TreeDescriptorPersistAPI.insertUserProjectTree(secCon.getPrincipal().getLogin(),projArt.getID().getResourceID().toString(),memberPrincipal.getLogin(),this.defaultUserTree,tree);
		}
    	catch(Exception e)
		{
			logger.severe("PJCProjectListenerImpl","memberAdded(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2, com.catapulse.memsvc.CataPrincipal arg3)","Exception occured while adding member to project. ERROR: " + e.getMessage());
			throw new ProjectAddMemberException(e.getMessage());	
		}
		logger.debug("PJCProjectListenerImpl","memberAdded(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2, com.catapulse.memsvc.CataPrincipal arg3)","Exitting method");
    }

    /**
     * Note: This method is used to create tree when a new project is created.
     */ 
    public ISimpleArtifact projectCreated(  SecurityContext secCon,ISimpleArtifact projArt ) throws ProjectCreateException 
	{
		logger.debug("PJCProjectListenerImpl","projectCreated(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2)","Entering method");
		AccessControlManager accessMgr=null;
		try
		{
			// Only this lookup is wrapped. Exceptions from conversion or persistence below
			// propagate unwrapped, and the proxy's createProject catches them and returns null.
			accessMgr = secCon.getAccessControlManager();
		}
    	catch(Exception e)
		{
			logger.severe("PJCProjectListenerImpl","projectCreated(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2)","Exception occured when project created. ERROR: " + e.getMessage());
			throw new ProjectCreateException(e.getMessage());	
		}
	
		// Unlike memberAdded, the handler uses the creating caller's person key, since there is no
		// member yet.
		ProjectTreeSecurityHandler handler = new ProjectTreeSecurityHandler(accessMgr,secCon.getPrincipal().getPersonKey());
		TcmlToRtmlConverter tc = new TcmlToRtmlConverter();
		tc.process(handler,this.defaultProjectTree,false,false);
	
		String tree =tc.getTree();
		// The owner is recorded as the creator's person-key id, and the project is keyed by the
		// full identifier string rather than its resource ID.
		TreeDescriptorPersistAPI.insertProjectTree(secCon.getPrincipal().getPersonKey().getId().toString(),projArt.getID().toString(),this.defaultProjectTree,tree);
		logger.debug("PJCProjectListenerImpl","projectCreated(com.catapulse.memsvc.SecurityContext arg1, com.bravoria.projsvc.api.ISimpleArtifact arg2)","Exitting method");
		// Hands back the same artifact it received; nothing is modified.
		return projArt;
	}
  
    public static String getFile(InputStream fileLocation) {
		logger.debug("PJCProjectListenerImpl","getFile(InputStream fileLocation)","Entering method");
		// Lines are appended with no separator, so the returned text is the whole stream on one
		// line.
		StringBuffer data = new StringBuffer("");
		try {
			// InputStreamReader without a charset decodes with the platform default encoding.
			BufferedReader counter = new BufferedReader(new InputStreamReader(fileLocation));
			String line = counter.readLine();
			while(line != null) {
				data.append(line);
				line = counter.readLine();
			}
			counter.close();
		} catch (IOException ioe) {

		} catch (Error error) {

		}
		logger.debug("PJCProjectListenerImpl","getFile(InputStream fileLocation)","Exitting method");
		// If an IOException or Error occurs, the text read so far is returned, which may be the
		// empty string.
		return data.toString();
	}
}
