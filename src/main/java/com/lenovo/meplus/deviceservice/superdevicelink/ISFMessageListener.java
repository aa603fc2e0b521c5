package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Receives chat messages addressed to an app. getKey() names the app the listener belongs to.
 */
public interface ISFMessageListener {
	void onRecvMessage(String fromDevId, String clientName, String msg) throws RemoteException;

	String getKey() throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISFMessageListener {
	}
}
