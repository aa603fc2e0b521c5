/*
 * Reacts to connectivity broadcasts by pausing or resuming the task service's backup and sync jobs
 * when wifiSetting is "0", and provides two static network checks for other callers.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.homecloudpad.data.HomeCloudData;

public class WifyReceiver extends BroadcastReceiver {

    public static boolean getWifyStatus(Context ctx) {
        ConnectivityManager conectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State info = wifiInfo != null ? wifiInfo.getState() : null;
        // Returns true only when Wi-Fi network info exists and either it is CONNECTED or
        // wifiSetting is "1". With no Wi-Fi info the result is false whatever the setting.
        return null != info && (info == NetworkInfo.State.CONNECTED || "1".equals(HomeCloudData.wifiSetting));
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Looks at the active network of any type, not only Wi-Fi. A null context or no active
            // network gives false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 判断有网是否只允许在wifi下操作
        if ("0".equals(HomeCloudData.wifiSetting) && HomeCloudData.taskService != null) {
            ConnectivityManager conectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State info = wifiInfo != null ? wifiInfo.getState() : null;
            // Connected Wi-Fi resumes jobs in state 4. Any other Wi-Fi state, including missing
            // Wi-Fi info, moves running jobs (state 2) to waiting. Jobs in any other state are
            // left alone.
            if (null != info && info == NetworkInfo.State.CONNECTED) { // wify
                // 4: waiting for wifi
                if (HomeCloudData.taskService.getBackUpStatus() == 4) {
                    HomeCloudData.taskService.continueBackUp();
                }
                if (HomeCloudData.taskService.getSynStatus() == 4) {
                    HomeCloudData.taskService.continueSync();
                }
            } else { // !wify
                // 2: running; waitWify type 1 is backup, 2 is sync
                if (HomeCloudData.taskService.getBackUpStatus() == 2) {
                    HomeCloudData.taskService.waitWify(1);
                }
                if (HomeCloudData.taskService.getSynStatus() == 2) {
                    HomeCloudData.taskService.waitWify(2);
                }
            }
        }
    }

}
