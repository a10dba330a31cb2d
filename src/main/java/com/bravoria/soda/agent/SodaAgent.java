package com.bravoria.soda.agent;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.agent.IAgent;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.pjc.security.CredentialCarrier;
import com.bravoria.pjc.security.PJCSecurityService;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.reportserver.client.rmi.RSClient;
import com.bravoria.reportserver.core.RSResponse;
import com.bravoria.soda.SodaConstants;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.utilities.xcopy;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.service.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * This class is a wrapper around a Report Server client.  It also implements
 * the IAgent (MoM) interface.
 *
 *
 */
public class SodaAgent implements IAgent, SodaConstants
{
    private RSClient reportServer = null;
    private static String templateFileBaseDirectory = null;
    private static String include_js_template = null;
    private static String pageAction = null;
    private String hostName = null;

	public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";
	static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);

    /**
     * Constructor for the soda agent.  If the agent fails to initialize, then
     * an Exception is thrown.
     * @param hostName String corresponding to the host the Report Server resides on
     * @param port corresponding to host's Report Server
     * @throws Exception exception thrown if agent could not be completely
     * initialized
     */
    public SodaAgent( String hostName, int port ) throws Exception
    {
        this.hostName = hostName;

        // If the client cannot be created, the exception propagates and no agent is built.
        this.reportServer = new RSClient( hostName, port );
    }

    /**
     *
     * Method to check the static variable in memory to determine if the template exists
     * since so many processes have to check for this, in memory is good. If the static
     * variable is null, the file is read in on the first instance of call, then
     * set in memory. Then the template placeholders are filled in and the
     * resulting .js is written to the appropriate folder. Any errors while
     * reading the template are ignored.
     * @param unZipDir	Generation website directory location
     * @param reportName	The name of the report
     *
     */
    private void setIncludeFile( String unZipDir, String reportName )
    {
    		try
    		{
		    	// check for in memory include_js_template variable
		    	if ( include_js_template != null )
		    	{
		    		// if not null, leave and move on
		    	}
		    	else
		    	{
		    		// if null, read and set in memory
		    		include_js_template = fileSystemService.getFile(
							WPFMain.getInstance().getDocDir() +
							PJCServiceController.getProperty("INCLUDE_JS_TEMPLATE_FILE") );

		    		// additionally, set the generation action, so that its not done again
		    		pageAction = PJCServiceController.getProperty("GENERATE_PAGE_ACTION");
		    	}
    		}
    		catch ( Exception e )
    		{
    			// ignore any errors if include file is not present
    			return;
    		}

    		// set up repl array with the values for the template placeholders
    		nv_type[] paramArry = new nv_type[2];
    		// The host name is per agent, so each agent fills the shared template with its own
    		// server.
    		paramArry[0] = new nv_type( "generate_page_action", pageAction );
    		paramArry[1] = new nv_type( "generate_page_report_server", hostName );

    		// replace the generate page action with correct path
    		String includeFile =
    			stringUtilities.fillTemplate(
    					include_js_template,
						paramArry,
						"<!--$$-",
						"-$$-->");

    		// place in right path and create it
			fileSystemService.ensurePath( unZipDir + reportName + ".js" );
			// The include file sits beside the generated page as <reportName>.js.
			fileSystemService.writeFile( includeFile, unZipDir + reportName + ".js" );
    }

    /**
     * Returns the host name where the Report Server resides.
     * @return the Report Server host name
     */
    public String hostName()
    {
        return this.hostName;
    }

    public void resetAgent()
    {
        // Failures are printed but not thrown, so callers cannot tell whether the reset worked.
        try
        {
        	reportServer.reInitialize();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Method to generate a HTML page from a template and data artifact
     *
     * @param descriptor MoM Descriptor object containing all properties
     *        necessary to create a generation request
     */
    public Object generatePage( Descriptor descriptor,
    						  String  generationBaseDir,
                              String  id ) throws PjCProcessException
    {
		String requestid;

        String dataSource = resolveVariables( descriptor.getProperty( "soda_data_source" ) );
        // get the username and password
        String username = getUsername(descriptor, id);
        String password = getPassword(descriptor, id);

        // String.hashCode is fixed by the language, so the same file location always maps to the
        // same request id. The id may be negative, e.g. "-1234".
        requestid = "" + descriptor.getProperty( "soda_filelocation" ).hashCode();
		String template =
			locateTemplate(
					requestid,
					descriptor.getProperty( "soda_template" ),
					dataSource,
					username,
					password);

		String reportName =
			getReportName( descriptor.getProperty( "soda_filelocation" ) );

        String unZipDir =
			getReportLocation(
					descriptor.getProperty( "soda_filelocation" ),
					reportName,
					generationBaseDir);

		fileSystemService.ensurePathGone(unZipDir.substring(0, unZipDir.lastIndexOf(File.separatorChar)), unZipDir);

		// copy over the associated _files folder
		copyAssociatedTemplateFiles( unZipDir, reportName, template );

		// set include file for this page
		setIncludeFile( unZipDir, reportName );

		// now, check to see if the template hasn't been specified to be refreshed
		boolean ReportServerRefresh =
			( descriptor.getProperty( "soda_report_no_refresh" ) == null );

        try
        {
            // Remove any error page left by an earlier run, so the check after polling reflects
            // only this request.
            if ( fileSystemService.fileExists( unZipDir + reportName + "ERR" + ".htm" ) )
            {
                fileSystemService.deleteFile( unZipDir + reportName + "ERR" + ".htm" );
            }

            // Refresh is the default. Any value of soda_report_no_refresh, even an empty one,
            // selects processPage instead.
            if ( ReportServerRefresh )
            {
            	reportServer.refreshPage(
						dataSource,
						requestid,
						getTemplateFileBaseDirectory() + template + ".htm",
						reportName,
						username,
						password );
			}
			else
			{
				reportServer.processPage(
						dataSource,
						requestid,
						getTemplateFileBaseDirectory() + template + ".htm",
						reportName,
						username,
						password );
            }
        }
        catch ( Exception e )
        {
            throw new PjCProcessException( e.toString() );
        }

        // poll until the request completes or fails (status 3 is the error status)
        RSResponse response = null;
        // Poll about once a second. The loop ends on completion, on error status 3, or when no
        // status was ever obtained. A failed getStatus keeps the previous response, so polling
        // goes on while an earlier status is held.
        do
        {
            try {response = reportServer.getStatus( unZipDir, requestid );}
            catch ( Exception e ) {}

            try
            {
                Thread.sleep( 1000 );  // wait for a second
            }
            catch ( Exception e ) {}

        } while ( response != null && ( !response.isRequestComplete() ) &&
					( response.getRSRequestStatus().getStatus() != 3 ) );

        if ( response == null || ( response.getRSRequestStatus().getStatus() == 3 ) )
		{
           throw new PjCProcessException(
		   					"Could not check status report generation" );
		}

		// The report server's error page marks a failed generation. The main page is then deleted
		// and false is returned.
		if ( fileSystemService.fileExists( unZipDir + reportName + "ERR" + ".htm" ) )
		{
		    fileSystemService.deleteFile( unZipDir + reportName + ".htm" );
			return new Boolean( false );
		}

        return new Boolean( true );
    }

    /**
     *
     * Method to copy the associated file directory along with the template file
     * @param unZipDir	Generation website directory location
     * @param reportName	The name of the report
     * @param template	The template being used
     *
     */
	private void copyAssociatedTemplateFiles( String unZipDir, String reportName, String template )
    {
		String templatePath = getTemplateFileBaseDirectory() + template + "_files";
		String toDir = unZipDir + reportName + "_files";

		// The template's companion _files folder is optional and is copied only if present.
		if ( fileSystemService.fileExists(templatePath) )
		{
			// to copy over the folder to the right place
			xcopy.copyDir(templatePath, toDir, true, true);
		}
	}

    /***
    * Gets the base directory where the template files are kept
    *
    * @returns The base directory where the templates are kept
    **/

    private String getTemplateFileBaseDirectory()
    {
		if (templateFileBaseDirectory == null)
		{
			File file = null;

			try
			{
				String docDir = WPFMain.getInstance().getDocDir();

				// The templates folder is found beside the "profiles" folder, matched
				// case-insensitively. "/opt/app/profiles/x/" gives
				// "/opt/app/ProjectConsole/templates/". If "profiles" is absent, substring throws,
				// the field stays null, and the lookup is retried on the next call.
				int iProfiles = docDir.toLowerCase().indexOf("profiles");

				file =
					new File(
						docDir.substring(0, iProfiles-1) +
						"/ProjectConsole/templates/");

				if (file != null)
				{
					// Cached in a static field, so it is shared by every agent once resolved.
					templateFileBaseDirectory = file.getCanonicalPath() + "/";
				}
			}
			catch (Exception exception)
			{
			}
		}

		return templateFileBaseDirectory;
    }


	/**
	* Returns the report name. Basically deletes everything up to the last \ or /.
	*
	* @returns The report name
	**/

	private String getReportName(String ReportFilePath)
	{

		File file=null;
		String name = null;
		try
		{
			// Only the last path element is kept: "a/b/report" gives "report".
			file = new File("./"+ReportFilePath); // we want to beginning file info
		    if (file != null)
			{
				name = file.getName();
			}
		}
		catch (Exception exception)
		{
		}
		return name;
	}


	/**
	* Returns the report location for the given report file path.
	*
	* @returns The report location
	**/

	private String getReportLocation(
			String ReportFilePath,
			String reportName,
			String generationBaseDir)
	{
		File file=null;
		String path = null;
        // The location is everything before the last occurrence of the report name.
        // "reports/weekly/summary" with name "summary" gives "reports/weekly/", which is then
        // joined to generationBaseDir and canonicalized with a trailing "/". If canonicalization
        // fails, the relative prefix is returned as it is.
        int pos  = ReportFilePath.lastIndexOf(reportName);
        if ( pos == -1 )
          return null;

        path = ReportFilePath.substring(0, pos);

		try
		{
		    file = new File( generationBaseDir + path );
		    if (file != null)
			{
				path = file.getCanonicalPath() + "/";
		    }
		}
		catch (Exception exception)
		{
		}
		return path;
	}


	/**
    * Returns a reasonable representation of the request id for the given
	* file collection path.
	*
	* @returns A representation of the requestid
	**/

	private String getRequestID(String fileLocation)
	{
		// Every '/' is dropped: "a/b/c" gives "abc".
		StringTokenizer digestStr = new StringTokenizer(fileLocation,"/");

		StringBuffer requestID = new StringBuffer();
		while (digestStr.hasMoreTokens())
		{
			requestID.append(digestStr.nextToken());
		}

		return requestID.toString();
	}

	private String TEST_CHILDREN= "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tcml><outline text=\"Vision\"" +
			">"+
			  "\t<context name=\"image\" value=\"/projectconsole/pjc/Icons/ReqPro/ReqDocument.gif\"/>"+
			  "\t<context name=\"nodeType\" value=\"portal\"/>"+
			  "\t<context name=\"frame\" value=\"main\"/>"+
			  "\t<context name=\"artifactID\" value=\"*\"/>"+
			  "\t<context name=\"template\" value=\"Common/VisionStatement\"/>"+
			"</outline>"+
  			"<outline text=\"All Published Metrics\">"+
  			"\t<context name=\"image\" value=\"/projectconsole/pjc/Icons/ProjectConsole/Collection.gif\"/>"+
  			"\t<context name=\"nodeType\" value=\"portal\"/>"+
  			"\t<context name=\"frame\" value=\"main\"/>"+
  			"\t<context name=\"artifactID\" value=\"FileSys:Directory:DirectoryName=C:\\Program Files\\Rational\\ProjectConsole\\samples\\PublishedViews\"/>"+
  			"\t<context name=\"template\" value=\"Metrics/MetricsDirectory\"/>"+
  			"</outline>"+
  			"</tcml>";

	private String locateTemplate(
					String requestid,
					String template,
					String dataSource,
					String username,
					String password)
	{
		String templateName = template;
		String artifactID = dataSource;
        // Strip the path part of the data source so only the artifact ID remains; the "- 1" also
        // drops the character just before the colon. For "FileSys:Directory:DirectoryName=C:\x"
        // this leaves "FileSys:Directory:DirectoryName=".
        int artifactIDBeginning = artifactID.indexOf( ":\\" );
        if ( artifactIDBeginning == -1 )
          artifactIDBeginning = artifactID.indexOf( "://" );

        if ( artifactIDBeginning != -1 )
          artifactID =  artifactID.substring( 0, (artifactIDBeginning - 1) );


		// A wildcard or empty ID is rebuilt from the template name. "Common/VisionStatement"
		// becomes "Common:VisionStatement:*", so the two-colon parsing below still finds its pair.
		if (artifactID.trim().equals("*") || artifactID.trim().equals(""))
		  artifactID = templateName.replace('\\','/').replace('/',':') + ":*";

		// Extract the 2 piece "adapter:artifactType" as the tag
		// This allows identifying which path to look at for the if
		// statement below
		int loc = artifactID.indexOf(":");
		// The second colon ends the "adapter:artifactType" pair. In the example above loc is 17,
		// giving "FileSys:Directory", so adapter is "FileSys" and artifactType is "Directory".
		loc = artifactID.indexOf(":", loc+1);
		String adapter_and_artifactType = artifactID.substring(0,loc);

		// extract the adapter and artifactType separately
		String adapter = adapter_and_artifactType.substring(
				0, adapter_and_artifactType.indexOf(":") );
		String artifactType = adapter_and_artifactType.substring(
			adapter_and_artifactType.indexOf(":") + 1,
			adapter_and_artifactType.length() );

		// Replace ':' with '\'
		adapter_and_artifactType = adapter_and_artifactType.replace(':','\\');

		// If no template specified, use the type
		// as the template information
		if (templateName == null || templateName.trim().equals(""))
		  templateName = adapter_and_artifactType.replace(':','/');

		// Figure out with what name this should be called
		// at the filesystem level.
		// Look for a template that using the following order
		// 1.) <userWishes>.htm
		// 2.) <adapter>/<userWishes>.htm
		// 3.) <artifactType>.htm
		// 4.) <parentArtifactType>.htm
		// 5.) <greatgrand....>.htm
		// 6.) <userWishes>.htm [ According to the if statement]
		if (fileSystemService.fileExists(
				getTemplateFileBaseDirectory() + templateName + ".htm"))
		{
			return templateName;
		}

		if (fileSystemService.fileExists( getTemplateFileBaseDirectory() +
										  adapter +
										  '/' +
										  templateName + ".htm" ) )
		{
			return adapter + '/' + templateName;
		}

		if ( fileSystemService.fileExists( getTemplateFileBaseDirectory() +
										   artifactType + ".htm" ) )
		{
		  return artifactType;
		}

		boolean inside = true;
		String ancestors ="";

		// getAncestor returns "" instead of throwing on any Exception, so this loop ends after one
		// call.
		while ( inside )
		{
			try
			{
				ancestors =
					getAncestor(
							requestid,
							artifactID,
							username,
							password);

				inside = false;
			}
			catch ( Exception ex )
			{}
		}

		// Ancestors come as a colon-separated list and are tried front to back, each under the
		// adapter folder. "Doc:Artifact" tries adapter/Doc.htm, then adapter/Artifact.htm.
		while ( ancestors.length() > 0 )
		{
			// Get an ancestor from the front
			String newTemplateName;
			int pos = ancestors.indexOf( ":" );
			if ( pos >= 0 )
			{
				newTemplateName = ancestors.substring( 0, pos );
				ancestors = ancestors.substring( pos + 1 );
			}
			else
			{
				newTemplateName = ancestors;
				ancestors = "";
			}

			if (fileSystemService.fileExists(
					getTemplateFileBaseDirectory() + adapter + '/' + newTemplateName + ".htm"))
			{
				return adapter + '/' + newTemplateName;
			}
		}

		// If no file matched, the name is returned even though no such template file exists.
		return templateName;
	}


	public String getAncestor(String requestid,String artifactID,
              String username,String password)
	{
		// Null credentials are sent as empty strings.
		if(username == null)
		 username = "";
		if(password == null)
		  password = "";

		try
		{
			reportServer.getAncestor(
							artifactID,
							requestid,
							username,
							password);


			RSResponse response = null;

			// poll until the request completes or fails (status 3 is the error status)
			do
			{
				try {response = reportServer.getStatus( requestid ); }
				catch ( Exception e ) { }

				try
				{
					Thread.sleep( 1000 );  // wait for a second
				}
				catch ( Exception e ) {}

			} while ( response != null && ( !response.isRequestComplete() ) &&
							( response.getRSRequestStatus().getStatus() != 3 ) );

			// Each failure path, including no additional data, yields "", which locateTemplate
			// reads as having no ancestors.
			if ( response == null || ( response.getRSRequestStatus().getStatus() == 3 ) )
			{
				return "";
			}

			String val = response.getAdditionalData();
			if(val == null)
				return "";
			return val;
		}
		catch(Exception e)
		{
			return "";
		}
}


    private String getUsername( Descriptor descriptor, String id )
    {
		String retVal = "";
		retVal = descriptor.getProperty( "soda_username" );
        // A blank soda_username falls back to the user id held for this session id.
        if ( retVal == null ||
					retVal.equals( "" ) ||
					retVal.trim().equals( "" ) )
        {
	        PJCSecurityService ss =
			(PJCSecurityService) ServiceManager.getInstance().getSecurityService();
			CredentialCarrier cc = ss.getCredentialCarrier( id );
	  		retVal = cc.getUserId();
		}
		return retVal;
	}

    private String getPassword( Descriptor descriptor, String id )
    {
		String retVal = "";
        String uVal = descriptor.getProperty( "soda_username" );

        // retrieve the encrypted password
        retVal = descriptor.getProperty( "soda_password" );

		// decrypt the password
		retVal = decrypt( retVal );

        // The credential carrier is used only when both password and username are blank. A
        // username given with a blank password keeps the blank password.
        if (
				( retVal == null ||
						(retVal.equals( "" ) ||
						retVal.trim().equals( "" ))
				) &&
				(
					(uVal == null ||
					uVal.equals( "" ) ||
					uVal.trim().equals( "" ))
				)
			)
        {
	        PJCSecurityService ss =
				(PJCSecurityService) ServiceManager.getInstance().getSecurityService();
			CredentialCarrier cc = ss.getCredentialCarrier( id );
	        retVal = cc.getPassword();

			retVal = decrypt( retVal );
		}

        // A null password is returned as null; any other value is trimmed.
        if (retVal != null)
        {
                retVal = retVal.trim();
        }

		return retVal;
	}



    // currently passes the value through unchanged
    private String decrypt( String value )
    {
    	return( value );
    }



	/**
	 * This takes in a string and replaces instances of #!--!webpath# with the
	 * web files path derived from the pjc.database entry in PJC.properties,
	 * then replaces any artifact repository references.
	 *
	 * @param repl -- string to find and replace all instances of the web path tag in.
	 * @return String - new string with the web path and artifact repository refs replaced
	 */
	private String resolveVariables(String repl)
	{
		String databaseLocation = new String();
		// The web path is computed once and kept in a static field. If the properties file cannot
		// be read, the input comes back unchanged and the read is retried on the next call.
		if (PJC_VALUE_WEB_PATH == null)
		{
			try
			{
				//read the properties file so we can find the location of the database.
				FileInputStream fstream =
					new FileInputStream(
							WPFMain.getInstance().getDocDir() +
							"WEB-INF/classes/PJC.properties" );

				Properties pjcProps = new Properties();
				pjcProps.load( fstream );

				databaseLocation = pjcProps.getProperty("pjc.database");
				fstream.close();

			}
			catch ( Exception ex )
			{
				logger.severe( "SodaAgent", "resolveVariables", "Exception occured loading the properties file. ERROR: "+ex.getMessage() );
				return repl;
			}

 			// the web files directory sits beside the DataRepository directory
         	PJC_VALUE_WEB_PATH = databaseLocation.substring(
					1,databaseLocation.indexOf("DataRepository") ) + "webfiles" + "/";

			logger.debug( "SodaAgent", "resolveVariables", "PJC_VALUE_WEB_PATH = " + PJC_VALUE_WEB_PATH );
		}

		if ( PJC_VALUE_WEB_PATH == null )
			{
				//no web path could be determined
				return repl;
			}

		// The web path tag is replaced first, then ${ARTIFACT_REPOSITORY}.
		return replace( stringUtilities.replace( repl, "#!--!webpath#", PJC_VALUE_WEB_PATH ) );
	}

	/**
	 * This takes in a string and replaces instances of ${ARTIFACT_REPOSITORY} with
	 * the system property artifact_repository.
	 *
	 * @param repl -- string to find and replace all instances of artifact repository refs in.
	 * @return String - new string with artifact_repository refs replaced
	 */
	private String replace(String repl)
	{
		if (ARTIFACT_REPOSITORY_LOCATION == null)
		{
			// The system property is read again on every call until it is set.
			ARTIFACT_REPOSITORY_LOCATION = System.getProperty("artifact_repository");
		}

		if (ARTIFACT_REPOSITORY_LOCATION == null)
		{
			//bad location specified
			return repl;
		}

		return stringUtilities.replace(repl, "${ARTIFACT_REPOSITORY}", ARTIFACT_REPOSITORY_LOCATION);
	}


	public static String ARTIFACT_REPOSITORY_LOCATION = null;

	public static String PJC_VALUE_WEB_PATH = null;
}
