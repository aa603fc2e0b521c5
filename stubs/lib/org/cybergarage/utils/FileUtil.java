// Stands in for org.cybergarage.utils.FileUtil of the vendor's CyberLink-based media proxy library (not served
// by a registry): the address of the local HTTP proxy that serves the box's files at /smb=<path>.
// Nothing in the app starts that proxy; the fields are read where a media file is opened. The box stand-in
// (stubs/hosts/box/Transfer.java) serves /smb= on its HTTP port in the proxy's place.
package org.cybergarage.utils;

public class FileUtil {

    public static String ip = "127.0.0.1";
    public static int port = 80;
}
