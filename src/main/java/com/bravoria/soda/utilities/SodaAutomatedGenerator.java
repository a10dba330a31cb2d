/*
 * Runs as a thread that walks the default project's tree and asks the handler to generate a report
 * for each qualifying node, then waits until those generations have drained. processRTML pushes
 * every node of an RTML tree depth-first onto a static queue, and run pops them one at a time
 * through process. process checks each node's autogenerate property or a forced flag, resets that
 * node's report-server agent once per host, records the report path and sends the request. When
 * isIdle decides the work is finished, run merges a sibling "temp" directory into the generation
 * base directory, removes it, and sets the status to IDLE. The queue, the sets, the processing
 * flag and the status are static, so processRTML can add nodes during a run;
 * AutomatedGenerationLock guards the processing flag.
 */
package com.bravoria.soda.utilities;

import com.catapulse.infrastructure.artifact.SimpleArtifactIdentifier;
import com.bravoria.dataTypes.PjCQueue;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.persist.PjCServiceControllerDBI;
import com.bravoria.pjc.security.PJCConstants;
import com.bravoria.pjc.servicecontroller.PjCServiceControllerTreeSecurity;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLNode;
import com.bravoria.soda.SodaConstants;
import com.bravoria.soda.SodaPJCHandler;
import com.bravoria.soda.agent.AgentManager;
import com.bravoria.soda.agent.SodaAgent;
import com.bravoria.soda.managedcontent.SodaContentManager;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.xcopy;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SodaAutomatedGenerator extends Thread implements SodaConstants {

	private SodaPJCHandler sodaHandler = null;
	/**
	 * Must be set before run: with "current" only nodes whose .htm report already exists are
	 * regenerated, and any other value adds no such limit.
	 */
	private static String whichPages = null;
	/**
	 * Report paths requested during this run; isIdle compares them with generateQueue.entries() to
	 * judge whether generation has finished.
	 */
	private static HashSet queProcessorSet = new HashSet();
	private static PjCQueue que = new PjCQueue();
	/**
	 * Host names whose agent has already been reset by this instance, so each host is reset at
	 * most once.
	 */
	private HashSet reportServerList = new HashSet();
	private AgentManager am = null;

	public static final Object AutomatedGenerationLock = new Object();

	private static boolean processing = false;
	/**
	 * Nodes that processRTML added with its flag set; process generates these even when their own
	 * autogenerate property is blank or "unchecked".
	 */
	private static HashSet childNodeSet = new HashSet();

	public static final String STATUS_IDLE = "IDLE";
	private static final String STATUS_STARTING = "STARTING";
	private static final String STATUS_PROCESSING = "PROCESSING";
	private static final String STATUS_MERGING = "MERGING";
	private static final String STATUS_FINISHING = "FINISHING";
	private static String status = "INITIALIZING";

	public SodaAutomatedGenerator(SodaPJCHandler handler) {
		am = new AgentManager("XMLAGENT");
		sodaHandler = handler;
	}

	public static void setWhichPages(String val) {
		whichPages = val;
	}

	private void setStatus(String statusStr) {
		status = statusStr;
	}

	public static String getStatus() {
		return status;
	}

	/**
	 * Example: a property of "checked" with whichPages "all" is queued; a blank or "unchecked"
	 * property is skipped unless the node is in childNodeSet; with "current" and no existing .htm
	 * the node is skipped even when forced. Returns the descriptor whether or not it was queued,
	 * or null after any exception.
	 */
	private Descriptor process(RTMLNode element) {
		Descriptor retVal = null;
		try {
			retVal = Descriptor.locateByID(element.getID());
			String includeInGeneration = retVal.getProperty("soda_report_autogenerate");
			boolean override = childNodeSet.contains(element);
			if( ( override ||
				( (includeInGeneration != null) &&
				  (!"".equals(includeInGeneration.trim())) &&
				  (!"unchecked".equals(includeInGeneration)) ) ) &&
				!(whichPages.equals("current") &&
				  !reportExists(retVal)) ) {

				retVal.setProperty("soda_report_no_refresh","soda_report_no_refresh");
				retVal.setProperty("SODA_AUTOGENERATION_FLAG","SODA_AUTOGENERATION_FLAG");
				resetReportServer(retVal);

				// The path is recorded before the request is sent, so isIdle already counts it as
				// outstanding once the request is made.
				queProcessorSet.add(fileLocator.buildFileLocation(retVal).getPath());
				sodaHandler.autoGenerateRequest(retVal);

			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
		return retVal;
	}

	private boolean reportExists(Descriptor descriptor) {
		// The base directory and the report path are joined with no separator added, then ".htm"
		// is appended: "/gen/" and "proj/a" give "/gen/proj/a.htm".
		String reportPortion = fileLocator.buildFileLocation(descriptor).getPath();
		String basePath = sodaHandler.getGenerationBaseDirectory();
		return fileSystemService.fileExists(basePath + reportPortion + ".htm");
	}

	@Override
	public void run() {
		setName("SodaAutomatedGeneration Thread");
		setStatus(STATUS_STARTING);
		// Until the first node is popped, a non-empty queue keeps the loop going without calling
		// isIdle. After that, every pass calls isIdle, which can block for up to a second.
		boolean cantstop = true;
		PjCServiceControllerDBI dbi = new PjCServiceControllerDBI();
		String tree = dbi.getProjectTree(new SimpleArtifactIdentifier(new BigDecimal(PJCConstants.DEFAULT_PROJECT_ID), "PROJECT", "PROJECT"));
		dbi = null;
		// Passing false means each node qualifies only through its own autogenerate property.
		processRTML(tree, false);
		setStatus(STATUS_PROCESSING);
		do {
			if( !que.isEmpty() ) {
				if( cantstop )
					cantstop = false;
				RTMLNode element = (RTMLNode)que.pop();
				process(element);
			}
		} while ((cantstop && !que.isEmpty()) || !isIdle());
		setStatus(STATUS_FINISHING);
		String generationBaseDir = sodaHandler.getGenerationBaseDirectory();
		// Searching from length-2 skips any trailing separator. With "/data/generated/soda/" the
		// last '/' before "soda" is found, giving "/data/generated/temp".
		String generationBaseDirTemp = generationBaseDir.substring(0,generationBaseDir.lastIndexOf(File.separator,generationBaseDir.length()-2)+1)+"temp";
		File genBaseDirTemp = new File(generationBaseDirTemp);
		if( genBaseDirTemp.exists() ) {
			// the temporary folder goes once all of it is merged
			if( mergeDirectories(generationBaseDir,generationBaseDirTemp) )
			fileSystemService.ensurePathGone(generationBaseDir.replace('/',File.separatorChar).substring(0,generationBaseDir.lastIndexOf(File.separator,generationBaseDir.length()-2)),File.separator+"temp");
		}
		setStatus(STATUS_IDLE);
	}

	private boolean mergeDirectories(String baseDir, String tempDir) {
		setStatus(STATUS_MERGING);
		return xcopy.copyDir(tempDir,baseDir,false,true);
	}

	/**
	 * If the agent cannot be located, the exception is printed and nothing is reset. The host is
	 * recorded before resetAgent is called.
	 */
	private void resetReportServer(Descriptor descriptor) {
		SodaAgent agent = null;
		try {
			agent = (SodaAgent)am.locateAgent(descriptor);
		}
		catch( Exception e ) {
			e.printStackTrace();
			return;
		}
		if( !reportServerList.contains(agent.hostName()) ) {
			reportServerList.add(agent.hostName());
			agent.resetAgent();
		}
	}

	/**
	 * Returns false while processRTML is filling the queue; otherwise it waits on the lock for up
	 * to one second, then returns false if nodes remain. The clone keeps queProcessorSet intact
	 * while it is intersected with the queue entries. Example: requested {a,b} and entries {x}
	 * leave an empty intersection after a change, so the result is idle once the content manager
	 * is done. Requested {a} and entries {a} leave the set unchanged, which counts as busy.
	 */
	private boolean isIdle() {
		synchronized( AutomatedGenerationLock ) {
			if( processing ) {
				return false;
			}
			else {
				try {
					AutomatedGenerationLock.wait(1000);
				}
				catch( Exception e ) {}
			}
		}
		if( !que.isEmpty() )
			return false;
		if( queProcessorSet.isEmpty() ) {
			return true;
		}
		Set genQueSet = generateQueue.entries();
		HashSet queProcessorSetClone = (HashSet)queProcessorSet.clone();
		boolean setChanged = queProcessorSetClone.retainAll(genQueSet);
		if( (setChanged) &&
			(queProcessorSetClone.isEmpty()) &&
			(!SodaContentManager.isProcessing()) )
			return true;
		else
			return false;
	}

	/**
	 * Holding processing true for the whole traversal makes isIdle report busy until every node is
	 * pushed. The root document itself is not queued, only its descendants, each parent before its
	 * children.
	 */
	public static void processRTML(String rtml, boolean addIncludeInGenerationFlag) {
		synchronized( AutomatedGenerationLock ) {
			processing = true;
		}
		PjCServiceControllerTreeSecurity treeReader = new PjCServiceControllerTreeSecurity(null, rtml);
		RTMLDocument doc = treeReader.getRTMLTreeDocument();
		Iterator it = null;
		try {
			it = doc.getChildren().iterate();
		}
		catch( Exception e ) {}
		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				que.push(obj);
				if( addIncludeInGenerationFlag ) {
					childNodeSet.add(obj);
				}
				processChildren((RTMLNode)obj,addIncludeInGenerationFlag);
			}
		}
		synchronized( AutomatedGenerationLock ) {
			processing = false;
		}
	}

	/**
	 * Recurses depth-first with the same push-then-descend order and the same flag handling as
	 * processRTML.
	 */
	private static void processChildren(RTMLNode node, boolean addIncludeInGenerationFlag) {
		Iterator it = null;
		try {
			it = node.getChildren().iterate();
		}
		catch( Exception e ) {}
		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				que.push(obj);
				if( addIncludeInGenerationFlag ) {
					childNodeSet.add(obj);
				}
				processChildren((RTMLNode)obj,addIncludeInGenerationFlag);
			}
		}
	}

}
