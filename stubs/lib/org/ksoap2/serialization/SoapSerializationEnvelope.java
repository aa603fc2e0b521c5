// Stands in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by a
// registry): writes the SOAP 1.1 request from bodyOut and reads the reply's body.
package org.ksoap2.serialization;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The body element goes in a default namespace (xmlns="..."), as .NET services expect. */
    public boolean dotNet;

    private Element bodyIn;

    /**
     * The version argument is ignored and SOAP 1.1 is always written, whereas ksoap2 keeps the
     * version and writes the envelope namespace that matches it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public String toXml() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        String tag = dotNet ? body.name : "n0:" + body.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(body.namespace)).append("\">");
        for (Object[] p : body.properties) {
            sb.append('<').append(p[0]).append('>').append(escape(text(p[1]))).append("</").append(p[0]).append('>');
        }
        return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            bodyIn = firstChild(firstChild(env, "Body"), null);
        } catch (Exception e) {
            throw new IOException("bad SOAP reply: " + e, e);
        }
        if (bodyIn == null) {
            throw new IOException("SOAP reply has no body element");
        }
    }

    /** The text of the response element's first child, or null when it has none. */
    public Object getResponse() throws IOException {
        // Where ksoap2 throws a SoapFault and otherwise returns a SoapPrimitive or SoapObject,
        // this stub throws a plain IOException carrying only the faultstring text, and otherwise
        // returns a String.
        if ("Fault".equals(bodyIn.getLocalName())) {
            Element s = firstChild(bodyIn, "faultstring");
            throw new IOException("SOAP fault: " + (s == null ? "" : s.getTextContent()));
        }
        Element e = firstChild(bodyIn, null);
        return e == null ? null : e.getTextContent();
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Object value) {
        if (value instanceof Byte[]) {
            Byte[] b = (Byte[]) value;
            byte[] bytes = new byte[b.length];
            for (int i = 0; i < b.length; i++) {
                bytes[i] = b[i];
            }
            return Base64.encode(bytes, 0, bytes.length, null).toString();
        }
        return String.valueOf(value);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
