/*
 * Extends the platform security service with checks made around the inherited authentication.
 * authenticateUser decodes the USER and PASSWORD parameters and treats new sessions specially: an
 * object-stream client that still has cookies gets a serialized "Timed Out" reply, and a request
 * with blank credentials gets a redirect script. Otherwise it delegates to the superclass and, on
 * success with a user id, stores a CredentialCarrier in the shared map under the session id. A
 * failure from the superclass produces an HTML error page before the exception is rethrown. login
 * refuses one user for the px_main use case and otherwise delegates.
 */
package com.bravoria.pjc.security;

import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.ssm.ISession;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.security.SecurityService;
import com.bravoria.wpf.security.SecurityServiceException;
import com.bravoria.wpf.util.NetUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security service that keeps the credentials of each authenticated session, keyed by session id.
 */


public class PJCSecurityService extends SecurityService {

    public static final String SERVICE_NAME = "PJCSecurityService";
    private static long lSecret = 0;
    private static boolean licenseCheckedOut = false;
    private static String CLASS_NAME = "com.bravoria.pjc.security.PJCSecurityService";
    /**
     * Maps a session id, taken from ISession.getId, to the CredentialCarrier saved when that
     * session authenticated; within this class, entries are added only by authenticateUser.
     */
    private HashMap credentialCarriers;

    public PJCSecurityService() {
        credentialCarriers = new HashMap();
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions; callers that read
     * or iterate it should lock on the map, as this class does.
     */
    public HashMap getCredentialCarriers() {
        return this.credentialCarriers;
    }

    /**
     * Authenticates the user of the request and returns true if the user is an authenticated user else returns
     * false. If authentication fails with a SecurityServiceException, an error page is written to the response
     * and the exception is rethrown.
     */
    public boolean authenticateUser(HttpServletRequest request, Object response, ISession sessionContext)
            throws SecurityServiceException {
        // Both parameters are URL-decoded as UTF-8 when present; a missing parameter stays null,
        // and the blank-credential check below treats null like an empty string.
        String userId = request.getParameter("USER");
        if (userId != null) {
            userId = NetUtil.decodeUrl(userId, "UTF-8");
        }
        String password = request.getParameter("PASSWORD");
        if (password != null) {
            password = NetUtil.decodeUrl(password, "UTF-8");
        }

        // The checks before authentication apply only to a session that has just been created; an
        // established session goes straight to the superclass.
        if (sessionContext.isNew()) {
            //determine if request for authentication is coming from a timed out session
            String timeoutParam = request.getParameter("TIMEOUT_DISPLAY");
            // A client that asks for OBJECT_STREAM timeout display and still carries cookies is
            // treated as coming from an expired session.
            if (timeoutParam != null && timeoutParam.equals("OBJECT_STREAM")) {
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    boolean cookiePresent = false;
                    // Any cookie with a non-null value sets the flag; the loop runs to the end,
                    // which does not change the result.
                    for (int i = 0; i < cookies.length; i++) {
                        if (cookies[i].getValue() != null) {
                            cookiePresent = true;
                        }
                    }
                    // Once a cookie array exists, the method returns false even when no cookie has
                    // a value, but then writes no reply. A null cookie array instead falls through
                    // to the blank-credential check.
                    if (cookiePresent) {
                        try {
                            ObjectOutputStream out = null;
                            // The reply is a Java-serialized SerializableString, which an
                            // object-stream client can read; a response of any other type gets no
                            // body.
                            if (response instanceof IUseCaseResponse) {
                                out = new ObjectOutputStream(((IUseCaseResponse) response).getHttpResponse().getOutputStream());

                                SerializableString serStr = new SerializableString("Timed Out");
                                out.writeObject(serStr);
                                out.flush();
                            } else if (response instanceof HttpServletResponse) {
                                out = new ObjectOutputStream((((HttpServletResponse) response).getOutputStream()));
                                SerializableString serStr = new SerializableString("Timed Out");
                                out.writeObject(serStr);
                                out.flush();
                            }

                        } catch (IOException io) {
                            // The IOException is replaced, so its cause is not carried into the
                            // SecurityServiceException.
                            throw new SecurityServiceException(
                                    "Unable to create object output stream using the HttpServletResponse");
                        }
                    }
                    /* the session has timed out, so authentication is refused. */
                    return false;
                }
            }

            // A new session whose credentials are both missing or empty is redirected instead of
            // authenticated. For example, USER="" with no PASSWORD takes this path, while USER="a"
            // with no password does not.
            if ((userId == null || userId.equals("")) && (password == null || password.equals(""))) {
                request.setAttribute("USE_CASE", "px_main");
                PrintWriter pw = null;
                // The writer comes from whichever response type was passed in; any other type is
                // rejected because the script could not be sent.
                if (response instanceof IUseCaseResponse) {
                    pw = ((IUseCaseResponse) response).getHttpResponse().getPrintWriter();
                    ((IUseCaseResponse) response).getHttpResponse().setContentType("text/html");
                } else if (response instanceof HttpServletResponse) {
                    try {
                        pw = new PrintWriter(((HttpServletResponse) response).getOutputStream());
                        ((HttpServletResponse) response).setContentType("text/html");
                    } catch (IOException ie) {
                        throw new SecurityServiceException(
                                "Unable to create printWriter object using the HttpServletResponse");
                    }
                } else {
                    throw new SecurityServiceException("Invalid response Object: " + response);
                }

                String strStart = " <html><script>";
                String strEnd = " </script></html>";
                // In a popup window the script closes the popup and moves the opener's top frame
                // to /projectconsole; otherwise it moves this window's top frame there.
                String ifblock = "if( ( typeof(window.opener) !=  \"undefined\") && (window.opener != null)) { self.close(); window.opener.top.location.href = \"/projectconsole\"; }";
                String elseblock = " else { top.document.location.href = '/projectconsole'; }";
                pw.println(strStart + ifblock + elseblock + strEnd);
                pw.flush();
                pw.close();
                return false;
            }
        }

        if (response instanceof HttpServletResponse) {
            ((HttpServletResponse) response).setContentType("text/html");
        }
        try {
            // The superclass does the actual credential check; a false result is returned as is,
            // and no credentials are stored.
            boolean authStatus = super.authenticateUser(request, response, sessionContext);
            if (!authStatus) {
                return false;
            }
            if (userId != null && !userId.equals("")) { //Don't save userId and password in the case of default login.
                // The password goes through setPassword, so the carrier holds what encrypt
                // returns. A second successful authentication for the same session id replaces the
                // earlier carrier.
                CredentialCarrier credentialCarrier = new CredentialCarrier();
                credentialCarrier.setUserId(userId);
                credentialCarrier.setPassword(password);
                // Puts and gets both lock the map because HashMap has no internal synchronization
                // and several requests may run at once.
                synchronized (credentialCarriers) {
                    this.credentialCarriers.put(sessionContext.getId(), credentialCarrier);
                }
            }
            return true;
        } catch (SecurityServiceException ex) {
            // On failure the error page goes to the same kind of writer as the redirect script,
            // and the original exception is rethrown afterwards, so the caller still sees the
            // failure.
            PrintWriter pw = null;
            if (response instanceof IUseCaseResponse) {
                pw = ((IUseCaseResponse) response).getHttpResponse().getPrintWriter();
                ((IUseCaseResponse) response).getHttpResponse().setContentType("text/html");
            } else if (response instanceof HttpServletResponse) {
                try {
                    pw = new PrintWriter(((HttpServletResponse) response).getOutputStream());
                    ((HttpServletResponse) response).setContentType("text/html");
                } catch (IOException ie) {
                    throw new SecurityServiceException(
                            "Unable to create printWriter object using the HttpServletResponse");
                }
            } else {
                throw new SecurityServiceException("Invalid response Object: " + response);
            }
            String errStrStart = " <html><script>";
            String errStrEnd = " </script></html>";
            StringBuffer str = new StringBuffer("<html>");
            str.append("<body><p><center><h3>");
            str.append("<div style=\"Margin-top:100\">");
            str.append("<table>");
            str.append("<tr><td style=\"color:#cc3300;font-weight:600;text-decoration:none;\">");
            str.append("ProjectConsole Internal Server Error:");
            str.append("</td></tr>");
            str.append("<tr><td>");
            // The exception message must not be null, or indexOf throws. A message naming a failed
            // Authentication Manager gets an extra row pointing to the data repository, and every
            // message ends with a restart hint.
            String mesg = ex.getMessage();
            if (mesg.indexOf("Failed to obtain Authentication Manager") >= 0) {
                mesg += ".";
                mesg += "</td></tr> <tr><td>Please make sure that you are connected to a valid ProjectConsole data repository. ";
            }
            mesg += "</td></tr> <tr><td>";
            mesg += "After you correct the problem, restart the Rational services before you try to log in to the Web site.";
            str.append(mesg);
            str.append("</td></tr>");
            str.append("</table></div></h3></center></p></body></html>");
            // The whole HTML table is emitted through top.document.write inside a script, so it
            // replaces the content of the top frame.
            pw.println(errStrStart + " top.document.write('" + str.toString() + "');" + errStrEnd);
            pw.flush();
            pw.close();
            throw ex;
        }
    }

    /**
     * Returns null for a session with no saved carrier, for example one that authenticated without
     * a user id.
     */
    public CredentialCarrier getCredentialCarrier(String sessionId) {
        synchronized (credentialCarriers) {
            return (CredentialCarrier) credentialCarriers.get(sessionId);
        }
    }

    /**
     * Logs in into the datastore with the user id and password of the request. The ratadmin user
     * is refused for the px_main use case.
     */
    public boolean login(HttpServletRequest request, ISession sessionContext) throws SecurityServiceException {
        // Decoding matches authenticateUser, so both methods see the same values for the same
        // request.
        String userId = request.getParameter("USER");
        if (userId != null) {
            userId = NetUtil.decodeUrl(userId, "UTF-8");
        }
        String password = request.getParameter("PASSWORD");
        if (password != null) {
            password = NetUtil.decodeUrl(password, "UTF-8");
        }
        String usecase = request.getParameter("USE_CASE");
        // The use case is trimmed before the comparison, so " px_main " also matches, but the user
        // id must match exactly. For example, USER=ratadmin with USE_CASE=px_main returns false
        // without calling the superclass.
        if (usecase != null && userId != null) {
            usecase = usecase.trim();
            if (usecase.equals("px_main") && userId.equals("ratadmin")) {
                return false;
            }
        }
        // A missing parameter reaches the superclass login as null.
        return super.login(userId, password, sessionContext);
    }
}
