// Stands in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by a registry): the version constant
// and the outgoing body that WSClient sets. Only SOAP 1.1 is written.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public Object bodyOut;
}
