package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Told when switching discovery over mobile data on or off has finished.
 */
public interface ISF3GCtrlListener {
	void onChangeComplete() throws RemoteException;

	String getKey() throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISF3GCtrlListener {
	}
}
