package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.RemoteException;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;

/**
 * Told when a peer device or one of its services comes and goes.
 */
public interface ISFDeviceListener {
	void onDeviceUpdate(SFDeviceInfo device) throws RemoteException;

	void onDeviceSelfUpdate(SFDeviceInfo device) throws RemoteException;

	void onDeviceOnline(SFDeviceInfo device, String connType) throws RemoteException;

	void onDeviceOffline(SFDeviceInfo device, String connType) throws RemoteException;

	String getKey() throws RemoteException;

	void onServiceOn(String deviceId, SFServiceInfo service) throws RemoteException;

	void onServiceOff(String deviceId, SFServiceInfo service) throws RemoteException;

	/** Service and callers share one process, so the callback is a local Binder. */
	public static abstract class Stub extends Binder implements ISFDeviceListener {
	}
}
