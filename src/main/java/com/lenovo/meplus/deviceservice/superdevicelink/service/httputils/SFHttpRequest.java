/*
 * Runs blocking HTTP requests and packs each outcome into an SFHttpRequestReult instead of
 * throwing. Every method holds a partial wake lock during the call and applies a 10-second connect
 * and read timeout. It then reads the whole response into a string, wraps it in a StringReader
 * and, on status 400, has ErrorCodeParser copy the body's error_code into subcode. The form POST
 * and the GET create a new Apache DefaultHttpClient per call, while the raw-body POST uses
 * HttpURLConnection. An exception before the status is recorded leaves code at -1 and body empty.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.httputils;

import android.content.Context;
import android.os.PowerManager;

import com.lenovo.homecloudpad.network.WSClient.FakeX509TrustManager;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SFHttpRequest {

	private static final String TAG = "DEVICEDISCOVER";
	private static final int DEFAULTTIMEOUT = 10000;
	private LogUtils mLog = LogUtils.getLogUtils();
	private SSLContext mSslContext;

	/**
	 * When ishttps is set, builds a TLS SSLContext whose only trust manager is
	 * FakeX509TrustManager. If setup throws, the field stays null, as it also does for plain HTTP.
	 */
	public SFHttpRequest(boolean ishttps){

		if(ishttps){
			try {
				mSslContext = SSLContext.getInstance("TLS");
				mSslContext.init(null, new TrustManager[] { new FakeX509TrustManager() },new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
				mSslContext = null;
			}
		}
	}

	public SFHttpRequestReult executeHttpPost(Context context, String requesturl, List<BasicNameValuePair> post, String contenttype){
		SFHttpRequestReult ret  = new SFHttpRequestReult();
		ret.code = -1;
		ClientConnectionManager connManager = null;

	    // A null context throws here, before the try, so the exception reaches the caller. The
	    // wake lock keeps the CPU awake while the request blocks and is released only after the
	    // finally block.
	    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	    wl.acquire();

		try {
			HttpParams httpParams = new BasicHttpParams();			
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULTTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULTTIMEOUT);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient httpClient = null;
			
			httpClient = new DefaultHttpClient(httpParams);

			connManager = httpClient.getConnectionManager();
			HttpPost httppost = new HttpPost(requesturl);
			// An empty list sends the POST with no body. A null list throws inside the try and
			// comes back as code -1 with an empty body.
			if(post.isEmpty() != true) {
				UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(post, HTTP.UTF_8);
				httppost.setEntity(paramEntity);
				mLog.printAndSave(TAG, post.toString());
			}					
			
			HttpResponse httpResp = httpClient.execute(httppost);
			int mCode = httpResp.getStatusLine().getStatusCode();
			mLog.printAndSave(TAG, String.valueOf(mCode));
			
			String mRet = EntityUtils.toString(httpResp.getEntity(), HTTP.UTF_8);
			// Shutting down here frees the connection as soon as the body is read. The finally
			// repeats the shutdown so that failure paths release it too.
			httpClient.getConnectionManager().shutdown();

			ret.code = mCode;
			ret.body = mRet;
			mLog.printAndSave(TAG, mRet);
			ret.reader = new StringReader(ret.body);

			// Only status 400 triggers error_code parsing; other error statuses return just the
			// code and the body.
			if(ret.code == 400){
				ErrorCodeParser.parse(ret.body, ret);
				mLog.printAndSave(TAG, ret.detail);
				mLog.printAndSave(TAG, ret.subcode+"");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret.body = "";
			ret.reader = new StringReader(ret.body);
		} catch (Exception e) {
			e.printStackTrace();
			ret.body = "";
			ret.reader = new StringReader(ret.body);
		} finally {
			if (connManager != null) {
				connManager.shutdown();
			}
		}

	    wl.release();
		return ret;
	}
	
	public SFHttpRequestReult executeHttpGet(Context context, String requesturl){
		SFHttpRequestReult ret  = new SFHttpRequestReult();
		ret.code = -1;
		ClientConnectionManager connManager = null;

	    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	    wl.acquire();

		try {
			HttpParams httpParams = new BasicHttpParams();			
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULTTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULTTIMEOUT);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient httpClient = null;
			
			httpClient = new DefaultHttpClient(httpParams);
			
			
			connManager = httpClient.getConnectionManager();
			HttpGet httpget = new HttpGet(requesturl);
			HttpResponse httpResp = httpClient.execute(httpget);
			int mCode = httpResp.getStatusLine().getStatusCode();
			mLog.printAndSave(TAG, String.valueOf(mCode));
			
			// No fallback charset is passed here, unlike the form POST, which supplies UTF-8 for
			// responses that declare none.
			String mRet = EntityUtils.toString(httpResp.getEntity());
			httpClient.getConnectionManager().shutdown();

			ret.code = mCode;
			ret.body = mRet;
			ret.reader = new StringReader(ret.body);

			if(ret.code == 400){
				ErrorCodeParser.parse(ret.body, ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret.body = "";
			ret.reader = new StringReader(ret.body);
		} finally {
			if (connManager != null) {
				connManager.shutdown();
			}
		}

	    wl.release();
		return ret;
	}

	public SFHttpRequestReult executeHttpPost(Context context, String requesturl, String body){
		SFHttpRequestReult ret = new SFHttpRequestReult();
		ret.code = -1;

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				TAG);
		wl.acquire();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(requesturl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(DEFAULTTIMEOUT);
			conn.setReadTimeout(DEFAULTTIMEOUT);
			OutputStream os = conn.getOutputStream();
			// The body is encoded with the platform default charset. A null body throws inside the
			// try and yields code -1.
			os.write(body.getBytes());
			os.close();

			// For statuses of 400 and above the error stream is read instead; it can be null,
			// hence the null checks in the loop and before close.
			InputStream inputStream = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while (inputStream != null && (len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			if (inputStream != null) {
				inputStream.close();
			}

			// The second getResponseCode call returns the status already received, and the body is
			// decoded with the platform default charset.
			ret.code = conn.getResponseCode();
			ret.body = outStream.toString();
			
			mLog.printAndSave(TAG, ret.body);
			ret.reader = new StringReader(ret.body);

			if (ret.code == 400) {
				ErrorCodeParser.parse(ret.body, ret);
				mLog.printAndSave(TAG, ret.detail);
				mLog.printAndSave(TAG, ret.subcode + "");
			}

		} catch (IllegalArgumentException e) {
			mLog.printAndSave(TAG, "ill" + e.toString());
			e.printStackTrace();
			ret.body = "";
			ret.reader = new StringReader(ret.body);
		} catch (Exception e) {
			mLog.printAndSave(TAG, "Exception" + e.toString());
			e.printStackTrace();
			ret.body = "";
			ret.reader = new StringReader(ret.body);
		} finally {
			if (conn != null) {
				// Runs on both success and failure, so the connection is always released before
				// the wake lock is dropped.
				conn.disconnect();
			}
		}

		wl.release();
		return ret;
	}
}
