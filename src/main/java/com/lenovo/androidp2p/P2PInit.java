/*
 * Keeps a process-wide registry of LocalRequestServer instances and switches the P2P service on
 * and off. addServer starts a server on a cached thread pool and blocks until the server reports
 * through its AddServerLock. getServer finds a server by target port through a second map, while
 * stopServer and updateDeviceID act on one by local port. The mServiceLists monitor guards both
 * maps, and start and stop toggle the Meplus link and Wi-Fi monitor under an AtomicBoolean.
 */
package com.lenovo.androidp2p;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lenovo.androidp2p.handler.LocalRequestServer;
import com.lenovo.androidp2p.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2PInit {
    private static ExecutorService mExecutorService = Executors.newCachedThreadPool();
    
    /**
     * Maps target port to local port; a later server with the same target port replaces the
     * earlier mapping.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Integer> mServicePortLists = new HashMap<Integer, Integer>();
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, LocalRequestServer> mServiceLists = new HashMap<Integer, LocalRequestServer>();
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    public static boolean addServer(int local_port, int target_port, String deviceId) {
        synchronized(mServiceLists)
        {
            boolean ret = false;
            if (!mServiceLists.containsKey(local_port))
            {
                try
                {
                    AddServerLock lock = new AddServerLock();
                    // The lock is held before the server is submitted, so the server cannot notify
                    // before wait starts. wait releases only this lock, so mServiceLists stays
                    // held and other registry calls block until the server notifies.
                    synchronized(lock)
                    {
                        LocalRequestServer lrs = new LocalRequestServer(local_port,
                                target_port,
                                lock);
                        mServicePortLists.put(target_port, local_port);
                        lrs.setRemoteDeviceID(deviceId);
                        mServiceLists.put(local_port, lrs);
                        
                        mExecutorService.execute(lrs);
                        lock.wait();
                    }
                    // Any exception, including an interrupted wait, leaves ret false; entries
                    // already put into the maps stay until stopServer.
                    ret = lock.ret;
                } catch (Exception e) {
    
                }
            }
            return ret;
        }
    }

    public static LocalRequestServer getServer(int target_port) {
        synchronized(mServiceLists)
        {
            synchronized(mServicePortLists)
            {
                Integer local_port = mServicePortLists.get(target_port);
                if (local_port != null)
                {
                    return mServiceLists.get(local_port);
                }
            }
            return null;
        }
    }

    /**
     * Breaking right after the remove keeps the loop from stepping its iterator over a modified
     * HashMap, which would throw ConcurrentModificationException. Only the first target port
     * mapped to this local port is cleared.
     */
    public static void stopServer(int local_port) {
        synchronized(mServiceLists)
        {
            LocalRequestServer lrs = mServiceLists.get(local_port);
            if (lrs != null)
            {
                lrs.stopRunning();
                mServiceLists.remove(local_port);
                // 将其在mServicePortLists中清除
                for (Map.Entry<Integer, Integer> entry : mServicePortLists.entrySet())
                {
                    int key = entry.getKey();
                    int val = entry.getValue();
                    if (val == local_port)
                    {
                        mServicePortLists.remove(key);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no server is registered on local_port.
     */
    public static void updateDeviceID(int local_port, String device_id) {
        synchronized(mServiceLists)
        {
            LocalRequestServer lrs = mServiceLists.get(local_port);
            if (lrs != null)
            {
                lrs.setRemoteDeviceID(device_id);
            }
        }
    }
    
    /**
     * 启动P2P服务
     * 
     * @param context Context
     * @return true if the service was started, false if it was already running
     */
    public static boolean start(Context context) {
    	if (!isRunning.get()) {
    		isRunning.set(true);
			// initMeplus starts login on its own thread and returns at once, so start does not
			// wait for Meplus to be ready.
			P2PMsgManager.getInstance().initMeplus(context);
            P2PWifiMonitor.registerWifiMonitor(context);
            Utils.updateRelayConfig(context);
            return true;
    	}
        return false;
    }
    
    /**
     * 停止P2P服务
     * 
     * @param context Context
     */
    public static void stop(Context context) {
    	// Servers added with addServer keep running; they are stopped only through stopServer.
    	if (isRunning.get()) {
        	isRunning.set(false);
        	P2PWifiMonitor.unregisterWifiMonitor(context);
        	P2PMsgManager.getInstance().destroy();
        }
    }
}
