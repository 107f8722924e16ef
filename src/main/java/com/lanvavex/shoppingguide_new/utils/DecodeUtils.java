package com.lanvavex.shoppingguide_new.utils;

import java.net.URLDecoder;

/**
 * The server URL-encodes (UTF-8) the values it sends; decode undoes that and returns the text
 * unchanged when it cannot be decoded.
 */
public class DecodeUtils {

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
