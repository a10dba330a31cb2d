package com.bravoria.soda.agent;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.agent.AgentRegistry;
import com.bravoria.pjc.agent.IAgent;
import com.bravoria.pjc.agent.IAgentManager;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.soda.SodaConstants;

import java.net.InetAddress;

/**
 * This class is the default implementation of the agent manager interface.
 * In order to register the soda process within the agent infrastructure, 
 * a corresponding entry must be added to the <AGENT-REG-FILE> 
 * Default agent registry should have the following format:
 * 
 * <AGENTREG><TYPE>XMLAGENT</TYPE><PREFIX>soda_report_server</PREFIX><PORT>...</PORT>
 * <HOSTNAME>...</HOSTNAME></AGENTREG>
 *
 * All concrete classes of IAgentManager implementations should provide a constructor 
 * which takes agent TYPE as its parameter. Decided to make this a standard in order to initialize concrete 
 * agent classes with necessary variables.
 */
public class AgentManager implements IAgentManager, SodaConstants {

	/**
	 * Only SODA_AGENT_TYPE makes locateAgent do anything.
	 */
	private String agentType;

	public AgentManager(String agentTypeStr) {
		agentType = agentTypeStr;
	}

	/**
	 * This method decides what agent should be located based on the locator.
	 * It expects a descriptor whose soda_report_server property names the
	 * registered report server; otherwise the local soda server is used.
	 * Based on that it locates the agent information and creates the class.
	 */
	public IAgent locateAgent(Object Locator) throws PjCProcessException {
		
		IAgent retVal = null;

		/** 
		 * If we are dealing with an object of type that is not supported 
		 * by this agent manager or if the supported agent type is not what 
		 * we expect then return null.
		 */
		if(SODA_AGENT_TYPE.equals(agentType) && Locator instanceof Descriptor){				/**
			 * Locator is in fact a descriptor which is located
			 * using its soda_report_server property 
			 */
			Descriptor descriptor = (Descriptor)Locator;
			// A descriptor without this property always uses the local agent.
			String reportServer = descriptor.getProperty(SODA_REPORT_SERVER_PARM);
			String[] properties;
			if(reportServer == null){
				/**
				 * Default to local soda server location
				 */
				return locateLocalAgent();
			}
			// Registry arrays are read with the host at index 1 and the port at index 2.
			properties = AgentRegistry.locate(reportServer);
			if(properties != null) {
				// Location was found. Attempt to call.
				try {
					// A remote agent that fails to start also falls back to the local agent
					// instead of throwing.
					retVal = startAgent(properties);
				} catch(Exception e) {
					/* The value for the report server property may be a host name of another host that
					   has a soda agent running on it.  However, if, for whatever reason, this server is
					   not supposed to be used to generate (i.e.e due to an improper configuration) we
					   will route all the requests to the local soda server.  This will allow the
					   reports to be generated regardless of the configuation. */
					return locateLocalAgent() ;
				} 								
			} else {
				
				/**
				 * Default to SODA server location if report server 
				 * property is not found
				 */
		        return locateLocalAgent();
		    }		}		else{
			// Other agent types and non-descriptor locators give null, not an exception.
			return null;
		}
		
		return retVal;
	}
	
	/**
	 * Constructs a SodaAgent object at the host and port specified by the
	 * second and third elements of the properties array. 
	 */
	private IAgent startAgent(String[] properties) throws Exception {
		/**	         * Create the SodaAgent object	         */
		return new SodaAgent(properties[1], Integer.parseInt(properties[2]));	}
	
	/**
	 * Called when the AgentProperties file has no entry for the local soda server.  It is 
	 * expected that this situation will only occur on the initial setup of PJC.
	 * 
	 * Since there could be multiple instances of PJC on the box, there could be a case where
	 * the agent properties file has an entry for the local server and there is
	 * another entry for one that is running on another host.  If that other soda server goes down
	 * the local version should be used.
	 */
	public IAgent locateLocalAgent() throws PjCProcessException
	{
		// Starts at attempt 0, which allows one re-registration if starting the listed agent
		// fails.
		return locateLocalAgent(0);
	}
	
	/**
	 * Attempts to use a local soda server that is already listed in the agent properties file.
	 * If there is no usable entry it will try to register the local server with PJC.  If starting
	 * the listed agent fails and the attempt is 0, it registers the local server and tries once more;
	 * on any later attempt it simply returns null.
	 */
	private IAgent locateLocalAgent(int attempt) throws PjCProcessException
	{
		IAgent retVal = null;	
		
		String[] properties;
		properties = AgentRegistry.locate(LOCAL_SODA_REPORT_SERVER_PARM);

		// A missing entry or empty port triggers registration. After success the lookup restarts
		// through the public overload at attempt 0.
		if(properties == null || properties[2] == null || "".equals(properties[2])) {
			// Location was not found.					
			if(registerLocalAgent())
				return locateLocalAgent();
			else
				return null ;
		} else {
			try {
				// A non-numeric port makes parseInt throw, which is handled like any other start
				// failure.
				retVal = startAgent(properties);
			} catch(Exception e) {
				// Only the first attempt re-registers. A second start failure returns null, which
				// ends the recursion.
				if(attempt == 0) {
					// try to register the local host.
					if(registerLocalAgent())
						return locateLocalAgent(attempt+1);
					else 
						return null;
				}
				return null;
			} 								
		}                                            	
		return retVal ;
	}
	
	/**
	 * returns true if local host was found registered successfully
	 */
	private boolean registerLocalAgent() 
	{
		InetAddress localMachine;
		String hostName = null;
		String[] properties = null;
		try {
			// Any failure to resolve the local host name gives false.
			localMachine = InetAddress.getLocalHost();
			hostName = localMachine.getHostName();
		} catch(Exception e) {
			return false;
		}
		

		// now we see if there is an existing locahost entry that we can use 
		// (in anticipation that it is not up to date because PJ was just installed).
		try {
			// The entry for this host's name supplies the port. Without a non-empty port there is
			// nothing to register.
			properties = AgentRegistry.locate(hostName);
		} catch (PjCProcessException ppe) {
			return false;
		}			
					
		if(properties != null) {
			if(properties[2] == null || "".equals(properties[2])) {
				return false;				
			}			
		} else {
			return false;
		}		
		
		/* register this server as the local soda server. It may conflict with 
		   existing entries.  However, we were unable to locate a soda server and
		   the local host is not running a server (at least at the port in the
		   properties file) */		
		try{
			// Registers this host and the port from its own entry under the local server name,
			// which replaces how later lookups resolve it.
			AgentRegistry.register0(LOCAL_SODA_REPORT_SERVER_PARM, hostName, (properties[2]));			
		} catch (PjCProcessException ppe ) {				
			return false;
		}
		
		return true;
	}
}
