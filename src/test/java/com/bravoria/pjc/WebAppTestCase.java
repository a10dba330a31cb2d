/*
 * The server is held in a static field, so startWebApp builds it only for the first test class
 * that runs in a JVM. Every later class reuses the same Jetty server, the same Derby database and
 * the same base URL, and sees what earlier classes left in them. Client sends each request to base
 * with a query string and replays the cookies from earlier Set-Cookie headers; this is how the
 * session from login carries over to later calls. createUser bypasses HTTP and goes straight to
 * the membership services. Client.read turns a reply into the list of Java-serialized objects it
 * holds.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.security.SecurityServices;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.tools.ij;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;

/**
 * Starts the packaged webapp once per test run, in embedded Jetty on a free loopback port, on a fresh Derby
 * database made from the shipped SQL file; clients talk to it over HTTP as the browser or an applet would.
 */
public abstract class WebAppTestCase {

    /**
     * Servlet URL with the chosen port; it is set only once the server has started.
     */
    protected static String base;
    private static Server server;

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Later test classes land here and share the first server and database.
        if (server != null) {
            return;
        }
        File home = Files.createTempDirectory("pjc").toFile();
        // Derby reads this property when its engine boots, so it has to be set before the first
        // connection; the relative database path then resolves inside the new temp directory.
        System.setProperty("derby.system.home", home.getPath());
        Connection conn = DriverManager.getConnection("jdbc:derby:DataRepository/pjcdb;create=true;user=dba;password=sql");
        // runScript returns the number of statements that failed, so 0 means the whole SQL file
        // ran; its output goes to a discarded buffer.
        assertEquals(0, ij.runScript(conn, new FileInputStream(System.getProperty("pjc.sql")), "UTF-8",
                new ByteArrayOutputStream(), "UTF-8"));
        conn.close();
        // the reports generated earlier belong to an earlier database
        deleteTree(new File(System.getProperty("pjc.webapp"), "generated"));
        // Port 0 lets the system pick any free port on the loopback address.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext(System.getProperty("pjc.webapp"), "/projectconsole");
        // With parent-first loading, classes on the test classpath come from the parent loader, so
        // the tests and the webapp can share the same static state.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        // The real port can only be read after start, because port 0 was requested.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/projectconsole/main";
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion; a
        // failed delete is ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /**
     * Creates an active user of the PJC organization in the Everyone group, through the membership services
     * that SecurityServices holds.
     * @return the user's person id
     */
    protected static BigDecimal createUser(String login, String password) throws Exception {
        SecurityServices ss = SecurityServices.getInstance();
        User user = new User();
        user.login = login;
        user.firstName = login;
        user.lastName = "User";
        user.org = SecurityServices.PJC_ORG_NAME;
        user.password = password;
        // The key returned by createUser is used to read the stored user back before its status
        // fields are changed.
        PersonKey key = ss.getUserManager().createUser(user);
        user = ss.getUserManager().findUser(key);
        user.status = "ACTIVE";
        user.userStatus = 100;
        ss.getUserManager().updateUser(user);
        // Adding to the group needs the access control manager of the websec principal.
        ss.getAccessControlManager(ss.getWebsecCataPrincipal()).addPrincipalToGroup(ss.getPJCUserGroup().getKey(), key);
        return key.getId();
    }

    /** @return a client whose session is logged in as the user */
    protected static Client login(String user, String password) throws Exception {
        Client client = new Client();
        // The credentials travel in the query; the status must be 200, and the cookies set by this
        // reply stay in the client for its later requests.
        client.text("USE_CASE=about&USER=" + user + "&PASSWORD=" + password);
        assertEquals(200, client.status);
        return client;
    }

    /**
     * A browser or applet: it keeps the cookies of its session.
     */
    protected static class Client {

        /**
         * Status of the most recent request only.
         */
        public int status;
        /**
         * Insertion order decides the order of the Cookie header; a cookie set again under the
         * same name replaces the old value but keeps its place.
         */
        public Map cookies = new LinkedHashMap();

        public byte[] request(String query, byte[] body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
            StringBuffer cookie = new StringBuffer();
            for (Iterator i = cookies.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // Pairs are joined with "; ", giving e.g. "A=1; B=2".
                cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            }
            c.setRequestProperty("Cookie", cookie.toString());
            // A body turns the request into a POST that carries the serialized objects.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                c.getOutputStream().write(body);
            }
            // Reading the response code sends the request; cookies and body are read after it.
            status = c.getResponseCode();
            List setCookies = c.getHeaderFields().get("Set-Cookie");
            for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
                // Only the name=value part before the first ';' is kept; attributes such as Path
                // are dropped.
                String nameValue = ((String) setCookies.get(i)).split(";")[0];
                // The split is at the first '=', so a value that holds '=' keeps it whole.
                cookies.put(nameValue.substring(0, nameValue.indexOf('=')), nameValue.substring(nameValue.indexOf('=') + 1));
            }
            // For 4xx and 5xx answers getInputStream throws, so the body is read from the error
            // stream instead.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? new byte[0] : in.readAllBytes();
        }

        public String text(String query) throws Exception {
            return new String(request(query, null), "UTF-8");
        }

        /** @return the Java-serialized objects of the reply */
        public List objects(String query) throws Exception {
            return read(request(query, null));
        }

        public static List read(byte[] reply) throws Exception {
            List objects = new ArrayList();
            ByteArrayInputStream in = new ByteArrayInputStream(reply);
            ObjectInputStream objectIn = null;
            // On a ByteArrayInputStream, available is the number of bytes not yet read, so the
            // loop runs until the reply is used up.
            while (in.available() > 0) {
                // Peeks at two bytes and rewinds: 0xAC 0xED is the Java serialization stream
                // header, which starts the output of each new ObjectOutputStream in the reply.
                in.mark(2);
                boolean header = in.read() == 0xAC && in.read() == 0xED;
                in.reset();
                if (header) {
                    // A new ObjectInputStream consumes the header itself; otherwise the current
                    // stream reads the next object.
                    objectIn = new ObjectInputStream(in);
                }
                objects.add(objectIn.readObject());
            }
            return objects;
        }
    }
}
