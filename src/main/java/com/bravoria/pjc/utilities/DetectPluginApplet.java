package com.bravoria.pjc.utilities;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Applet that can be used to browse for JSObjects whenever
 * we need to access the client-side javaScript functionalities.
 * 
 *
 */
public class DetectPluginApplet extends Applet {

	public JSObject jsWindow;

/**
 * Constructor for DetectPluginApplet.
 */
public DetectPluginApplet() {
	super();
}


/*****
 * Initialization method of the applet.
 */
public void init() {

	// If init fails, jsWindow stays null and start does nothing.
	try {
		// get the JSObject of Window in the browser. 
		jsWindow = JSObject.getWindow(this);
	
		if (jsWindow == null) {
			System.out.println("jsWindow is null");
		} else {
			System.out.println("jsWindow Object retrieved: " + jsWindow);
		} 

			
	} catch(Exception e) {
		System.out.println("Applet INIT Failed:"+e.getMessage());
		e.printStackTrace(System.out);
	}
}

/**
 * Calls the page's onAppletStarted function with the Java version string. Any failure, such as a
 * missing function, is printed and never thrown.
 */
public void start() {
    try
    {
        // Check if we have the jsWindow retrieved, then call the javascript method 'onAppletStarted'
        // and pass the value of the java version.
        if(jsWindow != null)
        {
            Object []args = new Object[1];
            args[0] = new String(getJavaVersion());
            jsWindow.call("onAppletStarted",args);
            System.out.println ("OnAppletStarted called");
        }
    }
    catch(Exception e)
    {
        System.out.println("Applet INIT Failed:"+e.getMessage());
        e.printStackTrace(System.out);
    }
}

 /**
  * Reading a system property can throw SecurityException under a restricted policy. In that case
  * an empty string is returned.
  */
 public String getJavaVersion(){
    try {
        return System.getProperty("java.version");
    }catch(Exception e){
       System.out.println("Error! in reading the system property" +e);
     return "";
    }
}
}
