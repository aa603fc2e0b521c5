/*
 * Android service that hosts a local media renderer. onCreate initializes Twonky through
 * TwonkyInit and, only when init(false) succeeds, creates the renderer and enables a registration
 * with a friendly name and a UUID-based udn. onDestroy destroys the registration, releases any
 * held locks and releases TwonkyInit. Binding is not offered: onBind returns null.
 */
package com.lenovo.homecloudpad.twonky;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.pv.twonky.localrenderer.LocalRenderer;

import java.util.UUID;

/**
 * Runs a local renderer (LDMR) as a service.
 *
 */
public class ReceiveMediaService extends Service {

    public static final String SERVERNAME = "com.lenovo.homecloud.sdk.ReceiveMediaService";
    private LocalRenderer mLocalRenderer = null;
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;
    private LocalRenderer.Registration mRegistration;
    /**
     * Friendly name advertised for the renderer; cleared in onDestroy.
     */
    private String rendererName = "dsfdsdfadfsafsafgaoqy_Hcc";
    private String udn = null;
    private TwonkyInit mInitTwonkey;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        mInitTwonkey = new TwonkyInit(getApplicationContext(), true);
        mInitTwonkey.NMCInit();
        // When init returns false, no renderer is created, and onDestroy skips renderer cleanup
        // because mLocalRenderer stays null.
        if (mInitTwonkey.init(false)) {
            launchLDMR(rendererName);
        }
    }

    // Launch and register the local renderer (LDMR)
    private void launchLDMR(String rendererName) {

        mLocalRenderer = new AndroidRendener(true, true, this, null);

        mRegistration = mLocalRenderer.createRegistration();
        // With publicDMR false, the udn comes from a random UUID, so each launch advertises a new
        // device identity.
        boolean publicDMR = false;
        if (publicDMR) {
            udn = "uuid:32b340c4-dad4-4785-8351-c5749e861af6";//Set a unique identifier (udn) to avoid publishing multiple instances of the same device
        } else {
            udn = "uuid:" + UUID.randomUUID();
        }
        mRegistration.setFriendlyName(rendererName);//Set friendly name for your LDMR
        mRegistration.setModelName("ExampleRenderer");
        mRegistration.setUdn(udn);
        // The registration is public regardless of publicDMR; enable() comes last, after all its
        // fields are set.
        mRegistration.setPublic(true);
        mRegistration.enable();
        if (mLocalRenderer != null) {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            if (mWifiLock != null) {
                mWifiLock.acquire();
            }
        } else {
            System.out.println("Could not create local renderer");
        }
    }

    @Override
    public void onDestroy() {
        // release LDMR
        if (mLocalRenderer != null) {
            if (mRegistration != null) {
                mRegistration.destroy();
                mRegistration = null;
            }
            rendererName = null;
            udn = null;
            mLocalRenderer = null;
        }

        // Release only when held, since releasing a wake lock that is not held throws.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
        }

        // TwonkyInit is released after the registration is destroyed and before the superclass
        // teardown.
        if (mInitTwonkey != null) {
            mInitTwonkey.onRelease();
        }

        super.onDestroy();
    }
}
