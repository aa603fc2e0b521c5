/*
 * Shared contract for P2P task runnables: numeric error codes paired with reason strings, which
 * tasks record in the P2PMessage before a terminate message is sent, plus enums for task, server
 * and reconnect state. prepareClose lets another thread stop a running task.
 */
package com.lenovo.androidp2p.handler;

public abstract interface P2PTaskRunnable extends Runnable {
	public static final String ERROR_REASON_FAILED = "failed";
	public static final String ERROR_REASON_SUCCESS = "success";
	public static final String ERROR_REASON_USER_CANCLE = "user cancle task ";

	/**
	 * Zero means success; every other code names one failure and pairs with a reason string below.
	 */
	public static final int ERROR_NUM_SUCCESS = 0;
	public static final int ERROR_NUM_READ_ERROR = 1;
	public static final int ERROR_NUM_USER_CANCLE = 2;
	public final static int ERROR_NUM_CONNECT_JETTY_FAILED = 3;
	public final static int ERROR_NUM_CONNECT_RELAY_FAILED = 4;
	public final static int ERROR_NUM_CONNECT_PROXY_FAILED = 5;
	public final static int ERROR_NUM_RELAY_SERVER_DISCONNECT = 6;

	/**
	 * These reasons start with a space because callers append them directly after the task id.
	 */
	public static final String ERROR_REASON_CONNECT_JETTY_FAILE = " connect to jetty server failed.";
	public static final String ERROR_REASON_CONNECT_RELAY_FAILE = " connect to relay server failed.";
	public static final String ERROR_REASON_CONNECT_PROXY_FAILED = " send http connect to proxy server meet error.";
	public static final String ERROR_REASON_RELAY_SERVER_DISCONNECT = " relay server interrupt socket";

	public enum WorkingState {
		STATE_INIT, STATE_PROXY, STATE_BINDING, STATE_WORKING, STATE_TERMINATE
	}

	public enum ServerType {
		TYPE_RELAY, TYPE_JETTY, Type_LOCAL
	}

	public enum ReadorWrite {
		TYPE_READ, TYPE_WRITE
	}

	public enum JettyReConnectState {
		STATE_NOT_NEEDTO_RECONNECT, STATE_NEEDTO_RECONNECT, STATE_RECONNECT_FAILED
	}

	/**
	 * Called from outside the task's own thread to make a running task stop its work.
	 */
	public abstract void prepareClose();
}
