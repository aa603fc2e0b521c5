package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Receives the requests addressed to a registered service.
 */
public interface ISFGeneralRequestListener {
	void onRequestSendTo(String from, String to, String clientName, String body) throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISFGeneralRequestListener {
	}
}
