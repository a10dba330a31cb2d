/*
 * Wraps the JDK's URL encoder and decoder with a named charset.
 */
package com.bravoria.wpf.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding with a named character set.
 */
public class NetUtil {

    public static String encodeUrl(String s, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, charset);
    }

    public static String decodeUrl(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (Exception e) {
            return s;
        }
    }
}
