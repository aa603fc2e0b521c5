/*
 * Runs as a bound Android service that links this device to other devices over three routes,
 * tracked as bits in each device's connect method (bit 2 USB, bit 1 LAN/IGRS, bit 0 WAN/XMPP), and
 * hands clients the SDLBinder stub. Client calls become SFChatMsg, SFReqMsg, SFRespMsg or
 * SFPushMsg objects, which optimumRoute routes and LinkAPI sends. configServiceAndRun starts a
 * background login thread, guarded by loginProtectFlag, that uploads device info, registers the
 * routes and reports per-route results to XMPP listeners. Network broadcasts, limitation changes
 * and the 3G control calls restart or tear down that login, sharing the static loginParam array,
 * gLimitation and the listener vectors. onCreate must run first because it builds LinkAPI, mLog
 * and mPrefs, which every other path uses.
 */
package com.lenovo.meplus.deviceservice.superdevicelink;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.TaskInfoSendTo;
import com.lenovo.meplus.deviceservice.superdevicelink.service.app.SFCupClient;
import com.lenovo.meplus.deviceservice.superdevicelink.service.app.SFGeneralService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.app.SFLSFService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFHttpDeviceDiscover;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFLaunchService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFLoginCallback;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFPushMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SuperDeviceLinkAPI;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.DeviceCache;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.EnhanceDevice;
import com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp.Smackable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * SuperDeviceLink service: for initializing SDK, receiving/sending messages from/to
 * remote devices. The service provide features that allowed application to create/delete
 * channels, send/receive data to/from remote devices. The phone is also abstracted to
 * other device as a device, you could also determine the network status by login the
 * device in to server.This service is also used inside SDK to provide the service.
 *
 */
public class SuperDeviceLinkService extends Service implements SFLoginCallback {
	private static final String TAG = "superdevicelink1";
	private static final String TAG1 = "superdevicelinkservice";
	private static final String CLS = "SuperDeviceLinkService: ";
	/**
	 * Disable bits passed as the limitation argument of superDeviceRegister; they use the same bit
	 * layout as gLimitation, bit 0 for WAN and bit 1 for LAN.
	 */
	private static final int DISABLE_WAN = 1;
	private static final int DISABLE_LAN = 2;
	/**
	 * Sentinel held by the three cup result fields between requests; syncRequest resets a field to
	 * it after reading, so a later call that times out sees this value and not an older reply.
	 */
	private static final String INTERNAL_ERROR = "-65535";
	private static String cupNewTaskId = INTERNAL_ERROR;
	private static String cupBoxInfo = INTERNAL_ERROR;
	private static String cupDelStatus = INTERNAL_ERROR;
	/**
	 * Login parameters shared by every path: slot 0 user id, 1 access token, 2 server port, 3
	 * server domain, 4 device id, 5 server ip, 6 BOSH port. Slots 2, 3, 5 and 6 stay null until
	 * the config supplies them. The array is static, so its values outlive a single service
	 * instance.
	 */
	private static String[] loginParam = new String[7];
	private LogUtils mLog = null;
	private String protocol_version = null;
	private String build_version;
	/**
	 * True while a login thread started by configServiceAndRun runs; further login calls return
	 * early and the 3G control threads poll it before acting. Only the login thread clears it, and
	 * only when the service is not being destroyed.
	 */
	private boolean loginProtectFlag = false;
	private boolean firstInitedFlag = false;
	/**
	 * Set at the start of onDestroy; the login path checks it before starting, after the upload
	 * and before reporting results.
	 */
	private boolean destroyFlag = false;
	/**
	 * True after disable3GNetDiscover completes; while set on a mobile network, startCore
	 * registers in stream control mode and the network receiver treats mobile like no network at
	 * all.
	 */
	private boolean mobileStreamControlFlag = false;
	private Context context = null;
	public static final int ERR_USB = 0;
	public static final int ERR_IGRS = 1;
	public static final int ERR_XMPP = 2;
	/**
	 * ERR_USB, ERR_IGRS and ERR_XMPP index the result arrays that startCore returns, and
	 * ERRLIST_MAX is their length.
	 */
	public static final int ERRLIST_MAX = 3;
	private static int[] errnos = new int[ERRLIST_MAX];
	/**
	 * Cleared on each registration, so it holds only the info of the most recently registered
	 * service.
	 */
	private List<SFServiceInfo> SrvInfoList = new ArrayList<SFServiceInfo>();
	/**
	 * Remote listener vectors; each notifier loops over a toArray copy, so a registration or
	 * removal during a callback does not disturb the loop.
	 */
	private Vector<ISFXmppListener> listeners = new Vector<ISFXmppListener>();
	private Vector<ISF3GCtrlListener> mobileListeners = new Vector<ISF3GCtrlListener>();
	private NetworkStatusReceiver NSRecvr = new NetworkStatusReceiver();
	private InternalMsgReceiver IMRecvr = new InternalMsgReceiver();
	private limitationManager limitMgr = new limitationManager();
	private SFBaseService LSFService = null;
	/**
	 * Records remote listener registrations; its save result decides whether a listener is
	 * forwarded or added, and its remove methods return the stored instance to unregister.
	 */
	private RObjectStore rStore = new RObjectStore();
	/**
	 * Route-disable mask from limitationManager.getLimitation(); a set bit means no app counts
	 * toward that route. It starts at 0, with nothing disabled, until an app limitation call
	 * recomputes it.
	 */
	private int gLimitation = 0;
	/**
	 * Last non-CONNECTED XMPP status, used so that network devices are cleared only when leaving
	 * AUTHENED.
	 */
	private int preSavedStatus = -1;
	private int RunTimes = 0;
	private Smackable mSmackable;
	/**
	 * XMPP login status codes as delivered to xmppLoginStatusCB.
	 */
	private static final int AUTHENED = 0;
	private static final int CONNECTED = 1;
	private SharedPreferences mPrefs;
	/**
	 * Created in onCreate and set to null by the exit thread that onDestroy starts; every binder
	 * call reaches the device-link core through getLinkAPI().
	 */
	private SuperDeviceLinkAPI LinkAPI;

	static {
		// Each error slot starts at the same value as INTERNAL_ERROR.
		errnos[ERR_USB] = -65535;
		errnos[ERR_IGRS] = -65535;
		errnos[ERR_XMPP] = -65535;
	}

	/**
	 * Binder implementation handed to bound clients.
	 */
	private final ISuperDeviceLink.Stub SDLBinder = new ISuperDeviceLink.Stub() {

		/**
		 * The implementation of the method to register Service
		 *
		 * @param
		 *
		 * service_name : service name which need be register
		 * service_type : service type
		 * service_id : You can specify  the service ID
		 * isExport: is service export
		 * listener: callback object that receives the requests addressed to the service
		 *
		 * @return if registersuccess return 0;else return -1.
		 */
		public int registerService(String service_name, String service_type, String service_id, boolean isExport, ISFGeneralRequestListener listener)
				throws RemoteException {
			// Service names are unique: a second registration under a name LinkAPI already knows
			// is refused with -1 before any state changes.
			if (getLinkAPI().isServiceExist(service_name)) {
				mLog.printAndSave(TAG, "the service " + service_name + "is already exist, refused appcall");
				return -1;
			}
			SFBaseService BaseService = new SFGeneralService(service_name, service_id, "online", service_type, listener);

			getLinkAPI().registerService(BaseService);
			// Replaces rather than appends, so SrvInfoList keeps only this registration.
			SrvInfoList.clear();
			SrvInfoList.add(BaseService.SrvInfo);

			String msg_body = null;
			try {
			    // Announcement body, for example {action: service_change, service_name: ...,
			    // service_status: online}, with an empty service_url.
			    JSONObject jo_body = new JSONObject();
			    jo_body.put("action", "service_change");
			    jo_body.put("service_name", service_name);
			    jo_body.put("service_id", service_id);
			    jo_body.put("service_type", service_type);
			    jo_body.put("service_url", "");
			    jo_body.put("service_status", "online");

			    msg_body = jo_body.toString();
			} catch (JSONException e) {
			    e.printStackTrace();
			}
			mLog.printAndSave(TAG, "before broadcast :::::::: " + service_name);
			// Announces the service to every device in LinkAPI's id list on channel 0, so any
			// route may carry it; 0 is returned even when no device is known.
			broadcastMessageEx("launch_service", "launch_service", msg_body, 0);
			mLog.printAndSave(TAG, "after broadcast :::::::: " + service_name);
			return 0;
		}

		/**
		 * The implementation of the method to register Service
		 *
		 * @param
		 *
		 * service_name : service name which need be register
		 * service_type : service type
		 * service_id : You can specify  the service ID
		 * isExport: is service export
		 * listener: callback object that receives the requests addressed to the service
		 * dataport: Source data port, only announced when greater than 0
		 * commandport: Source command port, only announced when greater than 0
		 *
		 * @return if registersuccess return 0;else return -1.
		 */
		public int registerServiceWithPort(String service_name,
				String service_type, String service_id, boolean isExport,
				ISFGeneralRequestListener listener, int dataport,
				int commandport) throws RemoteException {

			// Same uniqueness check as registerService.
			if (getLinkAPI().isServiceExist(service_name)) {
				mLog.printAndSave(TAG, "the service " + service_name + "is already exist, refused appcall");
				return -1;
			}
			SFBaseService BaseService = new SFGeneralService(service_name, service_id, "online", service_type, listener);
			// The ports go into the local service info whatever their value, but the announcement
			// below includes each one only when positive; dataport 0 with commandport 5000
			// announces only command_port.
			BaseService.SrvInfo.setDataPort(dataport);
			BaseService.SrvInfo.setCommandPort(commandport);
			getLinkAPI().registerService(BaseService);
			SrvInfoList.clear();
			SrvInfoList.add(BaseService.SrvInfo);
			String msg_body = null;
			try {
			    JSONObject jo_body = new JSONObject();
			    jo_body.put("action", "service_change");
			    jo_body.put("service_name", service_name);
			    jo_body.put("service_id", service_id);
			    jo_body.put("service_type", service_type);
			    jo_body.put("service_url", "");
			    jo_body.put("service_status", "online");

			    if(dataport > 0)
			    	jo_body.put("data_port", dataport);

			    if(commandport > 0)
			    	jo_body.put("command_port", commandport);

			    msg_body = jo_body.toString();
			} catch (JSONException e) {
			    e.printStackTrace();
			}

			mLog.printAndSave(TAG, "before broadcast :::::::: " + service_name);
			broadcastMessageEx("launch_service", "launch_service", msg_body, 0);
			mLog.printAndSave(TAG, "after broadcast :::::::: " + service_name);

			return 0;

		}

		/**
		 * The implementation of the method to unregister Service
		 *
		 * @param
		 * service_name: inputted service name
		 * @return the 0
		 */
		public int unregisterService(String service_name) throws RemoteException {

			// The result of the unregistration is not checked; the offline notice is broadcast and
			// 0 returned either way.
			getLinkAPI().unregisterService(service_name);
			mLog.printAndSave(TAG, "unregisterService: " + service_name);

			String msg_body = null;
			try {
				JSONObject jo_body = new JSONObject();
				jo_body.put("action", "service_change");
				jo_body.put("service_name", service_name);
				// service_id is filled with the service name here, because no id is looked up.
				jo_body.put("service_id", service_name);
				jo_body.put("service_status", "offline");

				msg_body = jo_body.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			broadcastMessageEx("launch_service", "launch_service", msg_body, 0);
			return 0;
		}

		/**
		 * The implementation of the method to obtain the current devices in the corresponding ID.
		 * @return the current device ID
		 */
		public String getSelfDeviceId() throws RemoteException {
			return getLinkAPI().getSelfDeviceId();
		}



		/**
		 * The implementation of the method to gets a list of IDS for all devices registered in the channel.
		 * @return devices ids List.
		 */
		public List<String> GetDeviceIdList()  throws RemoteException {
			return getLinkAPI().GetDeviceIdList();
		}

		/**
		 * The implementation of the method to gets a list of Alias for all devices registered in the channel.
		 */
		public List<String> GetDeviceAliasList() throws RemoteException{
			return getLinkAPI().GetDeviceAliasList();
		}

		/**
		 * The implementation of the method to gets the ip by devices id
		 * @param String FullJID:The ID of the device needs.
		 * @return Device specified IP address.
		 */
		public String GetDeviceIpById(String FullJID) throws RemoteException {
			return getLinkAPI().GetDeviceIpById(FullJID);
		}

		/**
		 * The implementation of the method to get the port by  device id
		 * @param String FullJID:The ID of the device needed.
		 * @return Devicespecified Port.
		 */
		public String GetDevicePortById(String FullJID) throws RemoteException {
			return getLinkAPI().GetDevicePortById(FullJID);
		}

		/**
		 * The implementation of the method by service name.
		 * @param service_name: You need to request the service name.
		 * @return The List includes the DeviceIds that support “service_name”.
		 */
		public List<String> GetDeviceIdListByService(String service_name) throws RemoteException {
			return getLinkAPI().GetDeviceIdListByService(service_name);
		}

		/**
		 * The implementation of the method by service name
		 * @param String service_name: You need to request the service name.
		 * @return The List includes the DevicesAlias that support “service_name”.
		 */
		public List<String> GetDeviceAliasListByService(String service_name) throws RemoteException{
			return getLinkAPI().GetDeviceAliasListByService(service_name);
		}

		/**
		 * The implementation of the method to send the data at a time based on the channel of selection or
		 * multiple channel support.
		 *
		 * @param
		 * byIdStr: the designated device id that you elect to sent message.
		 * appId: the App ID
		 * serviceName:Service name
		 * strMsg: The data to be sent.
		 * channel: Alternative channels, according to the channel setting which channel in the right value
		 * @return If sent Execution results.Successful returns 0
		 */
		public int sendMessageEx(String byIdStr, String appId, String serviceName, String strMsg, int channel) throws RemoteException {
			// channel is a bit mask of allowed routes; 0 lets optimumRoute choose any route.
			return buildAndSendMessage(byIdStr, appId, serviceName, strMsg, channel);
		}

		/**
		 * The implementation of the method to send the data at a time based on the GPIO settings.
		 *
		 * @param
		 * byIdStr: the designated device id that you elect to sent message.
		 * appId: the App ID
		 * strMsg: The data to be sent.
		 * gpio: Select the data to send GPIO channel, if the value is 0 then select all the channels are appropriate.
		 * @return If sent Execution results.Successful returns 0
		 */
		public int sendMessage(String byIdStr, String appId, String strMsg, int gpio)
				throws RemoteException {
			// Sent under the fixed service name message_service, with gpio used as the channel
			// mask.
			return buildAndSendMessage(byIdStr, appId, "message_service", strMsg, gpio);
		}

		/**
		 * The implementation of the method to send a request and wait for the cup response
		 * strMsg: The data to be sent
		 * @return the result of the action, or null.
		 */
		public String syncRequest(String from, String to, String appId, String msgType, String service, String strMsg, int timeout)
				throws RemoteException {
			try {
				// The request goes out while this thread holds the service monitor, and
				// onInitSendComplete, onGetBoxInfo and onDeleted need the same monitor to store
				// their result. A reply therefore cannot be posted before wait releases the lock
				// and then be missed.
				synchronized (SuperDeviceLinkService.this) {
					request(from, to, appId, msgType, service, strMsg);
					mLog.printAndSave(TAG, "standalone service waiting for cup response");
					// Waits timeout seconds, so 5 gives 5000 ms; per Object.wait, a timeout of 0
					// waits until notified. Any notifyAll wakes it whichever callback fired, and a
					// timeout is not told apart from a reply.
					SuperDeviceLinkService.this.wait(timeout * 1000L);
				}

				// The action comes from the caller's request body, not from the reply; if strMsg
				// is not a JSON object with an action field, null is returned.
				JSONTokener jsonParser = new JSONTokener(strMsg);
				JSONObject jo = (JSONObject) jsonParser.nextValue();
				String action = jo.getString("action");

				if ("download".equalsIgnoreCase(action) || "upload".equalsIgnoreCase(action)) {
					// Keeps the text before the first colon, so 42:abc gives 42. The sentinel
					// -65535 has no colon, so it is logged as a failure and returned unchanged.
					String taskId = cupNewTaskId.split(":")[0];
					if (!taskId.startsWith("-")) {
						mLog.printAndSave(TAG, CLS + "Created new task: " + taskId + " and return ");
					} else {
						mLog.printAndSave(TAG, "failed to get taskId: " + cupNewTaskId);
					}
					// Each result field is reset after use, so the next call starts from the
					// sentinel.
					cupNewTaskId = INTERNAL_ERROR;
					return taskId;
				} else if ("getMyboxUserInfo".equalsIgnoreCase(action)) {
					String boxInfo = cupBoxInfo;
					cupBoxInfo = INTERNAL_ERROR;
					return boxInfo;
				} else if ("delete".equalsIgnoreCase(action)) {
					String delStatus = cupDelStatus;
					cupDelStatus = INTERNAL_ERROR;
					return delStatus;
				} else {
					mLog.printAndSave(TAG, "no corresponding action");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The implementation of the method to send asynchronous data at one time
		 * strMsg strMsg: The data to be sent
		 * @return If the send is successful Execution results.
		 */
		public int request(String from, String to, String id, String hashcode,
				String service, String body) throws RemoteException {
			SFReqMsg msg = new SFReqMsg();

			// buildMessage fills in the addresses, the route and the body; the id argument serves
			// as both client name and app id.
			buildMessage(msg, from, to, id, hashcode, service, body);
			mLog.printAndSave(TAG, "Request from:  " + msg.m_from + " to:  " + msg.m_to + " Channel: " + msg.msgType);
			return getLinkAPI().request(msg);
		}

		/**
		 * The implementation of the method to send the Response the Request
		 * strMsg strMsg: The data to be sent
		 * @return If the send is successful Execution results.
		 */
		public int response(String from, String to, String id, String hashcode,
				String service, String body) throws RemoteException {
			SFRespMsg msg = new SFRespMsg();

			buildMessage(msg, from, to, id, hashcode, service, body);
			mLog.printAndSave(TAG, "Response from:  " + msg.m_from + " to:  " + msg.m_to + " Channel: " + msg.msgType);
			return getLinkAPI().response(msg);
		}

		// Built the same way as request and response, then sent as a push.
		public int push(String from, String to, String id, String hashcode, String service, String body ) throws RemoteException {
			SFPushMsg msg = new SFPushMsg();

			buildMessage(msg, from, to, id, hashcode, service, body);
			mLog.printAndSave(TAG, "PUSH from:  " + msg.m_from + " to:  " + msg.m_to + " Channel: " + msg.msgType);
			return getLinkAPI().push(msg);
		}

		/**
		 *Register device monitor.
		 *
		 *@param
		 *listener: device monitoring object
		 */
		public void registerDeviceListener(ISFDeviceListener listener)
				throws RemoteException {
				mLog.printAndSave(TAG, CLS + "register device listener");
				// Forwarded to LinkAPI only when rStore accepts it, which keeps a listener from
				// being registered twice.
				boolean bRet = rStore.saveDeviceListener(listener);
				if (bRet)
			    	getLinkAPI().registerDeviceListener(listener);
		}

		/**
		 * Unregister device monitor.
		 */
		public void unregisterDeviceListener(ISFDeviceListener listener)
				throws RemoteException {
			mLog.printAndSave(TAG, CLS + "unregister device listener");
			// LinkAPI receives the instance that rStore stored, not the argument.
			ISFDeviceListener ret = rStore.removeDeviceListener(listener);
			if (ret != null)
			    getLinkAPI().unregisterDeviceListener(ret);

		}

		/**
		 * Registers a cup cloud client under the given name
		 * @param client_name
		 * @return 0
		 * @throws RemoteException
		 */
		public int registerCupClient(String client_name, ISFGeneralResponseListener listener) throws RemoteException {
			// The service passes itself to the client, which gives the client access to the
			// onInitSendComplete, onGetBoxInfo and onDeleted callbacks that syncRequest waits on.
			SFCupClient client = new SFCupClient(context, client_name, listener,
					SuperDeviceLinkService.this);
			getLinkAPI().registerClient(client, client_name);
			return 0;
		}

		/**
		 * Unregisters the cup cloud client with the given name
		 * @param client_name
		 * @return 0
		 * @throws RemoteException
		 */
		public int unregisterCupClient(String client_name) throws RemoteException {
			getLinkAPI().unregisterClient(client_name);
			return 0;
		}

		public int registerClient(String Client_name,
				ISFGeneralResponseListener listener) throws RemoteException {
			return 0;
		}

		/**
		 * The implementation of the method of get a device info according to device ID
		 * @param device_id
		 * @return The device info
		 * @throws RemoteException
		 */
		public SFDeviceInfo GetDeviceInfoById(String device_id) throws RemoteException {
			return getLinkAPI().GetDeviceInfoById(device_id);
		}
		/**
		 * The implementation of the method of get the info of all known devices at a time
		 * @return the device info list
		 * @throws RemoteException
		 */
		public List<SFDeviceInfo> GetDeviceInfoList() throws RemoteException {
			return getLinkAPI().GetDeviceInfoList();
		}

		public List<SFDeviceInfo> GetInitialDeviceInfoList() throws RemoteException {
			return getLinkAPI().GetInitialDeviceInfoList();
		}
		/**
		 * Register a listener for XMPP status changes.
		 * @param listener
		 */
		public void registerXmppListener(ISFXmppListener listener)
				throws RemoteException {
				// Added to listeners only when rStore accepts it.
				boolean bRet = rStore.saveXMPPListener(listener);
				if (bRet) {
					mLog.printAndSave(TAG, CLS + "registerXmppListener " + listener.toString());
				listeners.addElement(listener);
				}

		}

		/**
		 * Unregister a listener for XMPP status changes.
		 */
		public void unregisterXmppListener(ISFXmppListener listener)
				throws RemoteException {

			ISFXmppListener ret = rStore.removeXMPPListener(listener);
			if (ret != null)
			    listeners.removeElement(ret);
		}

		@Override
		public void registerMessageListener(ISFMessageListener listener)
				throws RemoteException {
			getLinkAPI().registerMessageListener(listener);
		}

		@Override
		public void unregisterMessageListener(ISFMessageListener listener)
				throws RemoteException {
			mLog.printAndSave(TAG, CLS + "unregister message listener");
			getLinkAPI().unregisterMessageListener(listener);
		}

		@Override
		public int sendWakeupMessage(String appId, String serviceId,
				String deviceId, String lenovoId, String msg)
				throws RemoteException {
			SFReqMsg reqMsg = new SFReqMsg();
			// The sender address is this device's own account id and device id joined by @.
			reqMsg.m_from = getLinkAPI().getSelfLenovoId() + "@" + getLinkAPI().getSelfDeviceId();
			// With no id supplied, it is looked up by device id; an empty result stops the send
			// and returns 10004.
			if (lenovoId == null)
			    lenovoId = getLinkAPI().GetLenovoIdByDeviceId(deviceId);
			if (TextUtils.isEmpty(lenovoId))
				return 10004;
			// Every @ in the id becomes the escape \40, so a@b becomes a\40b; the id can then sit
			// before the @ that separates it from the device id.
			lenovoId = lenovoId.replace("@", "\\40");
			reqMsg.m_to = lenovoId + "@" + deviceId;
			// Wakeups always use route type 1, the value optimumRoute picks for the WAN route.
			reqMsg.msgType = "1";
			reqMsg.m_pClientName = appId;
			reqMsg.m_pServiceName = serviceId;
			reqMsg.m_appId = appId;
			reqMsg.m_args.add(msg);


			mLog.printAndSave(TAG, "wakeup from:  " + reqMsg.m_from + " to:  " + reqMsg.m_to);

			return getLinkAPI().sendWakeUpMessage(reqMsg);
		}

		@Override
		public int broadcastMessageEx(String appid, String target, String msg, int channel) throws RemoteException {
			// Takes the id list at call time and sends to each device separately; per-device
			// results are ignored, so 0 is always returned.
			List<String> idList = getLinkAPI().GetDeviceIdList();

			if (idList == null || idList.isEmpty())
			return 0;

			for (int i = 0; i < idList.size(); i++) {
				sendMessageEx(idList.get(i), appid, target, msg, channel);
			}

			return 0;
		}

		public int broadcastMessage(String message_name, String string,
				int gpio) throws RemoteException {
			// Same loop as broadcastMessageEx, through sendMessage and its message_service name.
			List<String> idList = getLinkAPI().GetDeviceIdList();

			if (idList == null || idList.isEmpty())
				return 0;

			for (int i = 0; i < idList.size(); i++) {
				sendMessage(idList.get(i), message_name, string, gpio);
			}

			return 0;
		}

		@Override
		public void setAppsLimitation(String limitApps, int limitType) throws RemoteException
		{
			// createAppsLimitation ignores an app already present, so adding it again keeps its
			// first limit type, but the global mask is still recomputed.
			limitMgr.createAppsLimitation(limitApps, limitType);
			gLimitation = limitMgr.getLimitation();
			mLog.printAndSave(TAG, "add new app " + limitApps + " for new limit: " + gLimitation);
		}

		public void changeAppsLimitation(String limitApps, int limitType, boolean isAddOn) throws RemoteException
		{
			// A larger mask after the change means more routes disabled. Going from 1 to 3, for
			// example, unregisters at the server before the routes are trimmed below.
			int prelimit = gLimitation;
			limitMgr.changeAppLimitation(limitApps, limitType, isAddOn);
			gLimitation = limitMgr.getLimitation();

			if(prelimit < gLimitation)
			{
				//limit status changed, unregister device info at server
				getLinkAPI().superDeviceUnregister(false, gLimitation);
			}

			mLog.printAndSave(TAG, "change app " + limitApps + " into new limit: " + gLimitation);

			// Clears the connect-method bit of each route no app counts toward: &3 drops bit 2
			// (value 4), &5 drops bit 1 and &6 drops bit 0. A connect method of 7 with only
			// wanCount at 0 becomes 6.
			if(limitMgr.getCableCount() == 0)
			{
				int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
				loginX &= 3;
				getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
			}
			if(limitMgr.getLanCount() == 0)
			{
				int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
				loginX &= 5;
				getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
			}
			if(limitMgr.getWanCount() == 0)
			{
				int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
				loginX &= 6;
				getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
			}

			// Starts a fresh login under the new limits; if a login is already running, the call
			// returns at once.
			configServiceAndRun(false);
		}

		public void clrAppsLimitation(String limitApps, int channel) throws RemoteException
		{
			int prelimit = gLimitation;
			// removeAppsLimitation returns the number of apps left after the removal.
			int appCount = limitMgr.removeAppsLimitation(limitApps);

			// When the last app is removed the count is 0 and nothing below runs. gLimitation and
			// the connect method then keep their earlier values, and no login is started.
			if(appCount != 0)
			{
				gLimitation = limitMgr.getLimitation();
				if(prelimit < gLimitation)
				{
					//limit status changed, unregister device info at server
					getLinkAPI().superDeviceUnregister(false, gLimitation);
				}

				if(limitMgr.getCableCount() == 0)
				{
					int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
					loginX &= 3;
					getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
				}
				if(limitMgr.getLanCount() == 0)
				{
					int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
					loginX &= 5;
					getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
				}
				if(limitMgr.getWanCount() == 0)
				{
					int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
					loginX &= 6;
					getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
				}
			}
		}

		@Override
		public int disable3GNetDiscover() throws RemoteException
		{
			// The work runs on its own thread because it first waits for any running login to
			// finish, polling once a second.
			Thread disable3GThread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					while(getLoginThreadProtectFlag())
					{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mLog.printAndSave(TAG, "wait for login complete so that disable 3G Streaming");
					}

					// Only on a mobile network: the self device falls back to USB only, network
					// devices are dropped, the server registration is removed and XMPP listeners
					// are told the network is lost.
					if(checkAvailableNetworkType(context).equals("mobile"))
					{
						ClrLaunchParam();
						getLinkAPI().getLauncherService().clearAllNetworkDevices();
						getLinkAPI().superDeviceUnregister(false, 0);
						ISFXmppListener[] snapshot = listeners.toArray(new ISFXmppListener[0]);
						for(int j = 0; j < snapshot.length; j++)
						{
							try {
								mLog.printAndSave(TAG, "################listener : lose network ");
								snapshot[j].onLoseNetwork();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					//disable mobile change finished, notify user to post data
					ISF3GCtrlListener[] snapshot = mobileListeners.toArray(new ISF3GCtrlListener[0]);
					for(int j = 0; j < snapshot.length; j++)
					{
						try {
							mLog.printAndSave(TAG, "################listener : 3G data disabled ");
							snapshot[j].onChangeComplete();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// The flag is set and saved under 3GCtrl even when the network is not mobile,
					// so a later move to mobile registers in stream control mode.
					mobileStreamControlFlag = true;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("3GCtrl", true);
					editor.commit();
				}

			});
			disable3GThread.start();
			return 0;
		}

		@Override
		public int enable3GNetDiscover() throws RemoteException
		{
			Thread enable3GThread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					while(getLoginThreadProtectFlag())
					{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mLog.printAndSave(TAG, "wait for login complete so that enable 3G Streaming");
					}

					// On mobile a new login is started so the routes come back; on any other
					// network only the flag and the saved setting change.
					if(checkAvailableNetworkType(context).equals("mobile"))
					{
						configServiceAndRun(false);
					}

					//enable mobile change finished, notify user to post data
					ISF3GCtrlListener[] snapshot = mobileListeners.toArray(new ISF3GCtrlListener[0]);
					for(int j = 0; j < snapshot.length; j++)
					{
						try {
							mLog.printAndSave(TAG, "################listener : 3G data enabled ");
							snapshot[j].onChangeComplete();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					mobileStreamControlFlag = false;
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("3GCtrl", false);
					editor.commit();
				}

			});
			enable3GThread.start();
			return 0;
		}

		@Override
		public void register3GCtrlListener(ISF3GCtrlListener listener) throws RemoteException
		{
			mLog.printAndSave(TAG, CLS + "register3GCtrlListener");
		    // Unlike the other register methods, this one adds the listener whatever
		    // rStore.save3GCtrlListener returns.
		    rStore.save3GCtrlListener(listener);
		    mobileListeners.addElement(listener);
		}

		@Override
		public void unregister3GCtrlListener(ISF3GCtrlListener listener) throws RemoteException
		{
		    ISF3GCtrlListener ret = rStore.remove3GCtrlListener(listener);
		    if (ret != null)
				mobileListeners.removeElement(ret);
		}

		@Override
		public int get3GNetDiscoverStatus() throws RemoteException
		{
			// 1 while 3G discovery is disabled, 0 otherwise.
			return mobileStreamControlFlag ? 1 : 0;
		}

		@Override
		public String getAccessToken(String refreshToken, String userId)
				throws RemoteException {
			return getLinkAPI().getAccessToken(refreshToken, userId, getSelfDeviceId());
		}

		@Override
		public String getVerifyCode(String device_id) throws RemoteException {
			String rand_code = null;
			// The server is queried only with an authenticated XMPP session and the refreshed
			// preference set. Otherwise the login parameters are reloaded, a login is started and
			// null is returned, so the caller must retry.
			if (!mSmackable.isAuthenticated() || !mPrefs.getBoolean("refreshed", false)) {
				mLog.printAndSave(TAG, CLS + "Not login to server due to no id/token, please try again later");
				setLoginParam();
				configServiceAndRun(false);
				return rand_code;
			}
			// loginParam[1] is the token and loginParam[0] the user id, the same order the PC
			// access calls below use.
			String ret = getLinkAPI().getVerifyCode(loginParam[1], loginParam[0], getSelfDeviceId());
			JSONTokener jsonParser = new JSONTokener(ret);
			JSONObject jo;
			try {
				jo = (JSONObject) jsonParser.nextValue();
				// A result of 0 carries randCode inside data; any other result leaves the code
				// null.
				String cmd_state = jo.optString("result");

				JSONObject data = jo.getJSONObject("data");

				if (cmd_state.equals("0")) {
					rand_code = data.optString("randCode");
				} else {
					String errorcode = data.optString("errorCode");
					// Error code 20108 erases the stored id and tokens and sets refreshed to
					// false, so later calls take the not-logged-in path above until login is
					// called again.
					if(errorcode != null && errorcode.equals("20108")){
						mLog.printAndSave(TAG, CLS + " The Access token is out of date, stop login server");
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("userID", "");
						editor.putString("accessToken", "");
						editor.putString("refreshToken", "");
						editor.putBoolean("refreshed", false);
						editor.commit();
						setLoginParam();
					}
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rand_code;
		}

		@Override
		public String authorizePcAccess(String pc_id, int connect_status)
				throws RemoteException {
			return getLinkAPI().authorizePcAccess(loginParam[1], loginParam[0], getSelfDeviceId(), pc_id, connect_status);
		}

		@Override
		public String queryAuthorizedPc() throws RemoteException {
			return getLinkAPI().queryAuthorizedPc(loginParam[1], loginParam[0], getSelfDeviceId());
		}

		@Override
		public String cancelAuthorizedPc(String pc_id) throws RemoteException {
			return getLinkAPI().cancelAuthorizedPc(loginParam[1], loginParam[0], getSelfDeviceId(), pc_id);
		}

		@Override
		public String getAccount() throws RemoteException
		{
			// Returns the in-memory id and token; before any login both are empty strings, giving
			// {"id":"","token":""}.
			JSONObject jo = new JSONObject();
			try {
				jo.put("id", loginParam[0]);
				jo.put("token", loginParam[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jo.toString();
		}

		@Override
		public String refusePcAccess(String pc_id) throws RemoteException {
			return getLinkAPI().refusePcAccess(loginParam[1], loginParam[0], getSelfDeviceId(), pc_id);
		}

		@Override
		public void login(String id, String token) throws RemoteException {
			Log.i("superdevicelink1", "login XMPP");
			// The token is stored with an empty refresh token and refreshed set to true, which
			// getVerifyCode requires before it queries the server.
			loginParam[0] = id;
			loginParam[1] = token;

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("userID", loginParam[0]);
			editor.putString("accessToken", token);
			editor.putString("refreshToken", "");
			editor.putBoolean("refreshed", true);
			editor.commit();
			// Fills the self device info right away; the login thread started next fills it again
			// from the same parameters.
			SetLaunchParam(loginParam);
			configServiceAndRun(false);
		}
	};

	private LoginTask loginTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		mLog.printAndSave(TAG1, CLS + "onBind.");
		// Every client gets the same binder, so all clients share this service's state.
		return SDLBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mLog.printAndSave(TAG1, CLS + "onRebind.");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mLog.printAndSave(TAG1, CLS + "onUnbind.");
		return super.onUnbind(intent);
	}

	private void setLoginThreadProtectFlag(boolean loginProtectFlag){
		this.loginProtectFlag = loginProtectFlag;
	}

	private boolean getLoginThreadProtectFlag(){
		return this.loginProtectFlag;
	}

	/**
	 * Get the optimal communication table path
	 *
	 * @return the communication channel.
	 */
	private String optimumRoute(String desDevId, int checkMask, int gpio) {
		int communicateRoute = 0;
		int srcRoute = 0;
		String msgType = "100";

		// The self route mask comes from the device info that LinkAPI keeps under this device's
		// own id.
		srcRoute = getLinkAPI().GetDeviceInfoById(getLinkAPI().getSelfDeviceId()).getConnectMethod();
		SFDeviceInfo info = getLinkAPI().GetDeviceInfoById(desDevId);
		// The destination mask stays 0 for an unknown device, unless this device is USB only.
		if(info != null){
			communicateRoute = info.getConnectMethod();
		}
		else
		{
			// Only an exact USB-only self mask leads to this assumption.
			if(srcRoute == SFDeviceInfo.CONNECT_TYPE_USB)		//USB mode can't get device info from remote's id, set directly
			{
				mLog.printAndSave(TAG, "SuperDeviceLinkService: USB mode Can't get device info from remote id, set directly");
				communicateRoute = SFDeviceInfo.CONNECT_TYPE_USB;
			}
		}

		// Routes are tried in the order USB (4), LAN (2), WAN (1). A route is taken when checkMask
		// leaves it open, this device has it and the destination has it; for LAN and WAN, the
		// caller's gpio bits count as the destination's. With checkMask 0 and LAN and WAN on both
		// sides, the result is 2; 100 means no shared route.
		if (((checkMask & SFDeviceInfo.CONNECT_TYPE_USB) == 0) && ((communicateRoute & SFDeviceInfo.CONNECT_TYPE_USB) != 0) && ((srcRoute & SFDeviceInfo.CONNECT_TYPE_USB) != 0)) {
			msgType = "4";
		} else if (((checkMask & SFDeviceInfo.CONNECT_TYPE_LAN) == 0) && (((communicateRoute | gpio) & SFDeviceInfo.CONNECT_TYPE_LAN) != 0) && ((srcRoute & SFDeviceInfo.CONNECT_TYPE_LAN) != 0)){
			msgType = "2";
		} else if (((checkMask & SFDeviceInfo.CONNECT_TYPE_WAN) == 0) && (((communicateRoute | gpio) & SFDeviceInfo.CONNECT_TYPE_WAN) != 0) && ((srcRoute & SFDeviceInfo.CONNECT_TYPE_WAN) != 0)) {
			msgType = "1";
		} else {
			msgType = "100";
		}
		mLog.printAndSave(TAG, "SuperDeviceLinkService: mask: " + checkMask + " routes: " + communicateRoute + " " + srcRoute + " cause route: " + msgType);
		return msgType;
	}


	public int buildMessage(SFBaseMsg msg, String from, String to, String id, String hashcode, String service, String body)
	{
		// An unknown destination falls back to this device's own account id, so the address may
		// not match the device's owner.
		String destLenovoId = getLinkAPI().GetLenovoIdByDeviceId(to);
		if(destLenovoId.equalsIgnoreCase("LENOVO_NULL_ID")){
			mLog.printAndSave(TAG, "SuperDeviceLinkService: FATAL.........Message Can't determin the dst lenovo ID, use self lenovoId instead, may corrupt");
			destLenovoId = getLinkAPI().getSelfLenovoId();
		}

		msg.m_from = getLinkAPI().getSelfLenovoId() + "@" + from;
		// A message to itself uses the sender address as the recipient.
		if(from.equals(to)){
			msg.m_to = msg.m_from;
		}
		else
			msg.m_to = destLenovoId + "@" + to;
		// With no mask and no gpio, any route both sides share may be chosen.
		msg.msgType = optimumRoute(to, 0, 0);

		msg.m_pClientName = id;
		msg.m_pServiceName = service;
		msg.m_appId = id;
		msg.addArg(body);

  		// Always returns 0; route 100 is not treated as an error here.
  		return 0;
	}


	private int buildAndSendMessage(String byIdStr, String appId, String serviceName, String strMsg, int channel)
			throws RemoteException {
		int ret = -1;
		int checkMask = 0;
		// channel 0 allows any route. Otherwise a known destination must share at least one bit
		// with channel, and checkMask masks out the rest: channel 2 ^ 0x7 gives 5, leaving only
		// bit 1 open for optimumRoute. An unknown destination skips the check but still gets the
		// mask.
		if(channel != 0){
			SFDeviceInfo destInfo = getLinkAPI().GetDeviceInfoById(byIdStr);
			if(destInfo != null && (destInfo.getConnectMethod() & channel) == 0){
				mLog.printAndSave(TAG, "SuperDeviceLinkService: APP CHOOSE A BAD CHANNEL -----------> " + channel);
				return ret;
			}
			else
				checkMask = channel ^ 0x7;
		}

		// Same fallback to this device's own account id as in buildMessage.
		String destLenovoId = getLinkAPI().GetLenovoIdByDeviceId(byIdStr);
		if("LENOVO_NULL_ID".equalsIgnoreCase(destLenovoId)){
			mLog.printAndSave(TAG, "SuperDeviceLinkService: FATAL.........SEND_MESSAGE Can't determin the dst lenovo ID, use self lenovoId instead, maybe the wrong way");
			destLenovoId = getLinkAPI().getSelfLenovoId();
		}

		SFChatMsg msg = new SFChatMsg();

		if (byIdStr.equals(getLinkAPI().getSelfDeviceId()))
			msg.m_to = msg.m_from;
		else
			msg.m_to = destLenovoId + "@" + byIdStr;
		// channel is also passed as gpio, so a requested LAN or WAN bit counts as present on the
		// destination.
		msg.msgType = optimumRoute(byIdStr, checkMask, channel);

		msg.m_appId = appId;
		msg.m_pClientName = appId;
		msg.m_pServiceName = serviceName;
		msg.m_body = strMsg;
		mLog.printAndSave(TAG, "sendMessage to:  " + msg.m_to + " Channel: " + msg.msgType + " content: " + msg.m_body);
		// Route 100 leaves ret at -1 and sends nothing; the boolean tells LinkAPI whether the
		// target is this device.
		if (msg.msgType != "100") {
			if(byIdStr.equals(getLinkAPI().getSelfDeviceId()))
				ret = getLinkAPI().sendMessage(msg, true);
			else
				ret = getLinkAPI().sendMessage(msg, false);
		}
		return ret;
	}

	private boolean isStreamControlled(){
		return mobileStreamControlFlag;
	}

	private void setLoginParam(){
		// Slot 4 always gets the device id. The server slots are overwritten only when the [xmpp]
		// config section has the key, so earlier values survive a missing key.
		loginParam[4] = SFUtils.getDeviceID(this);
		String server_ip = SFUtils.getCoreConfig(context, "serverip", "[xmpp]");
		if(server_ip != null)
			loginParam[5] = server_ip;
		String server_bosh_port = SFUtils.getCoreConfig(context, "boshserverport", "[xmpp]");
		if(server_bosh_port != null)
			loginParam[6] = server_bosh_port;
		String server_port = SFUtils.getCoreConfig(context, "serverport", "[xmpp]");
		if(server_port != null)
			loginParam[2] = server_port;
		String server_domain = SFUtils.getCoreConfig(context, "serverdomain", "[xmpp]");
		if(server_domain != null)
			loginParam[3] = server_domain;
	}

	/**
	 * Copies an asset into the app's private files under the same name, replacing any earlier
	 * copy; on any exception the trace is printed and the method returns.
	 */
	private void setPrivateData(String name){
		try {

			AssetManager assetManager = context.getAssets();
			InputStream assetFile = assetManager.open(name);
			FileOutputStream fos = null;
			try {
			fos = context.openFileOutput(name, Context.MODE_PRIVATE);

			ReadableByteChannel src = Channels.newChannel(assetFile);
			FileChannel dest = fos.getChannel();
			int nOffset = 0;
			// The copy length comes from available(), which the loop treats as the full asset
			// size.
			int size = assetFile.available();

			while(nOffset < size) {

				// Copies in 1024-byte chunks at rising file offsets; for a size of 2500 it
				// transfers 1024 at 0, 1024 at 1024 and 452 at 2048.
				if(nOffset+1024 < size) {
					dest.transferFrom(src, nOffset, 1024);
				}
				else {
					dest.transferFrom(src, nOffset, size - nOffset);
				}

				nOffset+=1024;
			}
			src.close();
			dest.close();
			} finally {
				// The nested finally blocks close the output file even when closing the asset
				// throws.
				try {
					assetFile.close();
				} finally {
					if (fos != null)
						fos.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		destroyFlag = false;
		// The application context is kept for config, network, asset and preference lookups that
		// outlive any one caller.
		context = getApplicationContext();
		LinkAPI = new SuperDeviceLinkAPI();

		// The config copy is made before any getCoreConfig lookup in this method.
		setPrivateData("sdk_config.ini");

		String enable = SFUtils.getCoreConfig(context, "save_log","[sdk]");
		// Logging to storage is on only when save_log is exactly 1; mLog must exist before any
		// other method logs.
		mLog = LogUtils.createLogUtils("SDLService", "1".equals(enable));
		mLog.printAndSave(TAG1, CLS + "onCreate.");

		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(getPackageName(), 0);
			// The package versionCode becomes build_version; if the package is not found, it falls
			// back to 0.
			build_version = String.valueOf(pi.versionCode);
			mLog.printAndSave(TAG, CLS + "build_version: " + build_version);
		} catch (PackageManager.NameNotFoundException e2) {
		    mLog.printAndSave(TAG, CLS + "Can't find protocol version, Use default");
		    build_version = "0";
		}

		protocol_version = "2";
		mLog.printAndSave(TAG, CLS + "Protocol version: " + protocol_version);

		// Detects all thread-policy violations on this thread and only logs them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		registerReceiver(NSRecvr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Only senders holding the named permission can deliver internal messages to IMRecvr.
		registerReceiver(IMRecvr, new IntentFilter("com.lenovo.meplus.sdk.message"), "com.lenovo.homecloudpad.permission.MESSAGE", null);
		mPrefs = getSharedPreferences("config.xml", Context.MODE_PRIVATE);
		mobileStreamControlFlag = false;
		// LinkAPI is initialised before SetLaunchParam, which reads its launcher service.
		getLinkAPI().superDeviceInit(this);

		// Id and token start empty, so any login before login() fails every route with 10001 in
		// startCore.
		loginParam[0] = "";
		loginParam[1] = "";

		setLoginParam();
		SetLaunchParam(loginParam);

		// The XMPP helper reports login progress back through xmppLoginStatusCB.
		mSmackable = new Smackable(context);
		mSmackable.registerLoginCB(this);

		LSFService = new SFLSFService(this);
		// The built-in service is registered with this service passed in.
		getLinkAPI().registerService(LSFService);

		// onCreate starts no login itself; a login waits for login(), getVerifyCode, a network
		// reconnect, a limitation change or enabling 3G on mobile.
		mLog.printAndSave(TAG1, CLS + "onCreate finished.");
	}

	@Override
	public void xmppLoginStatusCB(int status) {
		// Reconnection is re-armed on every status report, before the status is examined.
		mSmackable.activeReconnection();
		mLog.printAndSave(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> XMPP login status -----------> " + status);
		if(status == AUTHENED)
		{
			// On authentication the WAN bit is added to this device's connect method and the
			// device is marked online.
			int loginX = getLinkAPI().getLauncherService().getSelfDevInfo().getConnectMethod();
			loginX |= SFDeviceInfo.CONNECT_TYPE_WAN;
			getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
			getLinkAPI().getLauncherService().getSelfDevInfo().setStatus("online");

			getLinkAPI().getVBus().setErrnoList(-1, -1, 0);
			firstInitedFlag = true;
		}
		else if(status == CONNECTED)
		{
			// CONNECTED only hands the connection to the XMPP bus and returns, so it is neither
			// stored in preSavedStatus nor sent to listeners.
			getLinkAPI().getVBus().getXmppBus().setConnection(mSmackable.getConnection());
			mLog.printAndSave(TAG, "set connection to xmpp bus ~~~~~~~ " + mSmackable.getConnection().getConnectionID());
			return;
		}
		else
		{
			// Any other status right after AUTHENED drops the network device list; repeated
			// failures without an AUTHENED before them leave the list alone.
			if(preSavedStatus == AUTHENED){//offline
				getLinkAPI().getLauncherService().clearAllNetworkDevices();
			}
		}
		preSavedStatus = status;

		// AUTHENED and failure statuses are forwarded to each XMPP listener; a listener that
		// throws RemoteException is skipped.
		ISFXmppListener[] snapshot = listeners.toArray(new ISFXmppListener[0]);
		for(int j = 0; j < snapshot.length; j++)
		{
			try {
				snapshot[j].onNotifyXmppStat(status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private int checkLogin(int errno){
		// Maps an error code to a route-up bit: 0 becomes 1, anything else 0.
		return errno == 0? 1 : 0;
	}


	/**
	 * The synchronized modifier together with loginProtectFlag allows one login thread at a time;
	 * a call made while one runs is dropped, not queued.
	 */
	private synchronized void configServiceAndRun(boolean isReconnect) {
		mLog.printAndSave(TAG1, CLS + "ready to init service... run times: " + RunTimes++);

		if(destroyFlag){
			mLog.printAndSave(TAG1, ">>>>>>>>>>>>>>>>>>>>>start logging, but service already destroied, return");
			return;
		}

		if(getLoginThreadProtectFlag()){
			mLog.printAndSave(TAG1, ">>>>>>>>>>>>>>>>>>>>>has been logging, return");
			return;
		}

		setLoginThreadProtectFlag(true);
		new Thread(){
			public void run(){

				// A reconnect first removes the current registration.
				if(isReconnect)
				{
					getLinkAPI().superDeviceUnregister(false, 0);
				}
				// Each run rebuilds the self device info from loginParam, which picks up the
				// current network address.
				SetLaunchParam(loginParam);
				int[] ret;

				ret = startCore(loginParam);

				// If the service is destroyed during the login, the results are dropped and
				// loginProtectFlag stays set, so no later login can start.
				if(!destroyFlag)
				{
					// bit 2: USB, bit 1: IGRS, bit 0: XMPP
					int loginX = (checkLogin(ret[ERR_USB]) << 2) | (checkLogin(ret[ERR_IGRS]) << 1) | checkLogin(ret[ERR_XMPP]);
					getLinkAPI().getLauncherService().getSelfDevInfo().setConnectMethod(loginX);
					// The device goes online when any route came up; a zero mask leaves the
					// offline status that SetLaunchParam set.
					if (loginX != 0)
						getLinkAPI().getLauncherService().getSelfDevInfo().m_pStatus = "online";

					mLog.printAndSave(TAG, "################listener size : " + listeners.size());
					ISFXmppListener[] snapshot = listeners.toArray(new ISFXmppListener[0]);
					for(int j = 0; j < snapshot.length; j++)
					{
						try {
							// Listeners receive the raw XMPP error code, which checkLogin treats
							// as success only when it is 0.
							snapshot[j].onNotifyXmppStat(ret[ERR_XMPP]);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Cleared last, so waiting 3G control threads proceed only after the listeners
					// have been notified.
					setLoginThreadProtectFlag(false);
				}
				else
					mLog.printAndSave(TAG, CLS+" >>>>>>>>>>>>>>>>>>>>>start logging after upload device info, but service already destroied, return<<<<<<<<<<<<<<<<<<< ");
			}
		}.start();
	}

	private int[] startCore(String[] param) {

		// The slots stay 0 unless a failure path fills them with 10001; the array is indexed by
		// the ERR_ constants.
		int[] login_ret = new int[ERRLIST_MAX];
		String net = checkAvailableNetworkType(context);

		// No id, no token or no network fails all three routes with 10001 before any upload.
		if(param[0].isEmpty() || param[1].isEmpty() || net.equals("none")){
			login_ret[ERR_XMPP] = 10001;
			login_ret[ERR_IGRS] = 10001;
			login_ret[ERR_USB] = 10001;
			return login_ret;
		}

		// Escapes the first @ of the id as \40, so a@b becomes a\40b. Because param is the
		// loginParam array itself, the escaped form is kept for later calls.
		if(param[0] != null && param[0].contains("@")){
			param[0] = param[0].split("@")[0] + "\\40" + param[0].split("@")[1];
		}

		// The id goes into both the cached self device and the launcher's self device info before
		// the upload.
		EnhanceDevice edi = DeviceCache.getInstance().myself();

		SFDeviceInfo di = edi.getDeviceInfo();
		di.m_pLenovoId = param[0];
		di.m_pUserUid = param[0];

		di = getLinkAPI().getLauncherService().getSelfDevInfo();
		di.m_pLenovoId = param[0];
		di.m_pUserUid = param[0];

		// Device info is uploaded before any registration; a failed upload, or destruction during
		// it, fails every route.
		boolean upload = SFHttpDeviceDiscover.uploadDeviceInfo(this, edi);

		if(!upload || destroyFlag){
			mLog.printAndSave(TAG, CLS+" >>>>>>>>>>>>>>>>>>>>>upload device failed or service destroied<<<<<<<<<<<<<<<<<<< ");
			login_ret[ERR_XMPP] = 10001;
			login_ret[ERR_IGRS] = 10001;
			login_ret[ERR_USB] = 10001;
			return login_ret;
		}

		if(param[0].isEmpty() || param[1].isEmpty() || net.equals("none")){
			mLog.printAndSave(TAG, CLS+" >>>>>>>>>>>>>>>>>>>>>start with usb only mode<<<<<<<<<<<<<<<<<<< ");
			login_ret = getLinkAPI().superDeviceRegister(false, param, null, DISABLE_WAN|DISABLE_LAN);
		}
		else if(net.equals("mobile") && isStreamControlled())
		{
			// On mobile with stream control on, registration passes false and the app limitation
			// mask.
			mLog.printAndSave(TAG, CLS+" >>>>>>>>>>>>>>>>>>>>>start with stream control mode<<<<<<<<<<<<<<<<<<< ");
			login_ret = getLinkAPI().superDeviceRegister(false, param, mSmackable, gLimitation);
		}
		else{
			mLog.printAndSave(TAG, CLS+" >>>>>>>>>>>>>>>>>>>>>start with all channel mode<<<<<<<<<<<<<<<<<<< ");
			// Otherwise registration passes true with the same limitation mask.
			login_ret = getLinkAPI().superDeviceRegister(true, param, mSmackable, gLimitation);
		}

		return login_ret;
	}

	private void exitService() {
		mLog.printAndSave(TAG, "SuperDeviceLinkService: SuperDeviceLink exiting...");
		// The registration is removed with true before superDeviceExit shuts the core down.
		getLinkAPI().superDeviceUnregister(true, 0);
		mLog.printAndSave(TAG, "SuperDeviceLinkService: SuperDeviceLink superDeviceUnregistered.");
		getLinkAPI().superDeviceExit();
		mLog.printAndSave(TAG, "SuperDeviceLinkService: SuperDeviceLink service exited.");
	}

	/**
	 * Fills the launcher's self device info from the parameters: id from slot 0, device id from
	 * slot 4 and description from slot 3 (server domain). The port is fixed at 6223 and the status
	 * reset to offline until a login marks it online.
	 */
	private void SetLaunchParam(String str[]) {
		SFLaunchService service = getLinkAPI().getLauncherService();
		SFDeviceInfo di = service.getSelfDevInfo();
		di.m_pLenovoId = str[0];
		di.m_pDeviceId = str[4];
		di.m_pUserUid = str[0];
		di.m_deviceAlias = SFUtils.getDeviceAlias(context);
		di.m_pDeviceType = SFUtils.getDeviceType(context);
		di.m_protocolType = "1";
		// The network address is copied to the cached self device as well, so both copies agree.
		di.m_ip = SFUtils.getActiveNetWorkAddress(context);
		EnhanceDevice edi = DeviceCache.getInstance().myself();
		edi.getDeviceInfo().m_ip = di.m_ip;

		di.m_port = "6223";
		di.m_desc = str[3];
		di.m_downloadPath = Environment.getExternalStorageDirectory().getPath() + "/MagicplusDefault/";
		di.m_protocolVersion = protocol_version;
		di.buildVersion = build_version;
		di.m_pStatus = "offline";
		di.m_pModel = Build.MODEL;

		// With a network, the net device list is reset unless this device is exactly USB only.
		// With no network, the connect method keeps at most the USB flag, and only when
		// gLimitation does not also have that bit.
		if(!checkAvailableNetworkType(context).equals("none"))
		{
			if(di.getConnectMethod() != SFDeviceInfo.CONNECT_TYPE_USB)
				service.resetAllNetDeviceInfoList();
		}
		else
		{
			di.setConnectMethod((~gLimitation) & SFDeviceInfo.CONNECT_TYPE_USB);
		}
	}

	private void ClrLaunchParam() {
		SFLaunchService service = getLinkAPI().getLauncherService();
		// Leaves only the USB route; used when the network may not be used.
		service.getSelfDevInfo().setConnectMethod(SFDeviceInfo.CONNECT_TYPE_USB);
	}

	@Override
	public void onDestroy() {
		mLog.printAndSave(TAG1, CLS + "onDestroy.");
		// Set before anything else so a running login thread sees it and stops reporting.
		destroyFlag = true;
		firstInitedFlag = false;
		// Exit runs on a separate thread, so onDestroy does not wait for it; LinkAPI is nulled
		// only after the exit, so calls arriving in between still reach it.
		new Thread() {
			public void run() {
				exitService();
				setLinkAPI(null);
			}
		}.start();
		unregisterReceiver(NSRecvr);
		unregisterReceiver(IMRecvr);
		// Remote listener records are dropped along with the receivers.
		rStore.clear();
		LogUtils.destroy();
		super.onDestroy();
		mLog.printAndSave(TAG1, CLS + "onDestroy finished.");
	}

	private String checkAvailableNetworkType(Context context)
	{
		// Returns wifi, mobile or none from the active network's type name, matching upper or
		// lower case; an active network of any other type also counts as none.
		ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((con.getActiveNetworkInfo() != null) && (con.getActiveNetworkInfo().isAvailable()))
        {
            if ((con.getActiveNetworkInfo().getTypeName().contains("WIFI")) || (con.getActiveNetworkInfo().getTypeName().contains("wifi")))
			{
				mLog.printAndSave(TAG, "SuperDeviceLinkService: wifi network on ++++++++++++++");
				//wifi available
				return "wifi";
			}
			else if ((con.getActiveNetworkInfo().getTypeName().contains("MOBILE")) || (con.getActiveNetworkInfo().getTypeName().contains("mobile"))){
				mLog.printAndSave(TAG, "SuperDeviceLinkService: mobile network on ++++++++++++++");
				//3g available
				return "mobile";
			}
        }

		mLog.printAndSave(TAG, "SuperDeviceLinkService:  network is unavailable ++++++++++++++");
		return "none";
	}

	public void onInitSendComplete(String taskID) {
		synchronized (this) {
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### onInitSendComplete -- recieve new taskID = " + taskID);
			// Stores the task id for syncRequest and wakes every waiter; each waiter reads the
			// field that matches its own action.
			cupNewTaskId = taskID;
			this.notifyAll();
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### After InitSend Notify");
		}
	}

	public void onGetBoxInfo(String boxInfo) {
		synchronized (this) {
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### onGetBoxInfo -- recieve boxInfo = " + boxInfo);
			// Stores the box info for a waiting getMyboxUserInfo request and wakes every waiter.
			cupBoxInfo = boxInfo;
			this.notifyAll();
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### After BoxInfo Notify");
		}
	}

	public void onOperateFinished(final TaskInfoSendTo taskInfo, final String operation) {
	}

	public void onDeleted(String status){
		synchronized (this) {
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### onDeleted -- status = " + status);
			// Stores the delete status for a waiting delete request and wakes every waiter.
			cupDelStatus = status;
			this.notifyAll();
			mLog.printAndSave(TAG, "SuperDeviceLinkService: ######### After Delete Notify");
		}
	}

	/**
	 * Returns null once the exit thread started by onDestroy has run.
	 */
	public SuperDeviceLinkAPI getLinkAPI() {
		return LinkAPI;
	}

	public void setLinkAPI(SuperDeviceLinkAPI linkAPI) {
		LinkAPI = linkAPI;
	}

	public class LoginTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

	}

    /**
     * Registered for connectivity changes in onCreate; restarts the login when a connection
     * returns after a loss, and removes the registration when the connection goes away.
     */
    public class NetworkStatusReceiver extends BroadcastReceiver {

    	private static final String CLS = "NetworkStateReceiver: ";
    	/**
    	 * Starts true, so a connected broadcast that arrives before any loss does not start a
    	 * reconnect; each disconnect sets it false and the next connect sets it true again.
    	 */
    	private boolean isFirstBroadcast = true;

        public void onReceive(Context paramContext, Intent paramIntent) {

            // Reads the state of the network the broadcast describes; a missing networkInfo extra
            // gives null and is handled as a disconnect.
            if (isWifiNetworkAvailable(paramIntent) == NetworkInfo.State.CONNECTED) {
             	mLog.printAndSave(TAG, CLS + "wifi state changed ----> connected");

             	if(!isFirstBroadcast){
             	isFirstBroadcast = true;
             	mLog.printAndSave(TAG, CLS + "************ reconnect server *************");
                configServiceAndRun(true);
             	}
            } else {
             	mLog.printAndSave(TAG, CLS + "wifi state changed ----> disconnect");
             	isFirstBroadcast = false;

             	String networkType = checkAvailableNetworkType(paramContext);
            	// Network devices are dropped and listeners told of the loss only when no network
            	// remains, or only mobile remains under stream control; every disconnect removes
            	// the registration.
            	if((isStreamControlled() && "mobile".equals(networkType)) || "none".equals(networkType))
            	{
            		mLog.printAndSave(TAG, CLS + "************ mobile network forbid access data network or no mobile network************ ");
            		ISFXmppListener[] snapshot = listeners.toArray(new ISFXmppListener[0]);
            		for(int j = 0; j < snapshot.length; j++)
        			{
						try {
						mLog.printAndSave(TAG, "################listener : lose network ");
						snapshot[j].onLoseNetwork();
						} catch (RemoteException e) {
							e.printStackTrace();
			        	}
        			}

            		ClrLaunchParam();
            		getLinkAPI().getLauncherService().clearAllNetworkDevices();
            	}
            	getLinkAPI().superDeviceUnregister(false, 0);
            }
        }

        private NetworkInfo.State isWifiNetworkAvailable(Intent intent){

        	NetworkInfo.State state = null;
        	// networkInfo is the key of ConnectivityManager.EXTRA_NETWORK_INFO.
        	Parcelable parcelable = intent.getParcelableExtra("networkInfo");
        	if (parcelable != null)
        	{
        		NetworkInfo localNetworkInfo = (NetworkInfo)parcelable;
        		state = localNetworkInfo.getState();
        	}

        	return state;
        }
    }

    /**
     * Forwards the msg extra of an internal broadcast to every device LinkAPI knows.
     */
    public class InternalMsgReceiver extends BroadcastReceiver {

    	private static final String CLS = "LocalSDKMsgReceiver: ";

    	@Override
		public void onReceive(Context context, Intent intent) {

    		mLog.printAndSave(TAG, CLS + "receive local SDK message ----> " + intent.getAction() + " " + intent.getStringExtra("msg"));

    		String payload = intent.getStringExtra("msg");
    		String module = intent.getStringExtra("module_name");
    		// Without module_name, the message goes out with core_service as its app id.
    		if(module == null)
    			module = "core_service";



			List<String> idList = getLinkAPI().GetDeviceIdList();

			if (idList == null || idList.isEmpty())
				return;
			for (int i = 0; i < idList.size(); i++) {
				try {
					// Sent on channel 0 so any shared route may carry it; per-device results are
					// ignored.
					buildAndSendMessage(idList.get(i), module, "message_service", payload, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

    }

    /**
     * Keeps per-app route flags and, for each route, a counter of apps whose limit type has that
     * route's bit clear; a counter of 0 sets that route's bit in getLimitation. The counters stay
     * in step with limitMap only if they change through these methods.
     */
    private class limitationManager
    {
    	private int cableCount;//count number of apps that limit usb mode
    	private int lanCount;//count number of apps that limit lan mode
    	private int wanCount;//count number of apps that limit wan mode
    	/**
    	 * Maps an app name to three flags copied from limitType bits 2, 1 and 0, each holding
    	 * either the bit's value (4, 2, 1) or 0.
    	 */
    	private HashMap<String, int[]> limitMap;

    	limitationManager(){
    		cableCount = 0;
    		lanCount = 0;
    		wanCount = 0;
    		limitMap = new HashMap<String, int[]>();
    	}

    	private int getLimitation()
    	{
    		// A route's bit is set when no app counts toward it. An empty map sets all three,
    		// giving 7; one app with limitType 1 gives cableCount 1, lanCount 1 and wanCount 0, so
    		// the mask is 1.
    		return countCable() << 2 | countLan() << 1 | countWan();
    	}

    	private int createAppsLimitation(String app, int limitType)
    	{
    		int [] value = new int[3];
    		value[0] = limitType & 4;
    		value[1] = limitType & 2;
    		value[2] = limitType & 1;
    		// An app already present keeps its flags, and the counters are not touched.
    		if(!limitMap.containsKey(app))
    		{
    			limitMap.put(app, value);//add app to map
    			if(value[0] == 0) cableCount++;
    			if(value[1] == 0) lanCount++;
    			if(value[2] == 0) wanCount++;
    		}
    		return limitMap.size();
    	}

    	private void addOnAppsLimitation(String app, int limitType)
    	{
    		int [] value = new int[3];
    		value[0] = limitType & 4;
    		value[1] = limitType & 2;
    		value[2] = limitType & 1;
    		// Add-on can only clear more flags: a flag already 0 stays 0 and is not counted twice,
    		// and a bit set in limitType never sets a flag back.
    		if(limitMap.containsKey(app))
    		{
    			int [] v = limitMap.get(app);
    			if(value[0] == 0 && v[0] != 0)
    			{
    				v[0] = 0;
    				cableCount++;
    			}
    			if(value[1] == 0 && v[1] != 0)
    			{
    				v[1] = 0;
    				lanCount++;
    			}
    			if(value[2] == 0 && v[2] != 0)
    			{
    				v[2] = 0;
    				wanCount++;
    			}
    		}
    		else
    			mLog.printAndSave(TAG, "SuperDeviceLinkService: App not exist, can't add on limit");
    	}

    	private void changeAppLimitation(String app, int limitType, boolean isAddOn)
    	{
    		if(!isAddOn)
    		{
    			// Replacing means remove then create, so the counts for the old flags are undone
    			// before the new ones are counted.
    			removeAppsLimitation(app);
    			createAppsLimitation(app, limitType);
    		}
    		else
    		{
    			addOnAppsLimitation(app, limitType);
    		}
    	}

    	private int removeAppsLimitation(String app)
    	{
    		if(limitMap.containsKey(app))
    		{
    			int [] value = limitMap.get(app);
    			// Undoes exactly the increments counted for this app's current flags; an app that
    			// is not present changes nothing.
    			if(value[0] == 0) cableCount--;
    			if(value[1] == 0) lanCount--;
    			if(value[2] == 0) wanCount--;
    			limitMap.remove(app);
    		}
    		return limitMap.size();
    	}

    	private int getCableCount(){
    		return cableCount;
    	}

    	private int getLanCount(){
    		return lanCount;
    	}

    	private int getWanCount(){
    		return wanCount;
    	}

    	private int countCable(){
    		return getCableCount() > 0 ? 0 : 1;
    	}

    	private int countLan(){
    		return getLanCount() > 0 ? 0 : 1;
    	}

    	private int countWan(){
    		return getWanCount() > 0 ? 0 : 1;
    	}
    }
}
