/*
 * Keeps one process-wide runtime that creates a MeplusApplication for each registered app. Each
 * app gets the same readiness listener and the connection-limitation mask accumulated so far. That
 * shared listener relays each readiness callback to the listeners added through
 * registerServiceListener, with the list guarded by listenersLock.
 */
package com.lenovo.meplus.deviceservice;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class MeplusRuntime 
{
	private static final String TAG = "MeplusRuntime1";	
	public enum MeplusEntityStatus
	{
		OFFLINE,
		ONLINE,
		BUSY,
		LEAVE
	}
	
	private static MeplusRuntime	instance ;

	/**
	 * Bit mask of disabled channels (1 WAN, 2 LAN, 4 cable); registerApp copies the current value
	 * into each new application, so setAppLimitation only affects apps registered after it runs.
	 */
	private int 					meplusConnectLimitation = 0;
	private Vector<IMeplusServiceReadyListener>  listeners = new Vector<IMeplusServiceReadyListener>();
	private Object	listenersLock = new Object();
	
	private static final int   		WAN_MASK = 0x1;
	private static final int   		LAN_MASK = 0x2;
	private static final int   		CABLE_MASK = 0x4;
	
	
	private MeplusRuntime()
	{
		
	}
	
	public static synchronized MeplusRuntime getInstance()
	{
		if (instance == null)
		{
			instance = new MeplusRuntime();
		}
		return instance;
	}
	
	private IMeplusServiceReadyListener	mServiceReadyListener = new IMeplusServiceReadyListener ()
	{
		public void onDeviceDiscoveryServiceReady()
		{
			Log.d(TAG, "onDeviceDiscoveryServiceReady");
			// Discovery readiness is delivered while the lock is held, and then the list is
			// emptied. Registered listeners therefore hear this event once and miss later
			// security, web-server and sync events unless they register again.
			synchronized (listenersLock) {
				for (IMeplusServiceReadyListener l : listeners)
				{
					l.onDeviceDiscoveryServiceReady();
				}
				listeners.clear();
			}

		}
		
		public void onSecurityServiceReady()
		{
			Log.d(TAG, "onSecurityServiceReady");
			// The other events loop over a copy taken under the lock, so listeners added or
			// removed during a callback do not disturb the loop.
			for (IMeplusServiceReadyListener l : listenersSnapshot())
			{
				l.onSecurityServiceReady();
			}
		}

		public void onWebServerServiceReady()
		{
			Log.d(TAG, "onWebServerServiceReady, size = " + listeners.size());
			for (IMeplusServiceReadyListener l : listenersSnapshot())
			{
				Log.d(TAG, "caller " + l.toString());
				l.onWebServerServiceReady();
			}
		}
		
		public void onSyncServiceReady() 
		{
			Log.d(TAG, "onSyncServiceReady");
			for (IMeplusServiceReadyListener l : listenersSnapshot())
			{
				l.onSyncServiceReady();
			}
		}		
	};
	
	public IMeplus registerApp(Context context, String m_AppId, 
								String m_AppSignature,
								String m_AppName)
	{
		return	new MeplusApplication(context, m_AppId, m_AppSignature, m_AppName, meplusConnectLimitation, mServiceReadyListener);
	}

	public interface IMeplusServiceReadyListener
	{
		public void onDeviceDiscoveryServiceReady();		
		public void onSecurityServiceReady();
		public void onWebServerServiceReady();
		public void onSyncServiceReady();
	}
	
	private IMeplusServiceReadyListener[] listenersSnapshot()
	{
		synchronized (listenersLock) {
			return listeners.toArray(new IMeplusServiceReadyListener[0]);
		}
	}
	
	public void registerServiceListener(IMeplusServiceReadyListener listener)
	{
		synchronized (listenersLock) {
			listeners.addElement(listener);
		}
	}
	
	public void unregisterServiceListener(IMeplusServiceReadyListener listener)
	{
		synchronized (listenersLock) {
			listeners.removeElement(listener);
		}
	}
	
	/**
	 * Example: lan false, wan true, cable false sets 0x2 and 0x4, giving 6; passing true later
	 * never clears a bit already set.
	 */
	public void setAppLimitation(boolean lanActiveFlag, boolean wanActiveFlag, boolean cableActiveFlag)
	{

		/** if flag is false, set corresponding bit to ONE.
		 *  bit equals to  ONE, it is disable.
		 */
		if (!lanActiveFlag)
			meplusConnectLimitation |= LAN_MASK;
		
		if (!wanActiveFlag)
			meplusConnectLimitation |= WAN_MASK;

		if (!cableActiveFlag)
			meplusConnectLimitation |= CABLE_MASK;
	}

}
