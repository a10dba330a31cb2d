/*
 * Keeps a registry of report servers as a map from name to {type, host, port}, stored in an XML
 * file under the web root. Every public method is synchronized on the class. Each call reads the
 * whole file into an insertion-ordered map, and a changing call then rewrites the whole file, so
 * callers never hold a cached copy. A missing file reads as an empty registry, so the first
 * registration creates the file. The file path comes from WPFMain, so these methods need the
 * servlet's init to have run first.
 */
package com.bravoria.pjc.agent;

import com.bravoria.pjc.exception.PjCProcessException;
import com.bravoria.wpf.WPFMain;
import com.bravoria.wpf.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registry of the report servers (agents) by name, kept in WEB-INF/agentRegistry.xml under the web root:
 * an element for each agent, &lt;AGENTREG&gt;&lt;NAME&gt;...&lt;/NAME&gt;&lt;TYPE&gt;XMLAGENT&lt;/TYPE&gt;
 * &lt;PREFIX&gt;soda_report_server&lt;/PREFIX&gt;&lt;PORT&gt;...&lt;/PORT&gt;&lt;HOSTNAME&gt;...&lt;/HOSTNAME&gt;&lt;/AGENTREG&gt;.
 */
public class AgentRegistry {

    /**
     * The path is relative to WPFMain's docDir, which ends with a separator, so the two are simply
     * concatenated.
     */
    public static final String REGISTRY_FILE = "WEB-INF/agentRegistry.xml";
    public static final String AGENT_TYPE = "XMLAGENT";
    public static final String PREFIX = "soda_report_server";

    /** @return the names of the registered agents */
    public static synchronized Enumeration entries() throws PjCProcessException {
        // The enumeration covers the map read during this call, so later changes to the file do
        // not show in it.
        return Collections.enumeration(read().keySet());
    }

    /** @return the agent's type, host and port, null if the name is not registered */
    public static synchronized String[] locate(String name) throws PjCProcessException {
        // The array order is type, host, port, as read builds it, which is not the order of the
        // tags in the file (PORT comes before HOSTNAME there).
        return (String[]) read().get(name);
    }

    /** Registers the agent, replacing an agent of the same name. @return "ok" */
    public static synchronized String register(String name, String host, String port) throws PjCProcessException {
        register0(name, host, port);
        return "ok";
    }

    public static synchronized void register0(String name, String host, String port) throws PjCProcessException {
        Map agents = read();
        // A null port is stored as "", which is written as an empty PORT element. Putting an
        // existing name replaces its value but keeps its original position in the LinkedHashMap,
        // so the file order is kept.
        agents.put(name, new String[] {AGENT_TYPE, host, port == null ? "" : port});
        write(agents);
    }

    /** @return "ok", or why the agent could not be removed */
    public static synchronized String unRegister(String name) throws PjCProcessException {
        Map agents = read();
        // An unknown name returns a message instead of throwing, and the file is left untouched.
        if (agents.remove(name) == null) {
            return "The report server " + name + " is not registered";
        }
        write(agents);
        return "ok";
    }

    private static File file() {
        return new File(WPFMain.getInstance().getDocDir() + REGISTRY_FILE);
    }

    private static Map read() throws PjCProcessException {
        Map agents = new LinkedHashMap();
        // An absent file yields an empty map rather than an error, so register on a fresh install
        // starts from nothing.
        if (!file().exists()) {
            return agents;
        }
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file())
                    .getElementsByTagName("AGENTREG");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                // Tags are searched among all descendants of the entry. A repeated NAME overwrites
                // the earlier entry's value but keeps that entry's first position, and a missing
                // NAME gives the key "".
                agents.put(text(entry, "NAME"), new String[] {text(entry, "TYPE"), text(entry, "HOSTNAME"),
                    text(entry, "PORT")});
            }
        } catch (Exception e) {
            throw new PjCProcessException("Cannot read the agent registry: " + e.getMessage());
        }
        return agents;
    }

    private static String text(Element entry, String tag) {
        NodeList nodes = entry.getElementsByTagName(tag);
        // Takes the first matching element's trimmed text, or "" when the tag is absent, so no
        // field is ever null.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static void write(Map agents) throws PjCProcessException {
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file()), "UTF-8");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AGENTREGISTRY>\n");
            for (Iterator i = agents.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String[] agent = (String[]) e.getValue();
                // The array is written out of order on purpose: agent[2] is the port and agent[1]
                // the host, matching the PORT-then-HOSTNAME tag order. PREFIX is always the
                // constant and is not read back.
                out.write("<AGENTREG><NAME>" + XmlUtil.escape((String) e.getKey()) + "</NAME><TYPE>" + agent[0]
                        + "</TYPE><PREFIX>" + PREFIX + "</PREFIX><PORT>" + XmlUtil.escape(agent[2]) + "</PORT><HOSTNAME>"
                        + XmlUtil.escape(agent[1]) + "</HOSTNAME></AGENTREG>\n");
            }
            out.write("</AGENTREGISTRY>\n");
            // Closing inside the try means a failed flush is reported as a PjCProcessException.
            // The close in finally covers the failure path, and its errors are ignored.
            out.close();
        } catch (Exception e) {
            throw new PjCProcessException("Cannot write the agent registry: " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
