/*
 * Maps artifact IDs to icon URLs under /projectconsole/pjc/Icons/. It first looks for a gif named
 * after the artifact's adapter and type in a content directory. If there is none, it asks a local
 * agent for the ancestor type and looks for that gif, and falls back to Default.gif otherwise.
 * setContentDirectory and setAgentManager must be called before convertArtifactIDToImage; results
 * are cached per adapter/type.
 */
package com.bravoria.soda.utilities;

import com.bravoria.pjc.utilities.TcmlToRtmlConverterBase;
import com.bravoria.soda.agent.AgentManager;
import com.bravoria.soda.agent.SodaAgent;
import com.bravoria.utilities.fileSystemService;

import java.util.Hashtable;

public class SodaTcmlToRtmlConverter extends TcmlToRtmlConverterBase {

	private static SodaAgent agent = null;
	private static AgentManager agentManager = null;

	private String contentBaseDir = null;

	public static void setAgentManager(AgentManager ag) {
		agentManager = ag;
	}

	/**
	 * Backslashes are replaced only for the search, and the substring is taken from the original
	 * string. Example: "C:\srv\generated\soda\x" gives "C:\srv\pjc/Icons/"; a path without
	 * "generated/soda" is used as is.
	 */
	public void setContentDirectory(String content) {
		int loc = content.replace('\\','/').indexOf("generated/soda");
		if( loc > -1 )
			contentBaseDir = content.substring(0,loc) + "pjc/Icons/";
		else
			contentBaseDir = content;
	}

	@Override
	public String ensureValidImage(String image, String artifactID, String username, String password) {
		// Only the image name is used; the other arguments are ignored.
		return "/projectconsole/pjc/Icons/" + image;
	}

	/**
	 * Per instance, keyed by adapter/type such as "cc/file", and never cleared.
	 */
	private Hashtable imageCache = new Hashtable();

	/**
	 * The ID needs at least two colons: "cc:file:123" gives "cc/file", and the icon is looked up
	 * as contentBaseDir+"cc/file.gif".
	 */
	@Override
	public String convertArtifactIDToImage(String artifactID, String username, String password) {
		int loc = artifactID.indexOf(":");
		loc = artifactID.indexOf(":",loc+1);
		String adapter_and_artifactType = artifactID.substring(0,loc).replace(':','/');
		String cacheVal = adapter_and_artifactType;
		String ancestor = (String)imageCache.get(cacheVal);
		if( ancestor != null )
			return ancestor;
		if( !fileSystemService.fileExists(contentBaseDir+adapter_and_artifactType+".gif") ) {
			loc = adapter_and_artifactType.indexOf("/");
			String adapter = adapter_and_artifactType.substring(0,loc);
			try {
				// The agent is static, located lazily once, and then shared by every instance.
				if( agent == null )
					agent = (SodaAgent)agentManager.locateLocalAgent();
				ancestor = agent.getAncestor(""+System.currentTimeMillis(),artifactID,username,password);
			}
			catch( Exception e ) {}
			// An empty ancestor caches and returns the default icon without checking for any file.
			if( "".equals(ancestor) ) {
				imageCache.put(cacheVal,"/projectconsole/pjc/Icons/Default.gif");
				return "/projectconsole/pjc/Icons/Default.gif";
			}
			if( !fileSystemService.fileExists(contentBaseDir+adapter+"/"+ancestor+".gif") ) {
				imageCache.put(cacheVal,"/projectconsole/pjc/Icons/Default.gif");
				return "/projectconsole/pjc/Icons/Default.gif";
			}
			else {
				imageCache.put(cacheVal,"/projectconsole/pjc/Icons/"+adapter+"/"+ancestor+".gif");
				return "/projectconsole/pjc/Icons/"+adapter+"/"+ancestor+".gif";
			}
		}
		imageCache.put(cacheVal,"/projectconsole/pjc/Icons/"+adapter_and_artifactType+".gif");
		return "/projectconsole/pjc/Icons/"+adapter_and_artifactType+".gif";
	}

}
