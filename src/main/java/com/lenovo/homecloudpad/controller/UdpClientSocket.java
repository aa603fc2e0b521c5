package com.lenovo.homecloudpad.controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The Wi-Fi mouse's transport: one unbound datagram socket, each send is one datagram. No reply is
 * read.
 */
public class UdpClientSocket {

	private DatagramSocket mSocket;

	public UdpClientSocket() throws SocketException {
		mSocket = new DatagramSocket();
	}

	public void send(String host, int port, byte[] data) throws IOException {
		mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
	}

	public void close() {
		mSocket.close();
	}
}
