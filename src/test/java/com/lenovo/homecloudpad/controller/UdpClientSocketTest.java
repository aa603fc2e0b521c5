/*
 * Checks that UdpClientSocket.send delivers each payload as its own datagram to the given loopback
 * host and port: a receiver bound there reads two packets and expects them whole, and in send
 * order, as the two strings sent.
 */
package com.lenovo.homecloudpad.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UdpClientSocketTest {

    @Test
    public void eachSendIsOneDatagramToTheGivenHostAndPort() throws Exception {
        DatagramSocket receiver = new DatagramSocket(18110, InetAddress.getByName("127.0.0.1"));
        UdpClientSocket socket = new UdpClientSocket();
        try {
            // The 2 s timeout makes receive() throw instead of blocking forever if a datagram
            // never arrives.
            receiver.setSoTimeout(2000);
            socket.send("127.0.0.1", 18110, MouseCommand.MOUSE_CLICK.getBytes(StandardCharsets.UTF_8));
            socket.send("127.0.0.1", 18110, "key  3RTN".getBytes(StandardCharsets.UTF_8));
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            receiver.receive(packet);
            // Only getLength() bytes are decoded, since the rest of the 256-byte buffer holds no
            // payload.
            assertEquals(MouseCommand.MOUSE_CLICK, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            receiver.receive(packet);
            assertEquals("key  3RTN", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        } finally {
            socket.close();
            receiver.close();
        }
    }
}
