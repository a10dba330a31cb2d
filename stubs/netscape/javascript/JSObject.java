/*
 * Stand-in for the browser window that an applet reaches through LiveConnect (the Java plug-in's
 * netscape.javascript.JSObject, whose getWindow(Applet) JDK 17 lacks): it prints each JavaScript call it is
 * given. Its main plays the browser: it loads the applet class it names and calls init() and start().
 * Compile and run with --limit-modules java.se, so that the JDK's own jdk.jsobject module stays out. See README.md.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    /** @return the window of the page the applet is on */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Calls the page's JavaScript function: here, prints the call. */
    public Object call(String method, Object[] args) {
        System.out.println("window." + method + "(" + Arrays.toString(args) + ")");
        return null;
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.init();
        applet.start();
    }
}
