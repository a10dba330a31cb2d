/*
 * A command-line program that starts automated report generation on a server and then reports its
 * progress. The server name and protocol come from configuration loaded from the working
 * directory, and the optional "pages" argument is read through CommandLineParser, defaulting to
 * "current". The constructor builds an execute URL and a status URL. main calls connect once; if
 * the response contains the success marker, it polls the status URL every five seconds and prints
 * each change until the status is IDLE or "error". Both HTTP calls retry opening the response
 * stream before giving up.
 */
package com.bravoria.soda.utilities;

import com.bravoria.reportserver.RSConfigProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SodaAutomatedGeneratorClient {

	private static final String CONNECTION_USECASE = "/projectconsole/main?USE_CASE=pjcWebServiceAdmin&section=automatedgeneration&ACTION=execute&USER=";
	/**
	 * The execute call succeeds only if the response body contains this exact text, spacing
	 * included.
	 */
	private static final String PJC_SERVER_RETURN_VALUE = "success ='true'";

	private static final String STATUS_USECASE = "/projectconsole/main?USE_CASE=pjcWebServiceAdmin&section=automatedgeneration&ACTION=status&USER=";
	/**
	 * Read as "pages=<value>"; the value is appended to the execute URL as which_pages without
	 * encoding.
	 */
	private static final String PAGESET_IDENTIFIER = "pages";

	private String connectionUrl = null;
	private String statusUrl = null;

	/**
	 * Exceptions from reading the configuration propagate, and main then exits without printing
	 * anything.
	 */
	private SodaAutomatedGeneratorClient(String[] args) throws Exception {

		String host = null;
        String protocol = "http";
        String whichpages = null;

        RSConfigProperties configProperties = new RSConfigProperties(System.getProperty("user.dir"));

        CommandLineParser cmdParser = new CommandLineParser(args);

        host = configProperties.getPJCServerName();
        protocol = configProperties.getPJCServerProtocol();
        protocol += "://";

        whichpages = cmdParser.getValueOf(PAGESET_IDENTIFIER);
        if( whichpages.equals("") )
        	whichpages = "current";

		StringBuffer url = new StringBuffer(protocol);
		url.append( host );
		url.append( CONNECTION_USECASE );
		url.append( "ADMIN_USER_PLACEHOLDER" );
		url.append("&PASSWORD=");
		url.append( "ADMIN_PASSWORD_PLACEHOLDER" );
		url.append("&");
		url.append( "which_pages" );
		url.append("=");
		url.append(whichpages);
		connectionUrl = url.toString();

		// The status URL has the same form but uses the status action and carries no which_pages.
		url = new StringBuffer(protocol);
		url.append( host );
		url.append( STATUS_USECASE );
		url.append( "ADMIN_USER_PLACEHOLDER" );
		url.append("&PASSWORD=");
		url.append( "ADMIN_PASSWORD_PLACEHOLDER" );
		statusUrl = url.toString();

	}

	public static void main(String[] args) {

		SodaAutomatedGeneratorClient sag = null;
		try {
			sag = new SodaAutomatedGeneratorClient(args);
		}
		catch( Exception ex ) {
			return;
		}

		if( sag.connect() ) {
			System.out.println("Connected. Will update status as it changes.");
			sag.waitForCompletion();
		}
		else {
			System.out.println("Failed to connect.");
		}

	}

	private boolean connect() {

	    InputStream connectionStream = null;
	    InputStreamReader connectionStreamReader = null;
	    BufferedReader connectionStreamBufferedReader = null;
		URLConnection connection = null;
		URL url = null;
   		try {
			url = new URL(connectionUrl);
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setDefaultUseCaches(false);
			connectionStream = null;
			// The counter is checked before each pause, so six attempts are made with five
			// one-second waits between them, and then false is returned.
			int retries = 0;
			while( connectionStream == null ) {
				try {
					connectionStream = connection.getInputStream();
				}
				catch( Exception ex ) {
					try {
						if( retries++ == 5 ) {
							//TOO MANY RETRIES. GIVE UP.
							return false;
						}
						Thread.sleep(1000);
						connection.connect();
					}
					catch( Exception ex1 ) {
					}
				}
			}
			connectionStreamReader = new InputStreamReader(connectionStream);
			connectionStreamBufferedReader = new BufferedReader(connectionStreamReader);
			StringBuffer buf = new StringBuffer();
			// Lines are joined with no newline, so the marker search runs over the whole body as
			// one string.
			String line = connectionStreamBufferedReader.readLine();
			while (line != null) {
				buf.append(line);
				line = connectionStreamBufferedReader.readLine();
			}
			String pjcServerReturnValue = buf.toString();
			connectionStreamBufferedReader.close();
			connectionStreamReader.close();
			connectionStream.close();

			// check for success

			if (pjcServerReturnValue.indexOf(PJC_SERVER_RETURN_VALUE) > -1) {
				return true;
			}
			else {
				return false;
			}
  		}
		catch( MalformedURLException murle ) {
		}
		catch( IOException ioe ) {
		}
		return false;
	}

	/**
	 * Status is the entire response body, so the loop ends only on a body that is exactly "IDLE"
	 * or on an "error" result; a status is printed only when it differs from the previous one.
	 */
	private void waitForCompletion() {

		String status = getStatus();
		String oldStatus = status;
		System.out.println("Current status is:" + status);
		while( !status.equals(SodaAutomatedGenerator.STATUS_IDLE) && !status.equals("error")  ) {
			try { Thread.sleep(5000); } catch( Exception e ) { }
			status = getStatus();
			if( !oldStatus.equals(status) ) {
				System.out.println("Current status is:" + status);
				oldStatus = status;
			}
		}
		System.out.println("Current status is: Generation complete");

	}

	private String getStatus() {

	    InputStream connectionStream = null;
	    InputStreamReader connectionStreamReader = null;
	    BufferedReader connectionStreamBufferedReader = null;
		URLConnection connection = null;
		URL url = null;
		String pjcServerReturnValue = "";
   		try {
			url = new URL(statusUrl);
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setDefaultUseCaches(false);
			connectionStream = null;
			// Same six-attempt retry as connect, but on failure it returns "error" instead of
			// false.
			int retries = 0;
			while( connectionStream == null ) {
				try {
					connectionStream = connection.getInputStream();
				}
				catch( Exception ex ) {
					try {
						if( retries++ == 5 ) {
							//TOO MANY RETRIES. GIVE UP.
							return "error";
						}
						Thread.sleep(1000);
						connection.connect();
					}
					catch( Exception ex1 ) {
					}
				}
			}
			connectionStreamReader = new InputStreamReader(connectionStream);
			connectionStreamBufferedReader = new BufferedReader(connectionStreamReader);
			StringBuffer buf = new StringBuffer();
			String line = null;
			// This loop runs at most once: an empty body or a failed first read returns "error".
			while (line == null) {
				try {
					line = connectionStreamBufferedReader.readLine();
				}
				catch( Exception ex ) {
				}
				if (line == null)
					return "error";
			}
			while (line != null) {
				buf.append(line);
				line = connectionStreamBufferedReader.readLine();
			}
			pjcServerReturnValue = buf.toString();
			connectionStreamBufferedReader.close();
			connectionStreamReader.close();
			connectionStream.close();
			return pjcServerReturnValue;
  		}
		catch( MalformedURLException murle ) {
		}
		catch( IOException ioe ) {
		}
		return "error";
	}

}
