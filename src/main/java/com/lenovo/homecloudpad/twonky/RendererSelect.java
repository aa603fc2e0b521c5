package com.lenovo.homecloudpad.twonky;

import android.content.Context;
import android.util.Log;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.twonky.metadata.DeviceMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  Presents & manages the renderers.
 */
public class RendererSelect implements Runnable {

    private static final String TAG = "RendererSelect";
    //status icon key
    public static final String ICON0 = "Icon0";
    public static final String ICON = "Icon";
    public static final String NAME = "Name";
    public static final String BOOKMARK = "Bookmark";
    private static final int OFFLINE = 0;
    private static final int ONLINE = 1;
    private static final int WAKING_UP = 2;
    private RendererContext context;
    private Bookmark renderer;
    private Timer wakeUpTimer = null;
    private Object lock = new Object();
    private LinkedList<Map<String, Object>> items = new LinkedList<Map<String, Object>> ();
    private Context mContext;
    private String mBookmark;
    // holds renderers status by bookmark: offline or online
    private Map<String, Integer> mDeviceStatus = new HashMap<String, Integer>();

    public void onRelease() {
        if (context != null) {
            // Synchronized because there is a possible thread conflict
            synchronized(this.lock) {
                // Cleanup resources; always do this!
                context.removeAllRendererStatusListeners();
                context.close();
                context = null;
            }
        }

        if (wakeUpTimer != null) {
            wakeUpTimer.cancel();
            wakeUpTimer = null;
        }
        mBookmark = null;
    }

    /** Renderer item is clicked. */
    public String onListItemClicked(String bookmark) {
        synchronized(this.lock) {
            this.renderer = Bookmark.toBookmark(bookmark);
            String message = "";
            log(message);
            // Select renderer.
            this.context.goBookmark(renderer);

            if(this.context.isRendererOnline()) {
                // get and log renderer data
                String protocolInfo = this.context.getProtocolInfo();
                String activationUrl = this.context.getActivationUrl();
                log( protocolInfo );
                log( activationUrl );

                if ( activationUrl != null ) {
                    log( "Activation url: " + activationUrl );
                    // by protocol, device may return these strings when it's activated:
                    // result=ok - can be activated, no need to activate
                    // url=xxxx - needs to be activated
                    // error=<text> - check the value
                    //
                    if ( activationUrl.toLowerCase().startsWith("result=ok")) {
                        log("Renderer is active");
                    } else if ( activationUrl.startsWith("url=") ) {
                        String actualUrl = activationUrl.substring(4);
                        if ( actualUrl != null ) {
                            // relative url: prefix the local http server
                            if ( !actualUrl.startsWith("http://") && !actualUrl.startsWith("https://") ) {
                                String port = MediaControl.getOption("httpport");
                                actualUrl = "http://127.0.0.1:" + port + actualUrl;
                            }
                            log( "actualUrl:" + actualUrl );
                            message = actualUrl;
                            return message;
                        } else {
                            log( "Malformed activationUrl ??" );
                            message = "Malformed activationUrl";
                        }
                    } else if ( activationUrl.startsWith("error=")) {
                        String error = activationUrl.substring(6);
                        log( "Error during activation: " + error );
                        message = "Error during activation: " + error;
                    } else {
                        log( "Unknown string." );
                        message = "Activation failed, Unknown string";
                    }
                }

                if (mDeviceStatus.put(renderer.toString(), ONLINE) == Integer.valueOf(OFFLINE)) {
                    this.setIcon(renderer, ONLINE);
                    listChanged();
                }
            } else {
                message = mContext.getResources().getString(R.string.device_offline);
            }
            return message;
        }
    }

    private void log ( String info) {
        if (info != null) {
            Log.d (TAG, info);
        }
    }

    /** Gets the currently selected renderer's bookmark. May be null. */
    public Bookmark getRendererBookmark() {
        return this.renderer;
    }

    /** Adds a renderer item. */
    private void added(Bookmark renderer) {
        // add at the end of the list
        this.added(renderer, this.items.size());
    }

    // Adds a renderer item.
    private void added(Bookmark renderer, int index) {
        Map<String, Object> item = new HashMap<String, Object>();
        if (this.context.goBookmark(renderer)) {
            // get data
            String name = this.context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
            String device_id = this.context.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
            if (name != null) {
                boolean online = context.isRendererOnline();
                log("renderer " + name + " online:" + online);
                if (!online) {
                    item.put( "Icon0", ListUI.StockIcon.OFFLINE );
                } else {
                    item.put( "Icon0", ListUI.StockIcon.ONLINE );
                }
                item.put( "Bookmark", renderer );
                item.put( "Name", name );
                item.put( "Icon", IconUtils.getIcon(context, 256, false));
                // put HCC at index 0
                String hccRendererBookmark = ((BeaconApplication)mContext.getApplicationContext()).getRenderUdn();
                if ((mBookmark != null) && (renderer.toString().equals(mBookmark))) {
                    // default device is already in the list; only update its status icon
                    for (Map<String, Object> entry : this.items) {
                        if (mBookmark.equals(String.valueOf(entry.get("Bookmark")))) {
                            entry.put("Icon0", online ? ListUI.StockIcon.ONLINE : ListUI.StockIcon.OFFLINE);
                            break;
                        }
                    }
                } else if ((hccRendererBookmark != null) && renderer.toString().equals(hccRendererBookmark)) {
                    this.items.add(0, item);
                } else {
                    this.items.add(index, item);
                }
                log( "adding name= " + name );
                log( "adding device_id = " + device_id );
            }
        } else {
            // device probably disappeared
            this.mDeviceStatus.remove(renderer.toString());
            log( "goBookamrk() failed for " + renderer );
        }
    }

    private void addedDefault(Bookmark renderer, String name) {
        Map<String, Object> item = new HashMap<String, Object>();
        if (!name.equals(null)) {
            item.put( "Bookmark", renderer );
            item.put("Name", name);
            // put default device at index 0
            this.items.add(0, item);
        }
    }

    /** Sets an icon state. */
    private void setIcon(Bookmark renderer, int icon) {
        // find the item
        for (Iterator<Map<String, Object>> iter = this.items.iterator(); iter.hasNext(); ) {
            Map<String, Object> item = iter.next();
            if (item.get( "Bookmark" ).equals( renderer )) {
                log( "setting icon for: " + item.get( "Name" ));
                if (icon == WAKING_UP) {
                    item.put( "Icon0", ListUI.StockIcon.WAKING_UP );
                } else if (icon == ONLINE) {
                    item.put( "Icon0", ListUI.StockIcon.ONLINE );
                } else {
                    item.put( "Icon0", ListUI.StockIcon.OFFLINE );
                }
                break; //quit looping
            }
        }
    }

    /**
     * Updates the list manager. Just clones the collection used.
     */
    private void listChanged() {
        List<Map<String, Object>> copy;
        synchronized(this.lock) {
            copy = (List<Map<String, Object>>)this.items.clone();
        }
        ((ListUI)mContext).setListData(copy);
    }

    /**
     * Starts up the select. Meant to run on a separate thread.
     */
    public void run() {
        synchronized(this.lock) {
            // Create renderer context
            this.context = MediaControl.createRendererContext();

            if(this.context == null){
                Log.e("RendererSelect", "Error creating context: " + MediaControlResult.getLastResult());
                return;
            }

            // Set renderer status adapter
            this.context.addRendererStatusListener(this.rendererStatusAdapter);
            this.context.fireKnownDevices();
        }
    }
    //Lets Twonky rescan for the devices
    public void refresh(){
        if(this.context != null){
            this.context.ioCtl("NMCRescan");
        }
    }

    private void delete(Bookmark renderer) {
        Iterator<Map<String, Object>> it = this.items.iterator();
        while(it.hasNext()){
            Map<String, Object> item = it.next();
            if(item.get( "Bookmark" ).equals( renderer )){
                it.remove();
            }
        }
    }
        /**
     * Tries to wake up a remote renderer.
     *
     */
    private class WakeUpRenderer extends TimerTask {
        Bookmark mBookmark = null;
        boolean result;
        int n = 0;//count wakeup checks

        WakeUpRenderer(Bookmark renderer) {
            mBookmark = renderer;
        }

        public void run() {
            if(n == 0){
                // send the wake-up command only once
                synchronized(lock) {
                    if (context.goBookmark(mBookmark)) {
                        result = context.wakeUpRenderer();

                    }
                }
            }
            if (result && (++n < 300)) {
                if (mDeviceStatus.get(mBookmark) == Integer.valueOf(ONLINE)) {
                    cancel();
                }
            } else {
                // timed out
                setIcon(mBookmark, OFFLINE);
                listChanged();
                cancel();
            }
        }
    }//WakeUpRenderer

    /**
     * Receives renderer status changes from the Twonky SDK.
     */
RendererStatusAdapter rendererStatusAdapter = new RendererStatusAdapter() {
    /**
     * Called when e.g. a renderer becomes online.
     */
    public void onRendererDetected(RendererContext context, Bookmark renderer) {
        // Make sure renderer is switched to (we assume it but do not always)
        synchronized(lock) {
            if (context != null && renderer != null) {
                context.goBookmark(renderer);
                Log.d(TAG, "onRendererDetected add name ="+ context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
            }
        }

        if(renderer != null){
            synchronized(lock) {
                // exclude the local device
                if(renderer.toString().equalsIgnoreCase(TwonkyInit.getLocalUuid())) {
                    return;
                }
                Integer ret = mDeviceStatus.put(renderer.toString(), ONLINE); // add or update map status
                if(ret == null){
                    added(renderer);
                }else {
                    if (ret == OFFLINE) {
                        Log.d(TAG, "onRendererDetected seticon name ="+ context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
                        setIcon(renderer, ONLINE);
                    }
                }
            }
            listChanged();
        }
    }

    /** Called when e.g. a renderer goes offline. */
    public void onRendererLost(RendererContext context, Bookmark renderer) {
        Log.d(TAG, "onRendererLost is call Bookmark ="+renderer.toString());
        synchronized(lock) {
            if (context != null && renderer != null) {
                context.goBookmark(renderer);
                Log.d(TAG, "onRendererLost name ="+ context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
            }
        }
        // remove only when DMR is in map created from onRendererDetected
        if(renderer != null && mDeviceStatus.containsKey(renderer.toString())) {
            //If the Device Renderer is being Played, Don't remove it from device list when it is Lost
            if ((mBookmark == null) || (!renderer.toString().equals(mBookmark))) {
            synchronized(lock) {
                    Log.d(TAG, "onRendererLost name ="+ context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
                mDeviceStatus.remove(renderer.toString());
                delete(renderer);
            }
            listChanged();
            }
        }
    }
    /**
    * Called when an offline renderer is loaded.
    * @param context the renderer context
    * @param renderer the bookmark of the renderer
    */
public void onRendererOfflineLoaded(RendererContext context, Bookmark renderer) {
    Log.d(TAG, "onRendererOfflineLoaded is call Bookmark ="+renderer.toString());
        // Make sure renderer is switched to (we assume it but do not always)
        synchronized(lock) {
            if (context != null && renderer != null) {
                context.goBookmark(renderer);
                Log.d(TAG, "onRendererOfflineLoaded name ="+ context.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
            }
        }
    }
};

    public RendererSelect (Context context, String deviceId, String deviceName) {
        this (context);
        mBookmark = deviceId;
        //add the default device at the top of the list
        if (mBookmark != null) {
            addedDefault (Bookmark.toBookmark(deviceId), deviceName);
        }
        //should init HomeCloudPreferences before update DLNA devices
        HomeCloudPreferences.load(context);
    }

    /** Constructor. */
    public RendererSelect(Context context) {
        mContext = context;
    }
}
