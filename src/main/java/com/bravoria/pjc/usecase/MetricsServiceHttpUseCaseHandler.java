/*
 * Serves metrics-chart operations over HTTP. handleRequest reads the ACTION parameter and runs the
 * branch whose literal matches it. That branch reads further request parameters, calls a fresh
 * AnalyzerApp and writes the returned object to the response as a Java-serialized stream. Before
 * any action runs, a class-wide setting loaded once from PJC.properties decides whether plain-HTTP
 * requests are refused with a serialized error response. Measure and project lists are split on
 * plain commas, while overlay values and filters are split with tokenizeString on "%," and "%;".
 * Any exception is logged and turned into a serialized error response on the same stream.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.dashboard.analyzer.AnalyzerApp;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Per-request data lives in locals of handleRequest; the static szAllowHTTPProtocol is the one
 * value carried from request to request.
 */
public class MetricsServiceHttpUseCaseHandler extends HttpServletBasedUseCaseHandler
{
	/**
	 * Uses the logger instance held by SecurityServices, so this handler's messages go to the same
	 * log.
	 */
	public static Logger	logger		= SecurityServices.logger;
	static final String	ADMIN_GROUP_ID	= "5";
	/**
	 * Plain comma used with StringTokenizer for measure and project lists, where empty entries
	 * between commas are dropped.
	 */
	String COMMA_DELIMITER="," ;
	String PLUS_DELIMTER="+";
	String SEMICOLON_DELIMITER =";";
	/**
	 * Percent-prefixed separators passed to tokenizeString for overlay values and filter parts; a
	 * plain comma inside such a value does not split it, so "a,b%,c" gives {"a,b","c"}.
	 */
	String EXTENDED_COMMA_DELIMITER="%," ;
	String EXTENDED_PLUS_DELIMTER="%+";
	String EXTENDED_SEMICOLON_DELIMITER =  "%;";
	/**
	 * Property key read from PJC.properties; when the key is absent the setting defaults to
	 * "False", which refuses plain-HTTP requests.
	 */
	private static final String ALLOW_HTTP = "pjc.ALLOW_HTTP" ;
	/**
	 * Cached, trimmed value of that property, shared by the whole class; null means it has not
	 * been loaded successfully yet, so a failed load is tried again on the next request.
	 */
	private static String szAllowHTTPProtocol = null ;

	/**
	 * Splits inputString on each occurrence of token, taken as one literal string rather than a
	 * set of characters as StringTokenizer would take it, and returns the pieces in order. With
	 * token "%," the input "a%,b%,c" gives first=1 and adds "a". The next token is found at 4,
	 * which adds "b". No further token is found, so the tail "c" is added, giving {"a","b","c"}.
	 */
	protected static String[] tokenizeString( String inputString , String token) {
		Vector tokenVector=new Vector();
		// Default result: for null or empty input, or input with no token, the caller gets a
		// one-element array holding the input itself, e.g. {"abc"} for "abc".
		String[] tokenArray={inputString};
		if (inputString!=null && inputString.length()>0) {
			int len=inputString.length();
			int tokLen=token.length();
			int first = inputString.indexOf(token);
			// A prefix is added only when the token is not at position 0, so a leading token
			// yields no empty first piece: "%,a" gives {"a"}.
			if (first > 0)
				tokenVector.addElement(inputString.substring( 0, first));
			int last = first;
			// Each pass searches from just past the current token; text between two adjacent
			// tokens is kept even when empty, so "a%,%,b" gives {"a","","b"}.
			while (last != -1) {

				last = inputString.indexOf(token, first + tokLen);
				// When no further token exists, the tail is added only if it is non-empty, so a
				// trailing token adds nothing: "a%," gives {"a"}.
				if (last != -1) {

					tokenVector.addElement(inputString.substring( (first + tokLen), last));
					// Moves to the token just found, so the next search starts after it.
					first = last;
				} else if (len > (first + tokLen))
					tokenVector.addElement(inputString.substring((first + tokLen)));
			}
			// The default array is replaced only when at least one piece was collected; an input
			// made of the token alone, such as "%,", collects none and is returned unchanged.
			if (tokenVector.size()>0) {
				tokenArray=new String[tokenVector.size()];
				for (int i=0;i<tokenArray.length;i++)
				tokenArray[i]=(String)tokenVector.elementAt(i);
			}
		}
		return tokenArray;
}
	  /**
	   * Handles one request from start to end: the protocol check, then ACTION dispatch, then at
	   * most one serialized object written to the response. Each ACTION comparison is a separate
	   * if with a distinct literal, so at most one branch runs. An unrecognised ACTION matches
	   * none, and the response body is left empty.
	   */
	  public void handleRequest( HttpServletRequest req , HttpServletResponse response ) throws IOException, UseCaseException
	  {
				logger.debug( "MetricsServiceHttpUseCaseHandler",
										  "handleRequest(HttpServletRequest req,HttpServletResponse response)",
										  "Entering" );		  
				// Declared outside the try so the catch block can reuse a stream that a branch has
				// already opened.
				ObjectOutputStream output=null;
				try {
					String action=req.getParameter("ACTION");
					
					logger.debug( "MetricsServiceHttpUseCaseHandler", "handleRequest", "ACTION=" + action) ;

					// Lazy load of the protocol setting; once it succeeds, later requests skip the
					// file read.
					if (szAllowHTTPProtocol == null)
					{
						Properties pjcProps = null;
						FileInputStream fstream = null;
						try
						{
							logger.debug("MetricsServiceHttpUseCaseHandler","GetProtocolType","Getting the properties.") ;
							// The path is built by plain concatenation, so the document directory
							// string must end with a separator for the file to be found.
							fstream = new FileInputStream(WPFMain.getInstance().getDocDir() + "WEB-INF/classes/PJC.properties") ;
							pjcProps = new Properties() ;
							pjcProps.load(fstream) ;
						}
						catch (Exception ex)
						{
							logger.severe("MetricsServiceHttpUseCaseHandler","GetProtocolType","Exception occured loading the properties file. ERROR: " + ex.getMessage());
							// Rethrown so the outer catch sends the client an error response;
							// szAllowHTTPProtocol stays null, so the next request tries the file
							// again.
							throw new Exception(ex.getMessage()) ;
						}
						szAllowHTTPProtocol = pjcProps.getProperty(ALLOW_HTTP, "False") ;
						logger.debug("MetricsServiceHttpUseCaseHandler","Accept incoming HTTP requests:",szAllowHTTPProtocol) ;
						// Trimmed so that a value written as "False " with trailing spaces still
						// matches the refusal check below.
						szAllowHTTPProtocol = szAllowHTTPProtocol.trim() ;
					}
					String scheme = req.getScheme();
					// Only the value "False", in any letter case, refuses plain HTTP; any other
					// value, such as "true" or "no", lets HTTP requests through. HTTPS requests
					// pass whatever the setting is.
					if ((szAllowHTTPProtocol.equalsIgnoreCase("False")) && (scheme.equalsIgnoreCase("HTTP"))){
						WebServiceErrorHandler handler = new WebServiceErrorHandler(WebServiceErrorHandler.ERROR_HTTPS_ONLY, "Access to the MetricsService using HTTP is not allowed.  Only https is legal.");
						// The refusal is sent in the same serialized form as normal results, so
						// the client reads it with the same readObject call. The return skips
						// ACTION handling but still runs the finally block.
						output=new ObjectOutputStream(response.getOutputStream());
						output.writeObject(handler.getErrorResponse());
						output.flush();
						output.close();
						return;
					}
					// A missing ACTION parameter leaves action null, so this call throws a
					// NullPointerException that the catch turns into an error response; matching
					// is case-sensitive.
					if ( action.equals( "PING_PJC" ) )
					{
						// Each branch builds its own AnalyzerApp, so no AnalyzerApp instance is
						// shared between requests or between branches.
						AnalyzerApp szMetricsService = new AnalyzerApp(true);           
						output=new ObjectOutputStream(response.getOutputStream());
						output.writeObject(szMetricsService.getTestString());
						output.flush();
						output.close();
					}
					
					if ( action.equals( "TEST1" ) )
					{
						String szMetricsID=req.getParameter("METRICS_ID");
						ObjectInputStream inputFromApplet = null;
						inputFromApplet = new ObjectInputStream( req.getInputStream() );
						// the applet sends a Vector of String arrays
						inputFromApplet.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.Vector;java.lang.Object;java.lang.String;!*"));
						Vector szList = (Vector) inputFromApplet.readObject();
						String[][] szFilters = null;
						szFilters = (String[][]) szList.get(0);
						String szOutput = "MetricsID-"+szMetricsID+"--";
						for ( int i = 0; i < szFilters.length; i++ )
						{
								szOutput = szOutput + szFilters[0][i];
						}	
						output=new ObjectOutputStream(response.getOutputStream());
						output.writeObject( szOutput );
						output.flush();
						output.close();
						
					}					

						// Branches that read no request parameters return the AnalyzerApp result
						// as it is.
						if ( action.equals( "PJC_S_GET_MD_ALL_MEASURES" ) )
						{
								AnalyzerApp szMetricsService = new AnalyzerApp(true);           
								output=new ObjectOutputStream(response.getOutputStream());
								output.writeObject( szMetricsService.getTargetTableMeasures() );
								output.flush();
								output.close();
						}

						if ( action.equals( "PJC_S_GET_MD_XAXIS_DIMS" ) )
						{
								int i=0;
								String szMeasures=req.getParameter("TARGET_MEASURES");
								String szType=req.getParameter("METRICS_CHART_TYPE");

								logger.debug( "MetricsServiceHttpUseCaseHandler",
													  "handleRequest", "TARGET_MEASURES="+szMeasures) ;
								logger.debug( "MetricsServiceHttpUseCaseHandler",
													  "handleRequest", "METRICS_CHART_TYPE="+szType) ;
																				
								AnalyzerApp szMetricsService = new AnalyzerApp(true);         
					
								// StringTokenizer skips empty entries, so "m1,,m2" yields two
								// measures; a null TARGET_MEASURES throws here and is reported
								// through the catch.
								StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
								// countTokens is taken before iterating, so the array has one row
								// per measure, and each row is a one-element array: "m1,m2"
								// becomes {{"m1"},{"m2"}}.
								String[][] szMeasureLst=new String[st.countTokens()][1];
								while( st.hasMoreTokens() )
								{
									szMeasureLst[i][0]=st.nextToken(); 
									i++;
								}		
								output=new ObjectOutputStream(response.getOutputStream());
								output.writeObject( szMetricsService.getXAxisDimensions(szType,szMeasureLst) );
								output.flush();
								output.close();
						}	
						
						// Unlike the X-axis branch, no chart type is read; only the measure list
						// is passed.
						if ( action.equals( "PJC_S_GET_MD_ZAXIS_DIMS" ) )
						{
								int i=0;
								String szMeasures=req.getParameter("TARGET_MEASURES");
            
								logger.debug( "MetricsServiceHttpUseCaseHandler",
													  "handleRequest", "TARGET_MEASURES="+szMeasures) ;
            
            
								AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							
								// Same comma split as the X-axis branch, one single-element row
								// per measure; an empty parameter gives a zero-length array.
								StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
								String[][] szMeasureLst=new String[st.countTokens()][1];
								while( st.hasMoreTokens() )
								{
									szMeasureLst[i][0]=st.nextToken(); 
									i++;
								}		
								output=new ObjectOutputStream(response.getOutputStream());
								output.writeObject( szMetricsService.getZAxisDimensions(szMeasureLst) );
								output.flush();
								output.close();
						}
						
						if ( action.equals( "PJC_S_GET_MD_METRICS_CHART_TYPES" ) )
						{
								AnalyzerApp szMetricsService = new AnalyzerApp(true);           
								output=new ObjectOutputStream(response.getOutputStream());
								output.writeObject( szMetricsService.getChartTypes() );
								output.flush();
								output.close();
						}
						
						if ( action.equals( "PJC_S_GET_MD_METRICS_CHART_INTERVALS" ) )
						{
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
								
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getCollectionIntervals() );
							output.flush();
							output.close();
						}	
						
						// Creates a chart from request parameters; the dates and interval are
						// forwarded as raw strings, with no parsing or checking here.
						if ( action.equals( "PJC_C_CREATE_METRICS_CHART" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
							String szDispName=req.getParameter("ELEMENT_NAME");
							String szType=req.getParameter("METRICS_TYPE");
							String szStartDate=req.getParameter("METRICS_START_DATE");
							String szEndDate=req.getParameter("METRICS_END_DATE");
							String szInterval=req.getParameter("METRICS_INTERVAL");
							String szXDim=req.getParameter("METRICS_X_DIM");
							String szZDim=req.getParameter("METRICS_Z_DIM");
							int i=0;
							String szMeasures = req.getParameter("METRICS_TARGET_MEASURES");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "ELEMENT_NAME="+szDispName) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_TYPE="+szType) ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_START_DATE="+szStartDate) ;
							logger.debug("MetricsServiceHttpUseCaseHandler", "handleRequest",	"METRICS_END_DATE="+szEndDate) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_INTERVAL="+szInterval) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_X_DIM="+szXDim) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_Z_DIM="+szZDim) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_TARGET_MEASURES="+szMeasures) ;
							
							// Same single-element-row measure split as above; i is left at the
							// measure count and is reused by the filter loop below.
							StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
							String[][] szMeasureLst=new String[st.countTokens()][1];
							while( st.hasMoreTokens() )
							{
								 szMeasureLst[i][0]=st.nextToken(); 
								 i++;
							}
	
							// A missing parameter makes equals throw and ends in the error
							// response. An empty one passes null for overlay values. "v1%,v2"
							// becomes {"v1","v2"}, while "v1,v2" stays a single value because only
							// "%," splits.
							String szOverlayDims = req.getParameter("METRICS_OVERLAY_DIM_VALUES") ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_OVERLAY_DIM_VALUES="+szOverlayDims);
							String[] szOverlayDimValues = null;
							if (!szOverlayDims.equals("")) {
								szOverlayDimValues = tokenizeString(szOverlayDims, EXTENDED_COMMA_DELIMITER);
							}
							
							// Filters are split twice: first on "%;" into entries, then each entry
							// on "%," into parts. For example, "a%,b%,c%;d%,e%,f" becomes
							// {{"a","b","c"},{"d","e","f"}}.
							String szFilterStr = req.getParameter("METRICS_FILTERS") ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "onCreate-METRICS_FILTERS="+szFilterStr);
							String[][] szFilters = null;
							String[] szTempFilters = null;
							if (!szFilterStr.equals("")) {
								String[] szFilterLst=tokenizeString(szFilterStr,EXTENDED_SEMICOLON_DELIMITER);

								logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "onCreate-Tokenized filters-Phase-1="+szFilterLst);
								// Each row holds three parts. An entry with fewer parts leaves
								// null in the unused slots. One with more than three throws
								// ArrayIndexOutOfBoundsException, which the catch reports.
								szFilters = new String[szFilterLst.length][3];
								for (int j=0;j<szFilterLst.length;j++) {
									// i still holds the measure count from above, so it must be
									// reset to 0 for each filter row.
									i=0;
									szTempFilters=tokenizeString(szFilterLst[j],EXTENDED_COMMA_DELIMITER);
									for (int k=0;k<szTempFilters.length;k++) {
										szFilters[j][i] = szTempFilters[k];
										i++;
									}
								 }
								logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "onCreate-Tokenized filters-Phase-2="+szFilters);
							}
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							
							output=new ObjectOutputStream(response.getOutputStream());
							// All eleven values go to createMetricsChart in this order; szFilters
							// and szOverlayDimValues may be null when their parameters were empty.
							output.writeObject( szMetricsService.createMetricsChart(szMetricsID,szDispName, szType, szStartDate, szEndDate,szInterval, szMeasureLst, szXDim, szZDim, szFilters, szOverlayDimValues) );
							output.flush();
							output.close();

						}	
						
						if ( action.equals( "PJC_S_GET_ALL_METRIC_CHARTS" ) )
						{
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getAllMetricCharts() );
							output.flush();
							output.close();
						}	

						// The METRICS_ID value is forwarded as received; a null id is passed
						// through to AnalyzerApp unchanged.
						if ( action.equals( "PJC_S_GET_SELECTED_TARGET_TABLES" ) )
						{
							
							String szMetricsID=req.getParameter("METRICS_ID");
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							logger.debug( "MetricsServiceHttpUseCaseHandler",
												  "handleRequest", "METRICS_ID="+szMetricsID) ;										 
               
	       
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedTargetTableMeasures( szMetricsID ) );
							output.flush();
							output.close();
						}	
						
						// Like the X-axis branch, but keyed by an existing METRICS_ID instead of a
						// chart type.
						if ( action.equals( "PJC_S_GET_SELECTED_X_DIMS" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
							int i=0;
							String szMeasures = req.getParameter("TARGET_MEASURES");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "TARGET_MEASURES="+szMeasures) ;
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							
							// Same comma split of TARGET_MEASURES into single-element rows.
							StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
							String[][] szMeasureLst=new String[st.countTokens()][1];
							while( st.hasMoreTokens() )
							{
							  szMeasureLst[i][0]=st.nextToken(); 
							  i++;
							}
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedXAxisDimensions( szMetricsID, szMeasureLst ) );
							output.flush();
							output.close();
						}		
						
						if ( action.equals( "PJC_S_GET_SELECTED_Z_DIMS" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
							int i=0;
							String szMeasures = req.getParameter("TARGET_MEASURES");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "TARGET_MEASURES="+szMeasures) ;
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
             
							// Same comma split of TARGET_MEASURES into single-element rows as the
							// selected X-axis branch.
							StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
							String[][] szMeasureLst=new String[st.countTokens()][1];
							while( st.hasMoreTokens() )
							{
							  szMeasureLst[i][0]=st.nextToken(); 
							  i++;
							}
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedZAxisDimensions( szMetricsID, szMeasureLst ) );
							output.flush();
							output.close();
						}	
						
						if ( action.equals( "PJC_S_GET_SELECTED_METRICS_PROPS" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
						
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
              
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedMetricChartProps( szMetricsID) );
							output.flush();
							output.close();
						}	
						
						
						if ( action.equals( "PJC_S_GET_SELECTED_METRICS_FILTERS" ) )
						{
						  String szMetricsID=req.getParameter("METRICS_ID");
						 
						  logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
						  AnalyzerApp szMetricsService = new AnalyzerApp(true);         
              
						  output=new ObjectOutputStream(response.getOutputStream());
						  output.writeObject( szMetricsService.getSelectedMetricChartFilters( szMetricsID) );
						  output.flush();
						  output.close();
						}	
						
						if ( action.equals( "PJC_S_GET_SELECTED_METRICS_OVERLAYS" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
              
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedMetricChartOverlays( szMetricsID) );
							output.flush();
							output.close();
						}	
												
						// Both internal names are forwarded as received, without any split or
						// check.
						if ( action.equals( "PJC_S_GET_METRICS_DIMENSION_VALUES" ) )
						{
							String szDimTableInternalName=req.getParameter("METRICS_DIM_TABLE_INTERNAL_NAME");
							String szDimInternalName=req.getParameter("METRICS_DIM_INTERNAL_NAME");
						
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_DIM_TABLE_INTERNAL_NAME="+szDimTableInternalName) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_DIM_INTERNAL_NAME="+szDimInternalName) ;

							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
              
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getSelectedDimValues( szDimTableInternalName,szDimInternalName ) );
							output.flush();
							output.close();
						}						


						if ( action.equals( "PJC_S_GET_METRICS_CHART_FILTER_OPS" ) )
						{
								AnalyzerApp szMetricsService = new AnalyzerApp(true);           
								output=new ObjectOutputStream(response.getOutputStream());
								output.writeObject( szMetricsService.getMetricsFilterOps() );
								output.flush();
								output.close();
						}		
												
						if ( action.equals( "PJC_S_GET_METRICS_CHART_DATA" ) )
						{
							String szMetricsID=req.getParameter("METRICS_ID");
							int i=0;
							String szProjects = req.getParameter("PROJECT_IDS");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "PROJECT_IDS="+szProjects) ;
							// project ids arrive concatenated in fixed-length chunks; separate them with commas
							int SZPROJECTID_LEN = 32;
							// With 74 characters, commas go in at 32 and then at 65, because
							// numCommas shifts each later insert by one for every comma already
							// added, giving pieces of 32, 32 and 10 characters. A 64-character
							// string gets one comma, and 32 characters or fewer get none. A null
							// PROJECT_IDS throws here and ends in the error response.
							if (szProjects.length() > SZPROJECTID_LEN){
								int numCommas = 0;
								StringBuffer szProjectStr = new StringBuffer(szProjects);
								for (int k=SZPROJECTID_LEN; k<szProjects.length();k+=SZPROJECTID_LEN){
									szProjectStr.insert((k + numCommas), ',');
									numCommas++;
								}
								szProjects = szProjectStr.toString();
							}
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "PROJECT_IDS-WITH-COMMA="+szProjects) ;
							// The comma-joined string is then split like the measure lists, into
							// one array entry per id, with a shorter final piece kept as is.
							StringTokenizer st=new StringTokenizer(szProjects,COMMA_DELIMITER);
							String[] szProjectsLst=new String[st.countTokens()];							
							while( st.hasMoreTokens() )
							{
								 szProjectsLst[i]=st.nextToken(); 
								 i++;
							}
													
							AnalyzerApp szMetricsService = new AnalyzerApp(true);           
						
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.getMetricsChartResultantSet( szMetricsID, szProjectsLst ) );
							output.flush();
							output.close();

						}	

						// Rename, update and delete read the chart id from the "ID" parameter,
						// whereas the create and get branches use "METRICS_ID".
						if ( action.equals( "PJC_U_RENAME_METRICS_CHART" ) )
						{
							
							String szMetricsID=req.getParameter("ID");
							String szNewName=req.getParameter("ELEMENT_NAME");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "ELEMENT_NAME="+szNewName) ;
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
               
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.renameMetricsChart( szMetricsID,szNewName ) );
							output.flush();
							output.close();
						}	
						

						// Parses measures, overlay values and filters in the same way as the
						// create branch; unlike create, it reads no ELEMENT_NAME and takes the id
						// from ID.
						if ( action.equals( "PJC_U_UPDATE_METRICS_CHART" ) )
						{
							String szMetricsID=req.getParameter("ID");
							String szType=req.getParameter("METRICS_TYPE");
							String szStartDate=req.getParameter("METRICS_START_DATE");
							String szEndDate=req.getParameter("METRICS_END_DATE");
							String szInterval=req.getParameter("METRICS_INTERVAL");
							String szXDim=req.getParameter("METRICS_X_DIM");
							String szZDim=req.getParameter("METRICS_Z_DIM");
							int i=0;
							String szMeasures = req.getParameter("METRICS_TARGET_MEASURES");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "ID="+szMetricsID) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_TYPE="+szType) ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_START_DATE="+szStartDate) ;
							logger.debug("MetricsServiceHttpUseCaseHandler", "handleRequest",	"METRICS_END_DATE="+szEndDate) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_INTERVAL="+szInterval) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_X_DIM="+szXDim) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_Z_DIM="+szZDim) ;
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest","METRICS_TARGET_MEASURES="+szMeasures) ;
							
							StringTokenizer st=new StringTokenizer(szMeasures,COMMA_DELIMITER);
							String[][] szMeasureLst=new String[st.countTokens()][1];
							while( st.hasMoreTokens() )
							{
								 szMeasureLst[i][0]=st.nextToken(); 
								 i++;
							}
	
							String szOverlayDims = req.getParameter("METRICS_OVERLAY_DIM_VALUES") ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_OVERLAY_DIM_VALUES="+szOverlayDims);
							String[] szOverlayDimValues = null;
							if (!szOverlayDims.equals("")) {
								szOverlayDimValues = tokenizeString(szOverlayDims, EXTENDED_COMMA_DELIMITER);
							}
							
							String szFilterStr = req.getParameter("METRICS_FILTERS") ;
							logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "METRICS_FILTERS="+szFilterStr);
							String[][] szFilters = null;
							String[] szTempFilters = null;
							if (!szFilterStr.equals("")) {
								// Same two-stage split, first on "%;" and then on "%,", as in the
								// create branch.
								String[] szFilterLst=tokenizeString(szFilterStr,EXTENDED_SEMICOLON_DELIMITER);
								
								logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "onCreate-Tokenized filters-Phase-1="+szFilterLst);
								szFilters = new String[szFilterLst.length][3];
								for (int j=0;j<szFilterLst.length;j++) {
									// Reset for each filter row because i still holds the measure
									// count.
									i=0;
									szTempFilters=tokenizeString(szFilterLst[j],EXTENDED_COMMA_DELIMITER);
									for (int k=0;k<szTempFilters.length;k++) {
										szFilters[j][i] = szTempFilters[k];
										i++;
									}
								 }
								logger.debug("MetricsServiceHttpUseCaseHandler","handleRequest", "onCreate-Tokenized filters-Phase-2="+szFilters);
							}
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
							
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.updateMetricsChart( szMetricsID,szType, szStartDate, szEndDate, szInterval, szMeasureLst, szXDim, szZDim, szFilters, szOverlayDimValues ) );
							output.flush();
							output.close();
						}	
   
						// Only the id is sent; the AnalyzerApp result is returned to the client as
						// it is.
						if ( action.equals( "PJC_D_DELETE_METRICS_CHART" ) )
						{
							String szMetricsID=req.getParameter("ID");
							logger.debug( "MetricsServiceHttpUseCaseHandler","handleRequest", "ID="+szMetricsID) ;
							AnalyzerApp szMetricsService = new AnalyzerApp(true);         
              
							output=new ObjectOutputStream(response.getOutputStream());
							output.writeObject( szMetricsService.deleteMetricsChart( szMetricsID ) );
							output.flush();
							output.close();
						 }	
							

				 }
				 catch(Exception e)
				 {
						// Any exception from the lazy property load, the protocol check or a
						// branch ends here, including a missing parameter, a rejected
						// deserialization or an extra filter part.
						logger.severe("MetricsServiceHttpUseCaseHandler",
													"handleRequest(HttpServletRequest req,HttpServletResponse response)",
													"Exception occured in handleRequest. ERROR: " + e.getMessage());
						// If a branch already opened the ObjectOutputStream, the error is written
						// through that stream. A second ObjectOutputStream on the same response
						// would write a second stream header, which the client's ObjectInputStream
						// would not expect.
						if (output == null)
						{
							output=new ObjectOutputStream(response.getOutputStream());
						}
						// The error uses code -1, unlike the ERROR_HTTPS_ONLY code of the protocol
						// refusal, and carries the exception message.
						output.writeObject(new WebServiceErrorHandler(-1, "Exception occured in the MetricsService. ERROR: " + e.getMessage()).getErrorResponse());
						output.flush();
						output.close();
						// The original exception is not rethrown; the client learns of it only
						// from the serialized error object.
						return;
				 }
				 finally
				 {
						// Runs on every exit path, including the HTTPS-only return and the error
						// return.
						logger.debug( "MetricsServiceHttpUseCaseHandler",
													"handleRequest(HttpServletRequest req,HttpServletResponse response)",
													"Exitting" );
				 }
				}				
			}
