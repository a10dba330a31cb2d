package com.bravoria.pjc.agent;

import com.bravoria.pjc.exception.PjCProcessException;

/**
 * Finds the agents of a type. An implementation has a constructor that takes the agent type.
 */
public interface IAgentManager {

    /** @return the agent for the locator (a descriptor), null if the locator is not one the manager supports */
    IAgent locateAgent(Object locator) throws PjCProcessException;

    /** @return the agent on this machine */
    IAgent locateLocalAgent() throws PjCProcessException;
}
