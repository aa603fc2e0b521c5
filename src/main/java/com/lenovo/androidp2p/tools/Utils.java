package com.lenovo.androidp2p.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.lenovo.androidp2p.P2PMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds process-wide static state: the relay address from the ini file, this device's id for task
 * ids, and the proxy settings.
 */
public class Utils
{
	public static final String IJETTYADDRESS = "127.0.0.1";
	public static final int IJETTYPORT = 8223;
	
	/**
	 * Chunk size for CopyFile, 256 * 1024 = 262144 bytes per transfer.
	 */
	public static final int COPY_BUFFER_MAXSIZE = 256 * 1024;
	
	// json data format
	public static final String XMPP_MSG_BODY = "body";
	public static final String XMPP_MSG_BODY_ACTION = "action";
	public static final String XMPP_MSG_BODY_RELAYIP = "relayIp";
	public static final String XMPP_MSG_BODY_RELAYPORT = "relayPort";
	public static final String XMPP_MSG_BODY_RELAYTOKEN = "relayToken";
	public static final String XMPP_MSG_BODY_FROMSID = "fromsid";
	public static final String XMPP_MSG_BODY_TOSID = "tosid";
	public static final String XMPP_MSG_BODY_ERRNUM = "errnum";
	public static final String XMPP_MSG_BODY_REASON = "reason";
	public static final String XMPP_MSG_BODY_TARGET_PORT ="targetPort";
	/**
	 * The property names of the ini file and the file name.
	 */
	public static final String RELAY_IP = "relay_ip";
	public static final String RELAY_PORT = "relay_port";
	public static final String RELAY_CONFIG = "relay_config.ini";
	/**
	 * The data of this device.
	 */
	private static String mRelayIP = null;
	private static String mRelayPort = null;
	private static String mLocalDeviceID = null;
	
	/**
	 * The flag is indicate whether it use proxy for network connection or not.
	 */
	private static boolean mIsUseProxy = false;
	private static String mProxyIP = null;
	private static int mProxyPort = -1;
	
	/**
	 * The task id, it will be changing in live cycle.
	 */
	private static AtomicLong taskIDs = new AtomicLong((long)0);
	
	/**
	 * Set the id of this device.
	 */
	public static void setLocalDeviceID(String device_id)
	{
		mLocalDeviceID = device_id;
	}

	/**
	 * Get one task id.
	 * 
	 * @return Task id
	 */
	public static String getTaskID() 
	{
		synchronized(taskIDs){
			// Example: "dev1_1700000000000_5". If setLocalDeviceID has not been called yet, the
			// prefix is "null" because of string concatenation.
			return (mLocalDeviceID+"_"+System.currentTimeMillis()+"_"+taskIDs.getAndIncrement());
		}
	}
	
	public static String getLocalRequestTaskID()
	{
		synchronized(taskIDs) {
			return (mLocalDeviceID+"_"+System.currentTimeMillis()+"_"+taskIDs.getAndIncrement());
		}
	}

	/**
	 * This function will read the relay config file from the files directory,
	 * copying it from the assets first if it's not existed, and update the 
	 * relay IP address and port.
	 * 
	 * @param context
	 */
	public static void updateRelayConfig(Context context)
	{
		// Any failure is only printed. IP and port keep their earlier values unless the properties
		// were already read, and a missing key sets them to null.
		File config_file = null;
		
		try {
			config_file = new File(context.getFilesDir().getAbsolutePath() + "/" + RELAY_CONFIG);
			// Copy the ini to local file if first boot.
			if (!config_file.exists()) {
				// The asset is copied only when no local file exists, so later edits to the local
				// file survive restarts.
				InputStream assets_config_stream = context.getResources().getAssets().open(RELAY_CONFIG);
				if (assets_config_stream != null) {
					CopyFile(assets_config_stream, config_file);
				} 
			}
			FileInputStream config_stream = new FileInputStream(config_file);
			Properties properties = new Properties();
			properties.load(config_stream);
			mRelayIP = properties.getProperty(RELAY_IP, null);
			mRelayPort = properties.getProperty(RELAY_PORT, null);
			config_stream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * This function will append the content of the stream to the destination file.
	 * 
	 * @param srcstream
	 * @param des
	 * @throws IOException
	 */
	public static void CopyFile(InputStream srcstream, File des) throws IOException
	{
		ReadableByteChannel in_channel = Channels.newChannel(srcstream);
		FileOutputStream des_stream = new FileOutputStream(des, true);
		FileChannel out_channel = des_stream.getChannel();
		
		// The copy length is fixed here from available(). A size of 0 skips the loop and leaves an
		// empty file.
		int size = srcstream.available();
		// transfer the source stream
		for (int nOffset = 0; nOffset < size; nOffset += COPY_BUFFER_MAXSIZE) {
			if (nOffset + COPY_BUFFER_MAXSIZE >= size) {
				out_channel.transferFrom(in_channel, nOffset, size - nOffset);
				break;
			}
			out_channel.transferFrom(in_channel, nOffset, COPY_BUFFER_MAXSIZE);
		}

		in_channel.close();
		out_channel.close();
		srcstream.close();
		des_stream.close();
	}
	
	public static String getRelayIP()
	{
		return mRelayIP;
	}
	
	
	public static String getRelayPort()
	{
		return mRelayPort;
	}
	
	/**
	 * Parse the json request and change to the P2PMessage object.
	 * 
	 * @param request_json The json request.
	 * @return The notify message.
	 */
	public static P2PMessage parseRequest(String request_json)
	{
		P2PMessage imsg = null;
		JSONTokener request_tokener = new JSONTokener(request_json);
		try {
			// A JSON value that is not an object fails this cast, and the general catch below
			// handles it.
			JSONObject body = (JSONObject) request_tokener.nextValue();
			String action = body.optString(XMPP_MSG_BODY_ACTION, null);
			if (action != null) {

				if ("init".equals(action)) {
					String relay_ip = body.optString(XMPP_MSG_BODY_RELAYIP, null);
					String relay_port = body.optString(XMPP_MSG_BODY_RELAYPORT, null);
					String relay_token = body.optString(XMPP_MSG_BODY_RELAYTOKEN, null);
					String from_sid = body.optString(XMPP_MSG_BODY_FROMSID, null);
					int target_port = body.optInt(XMPP_MSG_BODY_TARGET_PORT,0);
					imsg = new P2PMessage(action, relay_ip, relay_port, relay_token, from_sid);
					imsg.setTargetPort(target_port);
				} else if ("accept".equals(action)) {
					String from_sid = body.optString(XMPP_MSG_BODY_FROMSID, null);
					String to_sid = body.optString(XMPP_MSG_BODY_TOSID, null);
					int target_port = body.optInt(XMPP_MSG_BODY_TARGET_PORT,0);
					imsg = new P2PMessage(action);
					imsg.setRemoteTaskSid(from_sid);
					imsg.setLocalTaskSid(to_sid);
					imsg.setTargetPort(target_port);
				} else if ("terminate".equals(action)) {
					String errnum = body.optString(XMPP_MSG_BODY_ERRNUM, null);
					String reason = body.optString(XMPP_MSG_BODY_REASON, null);
					String to_sid = body.optString(XMPP_MSG_BODY_TOSID, null);
					int target_port = body.optInt(XMPP_MSG_BODY_TARGET_PORT,0);
					imsg = new P2PMessage(action);
					imsg.setError(errnum, reason);
					imsg.setLocalTaskSid(to_sid);
					imsg.setTargetPort(target_port);
				}
			}
		} catch (JSONException e) {
			Debug.e("parseRequest meet exception : \n" 
					+ e.getLocalizedMessage()
					+ "\n");
			imsg = null;
		} catch (Exception e) {
			Debug.e("parseRequest meet exception : \n" 
					+ e.getMessage()
					+ "\n");
			imsg = null;
		}

		return imsg;
	}
	
	/**
	 * Return wether should use proxy for connection.
	 * @return
	 */
	public static boolean isUseProxy()
	{
		synchronized(Utils.class){
			return mIsUseProxy;
		}
	}
	
	/**
	 * Return the proxy ip address.
	 * @return
	 */
	public static String getProxyIP()
	{
		synchronized(Utils.class){
			return mProxyIP;
		}
	}
	
	/**
	 * Return the proxy port.
	 * @return
	 */
	public static int getProxyPort()
	{
		synchronized(Utils.class){
			return mProxyPort;
		}
	}
	
	/**
	 * Update the proxy info when connected by wifi, or clear it if the context is null.
	 * 
	 * @param context
	 */
	public static void updateProxyInfo(Context context)
	{
		NetworkInfo activeInfo = null;
		
		if (context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeInfo = connMgr.getActiveNetworkInfo();
			if (null != activeInfo) {
				if (activeInfo.isConnected() && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					synchronized(Utils.class){
						mProxyIP = Proxy.getDefaultHost();
						mProxyPort = Proxy.getDefaultPort();
						// The proxy counts as in use only when both a host and a port other than
						// -1 are present.
						if (null != mProxyIP && mProxyPort != -1) {
							mIsUseProxy = true;
						} else{
							mIsUseProxy = false;
						}
					}
				}
			}
		} else {
			synchronized(Utils.class){
				mProxyIP = null;
				mProxyPort = -1;
				mIsUseProxy = false;
			}
		}
	}
	
}
