/*
 * Connects an app to a separately bound device-link service through the ISuperDeviceLink binder
 * interface and exposes device discovery, messaging, request and response, 3G discovery, account
 * and PC-authorization calls. The constructor starts an asynchronous bind, and onServiceConnected
 * stores the interface, replays listener groups collected before binding, sets the app limit and
 * signals readiness. Each listener group has a single remote stub registered with the service, and
 * that stub fans each callback out to a snapshot of the matching Vector of local listeners. Most
 * remote calls first check connection and idiscovery, catch RemoteException, and fall back to -1
 * or null. destroy undoes the registrations, unbinds and nulls the shared state.
 */
package com.lenovo.meplus.deviceservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.meplus.deviceservice.superdevicelink.ISF3GCtrlListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFDeviceListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFGeneralRequestListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFGeneralResponseListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFMessageListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFXmppListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISuperDeviceLink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SFDeviceProxy {	
	
	/**
	 * Prefix placed after TAG in every log message written by this class.
	 */
	private static final java.lang.String CLS=" DeviceProxy: ";
	private static final String TAG = "superdevicelink1";
	/**
	 * Identifies this app to the service: it is sent with the limitation calls and getVerifyCode,
	 * and it is the key returned by the message and 3G stubs.
	 */
	private String appId;
	/**
	 * Sent with appId to setAppsLimitation when the service connects and to clrAppsLimitation in
	 * destroy.
	 */
	private int limit;
	/**
	 * Vector methods are synchronized, but the stubs below still iterate over ArrayList copies, so
	 * a listener that registers or unregisters during dispatch does not disturb the loop.
	 */
	private Vector<IMeplus.IMessageListener> messageListeners;
	/**
	 * Null until onServiceConnected and again after destroy. Together with connection it is the
	 * gate every remote call checks first.
	 */
	private ISuperDeviceLink idiscovery = null;
	private Vector<IMeplus.IResponseListener> responseListeners;
	private Vector<IMeplus.IRequestListener> requestListeners;
	private Vector<IMeplus.IDeviceListener> deviceListeners;
	private Vector<IMeplus.IXmppListener> xmppListeners;
	private Vector<IMeplus.I3GListener> mobileCtrlListeners;
	/**
	 * Names passed to registerCupClient. Only element 0 is used when replaying at connect time and
	 * when unregistering in destroy.
	 */
	private Vector<String> cupClientNames;
	/**
	 * Called after each onServiceConnected, once the queued registrations have been replayed and
	 * the limit has been set.
	 */
	private MeplusRuntime.IMeplusServiceReadyListener serviceReadyListener;
	private Context context = null;
	
	/**
	 * Becomes true at the first XMPP status callback and is not cleared anywhere in this class.
	 * registerXmppListener reads it to report status 0 to listeners that join later.
	 */
	private boolean xmppready = false;	
	
	/**
	 * Needs a non-null context: with null, no list is created, nothing is bound, and the fields
	 * used by every other method stay unset.
	 */
	public SFDeviceProxy(Context context, String appid, int limit, MeplusRuntime.IMeplusServiceReadyListener serviceReadyListener) {
		if (context != null) {
			deviceListeners = new Vector<IMeplus.IDeviceListener>();
			xmppListeners = new Vector<IMeplus.IXmppListener>();
			responseListeners = new Vector<IMeplus.IResponseListener>();
			requestListeners = new Vector<IMeplus.IRequestListener>();
			messageListeners = new Vector<IMeplus.IMessageListener>();
			mobileCtrlListeners = new Vector<IMeplus.I3GListener>();
			cupClientNames = new Vector<String>();
			this.serviceReadyListener = serviceReadyListener;
			this.context = context;
			appId = appid;
			this.limit = limit;
			
			// The action names the service to bind. BIND_AUTO_CREATE creates the service if it is
			// not already running.
			Intent i = new Intent("com.lenovo.superdevicelink.StartSuperDeviceLinkService");		
			i.setPackage(context.getPackageName());
			// Binding is asynchronous, so idiscovery stays null until onServiceConnected. Until
			// then every call guarded by idiscovery returns its default, and listeners are only
			// queued. setPackage limits the intent to this app's own package.
			context.bindService(i, connection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Works in two phases. First, each local list that is non-empty is cleared, and its remote
	 * stub is unregistered if the binder is present. Second, the connection is torn down. Each
	 * remote failure is only logged, so one failing call does not stop the rest.
	 */
	public void destroy() {
		if (idiscovery != null) {
			try {
				idiscovery.clrAppsLimitation(appId, limit);
			} catch (RemoteException e) {				
				e.printStackTrace();
			}
		}
		if (deviceListeners.size() > 0) {
			deviceListeners.removeAllElements();
			if (idiscovery != null) {
				try {
					idiscovery.unregisterDeviceListener(remoteDeviceListener);
				} catch (RemoteException e) {					
					e.printStackTrace();
				}
			}
		}
		if (responseListeners.size() > 0) {
			responseListeners.removeAllElements();
			// Only the first recorded cup client name is unregistered, which matches the single
			// cup client that connect-time replay registers.
			if (idiscovery != null && cupClientNames.size() > 0) {
				try {
					idiscovery.unregisterCupClient(cupClientNames.get(0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// Request listeners have no remote unregister here; services registered with the service
		// are removed only through unregisterService.
		if (requestListeners.size() > 0) {
			requestListeners.removeAllElements();
		}
		if (messageListeners.size() > 0) {
			messageListeners.removeAllElements();
			if (idiscovery != null) {
				try {
					idiscovery.unregisterMessageListener(remoteMessageListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		if (xmppListeners.size() > 0) {
			xmppListeners.removeAllElements();
			if (idiscovery != null) {
				try {
					idiscovery.unregisterXmppListener(remoteXmppListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		if (mobileCtrlListeners.size() > 0) {
			mobileCtrlListeners.removeAllElements();
			if (idiscovery != null) {
				try {
					idiscovery.unregister3GCtrlListener(remote3GCtrlListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// The null check matters on a second destroy call. The first teardown set cupClientNames
		// to null while the listener Vectors still exist and are empty, so only this list needs
		// the guard.
		if (cupClientNames != null && cupClientNames.size() > 0) {
			cupClientNames.removeAllElements();
		}
		
		// Full teardown happens once, even if the service connection has not arrived yet. After
		// it, connection and idiscovery are null, so every guarded method returns its default value.
		if (connection != null && context != null) {
			// Clears the local lists again in case any were refilled between the first phase and
			// this point.
			unregisterListeners();
			cupClientNames.removeAllElements();
			// unbindService must receive the same ServiceConnection object that was bound, so the
			// field is nulled only after this call.
			context.unbindService(connection);
			connection = null;
			idiscovery = null;
			context = null;			
			remoteDeviceListener = null;
			remoteRequestListener = null;
			remoteResponseListener = null;		
			cupClientNames = null;			
			serviceReadyListener = null;
		}		
	}
	
	/**
	 * Empties the local device, response, request, message and 3G lists without making any remote
	 * call.
	 */
	private void unregisterListeners () {
		deviceListeners.removeAllElements();
		responseListeners.removeAllElements();
		requestListeners.removeAllElements();
		messageListeners.removeAllElements();
		mobileCtrlListeners.removeAllElements();
	}
	
	/**
	 * Besides being passed to bind and unbind, this field's nullness marks whether destroy has
	 * run: once it is null, every guarded method returns its default.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		
		// Leaves idiscovery and the lists as they are when the service goes away.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		// Registrations queued before binding are replayed here, in this order: xmpp, device,
		// message, cup client, 3G. The limit is then set and the ready listener is called last, so by
		// the time it runs those registrations have already been attempted.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, CLS+ "########onServiceConnected-----------------" + appId);
			// asInterface returns a local or proxy implementation of ISuperDeviceLink for the
			// binder.
			idiscovery = ISuperDeviceLink.Stub.asInterface(service);
		
			// The connection check skips the replay if destroy already nulled the connection
			// before the bind completed.
			if (idiscovery != null && connection != null) {
				// Each stub is registered only if its local list is non-empty. This mirrors the
				// register methods, which add the stub only for the first listener of a group.
				if (xmppListeners.size() > 0) {
					try {
						idiscovery.registerXmppListener(remoteXmppListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (deviceListeners.size() > 0) {
					try {
						idiscovery.registerDeviceListener(remoteDeviceListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (messageListeners.size() > 0) {
					try {
						idiscovery.registerMessageListener(remoteMessageListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				//only one cup client supported
				if (responseListeners.size() > 0 && cupClientNames.size() > 0) {
					try {
						String cupname = cupClientNames.get(0);
						idiscovery.registerCupClient(cupname, remoteResponseListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (mobileCtrlListeners.size() > 0) {
					try {
						idiscovery.register3GCtrlListener(remote3GCtrlListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				try {
					// The limit is sent on every connect, whether or not any listener was queued.
					idiscovery.setAppsLimitation(appId, limit);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (serviceReadyListener != null) {
					serviceReadyListener.onDeviceDiscoveryServiceReady();
				}
			}
		}
	};
	
	/**
	 * One stub serves every local message listener, so the service sees a single registration for
	 * this proxy no matter how many app listeners exist.
	 */
	ISFMessageListener remoteMessageListener = new ISFMessageListener.Stub() {
		
		@Override
		public void onRecvMessage(String dstDevId, String fromAppId, String msg)
				throws RemoteException {
			Log.d(TAG, CLS+ "#########onRecvMessagelistener count: " + messageListeners.size());
			for (IMeplus.IMessageListener listener : new ArrayList<IMeplus.IMessageListener>(messageListeners)) {
				// The service's three strings are forwarded, with a fixed string inserted as the
				// third argument of onReceive.
				listener.onReceive(dstDevId, fromAppId, "uselessAppId", msg);
			}		
		}
		
		@Override
		public String getKey() throws RemoteException {		
			return appId;
		}
	};
	
	/**
	 * A null listener is ignored. While bound, the stub is registered only when the list is empty,
	 * before the add. For example, with two listeners registered, the first triggers the remote
	 * call and the second is just appended. While unbound, the listener is queued for replay in
	 * onServiceConnected.
	 */
	public void registerMessageListener(IMeplus.IMessageListener listener) {
		if (listener != null) {
			if (connection != null && idiscovery != null) {
				if (messageListeners.size() == 0 ) {
					try {
						idiscovery.registerMessageListener(remoteMessageListener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				messageListeners.addElement(listener);
				Log.d(TAG, CLS+ "messageListeners count is " + messageListeners.size());
			} else {
				Log.d(TAG, CLS + "both null in message listener, connection: " + connection + "idiscovery" + idiscovery);
				messageListeners.addElement(listener);
			}
		}
	}
	
	/**
	 * The remote stub is unregistered only when the last local listener is removed and the service
	 * is bound. Removing a listener that was never added changes nothing, but still unregisters if
	 * the list is empty.
	 */
	public void unregisterMessageListener(IMeplus.IMessageListener listener) {
		if (listener != null) {
			messageListeners.removeElement(listener);
			if (messageListeners.size() == 0 &&  idiscovery != null && connection != null) {
				try {
					idiscovery.unregisterMessageListener(remoteMessageListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same first-listener rule as registerMessageListener, but with no null check, so a null
	 * listener is stored and later called during dispatch.
	 */
	public void registerDeviceListener(IMeplus.IDeviceListener listener) { 
		if (connection != null && idiscovery != null) {
			if (deviceListeners.size() == 0) {
				try {
					idiscovery.registerDeviceListener(remoteDeviceListener);					
				} catch (RemoteException e) {
					e.printStackTrace();
				} 
			}		
			deviceListeners.addElement(listener);
		} else {			
			deviceListeners.addElement(listener);			
		}	
	}
	public void unregisterDeviceListener(IMeplus.IDeviceListener listener) {
		
		// Removal happens first, so the size test sees the list after the removal; for example,
		// going from one listener to zero triggers the remote unregister.
		deviceListeners.removeElement(listener);
		if (deviceListeners.size() == 0) { 
			try {
				if (connection != null && idiscovery != null) {
					idiscovery.unregisterDeviceListener(remoteDeviceListener);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}				
	}
	
	/**
	 * The first listener registers the stub and waits for the service's status callback. A later
	 * listener has missed that callback, so if the status has already arrived it receives 0 at
	 * once.
	 */
	public void registerXmppListener(IMeplus.IXmppListener listener) {
		 if (connection != null && idiscovery != null) {
			 if(xmppListeners.size() == 0) {
				try {
					idiscovery.registerXmppListener(remoteXmppListener);
				} catch (RemoteException e) {					
					e.printStackTrace();
				}
			} else {
				if (xmppready) {
					listener.onNotifyXmppStatus(0);
				}
			}
			xmppListeners.addElement(listener);
		 } else {
			 xmppListeners.addElement(listener);
		 }
	}
	public void unregisterXmppListener(IMeplus.IXmppListener listener) {
			
		// As with the other groups, the remote stub stays registered until the last XMPP listener
		// is gone.
		xmppListeners.removeElement(listener);
		if (xmppListeners.size() == 0 && connection != null && idiscovery != null) {			
			try {
				idiscovery.unregisterXmppListener(remoteXmppListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		 	
	}
	
	/**
	 * The name is always appended, even when the call fails. Returns -1 when unbound, but the
	 * listener is still queued so the connect-time replay can register the first name. Returns 0
	 * otherwise, including when the remote call throws. Only the first response listener causes a
	 * remote registration; later names are recorded but not sent.
	 */
	public int registerCupClient(String CupClientName, IMeplus.IResponseListener listener) {
		cupClientNames.addElement(CupClientName);
		try {
			if (connection != null && idiscovery != null ) {
				if (responseListeners.size() == 0) {
						idiscovery.registerCupClient(CupClientName,	remoteResponseListener);
				} 
			} else {
				responseListeners.addElement(listener);
				return -1;
			}
			
		} catch (RemoteException e) {
			Log.e(TAG, CLS + "error in registerCupClient upperlistner");			
				e.printStackTrace();		
		}
		responseListeners.addElement(listener);
		return 0;
	}
	
	/**
	 * Returns -1 only when the remote unregister throws. The remote call uses the given name and
	 * is made only when no response listeners remain.
	 */
	public int unregisterCupClient(String CupClientName, IMeplus.IResponseListener listener) {
		
		cupClientNames.removeElement(CupClientName);
		responseListeners.removeElement(listener);
		if (responseListeners.size() == 0) {
			if (connection != null && idiscovery != null ) {
				try {
					idiscovery.unregisterCupClient(CupClientName);
				} catch (RemoteException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Works only while bound and is not queued for later. The listener is kept only when the
	 * service returns 0. Any other result, a RemoteException, or an unbound state yields -1.
	 */
	public int registerService(String servicename, String servicetype, String serviceId, boolean exportFlag, IMeplus.IRequestListener listener) {
		int res = -1;
		if (connection != null && idiscovery != null) {
			Log.d(TAG, CLS + "DeviceProxy --- service name: " + servicename);
			try {
				res = idiscovery.registerService(servicename, servicetype, serviceId, exportFlag, remoteRequestListener);
				if (res != 0) {
					return -1;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
			requestListeners.addElement(listener);		
		}
		return res;
	}
	
	/**
	 * Returns the service's result, or -1 when unbound or on failure. requestListeners is left
	 * unchanged.
	 */
	public int unregisterService(String servicename) {
		int res = -1;
		if (connection != null && idiscovery != null) {
			try {
				res = idiscovery.unregisterService(servicename);
			}catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * The limit is applied to this proxy's appId. It is sent only while bound, and 0 is returned
	 * once it is sent.
	 */
	public int changeAppsLimitation(int limit, boolean doIncrease) {
		if (connection != null && idiscovery != null) {
			try {
				idiscovery.changeAppsLimitation(appId, limit, doIncrease);
				return 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null when unbound or when the remote call fails; the getters below follow the same
	 * pattern.
	 */
	public String getSelfDeviceId() {
		String selfDevId = null;
		if (connection != null && idiscovery != null) {
			try {
				selfDevId = idiscovery.getSelfDeviceId();
			} catch (RemoteException e) { 
				e.printStackTrace();
			}
		}
		return selfDevId;
	}

	public List<String> GetDeviceIdList() {
		List<String> devIdList = null;
		if (connection != null && idiscovery != null) {
			try {
				devIdList = idiscovery.GetDeviceIdList();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return devIdList;
	}

	public List<String> GetDeviceAliasList() {
		List<String> list = null;
		if (connection != null && idiscovery != null) {
			try {
				list = idiscovery.GetDeviceAliasList();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	public String GetDeviceIpById(String FullJID) {
		String IP = null;
		if (connection != null && idiscovery != null) {
			try {
				IP = idiscovery.GetDeviceIpById(FullJID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return IP;
	}

	public String GetDevicePortById(String FullJID) {
		String port = null;
		if (connection != null && idiscovery != null) {
			try {
				port = idiscovery.GetDevicePortById(FullJID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return port;
	}
	
	/**
	 * The service's SFDeviceInfo is converted to a MeplusDevice. The result is null when unbound,
	 * when the device is unknown, or on a remote failure.
	 */
	public MeplusDevice GetDeviceInfoById(String deviceId) {
		SFDeviceInfo sfInfo = null;
		if (connection != null && idiscovery != null) {
			try {
				sfInfo = idiscovery.GetDeviceInfoById(deviceId);
				if (sfInfo != null) {
					return sfInfo.createMeplusDevice();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * An empty remote list yields null rather than an empty list. Otherwise each SFDeviceInfo is
	 * converted in order, so the output index matches the service's order.
	 */
	public List<MeplusDevice> GetDeviceInfoList() {
		List<MeplusDevice> meplusDevList = null;
		if (connection != null && idiscovery != null) {
			List<SFDeviceInfo> list = null;
			try {
				list = idiscovery.GetDeviceInfoList();
				if (list.isEmpty()) {
					return null;
				}
				meplusDevList = new ArrayList<MeplusDevice>();
				for (int i = 0; i<list.size(); i++) {
					MeplusDevice md = list.get(i).createMeplusDevice();
					meplusDevList.add(md);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return meplusDevList;
	}
	
	/**
	 * Same conversion as GetDeviceInfoList, applied to the service's initial device list.
	 */
	public List<MeplusDevice> GetInitialDeviceInfoList() {
		List<MeplusDevice> meplusDevList = null;
		if (connection != null && idiscovery != null) {
			List<SFDeviceInfo> list = null;
			try {
				list = idiscovery.GetInitialDeviceInfoList();
				if (list.isEmpty()) {
					return null;
				}
				meplusDevList = new ArrayList<MeplusDevice>();
				for (int i = 0; i<list.size(); i++) {
					MeplusDevice md = list.get(i).createMeplusDevice();
					meplusDevList.add(md);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return meplusDevList;
	}

	public List<String> GetDeviceIdListByService(String ServiceName) {
		List<String> devIdList = null;
		if (connection != null && idiscovery != null) {
			try {
				devIdList = idiscovery.GetDeviceIdListByService(ServiceName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return devIdList;
	}

	public List<String> GetDeviceAliasListByService(String ServiceName) {
		List<String> list = null;
		if (connection != null && idiscovery != null) {
			try {
				list = idiscovery.GetDeviceAliasListByService(ServiceName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Sends a message to the given device, addressed to the target app.
	 */
	public int sendMessage(String DevId, String appId, String targetApp, String Msg,
			int udpOrTcp) {
		int result = -1;
		if (connection != null && idiscovery != null) {
			try {
				result = idiscovery.sendMessageEx(DevId, appId, targetApp, Msg, udpOrTcp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * This overload has no target app and uses the service's plain sendMessage; the overload above
	 * uses sendMessageEx.
	 */
	public int sendMessage(String DevId, String appId, String Msg,
			int udpOrTcp) {
		int result = -1;
		if (connection != null && idiscovery != null) {
			try {
				result = idiscovery.sendMessage(DevId, appId, Msg, udpOrTcp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the service's result code, or -1 when unbound or on a remote failure.
	 */
	public int broadcastMessageToDevice(String id, String Message, int udpOrTcp) {
		int result = -1;
		if (connection != null && idiscovery != null) {
			try {
				result = idiscovery.broadcastMessage(id, Message, udpOrTcp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Passes isTcp through as the transport selector, like udpOrTcp in the other send calls.
	 */
	public int broadcastMessageToApp(String appId, String targetApp, String msg, int isTcp) {
		int result = -1;
		if (connection != null && idiscovery != null) {
			try {
				result = idiscovery.broadcastMessageEx(appId, targetApp, msg, isTcp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * One stub is shared by every registered service. Each incoming request goes to all request
	 * listeners, and each listener receives clientName to tell the requests apart.
	 */
	ISFGeneralRequestListener remoteRequestListener = new ISFGeneralRequestListener.Stub() {
		
		@Override
		public void onRequestSendTo(String fromAddress, String toAddress,
				String clientName, String body) throws RemoteException {
			Log.d(TAG, CLS + "#########onRequestSendTo " + requestListeners.size());
			for (IMeplus.IRequestListener listener : new ArrayList<IMeplus.IRequestListener>(requestListeners)) {				
				listener.onRequestSendTo(fromAddress, toAddress, clientName, body);		
			}		
		}
	};
	
	/**
	 * Null entries are skipped with a log line rather than called.
	 */
	ISFGeneralResponseListener remoteResponseListener = new ISFGeneralResponseListener.Stub() {

		@Override
		public void onProgress(String from, TaskInfoSendTo task,
				String hasFinished, String totalSize, String type, String body)
				throws RemoteException {			
			Log.d(TAG, CLS + "#########onProgress cup taskID = " + task.getTaskId() + " size: " + responseListeners.size());		
			for (IMeplus.IResponseListener listener : new ArrayList<IMeplus.IResponseListener>(responseListeners)) {
				Log.d(TAG, CLS + "#########SendToListener onProgress cup taskID = " + task.getTaskId() + " status " + type);		
				if (listener != null) {
					Log.d(TAG, CLS + "listener addr: " + listener.toString());
					listener.onProgress(task, hasFinished, totalSize, type, body);
				} else Log.d(TAG, CLS + "listener is null ");
			}		
		}
	};
	
	/**
	 * Blocks in syncRequest for up to tmout and returns the reply string. It returns null when
	 * unbound or when any exception is caught, and isasync is not passed on.
	 */
	public String request(String from, String to, String extraStr,
			String type, String name, String body, boolean isasync, int tmout) {
		String res = null;
		if (connection != null && idiscovery != null) {
			try {
				res = idiscovery.syncRequest(from, to, extraStr, type, name, body, tmout);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, CLS + "requesttttttttttttttttttt null pointer exception");
				e.printStackTrace();
			}	
		}
		return res;
	}
	
	/**
	 * Returns the service's int result, or -1 when unbound or on RemoteException.
	 */
	public int request(String from, String to, String extraStr,
			String type, String name, String body) {
		int res = -1;
		if (connection != null && idiscovery != null) {
			try {
				res = idiscovery.request(from, to, extraStr, type, name, body);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Returns the service's value directly. Any exception, including runtime ones, is logged and
	 * turned into -1.
	 */
	public int response(String from, String to, String extraStr,
			String type, String name, String body) {
		int res = -1;
		if (connection != null && idiscovery != null) {
			try {
				return idiscovery.response(from, to, extraStr, type, name, body);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, CLS + "responseeeeeeeeeeeeeeeeee null pointer exception");
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Same handling as response: the service's value, or -1 on any caught exception or when
	 * unbound.
	 */
	public int push(String from, String to, String extraStr,
			String type, String name, String body) {
		int res = -1;
		if (connection != null && idiscovery != null) {
			try {
				return idiscovery.push(from, to, extraStr, type, name, body);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, CLS + "pushhhhhhhhhhhhhhhhhhhhhhh null pointer exception");
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * The appId here is the caller's argument, not this proxy's field.
	 */
	public int sendWakeupMessage(String appId, String serviceId, String deviceId, String lenovoId, String body) {
		int result = -1;
		if (connection != null && idiscovery != null) {
			try {
				result = idiscovery.sendWakeupMessage(appId, serviceId, deviceId, lenovoId, body);
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
		return result;
	}
	
	/**
	 * Each callback converts the SFDeviceInfo once and hands the same MeplusDevice object to every
	 * listener.
	 */
	ISFDeviceListener remoteDeviceListener = new ISFDeviceListener.Stub() {
		
		@Override
		public void onDeviceUpdate(SFDeviceInfo device) throws RemoteException {
			Log.d(TAG, CLS + "onDeviceUpdate device = " + device);
			MeplusDevice d = device.createMeplusDevice();
			IMeplus.IDeviceListener callback;
			for (Iterator<IMeplus.IDeviceListener> iterator = new ArrayList<IMeplus.IDeviceListener>(deviceListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onUpdate(d);
			}
												
		}
		
		@Override
		public void onDeviceSelfUpdate(SFDeviceInfo device)
				throws RemoteException {
			Log.d(TAG, CLS + "onDeviceSelfUpdate device = " + device);
			MeplusDevice d = device.createMeplusDevice();
			IMeplus.IDeviceListener callback;
			for (Iterator<IMeplus.IDeviceListener> iterator = new ArrayList<IMeplus.IDeviceListener>(deviceListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onSelfUpdate(d);
			}
		}
		
		@Override
		public void onDeviceOnline(SFDeviceInfo device, String connType)
				throws RemoteException {
			Log.d(TAG, CLS + "#########onDeviceOnline device = " + device);
			MeplusDevice d = device.createMeplusDevice();
			IMeplus.IDeviceListener callback;
			for (Iterator<IMeplus.IDeviceListener> iterator = new ArrayList<IMeplus.IDeviceListener>(deviceListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onOnline(d, connType);
			}
		} 

		@Override
		public void onDeviceOffline(SFDeviceInfo device, String connType) throws RemoteException {
			Log.d(TAG, CLS + "#########onDeviceOffline device = " + device);
			MeplusDevice d = device.createMeplusDevice();
			// The status is forced to OFFLINE before dispatch, whatever the converted info
			// carried.
			d.setDeviceStatus(MeplusRuntime.MeplusEntityStatus.OFFLINE);
			IMeplus.IDeviceListener callback;
			for (Iterator<IMeplus.IDeviceListener> iterator = new ArrayList<IMeplus.IDeviceListener>(deviceListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onOffline(d, connType);
			}
		}

		@Override
		public String getKey() throws RemoteException {
			// Returns the stub object's own toString, so the key is tied to this stub instance
			// rather than to appId.
			return toString();
		}

		// Service on and off events are accepted but not forwarded to local listeners.
		@Override
		public void onServiceOn(String deviceId, SFServiceInfo service) throws RemoteException {
		}

		@Override
		public void onServiceOff(String deviceId, SFServiceInfo service) throws RemoteException {
		}
	};
	
	ISFXmppListener remoteXmppListener = new ISFXmppListener.Stub() {		
		
		@Override
		public void onNotifyXmppStat(int errno) {
			// Set before dispatch and regardless of errno, so a status with a nonzero error still
			// makes later XMPP listeners receive an immediate 0.
			xmppready = true;
			Log.d(TAG, CLS + "########onXmppNotifyStatus with error " + errno + ", size is " + xmppListeners.size()); 
			IMeplus.IXmppListener callback;
			for (Iterator<IMeplus.IXmppListener> iterator = new ArrayList<IMeplus.IXmppListener>(xmppListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onNotifyXmppStatus(errno);
			}			
		}
		
		@Override
		public void onLoseNetwork() throws RemoteException {
			Log.d(TAG, CLS + "########on Lose Network ");
			IMeplus.IXmppListener callback;
			for (Iterator<IMeplus.IXmppListener> iterator = new ArrayList<IMeplus.IXmppListener>(xmppListeners).iterator(); iterator.hasNext();) {
				callback = iterator.next();
				callback.onLoseNetwork();
			}		
		}
		
		@Override
		public String getKey() throws RemoteException {
			return toString();
		}
	};
	
	ISF3GCtrlListener remote3GCtrlListener = new ISF3GCtrlListener.Stub() {
		
		@Override
		public void onChangeComplete() throws RemoteException {
			// Iterates a snapshot so listeners can unregister themselves from inside
			// onChangeComplete.
			for (Iterator<IMeplus.I3GListener> iterator = new ArrayList<IMeplus.I3GListener>(mobileCtrlListeners).iterator(); iterator.hasNext();) {
				IMeplus.I3GListener listener = iterator.next();
				listener.onChangeComplete();
			}
		}
		
		@Override
		public String getKey() throws RemoteException {
			return appId;
		}
	};

	/**
	 * Returns false when unbound, when the device is unknown, or when its status is anything but
	 * ONLINE.
	 */
	public boolean isOnline(String Id) {
		MeplusDevice md = GetDeviceInfoById(Id);
		if (md != null && md.getDeviceStatus() == MeplusRuntime.MeplusEntityStatus.ONLINE) {
			Log.d(TAG, CLS + "...is online...");
			return true;
		} else {
			Log.d(TAG, CLS + "...is offline...");
			return false;
		}		
	}

	public List<MeplusDevice.MeplusService> getServiceList(String deviceId) {
		Log.d(TAG, CLS + "#########getServiceList : " + deviceId);
		// Returns null when the device info cannot be obtained.
		MeplusDevice md = GetDeviceInfoById(deviceId);
		return md != null ? md.getServices() : null;
	}

	public List<MeplusDevice.MeplusService> getSelfServiceList() {
		Log.d(TAG, CLS + "#########getSelfServiceList ");
		// Makes two remote calls. If getSelfDeviceId returns null, that null is passed on as the
		// device id.
		MeplusDevice md = GetDeviceInfoById(getSelfDeviceId());
		return md != null ? md.getServices() : null;
	}
	
	/**
	 * Returns the service's result code, or -1 when unbound or on failure; enable3GNetDiscover
	 * below behaves the same way.
	 */
	public int disable3GNetDiscover() {
		int resCode = -1;
		if (connection != null && idiscovery != null) {
			try {
				resCode = idiscovery.disable3GNetDiscover();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return resCode;		
	}
	
	public int enable3GNetDiscover() {
		int resCode = -1;
		if (connection != null && idiscovery != null) {
			try {
				resCode = idiscovery.enable3GNetDiscover();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return resCode;
	}
	
	/**
	 * Same first-listener rule as the other groups: only an empty list causes the stub to be
	 * registered, and while unbound the listener is queued for replay.
	 */
	public void register3GControlListener(IMeplus.I3GListener listener) {
		if (connection != null && idiscovery != null) {
			if (mobileCtrlListeners.size() == 0) {		
				try {
					idiscovery.register3GCtrlListener(remote3GCtrlListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mobileCtrlListeners.addElement(listener);
		} else {
			mobileCtrlListeners.addElement(listener);
		}		
	}
	
	public void unregister3GControlListener(IMeplus.I3GListener listener) {
		// Removal happens before the bound check, so the local list shrinks even while unbound; in
		// that case the stub is not unregistered here.
		mobileCtrlListeners.removeElement(listener);
		if (connection != null && idiscovery != null) {
			if (mobileCtrlListeners.size() == 0) {
				try {
					idiscovery.unregister3GCtrlListener(remote3GCtrlListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
				
	}
	
	/**
	 * -1 means either unbound or a remote failure; any other value comes from the service.
	 */
	public int get3GNetDiscoverStatus() {
		int enabled = -1;
		if (connection != null && idiscovery != null) {
			try {
				 enabled = idiscovery.get3GNetDiscoverStatus();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return enabled;
	}

	
	/**
	 * Returns null when unbound or on a remote failure.
	 */
	public String getAccessToken(final String refreshToken, final String userId) {
		String accessToken = null; 
		if (connection != null && idiscovery != null) {
			try {
				accessToken = idiscovery.getAccessToken(refreshToken, userId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return accessToken;
	}
	public String getAccount() {
		String account = null;
		if (connection != null && idiscovery != null) {
			try {
				account = idiscovery.getAccount();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return account;
	}
	
	public String getVerifyCode() {
		String verifyCode = null;
		if (connection != null && idiscovery != null) {
			try {
				// Sends this proxy's appId, not a caller-supplied one.
				verifyCode = idiscovery.getVerifyCode(appId);
			} catch (RemoteException e) {				
				e.printStackTrace();
			}
		}
		return verifyCode;
	}

	/**
	 * remember is passed through unchanged; the result string is the service's reply, or null when
	 * unbound or on failure.
	 */
	public String authorizePcAccess(String pcGuid, int remember) {
		String authorized = null; 
		if (connection != null && idiscovery != null) {
			try {
				authorized = idiscovery.authorizePcAccess(pcGuid, remember);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return authorized; 
	}
	public String refusePcAccess(String pcGuid) {
		String refused = null; 
		if (connection != null && idiscovery != null) {
			try {
				refused = idiscovery.refusePcAccess(pcGuid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return refused; 
	}
	/**
	 * Returns the service's reply string unchanged, or null when unbound or on failure.
	 */
	public String queryAuthorizedPc() {
		String strJson = null; 
		if (connection != null && idiscovery != null) {
			try {
				strJson = idiscovery.queryAuthorizedPc();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return strJson; 
	}
	public String cancelAuthorizedPc(String pcGuid) {
		String canceled = null;
		if (connection != null && idiscovery != null) {
			try {
				canceled = idiscovery.cancelAuthorizedPc(pcGuid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return canceled;
	}
	
	/**
	 * Returns nothing, so a call while unbound or a remote failure cannot be seen by the caller.
	 */
	public void login (String lenovoId, String token) {
		if (connection != null && idiscovery != null) {
			try {
				idiscovery.login(lenovoId, token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
