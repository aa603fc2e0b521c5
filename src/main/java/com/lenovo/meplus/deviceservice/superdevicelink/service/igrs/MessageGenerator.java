/*
 * Builds the JSON text of the link protocol's messages from an SFDeviceInfo and, for full
 * descriptions, an EnhanceDevice. Short announcements (online, offline, ping, pong) hold flat
 * identity and address keys. Request and response messages wrap a body in from_device, to_device,
 * client_name and service_name. Full descriptions come from writeDeviceInfo plus EnhanceDevice
 * getters plus writeServiceInfo. Every builder that writes session_id first stamps the shared
 * SESSION_ID with the current time. A JSONException is printed and the partly filled object is
 * still returned; createMessage returns null instead.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGenerator {
	
	/**
	 * Shared by all builders. Each builder that writes session_id first overwrites this with
	 * System.currentTimeMillis(), so the id is the build time in milliseconds. Two messages built
	 * in the same millisecond get the same id. getDeviceInfo(SFDeviceInfo) and createMessage
	 * neither set nor write it.
	 */
	private static long SESSION_ID = 0;
	private MessageGenerator(){
		
		
	}
	
	
	/**
	 * Carries only type, session id, device id and the two version keys. MessageParser's offline
	 * branch reads just device_id from it.
	 */
	public static String getOfflineMessage(final SFDeviceInfo di){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
		try {
			jw.put("message_type", "offline");
			jw.put("session_id", SESSION_ID);
			jw.put("device_id", di.m_pDeviceId);
			jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	/**
	 * Online, ping (getDetectMessage) and pong messages carry the same ten keys and differ only in
	 * message_type. Here device_port holds m_LanPort, not m_port. None of the three writes status,
	 * so MessageParser fills in "online" for each of them.
	 */
	public static String getOnlineMessage(final SFDeviceInfo di){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
		try {
			jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
			jw.put("message_type", "online");
			jw.put("session_id", SESSION_ID);
			jw.put("device_id", di.m_pDeviceId);
			jw.put("lenovo_id", di.m_pLenovoId);
			jw.put("device_alias", di.m_deviceAlias);
			jw.put("device_type", di.m_pDeviceType);
			jw.put("device_ip", di.m_ip);
			jw.put("device_port", di.m_LanPort);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}

    public static String getDetectMessage(final SFDeviceInfo di){
        SESSION_ID = System.currentTimeMillis();
        JSONObject jw = new JSONObject();
        try {
            jw.put("protocol_version", di.m_protocolVersion);
            jw.put("build_version", di.buildVersion);
            jw.put("message_type", "ping");
            jw.put("session_id", SESSION_ID);
            jw.put("device_id", di.m_pDeviceId);
            jw.put("lenovo_id", di.m_pLenovoId);
            jw.put("device_alias", di.m_deviceAlias);
            jw.put("device_type", di.m_pDeviceType);
            jw.put("device_ip", di.m_ip);
            jw.put("device_port", di.m_LanPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jw.toString();
    }
	
	/**
	 * Asks the launch_service on another device for get_device_info. to_device is left out when
	 * deviceid is null or empty. getResponseMessage builds a message with the same client and
	 * service names whose body holds the full device description.
	 */
	public static String getRequestMessage(final SFDeviceInfo di, final String deviceid){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
		try {
			jw.put("message_type", "request");
			if(!TextUtils.isEmpty(deviceid))
				jw.put("to_device", deviceid);
			jw.put("from_device", di.m_pDeviceId);
			jw.put("client_name", "launch_service");
			jw.put("service_name", "launch_service");
			
			JSONObject body = new JSONObject();
			body.put("action", "get_device_info");
			jw.put("body", body);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	/**
	 * The envelope keys match getRequestMessage, while the description goes in body. session_id
	 * and the version keys sit inside body, not at top level.
	 */
	public static String getResponseMessage( EnhanceDevice edi, final String deviceid){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
        try {
        	
        	SFDeviceInfo di = edi.getDeviceInfo();
        	
        	jw.put("message_type", "response");
			jw.put("from_device", di.m_pDeviceId);
			jw.put("to_device", deviceid);
			jw.put("client_name", "launch_service");
			jw.put("service_name", "launch_service");
			
			JSONObject body = new JSONObject();
			body.put("protocol_version", di.m_protocolVersion);
			body.put("build_version", di.buildVersion);
			body.put("session_id", SESSION_ID);
			writeDeviceInfo(body, di, null);
			// All these keys share one JSONObject with writeDeviceInfo's keys, and a repeated put
			// replaces the earlier value. So no EnhanceDevice key may reuse a name that
			// writeDeviceInfo writes.
			body.put("deviceManufacturer", edi.getDeviceManufacturer());
			body.put("deviceBrand", edi.getDeviceBrand());
			body.put("lang", edi.getLang());
			body.put("os", "android");
			body.put("osVersion", edi.getOsVersion());
			// Numeric and boolean values are sent as strings via String.valueOf: an int 21 becomes
			// "21" and isLenovo true becomes "true".
			body.put("sdkVersion", String.valueOf(edi.getSdkVersion()));
	        body.put("horizontalResolution", String.valueOf(edi.getHorizontalResolution()));
	        body.put("verticalResolution", String.valueOf(edi.getVerticalResolution()));
	        body.put("dpi", String.valueOf(edi.getDpi()));
	        body.put("deviceIdType", edi.getDeviceIdType());
	        body.put("clientVersion", edi.getClientVersion()); 
	        body.put("packageName", edi.getPackageName());
	        body.put("channel", String.valueOf(edi.getChannel()));
	        body.put("is_lenovo",String.valueOf(edi.isLenovo()));
	        body.put("is_root",String.valueOf(edi.hasRoot()));
	        body.put("has_sim",String.valueOf(edi.hasSim()));
			writeServiceInfo(body, di);
			jw.put("body", body);
         
        } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	/**
	 * Returns the same object that getResponseMessage puts under body, without the envelope. It
	 * still advances SESSION_ID like the message builders.
	 */
	public static String getDeviceInfo(EnhanceDevice edi){
		SESSION_ID = System.currentTimeMillis();
		JSONObject body = new JSONObject();
		
		try {
			SFDeviceInfo di = edi.getDeviceInfo();
			body.put("protocol_version", di.m_protocolVersion);
			body.put("build_version", di.buildVersion);
			body.put("session_id", SESSION_ID);
			writeDeviceInfo(body, di, null);
			body.put("deviceManufacturer", edi.getDeviceManufacturer());
			body.put("deviceBrand", edi.getDeviceBrand());
			body.put("lang", edi.getLang());
			body.put("os", "android");
			body.put("osVersion", edi.getOsVersion());
			body.put("sdkVersion", String.valueOf(edi.getSdkVersion()));
	        body.put("horizontalResolution", String.valueOf(edi.getHorizontalResolution()));
	        body.put("verticalResolution", String.valueOf(edi.getVerticalResolution()));
	        body.put("dpi", String.valueOf(edi.getDpi()));
	        body.put("deviceIdType", edi.getDeviceIdType());
	        body.put("clientVersion", edi.getClientVersion()); 
	        body.put("packageName", edi.getPackageName());
	        body.put("channel", String.valueOf(edi.getChannel()));
	        body.put("is_lenovo",String.valueOf(edi.isLenovo()));
	        body.put("is_root",String.valueOf(edi.hasRoot()));
	        body.put("has_sim",String.valueOf(edi.hasSim()));
			writeServiceInfo(body, di);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return body.toString();
		
	}
	
	
	/**
	 * Holds the same full description as the response body, but flat at top level and marked by
	 * action "device_update" rather than message_type.
	 */
	public static String getDeviceUpdateMessage( EnhanceDevice edi){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
		
		try{
			SFDeviceInfo di = edi.getDeviceInfo();
			jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
			jw.put("action", "device_update");
			jw.put("session_id", SESSION_ID);
			writeDeviceInfo(jw, di, null);
			jw.put("deviceManufacturer", edi.getDeviceManufacturer());
			jw.put("deviceBrand", edi.getDeviceBrand());
			jw.put("lang", edi.getLang());
			jw.put("os", "android");
			jw.put("osVersion", edi.getOsVersion());
			jw.put("sdkVersion", String.valueOf(edi.getSdkVersion()));
	        jw.put("horizontalResolution", String.valueOf(edi.getHorizontalResolution()));
	        jw.put("verticalResolution", String.valueOf(edi.getVerticalResolution()));
	        jw.put("dpi", String.valueOf(edi.getDpi()));
	        jw.put("deviceIdType", edi.getDeviceIdType());
	        jw.put("clientVersion", edi.getClientVersion());
	        jw.put("packageName", edi.getPackageName());
	        jw.put("is_lenovo",String.valueOf(edi.isLenovo()));
	        jw.put("is_root",String.valueOf(edi.hasRoot()));
	        jw.put("channel", String.valueOf(edi.getChannel()));
	        jw.put("has_sim",String.valueOf(edi.hasSim()));
			writeServiceInfo(jw, di);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	public static String getPongMessage( final SFDeviceInfo di ){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
        try {
        	jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
			jw.put("message_type", "pong");
			jw.put("session_id", SESSION_ID);
			jw.put("device_id", di.m_pDeviceId);
			jw.put("lenovo_id", di.m_pLenovoId);
			jw.put("device_alias", di.m_deviceAlias);
			jw.put("device_type", di.m_pDeviceType);
			jw.put("device_ip", di.m_ip);
			jw.put("device_port", di.m_LanPort);        
        } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	/**
	 * Describes a device from SFDeviceInfo alone: no EnhanceDevice keys and no session_id.
	 * SESSION_ID is left unchanged.
	 */
	public static String getDeviceInfo(final SFDeviceInfo di){
		JSONObject jw = new JSONObject();
		try {
			jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
			writeDeviceInfo(jw, di, null);
			writeServiceInfo(jw, di);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	/**
	 * Builds a flat full description with a message_type chosen by the caller. The sessionid
	 * argument is not written; session_id carries the freshly stamped SESSION_ID.
	 */
	private static String getMessage(EnhanceDevice edi, final String messagetype, final String sessionid ){
		SESSION_ID = System.currentTimeMillis();
		JSONObject jw = new JSONObject();
        try {
        	SFDeviceInfo di = edi.getDeviceInfo();
            jw.put("protocol_version", di.m_protocolVersion);
			jw.put("build_version", di.buildVersion);
			jw.put("message_type", messagetype);
			jw.put("session_id", SESSION_ID);
			writeDeviceInfo(jw, di, null);
			jw.put("deviceManufacturer", edi.getDeviceManufacturer());
			jw.put("deviceBrand", edi.getDeviceBrand());
			jw.put("lang", edi.getLang());
			jw.put("os", "android");
			jw.put("osVersion", edi.getOsVersion());
			jw.put("sdkVersion", String.valueOf(edi.getSdkVersion()));
	        jw.put("horizontalResolution", String.valueOf(edi.getHorizontalResolution()));
	        jw.put("verticalResolution", String.valueOf(edi.getVerticalResolution()));
	        jw.put("dpi", String.valueOf(edi.getDpi()));
	        jw.put("deviceIdType", edi.getDeviceIdType());
	        jw.put("clientVersion", edi.getClientVersion());
	        jw.put("packageName", edi.getPackageName());
	        jw.put("is_lenovo",String.valueOf(edi.isLenovo()));
	        jw.put("is_root",String.valueOf(edi.hasRoot()));
	        jw.put("has_sim",String.valueOf(edi.hasSim()));
	        jw.put("channel", String.valueOf(edi.getChannel()));
			writeServiceInfo(jw, di);
        } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jw.toString();
	}
	
	/**
	 * Writes the device fields shared by every full description into jw. m_port must be a decimal
	 * integer string: Integer.parseInt turns "8080" into 8080. A non-numeric or null value throws
	 * NumberFormatException, which the JSONException handler does not catch, so it leaves the
	 * calling builder. pid is written only when non-null, and every caller here passes null.
	 */
	private static void writeDeviceInfo(JSONObject jw, final SFDeviceInfo di, String pid){
		try {
			jw.put("device_id", di.m_pDeviceId);
			jw.put("device_alias", di.m_deviceAlias);
			jw.put("nettype", di.m_deviceNetType);
			jw.put("status", di.m_pStatus);
			jw.put("device_type", di.m_pDeviceType);
			jw.put("device_model", di.m_pModel);
			jw.put("lenovo_id", di.m_pLenovoId);
			jw.put("device_ip", di.m_ip);
			jw.put("device_port", Integer.parseInt(di.m_port));
			jw.put("device_lanport", di.m_LanPort);
			jw.put("device_longitude", di.m_deviceLongitude);
			jw.put("device_tatitude", di.m_deviceLatitude);
			if(pid != null){
				jw.put("pid", pid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a services array only when the list is non-empty, so a device without services has no
	 * services key at all. m_pServiceList must not be null, since size() is called on it directly.
	 * Each entry carries name, id, status and type.
	 */
	private static void writeServiceInfo(JSONObject jw, final SFDeviceInfo di){
		List<SFServiceInfo> services = di.m_pServiceList;
		if(services.size() > 0){
			try {
				
				JSONArray servicesjson = new JSONArray();
				
				Iterator<SFServiceInfo> seit = services.iterator();
				while(seit.hasNext()){
					SFServiceInfo service = seit.next();
					
					String servicename = service.getServiceName();
					String serviceid = service.getServiceId();
					JSONObject servicejson = new JSONObject();
					servicejson.put("service_name", servicename);
					servicejson.put("service_id", serviceid);
					servicejson.put("service_status", service.getStatus());
					servicejson.put("service_type", service.getServiceType());

                    // ports are only written when set
                    int dataport=service.getDataPort();
                    // A port of 0 or below counts as unset. For example, data port 0 with command
                    // port 5000 yields only command_port.
                    if(dataport>0){
                        servicejson.put("data_port", dataport);
                    }

                    int commandport=service.getCommandPort();
                    if(commandport>0){
                        servicejson.put("command_port", commandport);
                    }
					servicesjson.put(servicejson);
				}
				
				jw.put("services", servicesjson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps an already-serialised JSON body in the routing envelope. body must parse as a JSON
	 * object; text that is malformed or is a JSON array throws JSONException, and the method then
	 * returns null rather than a partial message. service_name is omitted when null or empty.
	 */
	public static String createMessage(String msgtype, String src_deviceid, String dst_deviceid, String appid, String service_name, String body){
		try {
			JSONObject message = new JSONObject();
			message.put("message_type", msgtype);
			message.put("from_device", src_deviceid);
			message.put("to_device", dst_deviceid);
			message.put("client_name", appid);
			if(!TextUtils.isEmpty(service_name))
				message.put("service_name", service_name);
			
			JSONObject jsonbody = new JSONObject(body);

			message.put("body", jsonbody);
			
			return message.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
