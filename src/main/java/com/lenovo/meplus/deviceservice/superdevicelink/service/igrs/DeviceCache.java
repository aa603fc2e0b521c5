/*
 * Keeps one process-wide cache of known remote devices, keyed by device id, beside a reference to
 * the local device taken from the LocalDevice singleton. init must run before the methods that
 * touch the local device; it also empties the cache. Entries arrive either as cloud entries
 * through addDevice(SFDeviceInfo) or as full EnhanceDevice objects, and later calls update their
 * status, session data and refresh flag. finishRefresh reports the entries whose refresh flag is
 * still set and which are not offline. The methods that read or change the cache are synchronized
 * on the instance.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCache {
    private static final String TAG = "DeviceCache1";
    /**
     * Created lazily by getInstance, which is synchronized on the class so that concurrent first
     * calls share one instance.
     */
    private static DeviceCache instance;

    /**
     * Stays null until init runs, so addDevice(EnhanceDevice) and deviceOffline(EnhanceDevice)
     * return early before that, while myself, updateMyself and logoutDevice would dereference it.
     */
    private LocalDevice local;

    /**
     * A concurrent map, so logoutDevice can remove entries while it walks the entry set without a
     * ConcurrentModificationException.
     */
    private Map<String, EnhanceDevice> devices;

    private DeviceCache() {
        devices = new ConcurrentHashMap<String, EnhanceDevice>();
    }

    private LogUtils mLog = LogUtils.getLogUtils();
    public static synchronized DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    public void init(Context ctx) {
        // Clearing first means a second init starts from an empty cache and drops every entry
        // added earlier.
        devices.clear();
        local = LocalDevice.getInstance();
        local.init(ctx);
        mLog.printAndSave(TAG, "init local = " + local);
    }

    public void updateMyself(Context ctx) {
        local.refresh();
    }

    public synchronized List<SFDeviceInfo> listDevices() {
        List<SFDeviceInfo> result = new ArrayList<SFDeviceInfo>();
        Collection<EnhanceDevice> values = devices.values();
        for (EnhanceDevice device : values) {
            result.add(device.getDeviceInfo());
        }
        return result;
    }

    /**
     * Copies the sender pid and session id from a message onto a device that is already cached,
     * and clears its refresh flag; a message with no device info, an empty device id or an unknown
     * id changes nothing.
     */
    public synchronized void setEnhanceInfo(final LeMessage msg) {
        SFDeviceInfo device = msg.getDeviceInfo();
        if (device == null)
            return;
        String deviceid = device.m_pDeviceId;
        if (TextUtils.isEmpty(deviceid)) {
            return;
        }
        EnhanceDevice store = devices.get(deviceid);
        if (store != null) {
            mLog.printAndSave(TAG, "DeviceCache addDevice: " + store.getDeviceInfo().getAliasName()
                    + " " + store.getDeviceInfo().getStatus());
            store.setRefresh(false);
            String pid = msg.getFromId();
            store.setPid(pid);
            store.setSessionId(msg.getSessionId());
        }
    }

    /**
     * Adds a cloud-flagged entry only when the id is new; an existing entry of either kind is left
     * as it is, including its refresh flag.
     */
    public synchronized void addDevice(final SFDeviceInfo device) {
        if (!devices.containsKey(device.m_pDeviceId)) {
            EnhanceDevice ed;
            ed = new EnhanceDevice();
            ed.setDeviceInfo(device);
            ed.setCloudDevice(true);
            devices.put(device.m_pDeviceId, ed);
        }
    }

    public synchronized void addDevice(final EnhanceDevice localDevice) {
        SFDeviceInfo dev = localDevice.getDeviceInfo();
        // Ignores the local device itself, so the cache only ever holds other devices.
        if (dev == null || local == null || dev.m_pDeviceId.equals(local.getDeviceId()))
            return;

        EnhanceDevice store = devices.get(dev.m_pDeviceId);
        mLog.printAndSave(TAG, "DeviceCache addDevice: " + dev.getAliasName() + " " + dev.getStatus());
        if (store != null) {
            store.setRefresh(false);
            // Replacing only the info keeps the stored entry's pid, session id and cloud flag.
            if (!dev.equals(store.getDeviceInfo())) {
                mLog.printAndSave(TAG, "DeviceCache addDevice store.setDeviceInfo(dev)="+dev.getStatus());
                store.setDeviceInfo(dev);
            }
        } else {
            localDevice.setRefresh(false);
            mLog.printAndSave(TAG, "DeviceCache addDevice MSG_DEVICE_ONLINE: ");
            // The caller's object itself becomes the cached entry, so later changes made to it
            // also show in the cache.
            devices.put(dev.m_pDeviceId, localDevice);
        }
    }

    public EnhanceDevice myself() {
        return local.getEnhanceDevice();
    }

    public List<SFDeviceInfo> listFriendDevices() {
        return null;
    }

    public synchronized SFDeviceInfo getDevice(String deviceId) {
        EnhanceDevice localDevice = devices.get(deviceId);
        return localDevice == null ? null : devices.get(deviceId).getDeviceInfo();
    }

    /**
     * Collects the ids of entries whose refresh flag no add or offline call has cleared, skipping
     * offline ones; for example, entries A (flag set, online), B (flag set, offline) and C (flag
     * cleared) yield only A.
     */
    public synchronized List<String> finishRefresh() {
        List<String> devIds = new ArrayList<String>();
        Set<Entry<String, EnhanceDevice>> entrys = devices.entrySet();
        Iterator<Entry<String, EnhanceDevice>> it = entrys.iterator();
        while (it.hasNext()) {
            EnhanceDevice localDevice = it.next().getValue();
            if (localDevice.getRefresh()) {
                SFDeviceInfo device = localDevice.getDeviceInfo();
                if(!"offline".equals(device.m_pStatus)){
                    devIds.add(device.m_pDeviceId);
                    mLog.printAndSave(TAG, "finishRefresh : " + device.toString());
                }
            }
        }
        return devIds;
    }

    public synchronized void logoutDevice() {
        // Removes every entry whose account id equals the local one; with three entries, two of
        // them on the local account, one entry remains.
        String lenovoId = local.getLenovoId();
        Set<Entry<String, EnhanceDevice>> entrys = devices.entrySet();
        Iterator<Entry<String, EnhanceDevice>> it = entrys.iterator();
        while (it.hasNext()) {
            EnhanceDevice localDevice = it.next().getValue();
            SFDeviceInfo device = localDevice.getDeviceInfo();
            if (device.m_pLenovoId.equals(lenovoId)) {
                // the cache is keyed by device id
                devices.remove(device.m_pDeviceId);
                mLog.printAndSave(TAG, "logoutDevice " + device.getAliasName() + " " + device.getStatus());
            }
        }
        // Runs after the loop, because the loop compares against the account id read before it.
        local.setLenovoId("");
    }

    /**
     * Unknown ids are ignored, and the status is set even when it is already online.
     */
    public synchronized void deviceOnline(String deviceId) {
        EnhanceDevice localDevice = devices.get(deviceId);
        if (localDevice == null)
            return;
        localDevice.getDeviceInfo().setStatus("online");
    }

    public synchronized void deviceOffline(String deviceId) {
        EnhanceDevice localDevice = devices.get(deviceId);
        if (localDevice != null) {
            SFDeviceInfo dev = localDevice.getDeviceInfo();
            // Logs only on a real change, so repeated offline calls for the same id stay quiet.
            if (dev != null && !"offline".equals(dev.m_pStatus)) {
                dev.setStatus("offline");
                mLog.printAndSave(TAG, "deviceOffline(String deviceId) " + dev.getAliasName() + " " + dev.getStatus());
                mLog.printAndSave(TAG, "Now check whether xmpp is still online ..." );
            }
        }
    }

    /**
     * Unlike the id-based overload, this one skips the local device and also clears the refresh
     * flag of the stored entry.
     */
    public synchronized void deviceOffline(final EnhanceDevice localDevice) {
        SFDeviceInfo dev = localDevice.getDeviceInfo();
        if (dev == null || local == null || dev.m_pDeviceId.equals(local.getDeviceId()))
            return;

        EnhanceDevice store = devices.get(dev.m_pDeviceId);
        if (store == null)
            return;
        store.setRefresh(false);
        SFDeviceInfo storeDev = store.getDeviceInfo();
        if (!"offline".equals(storeDev.m_pStatus)) {
            storeDev.setStatus("offline");
            mLog.printAndSave(TAG, "deviceOffline(EnhanceDevice localDevice) " + storeDev.getAliasName() + " " + storeDev.getStatus());
        }
    }

    /**
     * Marks every cached entry offline without removing it, so listDevices and getDevice still
     * return those devices.
     */
    public synchronized void deviceOffline() {
        Set<Entry<String, EnhanceDevice>> entrys = devices.entrySet();
        Iterator<Entry<String, EnhanceDevice>> it = entrys.iterator();
        while (it.hasNext()) {
            EnhanceDevice localDevice = it.next().getValue();
            SFDeviceInfo dev = localDevice.getDeviceInfo();
            if (!"offline".equals(dev.m_pStatus)) {
                dev.setStatus("offline");
                mLog.printAndSave(TAG, "deviceOffline " + dev.getAliasName() + " " + dev.getStatus());
            }
        }
    }

    /**
     * Removes entries only; the local device reference set by init stays.
     */
    public synchronized void clean() {
        devices.clear();
    }

}
