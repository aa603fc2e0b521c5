package com.lenovo.homecloudpad.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lenovo.homecloudpad.data.HomeCloudData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A SOAP call through WSClient.sendRequest, to the address and port the app stores, against a loopback server that
 * answers from what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class WSClientSoapTest {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private HttpServer server;
    private String action;
    private int status = 200, requests;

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
        requests++;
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

    private String call() {
        // the box's address and port as the device list stores them, and the access id of the sign-in
        WSClient.setIp("127.0.0.1");
        WSClient.setPort(18080);
        HomeCloudData.setAccessId("42");
        // as FolderOperate builds it (element name with a trailing space)
        SoapObject input = new SoapObject("http://lenovo.com/hcc/filemanager", "dirAddV2 ");
        input.addProperty("filepath", "[\"/a&b\",\"/<c>\"]");
        return WSClient.sendRequest(102, "filemanager", input);
    }

    @Test
    public void responseIsTheTextTheServerAnswered() {
        assertEquals("dirAddV2:access_id=42:[\"/a&b\",\"/<c>\"]", call());
        assertEquals("http://vendor.example/hcc/filemanagerdirAddV2", action);
    }

    /** A SOAP fault is tried three times, then the call answers null. */
    @Test
    public void faultFailsTheCall() {
        status = 500;
        assertNull(call());
        assertEquals(3, requests);
    }
}
