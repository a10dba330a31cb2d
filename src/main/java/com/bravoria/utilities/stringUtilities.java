/*
 * Fills text templates by putting parameter values in place of marked keys, and replaces literal
 * substrings. Both scans walk the template left to right with indexOf and copy the text between
 * matches into a buffer. If nothing matches, they return the original string. The table overload
 * turns its entries into name/value pairs and passes them to the array overload.
 */
package com.bravoria.utilities;

import com.bravoria.dataTypes.nv_type;

import java.util.Enumeration;
import java.util.Hashtable;

public class stringUtilities {
    /**
     * Replaces each key enclosed by keyMarker and endMarker with the values of all
     * parameters whose name matches the key, joined by ", ".
     */
    public static String fillTemplate(String template, nv_type[] parameterArray, String keyMarker, String endMarker) {
	StringBuffer filledTemplate = new StringBuffer("");
	int oldIndex = 0, keyIndex = template.indexOf(keyMarker);
	final int keyMarkerLen = keyMarker.length();
	final int endMarkerLen = endMarker.length();

	boolean firstTime = true;
	int valueCount = 0;
	String key = "";
	int lastKeyLength = 0;
	int len = parameterArray.length;

	boolean started = false;
	while (keyIndex != -1) {
	    started = true;
	    // Each keyMarker must have an endMarker after it, or indexOf returns -1 and substring
	    // throws.
	    key = template.substring(keyIndex + keyMarkerLen, template.indexOf(endMarker, (keyIndex + keyMarkerLen)));
	    if (firstTime) {
		filledTemplate.append(template.substring(0, keyIndex));
		firstTime = false;
	    } else {
		// The previous key ended at oldIndex plus its length plus the end marker, so only the
		// literal text between keys is copied.
		filledTemplate.append(template.substring(oldIndex + lastKeyLength + endMarkerLen, keyIndex));
	    }

	    // Names are trimmed and compared ignoring case. A key with no match is dropped, and two
	    // "x" entries "a" and "b" give "a, b".
	    for (int i = 0; i < len; i++) {
		if (key.equalsIgnoreCase(parameterArray[i].name.trim())) {
		    if (valueCount == 0) {
			filledTemplate.append(parameterArray[i].value);
			valueCount = 1;
		    } else {
			filledTemplate.append(", ");
			filledTemplate.append(parameterArray[i].value);
		    }
		}
	    }
	    valueCount = 0;// re-initalize back to zero.

	    oldIndex = keyIndex + keyMarkerLen;
	    keyIndex = template.indexOf(keyMarker, oldIndex);
	    lastKeyLength = key.length();
	}
	if (started) {
	    // With "Hi {name}!", "{" and "}", oldIndex is 4 and the key length is 4, so the tail
	    // starts at 9 and copies "!".
	    filledTemplate.append(template.substring(oldIndex + lastKeyLength + endMarkerLen));
	    return filledTemplate.toString();
	} else
	    return template;
    }

    /**
     * Replaces each key enclosed by keyMarker and endMarker with its value in the table.
     */
    public static String fillTemplate(String template, Hashtable values, String keyMarker, String endMarker) {
	nv_type[] parameterArray = new nv_type[values.size()];
	int i = 0;
	for (Enumeration keys = values.keys(); keys.hasMoreElements(); i++) {
	    String key = (String) keys.nextElement();
	    // Keys and values must be Strings, or the casts throw ClassCastException.
	    parameterArray[i] = new nv_type(key, (String) values.get(key));
	}
	return fillTemplate(template, parameterArray, keyMarker, endMarker);
    }

    public static String replace(String template, String oldString, String newString) {
	StringBuffer filledTemplate = new StringBuffer("");
	int oldIndex = 0, keyIndex = template.indexOf(oldString);
	final int keyMarkerLen = oldString.length();

	boolean started = false;
	while (keyIndex != -1) {
	    started = true;
	    filledTemplate.append(template.substring(oldIndex, keyIndex));
	    filledTemplate.append(newString);

	    // The search resumes past each match, so matches never overlap and inserted text is not
	    // rescanned.
	    oldIndex = keyIndex + keyMarkerLen;
	    keyIndex = template.indexOf(oldString, oldIndex);
	}
	if (started) {
	    filledTemplate.append(template.substring(oldIndex));
	    return filledTemplate.toString();
	} else
	    return template;
    }

}
