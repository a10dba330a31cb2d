/*
 * Stand-in for the SoDA Report Server client, which cannot be had here: a plain stand-in for the renderer. For
 * each page request it writes a plain HTML report page (naming the data source, the template and the report)
 * where the caller polls, and reports the request complete. See README.md.
 */
package com.bravoria.reportserver.client.rmi;

import com.bravoria.reportserver.core.RSResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Hashtable;

public class RSClient {

    /** the page requests not yet rendered, by request id: data source, template path, report name */
    private static Hashtable requests = new Hashtable();

    /** @throws Exception when the report server's host is unknown */
    public RSClient(String host, int port) throws Exception {
        InetAddress.getByName(host);
    }

    public void reInitialize() {
    }

    public void refreshPage(String dataSource, String requestId, String templatePath, String reportName, String user,
            String password) {
        processPage(dataSource, requestId, templatePath, reportName, user, password);
    }

    public void processPage(String dataSource, String requestId, String templatePath, String reportName, String user,
            String password) {
        requests.put(requestId, new String[] {dataSource, templatePath, reportName});
    }

    /**
     * Renders the request into outputDir: the report page, or, when its template does not exist, the error page
     * reportName + "ERR.htm".
     */
    public RSResponse getStatus(String outputDir, String requestId) throws Exception {
        String[] request = (String[]) requests.remove(requestId);
        if (request != null) {
            boolean found = new File(request[1]).exists();
            Writer out = new OutputStreamWriter(new FileOutputStream(outputDir + request[2] + (found ? "" : "ERR")
                    + ".htm"), "UTF-8");
            out.write("<html><head><title>" + request[2] + "</title><script src=\"" + request[2]
                    + ".js\"></script></head><body>\n<h1>Report " + request[2] + "</h1>\n<p>Data source: " + request[0]
                    + "</p>\n<p>Template: " + request[1] + (found ? "" : " (not found)") + "</p>\n</body></html>\n");
            out.close();
        }
        return new RSResponse(true, null);
    }

    /** @return the status of an ancestor request: complete, naming no ancestors */
    public RSResponse getStatus(String requestId) {
        return new RSResponse(true, null);
    }

    public void getAncestor(String artifactID, String requestId, String user, String password) {
    }
}
