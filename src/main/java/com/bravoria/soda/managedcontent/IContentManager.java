package com.bravoria.soda.managedcontent;

import com.bravoria.soda.agent.AgentManager;

/* removeContent allows generated files to be removed when descriptors are deleted or changed */
public interface IContentManager 
{
  /**
   * Implementations return false for content they do not handle, as SodaContentManager does for
   * anything but a Descriptor.
   */
  public boolean                    addContent(Object content, String sessionID);
  public boolean                    removeContent(String cause, Object contentLocator);
  public void                       setAgentManager(AgentManager agentManager);
}
