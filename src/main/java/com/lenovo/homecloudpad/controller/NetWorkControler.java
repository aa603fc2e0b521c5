/*
 * Turns touchpad gestures and typed text into the MouseCommand strings and sends each one as a
 * single UDP datagram to the host given at construction. The constructor takes the shared
 * UdpClientSocket from the WM_Application singleton, so WM_Application.InitUdpSocket has to run
 * first. Movement is scaled by a sensitivity value that is read again from shared preferences
 * before each move. connect opens a TCP socket, but every send method shown here goes through
 * sendCommand and UDP.
 */
package com.lenovo.homecloudpad.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class NetWorkControler {
	private Socket socket;
	private OutputStream outputStream;
	private Context mContext;
	/**
	 * Pointer sensitivity in percent, added on top of 100%; 60 is also the fallback when the
	 * preference is missing.
	 */
	private int cur_progress = 60;
	private int cur_scroll = 60; 
	private UdpClientSocket udpSocket;
	private String ip;
	public UdpClientSocket getUdpSocket() {
		return udpSocket;
	}

	public void setUdpSocket(UdpClientSocket udpSocket) {
		this.udpSocket = udpSocket;
	}
	
	public NetWorkControler(Context context,String ip) {
		mContext = context;
		WM_Application app = WM_Application.getInstance();
		setUdpSocket(app.getUdpSocket());
		this.ip = ip;
		refreshConfig();
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	/**
	 * Socket(host, port) connects while it is being constructed, so an unreachable host or a
	 * refused port shows up as an exception and is reported as false instead of being thrown.
	 */
	public boolean connect(String host, int port) {
		boolean result = false;
		try {
			setSocket(new Socket(host, port));
			if (socket.isConnected()) {			
				setOutputStream(socket.getOutputStream());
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
	 * Runs before every move, so a sensitivity change saved elsewhere affects the next movement
	 * without recreating this object.
	 */
	public void refreshConfig() {
    	SharedPreferences myPrefs = mContext.getSharedPreferences("com.neusoft.wifimouse", Context.MODE_PRIVATE);
        cur_progress = myPrefs.getInt("progress", 60);
        cur_scroll = myPrefs.getInt("scroll", 60);
	}
	
    public void send_mouse_mv(int cur_x, int cur_y) {
    	// When both deltas are zero nothing is sent, so idle touch events cost no datagram.
    	if ((cur_x != 0) || (cur_y != 0)) {
        	refreshConfig();
            int dx = (int)(1.0f * cur_x);
            int dy = (int)(1.0f * cur_y);
            // Scales by (progress + 100) / 100 in integer arithmetic, multiplying first: at
            // progress 60 a delta of 10 becomes 1600/100 = 16, and -3 becomes -480/100 = -4
            // because integer division truncates toward zero.
            int cur_adapt_x = dx * (cur_progress + 100)/100;
            int cur_adapt_y = dy * (cur_progress + 100)/100;
            String move_string = String.valueOf(cur_adapt_x) + " " + String.valueOf(cur_adapt_y);
        	String mouse_info = MouseCommand.MOUSE_MOVE;
        	// length of the "m x y" payload precedes it
        	mouse_info = mouse_info.replace("lengthm", ("m " + move_string).length() + "m");
        	mouse_info = mouse_info.replace("x y", move_string);
        	byte[] userInfo = null;
        	userInfo = mouse_info.getBytes();
            Log.i("send_mouse_mv", "x="+cur_x);
            Log.i("send_mouse_mv", "cur_progress= "+cur_progress);
        	sendCommand(userInfo);  	
    	}
	}
    /**
     * Builds the same scaled move payload as send_mouse_mv and sends it through the same
     * sendCommand path.
     */
    public void udp_send_mouse_mv(int cur_x, int cur_y) {
    	if ((cur_x != 0) || (cur_y != 0)) {
        	refreshConfig();
        	int dx = (int)(1.0f * cur_x);
        	int dy = (int)(1.0f * cur_y);
        	int cur_adapt_x = dx * (cur_progress + 100)/100;
        	int cur_adapt_y = dy * (cur_progress + 100)/100;
        	String move_string = String.valueOf(cur_adapt_x) + " " + String.valueOf(cur_adapt_y);         	
        	String mouse_info = MouseCommand.MOUSE_MOVE;
        	mouse_info = mouse_info.replace("lengthm", ("m " + move_string).length() + "m");
        	mouse_info = mouse_info.replace("x y", move_string);
        	byte[] userInfo = null;
        	userInfo = mouse_info.getBytes();
            Log.i("send_mouse_mv", "cur_progress= "+cur_progress);
        	sendCommand(userInfo);  	
    	}
	}
    public void send_mouse_click() {
    	String mouse_info = MouseCommand.MOUSE_CLICK;
    	byte[] userInfo = null;
    	userInfo = mouse_info.getBytes();
    	sendCommand(userInfo);
	}
    public void send_mouse_wheel_up() {
    	String mouse_info = MouseCommand.MOUSE_WHEEL_UP;
    	byte[] userInfo = null;
    	userInfo = mouse_info.getBytes();
    	sendCommand(userInfo);
	}
    public void send_mouse_wheel_down(int cur_y) {
    	String mouse_info = MouseCommand.MOUSE_WHEEL_DOWN;
    	byte[] userInfo = null;
    	userInfo = mouse_info.getBytes();
    	sendCommand(userInfo);
	}
	 public void send_mouse_right_click() {
	 	String mouse_info1 = MouseCommand.MOUSE_RIGHT_DOWN;
	 	String mouse_info2 = MouseCommand.MOUSE_RIGHT_UP;
	 	byte[] userInfo1 = null;
	 	byte[] userInfo2 = null;
	 	userInfo1 = mouse_info1.getBytes();
	 	userInfo2 = mouse_info2.getBytes();
    	// The down command has to go before the up command so the receiver sees a complete
    	// right-button press and release.
    	sendCommand(userInfo1);
    	sendCommand(userInfo2);
	 }
	 
	 public void send_key_strings(String text) {
	 
		// The trailing newline is part of the command, and the text is encoded as UTF-8 so
		// non-ASCII input survives.
		StringBuilder command = new StringBuilder("utf8 ");
		command.append(text);
		command.append("\n");
		
		try {
			byte[] b = command.toString().getBytes("UTF8");
			sendCommand(b);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	 
	 public void send_key(String key) {
	     StringBuilder command = new StringBuilder("key  ");
	     // The count prefix is key.length(), which counts UTF-16 chars rather than encoded bytes;
	     // the key "a" produces "key  1a".
	     command.append(key.length());
	     command.append(key);
	     try {
	    	byte[] b = command.toString().getBytes("UTF8");
	    	sendCommand(b);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	     Log.i("send key", key);
	     return;
	 }
	 
	 public void send_mouse_leftdown() {
		 try {
			String mouse_info = MouseCommand.MOUSE_LEFT_DOWN;
		 	byte[] userInfo = null;
		 	userInfo = mouse_info.getBytes();
		 	sendCommand(userInfo);
		 }catch(Exception e) {
			 e.printStackTrace();	 
    	} 
	 }
	 
	public void send_mouse_leftup() {
		 try {
			String mouse_info = MouseCommand.MOUSE_LEFT_UP;
		 	byte[] userInfo = null;
		 	userInfo = mouse_info.getBytes();
		 	sendCommand(userInfo);
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Every command goes to ip on UDP_PORT through the shared socket. An IOException is only
	 * logged, so callers never learn that a datagram failed. A null udpSocket throws a
	 * NullPointerException, which this catch does not handle.
	 */
	public void sendCommand(byte[] command){
		try {
			udpSocket.send(ip, MouseCommand.UDP_PORT, command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the socket held by WM_Application and drops the local reference as well, so
	 * sendCommand needs a new socket supplied through setUdpSocket before it can send again.
	 */
	public void udpClose(){
		WM_Application app = WM_Application.getInstance();
		app.udpClose();
		if(udpSocket != null){
			udpSocket.close();
			udpSocket = null;
		}
	}
}
