package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

import com.lenovo.meplus.deviceservice.TaskInfoSendTo;

/**
 * Receives the progress of a send-to task from the "cup" service.
 */
public interface ISFGeneralResponseListener {
	void onProgress(String from, TaskInfoSendTo task, String hasFinished, String totalSize, String type,
			String body) throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISFGeneralResponseListener {
	}
}
