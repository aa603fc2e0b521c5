/*
 * Carries app messages between devices over the LAN. Outgoing chat, response and push messages are
 * addressed by the device id after "@" in their recipient, resolved through the device cache to an
 * IP and LAN port, wrapped by MessageGenerator and sent through a socket manager. Incoming JSON
 * text given to doCommand either gets a pong reply to a ping, or is turned into framework message
 * objects for the registered callback. startServer starts the socket manager and blocks until
 * conntected() sets the shared condition flag; exit clears that flag and stops the manager.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseBus;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFMessageCallback;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFPushMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFSocketManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SFIGRSBus extends SFBaseBus{
	static final String TAG="SFIGRSBus1";

	private LogUtils mLog = LogUtils.getLogUtils();
	/**
	 * Shared device cache; myself() supplies this device's id for every outgoing packet, and
	 * getDevice maps a peer id to its address.
	 */
	private DeviceCache cache = null;
	/**
	 * Set only through setCallback; request, response and message packets reaching doCommand are
	 * dropped while it is null.
	 */
	private SFMessageCallback msgCallback = null;
	private SFSocketManager lanSocketManager = null;
	/**
	 * Volatile because startServer reads it in its wait loop while conntected() and exit() write
	 * it from other threads.
	 */
	private volatile boolean condition=false;

	private boolean isConnected = false;
	public static final String MESSAGETYPE_NORMAL = "bald";
	public static final String MESSAGETYPE_PONG = "pong";
	public static final String MESSAGETYPE_PING = "ping";
	public static final String MESSAGETYPE = "messagetype";
	
	public SFIGRSBus(Context context){
		// The socket manager receives this bus and whatever msgCallback holds at construction
		// time, which is still null here because setCallback can only run afterwards.
		lanSocketManager = new SFSocketManager(context, this, msgCallback,"2");
		cache = DeviceCache.getInstance();
		
	}
	
	@Override
	public void exit(boolean exitSys) {
		
		// Clearing the flag makes a later startServer block again until conntected() is called.
		condition=false;
		// Stopping runs on its own thread so the caller is not blocked; any exception is only
		// logged.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					
					lanSocketManager.stop();
					
				}catch (Exception e) {
					mLog.printAndSave(TAG, e.toString()+e);
				}
			}
		}).start();
		
	}

	public int startServer() {
		mLog.printAndSave(TAG, "starting lan server");
		// The start check and the wait share this object's monitor; wait() releases it while
		// blocked.
		synchronized (this) {
			if(!lanSocketManager.isRunning()){
				lanSocketManager.start();
			}
			// The loop re-checks the flag after every wake-up, and an interrupt is printed and
			// then waited through, so the method returns only once condition is true.
			while(!condition){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns the socket manager's error code, not a value computed here.
		return connectedStatus();
		
	}
	
	public void conntected(){
		condition = true;
	}
	
	public void connect(String ip, int port) {
		JSONObject jsobj =new JSONObject();
		try {
			// Handshake packet; the receiving doCommand answers a ping whose is_ready equals
			// "is_ready" with a pong carrying "ready_ok".
			jsobj.put("message_type", "ping");
			jsobj.put("is_ready", "is_ready");
			jsobj.put("from_device", cache.myself().getDeviceInfo().m_pDeviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		lanSocketManager.sendClientMessage(ip, port, jsobj.toString(), cache.myself().getDeviceInfo().m_pDeviceId,true);
		
	}
	
	@Override
	public void setCallback(SFMessageCallback pCallback) {
		msgCallback = pCallback;
	}
	
	public int getPort(){
		return lanSocketManager.getServerPort();
	}
	
	public int connectedStatus(){
		return lanSocketManager.getErrorCode();
	}

	@Override
	public int sendMessage(SFChatMsg chatMsg) {

		int errno = 0;
		mLog.printAndSave(TAG, "LAN sendMessage(SFChatMsg chatMsg)");
		EnhanceDevice self = cache.myself();
		String src_device_id = self.getDeviceInfo().m_pDeviceId;
		/**
		 * 只取出了to中的deviceid
		 */
		String[] tempstr = chatMsg.m_to.split("@");
		if(tempstr.length != 2){
			errno = -1;
		}else{
			String device_id = tempstr[1];

		/*根据deviceId获取而不是ip*/
		if (TextUtils.isEmpty(device_id)) {
			return -1;
		}
		// The peer's address comes from the cache entry for that id, not from the recipient
		// string.
		SFDeviceInfo di = cache.getDevice(device_id);
		String ip  = di.m_ip;
		int port = di.m_LanPort;
		mLog.printAndSave(TAG, chatMsg.m_body);
		String msg = MessageGenerator.createMessage("message", src_device_id, device_id, chatMsg.m_appId, chatMsg.m_pServiceName, chatMsg.m_body);
		lanSocketManager.sendClientMessage(ip, port, msg, src_device_id,false);
		}
		// 0 only means the packet was handed to the socket manager; the outcome of
		// sendClientMessage is not reflected.
		return errno;

	}

	@Override
	public int response(SFRespMsg resp) {
		int errno = 0;
		mLog.printAndSave(TAG, "LAN sendMessage(SFChatMsg chatMsg)");
		EnhanceDevice self = cache.myself();
		String src_device_id = self.getDeviceInfo().m_pDeviceId;
		/**
		 * 只取出了to中的deviceid
		 */
		String[] tempstr = resp.m_to.split("@");
		if(tempstr.length != 2){
			errno = -1;
		}else{
			String device_id = tempstr[1];

		/*根据deviceId获取而不是ip*/
		if (TextUtils.isEmpty(device_id)) {
			return -1;
		}
		SFDeviceInfo di = cache.getDevice(device_id);
		String ip  = di.m_ip;
		int port = di.m_LanPort;
		mLog.printAndSave(TAG, resp.getArg(0));
		// Only the first argument of the response is sent as the body.
		String msg = MessageGenerator.createMessage("response", src_device_id, device_id, resp.m_appId, resp.m_pServiceName, resp.getArg(0));
		lanSocketManager.sendClientMessage(ip, port, msg, src_device_id,false);
		}
		return errno;
	}

	@Override
	public int request(SFReqMsg req) {
		return 0;
	}

	@Override
	public SFDeviceInfo request(SFReqMsg req, String devId) {
		return null;
	}

	@Override
	public int push(SFPushMsg pushMsg) {
		int errno = 0;
		mLog.printAndSave(TAG, "LAN sendMessage(SFChatMsg chatMsg)");
		EnhanceDevice self = cache.myself();
		String src_device_id = self.getDeviceInfo().m_pDeviceId;
		/**
		 * 只取出了to中的deviceid
		 */
		String[] tempstr = pushMsg.m_to.split("@");
		if(tempstr.length != 2){
			errno = -1;
		}else{
			String device_id = tempstr[1];

		/*根据deviceId获取而不是ip*/
		if (TextUtils.isEmpty(device_id)) {
			return -1;
		}
		SFDeviceInfo di = cache.getDevice(device_id);
		String ip  = di.m_ip;
		int port = di.m_LanPort;
		mLog.printAndSave(TAG, pushMsg.getArg(0));
		String msg = MessageGenerator.createMessage("push", src_device_id, device_id, pushMsg.m_appId, pushMsg.m_pServiceName, pushMsg.getArg(0));
		lanSocketManager.sendClientMessage(ip, port, msg, src_device_id,false);
		}
		return errno;
	}

	@Override
	public void doCommand(String jsonString) {
		// Any getString on a missing key throws JSONException, which ends processing of the whole
		// packet at the catch below.
		mLog.printAndSave(TAG,"parse socket content~~~~~~~~~~~~~: "+jsonString);
		 try {
			JSONObject jo = new JSONObject(jsonString);
			String msg_type = null;
			if (jo.has("message_type")) {
				msg_type = jo.getString("message_type");
			}

			String service_name = null;
			String client_name = null;
			if (jo.has("service_name")) {
				service_name = jo.getString("service_name");
			}

			if (jo.has("client_name")) {
				client_name = jo.getString("client_name");
			}

		// ping and pong types are matched ignoring case; request, response and message must match
		// exactly, and any other type is ignored.
		if ("ping".equalsIgnoreCase(msg_type)) {
			// PING/PONG
			mLog.printAndSave(TAG,"recieved ping from PC");
			// A ping without is_ready throws here and gets no reply.
			String is_ready = jo.getString("is_ready");
			if("is_ready".equalsIgnoreCase(is_ready)){
				JSONObject jsobj =new JSONObject();
				    jsobj.put("message_type", "pong");
					jsobj.put("is_ready", "ready_ok");
					String deviceId = jo.getString("from_device");
					// The pong is addressed back to the sender's from_device so the sender can
					// check it is meant for itself.
					jsobj.put("to_device", deviceId);
					jsobj.put("from_device", cache.myself().getDeviceInfo().m_pDeviceId);


				// Replies through sendMessage rather than sendClientMessage, so no peer address is
				// looked up.
				lanSocketManager.sendMessage(jsobj.toString());
				mLog.printAndSave(TAG,"send pong "+jsobj.toString());

			}
        } else if ("pong".equalsIgnoreCase(msg_type)) {
          mLog.printAndSave(TAG,"recieved pong from PC");
          String is_ready = jo.getString("is_ready");
          SFChatMsg chatMsg;
			
          if ("ready_ok" .equalsIgnoreCase(is_ready)) {

        	  // Pongs addressed to another device id (compared ignoring case) are ignored.
        	  if(jo.getString("to_device").equalsIgnoreCase(cache.myself().getDeviceInfo().m_pDeviceId)){
        	  	 chatMsg = new SFChatMsg();
       			chatMsg.m_appId = client_name;
       			// A matching pong is delivered as a chat message to "launch_service" whose body is
       			// a small JSON object naming the responding device and the "ready_ok" status.
       			chatMsg.m_pServiceName = "launch_service";
       			chatMsg.msgType = "2";
       			String from = jo.getString("from_device");
       			chatMsg.m_pClientName = from;
       			chatMsg.m_from = from;
       			JSONObject jsobj =new JSONObject();
       			jsobj.put("service_name", "launch_service");
       			jsobj.put("client_name", jo.getString("from_device"));
       			jsobj.put("body", is_ready);
       			chatMsg.m_body = jsobj.toString();
       			
       			mLog.printAndSave(TAG,"ready to deal pong with message service");
       			msgCallback.onRecvMessage(chatMsg);
        	  }
        	  	  		
          }
        }else if ("request".equals(msg_type)) {
			if (msgCallback != null) {
				String from_device = null;
				String to_device = null;
				String body = null;
				
				SFReqMsg reqMsg = new SFReqMsg();
				if (jo.has("from_device")) {
					from_device = jo.getString("from_device");
				}
				
				if (jo.has("to_device")) {
					to_device = jo.getString("to_device");
				}

				if (jo.has("body")) {
					body = jo.getString("body");
				}
				
				// Without a service_name the request is passed on as a plain chat message; with
				// one it becomes an SFReqMsg whose single argument is the body.
				if (service_name == null) {
					SFChatMsg chatMsg = new SFChatMsg();
					chatMsg.m_from = from_device;
					chatMsg.m_to = to_device;
					chatMsg.m_appId = client_name;
					chatMsg.msgType = "2";
					chatMsg.m_body = body;
					msgCallback.onRecvMessage(chatMsg);
				}else {
					reqMsg.m_appId = client_name;
					reqMsg.m_from = from_device;
					reqMsg.m_to = to_device;
					reqMsg.m_pClientName = client_name;
					reqMsg.m_pServiceName = service_name;
					reqMsg.m_args.add(body);
					reqMsg.msgType = "2";
					msgCallback.onRequest(reqMsg);
				}
			}
			
		}else if("response".equals(msg_type)){
			if(msgCallback != null){
				String from_device = null;
				String to_device = null;
				String body = null;
				
				if (jo.has("from_device")) {
					from_device = jo.getString("from_device");
				}
				
				if (jo.has("to_device")) {
					to_device = jo.getString("to_device");
				}	
				if (jo.has("body")) {
					body = jo.getString("body");
				}
				// Mirrors the request branch: no service_name means chat delivery, otherwise an
				// SFRespMsg goes to onResponse.
				if (service_name == null) {
						SFChatMsg chatMsg = new SFChatMsg();
						chatMsg.m_from = from_device;
						chatMsg.m_to = to_device;
						chatMsg.m_appId = client_name;
						chatMsg.msgType = "2";
						chatMsg.m_body = body;
						msgCallback.onRecvMessage(chatMsg);
				}else {
					SFRespMsg respMsg = new SFRespMsg();
					respMsg.m_appId = client_name;
					respMsg.m_from = from_device;
					respMsg.m_to = to_device;
					respMsg.m_pClientName = client_name;
					respMsg.m_pServiceName = service_name;
					respMsg.m_args.add(body);
					respMsg.msgType = "2";
					msgCallback.onResponse(respMsg);
				}
			}
		}
		else if ("message".equals(msg_type)) {
			String from_device = null;
			String to_device = null;
			if (jo.has("from_device")) {
				from_device = jo.getString("from_device");
			}
			
			if (jo.has("to_device")) {
				to_device = jo.getString("to_device");
			}
			SFChatMsg chatMsg = new SFChatMsg();
			chatMsg.m_from = from_device;
			chatMsg.m_to = to_device;
			chatMsg.m_appId = client_name;
			chatMsg.m_pServiceName = service_name;
			chatMsg.msgType = "2";
			// Unlike the other branches, the whole raw JSON packet becomes the body, not just its
			// body field.
			chatMsg.m_body = jsonString;
			
			if (msgCallback != null) {
				msgCallback.onRecvMessage(chatMsg);
			}
			
		}
        
			 
		} catch (JSONException e) {
			// Malformed JSON or a missing required key is only printed; nothing is sent back to
			// the peer.
			e.printStackTrace();
		}
		
	}

}
