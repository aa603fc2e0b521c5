/*
 * Turns a received JSON string into a LeMessage, using message_type to choose which keys are read.
 * request takes the sender from from_device. bald takes srcpid and contents. offline takes only
 * device_id. Any other type rebuilds a full SFDeviceInfo, with its services and MAC list, from the
 * flat keys that MessageGenerator writes. Any JSONException makes parse log it and return null.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.util.Log;

import com.lenovo.meplus.deviceservice.MacsInfo;
import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
	
	private static final String TAG = "SFIGRSBus1";
	private MessageParser(){
		
	}
	
	/**
	 * Returns null when the text is not a JSON object or lacks message_type. It also returns null
	 * when a key that a branch reads unconditionally is missing (device_id, srcpid, contents, or a
	 * service's name or id). Optional keys are checked with has first.
	 */
	public static LeMessage parse(final String message){
		try {
			LeMessage lm = new LeMessage();
			JSONObject jsonMessage = new JSONObject(message);				
			
			String msgType = jsonMessage.getString("message_type");
			lm.setMessageType(msgType);
			
			String version = null;
			if(jsonMessage.has("protocol_version")){
				version = jsonMessage.getString("protocol_version");
				lm.setVersion(version);
			}
			
			// getString also returns numeric values as text, so the long written by
			// MessageGenerator arrives as, say, "12345" and parses back to 12345. Any non-numeric
			// id becomes 0.
			if(jsonMessage.has("session_id")){
				String sessionIdStr = jsonMessage.getString("session_id");
				long sessionid = 0;
				if(sessionIdStr != null){
					try{
						sessionid = Long.parseLong(sessionIdStr);
					}
					catch(NumberFormatException e){
						sessionid = 0;  
					}
				}	
				
				lm.setSessionId(sessionid);
			}

			// request messages carry the sender in from_device,
			// the others (except bald) in device_id.
			if ("request".equalsIgnoreCase(msgType)) {
				if(jsonMessage.has("from_device")){
					String deviceId = jsonMessage.getString("from_device");
					lm.setDeviceId(deviceId);
				}
			}else if(msgType.equals("bald")){
				// No device id is set for bald messages; they carry only a source pid and raw
				// contents.
				String fromPid = jsonMessage.getString("srcpid");
				lm.setFromPid(fromPid);
				String contents = jsonMessage.getString("contents");
				lm.setMessage(contents);
			}
			else if(msgType.equals("offline")){
				String deviceId = jsonMessage.getString("device_id");
				lm.setDeviceId(deviceId);
			}else{
				// Here the device's protocol version is the top-level protocol_version read above,
				// or null when that key is absent.
				SFDeviceInfo di = new SFDeviceInfo();
				String deviceId = jsonMessage.getString("device_id");
				di.m_pDeviceId = deviceId;
				lm.setDeviceId(deviceId);
				di.m_protocolVersion = version;
				if(jsonMessage.has("build_version")) {
					String build_version = jsonMessage.getString("build_version");
					di.buildVersion = build_version;
				}
				if(jsonMessage.has("device_alias")) {
					String alias = jsonMessage.getString("device_alias");
					di.m_deviceAlias = alias;
				}
				if(jsonMessage.has("device_model")){
					String deviceModel = jsonMessage.getString("device_model");	
					di.m_pModel = deviceModel;
				}
				
				if(jsonMessage.has("lenovo_id")) {
					String lenovoId = jsonMessage.getString("lenovo_id");
					di.m_pLenovoId = lenovoId;
				}

				if(jsonMessage.has("device_ip")){
					String ip = jsonMessage.getString("device_ip");
					di.m_ip = ip;
				}
				
				if(jsonMessage.has("device_port")){
					String port = jsonMessage.getString("device_port");
					di.m_port = port;
				}
				
				if(jsonMessage.has("nettype")){
					String netType = jsonMessage.getString("nettype");
					di.setNetType(netType);
				}
				
				// The online, ping and pong messages from MessageGenerator carry no status key, so
				// all three end up with status "online".
				if(jsonMessage.has("status")) {
					String status = jsonMessage.getString("status");
					di.setStatus(status);
				}
				else{
					// set default value
					String status = "online";
					di.setStatus(status);
				}
				
				if(jsonMessage.has("device_type")) {
					String deviceType = jsonMessage.getString("device_type");
					di.setDeviceType(deviceType);
				}
				
				// Only name and id are read back. Status, type and the data and command ports
				// written by MessageGenerator are dropped.
				if(jsonMessage.has("services")){
					JSONArray services = jsonMessage.getJSONArray("services");
					int servicecount = services.length();
					
					for(int i=0; i< servicecount;i++){
						JSONObject jsonService = services.getJSONObject(i);
						String servicename = jsonService.getString("service_name");
                        String serviceid = jsonService.getString("service_id");
						SFServiceInfo service = new SFServiceInfo();
                        service.setServiceId(serviceid);
                        service.setServiceName(servicename);
						di.registerService(service);
					}
				}
				
				// Each entry must hold both interface and mac, or the whole parse returns null.
				// Entries are appended to m_Macs of the new SFDeviceInfo.
				if(jsonMessage.has("device_mac")){
					JSONArray macs = jsonMessage.getJSONArray("device_mac");
					for(int i=0; i < macs.length(); i++){
						JSONObject mac = macs.getJSONObject(i);
						String interfaceName = mac.getString("interface");
						String macAddress = mac.getString("mac");
						
						MacsInfo macinfo = new MacsInfo();
						macinfo.setInterface(interfaceName);
						macinfo.setMacAddress(macAddress);
						di.m_Macs.add(macinfo);
					}
				}
				
				lm.setDeviceInfo(di);
			}
			
			return lm;
		} catch (JSONException e) {
		while(true){
			Log.e(TAG, "MessageParser :" + e.toString());
			Log.i(TAG, "MessageParser :" + "JSONException:no value for deviceInfo");
			return null;
		}
		}
	}
	
	

}
