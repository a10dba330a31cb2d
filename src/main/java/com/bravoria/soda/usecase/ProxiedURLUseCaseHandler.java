/*
 * Serves a file from the artifact repository through a cache under the document directory.
 * handleRequest decodes the "filename" parameter, accepts only existing files or UNC paths whose
 * canonical path lies inside the repository, then derives a cache path from the file's location.
 * The file is copied into the cache, with its directories created if needed, and the response is
 * an HTML page that immediately redirects to the cached copy. Errors are rendered through an error
 * template that is loaded once and kept in a static field, filled with an error code, message and
 * optional stack trace.
 */
package com.bravoria.soda.usecase;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.persist.PjCWebServicesPersistAPI;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.soda.SodaConstants;
import com.bravoria.soda.utilities.fileLocator;
import com.bravoria.utilities.fileSystemService;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;
import com.bravoria.wpf.util.NetUtil;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

/** 
	<P>A use case handler for generating the proxy html for URLs.
 */
public class ProxiedURLUseCaseHandler extends DefaultUseCaseHandler implements SodaConstants{

  private static String CLASS_NAME = "com.bravoria.soda.usecase.ProxiedURLUseCaseHandler";
  //the query string parameter name for the file
  private static String ACTION_PARAM = "filename";
  /**
   * Computed once at class load from the document directory, so WPFMain must be initialised before
   * this class is first used.
   */
  private static final String GENERATED_FILE_STORAGE_LOCATION =     //  location where proxied files are cached.
    WPFMain.getInstance().getDocDir() +
                "/generated/soda/cache";
                
   /**
    * Both fields are filled lazily on first use and then shared by every handler instance.
    */
   private static String generationBaseDirectory	=	null;
   private static String error_template			=	null;

  /**
   * Log category for PJC error logger
   * 
   */
  public final static String PROJECTCONSOLE_LOGGING = "ProjectConsole";

  static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);

  /**
   * Copies the requested file of the artifact repository into the cache and answers with a page that forwards to
   * the cached copy.
   * 
   * @param useCaseRequest the incoming request
   * @return the response holding the forwarding page or an error page
   */
  public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) throws UseCaseException {

    IUseCaseResponse response = null;
    String logHeader = "";
    response = super.handleRequest(useCaseRequest);
    response.getHttpResponse().setContentType("text/html");
    
    IHttpRequest request = useCaseRequest.getHttpRequest();
    String	action = request.getParameter(ACTION_PARAM);
	
    Object[] loggingParams = {action};
	
    PrintWriter pw = response.getHttpResponse().getPrintWriter();

    if( action == null)
    {
    	response.setXslUri("/pjc/xsl/pjcError.xsl");
      	pw.println(processError("No File name specified"));
    }
    else
    {
      try
      {
      	  // Tested on the raw parameter, before decode turns '/' into the platform separator.
      	  boolean UNCStart = action.startsWith("\\\\") || action.startsWith("//") ? true : false;	
	      action = decode(action);

		  // UNC paths skip the existence check, but every path must still pass the repository
		  // check.
		  if ((fileSystemService.fileExists(action) || UNCStart) && isInArtifactRepository(action))
		  {
			  String cachePath;
			  // For a UNC path only the first separator is dropped: "\\\\srv\\share\\a.htm"
			  // becomes "\\srv\\share\\a.htm".
			  if (UNCStart)
			  	cachePath = action.substring(1);
			  else
			  {
				  // Strips a drive prefix while keeping the backslash after it: for
				  // "C:\\repo\\a.htm" loc is 1, the next character is '\\' so loc becomes 2, and
				  // cachePath is "\\repo\\a.htm".
				  int loc = action.indexOf(':');
				  if (action.charAt(loc + 1) == '\\')
				  	loc++;
				  if (loc == -1)
				  	loc = 0;
				  cachePath = action.substring(loc);
			  }
			  
			  int pos = cachePath.replace('\\', '/').lastIndexOf('/');
			  if (pos < 0)
			  	pos = 0;
			  // The URL-encoded name goes into the redirect URL, and the decoded name into the
			  // file system path of the cached copy.
			  String fileName = NetUtil.encodeUrl(cachePath.substring(pos + 1), "8859_1");
			  String fileNameDecoded = cachePath.substring(pos + 1);
			  // The cache location for a file is its directory as given by fileLocator, with
			  // forward slashes, plus the file name.
			  String fileLoc = fileLocator.constructFileLocation(cachePath).getBaseDirectory().replace('\\', '/');
			  cachePath = fileLoc + fileName;
			  String cachePathDecoded = fileLoc + fileNameDecoded;
			  
			  if (fileSystemService.fileExists(getGenerationBaseDirectory() + cachePathDecoded))
			  {
			  	if (!isStale(action, getGenerationBaseDirectory() + cachePathDecoded))
				  	pw.println(buildForwardResponse(cachePath));
				else
				{
					fileSystemService.copyFile(action, getGenerationBaseDirectory() + cachePathDecoded);
					pw.println(buildForwardResponse(cachePath));
				}
			  }
			  else
			  {
			  	fileSystemService.ensurePath(getGenerationBaseDirectory() + cachePathDecoded);
				fileSystemService.copyFile(action, getGenerationBaseDirectory() + cachePathDecoded);
				pw.println(buildForwardResponse(cachePath));
			  }

		  }
		  else
		  {
			  response.setXslUri("/pjc/xsl/pjcError.xsl");
	      	pw.println(processError("File specified:" + action + " is not available from the server."));
		  }
      }
      catch(Exception ppe){
      	response.setXslUri("/pjc/xsl/pjcError.xsl");
      	pw.println(processError(ppe, "Unexpected error saving file:" + action));
      }
    }
	pw.flush();
	
    logger.info(CLASS_NAME,"handleRequest", logHeader + "AUD_PROJL_SUCC: Successfully registered  {0}." ,loggingParams);
    
    return response;
  }
  
  private String decode(String decode)
  {
	  // After the separators are replaced and the string is URL-decoded, an escaped ampersand is
	  // turned back into a plain one by keeping the '&' and dropping "amp;": "a&amp;b" becomes
	  // "a&b". Only the first occurrence is replaced.
	  decode = URLDecoder.decode(decode.replace('/', File.separatorChar));
	  int pos = decode.indexOf("&amp;");
	  if (pos > -1)
	  	decode = decode.substring(0, pos + 1) + decode.substring(pos + 5);
	
	  return(decode);
  }
 
  private String buildForwardResponse(String fileLocation)
  {
  
	// A zero-second meta refresh to a URL relative to the current page; the cache path is appended
	// directly after "generated/soda/cache".
	StringBuffer retVal =		new StringBuffer("<html><head>" + 
											"<meta http-equiv=\"refresh\" content=\"0;URL=generated/soda/cache" + 
											fileLocation + 
											"\">" +
											"<title>Loading URL...</title></head><body bgcolor=\"#FFFFFF\" text=\"#CCCCCC\" link=\"#990000\" " +
											"vlink=\"#CCCCCC\" alink=\"#CCCC00\" margin height=\"0\" marginwidth=\"0\">" +
      										"Loading Report..." +
      										"</body></html>");
  
	return(retVal.toString());
  }

  /**
   * @return whether the file lies inside the artifact repository, the folder whose files are proxied: the
   * repository that the SoDA handler has set, else the saved server setting
   */
  private boolean isInArtifactRepository(String file) throws IOException
  {
	  // The system property takes precedence; the second entry of the saved server settings is
	  // used only when the property is unset.
	  String repository = System.getProperty("artifact_repository");
	  if (repository == null)
	  	repository = new PjCWebServicesPersistAPI().getServerSettings()[1];
	  if (repository == null || repository.trim().equals(""))
	  	return false;
	  // Both sides are canonicalised and a separator is appended to the repository path, so a
	  // repository "/repo" accepts "/repo/a.htm" but neither "/repo2/a.htm" nor "/repo" itself.
	  return new File(file).getCanonicalPath().startsWith(new File(repository).getCanonicalPath() + File.separator);
  }

  public boolean isStale(String primaryFile, String cachedFile) 
  {
	  File filePrim  = new File(primaryFile);
	  File fileCache = new File(cachedFile);
	  if (Math.abs(filePrim.lastModified() - fileCache.lastModified()) >= 0)
      return true;
	  return false;
  }
  
  private String processError(Exception ex, String action)
  {					      	
    try
    {
      // The template is read once and cached; if reading it throws, this call returns an empty
      // string and the next call tries again.
      if(error_template == null )
      {
    	error_template =         fileSystemService.getFile(WPFMain.getInstance().getDocDir() +
    			PJCServiceController.getProperty("ERROR_TEMPLATE_FILE"));
      }
    }
    catch(Exception e)
    {
      return("");
    }

    nv_type[] paramArry = new nv_type[5];
    CharArrayWriter stackTrace = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(stackTrace);
    ex.printStackTrace(pw);

    // Code 2030 marks an error raised by an exception, and 2031 in the other overload marks a
    // plain message with no stack trace.
    paramArry[0]        = new nv_type("errorcode",        "2030");
    paramArry[1]        = new nv_type("errorMsg",         ex.getMessage());
    paramArry[2]        = new nv_type("rootCause",        ex.toString());
    paramArry[3]        = new nv_type("stackTrace",       stackTrace.toString());
    paramArry[4]        = new nv_type("techSupportEmail", "");

    // Placeholders in the template are delimited by "<!--$$-" and "-$$-->".
    return(stringUtilities.fillTemplate(error_template, paramArry, "<!--$$-", "-$$-->"));
  }  
  
  private String processError(String action)
  {					      	
    try
    {
      if(error_template == null )
      {
    	error_template =         fileSystemService.getFile(WPFMain.getInstance().getDocDir() +
    			PJCServiceController.getProperty("ERROR_TEMPLATE_FILE"));
      }
    }
    catch(Exception e)
    {
      return("");
    }

    nv_type[] paramArry = new nv_type[5];

    paramArry[0]        = new nv_type("errorcode",        "2031");
    paramArry[1]        = new nv_type("errorMsg",         action);
    paramArry[2]        = new nv_type("rootCause",        action);
    paramArry[3]        = new nv_type("stackTrace",       "");
    paramArry[4]        = new nv_type("techSupportEmail", "");

    return(stringUtilities.fillTemplate(error_template, paramArry, "<!--$$-", "-$$-->"));
  }  
  
  private String getGenerationBaseDirectory()
  {
	  // If canonicalisation throws, the field stays null and the next call tries again.
	  if(generationBaseDirectory == null )
	  {
	  	File file =  null;
	  	
	  	try
	  	{
		  file = new File(ProxiedURLUseCaseHandler.GENERATED_FILE_STORAGE_LOCATION);
		  
		  if(file != null )
		  {
			generationBaseDirectory = file.getCanonicalPath(); 
		  }
		}
		catch(Exception e) {}
	  }
	  
	  return(generationBaseDirectory);
  }
}
