/*
 * Fixed text commands and port numbers for a remote-mouse protocol; NetWorkControler turns these
 * strings into bytes and sends each one as a UDP datagram.
 */
package com.lenovo.homecloudpad.controller;

public class MouseCommand{	
	public static final String IP = "connectIp";
	public static final String DEVICE_NAME = "device_name";
	public static final int TCP_PORT = 1978;
	public static final int UDP_PORT = 1980;
	/**
	 * The "lengthm" and "x y" placeholders are filled in at send time, so a move of 16 and -4
	 * becomes "mos  7m 16 -4".
	 */
	public static final String MOUSE_MOVE = "mos  lengthm x y";
	public static final String MOUSE_LEFT_DOWN = "mos  5R l d";
	public static final String MOUSE_LEFT_UP = "mos  5R l u";
	public static final String MOUSE_MIDDLE_DOWN = "mos  5R m d";
	public static final String MOUSE_MIDDLE_UP = "mos  5R m u";
	public static final String MOUSE_RIGHT_DOWN = "mos  5R r d";
	public static final String MOUSE_RIGHT_UP = "mos  5R r u";
	public static final String MOUSE_WHEEL_UP = "mos  3w 1";
	public static final String MOUSE_WHEEL_DOWN = "mos  3w 0";
	public static final String MOUSE_CLICK = "mos  1c";	
}
