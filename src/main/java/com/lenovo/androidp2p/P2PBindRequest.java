/*
 * Builds plain-text HTTP requests for a relay server from fixed templates, writes them to an
 * already open SocketChannel, and recognises the relay's reply. Each template marks insertion
 * points with runs of two or more question marks, which are replaced in order through a regex
 * Matcher. startConnect sends a CONNECT for the relay's ip:port, and the two bind methods send a
 * GET carrying the relay token. confirmResult tests a received buffer for the tunnel-established
 * status.
 */
package com.lenovo.androidp2p;

import com.lenovo.androidp2p.tools.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PBindRequest {
    private static final String CONNECT_PROXY = "CONNECT ?? HTTP/1.1\r\n"
            + "User-Agent: Mozilla/4.0\r\n"
            + "Connection: Keep-Alive\r\n\r\n";

    /**
     * The phone and PC bind requests differ only in path, and each has one placeholder, filled
     * with the token.
     */
    private static final String BIND_REQUEST = "GET /phoneget?relayToken=?? HTTP/1.1";

    private static final String LOCAL_REQUEST_BIND_REQUEST = "GET /pcget?relayToken=?? HTTP/1.1";

    /**
     * Write failures are only printed, so the caller gets no signal; a null channel sends nothing.
     */
    public static void startConnect(P2PMessage mJsonMessage,
            SocketChannel mRelayServer) {

        String c_url = generateConnectUrl(mJsonMessage.getRelayIP(),
                mJsonMessage.getRelayPort());
        Debug.i("\n>>>>>>>>>> ConnectUrl : \n" + c_url + "\n");
        if (mRelayServer != null) {
            try {
                mRelayServer.write(ByteBuffer.wrap(c_url.getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void startLocalRequestBind(P2PMessage mJsonMessage,
            SocketChannel mRelayServer) {
        String b_url = generateBindUrl(LOCAL_REQUEST_BIND_REQUEST,
                mJsonMessage.getRelayIP(), mJsonMessage.getRelayPort(),
                mJsonMessage.getRelayToken(), null);
        Debug.i("\n>>>>>>>>>> BindUrl : \n" + b_url + "\n");
        if (mRelayServer != null) {
            try {
                mRelayServer.write(ByteBuffer.wrap(b_url.getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void startBind(P2PMessage mJsonMessage,
            SocketChannel mRelayServer) {
        String b_url = generateBindUrl(BIND_REQUEST,
                mJsonMessage.getRelayIP(), mJsonMessage.getRelayPort(),
                mJsonMessage.getRelayToken(), null);
        Debug.i("\n>>>>>>>>>> BindUrl : \n" + b_url + "\n");
        if (mRelayServer != null) {
            try {
                mRelayServer.write(ByteBuffer.wrap(b_url.getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    

    public static boolean confirmResult(ByteBuffer buffer) {
        // Decodes the whole backing array, not just position to limit; trim strips the unused zero
        // bytes after the reply, since they count as whitespace.
        String result = new String(buffer.array()).trim();
        Debug.i("\nConfirm request result : \n" + result + "\n");

        String r_uppercase = result.toUpperCase();
        // (?s) lets .* span line breaks, so the status may sit on any line; upper-casing makes the
        // match case-insensitive.
        return Pattern.matches("(?s).*200 CONNECTION ESTABLISHED.*", r_uppercase);
    }

    public static String generateConnectUrl(String relay_ip, String relay_port) {
        StringBuffer buffer = new StringBuffer();
        Pattern pattern = Pattern.compile("\\?\\?+");
        StringBuilder builder = new StringBuilder(String.valueOf(relay_ip));
        String ip_port = builder.append(":").append(relay_port).toString();

        Matcher matcher = pattern.matcher(CONNECT_PROXY);
        if (matcher.find()) {
            matcher.appendReplacement(buffer, ip_port);
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    public static String generateBindUrl(String url, String relay_ip,
            String relay_port, String relay_token, String[] additional_element) {
        if (relay_token == null) {
            relay_token = "";
        }

        StringBuffer buffer = new StringBuffer();
        // Example: BIND_REQUEST with token abc gives GET /phoneget?relayToken=abc HTTP/1.1 plus
        // one CRLF; the lone ? after phoneget is not matched.
        Pattern pattern = Pattern.compile("\\?\\?+");
        ArrayList<String> list = new ArrayList<String>();
        list.add(relay_token);
        list.add(relay_ip);
        list.add(relay_port);

        Matcher matcher = pattern.matcher(url);

        // Values are consumed in the order token, ip, port, one per placeholder. Once find fails
        // the rest are skipped, so with the one-placeholder templates here only the token is
        // inserted.
        for (String item : list) {
            if (matcher.find()) {
                matcher.appendReplacement(buffer, item);
            }
        }
        matcher.appendTail(buffer);

        // Extra lines follow the request line, each preceded by CRLF; no blank line is added after
        // them.
        if (additional_element != null) {
            for (int index = 0; index < additional_element.length; index++) {
                buffer.append("\r\n");
                buffer.append(additional_element[index]);
            }
        }
        buffer.append("\r\n");

        return buffer.toString();
    }
}
