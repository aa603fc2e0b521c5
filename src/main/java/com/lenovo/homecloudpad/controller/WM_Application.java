/*
 * Process-wide singleton that holds the TCP socket, the UDP client and a few flags shared across
 * the controller; NetWorkControler takes its UdpClientSocket from here.
 */
package com.lenovo.homecloudpad.controller;

import android.os.Handler;

import java.net.Socket;

public class WM_Application {
	
	private static WM_Application mIntance = null;
	private Socket socket;
	private UdpClientSocket udpSocket;
	private boolean ispopskb = false;
	private int initialCount = 0;
	private Handler mHandler;

	public UdpClientSocket getUdpSocket() {
		return udpSocket;
	}

	public void setUdpSocket(UdpClientSocket udpSocket) {
		this.udpSocket = udpSocket;
	}

	/**
	 * Creates the single instance lazily; the method is synchronized so two threads calling it for
	 * the first time cannot each build one.
	 */
	public static synchronized WM_Application getInstance() {
		if (mIntance == null) {
			mIntance = new WM_Application();
		}
		return mIntance;
	}
	
	public int getInitialCount() {
		return initialCount;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	public void setInitialCount(int initialCount) {
		this.initialCount = initialCount;
	}
	
	public boolean isIspopskb() {
		return ispopskb;
	}

	public void setIspopskb(boolean ispopskb) {
		this.ispopskb = ispopskb;
	}
		
	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	/**
	 * Any previous TCP socket is closed first, with close errors ignored. If the new connection
	 * then fails, the method returns false and the field still holds the old, now closed, socket.
	 */
	public boolean connect(String host, int port) {
		boolean result = false;
		try {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			setSocket(new Socket(host, port));
			if (socket.isConnected()) {			
				result = true;
			}else {
				result =  false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * A UdpClientSocket is created only when none exists, so repeated calls reuse it; a
	 * construction error is logged and leaves the field null.
	 */
	public void InitUdpSocket(String host, int port){
		try {
			if(udpSocket == null){
				udpSocket = new UdpClientSocket();			
			}
			setUdpSocket(udpSocket);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nulling the field lets a later InitUdpSocket build a fresh socket.
	 */
	public void udpClose(){
		if(udpSocket != null){
			udpSocket.close();
			udpSocket = null;
		}
	}
	
}
