/*
 * Forwards project-administration calls to one IProjectListener that is loaded by reflection when
 * the proxy is constructed. Both constructors load PJCProjectListenerImpl with an empty properties
 * path, so the listener's init is skipped. The variant taking Properties only adds a null check on
 * them. The forwarding methods catch listener exceptions and still return true, except
 * createProject, which returns null on failure. The role, online/offline and rollback methods
 * answer with fixed values without touching the listener.
 */
package com.bravoria.pjc.project;

import com.catapulse.infrastructure.artifact.ArtifactIdentifier;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.projsvc.api.IProjectListener;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.api.ProjectAdminFatalException;

import java.util.List;
import java.util.Properties;

public final class PJCProjectListenerProxy {
    /**
     * Static, so each successful construction replaces the listener that every proxy instance
     * forwards to.
     */
    private static IProjectListener pjcProjectListener = null;
    private static Logger logger = PJCProjectServiceControllerLocator.logger;
    private static boolean initialised = false;
    
    /**
     * The properties are only checked for null; no value in them is read.
     */
    public PJCProjectListenerProxy(Properties props) throws ProjectAdminFatalException {
    	logger.debug("PJCProjectListenerProxy","init","Entering method");

    	if (!initProjectListeners(props)) {
	    logger.severe("PJCProjectListenerProxy","init","Unable to initialise ProjectListenerProxy!");
	    throw new ProjectAdminFatalException("Unable to initialise ProjectListenerProxy!");
    	}
    	logger.debug("PJCProjectListenerProxy","init","Exitting method");
	}

    /**
     * Returns null when the class cannot be found, cannot be instantiated or cast, or its init
     * returns false. A blank propsFile such as "" or "  " skips init and returns the new instance
     * as is.
     */
    private IProjectListener loadProjListener(String className,String propsFile) {
		logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Entering method");
		IProjectListener projListener = null;
		Class classObj = null;
		logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","className = " + className);
		logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","propsFile = " + propsFile);
		try {
			classObj = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			logger.severe("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)"," Cannot find class " + className + ". ERROR: " + e.getMessage());
			logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Exitting method");
			return projListener;
    	}
		try {
			// newInstance needs a public no-argument constructor. A class not implementing
			// IProjectListener fails the cast, which this catch also handles.
			projListener = (IProjectListener) classObj.newInstance();
		}
		catch(Exception e) {
			logger.severe("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Cannot initialise class " + className + ". ERROR: " + e.getMessage());
			logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Exitting method");
			return projListener;
		}
		//init class
		if(propsFile != null && !propsFile.trim().equals("")) {
			logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Calling init()");
			if(!projListener.init(propsFile)) {
				logger.severe("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Could not init() " + className);
				projListener = null;
			}
		}
		logger.debug("PJCProjectListenerProxy","loadProjListener(String className,String propsFile)","Exitting method");
		return projListener;
	}
	public boolean deleteProject(SecurityContext secCon, ISimpleArtifact projArt) {
		logger.debug("PJCProjectListenerProxy","deleteProject(SecurityContext securityContext,ISimpleArtifact projectArtifact)","Entering method");
		try {
		    // Returns true whether or not the listener throws. With PJCProjectListenerImpl the
		    // callback does nothing.
		    pjcProjectListener.projectDeleted(secCon,projArt);
		}
		catch(Exception e) {
		}
		logger.debug("PJCProjectListenerProxy","deleteProject(SecurityContext securityContext,ISimpleArtifact projectArtifact)","Exitting method");
		return true;
    }

	public boolean addMember(SecurityContext securityContext,
			ISimpleArtifact projectArtifact, CataPrincipal memberID) {
			logger.debug("PJCProjectListenerProxy","addMember(SecurityContext securityContext,ISimpleArtifact projectArtifact,CataPrincipal memberID)","Entering method");
			try {
		   		pjcProjectListener.memberAdded(securityContext,projectArtifact,memberID);
			}
			catch(Exception e) {
			   // The failure is logged without its message, and the method still reports success.
			   logger.severe("PJCProjectListenerProxy","addMember(SecurityContext securityContext,ISimpleArtifact projectArtifact,CataPrincipal memberID)","Exception occured while adding member to the project.");
			}
			logger.debug("PJCProjectListenerProxy","addMember(SecurityContext securityContext,ISimpleArtifact projectArtifact,CataPrincipal memberID)","Exitting method");
    	return true;
	}

	public boolean removeMember(SecurityContext secCon,
						   ISimpleArtifact projArt,
						   ArtifactIdentifier member,
						   ArtifactIdentifier projectLeader)
		{
				logger.debug("PJCProjectListenerProxy","removeMember(SecurityContext securityContext,ISimpleArtifact projectArtifact,ArtifactIdentifier memberID,ArtifactIdentifier projectLeader)","Entering method");
	    		try
	    		{
	    			// The member's resource ID is wrapped as a PersonKey and resolved to a
	    			// principal through the caller's access control manager. Null goes in as the
	    			// leader, which PJCProjectListenerImpl.memberRemoved never reads.
	    			pjcProjectListener.memberRemoved(secCon,projArt,secCon.getAccessControlManager().getPrincipal(new PersonKey(member.getResourceID())),null);
				}
				catch(Exception e)
				{
				}
				logger.debug("PJCProjectListenerProxy","removeMember(SecurityContext securityContext,ISimpleArtifact projectArtifact,ArtifactIdentifier memberID,ArtifactIdentifier projectLeader)","Exitting method");
	    		return true;
	    	}

	    public boolean goOnline(SecurityContext secCon,
	    			   ISimpleArtifact projectArtifact)
	    	{
	    	// The only fixed answer that reports failure; the listener is not called.
	    	return false;
	    	}

	    public boolean goOffline(SecurityContext secCon,
	    			   ISimpleArtifact projectArtifact)
	    	{
	    	// Reports success without calling the listener.
	    	return true;
	    	}

	    public boolean promoteMember(SecurityContext secCon,
				       ISimpleArtifact projArt,
				       ArtifactIdentifier member,
				       List newRoles)
	    	{
	    	// Reports success without granting anything through the listener.
	    	return true;
	    	}

	    public boolean demoteMember(SecurityContext secCon,
				       ISimpleArtifact projArt,
				       ArtifactIdentifier member,
				       List rolesToRevoke)
	    	{
	    	// Reports success without revoking anything through the listener.
	    	return true;
	    	}

	    public boolean rollback(ISimpleArtifact projectArtifact)
	    	{
	    			// Reports success without calling the listener's rollback.
	    			return true;
	    	}

	public PJCProjectListenerProxy() throws ProjectAdminFatalException {

    	if (!initProjectListeners())
		    throw new ProjectAdminFatalException("Unable to initialise ProjectListenerProxy!");
	}

	public ISimpleArtifact createProject(SecurityContext securityContext,ISimpleArtifact projectArtifact) {
		ISimpleArtifact newProject=null;
    	try {
	    	// On success this is the artifact the listener returns, which PJCProjectListenerImpl
	    	// makes the same object that was passed in.
	    	newProject= pjcProjectListener.projectCreated(securityContext, projectArtifact);
	    }
	    catch(Exception e) {
	    	// On any exception the message goes to standard output and the method returns null.
	    	System.out.println(e.getMessage());
		}
		return newProject;
    }
  
	private boolean initProjectListeners() {
		//Use hard coded values for init with PJC only
	    String pjcProjListener= null;
	    String pjcProjListenerProps = null;
	    pjcProjListener = "com.bravoria.pjc.project.PJCProjectListenerImpl";
	    if(pjcProjListener == null)
		return false;
	    // An empty path makes loadProjListener skip init().
	    pjcProjListenerProps = "";
	    if((pjcProjectListener = loadProjListener(pjcProjListener,pjcProjListenerProps)) == null)
		return false;
	    return true;
	}
	private boolean initProjectListeners(Properties props) {
		   String pjcProjListener= null;
    		   String pjcProjListenerProps = null;
    		 // Null properties fail initialisation, so that constructor throws
    		 // ProjectAdminFatalException.
    		 if(props == null) 
    		   	return false;
		    pjcProjListener = "com.bravoria.pjc.project.PJCProjectListenerImpl";
	    	if(pjcProjListener == null)
			return false;
	    	pjcProjListenerProps = "";
	    	if((pjcProjectListener = loadProjListener(pjcProjListener,pjcProjListenerProps)) == null)
			return false;
	    	return true;
    	}
}
