/*
 * Wraps org.json access so that bad input is logged and turned into a fallback value instead of
 * being thrown: null for objects, arrays and strings, -1 for ints, and a silent no-op for puts.
 * setSdkResult builds a result/error envelope from the put helpers. ensureJsonValue substitutes
 * such an envelope when a string is not a JSON object. MD5 hashes a string to 32 lowercase hex
 * characters. All methods are static and share no state.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.httputils;

import android.util.Log;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	private static final String TAG = "Utils";

	public static String getDeviceType() {
		return "phone";
	}

	public static String getDeviceModel() {
		return "Android_Phone";
	}

	/**
	 * get JSONObject from json string
	 * */
	public static JSONObject getJSONObjectFromString(String str) {
		// Malformed text returns null after logging, the same as a null argument, so callers must
		// null-check instead of catching.
		if(str == null) return null;
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObjectFromString failed", e);
		}
		return jsonObj;
	}

	/**
	 * get JSONObject from json array at index
	 * */
	public static JSONObject getJSONObjectFromJSONArray(JSONArray jsonArray,
			int index) {
		if(jsonArray == null) return null;
		JSONObject jsonObj = null;
		try {
			jsonObj = jsonArray.getJSONObject(index);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObjectFromJSONArray failed", e);
		}
		return jsonObj;
	}

	/**
	 * get String from json array at index
	 * */
	public static String getStringFromJSONArray(JSONArray jsonArray, int index) {
		if(jsonArray == null) return null;
		String str = null;
		try {
			str = jsonArray.getString(index);
		} catch (JSONException e) {
			Log.e(TAG, "getStringFromJSONArray failed", e);
		}
		return str;
	}

	/**
	 * get int from json object that indicated by key
	 * */
	public static int getIntFromJSONObject(JSONObject jsonObj, String key) {
		// A missing key, an unreadable value and null arguments all give -1, so a stored -1 can't
		// be told apart from a failure.
		if(jsonObj == null||key == null) return -1;
		int result = -1;
		try {
			result = jsonObj.getInt(key);
		} catch (JSONException e) {
			Log.e(TAG, "getIntFromJSONObject failed", e);
		}
		return result;
	}

	/**
	 * get String from json object that indicated by key
	 * */
	public static String getStringFromJSONObject(JSONObject jsonObj, String key) {
		if(jsonObj == null||key == null) return null;
		String result = null;
		try {
			result = jsonObj.getString(key);
		} catch (JSONException e) {
			Log.e(TAG, "getStringFromJSONObject failed", e);
		}
		return result;
	}

	/**
	 * get JSONArray from json object that indicated by key
	 * */
	public static JSONArray getJSONArrayFromJSONObject(JSONObject jsonObj,
			String key) {
		if(jsonObj == null||key == null) return null;
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObj.getJSONArray(key);
		} catch (JSONException e) {
			Log.e(TAG, "getJSONArrayFromJSONObject failed", e);
		}
		return jsonArray;
	}

	/**
	 * put String to json object
	 * */
	public static void putStringToJSONObject(JSONObject jsonObj, String key,
			String value) {
		// Null arguments are dropped without logging, so a null result passed to setSdkResult
		// simply leaves the key out.
		if(jsonObj == null||key == null||value == null) return;
		try {
			jsonObj.put(key, value);
		} catch (JSONException e) {
			Log.e(TAG, "putStringToJSONObject failed", e);
		}
	}

	/**
	 * put JSONObject to json object
	 * */
	public static void putJSONObjectToJSONObject(JSONObject jsonObjSrc,
			String key, JSONObject jsonObjDst) {
		if(jsonObjSrc == null||key == null||jsonObjDst == null) return;
		try {
			jsonObjSrc.put(key, jsonObjDst);
		} catch (JSONException e) {
			Log.e(TAG, "putJSONObjectToJSONObject failed", e);
		}
	}

	/**
	 * Returns a string such as {"result":"-1","data":{"errorCode":"40001","error":"..."}}. The
	 * data object is added only when both error fields are non-null; otherwise the output holds
	 * only the result key.
	 */
	public static String setSdkResult(String result, String errorCode,
			String errorDesc) {
		JSONObject obj_ret = new JSONObject();
		JSONObject obj_data = new JSONObject();
		JsonHelper.putStringToJSONObject(obj_ret, "result", result);
		if(errorCode!=null&&errorDesc!=null){
			JsonHelper.putStringToJSONObject(obj_data, "errorCode", errorCode);
			JsonHelper.putStringToJSONObject(obj_data, "error", errorDesc);
			JsonHelper.putJSONObjectToJSONObject(obj_ret, "data", obj_data);
		}
		return obj_ret.toString();
	}

	/**
	 * check whether return value is json
	 * */
	public static String ensureJsonValue(String value) {
		// Parsing only tests validity, and the parsed object is thrown away. A JSON array string
		// such as "[1]" also fails here and is replaced by the -1/40001 envelope, while valid
		// object text is returned unchanged.
		try {
			new JSONObject(value);
			// it's a json object string, ok;
		} catch (JSONException e) {
			// it's not a json object, not support;
			Log.e(TAG, "it's not a json object, not support");
			value = JsonHelper.setSdkResult("-1", "40001",
					"No Json return value,unKnow Exception");
		}
		return value;
	}

	/**
	 * MD5 generate function
	 * */
	public static String MD5(String s) {
		// Null input returns null, whereas a digest failure returns an empty string, so callers
		// face two different failure values.
		if (s == null)
			return null;

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			// each char is truncated to its low byte
			char[] charArray = s.toCharArray();
			byte[] strTemp = new byte[charArray.length];
			for (int k = 0; k < charArray.length; k++) {
				strTemp[k] = (byte) charArray[k];
			}
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] mkey = mdTemp.digest();
			char[] digest = new char[32];
			int i = 0, j = 0;
			while (i < 16) {
				// The cast keeps the byte's sign, so a negative byte shifts in ones, and the 0xf
				// mask discards them. For 0xAB (-85), -85 >> 4 is -6 and -6 & 0xf is 10, giving
				// 'a'; the next line gives 'b'.
				digest[j++] = hexDigits[(int) mkey[i] >> 4 & 0x0000000f];
				digest[j++] = hexDigits[mkey[i] & 0x0000000f];
				i++;
			}
			return new String(digest);
		} catch (Exception e) {
			Log.e(TAG, "MD5 failed", e);
		}
		return "";
	}

}
