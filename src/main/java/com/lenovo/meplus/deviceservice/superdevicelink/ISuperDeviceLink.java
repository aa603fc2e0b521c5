/*
 * The methods fall into groups: registering services and listeners in add/remove pairs, looking up
 * peer devices, sending frames (message, request, response, push, broadcast, wake-up), per-app
 * limits, mobile-data discovery, and account and PC-access calls. Each interface method declares
 * RemoteException. Callbacks reach callers through the listener interfaces passed in.
 */
package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;

import java.util.List;

/**
 * The device-link service's interface, returned by SuperDeviceLinkService.onBind and used by
 * SFDeviceProxy.
 */
public interface ISuperDeviceLink {
	/**
	 * listener receives the requests addressed to the service registered under name.
	 */
	int registerService(String name, String type, String id, boolean isExport, ISFGeneralRequestListener listener) throws RemoteException;

	/**
	 * Takes the name given to registerService.
	 */
	int unregisterService(String name) throws RemoteException;

	String getSelfDeviceId() throws RemoteException;

	List<String> GetDeviceIdList() throws RemoteException;

	List<String> GetDeviceAliasList() throws RemoteException;

	String GetDeviceIpById(String id) throws RemoteException;

	String GetDevicePortById(String id) throws RemoteException;

	List<String> GetDeviceIdListByService(String service) throws RemoteException;

	List<String> GetDeviceAliasListByService(String service) throws RemoteException;

	/**
	 * Like sendMessage, with a service name added.
	 */
	int sendMessageEx(String devId, String appId, String serviceName, String msg, int channel) throws RemoteException;

	int sendMessage(String devId, String appId, String msg, int channel) throws RemoteException;

	/**
	 * Returns a String where the other send calls return an int, and takes a timeout.
	 */
	String syncRequest(String from, String to, String appId, String msgType, String service, String body, int timeout) throws RemoteException;

	/**
	 * request, response and push take the same six arguments.
	 */
	int request(String from, String to, String id, String hashcode, String service, String body) throws RemoteException;

	int response(String from, String to, String id, String hashcode, String service, String body) throws RemoteException;

	int push(String from, String to, String id, String hashcode, String service, String body) throws RemoteException;

	void registerDeviceListener(ISFDeviceListener listener) throws RemoteException;

	void unregisterDeviceListener(ISFDeviceListener listener) throws RemoteException;

	/**
	 * The listener gets the progress of send-to tasks; unregisterCupClient takes the same name.
	 */
	int registerCupClient(String name, ISFGeneralResponseListener listener) throws RemoteException;

	int unregisterCupClient(String name) throws RemoteException;

	SFDeviceInfo GetDeviceInfoById(String id) throws RemoteException;

	List<SFDeviceInfo> GetDeviceInfoList() throws RemoteException;

	List<SFDeviceInfo> GetInitialDeviceInfoList() throws RemoteException;

	/**
	 * The listener gets each XMPP login status code and a lost network.
	 */
	void registerXmppListener(ISFXmppListener listener) throws RemoteException;

	void unregisterXmppListener(ISFXmppListener listener) throws RemoteException;

	/**
	 * The listener's getKey names the app whose chat messages it receives.
	 */
	void registerMessageListener(ISFMessageListener listener) throws RemoteException;

	void unregisterMessageListener(ISFMessageListener listener) throws RemoteException;

	int sendWakeupMessage(String appId, String serviceId, String deviceId, String lenovoId, String msg) throws RemoteException;

	/**
	 * Like broadcastMessage, with a target added.
	 */
	int broadcastMessageEx(String appId, String target, String msg, int channel) throws RemoteException;

	int broadcastMessage(String appId, String msg, int channel) throws RemoteException;

	void setAppsLimitation(String app, int limitType) throws RemoteException;

	void changeAppsLimitation(String app, int limitType, boolean addOn) throws RemoteException;

	void clrAppsLimitation(String app, int channel) throws RemoteException;

	/**
	 * Switching discovery over mobile data on or off finishes later; a listener from
	 * register3GCtrlListener hears onChangeComplete.
	 */
	int disable3GNetDiscover() throws RemoteException;

	int enable3GNetDiscover() throws RemoteException;

	int get3GNetDiscoverStatus() throws RemoteException;

	void register3GCtrlListener(ISF3GCtrlListener listener) throws RemoteException;

	void unregister3GCtrlListener(ISF3GCtrlListener listener) throws RemoteException;

	String getAccessToken(String refreshToken, String userId) throws RemoteException;

	String getVerifyCode(String appId) throws RemoteException;

	String authorizePcAccess(String pcId, int remember) throws RemoteException;

	String refusePcAccess(String pcId) throws RemoteException;

	String queryAuthorizedPc() throws RemoteException;

	String cancelAuthorizedPc(String pcId) throws RemoteException;

	String getAccount() throws RemoteException;

	void login(String id, String token) throws RemoteException;

	/**
	 * The service runs in the callers' process, so the binder handed to onServiceConnected is
	 * the service's own Stub and is used directly.
	 */
	public static abstract class Stub extends Binder implements ISuperDeviceLink {
		/**
		 * Returns the binder itself when it is an ISuperDeviceLink, as the service's own Stub is
		 * in one process; any other binder, such as a proxy from another process, gives null, so
		 * callers must check.
		 */
		public static ISuperDeviceLink asInterface(IBinder binder) {
			return binder instanceof ISuperDeviceLink ? (ISuperDeviceLink) binder : null;
		}
	}
}
