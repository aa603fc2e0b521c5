/*
 * Keeps the proxy information held by Utils in step with the device's Wi-Fi state. One receiver
 * instance is registered and unregistered through static methods that share a class lock.
 * onReceive refreshes the proxy information when Wi-Fi is enabled, when a network reaches the
 * connected state, or when the configured networks change, and passes null when Wi-Fi is disabled.
 */
package com.lenovo.androidp2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

public class P2PWifiMonitor extends BroadcastReceiver{
	
	/**
	 * Null means no receiver is registered. The next register call then creates one.
	 */
	private static P2PWifiMonitor mP2PWifiMonitor = null;
	/**
	 * Broadcast intent action indicating that the configured networks changed.
	 */
	public final static String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
	
	public static void registerWifiMonitor(Context context){
		synchronized (P2PWifiMonitor.class) {
			// A register call while a receiver is already live does nothing, so the receiver is
			// never registered twice.
			if(null == mP2PWifiMonitor){
				mP2PWifiMonitor = new P2PWifiMonitor();
				IntentFilter intent = new IntentFilter();
				intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				intent.addAction(P2PWifiMonitor.CONFIGURED_NETWORKS_CHANGED_ACTION);
				context.registerReceiver(mP2PWifiMonitor,intent);
			}
		}
	}
	
	public static void unregisterWifiMonitor(Context context){
		synchronized (P2PWifiMonitor.class) {
			if(null != mP2PWifiMonitor){
				context.unregisterReceiver(mP2PWifiMonitor);
				mP2PWifiMonitor = null;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
			        WifiManager.WIFI_STATE_DISABLED);
			if(wifistate == WifiManager.WIFI_STATE_ENABLED){
				Utils.updateProxyInfo(context);
				Debug.i("Wifi enable : " + Utils.getProxyIP() + " : " + Utils.getProxyPort());
			}else if(wifistate == WifiManager.WIFI_STATE_DISABLED){
				// A disabled state passes null instead of a context. Intermediate states such as
				// enabling or disabling fall through with no update.
				Utils.updateProxyInfo(null);
			}
			
		}else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			State status = netInfo.getState();
			// Other network states, such as connecting or disconnected, leave the proxy
			// information unchanged.
			if(State.CONNECTED == status){
				Utils.updateProxyInfo(context);
				Debug.i("Wif exchange ...." + Utils.getProxyIP() + " : " + Utils.getProxyPort());
			}
		}else if(intent.getAction().equals(P2PWifiMonitor.CONFIGURED_NETWORKS_CHANGED_ACTION)){
			Utils.updateProxyInfo(context);
			Debug.i("Wifi config change ...." + Utils.getProxyIP() + " : " + Utils.getProxyPort());
		}
	}
}
