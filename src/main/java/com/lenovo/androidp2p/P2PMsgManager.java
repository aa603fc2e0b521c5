/*
 * Connects the P2P layer to the Meplus device service and routes its control messages. initMeplus
 * logs in on a background thread, and the login callback registers the app; once device discovery
 * is ready, the ready listener registers the P2PPROXY service plus device, XMPP and message
 * listeners. Text arriving through either the service request listener or the message listener is
 * parsed into a P2PMessage and dispatched: init and terminate go to P2PTaskManager, accept goes to
 * the LocalRequestServer for its target port. sendMessage sends replies and destroy tears
 * registration down, with the shared meplus handle guarded by meplusLock.
 */
package com.lenovo.androidp2p;

import android.content.Context;
import android.util.Log;

import com.lenovo.androidp2p.handler.LocalRequestServer;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.meplus.deviceservice.IMeplus;
import com.lenovo.meplus.deviceservice.MeplusDevice;
import com.lenovo.meplus.deviceservice.MeplusRuntime;

public class P2PMsgManager {
    private static final P2PMsgManager mInstance = new P2PMsgManager();//饿汉式 单例
    private P2PMsgManager(){}
    public static P2PMsgManager getInstance(){
        return mInstance;
    }
    
    private static Context mContext;
    /**
     * Null until the login callback registers the app, and null again after destroy; it is read
     * and written only under meplusLock.
     */
    private static IMeplus meplus;
    private static Object meplusLock = new Object();
    private static final String REALM = "meplus.lenovo.com";

	/**
	 * Handles requests addressed to the P2PPROXY service.
	 */
	private IMeplus.IRequestListener mServiceListener = new IMeplus.IRequestListener() {
	    @Override
		public void onRequestSendTo(String fromDeviceId, String toDeviceId, 
				String clientName, String body) {
		    Debug.i("fromDeviceId : " + fromDeviceId + "\n    msg : " + body);
			P2PMessage pmsg = Utils.parseRequest(body);
			// Text that does not parse into a message is dropped.
			if (pmsg == null)
			{
			    return;
			}
			pmsg.initHeadField(fromDeviceId);
			
			if (P2PMessage.ACTION_INIT.equals(pmsg.getAction())) // init
			{				
				P2PTaskManager.getInstance().onRecvInitInfo(pmsg);		
			} 
			else if (P2PMessage.ACTION_ACCEPT.equals(pmsg.getAction())) // accept, 
			{			    
				// 告知localrequestserver
			    LocalRequestServer lrs = P2PInit.getServer(pmsg.getTargetPort());
			    // An accept for a target port with no registered server is dropped.
			    if (lrs != null)
			    {
			        lrs.acceptWorking(pmsg.getLocalTaskSid(), pmsg.getRemoteTaskSid());
			    }
			} 
			else if (P2PMessage.ACTION_TERMINATE.equals(pmsg.getAction()))  // terminate
			{				
				P2PTaskManager.getInstance().onRecvTerminateInfo(pmsg);				
			}
		}	
	};

	/**
	 * Only device discovery readiness triggers registration; other readiness events are ignored.
	 */
	private MeplusRuntime.IMeplusServiceReadyListener mServiceReadyListener = new MeplusRuntime.IMeplusServiceReadyListener() {
		@Override
		public void onSyncServiceReady() {
		}
		@Override
		public void onDeviceDiscoveryServiceReady() {
			Debug.i("ServiceReadyListener : onDeviceDiscoveryServiceReady()");
			// The login callback holds meplusLock across registerApp, so if this runs on another
			// thread meanwhile, it waits until meplus is assigned. On the same thread it would
			// find meplus still null and register nothing.
			synchronized(meplusLock)
			{
			    if (meplus != null)
			    {
			    	meplus.registerService("P2PPROXY", "SERVICE", "P2PPROXY", true, mServiceListener);
			    	meplus.registerDeviceListener(mDeviceListener);
			    	meplus.registerXmppListener(mXmppListener);
			    	meplus.registerMessageListener(mMessageListener);
			    	Debug.i("device id : " + meplus.getSelfDeviceId());
			    	Utils.setLocalDeviceID(meplus.getSelfDeviceId());
			    }
			}
		}

		@Override
		public void onWebServerServiceReady() {
		}

		@Override
		public void onSecurityServiceReady() {
		}
	};
	
	/**
	 * Device events are only logged.
	 */
	private IMeplus.IDeviceListener mDeviceListener = new IMeplus.IDeviceListener() {
		
		@Override
		public void onUpdate(MeplusDevice d) {
			Log.i("devuser", d.getDeviceName() + " onUpdate:"+d.getDeviceStatus());
		}
		
		@Override
		public void onSelfUpdate(MeplusDevice d) {
			Log.i("devuser", d.getDeviceName() + " onSelfUpdate:"+d.getDeviceStatus());
		}
		
		@Override
		public void onOffline(MeplusDevice device, String connectType) {
			Log.i("devuser", device.getDeviceName() + " is: " + device.getDeviceStatus() + " and connect type is: " + connectType);
		}
		
		@Override
		public void onOnline(MeplusDevice device, String connectType) {
			Log.i("devuser", device.getDeviceName() + " is:" + device.getDeviceStatus() + " and connect type is: " + connectType);
		}
	};
	
	private IMeplus.IXmppListener mXmppListener = new IMeplus.IXmppListener() {

        @Override
        public void onNotifyXmppStatus(int errno) {
            Debug.i("onNotifyXmppStatus : " + errno);
        }

        @Override
        public void onLoseNetwork() {
        }
    };

    /**
     * Same dispatch as the service request listener, but for plain app messages; the full from
     * string, including anything after a slash, becomes the reply destination.
     */
    private IMeplus.IMessageListener mMessageListener = new IMeplus.IMessageListener() {
        
        @Override
        public void onReceive(String from, String fromAppID, String toAppID, String data) {
            Debug.i("from : " + from + "  \n---- receive : " + data);
            
            if (from.contains("/"))
            {
                String toDevID = from.split("/")[1];
            }
            
            if (data == null) {
                Debug.d("XmppMessageListener : message is null ,please check ...");
                return;
            }
            else 
            {
                Debug.d("XmppMessageListener :\n" + data + "\n\n");
            }
            
            P2PMessage pmsg = Utils.parseRequest(data);
            if (pmsg == null)
            {
                return;
            }
            
            pmsg.initHeadField(from);
            
            if (P2PMessage.ACTION_INIT.equals(pmsg.getAction())) // init
            {               
                P2PTaskManager.getInstance().onRecvInitInfo(pmsg);      
            } 
            else if (P2PMessage.ACTION_ACCEPT.equals(pmsg.getAction())) // accept, 
            {               
                // 告知localrequestserver
                LocalRequestServer lrs = P2PInit.getServer(pmsg.getTargetPort());
                if (lrs != null)
                {
                    lrs.acceptWorking(pmsg.getLocalTaskSid(), pmsg.getRemoteTaskSid());
                }
            } 
            else if (P2PMessage.ACTION_TERMINATE.equals(pmsg.getAction()))  // terminate
            {               
                P2PTaskManager.getInstance().onRecvTerminateInfo(pmsg);             
            }
        }
    };
	
    /**
     * Returns before login completes; until the callback below runs, meplus stays null and
     * sendMessage sends nothing.
     */
    public void initMeplus(final Context context) {
        mContext = context;
        
        launchLoginLenovo(context, new PsAuthenServiceL.OnAuthenListener() {
            @Override
            public void onFinished(boolean isLogin, String arg1) {
                Debug.i("onFinished ... " + isLogin + " : " + arg1);
                synchronized (meplusLock) {
                    // The null check keeps repeated login callbacks from registering the app
                    // twice; the callback proceeds whether or not isLogin is true.
                    if (meplus == null)
                    {
                        Debug.i("onFinished meplus init ...");
                        MeplusRuntime.getInstance().registerServiceListener(mServiceReadyListener);
                        MeplusRuntime.getInstance().setAppLimitation(true, true,
                                 true);
                        meplus = MeplusRuntime.getInstance().registerApp(context, "P2PPROXY", "appSignature", "P2PPROXY");
                    }
                }
            }
        });
    }
    
    /**
     * Each call starts a new thread for the authentication request, keeping the caller's thread
     * free.
     */
    private void launchLoginLenovo(final Context context, final PsAuthenServiceL.OnAuthenListener onAuthenListener) {
        new Thread(){
            public void run() {
            	Debug.i("launchLoginLenovo start ...");
                PsAuthenServiceL.getStData(context, REALM, onAuthenListener, false);	
            };
        }.start();
    }
    
    /**
     * Returns false on every path. Nothing is sent when meplus or msg_obj is null; otherwise the
     * message goes to the message's toDevID under the P2PPROXY app name.
     */
    public static boolean sendMessage(P2PMessage msg_obj, String message) {
	    Debug.i("\nsendMessage(" + Thread.currentThread().getId() + ") <<<<<<\n" + message);
	    
		synchronized (meplusLock) {
			if (meplus != null && msg_obj != null){
				meplus.sendMessageToApp(msg_obj.getToDevID(), "P2PPROXY", message);
			}
		}
		Debug.i("sendMessage --(end)--");
		return false;
	}
    
    /**
     * Clearing meplus lets a later initMeplus login callback register again; the device listener
     * is not unregistered here.
     */
    public void destroy() {
        synchronized (meplusLock) {
            if (meplus != null)
            {
                meplus.unregisterService("P2PPROXY");
                meplus.unregisterXmppListener(mXmppListener);
                meplus.unregisterMessageListener(mMessageListener);
                meplus.unregisterApplication();
                meplus = null;
            }
        }
        // Done outside the lock, after the handle is released.
        MeplusRuntime.getInstance().unregisterServiceListener(mServiceReadyListener);
    }
}
