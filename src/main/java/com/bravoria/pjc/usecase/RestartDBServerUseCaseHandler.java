/*
 * Starts or stops the database server through the connection pool, depending on the ACTION
 * parameter. It answers with a Java-serialized SerializableString carrying a success flag and
 * message rather than HTML. Any other action value changes nothing, yet still reports true with
 * "OK". On an exception it writes a false result with the exception message, logs it as severe,
 * and rethrows it as UseCaseException.
 */
package com.bravoria.pjc.usecase;

import com.bravoria.logging.Logger;
import com.bravoria.pjc.persist.JDCConnectionPool;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestartDBServerUseCaseHandler extends HttpServletBasedUseCaseHandler{


	public static Logger logger = SecurityServices.logger ;


	public void handleRequest(HttpServletRequest req,HttpServletResponse response) throws IOException, UseCaseException {
		logger.debug("RestartDBServerUseCaseHandler", "handleRequest(HttpServletRequest req,HttpServletResponse response)", "Entering the handleRequest -RestartDBServerUseCaseHandler");
		ObjectOutputStream output = null;
		String action = req.getParameter("ACTION");
		try{
			// A missing ACTION leaves action null, so equals throws NullPointerException, which
			// the catch below reports as a failure.
			if(action.equals("start")){
				logger.debug("RestartDBServerUseCaseHandler", "handleRequest(HttpServletRequest req,HttpServletResponse response)", "database reloading");
				JDCConnectionPool.getInstance("", "").startDBServer("","");
			}
			else if(action.equals("stop")){
				logger.debug("RestartDBServerUseCaseHandler", "handleRequest(HttpServletRequest req,HttpServletResponse response)", "database reloading");
				JDCConnectionPool.getInstance("", "").stopDBServer();
			}
			// Reached for "start", "stop" and any other non-null action alike.
			SerializableString ss = new SerializableString();
			ss.setBoolean(true);
			ss.setString("OK");
			output = new ObjectOutputStream(response.getOutputStream());
			output.writeObject(ss);
			output.flush();
			output.close();
		}//end try
		catch(Exception eXception){

				// The failure reply opens its own stream on the response. If that write fails, the
				// IOException escapes, and the severe log and rethrow below are skipped.
				output = new ObjectOutputStream(response.getOutputStream());
				SerializableString ss = new SerializableString();
				ss.setBoolean(false);
				ss.setString("Exception occured in handleRequest" + eXception.getMessage());
				output.writeObject(ss);
				output.flush();
				output.close();


			logger.severe("RestartDBServerUseCaseHandler", "handleRequest(HttpServletRequest req,HttpServletResponse response)", "Exception occured in handleRequest" + eXception.getMessage());
			// The client has already received the false result; the exception is still rethrown to
			// the caller.
			throw new UseCaseException(eXception.getMessage());
		}
		logger.debug("RestartDBServerUseCaseHandler", "handleRequest(HttpServletRequest req,HttpServletResponse response)", "Ending the handleRequest -RestartDBServerUseCaseHandler");
}
}
