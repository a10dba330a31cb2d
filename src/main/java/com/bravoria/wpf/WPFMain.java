/*
 * A single servlet that resolves each request's use case to a handler class. Before that it finds
 * or creates the SSM session, setting a cookie for a new one. It then has the configured security
 * service authenticate the session. Servlet-based handlers write straight to the servlet response.
 * Other handlers write into a UseCaseResponse, which send then passes through the use case's XSL,
 * when one is configured, and writes out. The static instance and docDir set in init are what
 * other classes use to locate files under the web root.
 */
package com.bravoria.wpf;

import com.bravoria.logging.Logger;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.HttpRequest;
import com.bravoria.wpf.request.UseCaseRequest;
import com.bravoria.wpf.response.HttpResponse;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.response.UseCaseResponse;
import com.bravoria.wpf.security.SecurityService;
import com.bravoria.wpf.service.ServiceManager;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The front controller. Each request names its use case in USE_CASE; the use-case configuration
 * (WEB-INF/usecases.properties) maps the name to its handler class and, under name.xsl, to its default XSL.
 * The session comes from the SSM session manager, and the configured security service authenticates it before
 * the handler runs.
 */
public class WPFMain extends HttpServlet {

    public static final String USE_CASE_CONFIG = "WEB-INF/usecases.properties";
    private static final String CLASS_NAME = "com.bravoria.wpf.WPFMain";
    private static Logger logger = Logger.getLogger("ProjectConsole");
    /**
     * Stays null until init succeeds, so WPFMain.getInstance().getDocDir() fails before then.
     */
    private static WPFMain instance;

    private String docDir;
    private Properties useCases = new Properties();

    public static WPFMain getInstance() {
        return instance;
    }

    /**
     * @return the real path of the web root, ending with a separator
     */
    public String getDocDir() {
        return docDir;
    }

    public void init() throws ServletException {
        // A separator is appended so that relative paths such as USE_CASE_CONFIG can be
        // concatenated directly.
        docDir = new File(getServletContext().getRealPath("/")).getAbsolutePath() + File.separator;
        try {
            FileInputStream in = new FileInputStream(docDir + USE_CASE_CONFIG);
            try {
                useCases.load(in);
            } finally {
                in.close();
            }
            // The securityService init parameter must name a class with a public no-arg
            // constructor. A missing parameter makes Class.forName(null) throw, which surfaces as
            // a ServletException.
            ServiceManager.getInstance().setSecurityService(
                    (SecurityService) Class.forName(getInitParameter("securityService")).newInstance());
        } catch (Exception e) {
            throw new ServletException("Cannot configure the use cases: " + e, e);
        }
        // Assigned last, so the instance is only published once the configuration has loaded.
        instance = this;
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpRequest httpRequest = new HttpRequest(req);
        req.getSession(true);
        ISessionManager sessionManager = SessionManager.getInstance();
        ISession session = sessionManager.getSession(req, ContextID.PROJECTEXPLORER);
        if (session == null) {
            session = sessionManager.createSession(ContextID.PROJECTEXPLORER);
            // The new session's id is also placed in a request attribute, and the cookie is scoped
            // to the context path.
            req.setAttribute(SessionManager.SESSION_COOKIE, session.getId());
            Cookie cookie = new Cookie(SessionManager.SESSION_COOKIE, session.getId());
            cookie.setPath(req.getContextPath());
            resp.addCookie(cookie);
        }
        String useCase = req.getParameter("USE_CASE");
        // A missing USE_CASE parameter, or a name with no mapping, gives 404 before any
        // authentication.
        String className = useCase == null ? null : useCases.getProperty(useCase);
        if (className == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown use case: " + useCase);
            return;
        }
        SecurityService security = ServiceManager.getInstance().getSecurityService();
        UseCaseResponse response = null;
        try {
            Object handler = Class.forName(className).newInstance();
            if (handler instanceof HttpServletBasedUseCaseHandler) {
                if (security.authenticateUser(req, resp, session)) {
                    ((HttpServletBasedUseCaseHandler) handler).handleRequest(req, resp);
                } else if (!resp.isCommitted()) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed");
                }
                return;
            }
            // With no name.xsl entry the XSL is null, and send writes the handler's output
            // unchanged.
            response = new UseCaseResponse(useCases.getProperty(useCase + ".xsl"));
            if (!security.authenticateUser(req, response, session)) {
                // An empty response means the security service wrote nothing, so 401 is sent.
                // Otherwise its page (a login form, for example) is sent.
                if (response.getHttpResponse().getContent().length == 0) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed");
                } else {
                    send(response, resp);
                }
                return;
            }
            // Any handler that is not servlet-based must be a DefaultUseCaseHandler. Any other
            // class fails the cast and ends in the 500 branch below.
            IUseCaseResponse result = ((DefaultUseCaseHandler) handler)
                    .handleRequest(new UseCaseRequest(httpRequest, session.getId(), response));
            send(result == null ? response : result, resp);
        } catch (IOException e) {
            // IOExceptions go to the container instead of the 500 page.
            throw e;
        } catch (Exception e) {
            logger.severe(CLASS_NAME, "service", "Use case " + useCase + " failed: " + e);
            if (resp.isCommitted()) {
                return;
            }
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/html;charset=UTF-8");
            // Whatever the handler already wrote becomes the 500 body. Failing that, the exception
            // message is used, which is "null" when the message is null.
            byte[] written = response == null ? new byte[0] : response.getHttpResponse().getContent();
            resp.getOutputStream().write(written.length > 0 ? written : String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
    }

    /**
     * Sends what the handler wrote, through the response's XSL when it names one and the output is XML.
     */
    private void send(IUseCaseResponse response, HttpServletResponse resp) throws Exception {
        HttpResponse httpResponse = response.getHttpResponse();
        String type = httpResponse.getContentType() == null ? "text/html" : httpResponse.getContentType();
        // For example, "text/xml" becomes "text/xml;charset=UTF-8", while "image/png" or
        // "text/html;charset=ISO-8859-1" is left alone. The type stays the handler's even when the
        // XSL turns the output into HTML.
        resp.setContentType(type.startsWith("text/") && type.indexOf("charset") < 0 ? type + ";charset=UTF-8" : type);
        String xsl = response.getXslUri();
        if (xsl == null || xsl.equals("")) {
            resp.getOutputStream().write(httpResponse.getContent());
            return;
        }
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try {
            // The XSL path is relative to docDir, and a new transformer is compiled on every call.
            TransformerFactory.newInstance().newTransformer(new StreamSource(new File(docDir + xsl)))
                    .transform(new StreamSource(new ByteArrayInputStream(httpResponse.getContent())),
                            new StreamResult(html));
        } catch (TransformerException e) {
            // what the handler wrote is not XML (a page, say): it is sent as written
            logger.debug(CLASS_NAME, "send", "Sent without " + xsl + ": " + e.getMessage());
            // Any partial output of the failed transform is discarded before the raw content is
            // copied.
            html.reset();
            html.write(httpResponse.getContent());
        }
        resp.getOutputStream().write(html.toByteArray());
    }
}
