package com.lenovo.homecloudpad.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SOAP call as WSClient.sendRequest makes it (WSClient itself waits on HomeCloudData, which is not in the
 * build yet), against a loopback server that answers from what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class WSClientSoapTest {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private HttpServer server;
    private String action;
    private int status = 200;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/wsc/", this::answer);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Answers "<method>:<access_id>:<filepath>" from the request, or a fault with status 500. */
    private void answer(HttpExchange ex) throws IOException {
        action = ex.getRequestHeaders().getFirst("SOAPAction");
        String reply;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = (Element) body.getElementsByTagName("*").item(0);
            String value = call.getElementsByTagNameNS(call.getNamespaceURI(), "filepath").item(0).getTextContent();
            String text = call.getLocalName().trim() + ":" + ex.getRequestURI().getQuery() + ":" + value;
            reply = status == 200
                    ? "<r:" + call.getLocalName().trim() + "Response xmlns:r='" + call.getNamespaceURI() + "'><return>"
                            + text.replace("&", "&amp;").replace("<", "&lt;") + "</return></r:" + call.getLocalName().trim() + "Response>"
                    : "<e:Fault><faultcode>e:Server</faultcode><faultstring>busy</faultstring></e:Fault>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] b = ("<e:Envelope xmlns:e='" + ENV + "'><e:Body>" + reply + "</e:Body></e:Envelope>").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private SoapSerializationEnvelope call() throws IOException {
        // as FolderOperate builds it (element name with a trailing space) and WSClient sends it
        SoapObject input = new SoapObject("http://lenovo.com/hcc/filemanager", "dirAddV2 ");
        input.addProperty("filepath", "[\"/a&b\",\"/<c>\"]");
        SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        env.bodyOut = input;
        env.dotNet = true;
        new HttpTransportSE(String.format("http://127.0.0.1:18080/wsc/%1$s.php?access_id=42", "filemanager"), 60000)
                .call("http://vendor.example/hcc/filemanager" + HttpMethod.getMethod(102), env);
        return env;
    }

    @Test
    public void responseIsTheTextTheServerAnswered() throws IOException {
        assertEquals("dirAddV2:access_id=42:[\"/a&b\",\"/<c>\"]", call().getResponse().toString());
        assertEquals("http://vendor.example/hcc/filemanagerdirAddV2", action);
    }

    @Test
    public void faultFailsTheCall() throws IOException {
        status = 500;
        SoapSerializationEnvelope env = call();
        try {
            env.getResponse();
            fail("a SOAP fault must fail the try");
        } catch (IOException expected) {
            assertEquals("SOAP fault: busy", expected.getMessage());
        }
    }
}
