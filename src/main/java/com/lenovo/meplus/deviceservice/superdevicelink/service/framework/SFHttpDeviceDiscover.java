/*
 * Wraps the device cloud's HTTP API as static calls that register this device's profile, fetch one
 * or all devices of the account, and read or write per-device key/value pairs such as service ids
 * and a push ticket. Each call first reads the access token (and sometimes the user id) from the
 * "config.xml" preferences and gives up without a request when the token is empty. It then builds
 * a URL or form body on the base address from getConfig, sends it through SFHttpRequest, and
 * either checks the status plus the parsed subcode or hands the JSON body to one of the private
 * parsers. The only shared state is the static SharedPreferences handle, which each token or
 * user-id read replaces.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.meplus.deviceservice.MacsInfo;
import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.httputils.ErrorCodeParser;
import com.lenovo.meplus.deviceservice.superdevicelink.service.httputils.SFHttpRequest;
import com.lenovo.meplus.deviceservice.superdevicelink.service.httputils.SFHttpRequestReult;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.EnhanceDevice;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.MessageGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFHttpDeviceDiscover {

	private static LogUtils mLog = LogUtils.getLogUtils();

	private static final String TAG = "superdevicelink1";
	/**
	 * Base address used whenever the core config has no "meplus_web" entry.
	 */
	private static final String HOST_NAME = "http://devices.example/api/v1";
	/**
	 * Holds whichever preferences handle getUserId or getAccessToken opened last; it is reassigned
	 * on every such call.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * Reads the service base URL from the core config file, falling back to HOST_NAME when
	 * SFUtils.getCoreConfig returns null; every request path below is appended to this value.
	 */
	private static String getConfig(Context c) {
		String url = SFUtils.getCoreConfig(c, "meplus_web", "[web]");
		if (url == null) {
			url = HOST_NAME;
		}
		return url;
	}

	/**
	 * Returns the stored "userID", or an empty string when the preference is absent.
	 */
	public static String getUserId(Context context) {
		mPrefs = context.getSharedPreferences("config.xml",
				Context.MODE_PRIVATE);
		return mPrefs.getString("userID", "");
	}

	/**
	 * Returns the stored "accessToken", or an empty string when none has been saved; every network
	 * call here treats an empty result as "not logged in".
	 */
	public static String getAccessToken(Context context) {
		mPrefs = context.getSharedPreferences("config.xml",
				Context.MODE_PRIVATE);
		return mPrefs.getString("accessToken", "");
	}
	
	/**
	 * Registers the device by sending the profile text built by MessageGenerator as one "content"
	 * field, instead of the separate fields the SFDeviceInfo overload sends.
	 */
	public static boolean uploadDeviceInfo(Context context, EnhanceDevice edi) {
		String mUST = getAccessToken(context);
		// No request is made without a token, so callers get false both for "not logged in" and
		// for a rejected upload.
		if (TextUtils.isEmpty(mUST)) {
			mLog.printAndSave(TAG, "--------------the UST is empty!!!!!!!!!!!!!!!!!");
			return false;
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String deviceID = edi.getDeviceInfo().m_pDeviceId;
		// The device id is left out entirely when empty, while the token and content fields are
		// always sent.
		if(!TextUtils.isEmpty(deviceID))
			params.add(new BasicNameValuePair("deviceID", deviceID));
		params.add(new BasicNameValuePair("token", mUST));
		
		String content = MessageGenerator.getDeviceInfo(edi);
		params.add(new BasicNameValuePair("content", content));
		
		SFHttpRequest request = new SFHttpRequest(false);
		// The request is a POST that carries "_method=put" in the query string.
		String url = new String(getConfig(context) + "/device/profile/?_method=put");
		mLog.printAndSave(TAG, "uploadDeviceInfo--------------> " + url);
		SFHttpRequestReult result = request.executeHttpPost(context, url,
				params, "");
		mLog.printAndSave(TAG, "uploadDeviceInfo--------------> " + result.code);
		
		// Success needs both HTTP 200 and a subcode of 0 on the result after ErrorCodeParser.parse
		// has read the body.
		if (result.code != 200) {
			return false;
		}
				
		ErrorCodeParser.parse(result.body, result);
		
		if (result.subcode == 0)
			return true;

		return false;
	}
	
	/**
	 * 将设备注册到服务器
	 * @param context
	 * @return 注册成功返回true,失败返回false
	 * @see {@link SFDeviceInfo}
	 */
	public static boolean uploadDeviceInfo(Context context, SFDeviceInfo di) {
		// Builds a form with the device's own fields plus platform details, posts it as a
		// PUT-style update, and returns true only for HTTP 200 with subcode 0.
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST)) {
			mLog.printAndSave(TAG, "--------------the UST is empty!!!!!!!!!!!!!!!!!");
			return false;
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		// Each optional device field is sent only when non-empty, so an empty value never
		// overwrites what the server already holds.
		if(!TextUtils.isEmpty(di.m_pDeviceId))
			params.add(new BasicNameValuePair("device_id", di.m_pDeviceId));
		params.add(new BasicNameValuePair("token", mUST));
		if(!TextUtils.isEmpty(di.m_pLenovoId))
			params.add(new BasicNameValuePair("device_lenovoid", di.m_pLenovoId));
		if(!TextUtils.isEmpty(di.m_deviceAlias))
			params.add(new BasicNameValuePair("device_alias", di.m_deviceAlias));
		if(!TextUtils.isEmpty(di.m_pDeviceType))
			params.add(new BasicNameValuePair("device_type", di.m_pDeviceType));
		if(!TextUtils.isEmpty(di.m_pModel))
			params.add(new BasicNameValuePair("device_modle", di.m_pModel));
		if(!TextUtils.isEmpty(di.m_ip))
			params.add(new BasicNameValuePair("device_ip", di.m_ip));
		if(!TextUtils.isEmpty(di.m_protocolVersion))
			params.add(new BasicNameValuePair("device_protocol_version", di.m_protocolVersion));
		if(!TextUtils.isEmpty(di.m_devicePublicIp))
			params.add(new BasicNameValuePair("device_publicip", di.m_devicePublicIp));
		if(!TextUtils.isEmpty(di.m_deviceNetType))
			params.add(new BasicNameValuePair("device_nettype", di.m_deviceNetType));
		if(!TextUtils.isEmpty(di.m_deviceLongitude))
			params.add(new BasicNameValuePair("device_longitude", String.valueOf(di.m_deviceLongitude)));
		if(!TextUtils.isEmpty(di.m_deviceLatitude))
			params.add(new BasicNameValuePair("device_latitude", String.valueOf(di.m_deviceLatitude)));
		// The LAN port is always sent, as its decimal text, even when it is 0.
		params.add(new BasicNameValuePair("device_lanport", String.valueOf(di.m_LanPort)));
		String deviceManufacturer = Build.MANUFACTURER;
		params.add(new BasicNameValuePair("deviceManufacturer", deviceManufacturer));
		String deviceBrand = Build.BRAND;
		params.add(new BasicNameValuePair("deviceBrand", deviceBrand));
		// 获取语言和国家
		final String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		// Language and country are joined with a hyphen, e.g. language "en" and country "US" give
		// "en-US".
		params.add(new BasicNameValuePair("lang", lang));
		String os = "android";
		params.add(new BasicNameValuePair("os", os));
		String osVersion = Build.VERSION.RELEASE;
		params.add(new BasicNameValuePair("osVersion", osVersion));
		int sdkVersion = Build.VERSION.SDK_INT;
		params.add(new BasicNameValuePair("sdkVersion", String.valueOf(sdkVersion)));
		// 获取设备屏幕宽高
		DisplayMetrics displaymetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		// The pixel size and density come from the application context's display metrics, so they
		// reflect the screen the app currently sees.
		int horizontalResolution = displaymetrics.widthPixels;
		int verticalResolution = displaymetrics.heightPixels;
		params.add(new BasicNameValuePair("horizontalResolution", String.valueOf(horizontalResolution)));
		params.add(new BasicNameValuePair("verticalResolution", String.valueOf(verticalResolution)));
		int dpi = displaymetrics.densityDpi;
		params.add(new BasicNameValuePair("dpi", String.valueOf(dpi)));
		
		String deviceIdType = "defaultType";
		params.add(new BasicNameValuePair("deviceIdType", deviceIdType));
		
		String clientVersion; 
        try { 
            clientVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; 
		// When the package lookup fails, the clientVersion field is left out and the upload still
		// goes ahead.
		params.add(new BasicNameValuePair("clientVersion", clientVersion));
        } catch (PackageManager.NameNotFoundException e) { 
            e.printStackTrace(); 
        } 
		
		String packageName = context.getPackageName();
		params.add(new BasicNameValuePair("packageName", packageName));
		int channel = 17085;
		params.add(new BasicNameValuePair("channel", String.valueOf(channel)));
		
		SFHttpRequest request = new SFHttpRequest(false);
		// Posts to the same profile endpoint as the EnhanceDevice overload, so both registration
		// paths update the same server record.
		String url = new String(getConfig(context) + "/device/profile/?_method=put");
		mLog.printAndSave(TAG, "uploadDeviceInfo--------------> " + url);
		SFHttpRequestReult result = request.executeHttpPost(context, url,
				params, "");
		mLog.printAndSave(TAG, "uploadDeviceInfo--------------> " + result.code);
		
		if (result.code != 200) {
			return false;
		}
				
		ErrorCodeParser.parse(result.body, result);
		
		if (result.subcode == 0)
			return true;

		return false;
	}

    /**
	 * 
	 * @param context
	 * @param deviceid ,所要查询的设备的id,可以是自身设备
	 * @return
	 */
	public static SFDeviceInfo getDeviceInfo(Context context, String deviceid) {

		// Returns null when there is no token or the status is not 200; otherwise the result of
		// parserReult, which may also be null.
		SFDeviceInfo di = null;
		// The token is URI-encoded here because it is placed directly in the query string.
		String mUST = Uri.encode(getAccessToken(context));
		if (TextUtils.isEmpty(mUST))
			return null;
		
		SFHttpRequest request = new SFHttpRequest(false);
		// This variant looks the device up by "targetDeviceID" and expects the profile as a JSON
		// string under "content".
		String url = new String(getConfig(context) + "/device/profile/?targetDeviceID=");
		url +=deviceid;
		url +="&token="+mUST;
		// Replacing the token with "***" keeps it out of the saved log.
		mLog.printAndSave(TAG, "getDeviceInfo " + deviceid + " --------------> " + url.replace(mUST, "***"));
		SFHttpRequestReult result = request.executeHttpGet(context, url);	
		mLog.printAndSave(TAG, "getDeviceInfo " + deviceid + " --------------> " + result.code);
		if (result.code == 200) {
			mLog.printAndSave(TAG, result.body);
			di = parserReult(result.body, "content");
		}
		return di;
	
	}
	
	
	
	/**
	 * 
	 * @param context
	 * @param deviceid ,所要查询的设备的id,可以是自身设备
	 * @return 设备详细信息
	 * @see {@link SFDeviceInfo}
	 */
	
	public static SFDeviceInfo getDeviceInfo(Context context, String deviceid, String self_deviceid) {

		// This variant queries by "device_id" and expects the profile as a JSON object under
		// "data"; the token is appended without encoding.
		SFDeviceInfo di = null;
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return null;
		SFHttpRequest request = new SFHttpRequest(false);
		String url = new String(getConfig(context) + "/device/profile/?device_id=");
		url +=deviceid;
		url +="&token="+mUST;
		mLog.printAndSave(TAG, "getDeviceInfo " + deviceid + " --------------> " + url.replace(mUST, "***"));
		SFHttpRequestReult result = request.executeHttpGet(context, url);	
		mLog.printAndSave(TAG, "getDeviceInfo " + deviceid + " --------------> " + result.code);
		if (result.code == 200) {
			mLog.printAndSave(TAG, result.body);
			di = parserReult(result.body, null);
		}
		return di;
	
	}

	/**
	 * Turns a profile response into an SFDeviceInfo: when data is non-null the "content" field is
	 * read as a string holding nested JSON, otherwise the "data" field is read as an object. A
	 * JSONException after the object is created returns it partly filled, with only the fields
	 * read before the error.
	 */
	private static SFDeviceInfo parserReult(String content,String data) {
		SFDeviceInfo di = null;
		try {
			JSONObject result = new JSONObject(content);
			String errorcode = "error_code";
			// Any "error_code" key in the response means failure and yields null.
			if (result.has(errorcode)) {
				return di;
			}
			JSONObject device = null;
			if(data !=null){
			   String devicecontent = result.getString("content");
			// An empty "content" string yields null rather than an empty device.
			if (TextUtils.isEmpty(devicecontent))
				return di;
			device = new JSONObject(devicecontent);
			}else{
				device=result.getJSONObject("data");
			}
			
			// From here on, only keys that are present are copied, so absent keys leave the
			// SFDeviceInfo defaults in place.
			di = new SFDeviceInfo();
			if (device.has("user_uid")) {
				String userUid = device.getString("user_uid");
				di.m_pUserUid = userUid;
			}

			if (device.has("device_lenovoid")) {
				String lenovoId = device.getString("device_lenovoid");
				di.m_pLenovoId = lenovoId;
			}
			if (device.has("device_id")) {
				String deviceid = device.getString("device_id");
				di.m_pDeviceId = deviceid;
			}
			
			if (device.has("device_alias")) {
				String devicealias = device.getString("device_alias");
				di.m_deviceAlias = devicealias;
			}
			
			if (device.has("device_type")) {
				String deviceType = device.getString("device_type");
				di.m_pDeviceType = deviceType;
			}
			
			if (device.has("device_model")) {
				String model = device.getString("device_model");
				di.m_pModel = model;
			}
			
			if (device.has("device_ip")) {
				String ip = device.getString("device_ip");
				di.m_ip = ip;
			}
			
			if (device.has("device_protocol_version")) {
				String protocolVersion = device.getString("device_protocol_version");
				di.m_protocolVersion = protocolVersion;
			}
			
			if (device.has("device_publicip")) {
				String publicip = device.getString("device_publicip");
				di.m_devicePublicIp = publicip;
			}
			
			if (device.has("device_nettype")) {
				String nettype = device.getString("device_nettype");
				di.m_deviceNetType = nettype;
			}
			
			if (device.has("device_longitude")) {
				String longitude = device.getString("device_longitude");
				di.m_deviceLongitude = longitude;
			}
			
			if (device.has("device_latitude")) {
				String latitude = device.getString("device_latitude");
				di.m_deviceLatitude = latitude;
			}
			
			// The port arrives as text and is parsed only when non-empty, so an empty value keeps
			// the default port.
			if (device.has("device_lanport")) {
				String lanport = device.getString("device_lanport");
				if (!TextUtils.isEmpty(lanport)) {
					di.m_LanPort = Integer.parseInt(lanport);
				}
			}

			// Each service entry must hold both "service_name" and "service_id"; a missing one
			// throws, ends parsing, and leaves only the earlier services registered.
			if(device.has("services")) {
				JSONArray services = device.getJSONArray("services");
				int servicecount = services.length();
				for(int i=0;i<servicecount;i++) {
					JSONObject jsonService = services.getJSONObject(i);
					String servicename = jsonService.getString("service_name");
					String serviceid = jsonService.getString("service_id");
					SFServiceInfo service = new SFServiceInfo();
					service.setServiceId(serviceid);
					service.setServiceName(servicename);
					di.registerService(service);
				}
			}
			
			// Each MAC entry pairs an "interface" name with a "mac" value and is added to the
			// device's m_Macs list.
			if (device.has("device_mac")) {
				JSONArray macs = device.getJSONArray("device_mac");
				int maccount = macs.length();
				for(int i=0;i<maccount;i++) {
					JSONObject jsonMac = macs.getJSONObject(i);
					String interfaceName = jsonMac.getString("interface");
					String macAddress = jsonMac.getString("mac");
					MacsInfo mac = new MacsInfo();
					mac.setInterface(interfaceName);
					mac.setMacAddress(macAddress);
					di.m_Macs.add(mac);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return di;
	}

	/**
	 * Writes a list of service name/id pairs as key/value entries for a device, returning true
	 * only for HTTP 200 with subcode 0.
	 */
	public static boolean updateServices(Context context,
			List<SFServiceInfo> services, String device_id) {

		
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return false;
		// An empty list returns true without a request, but only after the token check, so a
		// missing token still gives false.
		if(services.isEmpty()) return true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("device_id=").append(device_id);
		buffer.append("&").append("token=").append(mUST);
		
		// All keys are written first and then all values in the same order, so the nth key[] pairs
		// with the nth value[]; e.g. services (chat,1) and (file,2) give
		// "key[]=chat&key[]=file&value[]=1&value[]=2".
		for (SFServiceInfo service : services) {
			buffer.append("&").append("key[]=").append(service.getServiceName());
		}
		for (SFServiceInfo service : services) {
			buffer.append("&").append("value[]=").append(service.getServiceId());
		}
		SFHttpRequest request = new SFHttpRequest(false);
		String url = new String(getConfig(context) + "/device/kv/?_method=put");
		mLog.printAndSave(TAG, "updateServices --------------> " + url);
		// The body is sent as the raw string built above, with names and ids appended without
		// encoding.
		SFHttpRequestReult result = request.executeHttpPost(context, url,
				buffer.toString());
		mLog.printAndSave(TAG, "updateServices --------------> " + result.code);
		
		if (result.code != 200) {
			return false;
		}
				
		ErrorCodeParser.parse(result.body, result);
		
		if (result.subcode == 0)
			return true;
		return false;
		
	}
	
	    //更新一个service信息
		public static boolean updateService(Context context,
				SFServiceInfo service, String deviceid) {
		// Single-entry form of updateServices that also sends the stored user id and makes no
		// empty-list shortcut.
		String userId = getUserId(context);
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return false;
		StringBuffer buffer = new StringBuffer();
		buffer.append("device_id=").append(deviceid);
		buffer.append("&").append("token=").append(mUST);
		buffer.append("&").append("userID=").append(userId);
		buffer.append("&").append("key[]=").append(service.getServiceName());
		buffer.append("&").append("value[]=").append(service.getServiceId());
		SFHttpRequest request = new SFHttpRequest(false);
		String url = new String(getConfig(context) + "/device/kv/?_method=put");
		mLog.printAndSave(TAG, "updateService--------------> " + url);
		SFHttpRequestReult result = request.executeHttpPost(context, url,
				buffer.toString());
		mLog.printAndSave(TAG, "updateService--------------> " + result.code);
		
		if (result.code != 200) {
			return false;
		}
				
		ErrorCodeParser.parse(result.body, result);
		
		if (result.subcode == 0)
			return true;
		return false;
	}

	/**
	 * Reads key/value pairs for a device, returning null when there is no token or the status is
	 * not 200, and otherwise the list from parseResult.
	 */
	public static List<SFServiceInfo> getServices(Context context,
			List<String> servicekeys , String deviceid, String selfDeviceId) {
		getUserId(context);
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(getConfig(context) + "/device/kv/?device_id=").append(deviceid);
		buffer.append("&token=").append(mUST);
		
		// Without keys, no "keys" parameter is sent; otherwise they are joined by commas with none
		// after the last, e.g. ["a","b","c"] gives "&keys=a,b,c".
		if (servicekeys!=null && !servicekeys.isEmpty()) {
			buffer.append("&keys=");
			int size =servicekeys.size();
			for(int i=0;i<size;i++){
				String key = servicekeys.get(i);
				if(i==(size-1)){
					buffer.append(key);
					break;
				}
				buffer.append(key).append(",");
			}
			
		}
		SFHttpRequest request = new SFHttpRequest(false);
		mLog.printAndSave(TAG, "getServices--------------> " + buffer.toString().replace(mUST, "***"));
		SFHttpRequestReult result = request.executeHttpGet(context,
				buffer.toString());
		mLog.printAndSave(TAG, "getServices--------------> " + result.code);
		// A non-200 status gives null, while a 200 with an error body gives an empty list, so
		// callers must handle both.
		if(result.code!=200) return null;
		return parseResult(result.body);
	}

	/**
	 * Converts a key/value response into SFServiceInfo items; the list is returned even after a
	 * JSON error, holding whatever entries were read before it.
	 */
	private static List<SFServiceInfo> parseResult(String content) {
		List<SFServiceInfo> services = new ArrayList<SFServiceInfo>();
		try {
			JSONObject result = new JSONObject(content);
			String service = "error_code";
			String errorCode = "errorCode";
			// Both "error_code" and "errorCode" are treated as error markers, and either one
			// yields an empty list.
			if (result.has(service) || result.has(errorCode)) {
				return services;
			}
			// getJSONArray throws when "data" is missing, and the catch below then returns the
			// list as it stands.
			JSONArray kvs = result.getJSONArray("data");
			if(kvs == null)
				return services;
			int size = kvs.length();
			for(int i=0; i<size; i++){
				JSONObject kv = kvs.getJSONObject(i);
				String servicename = kv.getString("key");
				String serviceid = kv.getString("value");
				// Entries whose key or value is empty are skipped instead of producing half-filled
				// services.
				if(TextUtils.isEmpty(servicename) || TextUtils.isEmpty(serviceid)) continue;
				SFServiceInfo services_info = new SFServiceInfo();
				services_info.setServiceName(servicename);
				services_info.setServiceId(serviceid);
				services.add(services_info);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return services;
	}
	
	/**
	 * Lists the account's devices; it never returns null and gives an empty list for a missing
	 * token, a non-200 status or an error body.
	 */
	public static List<SFDeviceInfo> getDevices(Context context, String selfDeviceId) {
		List<SFDeviceInfo> devices = new ArrayList<SFDeviceInfo>();
		String userid = getUserId(context);
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return devices;
		StringBuffer buffer = new StringBuffer();
		buffer.append(getConfig(context) + "/device/?").append("token=").append(mUST);
		buffer.append("&userID=").append(userid);
		buffer.append("&device_id=").append(selfDeviceId);
		SFHttpRequest request = new SFHttpRequest(false);
		mLog.printAndSave(TAG, "getDevices--------------> " + buffer.toString().replace(mUST, "***"));
		SFHttpRequestReult result = request.executeHttpGet(context,
				buffer.toString());
		mLog.printAndSave(TAG, "getDevices--------------> " + result.code);
		if (result.code != 200) {
			return devices;
		}
		// Fills the list in place, so entries parsed before a JSON error are kept.
		parseDevicesResult(result.body, devices);
		return devices;
		
	}
	
	
	/**
	 * Appends one SFDeviceInfo per entry in the "data" array; an entry with an empty "device_id"
	 * is skipped, and a missing one throws and ends parsing.
	 */
	private static void parseDevicesResult(String content, List<SFDeviceInfo> devices)  {
		try {
			JSONObject result = new JSONObject(content);
			String service = "error_code";
			if (result.has(service)) {
				return;
			}
			JSONArray devicesjson = result.getJSONArray("data");
			if (devicesjson == null) {
				return;
			}
			int size = devicesjson.length();
			for (int i = 0; i < size; i++) {
				
				JSONObject devicejson = devicesjson.getJSONObject(i);
				String device_id = devicejson.getString("device_id");
				if (TextUtils.isEmpty(device_id)) {
					continue;
				}
				SFDeviceInfo device = new SFDeviceInfo();
				device.m_pDeviceId = device_id;
				
				// optString yields an empty string for absent fields, so these fields are never
				// null.
				String device_alias = devicejson.optString("device_alias");
				device.m_deviceAlias = device_alias;
				
				String device_type = devicejson.optString("device_type");
				device.m_pDeviceType = device_type;
				
				// The model is read from "device_modle", the same key that uploadDeviceInfo sends.
				String device_model = devicejson.optString("device_modle");
				device.m_pModel = device_model;
				
				String device_ip = devicejson.optString("device_ip");
				device.m_ip = device_ip;
				
				String device_protocol_version = devicejson.optString("device_protocol_version");
				device.m_protocolVersion = device_protocol_version;
				
				String device_publicip = devicejson.optString("device_publicip");
				device.m_devicePublicIp = device_publicip;
				
				String device_nettype = devicejson.optString("device_nettype");
				device.m_deviceNetType = device_nettype;
				
				String device_longitude = devicejson.optString("device_longitude");
				device.m_deviceLongitude = device_longitude;
				
				String device_latitude = devicejson.optString("device_latitude");
				device.m_deviceLatitude = device_latitude;
				
				// Each listed device starts with status "offline", since this response carries no
				// status field.
				device.m_pStatus = "offline";

				devices.add(device);

			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Stores the push ticket for a device as an internal key/value entry, returning true only for
	 * HTTP 200 with subcode 0.
	 */
	public static boolean updatePt(Context context, String pt, String deviceid){
		String userId = getUserId(context);
		String mUST = getAccessToken(context);
		if (TextUtils.isEmpty(mUST))
			return false;
	
		StringBuffer buffer = new StringBuffer();
		buffer.append("device_id=").append(deviceid);
		buffer.append("&").append("token=").append(mUST);
		buffer.append("&").append("userID=").append(userId);
		// The key is the device id plus "_pushticket", e.g. device id "abc" gives
		// "abc_pushticket".
		buffer.append("&").append("key=").append(deviceid+"_pushticket");
		buffer.append("&").append("value=").append(pt);
		SFHttpRequest request = new SFHttpRequest(false);
		// The push ticket goes to the "/device/intra/kv/" path instead of the "/device/kv/" path
		// used for services.
		String url = new String(getConfig(context) + "/device/intra/kv/?_method=put");
		SFHttpRequestReult result = request.executeHttpPost(context, url,
				buffer.toString());
		// This log line uses its own tag, apart from TAG, and includes the ticket and the response
		// body.
		mLog.printAndSave("MePlusPushProcessAgent", "pt = " + pt + " deviceid=" + deviceid + " result=" + result.body +" key=" + deviceid+"_pushticket");
		
		mLog.printAndSave(TAG, "updatePt--------------> " + result.code);
		if (result.code != 200) {
			return false;
		}
				
		ErrorCodeParser.parse(result.body, result);
		
		if (result.subcode == 0)
			return true;
		return false;
		
	}

}
