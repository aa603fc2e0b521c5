// Stands in for ksoap2-android's org.ksoap2.transport.HttpsTransportSE (not served by a registry): the same
// call over https://host:port/file, with the platform's default SSL settings.
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
