/*
 * Serves report pages and child-node listings for descriptors, generating them on background
 * threads when the stored output is missing, stale, marked with an error file, already queued or
 * explicitly requested. Each request resolves a file location under the generation directory,
 * building a derived descriptor from request properties when the incoming one is not persistable.
 * It then either redirects the browser to the existing .htm, or claims the location in
 * generateQueue, starts a RequestProcessor and waits briefly for the result. Processor threads
 * leave their HTML result in queuedRequestTable under the file location, where follow-up requests
 * read it. Notifications set the staleness threshold, system properties, automated generation and
 * content removal; handlePageRequest and handleNodeRequest call InitValues first so those settings
 * are published once.
 */
package com.bravoria.soda;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.agent.IAgent;
import com.bravoria.pjc.notification.INotifier;
import com.bravoria.pjc.notification.PjCWebServiceNotificationManager;
import com.bravoria.pjc.persist.PjCWebServicesPersistAPI;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.pjc.servicecontroller.handler.IPjCHandler;
import com.bravoria.pjc.utilities.ChangedContentContainer;
import com.bravoria.pjc.utilities.descriptor.DescriptorHolder;
import com.bravoria.pjc.utilities.descriptor.DescriptorManagement;
import com.bravoria.pjc.utilities.lookup.StringLookup;
import com.bravoria.soda.agent.AgentManager;
import com.bravoria.soda.agent.SodaAgent;
import com.bravoria.soda.managedcontent.SodaContentManager;
import com.bravoria.soda.utilities.SodaAutomatedGenerator;
import com.bravoria.soda.utilities.fileLocator;
import com.bravoria.soda.utilities.generateQueue;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.WPFMain;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Handles SODA page and node requests, queueing report generation and
 * serving the generated files.
 */
public class SodaPJCHandler implements IPjCHandler, SodaConstants, INotifier {
	
	/**
	 * Age in milliseconds after which generated output counts as expired; handleChange replaces it
	 * from a "threshold" value given in hours, so "2" becomes 7,200,000.
	 */
	private static long stalenessThreshold = 300000; // 5 minutes in milliseconds

	private AgentManager sodaAgentManager;
	/**
	 * Evaluated once at class initialization under the WPF document directory;
	 * getGenerationBaseDirectory turns it into a canonical path.
	 */
	private static final String GENERATED_FILE_STORAGE_LOCATION = WPFMain.getInstance().getDocDir()+"/generated/soda";
	/**
	 * Maps a file location to the last HTML response produced for it (redirect or error page);
	 * processor threads write it while request threads read it, and Hashtable's synchronized
	 * methods cover that sharing.
	 */
	private Hashtable queuedRequestTable = null;
	private static Object queueRequestSyncObject = new Object();
	private static SodaContentManager sodaContentManager = null;
	private static String generationBaseDirectory = null;
	/**
	 * Error page template, loaded on first use by buildErrorResponse and then kept for every
	 * instance.
	 */
	private static String error_template = null;
	/**
	 * Static, so InitValues publishes the settings once per class load rather than once per
	 * handler.
	 */
	private static boolean valuesInitialized = false;
	private final static String ARTIFACT_REPOSITORY = "pjc.artifactrepository";

	public final static String PROJECTCONSOLE_LOGGING = "ProjectConsole";
	static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);
    private static String CLASS_NAME = "com.bravoria.soda.SodaPJCHandler";
    private String logHeader = "SODA.PJC.HANDLER:";
    /**
     * Single empty argument that fills the {0} placeholder of every log message.
     */
    private Object[] loggingParams = new Object[1];

	private SodaAutomatedGenerator asg = null;	
	private ResourceBundle pjcProps = null;

/**
 * Registers this handler for settings and descriptor notifications, and renames whichever thread
 * constructs it.
 */
public SodaPJCHandler() {
	super();
	sodaAgentManager = new AgentManager("XMLAGENT");
	queuedRequestTable = new Hashtable();
	PjCWebServiceNotificationManager.getInstance().addNotifier(this);
	loggingParams[0] = "";
	Thread.currentThread().setName("Primary Thread");
}

/**
 * Server settings supply the threshold (element 0) and a fallback artifact repository (element 1),
 * used when the PJC bundle or its key is missing, since getString and getBundle both throw
 * MissingResourceException then.
 */
private void InitValues() {
	if(!valuesInitialized) {
		PjCWebServicesPersistAPI dbp = new PjCWebServicesPersistAPI();
		String[] vals = dbp.getServerSettings();
		PjCWebServiceNotificationManager.getInstance().valueChanged("threshold", vals[0]);
		try {
			pjcProps = ResourceBundle.getBundle("PJC");
			PjCWebServiceNotificationManager.getInstance().valueChanged("artifact_repository", pjcProps.getString(ARTIFACT_REPOSITORY));
		}catch ( MissingResourceException ex ) {
			PjCWebServiceNotificationManager.getInstance().valueChanged("artifact_repository", vals[1]);				
		}
		// web path is the part of the generation directory before "generated"
		String webpath = this.getGenerationBaseDirectory();
		// Example: a base directory of "/srv/docs/generated/soda/" gives the web path
		// "/srv/docs/".
		webpath=webpath.substring(0, webpath.lastIndexOf("generated"));
		PjCWebServiceNotificationManager.getInstance().valueChanged("web_path", webpath);
		valuesInitialized = true;
	}
}

/**
 * Dispatches on valueKey; unrecognized keys only reach the closing log line.
 */
public void handleChange(String valueKey, Object value) {	
	if(valueKey.equals("threshold")) {
		if(value!=null)
		{
		try {
			// A non-numeric value throws and is ignored, so the previous threshold stays in force.
			stalenessThreshold = Long.parseLong((String)value) * 3600000;
		} catch(Exception ignored) { }
	}
	} else if (valueKey.equals("artifact_repository")) {
		if(value!=null)
		{
		// Copied into a JVM-wide system property, visible to all code in the process.
		System.setProperty("artifact_repository", (String)value);		
	}
	} else if (valueKey.equals("web_path")) {
		if(value!=null)
		{
		System.setProperty("web_path", (String)value);		
	}
	} else if (valueKey.equals("PJC_VALUE_AUTOMATED_GENERATION")) {
		if(value != null ) {
			ChangedContentContainer ccc = (ChangedContentContainer) value;
			String action = ccc.get("PJC_VALUE_AUTOMATED_GENERATION");
			// A missing action is treated as START; any other action does nothing.
			if(action == null)
				action = "START";
			if(action.equals("START")) {
				boolean createNew = true;
				// Only one automated generator runs at a time; a START while the current one is
				// alive is ignored.
				if(this.asg != null)
				if(asg.isAlive())
					createNew = false; // we are already generating all the reports
				// start the thread.
				if(createNew) {
					asg = new SodaAutomatedGenerator(this);
					// The page selection is static on the generator class and is set before
					// start() so it is in place when the thread begins.
					SodaAutomatedGenerator.setWhichPages(ccc.get("which_pages"));
					asg.start();
				}
			}
		}
	} else if(valueKey.equals("PJC_VALUE_DESCRIPTOR_CHANGED") ||
		valueKey.equals("PJC_VALUE_DESCRIPTOR_DELETED")		) {
		// remove the descriptor's content
		setContentManager();	
		// The shared content manager is created lazily on the first descriptor change, then given
		// both the key and the value.
		sodaContentManager.removeContent(valueKey, value);
	}
	logger.info(CLASS_NAME,"handleChange",logHeader+"handleChange_end: Successfully processed action {0}.",loggingParams);		
}
/**
 * Not an override of Object.hashCode; it hashes the class object, so every instance returns the
 * same string.
 */
public String hashcode() {
	return SodaPJCHandler.class.hashCode()+"";
}		
/**
 * Returns the location relative to the generation directory from fileLocator and records it as
 * soda_filelocation; for a non-persistable descriptor it first swaps in a derived descriptor
 * through the holder, which is how callers see the change. requestPacket may be null only for
 * persistable descriptors.
 */
private String getFileLocation(DescriptorHolder descriptorHolder, ElementQuery requestPacket) {
	logger.info(CLASS_NAME,"getFileLocation",logHeader+"getFileLocation_begin: Successfully processed action {0}.",loggingParams);

	Descriptor descriptor = descriptorHolder.getDescriptor();	
	StringLookup lookupTable = StringLookup.getInstance("DESCRIPTOR_FILELOCATION");
	if(!descriptor.isPersistable()) {
		String myFileLoc = requestPacket.getRequestProperty("soda_parent_location");
		// lastIndexOf gives -1 when "/soda/" is absent, and -1 + 6 = 5, so loc <= 5 means not
		// found.
		int loc = myFileLoc.replace('\\','/').lastIndexOf("/soda/")+6;
		if(loc <= 5) {
			logger.info(CLASS_NAME,"getFileLocation",logHeader+"Invalid parentFileLocation found {0}.",loggingParams);
			return null;
		}
		// Trace: "x/generated/soda/a/b.htm" has "/soda/" at 11, so loc is 17 and substring(16, 20)
		// is "/a/b", keeping the leading slash; the last four characters are dropped as ".htm" and
		// slashes become the platform separator.
		myFileLoc = myFileLoc.substring(loc-1, myFileLoc.length()- ".htm".length()).replace('/',File.separatorChar);
		// If another ".htm" remains, everything from it onward is cut as well.
		loc = myFileLoc.lastIndexOf(".htm");
		if(loc > 0) {
			myFileLoc = myFileLoc.substring(0,loc);
		}
		
		// The DESCRIPTOR_FILELOCATION lookup maps this relative path to the parent report's
		// descriptor ID.
		String parentID = lookupTable.getEntry(myFileLoc);
		String template = requestPacket.getRequestProperty("soda_template");
		// "-" in the request stands for no template.
		if("-".equals(template))
			template = "";
		String datasource = requestPacket.getRequestProperty("soda_data_source");
		Hashtable retVal = new Hashtable();
		try {
			// A missing data source or template makes decode throw, which also ends in null.
			datasource = URLDecoder.decode(datasource);
			template = URLDecoder.decode(template);
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
		retVal.put("soda_template",template);
		retVal.put("soda_data_source",datasource);
		retVal.put("soda_parent_descriptorid", parentID);
		Descriptor rv = null;
		try {
			// First tries an existing descriptor with the same template, data source and parent
			// ID.
			rv = Descriptor.locateByProperty(retVal);
		}catch(Exception ex) {
			ex.printStackTrace();
			logger.info(CLASS_NAME,"getFileLocation",logHeader+"Descriptor Data Corrupt could not locate a valid descriptor given and ID {0}.",loggingParams);
		}
		// Otherwise a new descriptor is derived from the parent, copying the username and, only
		// when a username exists, the password; with no username, null is passed.
		if(rv == null) {
			retVal = null;
			try {
				rv = Descriptor.locateByID(parentID);
			}catch(Exception ex) {
				ex.printStackTrace();
				logger.info(CLASS_NAME,"getFileLocation",logHeader+"Descriptor Data Corrupt could not locate a valid descriptor given and ID {0}.",loggingParams);
				return null;
			}
			if(rv == null) {
				logger.info(CLASS_NAME,"getFileLocation",logHeader+"Descriptor Data Corrupt could not locate a valid descriptor given and ID {0}.",loggingParams);
				return null;
			}
			String username = rv.getProperty("soda_username");
			if(username != null) {
				retVal = new Hashtable();
				retVal.put("soda_username",username);
				String password = rv.getProperty("soda_password");
				if(password != null) {
					retVal.put("soda_password",password);
				}
			}
			rv = DescriptorManagement.newDescriptor(descriptor,retVal);		
		}
		descriptorHolder.setDescriptor(rv);
		descriptor = rv;
		// Derived descriptors are marked no-refresh and carry the report server named in the
		// request.
		descriptor.setProperty("soda_report_no_refresh","soda_report_no_refresh");
		descriptor.setProperty("soda_report_server", requestPacket.getRequestProperty("soda_report_server"));
	}
	logger.info(CLASS_NAME,"getFileLocation",logHeader+"getFileLocation_end: Successfully processed action {0}.",loggingParams);
	String retVal = fileLocator.buildFileLocation(descriptor).getPath();
	descriptor.setProperty("soda_filelocation", retVal);
	return retVal;
}
public String handlePageRequest(Descriptor descriptor, ElementQuery requestPacket, String uuid) {
	InitValues();
	return handleRequest(descriptor,requestPacket,GET_PAGE_REQUEST_TYPE, uuid);
}

/**
 * Only persistable descriptors are handled, so getFileLocation never reads the null packet; if the
 * location is already queued nothing starts, otherwise a RequestProcessorAG thread generates into
 * the temp directory and this returns at once.
 */
public void autoGenerateRequest(Descriptor descriptor) {
	DescriptorHolder descHolder = new DescriptorHolder(descriptor);
	if(descriptor.isPersistable()) {
		String fileLocation =  getFileLocation(descHolder,null);
		descriptor = descHolder.getDescriptor();
		if(queueRequest(fileLocation)) {
			processRequestAG(descriptor, fileLocation, null);
		}
	}
}

private String handleRequest(Descriptor descriptor, ElementQuery requestPacket, int requestType, String uuid) {
	String sodaAction = requestPacket.getRequestProperty("soda_action");
	DescriptorHolder descHolder = new DescriptorHolder(descriptor);
	String fileLocation =  getFileLocation(descHolder,requestPacket);
	descriptor  = descHolder.getDescriptor();
	// Read from the descriptor the holder returned, which may be the derived one.
	String silentRefresh = descriptor.getProperty("soda_report_no_refresh");
	String parentID = descriptor.getProperty("soda_parent_descriptorid");
	// The else pairs with the innermost if, so the mark is set only when parentID has more than
	// one character and is not already marked.
	if(parentID != null)
	if(parentID.length()>1)
	if("soda_report_no_refresh".equals(silentRefresh)) 
		;// already marked as no-refresh
	else
	descriptor.setProperty("soda_report_no_refresh","soda_report_no_refresh");
	// A null location comes from getFileLocation's failure paths and yields the 1234 error page.
	if(fileLocation == null) {
		logger.info(CLASS_NAME,"handleRequest",logHeader+"handleRequest_end: returned due to no valid file location {0}.",loggingParams);
		return buildErrorResponse(null,"1234:Invalid Request:No FileLocation found.");
	}

	// The please-wait page's follow-up only applies to page requests; node requests carrying it
	// fall through to the checks below.
	if(requestType == GET_PAGE_REQUEST_TYPE && "followup".equals(sodaAction)){
		return handleFollowUpPageRequest(fileLocation, descriptor);
	} else if ("generateNow".equals(sodaAction) ||
			generateQueue.isQueued(fileLocation) || // fall through if generate now...means ignore all changes and just generate it!
			isExpired(fileLocation)) {

		// this is the fallthrough portion of the 'generate now' action
		if(queueRequest(fileLocation))
			processRequest(descriptor, fileLocation, uuid);
	
		// queueRequest returns false for a location already queued, so concurrent requests start
		// one processor and all wait on its result.
		switch(requestType) {
			case GET_CHILDREN_REQUEST_TYPE:
				return waitForChildrenReady(fileLocation);
			case GET_PAGE_REQUEST_TYPE:
				return waitForPageReady(fileLocation, descriptor);			
			default:
				return buildErrorResponse(fileLocation,"1235:Invalid Request:Improper RequestType specified.");							
		}					
	} else {
		// request the right stuff from the current file
		switch(requestType) {
			// Output is fresh here: children come from the stored .rtml file and pages get a
			// redirect to the .htm.
			case GET_CHILDREN_REQUEST_TYPE:
				// locate the right file and return it.	
				return getChildren(fileLocation);
			case GET_PAGE_REQUEST_TYPE:
				return buildForwardResponse(fileLocation);
			default:
				return buildErrorResponse(fileLocation,"1235:Invalid Request:Improper RequestType specified.");							
		}					
	}				
}
public String handleNodeRequest(Descriptor descriptor, ElementQuery requestPacket, String uuid) {
	InitValues();	
	return handleRequest(descriptor,requestPacket,GET_CHILDREN_REQUEST_TYPE, uuid);
}

/*** QUEUE Synchronization Section ******************************/
private synchronized boolean queueRequest(String fileLocation) {
	// Being synchronized on this handler makes check and queue one step, so only one caller per
	// location gets true; RequestProcessor's finally block dequeues it.
	if(generateQueue.isQueued(fileLocation))
		return false;
	generateQueue.queue(fileLocation);
	return true;					
}

/**
 * Once dequeued, returns the stored response, which is null if no processor stored one for this
 * location.
 */
private String handleFollowUpPageRequest(String fileLocation, Descriptor descriptor) {
	if(generateQueue.isQueued(fileLocation))
		return waitForPageReady(fileLocation, descriptor);
	else
		return (String)queuedRequestTable.get(fileLocation);
}

/**
 * Example: location "/proj/rep" gives a zero-second refresh to "generated/soda/proj/rep.htm".
 */
private String buildForwardResponse(String fileLocation) {
	StringBuffer retVal = new StringBuffer("<html><head><meta http-equiv=\"refresh\" content=\"0;URL="+
   "generated/soda");
	retVal.append(fileLocation.replace('\\','/'));
	retVal.append(".htm");
	retVal.append("\"><title>Loading Report...</title></head>"+
   "<body bgcolor=\"#FFFFFF\" text=\"#CCCCCC\" link=\"#990000\" vlink=\"#CCCCCC\" alink=\"#CCCC00\" margin height=\"0\" marginwidth=\"0\">Loading Report..."+
   "</body></html>");
   
	return retVal.toString();	
}

/**
 * Returns "" when the template cannot be loaded, or when error is null or neither a String nor an
 * Exception.
 */
private String buildErrorResponse(String fileLocation, Object error) {
	try {
		if(error_template == null)
			error_template = fileSystemService.getFile(WPFMain.getInstance().getDocDir()+PJCServiceController.getProperty("ERROR_TEMPLATE_FILE"));
	}catch(Exception ex) {
		return "";
	}
	nv_type[] paramArry = new nv_type[7];
	if(error == null || !(error instanceof Exception) )  {
		if (error instanceof String ) {
			// soda_content_error=errorID:errorMSG:rootCAuse:associatedReport fileLOcation:associatedReportLink fileLocalLink
			StringTokenizer strTok = new StringTokenizer((String)error,":");
			int i = 0;
			while(strTok.hasMoreTokens()) {
				switch(i) {
					case 0: paramArry[i] = new nv_type("errorcode" , strTok.nextToken()); break;
					case 1: paramArry[i] = new nv_type("errorMsg" , strTok.nextToken()); break;
					case 2: paramArry[i] = new nv_type("rootCause" , strTok.nextToken()); break;
					// Tokens 3 and 4 go to slots 5 and 6 because slots 3 and 4 hold the stack
					// trace and support e-mail.
					case 3: paramArry[i+2] = new nv_type("associatedReport" , strTok.nextToken()); break;
					case 4: paramArry[i+2] = new nv_type("associatedReportLink", strTok.nextToken()); break;
					default: break;
				}
				i++;
				// Example: RequestProcessor's 1238 string gives five tokens: code 1238, message
				// "GeneratePage Error", root cause "GeneratePage returned an error file.", report
				// "View error report" and a link to the ERR page.
				if(i==5) // sufficient strings
					break;
			}
			// Example: "1234:Invalid Request:No FileLocation found." gives three tokens, so both
			// report fields are blanked.
			if(i == 3) {
				// not specified
				paramArry[5] = new nv_type("associatedReport", ""); 
				paramArry[6] = new nv_type("associatedReportLink", ""); 			
			}
			paramArry[3] = new nv_type("stackTrace","");
			paramArry[4] = new nv_type("techSupportEmail","");// no support email address 
			return stringUtilities.fillTemplate(error_template,paramArry,"<!--$$-","-$$-->");			
	}
		return "";
	} else {
		// real exception
		Exception ex = (Exception)error;
		// The full stack trace is captured as text for the template's stackTrace slot.
		CharArrayWriter stackTrace = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(stackTrace);
		ex.printStackTrace(pw);
		paramArry[0] = new nv_type("errorcode","1230");// unknown exception
		paramArry[1] = new nv_type("errorMsg", ex.getMessage());
		paramArry[2] = new nv_type("rootCause", ex.toString());
		paramArry[3] = new nv_type("stackTrace",stackTrace.toString());
		paramArry[4] = new nv_type("techSupportEmail","");// no support email address 
		// no report is associated with this error, so the report and link entries are empty
		paramArry[5] = new nv_type("associatedReport", ""); 
		paramArry[6] = new nv_type("associatedReportLink", ""); 			

		return stringUtilities.fillTemplate(error_template,paramArry,"<!--$$-","-$$-->");	
	}
	
}

/**
 * Refreshes at once to retrievePage with soda_action=followup and the descriptor ID, the action
 * handleRequest sends to handleFollowUpPageRequest for page requests.
 */
private String buildPleaseWaitResponse(String fileLocation, Descriptor descriptor) {
	StringBuffer retVal = new StringBuffer("<html><head><meta http-equiv=\"refresh\" content=\"0;URL=");
   retVal.append("main?USE_CASE=retrievePage&"+
   "action"+"=page&"+"elementtype"+"="+"soda"+
   "&");
	retVal.append("soda_action");
	retVal.append("=");
	retVal.append("followup");
	retVal.append("&");
	retVal.append("descriptor_id");
	retVal.append("=");
	retVal.append(descriptor.getID());
	retVal.append("\"><title>Processing request...</title>");
	try {
			// The position is shifted by one: a raw 0 reads as being processed, a raw 2 as number
			// 3 in the queue; any exception writes a fallback message instead.
			int currPosition = generateQueue.getCurrentPosition(fileLocation);
			currPosition+=1;
			if (currPosition == 1)
			   retVal.append("<script>dispMsg = '<div align=\"center\"> Your request is now being processed.....");
			else
			   {
			   retVal.append ("<script>dispMsg = '<div align=\"center\"> Your request is number ");
			   retVal.append (currPosition);
			   retVal.append (" in the report queue.");
			   }
			retVal.append("</div>';document.write(dispMsg);</script>");
		    retVal.append("</head>"+
		    "<body align=\"center\"  vlign=\"middle\" link=\"#990000\" vlink=\"#CCCCCC\" alink=\"#CCCC00\" margin height=\"0\" marginwidth=\"0\">");
			}
	catch (Exception e) {
		   retVal.append(" <script>document.write(\"Unable to get the position in report queue\");</script");
		}   
	retVal.append("</body></html>");
   
	return retVal.toString();	
}

private String waitForPageReady(String fileLocation, Descriptor descriptor) {
	// Ten polls at 500 ms cap the wait at about five seconds before the please-wait page is
	// returned.
	int retryCount = 10;
	// Page waits poll pageStillQueued, which the processor clears through deQueuePage as soon as
	// the page is generated, before the content is saved.
	while(retryCount > 0 && generateQueue.pageStillQueued(fileLocation)) {
		try {
			Thread.sleep(500); // wait for half a sec and try again
		} catch(Exception ex) { }
		retryCount--;
	}
	if(generateQueue.pageStillQueued(fileLocation))  // still queued, show the wait page
		return buildPleaseWaitResponse(fileLocation, descriptor);
	String fileContents = (String)queuedRequestTable.get(fileLocation);
	return fileContents == null?"":fileContents;
}

/**
 * Has no retry limit: blocks until the processor's finally block calls deQueue, then reads the
 * children file.
 */
private String waitForChildrenReady(String fileLocation) {
	while(generateQueue.stillQueued(fileLocation)) {
		try {
			Thread.sleep(500); // wait for half a sec and try again
		} catch(Exception ex) { }
	}
	if(generateQueue.stillQueued(fileLocation)) {
		return waitForChildrenReady(fileLocation); // try again	
	}
	// locate the right file and return it.	
	return getChildren(fileLocation);
}

private String getChildren(String fileLocation) {
	// Children are read from the generation directory plus location plus ".rtml".
	String name = this.getGenerationBaseDirectory()+fileLocation+ ".rtml";
	String fileContents = fileSystemService.getFile(name);
	if(fileContents==null)
		return "";
	// fileSystemService reports a missing file as the name followed by ":notfound"; the stored
	// response is returned instead.
	if(fileContents.equals(name+ ":notfound"))
	{
		 fileContents = (String)queuedRequestTable.get(fileLocation);
		 return fileContents == null?"":fileContents;
	}
	else
	 return fileContents;
}

private boolean isExpired(String fileLocation) {
	String fileExist = this.getGenerationBaseDirectory()+fileLocation+".htm";
	String errFileExist = this.getGenerationBaseDirectory()+fileLocation+"ERR"+".htm";
	// An existing "ERR.htm" file for the location always forces regeneration.
	if(fileSystemService.fileExists(errFileExist)) // no matter what always fetch a new report
		return true;
	
	long currentTime = getCurrentFileModifiedTime(); 
	
	File fileLoc = new File(fileExist);
	
	long creationDate = fileLoc.lastModified();
	
	// Example: with the 300000 default, a report modified ten minutes before gives 600000 > 300000
	// and is expired; a missing .htm has lastModified 0 and is also expired. Math.abs makes skew
	// in either direction count.
	return (Math.abs(currentTime - creationDate) > stalenessThreshold) || !fileSystemService.fileExists(fileExist);
	
}
/**
 * Takes "now" from the file system clock by writing and deleting a scratch file in the working
 * directory, so both times come from the same clock.
 */
private long getCurrentFileModifiedTime()
{
	// write a temporary file to read the current file system time
	fileSystemService.writeFile( "test","wrklfsjdlfj.tst" );
	File fileTest = new File("wrklfsjdlfj.tst");
	long currentTime = fileTest.lastModified();
	//delete the temporary file
	fileSystemService.deleteFile( "wrklfsjdlfj.tst" );
	return currentTime;
}

/**
 * Starts the thread and returns without waiting for it.
 */
private void processRequest(Descriptor descriptor, String fileLocation, String uuid) {
	RequestProcessor rp = new RequestProcessor(descriptor, fileLocation, uuid);
	rp.start();
}
/**
 * Caches the canonical path plus "/"; if canonicalization throws, the field stays null and the
 * next call tries again.
 */
public String getGenerationBaseDirectory() {
	if(generationBaseDirectory == null) {
		File file = null;
		try {
			file = new File(GENERATED_FILE_STORAGE_LOCATION);
			if(file != null)
				generationBaseDirectory = file.getCanonicalPath()+"/";
		} catch(Exception ignored) { }		
	}
	return generationBaseDirectory;
}
/**
 * One thread per claimed location; it stores the outcome in queuedRequestTable and always dequeues
 * the location.
 */
private class RequestProcessor extends Thread {
	private Descriptor descriptor;
	private String fileLocation;
	private String uuid;
	public RequestProcessor(Descriptor descriptor, String fileLocation, String uuid) {
		super();
		this.fileLocation = fileLocation;
		this.descriptor = descriptor;
		this.uuid = uuid;
	}
	/**
	 * Overridden by RequestProcessorAG; run calls it for both its content manager and
	 * generatePage, so the override redirects all output.
	 */
	protected String generationBaseDirectory() {
		return getGenerationBaseDirectory();
	}
	public void run() {
		
		// Each thread uses its own content manager rooted at its own output directory.
		SodaContentManager RPsodaContentManager = new SodaContentManager(generationBaseDirectory());
		RPsodaContentManager.setAgentManager(sodaAgentManager);
		this.setName("ProcessingThread for:"+fileLocation);
		Object response = null;
		try {
			boolean okToContinue = true;
			boolean notDoneLocalAgent = true;
			IAgent sodaAgent = null;
			// Runs once, or a second time after generatePage throws and the local agent is tried.
			while(okToContinue) { 
				okToContinue = false;
				if(sodaAgent == null)
				sodaAgent = sodaAgentManager.locateAgent(descriptor);
				// A missing agent throws, and the outer catch turns it into an error page.
				if(sodaAgent == null) {
					Exception locErr = new Exception("Error locating a report agent.");
					locErr.fillInStackTrace();
					throw locErr;			
				} else {
					try {
							logger.info(CLASS_NAME,"RequestProcessor$run",logHeader+"RequestProcessor$run: Starting generate page {0}.",loggingParams);
						response = ((SodaAgent) sodaAgent).generatePage( descriptor,this.generationBaseDirectory(), uuid);
							logger.info(CLASS_NAME,"RequestProcessor$run",logHeader+"RequestProcessor$run: Starting generate page {0}.",loggingParams);
						}catch(Exception ex) {
						// retry once with the local agent
						if(notDoneLocalAgent) {
							// The first failure switches to the local agent; a second failure is
							// rethrown.
							notDoneLocalAgent = false;
							okToContinue = true;
							sodaAgent = sodaAgentManager.locateLocalAgent();
							continue;
						}
						ex.fillInStackTrace();
						throw ex;
					}
				}			
			}
			if(response != null && response instanceof Boolean) {
				if(((Boolean)response).booleanValue()) {
					// save the content
					queuedRequestTable.put(fileLocation, buildForwardResponse(fileLocation));
					generateQueue.deQueuePage(fileLocation);	
					// If saving fails, the redirect is replaced by the 1236 error page.
					if(RPsodaContentManager.addContent(descriptor,uuid)) {
						queuedRequestTable.put(fileLocation, buildForwardResponse(fileLocation));
					} else {
						// error returned            
						queuedRequestTable.put(fileLocation, buildErrorResponse(fileLocation,"1236:Save content Error:Couldn't add content."));
					}
				}
				else {
					// error returned
					StringBuffer errorReport = new StringBuffer();
					// Five colon-separated fields, so buildErrorResponse fills the report name and
					// the link to the ERR page.
					errorReport.append("1238:GeneratePage Error:GeneratePage returned an error file."); //till here errorCode:Message:rootCause
					errorReport.append(":");			
					errorReport.append("View error report");
					errorReport.append(":");
					errorReport.append("generated/soda");						
					errorReport.append(fileLocation);	
					errorReport.append("ERR");					
					errorReport.append(".htm");								
					queuedRequestTable.put(fileLocation, buildErrorResponse(fileLocation,errorReport.toString()));
				}
			}
			else {
				// error returned
				queuedRequestTable.put(fileLocation, buildErrorResponse(fileLocation,"1237:GeneratePage Error:GeneratePage function returned an invalid response type."));
			}			
		} catch(Exception e) { 
			// Any NullPointerException is reported as an agent-location failure with a new
			// exception; the return still runs the finally block.
			if(e instanceof NullPointerException) {
				Exception genErr = new Exception("Error locating a report agent.");
				genErr.fillInStackTrace();
				queuedRequestTable.put(fileLocation, buildErrorResponse(fileLocation,genErr));
				return;
			}
			queuedRequestTable.put(fileLocation, buildErrorResponse(fileLocation,e));
		} finally {
			// Runs on success and failure alike, so waitForChildrenReady and queueRequest see the
			// location released.
			generateQueue.deQueue(fileLocation);		
		}		
	}
}

/**
 * Used for automated generation, which writes into a temp directory beside the generation
 * directory.
 */
private class RequestProcessorAG extends RequestProcessor {
	
	private String tempDir = null;
	
	public RequestProcessorAG(Descriptor descriptor, String fileLocation, String uuid) {
		super(descriptor, fileLocation, uuid);
	}

	/**
	 *@return temp directory for generated files
	 */
	protected String generationBaseDirectory() {
		if (tempDir == null) {
			tempDir = getGenerationBaseDirectory();
			File f = new File(tempDir);
			// Example: "/srv/docs/generated/soda/" has parent "/srv/docs/generated", giving
			// "/srv/docs/generated/temp/".
			tempDir = f.getParent() + File.separator + "temp" + File.separator;
		}
		return tempDir;
	}
}

/**
 * Same as processRequest, but the thread writes into the temp directory.
 */
private void processRequestAG(Descriptor descriptor, String fileLocation, String uuid) {
	RequestProcessor rp = new RequestProcessorAG(descriptor, fileLocation, uuid);
	rp.start();
}

/**
 * Creates the static manager once, rooted at the generation directory; in this class it is used
 * only for content removal in handleChange.
 */
private void setContentManager() {
	if(sodaContentManager == null) {
		sodaContentManager = new SodaContentManager(this.getGenerationBaseDirectory());
		sodaContentManager.setAgentManager(sodaAgentManager);
	}
}

} // end class
