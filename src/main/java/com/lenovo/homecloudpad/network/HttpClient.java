/*
 * Static helpers that send a POST or GET to HTTP_SERVER_URL plus a path, and return the status
 * code and body in an HttpResult. Each call holds a partial wake lock, builds a fresh
 * DefaultHttpClient with 30-second timeouts, and shuts it down afterwards. A session is kept
 * across calls only through HomeCloudData: a stored JSESSIONID is sent as a cookie, and one is
 * saved from the first 200 response that sets it. When isConnection reports no network, the
 * HttpResult is returned with its default fields.
 */
package com.lenovo.homecloudpad.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.lenovo.homecloudpad.data.HomeCloudData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * @Description: 请求网络的公共类
 */
public class HttpClient {
	/**
	 * Prefix joined in front of the url argument of both request methods.
	 */
	public static final String HTTP_SERVER_URL = "";
	public static final String HTTPS_SERVER_URL = "";
	/**
	 * In milliseconds (30 s), applied by createHttpClient for both the connect and the read
	 * timeouts.
	 */
	public static final int CONNECT_TIMEOUT = 30 * 1000;
	public static final int SOCKT_TIMEOUT = 30 * 1000;


	/**
	 * HTTP POST 请求
	 * @param context
	 * @param url
	 * @param postParameters
	 * @return HttpResult 结果，包括返回字符串和错误码
	 */
	public static HttpResult sendPostRequest(Context context, String url, String postParameters) {
		HttpResult httpResult = new HttpResult();
		PowerManager pm = (PowerManager) context.getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		// The wake lock is released in every path: directly when there is no network, otherwise in
		// finally.
		wl.acquire();

		if (!isConnection(context)) {
			wl.release();
		} else {
			// A new client for each call, shut down in finally, so no connection or cookie is kept
			// between calls.
			DefaultHttpClient client = createHttpClient();
			HttpPost httpPost = new HttpPost(HTTP_SERVER_URL + url);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if (postParameters != null) {
					// The payload goes in a single form field named "data"; null parameters send
					// an empty form.
					nameValuePairs.add(new BasicNameValuePair("data", postParameters));
				}

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				if (HomeCloudData.getSession() != null) {
					httpPost.setHeader("Cookie",
							"JSESSIONID=" + HomeCloudData.getSession());
				}

				// 发送请求并得到返回结果
				HttpResponse httpResponse = client.execute(httpPost);
				int status = httpResponse.getStatusLine().getStatusCode();
				httpResult.mResponseCode = status;

				// Any other status puts "status reason" in the body, for example "404 Not Found".
				if (status == HttpStatus.SC_OK) {
					try {
						httpResult.mResponseBody = EntityUtils.toString(httpResponse.getEntity());
						CookieStore mCookieStore = client.getCookieStore();
						List<Cookie> cookies = mCookieStore.getCookies();
						for (int i = 0; i < cookies.size(); i++) {
							Cookie sessionInfo = cookies.get(i);
							// A JSESSIONID is stored only when no session is saved yet; an
							// existing session is never replaced here.
							if ("JSESSIONID".equals(sessionInfo.getName())) {
								if (HomeCloudData.getSession() == null) {
									HomeCloudData.setSession(sessionInfo.getValue());
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
						// -1 replaces the real 200 status when the body can't be read.
						httpResult.mResponseCode = -1;
					} catch (IOException e) {
						e.printStackTrace();
						httpResult.mResponseCode = -1;
					}
				} else {
					String strError = status + " " +
						httpResponse.getStatusLine().getReasonPhrase();
					httpResult.mResponseBody = strError;
				}
			} catch (UnsupportedEncodingException e) {
				// For these transport failures, mResponseCode and mResponseBody keep their default
				// values.
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
				wl.release();
			}
		}

		return httpResult;
	}


	/**
	 * HTTP GET 请求
	 * @param context
	 * @param url
	 * @param getParameters
	 * @return HttpResult 结果，包括返回字符串和错误码
	 */
	public static HttpResult sendGetRequest(Context context, String url, String getParameters) {
		HttpResult httpResult = new HttpResult();
		PowerManager pm = (PowerManager) context.getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		wl.acquire();

		if (!isConnection(context)) {
			wl.release();
		} else {
			DefaultHttpClient client = createHttpClient();
			// The URL is server + url + "?" + parameters, appended as given: "/list" with "a=1"
			// becomes "/list?a=1", and null parameters append the text "null".
			StringBuilder sb = new StringBuilder(HTTP_SERVER_URL);
			sb.append(url);
			sb.append("?");
			try {
				sb.append(getParameters);
				HttpGet httpGet = new HttpGet(sb.toString());

				if (HomeCloudData.getSession() != null) {
					httpGet.setHeader("Cookie",
							"JSESSIONID=" + HomeCloudData.getSession());
				}

				// 发送请求并得到返回结果
				HttpResponse httpResponse = client.execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();
				httpResult.mResponseCode = status;

				if (status == HttpStatus.SC_OK) {
					try {
						httpResult.mResponseBody = EntityUtils.toString(httpResponse.getEntity());
						CookieStore mCookieStore = client.getCookieStore();
						List<Cookie> cookies = mCookieStore.getCookies();
						for (int i = 0; i < cookies.size(); i++) {
							Cookie sessionInfo = cookies.get(i);
							if ("JSESSIONID".equals(sessionInfo.getName())) {
								if (HomeCloudData.getSession() == null) {
									HomeCloudData.setSession(sessionInfo.getValue());
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
						httpResult.mResponseCode = -1;
						// Unlike the POST method, the exception message is put in the body here.
						httpResult.mResponseBody = e.getMessage();
					} catch (IOException e) {
						e.printStackTrace();
						httpResult.mResponseCode = -1;
						httpResult.mResponseBody = e.getMessage();
					}
				} else {
					String strError = status + " " +
						httpResponse.getStatusLine().getReasonPhrase();
					httpResult.mResponseBody = strError;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The failure message is returned in the body, and mResponseCode keeps its default
				// value.
				httpResult.mResponseBody = e.getMessage();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				httpResult.mResponseBody = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				httpResult.mResponseBody = e.getMessage();
			} finally {
				client.getConnectionManager().shutdown();
				wl.release();
			}
		}

		return httpResult;
	}

	/**
	 * 设置连接
	 *
	 */
	private static DefaultHttpClient createHttpClient() {
		// 连接参数
		HttpParams params = new BasicHttpParams();
		// 连接超时设置
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		// 获取数据超时
		HttpConnectionParams.setSoTimeout(params, SOCKT_TIMEOUT);
		//自动处理 301-302跳转
		HttpClientParams.setRedirecting(params, true);
		return new DefaultHttpClient(params);
	}


	/**
	 * 判断是否有网络连接
	 *
	 * @param context
	 * @return
	 */
	public static Boolean isConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		// Only an active mobile or Wi-Fi network counts; any other network type, or none, returns
		// false and both request methods skip sending.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int type = networkInfo.getType();
			if (type == ConnectivityManager.TYPE_MOBILE
					|| type == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}

		return false;
	}

}
