/*
 * Writes an sdk_config.ini into the app's private files. Its [web] meplus_web points at a local
 * JDK HttpServer that records the request URI and answers with a fixed JSON body.
 * MagicAuth.getVerifyCode must then request the passport path under that base and return the body
 * unchanged.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagicAuthTest {

    @Test
    public void passportRequestGoesToTheConfiguredCloudAndReturnsItsReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OutputStream config = context.openFileOutput("sdk_config.ini", Context.MODE_PRIVATE);
        config.write("[web]\nmeplus_web=http://127.0.0.1:8088/api/v1\n".getBytes("UTF-8"));
        config.close();
        // This is a one-element array because the handler lambda can capture only effectively
        // final locals. The handler fills the slot before it sends its reply, so the slot is set
        // by the time getVerifyCode has the reply.
        final String[] asked = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().toString();
            byte[] body = "{\"result\":\"0\",\"data\":{\"randCode\":\"4711\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String reply = MagicAuth.getInstance(context).getVerifyCode("st1", "user1", "dev1");
            // The /api/v1 base comes from the config written above, and the three arguments become
            // accessToken, userID and deviceID in that order.
            assertEquals("/api/v1/passport/approvedetect?accessToken=st1&userID=user1&deviceID=dev1", asked[0]);
            assertEquals("{\"result\":\"0\",\"data\":{\"randCode\":\"4711\"}}", reply);
        } finally {
            // Stopping the server in finally frees port 8088 even when an assertion fails.
            server.stop(0);
        }
    }
}
