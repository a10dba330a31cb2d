/*
 * Escapes the five XML special characters and leaves every other character as it is.
 */
package com.bravoria.wpf.util;

/**
 * XML helpers.
 */
public class XmlUtil {

    /** @return the text with the XML special characters written as entities */
    public static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        // A null argument throws NullPointerException; RTMLNode checks for null before calling.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Both quote kinds are escaped, so the result fits in either quoting; for example
                // it's a&b becomes it&apos;s a&amp;b.
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
