// Stands in for the DLNA SDK's com.pv.util.TextUtils (not served by a registry): the two helpers the app calls.
package com.pv.util;

public class TextUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String toString(Object o) {
        return String.valueOf(o);
    }
}
