/*
 * Parses a TCML XML string with SAX and builds an RTMLDocument tree from it, returning the tree as
 * RTML text through getTree. Calling process sets the options and starts the parse. startDocument
 * then resets the per-parse stacks. Each outline element opens a node, and nested context elements
 * set the icon, select action, URL or artifact ID of the innermost open node. When an outline
 * closes, the node gets its properties and final icon and is attached to its parent. endDocument
 * exports the document. An optional ITreeSecurityHandler receives the same events and supplies
 * descriptor IDs and credentials for the subclass icon hooks.
 */
package com.bravoria.pjc.utilities;

import com.bravoria.logging.Logger;
import com.bravoria.pjc.security.ITreeSecurityHandler;
import com.bravoria.px.framework.PxConfigManager;
import com.bravoria.rtml.RTMLDocument;
import com.bravoria.rtml.RTMLDocumentFactory;
import com.bravoria.rtml.RTMLNode;
import com.bravoria.rtml.RTMLNodeParent;
import com.bravoria.rtml.nodeChildren;
import com.bravoria.rtml.property;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to convert TCML tree to show on the Explorer page
 * using RTML API.
 * 
 */


public abstract class TcmlToRtmlConverterBase extends DefaultHandler {

	private String retVal;

	private ITreeSecurityHandler callOutHandler=null;

	/**
	 * Static and assigned only by process in non-standalone mode; every use sits behind an
	 * isStandalone check.
	 */
	private static Logger logger;
	private static String CLASS_NAME = "com.bravoria.pjc.utilities.TcmlToRtmlConverter";
	private static final String LOAD_ERROR = "Unable to build";

	private static final String BASE_RTML_DOC =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\t<rtml version=\"1.0\"> </rtml>";

	/**
	 * stk, nodeTypeStk and nodeURLStk each get one push when an outline opens and one pop when it
	 * closes, so their tops always describe the same innermost node; artifactIDStk is pushed per
	 * artifactID context and popped only for report nodes whose icon holds the placeholder.
	 */
	private Stack stk = null;
	private Stack nodeTypeStk = null;
	private Stack nodeURLStk = null;
	private Stack artifactIDStk = null;
	private RTMLDocument doc = null;

	/**
	 * True means the next outline opened becomes a top-level node of the document; it is cleared
	 * after adding that node and set again when the outermost outline closes.
	 */
	private boolean first = true;
	private boolean isStandalone = false;
	private boolean isPrivate = false;

	public TcmlToRtmlConverterBase() {
		super();
	}

	/**
	 * Builds a tree
	 */
	public void process(ITreeSecurityHandler extraHandler, String rtml2BTree, boolean standaloneFlag, boolean _isPrivate){
		isPrivate = _isPrivate;
		isStandalone = standaloneFlag;
		if(!isStandalone)
			logger = PxConfigManager.logger;
		callOutHandler = extraHandler;
		String name = CLASS_NAME + ":" + "TcmlToRtmlConverter";
		long start = System.currentTimeMillis();
		StringReader docStream = new StringReader(rtml2BTree);

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();

			xmlReader.setContentHandler(this);
			xmlReader.setErrorHandler(this);
			// Parsing drives the callbacks below on this object, which is also the error handler.
			xmlReader.parse(new InputSource(docStream));

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(LOAD_ERROR);
			if(!isStandalone)
			{
				if(logger.isSevereEnabled()){
					logger.severe(name,"constructor", LOAD_ERROR);
				}
			}
		}

		long stop = System.currentTimeMillis();
		if(!isStandalone)
		{
			// Elapsed time is logged in milliseconds; a start of 1200 and a stop of 1350 logs 150.
			String diff = "" + (stop-start);
			String[] list = {diff};
			logger.profile(CLASS_NAME,"constructor","Time taken to constructing explorer component (ms): {0}",list);
		}
	}

	public String getTree(){
		return retVal;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() {
		// Any exception while resetting is swallowed, and the parse then continues with whatever
		// state was set.
		try {
			doc = new RTMLDocument();
			stk = new Stack();
			nodeTypeStk = new Stack();
			nodeURLStk = new Stack();
			artifactIDStk = new Stack();
			if(callOutHandler!= null){
				callOutHandler.startDocument();
			}
			first = true;
		} catch (Exception e) {
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] buffer, int start, int length) {

	}

	/**
	 * Select and expand actions per node type; label and static nodes use the same showpage
	 * action, while portal nodes use getpage and also get the getchildren expand action.
	 */
	private static String DASHBOARD_ROOT_SELECT = "ALL.PJC.getpage.*";
	private static String DASHBOARD_ROOT_POPUPID = "";
	private static String DASHBOARD_ROOT_EXPAND = "ALL.PJC.getchildren.*";
	
	private static String LABEL_SELECT = "ALL.PJC.showpage.*";
	private static String LABEL_POPUPID = "";	
	private static String LABEL_EXPAND = "";

	private static String URL_SELECT = "ALL.PJC.showpage.*";
	private static String URL_POPUPID = "";	
	private static String URL_EXPAND = "";

	private static String SODA_SELECT = "ALL.PJC.getpage.*";
	private static String SODA_POPUPID = "";	
	private static String SODA_EXPAND = "ALL.PJC.getchildren.*";
	
	/**
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURL,
						     String localName,
						     String qname,
						     Attributes attribute)
		throws SAXException {

		// Every outline starts as a linkedfolder with no URL; context elements inside it may
		// change these before it closes.
		if (qname.equals("outline")) {
			RTMLNode node = new RTMLNode();
			node.setText(attribute.getValue("text"));

			stk.push(node);
			nodeTypeStk.push("linkedfolder");
			nodeURLStk.push("");

			if (first) {
				try {
					doc.addNode(node);
				} catch (Exception e) {
					throw new SAXException(e.getMessage());
				}

				first = false;
			}
		} else if (qname.equals("context")) {
			// Context elements apply to the innermost open outline; one outside any outline makes
			// peek throw, which ends the parse.
			RTMLNode node = (RTMLNode) stk.peek();
			if (attribute.getValue("name").equalsIgnoreCase("image")) {

				String val = attribute.getValue("value").replace('\\','/');

				if(!artifactIDStk.isEmpty()){
					// The hook receives the most recently pushed artifact ID, or null when none is
					// stored, plus credentials only when a security handler is set.
					val = ensureValidImage(val, (String)artifactIDStk.peek(), callOutHandler == null ? null : callOutHandler.getUsername(), callOutHandler == null ? null : callOutHandler.getPassword());
				}else{
					val = ensureValidImage(val, null, callOutHandler == null ? null : callOutHandler.getUsername(), callOutHandler == null ? null : callOutHandler.getPassword());
				}

			    // The same icon is used for both icon slots.
			    String[] valList = { val, val };
			    node.setIcons(valList);

			}else if(attribute.getValue("name").equalsIgnoreCase("nodetype")){

				if(attribute.getValue("value").equalsIgnoreCase("dashboard")) {
				    node.setSelect(DASHBOARD_ROOT_SELECT);

				} else if(attribute.getValue("value").equalsIgnoreCase("label")){
				    node.setSelect(LABEL_SELECT);

				} else if(attribute.getValue("value").equalsIgnoreCase("static")){
				    node.setSelect(URL_SELECT);

				} else if(attribute.getValue("value").equalsIgnoreCase("portal")){
				    node.setSelect(SODA_SELECT);
				    node.setExpand(SODA_EXPAND);
					// Replacing the top entry makes endElement treat this node as a report when it
					// chooses its icon.
					nodeTypeStk.pop();
					nodeTypeStk.push("report");
				}

			}else if(attribute.getValue("name").equalsIgnoreCase("URL")){

				String val = attribute.getValue("value").replace('\\','/');

				// Only the top entry is replaced, so if several URL contexts appear the last one
				// wins.
				nodeURLStk.pop();
				nodeURLStk.push(val);

			}else if(attribute.getValue("name").equalsIgnoreCase("artifactID")){
				artifactIDStk.push(attribute.getValue("value"));
			}
		}

		if(callOutHandler != null)
		{
			try{
				// Handler failures are ignored here, unlike in endElement, where they end the
				// parse.
				callOutHandler.startElement(namespaceURL, localName, qname, attribute);
			}catch(Exception e){
			}
		}
	}

	public static RTMLNode delNode = null;

	/**
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement(String namespaceURL,
						   String localName,
						   String qname)
		throws SAXException {

		if (qname.equals("outline")) {
			RTMLNode node = (RTMLNode) stk.pop();
			String nodetype = (String) nodeTypeStk.pop();
			String nodeURL = (String) nodeURLStk.pop();

			// call endElement on callOutHandler before calling other functions
			if(callOutHandler != null)
			{
				callOutHandler.endElement(namespaceURL, localName, qname);

				// get the current descriptor ID, it is passed to the node
				String descId = callOutHandler.getCurrentID();

				property prop = new property();
				prop.name = "descriptor_id";
				prop.value = descId;

				node.setID(descId);

				// menu property
				property prop1 = new property();
				prop1.name = "AssignNodeMenu";
                prop1.value =  "pjc.getMenuID(top.node)";

				// status property
				property prop2 = new property();
				prop2.name = "nodestatus";
				prop2.value = (isPrivate==true) ? "private":"public";

				// elementtype property
				property prop3 = new property();
				prop3.name = "elementtype";
				prop3.value = "soda";

				// nodetype property
				property prop4 = new property();
				prop4.name = "nodetype";
				prop4.value = nodetype;
				
				// The url property is added only when a URL context gave a non-empty value.
				if(nodeURL.equals("")){
					property[] props = {prop,prop1,prop2,prop3,prop4};
					node.setProperties(props);

				}else{
					// URL property - in case of static URL
					property prop5 = new property();
					prop5.name = "url";
					prop5.value = nodeURL;
					property[] props = {prop,prop1,prop2,prop3,prop4,prop5};
					node.setProperties(props);
				}
			}

			if("report".equals(nodetype))
			{
				String[] icons = node.getIcons();
				// For a report, the placeholder icon is replaced with one built from the artifact
				// ID, and that ID is popped.
				if(icons[0] != null && icons[0].indexOf("#!--!image#") > -1)
				{
					if(!artifactIDStk.isEmpty())
					{
						String icon = convertArtifactIDToImage((String)artifactIDStk.pop(), callOutHandler == null ? null : callOutHandler.getUsername(), callOutHandler == null ? null : callOutHandler.getPassword());
						icons[0] = icon;
						icons[1] = icon;
						node.setIcons(icons);
					}
				}
			}
			else if("linkedfolder".equals(nodetype))
			{
				String[] icons = node.getIcons();
				if(icons[0] != null && icons[0].indexOf("#!--!image#") > -1)
				{
					// The text before the placeholder is kept as the folder;
					// /projectconsole/pjc/Icons/#!--!image# becomes
					// /projectconsole/pjc/Icons/FileSys/FileObject.gif.
					int pos = icons[0].indexOf("#!--!image#");
					String icon = icons[0].substring(0,pos);
					icon += "FileSys/FileObject.gif";
					icons[0] = icon;
					icons[1] = icon;
					node.setIcons(icons);
				}
			}

			// Nodes are attached only when they close, so a parent receives children that already
			// have their properties and icons.
			if (!stk.isEmpty()) {
				RTMLNode parent = (RTMLNode) stk.peek();
				try {					
					parent.addNode(node);
				} catch (Exception e) {
					throw new SAXException(e.getMessage());
				}
			} else {
				first = true;
			}
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() {

		// The tree is exported before the handler's endDocument, which runs even if the export
		// fails to build text.
		retVal = extractNodesFromRTML();

		if(callOutHandler != null)
		{
			try{
				callOutHandler.endDocument();
			}catch(Exception e){
			}
		}
	}

	/**
	 * Sorts depth-first: this node's children first, then each child's own children.
	 */
	public void sortChildren(RTMLNodeParent node) {
		node.sortChildren();
		nodeChildren childs = node.getChildren();
		Iterator ior = childs.iterate();
		while (ior.hasNext()) {
			sortChildren((RTMLNodeParent) ior.next());
		}
	}
	
	private String extractNodesFromRTML() {
		RTMLDocumentFactory factory = new RTMLDocumentFactory();
		String val = factory.exportDocument(doc,"    ");
		// Keeps the text between the first '>' (plus one newline after it) and the last </rtml>;
		// for <rtml>\n<a/>\n</rtml> the result is <a/> followed by a newline.
		int pos1 = val.indexOf(">");
		//check if the next char is "\n", if so point after it
		if(val.charAt(pos1+1) == '\n')
			pos1++;
		int pos2 = val.lastIndexOf("</rtml>");
		val = val.substring(pos1+1,pos2);

		return val;
	}

	/**
	 * Subclass hooks that map an image value and an artifact ID to the icon path stored on a node.
	 */
	public abstract String ensureValidImage(String image, String artifactID, String username, String password);
	public abstract String convertArtifactIDToImage(String artifactID, String username, String password);
}
