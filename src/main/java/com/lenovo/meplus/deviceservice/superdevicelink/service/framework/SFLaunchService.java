/*
 * Keeps this device's description and a table of peer devices keyed by device id, and tells
 * registered listeners when peers come online, go offline or change. Bus events reach discovery():
 * online on pType "4" is fetched by a USB bus request, online on other types except "2" by an HTTP
 * lookup, and each result goes through addDevice. addDevice merges the entry, ORs in a connection
 * bit, and probes LAN reachability by opening a socket and waiting up to 2000 ms on this object's
 * monitor. onRecvMessage ends that wait on "ready_ok", and also handles JSON chat actions, such as
 * answering get_device_info with this device's own description. The m_pDeviceList monitor guards
 * the peer table, and this object's monitor guards the LAN handshake and the self service list.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.MacsInfo;
import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFDeviceListener;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.DeviceCache;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.EnhanceDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts both as a service on the bus and as a client of it: requests are rejected with -1, while
 * responses and outgoing requests are forwarded to the bound bus.
 */
public class SFLaunchService extends SFBaseService implements SFBaseClientInterface {
	private LogUtils mLog = LogUtils.getLogUtils();
	private SFVirtualBus m_pBindBus = null;
	/**
	 * Every notification loop first copies this Vector with toArray, so a listener that registers
	 * or unregisters during a callback does not disturb the iteration in progress.
	 */
	private Vector<ISFDeviceListener> devlisteners = new Vector<ISFDeviceListener>();
	/**
	 * Describes this device; its id is set by loginCB, it is the sender in bus requests, and it is
	 * what get_device_info replies describe.
	 */
	private SFDeviceInfo m_selfDeviceInfo = new SFDeviceInfo();
	/**
	 * Peer devices keyed by device id; this map's own monitor is the lock taken around every read
	 * or change of the table.
	 */
	private HashMap<String, SFDeviceInfo> m_pDeviceList = new HashMap<String, SFDeviceInfo>();
	/**
	 * Filled only by resetAllNetDeviceInfoList with the very objects it puts into m_pDeviceList,
	 * so later edits to those entries show in both maps.
	 */
	private HashMap<String, SFDeviceInfo> m_InitialDeviceInfoList = new HashMap<String, SFDeviceInfo>();
	/**
	 * Records per device and per protocol whether each bus is online; the offline handling asks it
	 * whether all buses are down.
	 */
	private SFDeviceStatusArbitration statusArbit = new SFDeviceStatusArbitration();
	private Context context;
	public SFLaunchService(Context context,String pName) {
		SrvInfo.setServiceName(pName);
		// Takes the text after the first "@" in toString() and appends the digit 1 by string
		// concatenation, so "abc123" becomes "abc1231"; a toString() with no "@" would throw
		// ArrayIndexOutOfBoundsException here.
		SrvInfo.setServiceId(toString().split("@")[1] + 1);
		SrvInfo.setStatus("online");
		SrvInfo.setServiceType("framework_internal");

		m_pIsExport = false;
		this.context = context;
	}

	static final private String TAG2 = "devicestatus1";
	final private static String TAG1 = "showdevicelist1";
	final private static String TAG = "superdevicelink1";
	private static final String CLS = "LaunchService: ";

	/**
	 * Returns the live object rather than a copy, so callers that change it do so outside this
	 * monitor.
	 */
	public synchronized SFDeviceInfo getSelfDevInfo() {
		return m_selfDeviceInfo;
	}

	/**
	 * The lock covers only the return; callers get the live map and must synchronize on it
	 * themselves while iterating or changing it.
	 */
	public HashMap<String, SFDeviceInfo> getInitialDeviceList() {
		synchronized (m_InitialDeviceInfoList) {
			return m_InitialDeviceInfoList;
		}
	}

	/**
	 * Same as getInitialDeviceList: the caller receives the shared table and must hold its monitor
	 * while walking it.
	 */
	public HashMap<String, SFDeviceInfo> getDeviceList() {
		synchronized (m_pDeviceList) {
			return m_pDeviceList;
		}
	}

	@Override
	public int onRequest(SFReqMsg msg) {
		return -1;
	}

	public void bindVirtualBus(SFVirtualBus bus) {
		this.m_pBindBus = bus;
	}

	@Override
	public int response(SFRespMsg outArg) {
		// bindVirtualBus must have been called first, or m_pBindBus is null here.
		m_pBindBus.response(outArg);
		return 0;
	}

	/**
	 * authdata is not consulted; the result only says whether userName is currently a key of the
	 * peer table.
	 */
	public boolean check(String authdata, String userName) {
		synchronized (m_pDeviceList) {
			return m_pDeviceList.containsKey(userName);
		}
	}

	/**
	 * Stores the full JID of this device after login.
	 * @param FullJID
	 */
	public void loginCB(String FullJID) {
		// Only the device id is set; it later serves as the sender id in bus requests and is how
		// resetAllNetDeviceInfoList skips this device.
		m_selfDeviceInfo.m_pDeviceId = FullJID;
	}

	@Override
	public int onResponse(SFRespMsg msg) {
		// Only responses from the "p2p_checker" service are handled; everything else is logged and
		// ignored, and the return value is 0 either way.
		if (msg.m_pServiceName.equals("p2p_checker")) {
			JSONTokener jsonParser;
			try {
				// Only the first argument is parsed; a top-level value that is not a JSON object
				// would raise ClassCastException, which the JSONException handler does not catch.
				jsonParser = new JSONTokener(msg.m_args.get(0));
				JSONObject p2p_response = (JSONObject) jsonParser.nextValue();
				// optString yields "" for a missing key, so a response without an action is
				// skipped without error.
				if(p2p_response.optString("action").equalsIgnoreCase("rsp_net_type")){
					String id = p2p_response.optString("des_devid");
					String ip = p2p_response.optString("des_ip");
					String port = p2p_response.optString("p2pproxy_port");
					String type = p2p_response.optString("net_type");
					mLog.printAndSave(TAG, CLS+"P2P response status to launcher ~~~~~~~~"+id+" "+ip+":"+port);
					synchronized(m_pDeviceList){
						// Responses for ids not in the table change nothing.
						if(m_pDeviceList.containsKey(id)){
							SFDeviceInfo devInfo = m_pDeviceList.get(id);
							devInfo.setNetType(type);
							devInfo.m_ip		 = ip;
							// The port is replaced only for the "wlan" net type; for any other
							// type the stored m_port stays as it was.
							if(type.equalsIgnoreCase("wlan")){
								devInfo.m_port   = port;
							}
						}
					}
					// Runs even when the id is unknown, in which case only the two separator lines
					// are logged.
					showDeviceChange(id, "p2pchecker");
				}
			// Logged for every successfully parsed p2p_checker response, including those whose
			// action is not rsp_net_type.
			mLog.printAndSave(TAG, CLS+"######### P2P module has reset the device information");
			} catch (JSONException e) {
				mLog.printAndSave(TAG, CLS+"######### P2P module parse netType error");
				e.printStackTrace();
			}
			
		} else {
			mLog.printAndSave(TAG, "not a P2P checker response, ignore it~~~");
		}
		return 0;
	}

	/**
	 * Looks up the Lenovo id of a known device.
	 * @param DeviceId
	 * @return lenovoId
	 */
	public String GetLenovoIdByDeviceId(String DeviceId) {
		synchronized (m_pDeviceList) {
			String Id;
			// An empty table and an unknown id both give the "LENOVO_NULL_ID" sentinel; a known
			// device whose m_pLenovoId is null returns null.
			if (m_pDeviceList.isEmpty())
				Id = "LENOVO_NULL_ID";
			else if (m_pDeviceList.containsKey(DeviceId))
				Id = m_pDeviceList.get(DeviceId).m_pLenovoId;
			else
				Id = "LENOVO_NULL_ID";
			return Id;
		}
	}

	/**
	 * Looks up the IP address of a known device.
	 * @param ID
	 * @return ip, or null if the device is unknown
	 */
	public String getDeviceIpByID(String ID) {
		synchronized (m_pDeviceList) {
			String ip = null;
			// null means the id is unknown, but a known device can also return null if its m_ip
			// was never set.
			if (m_pDeviceList.containsKey(ID))
				ip = m_pDeviceList.get(ID).m_ip;
			return ip;
		}
	}

	/**
	 * Looks up the alias of a known device.
	 * @param ID
	 * @return DeviceAlias, or an empty string if the device is unknown
	 */
	public String getAliasByID(String ID)
	{
		String Alias;
		synchronized (m_pDeviceList) {			
			// Unknown ids give "" rather than null.
			if (m_pDeviceList.containsKey(ID))
				Alias = m_pDeviceList.get(ID).m_deviceAlias;
			else
				Alias = "";
			return Alias;
		}
		
	}
	
	public void postConnectShow(String TAG) {
		showDeviceList(TAG);
	}

	/**
	 * Logs one device's details; it walks every key but prints only the entry whose key equals
	 * devId, all while holding the table lock.
	 */
	private void showDeviceChange(String devId , String tag){
		synchronized (m_pDeviceList) {
			Set<String> m_set = m_pDeviceList.keySet();
			Iterator<String> it = m_set.iterator();
			String name;
			SFDeviceInfo deviceInfo = null;
			int connectflag;
			String connectedList = "";
			mLog.printAndSave(tag, CLS+"###################################################################");
			while (it.hasNext()) {
				name = it.next();
				if(name.equals(devId)){
					deviceInfo = m_pDeviceList.get(name);
					mLog.printAndSave(tag, CLS+" usename : " + deviceInfo.m_pUserUid);
					mLog.printAndSave(tag, CLS+" ip : " + deviceInfo.m_ip);
					mLog.printAndSave(tag, CLS+" port : " + deviceInfo.m_port);
					mLog.printAndSave(tag, CLS+" desc : " + deviceInfo.m_desc);
					mLog.printAndSave(tag, CLS+" deviceid : " + deviceInfo.m_pDeviceId);
					mLog.printAndSave(tag, CLS+" devicetype : " + deviceInfo.m_pDeviceType);
					mLog.printAndSave(tag, CLS+" lenovoid : " + deviceInfo.m_pLenovoId);
					mLog.printAndSave(tag, CLS+" protocol type : " + deviceInfo.m_protocolType);
					mLog.printAndSave(tag, CLS+" device alias : " + deviceInfo.m_deviceAlias);
					mLog.printAndSave(tag, CLS+" device download path : " + deviceInfo.m_downloadPath);
					mLog.printAndSave(tag, CLS+" device protocol version : " + deviceInfo.m_protocolVersion);
					mLog.printAndSave(tag, CLS+" device build version : " + deviceInfo.buildVersion);

					connectflag = deviceInfo.getConnectMethod();

					// Decodes the connection bit mask: a flag with the USB and WAN bits set prints
					// "USB XMPP ".
					if ((connectflag & SFDeviceInfo.CONNECT_TYPE_USB) != 0)
						connectedList += "USB ";
					if ((connectflag & SFDeviceInfo.CONNECT_TYPE_LAN) != 0)
						connectedList += "IGRS ";
					if ((connectflag & SFDeviceInfo.CONNECT_TYPE_WAN) != 0)
						connectedList += "XMPP ";
					mLog.printAndSave(tag, CLS+" device connect type : " + connectedList);
					connectedList = "";

					mLog.printAndSave(tag, CLS+" status : " + deviceInfo.m_pStatus);
					
					mLog.printAndSave(tag, CLS+" services info: ");
					if (deviceInfo.m_pServiceList != null && !deviceInfo.m_pServiceList.isEmpty()) {
						for (int j = 0; j < deviceInfo.m_pServiceList.size(); j++) {
							SFServiceInfo info = deviceInfo.m_pServiceList
									.get(j);
							mLog.printAndSave(tag, CLS+"           --------------------------------------------------");
							mLog.printAndSave(tag, CLS+" serviceid : " + info.getServiceId());
							mLog.printAndSave(tag, CLS+" servicename : " + info.getServiceName());
							mLog.printAndSave(tag, CLS+" servicetype : " + info.getServiceType());
							mLog.printAndSave(tag, CLS+" servicestatus : " + info.getStatus());
						}
					} else {
						mLog.printAndSave(tag, CLS+"        no service in device: " + deviceInfo.m_pDeviceId);
					}
				}
			}
		}
		// The closing separator is written after the table lock is released.
		mLog.printAndSave(tag, CLS+"###################################################################");
	}
	/**
	 * Logs all known devices followed by this device.
	 */
	public void showDeviceList(String tag) {
		// Logs every peer and then this device, all under the table lock; the self block leaves
		// out port, description and status.
		synchronized (m_pDeviceList) {
			Set<String> m_set = m_pDeviceList.keySet();
			Iterator<String> it = m_set.iterator();
			String name;
			SFDeviceInfo deviceInfo = null;
			int connectflag;
			String connectedList = "";
			mLog.printAndSave(tag, CLS+"###################################################################");
			while (it.hasNext()) {
				name = it.next();
				deviceInfo = m_pDeviceList.get(name);
				mLog.printAndSave(tag, CLS+" usename : " + deviceInfo.m_pUserUid);
				mLog.printAndSave(tag, CLS+" ip : " + deviceInfo.m_ip);
				mLog.printAndSave(tag, CLS+" port : " + deviceInfo.m_port);
				mLog.printAndSave(tag, CLS+" desc : " + deviceInfo.m_desc);
				mLog.printAndSave(tag, CLS+" deviceid : " + deviceInfo.m_pDeviceId);
				mLog.printAndSave(tag, CLS+" devicetype : " + deviceInfo.m_pDeviceType);
				mLog.printAndSave(tag, CLS+" lenovoid : " + deviceInfo.m_pLenovoId);
				mLog.printAndSave(tag, CLS+" protocol type : " + deviceInfo.m_protocolType);
				mLog.printAndSave(tag, CLS+" device alias : " + deviceInfo.m_deviceAlias);
				mLog.printAndSave(tag, CLS+" device download path : " + deviceInfo.m_downloadPath);
				mLog.printAndSave(tag, CLS+" device protocol version : " + deviceInfo.m_protocolVersion);
				mLog.printAndSave(tag, CLS+" device build version : " + deviceInfo.buildVersion);

				connectflag = deviceInfo.getConnectMethod();

				if ((connectflag & SFDeviceInfo.CONNECT_TYPE_USB) != 0)
					connectedList += "USB ";
				if ((connectflag & SFDeviceInfo.CONNECT_TYPE_LAN) != 0)
					connectedList += "IGRS ";
				if ((connectflag & SFDeviceInfo.CONNECT_TYPE_WAN) != 0)
					connectedList += "XMPP ";
				mLog.printAndSave(tag, CLS+" device connect type : " + connectedList);
				// Reset per device so one device's connection labels do not carry over into the
				// next one's line.
				connectedList = "";

				mLog.printAndSave(tag, CLS+" status : " + deviceInfo.m_pStatus);

				mLog.printAndSave(tag, CLS+" services info: ");
				if (deviceInfo.m_pServiceList != null && !deviceInfo.m_pServiceList.isEmpty()) {
					for (int j = 0; j < deviceInfo.m_pServiceList.size(); j++) {
						SFServiceInfo info = deviceInfo.m_pServiceList
								.get(j);
						mLog.printAndSave(tag, CLS+"           --------------------------------------------------");
						mLog.printAndSave(tag, CLS+" serviceid : " + info.getServiceId());
						mLog.printAndSave(tag, CLS+" servicename : " + info.getServiceName());
						mLog.printAndSave(tag, CLS+" servicetype : " + info.getServiceType());
						mLog.printAndSave(tag, CLS+" servicestatus : " + info.getStatus());
					}
				} else {
					mLog.printAndSave(tag, CLS+"        no service in device: " + deviceInfo.m_pDeviceId);
				}
				mLog.printAndSave(tag, CLS+"================================================================");
			}
			mLog.printAndSave(tag, CLS+"SelfDeviceInfo: ");
			mLog.printAndSave(tag, CLS+" usename : " + m_selfDeviceInfo.m_pUserUid);
			mLog.printAndSave(tag, CLS+" ip : " + m_selfDeviceInfo.m_ip);
			mLog.printAndSave(tag, CLS+" deviceid : " + m_selfDeviceInfo.m_pDeviceId);
			mLog.printAndSave(tag, CLS+" devicetype : " + m_selfDeviceInfo.m_pDeviceType);
			mLog.printAndSave(tag, CLS+" lenovoid : " + m_selfDeviceInfo.m_pLenovoId);
			mLog.printAndSave(tag, CLS+" protocol type : " + m_selfDeviceInfo.m_protocolType);
			mLog.printAndSave(tag, CLS+" device alias : " + m_selfDeviceInfo.m_deviceAlias);
			mLog.printAndSave(tag, CLS+" device download path : " + m_selfDeviceInfo.m_downloadPath);
			mLog.printAndSave(tag, CLS+" device protocol version : " + m_selfDeviceInfo.m_protocolVersion);
			mLog.printAndSave(tag, CLS+" device build version : " + m_selfDeviceInfo.buildVersion);

			connectflag = m_selfDeviceInfo.getConnectMethod();

			if ((connectflag & SFDeviceInfo.CONNECT_TYPE_USB) != 0)
				connectedList += "USB ";
			if ((connectflag & SFDeviceInfo.CONNECT_TYPE_LAN) != 0)
				connectedList += "IGRS ";
			if ((connectflag & SFDeviceInfo.CONNECT_TYPE_WAN) != 0)
				connectedList += "XMPP ";
			mLog.printAndSave(tag, CLS+" device connect type : " + connectedList);
			mLog.printAndSave(tag, CLS+" services info: ");
			if (m_selfDeviceInfo.m_pServiceList != null && !m_selfDeviceInfo.m_pServiceList.isEmpty()) {
				for (int j = 0; j < m_selfDeviceInfo.m_pServiceList.size(); j++) {
					SFServiceInfo info = m_selfDeviceInfo.m_pServiceList.get(j);
					mLog.printAndSave(tag, CLS+"           --------------------------------------------------");
					mLog.printAndSave(tag, CLS+" serviceid : " + info.getServiceId());
					mLog.printAndSave(tag, CLS+" servicename : " + info.getServiceName());
					mLog.printAndSave(tag, CLS+" servicetype : " + info.getServiceType());
					mLog.printAndSave(tag, CLS+" servicestatus : " + info.getStatus());
				}
			} else {
				mLog.printAndSave(tag, CLS+"        no service in selfdevice ");
			}
			mLog.printAndSave(tag, CLS+"================================================================");
			mLog.printAndSave(tag, CLS+"####################################################################");
		}
	}

	/**
	 * The caller must set the net type to "default" first, as both callers do, so a stale "lan" is
	 * not mistaken for a fresh handshake. The result is true only if the net type reads "lan" when
	 * the wait ends; with a null ip it returns false at once without waiting.
	 */
	private boolean queryDeviceNetType(SFDeviceInfo devInfo) {		
		boolean result = false;		
		if(null!=devInfo.m_ip)
		{
			// Opening the socket prompts the peer's "ready_ok" message, which onRecvMessage turns
			// into net type "lan" and a notify on this object.
			m_pBindBus.socketConnect(devInfo.m_ip, devInfo.m_LanPort);	
			// wait for the "ready_ok" message (see onRecvMessage) to mark the device as LAN
			synchronized (this) {				
				try {
					// Ends after 2000 ms or on any notify to this monitor. A notify for a
					// different device also ends it, and the check below then reads whatever this
					// device's net type is at that moment. A notify sent before this wait starts
					// is missed, so the full timeout runs.
					wait(2000);	
				} catch (InterruptedException e) {					
					e.printStackTrace();					
				}
				if (devInfo.getNetType().equals("lan")) {					
					result = true;			
				}				
			}			
		}		
		else
			mLog.printAndSave(TAG, "ip is null, igrs client couldn't connect");		
		return result;		
	}
	
	
	/**
	 * Sends get_device_info to userId@Deviceid from a background thread, so the caller does not
	 * block; answers come back as response_device_info messages in onRecvMessage.
	 */
	private void requestDevInfoByXmpp(final String userId ,final String Deviceid)
	{
		Thread requestThread = new Thread(new Runnable() {
			public void run() {
				// Counts down from 3 and breaks after the send at 0, giving exactly three sends
				// about 300 ms apart.
				int count = 3;
				while (true) {
					count--;

					mLog.printAndSave(TAG, "sending async get device info message");
					SFChatMsg chatMsg = new SFChatMsg();
					chatMsg.m_to = userId + "@"+Deviceid;
					chatMsg.m_pServiceName = "launch_service";
					chatMsg.m_pClientName = "launch_service";
					chatMsg.msgType = "1";
					try {
						JSONObject jo = new JSONObject();
						jo.put("action", "get_device_info");
						chatMsg.m_body = jo.toString();
	
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					m_pBindBus.sendMessage(chatMsg, false);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					if (count <= 0) {
						break;
					}
	
				}
			}
		});
		requestThread.start();
	}
	
	private SFDeviceInfo requestDevInfoByHttp(String deviceid){
		// Blocks for the HTTP lookup and then, inside addDevice, for the LAN probe of up to 2000
		// ms.
		SFDeviceInfo deviceInfo = SFHttpDeviceDiscover.getDeviceInfo(context,
				deviceid);
		if (null != deviceInfo) {
			if (TextUtils.isEmpty(deviceInfo.m_port)) {
				// A device that reports no port gets this default port string.
				deviceInfo.m_port = "6223";
			}

			// Registered with the WAN bit, then also put into the shared DeviceCache; a failed
			// lookup adds nothing and returns null.
			addDevice(deviceInfo, SFDeviceInfo.CONNECT_TYPE_WAN);

			DeviceCache.getInstance().addDevice(deviceInfo);
		}else{
			deviceInfo=null;
		}
		return deviceInfo;
	}
	
	private SFDeviceInfo requestDevInfoByIGRS(String deviceId){
		SFReqMsg msg = new SFReqMsg();
		// Message type "2" selects the LAN bus for the info request, matching the pType used for
		// LAN in discovery.
		msg.msgType = "2";
		msg.m_from = m_selfDeviceInfo.m_pDeviceId;
		msg.m_to = deviceId;
		SFDeviceInfo deviceInfo = m_pBindBus.request(msg, deviceId);
		// A device is accepted only if its m_pLenovoId equals this device's; a missing id or a
		// different one yields null and leaves the table unchanged.
		if (null != deviceInfo && null != deviceInfo.m_pLenovoId ) {
			if (!deviceInfo.m_pLenovoId.equals(m_selfDeviceInfo.m_pLenovoId)) {
				deviceInfo=null;
			}else{
				addDevice(deviceInfo, SFDeviceInfo.CONNECT_TYPE_LAN);
			}
		}else{
			deviceInfo=null;
		}
		return deviceInfo;
	}
	
	
	private SFDeviceInfo requestDevInfoByUSB(String deviceId){
		SFReqMsg msg = new SFReqMsg();
		// Message type "4" selects the USB bus; unlike the LAN path, no account id comparison is
		// made before adding.
		msg.msgType = "4";
		msg.m_from = m_selfDeviceInfo.m_pDeviceId;
		msg.m_to = deviceId;
		SFDeviceInfo deviceInfo = m_pBindBus.request(msg, deviceId);
		if(null == deviceInfo) {
			deviceInfo=null;
		}else {
			addDevice(deviceInfo, SFDeviceInfo.CONNECT_TYPE_USB);
		}
		return deviceInfo;
	}
	
	
	/**
	 * Inserts or refreshes a peer, marks it online with the given connection bit, probes LAN
	 * reachability, notifies listeners and logs it. A null or empty device id makes the call do
	 * nothing at all.
	 */
	private void addDevice(SFDeviceInfo deviceInfo,int connType){
		String deviceId = deviceInfo.m_pDeviceId;
		
		SFDeviceInfo newestDevInfo = null;
		
		if (!TextUtils.isEmpty(deviceId)) {

			synchronized (m_pDeviceList) {
				// A new device's connection mask is set to just connType, and the caller's object
				// becomes the stored entry.
				if (!m_pDeviceList.containsKey(deviceId)) {
					deviceInfo.m_pStatus = "online";
					deviceInfo.setConnectMethod(connType);
					m_pDeviceList.put(deviceId, deviceInfo);
				}
				else {
					mLog.printAndSave(TAG2, "found an exist device in server, refresh it! ");
					// An existing entry is updated field by field instead of replaced, so
					// references already held elsewhere, such as in m_InitialDeviceInfoList, see
					// the new values. m_pUserUid, m_pModel and m_Macs are not copied over.
					SFDeviceInfo tmpInfo = m_pDeviceList.get(deviceId);
					tmpInfo.m_ip = deviceInfo.m_ip;
					tmpInfo.m_desc = deviceInfo.m_desc;
					tmpInfo.m_port = deviceInfo.m_port;
					tmpInfo.m_LanPort = deviceInfo.m_LanPort;
					tmpInfo.m_pLenovoId = deviceInfo.m_pLenovoId;
					tmpInfo.m_pDeviceType = deviceInfo.m_pDeviceType;
					tmpInfo.m_deviceNetType = deviceInfo.m_deviceNetType;
					tmpInfo.m_deviceAlias = deviceInfo.m_deviceAlias;
					tmpInfo.m_downloadPath = deviceInfo.m_downloadPath;
					tmpInfo.m_protocolVersion = deviceInfo.m_protocolVersion;
					tmpInfo.buildVersion = deviceInfo.buildVersion;
					// ORs in the new bit: an entry that had USB and now arrives with WAN keeps
					// both bits.
					tmpInfo.setConnectMethod(tmpInfo.getConnectMethod() | connType);
					tmpInfo.m_pStatus = "online";
					tmpInfo.m_pServiceList = deviceInfo.m_pServiceList;
				}
				newestDevInfo = m_pDeviceList.get(deviceId);
			}
			// for non-USB connections, check whether the device is also reachable over LAN
			if (connType != SFDeviceInfo.CONNECT_TYPE_USB) {
				// The probe's boolean result is unused here; its outcome is whatever net type it
				// leaves on the entry, which listeners then read.
				newestDevInfo.setNetType("default");
				// The probe runs with m_pDeviceList released, so other users of the table are not
				// blocked during its wait of up to 2000 ms.
				queryDeviceNetType(newestDevInfo);
			}
			synchronized (m_pDeviceList) {
				// Listeners are called only after the probe, so they see "lan" if the handshake
				// arrived within the 2000 ms.
				ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
				for (int j = 0; j < listeners.length; j++) {
					try {
						// getAliasByID takes m_pDeviceList again; Java monitors are reentrant, so
						// this does not block.
						mLog.printAndSave(TAG2, "listener : online occured ----> "+getAliasByID(newestDevInfo.m_pDeviceId));
						// connType is passed as its decimal string.
						listeners[j].onDeviceOnline(newestDevInfo,String.valueOf(connType));
					} catch (RemoteException e) {						
						e.printStackTrace();
					}
				}
			}
			showDeviceChange(deviceInfo.m_pDeviceId, TAG1);
		}
	}
	
	
	
	/**
	 * Handles a device going online or offline on one of the buses.
	 */
	@Override
	public int discovery(final String userName, final String FullJID, String pType, String status) {
		// Uses the segment after the last "/": "user@host/dev42" gives "dev42", and an id with no
		// "/" is used whole. String.split drops trailing empty strings, so "a/b/" gives "b".
		final String deviceId = FullJID.split("/")[FullJID.split("/").length - 1];			//get deviceId in the FullJID
		// Recorded before any branch, so the arbitration sees every event, even the ones that
		// trigger no lookup below.
		statusArbit.changeProtocolStatus(deviceId, pType, status);							//record the status of this protocol for the device
		if (status.equals("online")) {
			// An online event on pType "2" makes no request here.
			if(!"2".equalsIgnoreCase(pType))
			{
				if("4".equalsIgnoreCase(pType))
				{
					requestDevInfoByUSB(deviceId);
				}
				else {
					requestDevInfoByHttp(deviceId);
				}
			}
		} else if (status.equals("offline")) {
			synchronized (m_pDeviceList) {
				if (m_pDeviceList.containsKey(deviceId)) {
					if ("2".equalsIgnoreCase(pType)) {
						// Clears only the bit of the bus that went down; for pType "1", a mask of
						// LAN, WAN and USB is left with just USB.
						m_pDeviceList.get(deviceId).setConnectMethod(m_pDeviceList.get(deviceId).getConnectMethod()
								& ~SFDeviceInfo.CONNECT_TYPE_LAN);
					}else if("4".equalsIgnoreCase(pType)){
						m_pDeviceList.get(deviceId).setConnectMethod(m_pDeviceList.get(deviceId).getConnectMethod()
								& ~SFDeviceInfo.CONNECT_TYPE_USB);
					}else if ("1".equalsIgnoreCase(pType)) {
						m_pDeviceList.get(deviceId).setConnectMethod(m_pDeviceList.get(deviceId).getConnectMethod()
                                & ~(SFDeviceInfo.CONNECT_TYPE_LAN | SFDeviceInfo.CONNECT_TYPE_WAN));
						// Also marks protocol "2" offline, so the AND arbitration below does not
						// count LAN as still up once protocol "1" drops.
						statusArbit.changeProtocolStatus(deviceId, "2", status);
					} else {
						mLog.printAndSave(TAG1, CLS+"not found such protocol ");
					}
				} else {
					mLog.printAndSave(TAG1, CLS+"not contain" + deviceId);
				}


				if(m_pDeviceList.containsKey(deviceId))
				{
					// When the arbitration reports every bus offline, the entry's status becomes
					// "offline". Both branches call onDeviceOffline with the same arguments, so
					// listeners can tell a full drop from a partial one only by the entry's
					// m_pStatus.
					if(statusArbit.arbitrateANDLogic(deviceId, status))
					{
						m_pDeviceList.get(deviceId).m_pStatus = "offline";
						ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
						for (int i = 0; i < listeners.length; i++) {
							try {
								mLog.printAndSave(TAG2, "listener : offline occured ---->  "+getAliasByID(deviceId));
								SFDeviceInfo di = m_pDeviceList.get(deviceId);
								listeners[i].onDeviceOffline(di,pType);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					else
					{
						mLog.printAndSave(TAG2, CLS+"Not all buses are offline, still connect");
						ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
						for (int i = 0; i < listeners.length; i++) {
							try {
								mLog.printAndSave(TAG2, "listener : partical bus offline occured ---->  "+getAliasByID(deviceId));
								SFDeviceInfo di = m_pDeviceList.get(deviceId);
								listeners[i].onDeviceOffline(di,pType);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}
		}

		return 0;
	}

	@Override
	public int request(SFReqMsg msg) {
		// Registers itself with the client manager on each call, before forwarding the request to
		// the bus.
		SFClientManager.getClientManager().addClient(this);
		m_pBindBus.request(msg);
		return 0;
	}

	@Override
	public String getName() {
		return SrvInfo.getServiceName();
	}

	/**
	 * Registers a listener for device status changes.
	 * @param devlistener
	 */
	public void registerDeviceListener(ISFDeviceListener devlistener) {
		// Vector allows duplicates: a listener registered twice is called twice per event, and
		// removeElement removes only its first occurrence.
		devlisteners.addElement(devlistener);
	}

	public void unregisterDeviceListener(ISFDeviceListener listener) {
		devlisteners.removeElement(listener);
	}

	@Override
	public int onPush(SFPushMsg msg) {

		return 0;
	}

	@Override
	public int onRecvMessage(SFChatMsg msg) {
		JSONTokener jsonParser;
		// Only the exact body "ready_ok" is the LAN handshake; any other body is parsed as JSON.
		if (msg.m_body.equals("ready_ok")) {
			// Takes only this object's monitor, never m_pDeviceList. clearAllNetworkDevices
			// holds m_pDeviceList while it waits for this handshake, so taking that lock here
			// would stall it until its 2000 ms timeout.
			synchronized (this) {
				mLog.printAndSave(TAG, CLS+"recv LAN(igrs) connected message from: "+ msg.m_pClientName);
				// The sender's client name is used as the device id key.
				SFDeviceInfo tmpInfo = m_pDeviceList.get(msg.m_pClientName);
				if (tmpInfo != null) {
					tmpInfo.setConnectMethod(tmpInfo.getConnectMethod() | SFDeviceInfo.CONNECT_TYPE_LAN);
					tmpInfo.setNetType("lan");
				} else {
					// Even for an unknown sender, the notify below still wakes a waiting probe
					// early, and that probe then reads its own device's net type.
					mLog.printAndSave(TAG, CLS+"lan active when wan not active, PC side status is wrong");
				}
				notify();
			}
			// Called after this monitor is released; it takes m_pDeviceList, so it waits for any
			// clearAllNetworkDevices pass still holding the table.
			showDeviceList(TAG);
		} else {
			jsonParser = new JSONTokener(msg.m_body);
			try {
				JSONObject internalMessage = (JSONObject) jsonParser.nextValue();
				String action = internalMessage.optString("action");

				if ("device_change".equalsIgnoreCase(action)) {
					mLog.printAndSave(TAG, CLS+"recv D change message from: " + msg.m_from + " " + msg.m_body);
					// Listeners receive a blank SFDeviceInfo; nothing from the message body is
					// copied into it.
					SFDeviceInfo devInfo = new SFDeviceInfo();
					ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
					for (int i = 0; i < listeners.length; i++) {
						// A RemoteException from one listener jumps to the outer handler, so the
						// remaining listeners are not called for this message.
						listeners[i].onDeviceUpdate(devInfo);
					}
				} else if ("service_change".equalsIgnoreCase(action)) {
					mLog.printAndSave(TAG, CLS+"recv S change message from: " + msg.m_from + " " + msg.m_body);
					SFServiceInfo servInfo = new SFServiceInfo();
					// Missing keys become "" through optString.
					servInfo.setServiceId(internalMessage.optString("service_id"));
					servInfo.setServiceName(internalMessage.optString("service_name"));
					servInfo.setServiceType(internalMessage.optString("service_type"));
					servInfo.setStatus(internalMessage.optString("service_status"));
					ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].onServiceOn(msg.m_from, servInfo);
					}
				} else if ("response_device_info".equalsIgnoreCase(action)) {
					mLog.printAndSave(TAG, CLS+"recv RESP message from: "+ msg.m_from+ " " + msg.m_body);
					SFDeviceInfo devInfo = new SFDeviceInfo();

					devInfo.m_pDeviceId = internalMessage.optString("device_id");
					devInfo.m_ip = internalMessage.optString("device_ip");
					devInfo.m_port = internalMessage.optString("device_port");
					// optInt gives 0 when the LAN port is absent or not numeric.
					devInfo.m_LanPort = internalMessage.optInt("device_lanport");
					devInfo.m_pLenovoId = internalMessage.optString("lenovo_id");
					devInfo.m_pDeviceType = internalMessage.optString("device_type");
					devInfo.m_deviceNetType = internalMessage.optString("nettype");
					devInfo.m_deviceAlias = internalMessage.optString("device_alias");
					devInfo.m_pStatus = internalMessage.optString("status");
					devInfo.m_pModel = internalMessage.optString("device_model");
					devInfo.m_deviceLongitude = internalMessage.optString("device_longitude");
					// The key spelling "device_tatitude" matches the one written by the
					// get_device_info reply below; changing one side alone breaks the exchange.
					devInfo.m_deviceLatitude = internalMessage.optString("device_tatitude");

					devInfo.m_protocolVersion = internalMessage.optString("protocol_version");
					devInfo.buildVersion = internalMessage.optString("build_version");

					int i;
					if (internalMessage.has("services")) {
						// Entries without service_name or service_id make getString throw, so the
						// whole message is dropped by the JSONException handler and the device is
						// not added.
						JSONArray services = internalMessage.getJSONArray("services");
						int servicecount = services.length();
						for (i = 0; i < servicecount; i++) {
							JSONObject jsonService = services.getJSONObject(i);
							String servicename = jsonService.getString("service_name");
							String serviceid = jsonService.getString("service_id");
							SFServiceInfo service = new SFServiceInfo();
							service.setServiceId(serviceid);
							service.setServiceName(servicename);
							devInfo.m_pServiceList.add(service);
						}
					}

					if (internalMessage.has("device_mac")) {
						JSONArray macs = internalMessage.getJSONArray("device_mac");
						int maccount = macs.length();
						for (i = 0; i < maccount; i++) {
							JSONObject mac = macs.getJSONObject(i);
							String interfaceName = mac.getString("interface");
							String macAddress = mac.getString("mac");
							MacsInfo macinfo = new MacsInfo();
							macinfo.setInterface(interfaceName);
							macinfo.setMacAddress(macAddress);
							devInfo.m_Macs.add(macinfo);
						}
					}

					// ignore the response if the device already went offline
					String xmppStatus = statusArbit.getProtocolStatus(devInfo.m_pDeviceId, "1");
					// A null own m_pLenovoId never equals the parsed string, so every response is
					// ignored until it is set.
					if (!devInfo.m_pLenovoId.equals(m_selfDeviceInfo.m_pLenovoId)) {
						mLog.printAndSave(TAG, "receive response_device_info with a different lenovo id, ignore it...");
					} else if (!"offline".equals(xmppStatus)) 
					{
						// addDevice runs its LAN probe on this thread, so handling this message
						// can take up to 2000 ms.
						addDevice(devInfo, SFDeviceInfo.CONNECT_TYPE_WAN);
						DeviceCache.getInstance().addDevice(devInfo);
					} else {
						mLog.printAndSave(TAG, "receive response_device_info from PC, but its already offline...");
					}
				
				} else if ("get_device_info".equalsIgnoreCase(action)) {
					mLog.printAndSave(TAG, CLS+"recv GET message from: " + msg.m_from + " " + msg.m_body);

					SFChatMsg chatMsg = new SFChatMsg();
					chatMsg.m_from = m_selfDeviceInfo.m_pDeviceId;
					// The reply goes to this device's user uid joined by "@" to the asker's id.
					chatMsg.m_to = m_selfDeviceInfo.m_pUserUid + "@"+ msg.m_from;
					chatMsg.m_pServiceName = "launch_service";
					chatMsg.m_pClientName = "launch_service";
					chatMsg.msgType = "1";

					JSONObject body = new JSONObject();
					body.put("action", "response_device_info");
					body.put("protocol_version",m_selfDeviceInfo.m_protocolVersion);
					body.put("build_version", m_selfDeviceInfo.buildVersion);
					body.put("device_id", m_selfDeviceInfo.m_pDeviceId);
					body.put("device_alias", m_selfDeviceInfo.m_deviceAlias);
					body.put("nettype", m_selfDeviceInfo.m_deviceNetType);
					body.put("status", m_selfDeviceInfo.m_pStatus);
					body.put("device_type", m_selfDeviceInfo.m_pDeviceType);
					body.put("device_model", m_selfDeviceInfo.m_pModel);
					body.put("lenovo_id", m_selfDeviceInfo.m_pLenovoId);
					body.put("device_ip", m_selfDeviceInfo.m_ip);
					// The port is sent as a number; a null or non-numeric m_port throws
					// NumberFormatException, which neither handler here catches. The receiving
					// side's optString turns the number back into text.
					body.put("device_port",Integer.parseInt(m_selfDeviceInfo.m_port));
					body.put("device_lanport", m_selfDeviceInfo.m_LanPort);
					body.put("device_longitude",m_selfDeviceInfo.m_deviceLongitude);
					body.put("device_tatitude",m_selfDeviceInfo.m_deviceLatitude);
					// These fields describe this device in more detail, but the
					// response_device_info handler above does not read them.
					EnhanceDevice edi=DeviceCache.getInstance().myself();
					body.put("deviceManufacturer", edi.getDeviceManufacturer());
					body.put("deviceBrand", edi.getDeviceBrand());
					body.put("lang", edi.getLang());
					body.put("os", "android");
					body.put("osVersion", edi.getOsVersion());
					body.put("sdkVersion", String.valueOf(edi.getSdkVersion()));
					body.put("horizontalResolution",String.valueOf(edi.getHorizontalResolution()));
					body.put("verticalResolution", String.valueOf(edi.getVerticalResolution()));
					body.put("dpi", String.valueOf(edi.getDpi()));
					body.put("deviceIdType", edi.getDeviceIdType());
					body.put("clientVersion", edi.getClientVersion());
					body.put("packageName", edi.getPackageName());
					body.put("channel", String.valueOf(edi.getChannel()));
					body.put("is_lenovo", String.valueOf(edi.isLenovo()));
					body.put("is_root", String.valueOf(edi.hasRoot()));
					body.put("has_sim", String.valueOf(edi.hasSim()));
					body.put("has_sd", String.valueOf(edi.hasSd()));

					// services
					List<SFServiceInfo> services = m_selfDeviceInfo.m_pServiceList;
					// With no services the key is left out entirely, which the receiver detects
					// with has("services").
					if (services.size() > 0) {
						JSONArray servicesjson = new JSONArray();
						for (SFServiceInfo service : services) {
							String servicename = service.getServiceName();
							String serviceid = service.getServiceId();
							JSONObject servicejson = new JSONObject();
							servicejson.put("service_name", servicename);
							servicejson.put("service_id", serviceid);
							servicejson.put("service_status",service.getStatus());
							servicejson.put("service_type",service.getServiceType());
							int dataport = service.getDataPort();
							// Ports are included only when positive, so a zero or negative port is
							// not sent.
							if (dataport > 0) {
								servicejson.put("data_port", dataport);
							}
							int commandport = service.getCommandPort();
							if (commandport > 0) {
								servicejson.put("command_port", commandport);
							}
							servicesjson.put(servicejson);
						}
						body.put("services", servicesjson);
					}
					chatMsg.m_body = body.toString();
					m_pBindBus.sendMessage(chatMsg, false);
				}
			} catch (RemoteException e) {
				mLog.printAndSave(TAG, "get recvd msg error");
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public void resetAllNetDeviceInfoList() {
		// Both table locks are held, in the order m_pDeviceList then m_InitialDeviceInfoList, for
		// the whole HTTP fetch; other code that nests them must take them in the same order.
		synchronized (m_pDeviceList) {
			synchronized (m_InitialDeviceInfoList) {
				List<SFDeviceInfo> listAll = SFHttpDeviceDiscover.getDevices(context, m_selfDeviceInfo.m_pDeviceId);
				mLog.printAndSave(TAG, CLS+"the total device count : " + listAll.size());
				
				SFDeviceInfo di;
				for (int i = 0; i < listAll.size(); i++){
					di = listAll.get(i);

						// Skips this device, ids already in the table, and devices whose protocol
						// version differs from this one's. For example, a server list of self, A
						// with the same version and B with another gives one new entry, A, marked
						// offline with connection mask 0.
						if (!di.m_pDeviceId.equals(m_selfDeviceInfo.m_pDeviceId)) {
							if (!m_pDeviceList.containsKey(di.m_pDeviceId)) {
								if (di.m_protocolVersion.equals(m_selfDeviceInfo.m_protocolVersion)) {
									// The same object goes into both maps, and neither map is
									// cleared first, so entries from earlier calls remain.
									m_pDeviceList.put(di.m_pDeviceId, di);
									m_pDeviceList.get(di.m_pDeviceId).m_pStatus = "offline";
									m_pDeviceList.get(di.m_pDeviceId).setConnectMethod(0);
									m_InitialDeviceInfoList.put(di.m_pDeviceId, di);
									m_InitialDeviceInfoList.get(di.m_pDeviceId).m_pStatus = "offline";
									m_InitialDeviceInfoList.get(di.m_pDeviceId).setConnectMethod(0);
								}
							}
						}
					}
				// Logs the size of the whole table, including entries that were there before this
				// call.
				mLog.printAndSave(TAG, CLS+"JJJJJthe capable device count : "+ m_pDeviceList.size());
			}
			showDeviceList(TAG1);
		}
	}
	
	/**
	 * Re-probes every peer in turn while holding the table lock; each failed probe can take up to
	 * 2000 ms, so with N unreachable devices the lock is held for about 2N seconds. Entries are
	 * never removed, only marked.
	 */
	public void clearAllNetworkDevices(){		  		
		synchronized (m_pDeviceList){		
			Set<String> m_set = m_pDeviceList.keySet();
			Iterator<String> it = m_set.iterator();
			String name;
			SFDeviceInfo deviceInfo = null;
			for (; it.hasNext();) {
				name = it.next();
				deviceInfo = m_pDeviceList.get(name);			
				deviceInfo.setNetType("default");											
				if(queryDeviceNetType(deviceInfo)==false)				
				{
					// A failed probe keeps only the USB bit, so LAN, WAN and USB become USB alone,
					// yet the status is set to "offline" even when USB remains.
					deviceInfo.setConnectMethod(deviceInfo.getConnectMethod() & SFDeviceInfo.CONNECT_TYPE_USB);
					deviceInfo.setStatus("offline");
					ISFDeviceListener[] listeners = devlisteners.toArray(new ISFDeviceListener[0]);
					for (int i = 0; i < listeners.length; i++) {
						try {
							mLog.printAndSave(TAG2, "listener : offline occured ---->  "+getAliasByID(name));
							// Listeners receive "1" as the bus type for these offline events.
							listeners[i].onDeviceOffline(deviceInfo,"1");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}				
				}
				else
				{
					mLog.printAndSave(TAG, "LAN is still alive ! ---- while xmpp has errors");
				}
			}
		}
	}
	
	
	
	/**
	 * Synchronized on this object, the same monitor as the LAN handshake; the probe's wait
	 * releases that monitor, so these calls are not blocked while it waits.
	 */
	synchronized void addSelfService(SFServiceInfo srvInfo) {
		m_selfDeviceInfo.m_pServiceList.add(srvInfo);
	}

	synchronized void removeSelfService(String name) {		
		// Removes every service with the given name; the i-- makes the element that shifts into
		// slot i get checked too. For example, [a,b,b,c] with name b becomes [a,c].
		if (m_selfDeviceInfo.m_pServiceList != null && !m_selfDeviceInfo.m_pServiceList.isEmpty()) {
			for (int i = 0; i < m_selfDeviceInfo.m_pServiceList.size(); i++) {
				if (m_selfDeviceInfo.m_pServiceList.get(i).getServiceName().equals(name)) {
					m_selfDeviceInfo.m_pServiceList.remove(m_selfDeviceInfo.m_pServiceList.get(i));
					i--;
				}
			}
		}
	}
}
