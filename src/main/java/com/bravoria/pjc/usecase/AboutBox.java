/*
 * Writes an XML report of the product version and build label to the HTTP response. The version
 * comes from the installation inventory under a fixed product key, and the build label comes from
 * the STAGE_LABEL entry in build.properties on the classpath. If anything fails while the report
 * is built, an HTML page that points the content frame at the error page is written instead, the
 * XSL URI is cleared and a UseCaseException is thrown.
 */
package com.bravoria.pjc.usecase;

import com.ibm.rational.team.install.improdinfo.IMInventory;
import com.ibm.rational.team.install.improdinfo.ProductInformation;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

public class AboutBox extends DefaultUseCaseHandler
{

    private static final String PROD_INF_KEY = "com.ibm.rational.pjc";
	public static Logger logger = SecurityServices.logger;

	@Override
	public IUseCaseResponse handleRequest(IUseCaseRequest useCaseRequest) throws UseCaseException {

      logger.debug("AboutBox:","handleRequest(IUseCaseRequest useCaseRequest)","Entering the handleRequest -AboutBoxhandler");
		// All output goes through the print writer of the HTTP response built by the base handler.
		IUseCaseResponse response = super.handleRequest(useCaseRequest);
		String result="";
		PrintWriter pw = response.getHttpResponse().getPrintWriter();
		response.getHttpResponse().setContentType("text/html");

		try
		{
			//************** Begin Version and Build Stamp **************
			String pjcversion = null;
			// If the lookup fails, pjcversion stays null and the placeholder text is written.
			try {
				ProductInformation pInfo = IMInventory.getProductInformation(PROD_INF_KEY);
				pjcversion = pInfo.getVersion();
		    }
		    catch (Exception ex){
				ex.getMessage();
			}

			result =  "<?xml version=\"1.0\"?>";
			result = result + "<componentversions>";

			// For example, a null version, or a version string that contains Unknown, produces
			// "Version not available".
			if (pjcversion!=null && pjcversion.indexOf("Unknown") < 0){
				   result = result + "<pjcversion>"+pjcversion+"</pjcversion>";
			}
			else {
				   result = result + "<pjcversion>Version not available</pjcversion>";
			}
			   // Stays Unknown if build.properties cannot be read: a missing file gives a null
			   // stream, so load throws. It becomes TBD if the file exists but has no STAGE_LABEL
			   // entry.
			   String build = "Unknown";
		      try {
				 	InputStream in = AboutBox.class.getResourceAsStream("/build.properties");
			      	Properties buildProperties = new Properties();
			      	buildProperties.load(in);
				 	 	build = buildProperties.getProperty("STAGE_LABEL", "TBD");
				 	in.close();
			   }
			   	catch(Exception e) {
					// build label not available; keep the default
				}

			   result = result + "<pjcbuild>"+build+"</pjcbuild>";
			   result = result + "</componentversions>";
				logger.debug("AboutBox:","handleRequest(IUseCaseRequest useCaseRequest)","Version and Build Info: " + result);
			   pw.println(result);
			   pw.flush();
			   // The writer is closed here, so nothing more can be written to this response.
			   pw.close();
			 //************** End Version and Build Stamp **************
		}
		catch (NullPointerException nPe) {
			logger.severe("AboutBox","handleRequest(IUseCaseRequest useCaseRequest)","A Null PointerException has occured in the AboutBox handler**");
			result = "<html> <script language=\"javascript\"> top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; </script> </html>";
			response.setXslUri("");
			pw.println(result);
			pw.flush();
			pw.close();
			throw new UseCaseException(nPe.getMessage());
		}
		catch (Exception eXception) {
			logger.severe("AboutBox","handleRequest(IUseCaseRequest useCaseRequest)","An error occured in the handlerequest method of the AboutBoxhandler "+eXception.getMessage());
				result = "<html> <script language=\"javascript\"> top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; </script> </html>";
				response.setXslUri("");
				pw.println(result);
				pw.flush();
				pw.close();
			  throw new UseCaseException(eXception.getMessage());
		}
		logger.debug("AboutBox","handleRequest(IUseCaseRequest useCaseRequest)","Exitting.");
		return response;
	}
}
