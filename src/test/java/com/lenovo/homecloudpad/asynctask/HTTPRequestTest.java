package com.lenovo.homecloudpad.asynctask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTPRequest against a loopback server that keeps one file and answers as the box does.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {

    /**
     * Fixed port written into the preferences; it must be free on the test machine.
     */
    private static final int PORT = 18090;
    private final byte[] content = new byte[300000];
    /**
     * Raw query strings of download requests in arrival order, letting a test check the offset and
     * size it sent.
     */
    private final List<String> queries = new ArrayList<String>();
    /**
     * Every accepted upload chunk in order; its size is the next offset the upload page accepts.
     */
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private HttpServer server;

    /**
     * Never executed; it only fills the task argument that download requests take.
     */
    private final LimitedAsyncTask<String, Float, String> task = new LimitedAsyncTask<String, Float, String>() {
        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    };

    /**
     * Splits the raw query on & and on the first = of each pair, URL-decoding values as UTF-8, so
     * filepath=Public%2Fa.bin gives Public/a.bin.
     */
    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    /**
     * The length header is set to the body's length before writing it, and close ends the
     * exchange.
     */
    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void startServer() throws IOException {
        new Random(5).nextBytes(content);
        HomeCloudPreferences.load(RuntimeEnvironment.getApplication());
        HomeCloudPreferences.setIp("127.0.0.1");
        HomeCloudPreferences.setPort(PORT);
        HomeCloudPreferences.save();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/wsc/filedownload.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getRawQuery());
                Map<String, String> q = query(exchange);
                // Public/a.bin is the one file kept; any other path gets status 404 with body
                // 9998.
                if (!"Public/a.bin".equals(q.get("filepath"))) {
                    reply(exchange, 404, "9998".getBytes());
                    return;
                }
                int offset = Integer.parseInt(q.get("offset"));
                int size = Integer.parseInt(q.get("size"));
                // Size 0 means to the end: offset 100000 with size 0 serves bytes 100000 to
                // 300000, that is 200000 bytes, with status 206 since the offset is past 0.
                int end = size == 0 ? content.length : Math.min(content.length, offset + size);
                reply(exchange, offset > 0 ? 206 : 200, Arrays.copyOfRange(content, offset, end));
            }
        });
        server.createContext("/wsc/fileupload.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange);
                // An out-of-order chunk gets 9997 with status 200 and leaves uploaded unchanged;
                // after 204800 bytes, a chunk at offset 0 is refused.
                if (Integer.parseInt(q.get("offset")) != uploaded.size()) {
                    reply(exchange, 200, "9997".getBytes());
                    return;
                }
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[8192];
                int len, received = 0;
                while ((len = in.read(buffer)) != -1) {
                    uploaded.write(buffer, 0, len);
                    received += len;
                }
                // Answers total held and bytes in this chunk, for example 300000:95200 for the
                // last chunk.
                reply(exchange, 200, (uploaded.size() + ":" + received).getBytes());
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadResumesFromTheTmpFileAndRestartsAtOffsetZero() throws IOException {
        // A .tmp holding the first 100000 bytes, as a download stopped part way leaves it.
        File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.bin.tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(content, 0, 100000);
        out.close();

        // The offset passed is the .tmp length, 100000, and the result 200000 is what this call
        // fetched; afterwards the file holds all 300000 bytes.
        HTTPRequest request = new HTTPRequest(tmp, "Public/a.bin", String.valueOf(tmp.length()), "0", "0", task, content.length);
        assertEquals("200000", request.getDownLoadResult(1));
        request.closeConnection();
        // The path's slash is sent encoded, and the query carries offset 100000 with size 0.
        assertTrue(queries.get(0).contains("filepath=Public%2Fa.bin&offset=100000&size=0&encode=0"));
        assertArrayEquals(content, Files.readAllBytes(tmp.toPath()));

        // Starting at offset 0 on the full .tmp rewrites it from the start rather than appending:
        // the file still equals content and has 300000 bytes.
        request = new HTTPRequest(tmp, "Public/a.bin", "0", "300000", "0", task, content.length);
        assertEquals("300000", request.getDownLoadResult(1));
        assertEquals(300000, request.getFileLength());
        assertArrayEquals(content, Files.readAllBytes(tmp.toPath()));

        // A path the server lacks yields the page's 9998 body as the result.
        assertEquals("9998", new HTTPRequest(tmp, "Public/gone.bin", "0", "0", "0", task, 0).getDownLoadResult(1));
    }

    @Test
    public void uploadChunksReportWhatTheBoxReceived() {
        HTTPRequest request = new HTTPRequest("Public/a.bin");
        // First chunk of 204800 bytes at offset 0, answered 204800:204800.
        assertEquals("204800:204800", request.getUpLoadRequest("0", "0", "0", Arrays.copyOf(content, 204800)));
        // A repeated offset 0 is refused with 9997, and the byte sent is not kept.
        assertEquals("9997", request.getUpLoadRequest("0", "1", "0", new byte[1]));
        // The remaining 95200 bytes at offset 204800 bring the total to 204800 + 95200 = 300000.
        assertEquals("300000:95200", request.getUpLoadRequest("204800", "1", "0",
                Arrays.copyOfRange(content, 204800, content.length)));
        request.closeConnection();
        assertArrayEquals(content, uploaded.toByteArray());
    }
}
