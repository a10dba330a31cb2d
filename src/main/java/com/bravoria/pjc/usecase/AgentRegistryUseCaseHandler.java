package com.bravoria.pjc.usecase;

import com.bravoria.logging.Logger;
import com.bravoria.pjc.ElementQuery;
import com.bravoria.pjc.agent.AgentRegistry;
import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This use case manages the agent registry through registration
 * and un-registration.
 * <code><pre>
 * Request Parameters:
 * ======================
 * <b>action</b> - Defines what the use case should do.
 * Valid values are:
 * =================
 * register_agent - This is the default action if 'action' is not specified.
 * unregister_agent
 * </pre></code>
 *
 */
public
class AgentRegistryUseCaseHandler
extends DefaultUseCaseHandler {


    /*=================================================================*
     * Static Member Variables
     *=================================================================*/
    private static String CLASS_NAME =
        "com.bravoria.soda.usecase.AgentRegistryUseCaseHandler";

    /**
     * These are the request parameter names read for an agent's name, host and port.
     */
    private static String PARAM_NAME = "agent_name";
    private static String PARAM_HOST = "agent_host";
    private static String PARAM_PORT = "agent_port";

    private static String ACTION_PARAM = "action";
    private static String ACTION_PARAM_VALUE_UNREGISTER =
        "unregister_agent";
    private static String ACTION_PARAM_VALUE_REGISTER =
        "register_agent";

    // Declare the logFile name
    public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";

    // Get the logger for the Logging area specified  the DEFAULT WPF OutputLogStream
    static Logger logger = Logger.getLogger(PROJECTCONSOLE_LOGGING);


    /*=================================================================*
     * Public Constructors
     *=================================================================*/
    /**
     * Constructor AgentRegistryUseCaseHandler
     *
     */
    public
    AgentRegistryUseCaseHandler() {

    } // END constructor


    /*=================================================================*
     * Public Methods
     *=================================================================*/
    /**
     * handleRequest method.  Main entry to the uses case.
     *
     * @param useCaseRequest - Wrapper for the HTTPRequest.
     * @throws UseCaseException
     *
     */
    public
    IUseCaseResponse
    handleRequest(IUseCaseRequest useCaseRequest)
    throws UseCaseException {


        IUseCaseResponse response = super.handleRequest(useCaseRequest);
        response.getHttpResponse().setContentType("text/html");

        IHttpRequest request = useCaseRequest.getHttpRequest();
        String name = request.getParameter(PARAM_NAME);
        String action = request.getParameter(ACTION_PARAM);

        //Temp use for logging stuff
        Object[] loggingParams = new Object[1];
        loggingParams[0] = name;
        PrintWriter pw = response.getHttpResponse().getPrintWriter();

        // A missing action defaults to registration. An unknown action writes nothing but still
        // flushes and logs.
        if (action == null ||
            action.equals(ACTION_PARAM_VALUE_REGISTER)) {

            // A missing or empty name never reaches the registry. The error goes through
            // processError with "", so it yields the empty rtml document.
            if (name == null || "".equals(name)) {
                PjCProcessException ppe =
                    new PjCProcessException("No name defined");
                pw.println(processError(ppe, ""));
            } else {

                String host = request.getParameter(PARAM_HOST);
                String port = request.getParameter(PARAM_PORT);
                try {
                    // Host and port are passed exactly as received and may be null. The registry's
                    // return value is written to the browser.
                    pw.println(
                        AgentRegistry.register(
                            name, host, port));
                } catch (PjCProcessException ppe) {
                    // The agent name is passed as the second argument, so the HTML error page is
                    // produced only when the name equals ElementQuery.ACTION_PAGE.
                    pw.println(
                        processError(ppe, name));
                }
            }

        } else if (action.equals(ACTION_PARAM_VALUE_UNREGISTER)) {

            if (name == null || "".equals(name)) {
                PjCProcessException ppe =
                    new PjCProcessException("No name defined");
                pw.println(processError(ppe, ""));
            } else {
                try {
                    pw.println(AgentRegistry.unRegister(name));
                } catch (PjCProcessException ppe) {
                    pw.println(processError(ppe, name));
                }
            }
        }
        pw.flush();

        String logHeader="";
        // This audit line is written on every path, whatever the action or outcome, and records
        // the agent name.
        logger.info(CLASS_NAME, "handleRequest",logHeader+"AUD_PROJL_SUCC: Successfully registered  {0}.", loggingParams);


        return response;

    } // END handleRequest method


    /*=================================================================*
     * Private Methods
     *=================================================================*/
    /**
     *
     * @param ppe
     * @param action
     * @return the error page, or an empty rtml document
     */
    private
    String
    processError(PjCProcessException ppe, String action) {

        // Callers always pass a non-null string here, either "" or a name already checked as
        // non-empty.
        if (action.equals(ElementQuery.ACTION_PAGE)) {
            return "<html><body><h1>" + ppe.toString() +
                "</h1></body></html>";
        } else {
            return "<rtml><head></head></rtml>";
        }

    } // END processError method




    /**
     * A debugging method used to build the appropriate request.
     * @param req
     * @return  A more readable set of properties.
     */
    private
    Hashtable
    buildRequestProperties(IHttpRequest req) {

        // Each parameter is stored under its name with the single value that getParameter returns.
        Hashtable retVal = new Hashtable();
        Iterator it = req.getParameters();
        while (it.hasNext()) {
            String name = (String) it.next();
            String value = req.getParameter(name);
            retVal.put(name, value);
        }
        return retVal;

    } // END buildRequestProperties method


} // END AgentRegistryUseCaseHandler use case.
