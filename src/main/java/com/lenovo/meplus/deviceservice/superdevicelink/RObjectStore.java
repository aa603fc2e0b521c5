/*
 * Keeps three registries of remote listeners (device, XMPP and 3G control), each keyed by the
 * listener's getKey() and backed by a ConcurrentHashMap. Saving a device or XMPP listener refuses
 * a duplicate key and reports this through the returned boolean, while saving a 3G control
 * listener overwrites. clear empties all three.
 */
package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RObjectStore {

	
	private Map<String, ISFDeviceListener> deviceListeners;
	private Map<String, ISFXmppListener> xmppListeners;
	private Map<String, ISF3GCtrlListener> mobileCtrlListeners;
	
	public RObjectStore(){
		this.deviceListeners = new ConcurrentHashMap<String, ISFDeviceListener>();
		this.xmppListeners = new ConcurrentHashMap<String, ISFXmppListener>();
		this.mobileCtrlListeners = new ConcurrentHashMap<String, ISF3GCtrlListener> ();
	}

	public void clear(){
		deviceListeners.clear();
		xmppListeners.clear();
		mobileCtrlListeners.clear();
	}

	/**
	 * synchronized makes the containsKey and put pair atomic against other saves, so two callers
	 * with the same key cannot both get true.
	 */
	public synchronized boolean saveDeviceListener(ISFDeviceListener l) throws RemoteException{
		if(!deviceListeners.containsKey(l.getKey())){
			deviceListeners.put(l.getKey(), l);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Removal goes by key, so any listener stored under the same key is removed, and null comes
	 * back when none was stored.
	 */
	public ISFDeviceListener removeDeviceListener(ISFDeviceListener l) throws RemoteException{
		return deviceListeners.remove(l.getKey());
	}
	
	public synchronized boolean saveXMPPListener(ISFXmppListener l) throws RemoteException{
		if(!xmppListeners.containsKey(l.getKey())){
			xmppListeners.put(l.getKey(), l);
			return true;
		}else{
			return false;
		}
	}
	
	public ISFXmppListener removeXMPPListener(ISFXmppListener l) throws RemoteException{
		return xmppListeners.remove(l.getKey());
	}
	
	
	public void save3GCtrlListener(ISF3GCtrlListener l) throws RemoteException{
		mobileCtrlListeners.put(l.getKey(),l);
	}
	public ISF3GCtrlListener remove3GCtrlListener(ISF3GCtrlListener l) throws RemoteException{
		return mobileCtrlListeners.remove(l.getKey());
	}
	
}
