/*
 * Wraps HTTP GET calls to a passport web service for device binding, access tokens, and
 * permitting, refusing, listing or forgetting other devices. Each public method appends its action
 * path to the shared base URL and adds query pairs through buildParameter. It then logs the path
 * and hands the URL to executeGetRequest, which returns the response as a JSON string, or an error
 * result on IOException. The instance is a lazy singleton. getInstance has to be called first
 * because it turns the relative base path into a full URL using the configured web address.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.httputils.JsonHelper;
import com.lenovo.meplus.deviceservice.superdevicelink.service.httputils.NetworkHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MagicAuth {

	final private String TAG = "superdevicelink1";
	   private LogUtils mLog = LogUtils.getLogUtils();

	/**
	 * Starts as a relative path and is rewritten in place by getInstance; being static, the
	 * rewritten value lasts for the rest of the process.
	 */
	private static String BASE_HTTP_URL = "/passport/";

	/**
	 * The nested holder creates the single instance when getInstance first reads it, and class
	 * initialization makes that creation happen once.
	 */
	private static class MagicAuthHolder {
		private static MagicAuth magicAuth = new MagicAuth();
	}

	public static MagicAuth getInstance(Context context) {

		// Only a value that still starts with "/" gets the configured prefix, so later calls leave
		// an already prefixed URL alone.
		if (BASE_HTTP_URL.startsWith("/")) {
			BASE_HTTP_URL = SFUtils.getCoreConfig(context,
					"meplus_web", "[web]")
					+ BASE_HTTP_URL;
		}
		return MagicAuthHolder.magicAuth;
	}

	// parameter name
	final private String PARAM_DEVICEID = "deviceID";
	final private String PARAM_PERMITDEVICEID = "permitDeviceID";
	final private String PARAM_REFUSEDEVICEID = "refuseDeviceID";
	final private String PARAM_UNREMEMBERDEVICEID = "unrememberDeviceID";
	final private String PARAM_USERID = "userID";
	final private String PARAM_ACCESSTOKEN = "accessToken";
	final private String PARAM_REFRESHTOKEN = "refreshToken";

	final private String PARAM_REMEMBER = "remember";

	// method name
	final private String ACTION_BIND = "binding";
	/**
	 * Action paths are appended directly after the base path; e.g. ACTION_QUERYAUTHORIZED yields
	 * the configured web address, then "/passport/permit/remember?accessToken=...".
	 */
	final private String ACTION_ACCESSTOKEN = "accesstoken";
	final private String ACTION_VERIFYCODE = "approvedetect";
	final private String ACTION_PERMIT = "permit";
	final private String ACTION_REFUSE = "refuse";
	final private String ACTION_QUERYAUTHORIZED = "permit/remember";
	final private String ACTION_CANCELAUTHORIZED = "permit/unremember";

	public String createAccount(String deviceId) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_BIND);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));

		String httpUrl = buildParameter(sb, param);
		mLog.printAndSave(TAG, "bindDevice: url=" + httpUrl);
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String getAccessToken(String refreshToken, String userId,
			String deviceId) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_ACCESSTOKEN);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_REFRESHTOKEN, refreshToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));

		String httpUrl = buildParameter(sb, param);
		// the query string carries tokens, so only the path is logged
		mLog.printAndSave(TAG, "getAccessToken: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String getVerifyCode(String accessToken, String userId,
			String deviceId) {
		mLog.printAndSave(TAG, "getVerifyCode: heard =" + BASE_HTTP_URL);
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_VERIFYCODE);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, accessToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));

		String httpUrl = buildParameter(sb, param);
		// buildParameter always appends "?", so indexOf never returns -1 here, and the substring
		// is the path without the query.
		mLog.printAndSave(TAG, "getVerifyCode: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String authorizePcAccess(String accessToken, String userId,
			String deviceId, String accessDeviceId, int remember) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_PERMIT);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, accessToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));
		param.add(new BasicNameValuePair(PARAM_PERMITDEVICEID, accessDeviceId));
		// remember is sent as its decimal text, e.g. 1 becomes "1".
		param.add(new BasicNameValuePair(PARAM_REMEMBER, remember + ""));

		String httpUrl = buildParameter(sb, param);
		mLog.printAndSave(TAG, "permitPcAccess: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String refusePcAccess(String accessToken, String userId,
			String deviceId, String accessDeviceId) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_REFUSE);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, accessToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));
		param.add(new BasicNameValuePair(PARAM_REFUSEDEVICEID, accessDeviceId));

		String httpUrl = buildParameter(sb, param);
		mLog.printAndSave(TAG, "refusePcAccess: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String queryAuthorizedPc(String accessToken, String userId,
			String deviceId) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_QUERYAUTHORIZED);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, accessToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));

		String httpUrl = buildParameter(sb, param);
		mLog.printAndSave(TAG, "queryAuthorizedPc: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	public String cancelAuthorizedPc(String accessToken, String userId,
			String deviceId, String accessDeviceId) {
		StringBuffer sb = new StringBuffer(BASE_HTTP_URL);
		sb.append(ACTION_CANCELAUTHORIZED);

		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair(PARAM_ACCESSTOKEN, accessToken));
		param.add(new BasicNameValuePair(PARAM_USERID, userId));
		param.add(new BasicNameValuePair(PARAM_DEVICEID, deviceId));
		param.add(new BasicNameValuePair(PARAM_UNREMEMBERDEVICEID,
				accessDeviceId));

		String httpUrl = buildParameter(sb, param);
		mLog.printAndSave(TAG, "cancelAuthorizedPc: url=" + httpUrl.substring(0, httpUrl.indexOf("?")));
		String ret = executeGetRequest(httpUrl);
		return ret;
	}

	/**
	 * Appends "?" and then name=value pairs, with "&" between pairs and none after the last.
	 * [userID=u, deviceID=d] gives "...?userID=u&deviceID=d". An empty list leaves a trailing "?".
	 * Values are URL-encoded as UTF-8.
	 */
	private String buildParameter(StringBuffer url,
			List<BasicNameValuePair> param) {
		url.append("?");
		for (BasicNameValuePair p : param) {
			url.append(p.getName());
			url.append("=");
			url.append(encodeValue(p.getValue()));
			// Chooses the separator by position. indexOf finds a pair by equality, and every
			// caller here uses distinct names, so the index found is the pair's own position.
			if (param.indexOf(p) != param.size() - 1) {
				url.append("&");
			}
		}
		return url.toString();
	}

	/**
	 * Applies UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c". A null value comes back as
	 * null, and buildParameter's append then writes the text "null".
	 */
	private static String encodeValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Sends the GET through NetworkHelper, which fills the Operation with a status and a body.
	 * Only the status and whether a body arrived are logged, and the body is passed through
	 * JsonHelper.ensureJsonValue before being returned.
	 */
	private String executeGetRequest(String httpUrl) {
		String resultStr;
		try {
			NetworkHelper.Operation op = new NetworkHelper.Operation();
			NetworkHelper.httpClientGet(httpUrl, op);
			mLog.printAndSave(TAG, "getRegistInfo: Request status=" + op.responseStatus);
			mLog.printAndSave(TAG, "getRegistInfo: Response body present=" + (op.responseBody != null));
			resultStr = JsonHelper.ensureJsonValue(op.responseBody);
		} catch (IOException e) {
			e.printStackTrace();
			// Network failures are not thrown to the caller; they come back as an SDK-style result
			// string built from these fixed codes.
			resultStr = JsonHelper.setSdkResult("-1", "40000",
					"IOException");
		}
		return resultStr;
	}
}
