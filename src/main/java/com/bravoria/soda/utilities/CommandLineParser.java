/*
 * Turns command-line arguments of the form name=value into a list of name/value pairs, then
 * answers lookups on that list with names matched regardless of case. All parsing happens in the
 * constructor, so getValueOf and exists only read the list built there. getValueOf returns the
 * value of the last matching entry, trimmed, or an empty string when nothing matches. exists tells
 * an absent name apart from one given with an empty value. The string constants are argument names
 * that callers pass to these lookups.
 */
package com.bravoria.soda.utilities;

import java.util.Vector;

public class CommandLineParser
{
   /**
    * Each argument is split at its first '=' only, and both halves are trimmed; an argument with
    * no '=' is dropped without notice. Example: "logdir = /tmp/a=b" gives Name "logdir" and Value
    * "/tmp/a=b".
    */
   public CommandLineParser(String argv[])
	 {
      for(int i = 0; i < argv.length; i++)
			{
         String nextArg = argv[i];
         int equalSign;
         if((equalSign = nextArg.indexOf("=")) != -1)
				 {
           CmdArgument cmdArgument = new CmdArgument();
           cmdArgument.Name = nextArg.substring(0, equalSign).trim();
           cmdArgument.Value = nextArg.substring(equalSign+1).trim();
           CmdLine.addElement(cmdArgument);
    		   }
			}
	 }

    /**
     * The scan does not stop at a match, so when a name repeats the last one wins: "debug=1
     * debug=2" yields "2". A missing name and an empty value both give "", so use exists to tell
     * them apart.
     */
    public String getValueOf(String Argument)
    {
        String argumentValue = "";
        int nCount = CmdLine.size();
        for(int i = 0; i < nCount; i++)
        {
            CmdArgument nextArg = (CmdArgument)CmdLine.elementAt(i);
            // equalsIgnoreCase returns false for a null argument, so a null name falls through to
            // the empty-string result.
            if( nextArg.Name.equalsIgnoreCase(Argument) == true )
            {
								argumentValue = nextArg.Value;
            }
				}
        return argumentValue.trim();
	   }

    public boolean exists(String Argument)
    {
			  // Stops at the first match; because matching ignores case, "DEBUG" finds an entry
			  // named "debug".
			  for (int i = 0; i < CmdLine.size(); i++)
			 	{
         		CmdArgument nextArg = (CmdArgument)CmdLine.elementAt(i);
	         	if( nextArg.Name.equalsIgnoreCase(Argument) == true )
	            {
                return(true);
            }
	       	}
        return(false);
	   }

    /**
     * Entries in the order they appeared on the command line; capacity starts at 5 and grows by 5.
     */
    protected Vector CmdLine = new Vector(5,5);
    protected String Argument;

		/**
		 * Lookups ignore case, so mixed-case names such as "SourceInstance" match whatever casing
		 * the user typed.
		 */
		public static final String DATABASE = "database";
		public static final String DEBUG = "debug";
		public static final String SUN_JDBC = "sunjdbc";
		public static final String HOSTNAME = "remotehost";
		public static final String SOURCE_TYPE = "source_type";
		public static final String SOURCE_INSTANCE = "SourceInstance";
		public static final String PROJECT = "project";
		public static final String METADATA = "metadata";
		public static final String UPDATE = "update";
		public static final String AGENT = "agent";
		public static final String CLEARCASEAGENT = "clearcaseagent";
		public static final String SODAAGENT = "sodaagent";
		public static final String TEXTAGENT = "textagent";
		public static final String VIEW = "view";
		public static final String SINCE = "since";
		public static final String INI_FILE = "ini_file";
		public static final String COLLECTION_ID = "collection_id";
		public static final String COLLECTION_TYPE = "collection_type";
		public static final String CLEARCASE = "clearcase";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String DB_NAME = "dbname";
		public static final String START_COMMAND = "start_command";
		public static final String TRUE = "TRUE";
		public static final String TRACE_LEVEL = "tracelevel";
		public static final String LOG_FILE = "logfile";
		public static final String LOG_DIR = "logdir";
		public static final String TEMPLATE_DIR = "templatedir";
		public static final String WEB_PAGE_TEMPLATE_DIR = "webpagetemplatedir";
		public static final String SODA_DOMAINS = "sodadomains";
		public static final String SODA_TEMP_DIR = "sodatempdir";
		public static final String DISPLAY_ID = "display_id";
		public static final String FILENAME = "filename";
		public static final String FILE_TYPE = "file_type";
		public static final String FOLDERNAME = "foldername";
        public static final String VIEW_ID = "view_id";
    public static final String PUBLISH_SINGLE_DOC = "doc";

	public static final String WEB_SERVER_PORT = "webserverport";
	public static final String WEB_SERVER_PATH = "webserverpath";

	public static final String RMI_SERVER_NAME = "rmiservername";
	public static final String RMI_SERVER_PORT = "rmiserverport";

	public static final String CONNECTION_RETRY_INTERVAL = "ConnectionRetryInterval";

	/**
	 * Both fields start as "" rather than null, so the equalsIgnoreCase calls on Name never see a
	 * null receiver.
	 */
	private class CmdArgument
    {
									String Name = "";
									String Value = "";
    }
}
