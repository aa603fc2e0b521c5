/*
 * Tracks the relay tasks started by incoming init messages and sends accept and terminate replies
 * as JSON. onRecvInitInfo gives each init a new local task id, stores a handler under it and runs
 * the handler on a pool of 20 threads. A terminate from the peer closes and removes that handler,
 * while sendTerminateInfo removes it and tells the peer. The task map is guarded by mMapLock, so
 * each id is removed at most once by either path.
 */
package com.lenovo.androidp2p;

import com.lenovo.androidp2p.handler.P2PBlockingHandler;
import com.lenovo.androidp2p.handler.P2PTaskRunnable;
import com.lenovo.androidp2p.handler.P2PUnBlockingHandler;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PTaskManager {
    private final int HANDLESIZE = 20;
    private ExecutorService mEService;
    /**
     * The holder class defers creating the instance and its pool until getInstance is first
     * called; class initialisation makes that thread-safe.
     */
    private static class P2PTaskManagerHolder
    {
        public final static P2PTaskManager mInstance = new P2PTaskManager();
    }
    
    /**
     * With this false, every handler is a P2PUnBlockingHandler.
     */
    private final boolean ISBLOCKINGHANDLER = false;
    private HashMap<String, P2PTaskRunnable> mHandlerMap;
    private Object mMapLock;

    private P2PTaskManager() {
        mHandlerMap = new HashMap<String, P2PTaskRunnable>();
        mMapLock = new Object();
        mEService = Executors.newFixedThreadPool(HANDLESIZE);
    }
    
    public static P2PTaskManager getInstance() {
        return P2PTaskManagerHolder.mInstance;
    }
    
    private P2PTaskRunnable MakeP2PHandler(P2PMessage msg, boolean isBolcking)
    {
        return isBolcking ? new P2PBlockingHandler(msg) : new P2PUnBlockingHandler(msg);
    }
    
    public boolean onRecvInitInfo(P2PMessage msg)
    {
        if (mEService.isShutdown())
        {
            return false;
        }
        
        String taskid = Utils.getTaskID();
        msg.setLocalTaskSid(taskid);
        
        P2PTaskRunnable r = MakeP2PHandler(msg, ISBLOCKINGHANDLER);
        
        synchronized (mMapLock) {
            // The handler is stored before it runs, so a terminate arriving at once can already
            // find it.
            mHandlerMap.put(taskid, r);
            Debug.i("put P2PDataThread.Map.size : " + mHandlerMap.size());
        }

        mEService.execute(r);
        
        return true;
    }
    
    public boolean sendAcceptInfo(String xmpp_action, P2PMessage msg)
    {
        return SendXmppMessage(xmpp_action, msg);
    }
    
    /**
     * Sends only if the task is still registered, so a task already closed by the peer's terminate
     * does not send a terminate back; the send happens while mMapLock is held.
     */
    public boolean sendTerminateInfo(String taskid, String xmpp_action, P2PMessage msg)
    {
        synchronized (mMapLock) {
            if (mHandlerMap.containsKey(taskid))
            {
                mHandlerMap.remove(taskid);
                Debug.i("sendTerminateInfo remove P2PDataThread.Map.size : " + mHandlerMap.size());
                return SendXmppMessage(xmpp_action, msg);
            }
            
            Debug.i("sendTerminateInfo P2PDataThread.NOSUCHKEY!!!: " + taskid);
        }
        
        return false;
    }
    
    public boolean onRecvTerminateInfo(P2PMessage msg)
    {
        // The id must be the one assigned by onRecvInitInfo; prepareClose runs under the map lock
        // before removal.
        String taskid = msg.getLocalTaskSid();
        synchronized (mMapLock) {
            if (mHandlerMap.containsKey(taskid))
            {
                P2PTaskRunnable h = mHandlerMap.get(taskid);
                h.prepareClose();
                
                mHandlerMap.remove(taskid);
                Debug.i("onRecvTerminateInfo remove P2PDataThread.Map.size : " + mHandlerMap.size());
                
                return true;
            }
            
            Debug.i("onRecvTerminateInfo P2PDataThread.NOSUCHKEY!!!: " + taskid);
        }
        
        return false;
    }
    
    /**
     * Example accept: {"action":"accept","fromsid":local id,"tosid":remote id,"targetPort":port}.
     * Any other action leaves the object empty, yet it is still sent and true is returned.
     * org.json drops keys whose value is null, such as a missing reason.
     */
    private static boolean SendXmppMessage(String xmpp_action, P2PMessage msg) {
        JSONObject jmsg = new JSONObject();
        
        try {
            if (P2PMessage.ACTION_ACCEPT.equals(xmpp_action))
            {
                jmsg.put("action", P2PMessage.ACTION_ACCEPT);
                jmsg.put("fromsid", msg.getLocalTaskSid());
                jmsg.put("tosid", msg.getRemoteTaskSid());
                jmsg.put("targetPort", msg.getTargetPort());
            }
            else if (P2PMessage.ACTION_TERMINATE.equals(xmpp_action))
            {
                jmsg.put("action", P2PMessage.ACTION_TERMINATE);
                jmsg.put("errnum", msg.getErrnum());
                jmsg.put("reason", msg.getReason());
                jmsg.put("tosid", msg.getRemoteTaskSid());
            }
            
        } catch(JSONException e) {
            Debug.e("SendXmppMessage02 meet error : \"" + e.getLocalizedMessage() + "\"");
            return false;
        }
        
        P2PMsgManager.sendMessage(msg, jmsg.toString());
        return true;
    }
}
