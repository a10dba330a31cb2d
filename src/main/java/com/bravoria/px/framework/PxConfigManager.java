/*
 * Builds one shared configuration on first use by SAX-parsing px-config.xml under the document
 * directory into component lists and trees, each kept per site. The manager is itself the SAX
 * handler, so its fields hold parse state: the current site, the open component with its element
 * depth, and the open tree with its template text. While a component is open, every event goes to
 * it and nothing else is recognised. A parse failure is logged, and the partly filled singleton is
 * still returned.
 */
package com.bravoria.px.framework;

import com.bravoria.logging.Logger;
import com.bravoria.wpf.WPFMain;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the explorer configuration, WEB-INF/px-config.xml: each site element holds its components and its tree.
 * A component is an element with a classname attribute (the elements inside it go to the component); the tree is
 * a tree element with a classname attribute, and its text is the tree's template.
 */
public class PxConfigManager extends DefaultHandler {

    public static final String CONFIG_FILE = "WEB-INF/px-config.xml";
    public static Logger logger = Logger.getLogger("ProjectConsole");
    public static boolean debugging = false;
    public static boolean info = true;
    private static PxConfigManager singleton;

    private Hashtable components = new Hashtable();
    private Hashtable trees = new Hashtable();
    private String site;
    private IExplorerComponent component;
    private int depth;
    private IExplorerTree tree;
    private StringBuffer template = new StringBuffer();

    /**
     * Synchronized so that concurrent first callers create and parse only once; a failed parse is
     * never retried.
     */
    public static synchronized PxConfigManager getInstance() {
        if (singleton == null) {
            singleton = new PxConfigManager();
            try {
                SAXParserFactory.newInstance().newSAXParser()
                        .parse(new File(WPFMain.getInstance().getDocDir() + CONFIG_FILE), singleton);
            } catch (Exception e) {
                logger.severe("PxConfigManager", "getInstance", "Cannot read " + CONFIG_FILE + ": " + e);
            }
        }
        return singleton;
    }

    /** @return the components of the site, empty if there are none */
    public Vector getComponentListForSite(String site) {
        Vector list = (Vector) components.get(site);
        return list == null ? new Vector() : list;
    }

    /** @return the explorer tree of the site, null if there is none */
    public IExplorerTree getTreeForSite(String site) {
        return (IExplorerTree) trees.get(site);
    }

    public void startElement(String uri, String localName, String qname, Attributes attributes) {
        // depth counts the open elements of the component, its own included, so nested elements of
        // any name, even site or tree, go to the component.
        if (component != null) {
            depth++;
            component.startElement(uri, localName, qname, attributes);
        } else if (qname.equals("site")) {
            site = attributes.getValue("name");
            // A repeated site name replaces its earlier component list with an empty one, while
            // its tree stays until another replaces it.
            components.put(site, new Vector());
        } else if (attributes.getValue("classname") != null && site != null) {
            try {
                // A class that cannot be loaded, cannot be created or has the wrong interface is
                // logged and skipped; its inner elements are then read at the outer level.
                Object instance = Class.forName(attributes.getValue("classname")).newInstance();
                if (qname.equals("tree")) {
                    tree = (IExplorerTree) instance;
                    // Text of any element nested inside a tree also goes into the template, since
                    // characters appends whenever a tree is open.
                    template.setLength(0);
                } else {
                    component = (IExplorerComponent) instance;
                    depth = 1;
                    component.startElement(uri, localName, qname, attributes);
                }
            } catch (Exception e) {
                logger.severe("PxConfigManager", "startElement", "Cannot create " + qname + ": " + e);
            }
        }
    }

    public void characters(char[] buffer, int start, int length) {
        if (component != null) {
            component.characters(buffer, start, length);
        } else if (tree != null) {
            template.append(buffer, start, length);
        }
    }

    public void endElement(String uri, String localName, String qname) {
        if (component != null) {
            component.endElement(uri, localName, qname);
            // For example, <c classname="..."><property name="a">x</property></c> takes depth from
            // 1 to 2 and back to 1, then to 0 at the end of c, when the component joins the site's
            // list.
            if (--depth == 0) {
                ((Vector) components.get(site)).add(component);
                component = null;
            }
        } else if (tree != null && qname.equals("tree")) {
            // Only the closing tree tag ends the tree; the trimmed template is set on it and it is
            // stored under the current site.
            tree.setTemplate(template.toString().trim());
            trees.put(site, tree);
            tree = null;
        }
    }
}
