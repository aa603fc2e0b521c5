// Stands in for the DLNA SDK's com.pv.wifi.PVWifiManager (not served by a registry): the Wi-Fi state, and
// observers told of each Wi-Fi network change while it is open (init to close).
package com.pv.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PVWifiManager {

    public interface Observer {
        void onNetworkChanged(String ssid, String bssid);
    }

    private static final PVWifiManager sInstance = new PVWifiManager();

    private final List<Observer> mObservers = new CopyOnWriteArrayList<Observer>();
    private Context mContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo info = wifi(context).getConnectionInfo();
            for (Observer o : mObservers) {
                o.onNetworkChanged(info == null ? null : info.getSSID(), info == null ? null : info.getBSSID());
            }
        }
    };

    public static PVWifiManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
            mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    public synchronized boolean isWifiEnabled() {
        return mContext != null && wifi(mContext).isWifiEnabled();
    }

    public List<Observer> getObservers() {
        return mObservers;
    }

    public synchronized void close() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
