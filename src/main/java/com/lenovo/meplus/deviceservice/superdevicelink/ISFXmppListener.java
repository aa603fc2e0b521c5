package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Told of each XMPP login status code and of a lost network.
 */
public interface ISFXmppListener {
	void onNotifyXmppStat(int errno) throws RemoteException;

	void onLoseNetwork() throws RemoteException;

	String getKey() throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISFXmppListener {
	}
}
