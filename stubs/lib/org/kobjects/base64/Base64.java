// Stands in for kobjects' org.kobjects.base64.Base64 (shipped with ksoap2, not served by a registry);
// hands on to android.util.Base64.
package org.kobjects.base64;

public class Base64 {

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    public static StringBuffer encode(byte[] data, int start, int len, StringBuffer buf) {
        if (buf == null) {
            buf = new StringBuffer();
        }
        return buf.append(android.util.Base64.encodeToString(data, start, len, android.util.Base64.NO_WRAP));
    }
}
