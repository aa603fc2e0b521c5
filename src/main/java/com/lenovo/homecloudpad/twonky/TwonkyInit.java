/*
 * Sets up the Twonky media control library and a local media renderer for this device, and tears
 * them down again. The constructor runs three steps in order: NMCInit creates the wake and Wi-Fi
 * locks, gives the library its host context and installs the bundled license; init starts media
 * control with a local server; launchLDMR registers and enables the renderer and acquires both
 * locks. onRelease undoes these steps. The renderer and its device identifier live in static
 * fields, so getLocalRenderer and getLocalUuid return the ones set by the instance that ran
 * launchLDMR most recently.
 */
package com.lenovo.homecloudpad.twonky;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class TwonkyInit implements MediaControlStatusListener {
	private static final String TAG = "TwonkyInit";
	private Context mContext;
	/**
	 * License archive name handed to installLicense; if installing it throws, the error is printed
	 * and setup carries on.
	 */
	private static final String SAMPLE_LICENSE="twonkySampleLicense.zip";
	/**
	 * Settings shared by init, which sets the user agent on them, and by the log-level accessors;
	 * logging starts at errors only, from every log source.
	 */
	private MediaControlSettings settings = new MediaControlSettings(
			MediaControlSettings.LogLevel.ERRORS,
			EnumSet.allOf(MediaControlSettings.LogSource.class));
	private static LocalRenderer mLocalRenderer = null;
	private LocalRenderer.Registration mRegistration;
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;
	/**
	 * Friendly name advertised by the renderer, built in the constructor from the user name, a
	 * space and the device model.
	 */
	private String rendererName = "";
	private static String mUdn = null;

	 /**
	  * The startMediaControl argument is not read: init is always called with true, so media
	  * control is always started together with a local server.
	  */
	 public TwonkyInit(Context context,boolean startMediaControl){
		 mContext = context;
		 rendererName = HomeCloudData.getUserName() + " " + Build.MODEL;
		 // NMCInit runs first so that the host context and license are in place before init starts
		 // MediaControl, and so that launchLDMR has locks to acquire.
		 NMCInit();
		 this.init(true);
		 launchLDMR();
	 }
	 
	 public void NMCInit()
		{
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TwonkyKeepCPURunning");
			
			WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			// From API level 12 (HONEYCOMB_MR1) the high-performance Wi-Fi mode is used, and below
			// that full mode; the lock is only created here, and launchLDMR acquires it.
			int wifiLockMode = WifiManager.WIFI_MODE_FULL;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}
			mWifiLock = wifimanager.createWifiLock(wifiLockMode, "TwonkyKeepWifiUp");
			
			// NMCLib needs some core context
			PlatformUtils.init(PlatformUtils.instance().hostContext(mContext.getApplicationContext()));
			try {
				// Install the bundled license
				PlatformUtils.instance().installLicense(SAMPLE_LICENSE);
			
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	
	/**
	 * The agent string is built from a screen-width class and the network type. For example, width
	 * 800 on Wi-Fi gives "Beacon_Android_720p_L2.1", width 1920 on mobile data gives
	 * "Beacon_Android_1080p_L2", and any width under 720 gives "480p".
	 */
	private String getUserAgent() {
		StringBuilder userAgent = new StringBuilder("Beacon_Android_");
		if(((BeaconApplication) mContext.getApplicationContext()).getScreenWidth() >= 1080){
			userAgent.append("1080p");
		} else if(((BeaconApplication) mContext.getApplicationContext()).getScreenWidth() >= 720){
			userAgent.append("720p");
		} else {
			userAgent.append("480p");
		}

		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Only an active network whose type name is exactly "WIFI" gets "_L2.1"; no active network
		// or any other type gets "_L2". Link speed and RSSI are only logged.
		if (info != null && info.getTypeName().equals("WIFI")) {
			WifiManager wifi_service = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifi_service.getConnectionInfo();
			NLog.e("aaa", "getLinkSpeed = " + winfo.getLinkSpeed());
			NLog.e("aaa", "getRssi = " + winfo.getRssi());
			userAgent.append("_L2.1");
					
		} else {
			userAgent.append("_L2");
		}
		return userAgent.toString();
	}
	
	 /**
	  * Initializes MediaControl, registers this object for its state callbacks and then starts it.
	  * It returns false when the start fails, logging the library's last result, and also returns
	  * false on any Throwable.
	  */
	 public boolean init(boolean startMediaControl)
	    {
	        boolean success = false;

	        try
	        {
	            Log.i(TAG, "Initializing NMC...");
	            settings.setUserAgent(getUserAgent());
	            NLog.e(TAG, "UserAgent: " +settings.getUserAgent());
	            // Initialize twonky
	            MediaControl.init(mContext);
	            
	            // Set up listener for library state changes
	            MediaControl.addStateListener(this);

	            if (startMediaControl) {
	                // The listener is attached before startWithServer so that a server-start
	                // callback fired during the start is not missed.
	                MediaControl.getMediaServer().addLocalServerListener(mServerListener);
	                Log.i(TAG, "MediaControl.startWithServer --S--");
	                success = MediaControl.startWithServer(mContext, settings, null);
	                Log.i(TAG, "MediaControl.startWithServer --E--");
	                if (!success) {
	                	 // The server never started, so the one-shot listener would never remove
	                	 // itself; it is detached here instead.
	                	 MediaControl.getMediaServer().removeLocalServerListener(mServerListener);
	                } else if (!MediaControl.getMediaServer().isRunning()) {
	                    Log.i(TAG, "Waiting for local server to start...");
	                }
	            }
	            else {
	            	success = MediaControl.start(mContext, settings);
	            }
	            Log.i(TAG, "Initializing NMC... end");
	            if (!success)
	            {
	                Log.e(TAG, "Error initializing NMC: " + MediaControlResult.getLastResult());
	            }
	            return success;
	        }
	        catch (Throwable e)
	        {
	            e.printStackTrace();
	            Log.e(TAG, "Error initializing NMC: " + e);
	            return false;
	        }
	    }
	 
	 /**
	  * Creates the renderer and registers it with the friendly name and the identifier from
	  * getUdn, stored statically for getLocalUuid. The registration is made public and enabled,
	  * and then the wake and Wi-Fi locks are acquired, keeping the CPU and Wi-Fi up while the
	  * renderer is available.
	  */
	 private void launchLDMR() {
			mLocalRenderer = new AndroidRendener(true, true, mContext, null);
			
			mRegistration = mLocalRenderer.createRegistration();
			mRegistration.setFriendlyName(rendererName);
			mRegistration.setModelName("ExampleRenderer");
			mRegistration.setModelDescription("Lenovo Beacon");
			mUdn = getUdn();
			mRegistration.setUdn(mUdn);
			mRegistration.setPublic(true);
			mRegistration.enable();
			
			mWakeLock = getWakeLock();
			mWifiLock = getWifiLock();
			
			if (mLocalRenderer != null) {
				if (mWakeLock != null) mWakeLock.acquire();
		    	if (mWifiLock != null) mWifiLock.acquire();
		    } else {
		    	System.out.println("Could not create local renderer");
		      }
		}
		
	    /**
	     * Picks the source identifier in order of preference: the telephony device ID, then the
	     * Wi-Fi MAC address, then a UUID stored in preferences. Failing all of those, it creates a
	     * random UUID and persists it so later runs reuse it.
	     */
	    private String getUdn() {
	    	String udn = "";
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifi.getConnectionInfo();
			HomeCloudPreferences.load(mContext);
			if (tm.getDeviceId() != null) {
				udn = tm.getDeviceId();
			} else if (wifiinfo.getMacAddress() != null) {
				udn = wifiinfo.getMacAddress();
			} else if (HomeCloudPreferences.getUuid() != null){
				udn = HomeCloudPreferences.getUuid();
			} else {
				// "uuid:" is five characters long, so substring(5) leaves just the random UUID
				// text.
				udn = ("uuid:" + UUID.randomUUID()).substring(5);
				HomeCloudPreferences.setUuid(udn);
				HomeCloudPreferences.save();
			}
			// Derive a UUID from the device identifier; the returned value uses the raw identifier with a "uuid:" prefix
			String uuid = new UUID(udn.hashCode(), ((long)udn.hashCode() << 32)).toString();
			Log.d("TwonkyInit", "uuid = " + uuid);
			// For example, device ID "ABC" ends up as "uuid:ABC".
			if (!uuid.startsWith("uuid:")) {
				uuid = "uuid:" + udn;
			}
			return uuid;
		}

		/**
		 * Reverses setup: the registration is destroyed before the renderer, and each lock is
		 * released only if held; a lock that is not held keeps its reference. It then detaches the
		 * server listener, stops MediaControl and removes the state listener; errors while
		 * stopping are only logged.
		 */
		public void onRelease(){
			if ((null != mLocalRenderer) && (null != mRegistration))
	    	{
	    		mRegistration.destroy();
	    		mRegistration = null;
	    	}
			if (null != mLocalRenderer) {
				LocalRenderer.Factory.destroyLocalRenderer();
				mLocalRenderer = null;
			}
			if ((mWakeLock != null) && (mWakeLock.isHeld()))
			{
				mWakeLock.release();
			    mWakeLock = null;
			}
			if (mWifiLock != null && mWifiLock.isHeld())
			{
				mWifiLock.release();
				mWifiLock = null;
			}
			
			 MediaControl.getMediaServer().removeLocalServerListener(mServerListener);
		     Log.i(TAG, "Unloading NMC Libraries...");
		     try {
		    	 MediaControl.stop();
		    	 MediaControl.removeStateListener(this);
		     } catch (Throwable t){
		    	 Log.e(TAG,"Error unloading NMC.");
		     }
		}
		
		public static LocalRenderer getLocalRenderer(){
			return mLocalRenderer;
		}
		
	 /**
	  * Each of the four library state callbacks only logs its event.
	  */
	 @Override
	 public void onRunStateChanged(MediaControl.RunState state) {
		 Log.i(TAG, "Run state changed: " + state + ".");
	 }

	 @Override
	 public void onNetworkConfigurationChanged() {
		 Log.i(TAG, "Network configuration changed.");
	 }

	 @Override
	 public void onRestartPending(String reason) {
		 Log.i(TAG, "Restart pending. Reason: " + reason + ".");
	 }

	 @Override
	 public void onCriticalError(String errorId) {
		 Log.i(TAG, "Critical error: " + errorId + ".");
	 }
	 
	 /**
	  * One-shot listener: on the first local-server start it removes itself from the media server.
	  */
	 private LocalServerListener mServerListener = new LocalServerAdapter() {
	        @Override
	        public void onLocalServerStarted(LocalServer server)
	        {
	            // Successfully started the server - the callback is not needed anymore.
	            MediaControl.getMediaServer().removeLocalServerListener(this);
	        }
	    };
	    
	    public MediaControlSettings.LogLevel getLogLevel() {
	        return settings.getLogLevel();
	    }

	    public void setLogLevel(MediaControlSettings.LogLevel logLevel) {
	        settings.setLogLevel(logLevel);
	    }

	    public Set<MediaControlSettings.LogSource> logSources() {
	        return settings.getLogSources();
	    }
	    
	    public PowerManager.WakeLock getWakeLock(){
	    	return mWakeLock;
	    }
	    
	    public WifiManager.WifiLock getWifiLock(){
	    	return mWifiLock;
	    }

	    /**
	     * Returns the identifier set by the latest launchLDMR, or null before any renderer was
	     * launched.
	     */
	    public static String getLocalUuid()
	    {
	    	return mUdn;
	    }
}
