/*
 * Prepares the Twonky library. The constructor creates a partial CPU wake lock and a Wi-Fi lock
 * without acquiring them, stores both in static fields, initializes the platform utilities with
 * the application context and installs the license archive. The static getters return null until
 * an instance has been built, and each new instance replaces the locks.
 */
package com.lenovo.homecloudpad.twonky;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.pv.twonky.mediacontrol.impl.PlatformUtils;

import java.io.IOException;

/**
 * init Twonky NMC and twonky license
 *
 */
public class PreInit {

    //insert .zip license file name
    private static final String SAMPLE_LICENSE = "twonkySampleLicense.zip";
    private static PowerManager.WakeLock mWakeLock = null;
    private static WifiManager.WifiLock mWifiLock = null;

    public PreInit (Context context) {
        PowerManager pm = null;
        pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TwonkyKeepCPURunning");

        WifiManager wm;
        wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL by default; FULL_HIGH_PERF from API level HONEYCOMB_MR1, where that
        // constant exists.
        int wifiLockMode = WifiManager.WIFI_MODE_FULL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        mWifiLock = wm.createWifiLock(wifiLockMode, "TwonkyKeepWifiUp");

        //Install License
        PlatformUtils.init(PlatformUtils.instance().hostContext(context.getApplicationContext()));
        // A failed license install is only printed to stdout, and construction still completes.
        try {
            PlatformUtils.instance().installLicense(SAMPLE_LICENSE);
        } catch (IOException e) {
            System.out.println (e);
        }
    }

    public static PowerManager.WakeLock getWakeLock () {
        return mWakeLock;
    }

    public static WifiManager.WifiLock getWifiLock () {
        return mWifiLock;
    }

}
