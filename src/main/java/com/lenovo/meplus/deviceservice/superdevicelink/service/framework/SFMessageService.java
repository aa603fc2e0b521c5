/*
 * Framework-internal service that fans incoming chat messages out to remote listeners kept in a
 * map keyed by each listener's own getKey result. Registration and removal both go through that
 * key, so a later listener with an equal key replaces the earlier one. A listener whose key call
 * fails or yields an empty string is never stored. onRecvMessage delivers to every stored
 * listener, while onRecvUncertainMessage delivers only to the one whose key equals the message's
 * service name.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.superdevicelink.ISFMessageListener;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SFMessageService extends SFBaseService implements SFBaseClientInterface{
    private static final String TAG = "superdevicelink1";
    private LogUtils mLog = LogUtils.getLogUtils();
    /**
     * Concurrent map, so the dispatch loops can iterate while register and unregister change it
     * without ConcurrentModificationException; it rejects null keys and values, which the non-null
     * and empty-key checks keep out.
     */
    private Map<String, ISFMessageListener> msgListeners = new ConcurrentHashMap<String, ISFMessageListener>();

    public SFMessageService (String pName) {
        this.SrvInfo.setServiceName(pName);
        // The id is the text after the first '@' in toString() with "1" appended; with Object's
        // default toString, "SFMessageService@1a2b3c" gives "1a2b3c1".
        this.SrvInfo.setServiceId(this.toString().split("@")[1] + "1");
        this.SrvInfo.setStatus("online");
        this.SrvInfo.setServiceType("framework_internal");
        this.m_pIsExport = false;
    }

    public void registerMessageListener(ISFMessageListener msglistener) {
        if (msglistener != null) {
            mLog.printAndSave("superdevicelink1", "~~~~Get new message listener~~~" + msglistener.toString());
            String key = null;
            try {
                key = msglistener.getKey();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A RemoteException above leaves key null, so the listener is dropped without notice;
            // an equal key overwrites the stored entry.
            if (!TextUtils.isEmpty(key)) {
                msgListeners.put(key, msglistener);
            }
        }
    }

    public void unregisterMessageListener(ISFMessageListener msglistener) {
        if (msglistener != null) {
            String key = null;
            try {
                key = msglistener.getKey();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Removal is by key alone, so a different object reporting the same key removes the
            // stored listener.
            if (!TextUtils.isEmpty(key) && msgListeners.containsKey(key)) {
                msgListeners.remove(key);
            }
        }
    }

    @Override
    public int onResponse(SFRespMsg msg) {
        return 0;
    }

    @Override
    public int onPush(SFPushMsg msg) {
        return 0;
    }

    @Override
    public int request(SFReqMsg msg) {
        return 0;
    }

    @Override
    public int response(SFRespMsg outArg) {
        return 0;
    }

    @Override
    public int onRequest(SFReqMsg msg) {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int onRecvMessage(SFChatMsg chatMsg) {
        mLog.printAndSave(TAG, "Recv a new message from : " + chatMsg.m_from+" "+chatMsg.m_body);
        if(msgListeners.isEmpty() != true){
            mLog.printAndSave(TAG, "general message received, dispatch to all application");
            Set<String> m_set = msgListeners.keySet();
            Iterator<String> it = m_set.iterator();
            while(it.hasNext()){
                String msgClient = it.next();
                mLog.printAndSave(TAG, "send to client-->" + msgClient);
                // Looked up again by key; an entry removed after the iterator yielded its key
                // comes back null and is skipped.
                ISFMessageListener listener = msgListeners.get(msgClient);
                if (listener == null) {
                    continue;
                }
                // A RemoteException from one listener is logged and the loop goes on.
                try {
                    listener.onRecvMessage(chatMsg.m_from, chatMsg.m_pClientName, chatMsg.m_body);
                } catch (RemoteException e) {
                    mLog.printAndSave(TAG, "get recvd msg error");
                    e.printStackTrace();
                }
            }
        }else {
            mLog.printAndSave(TAG, "no message receivers found");
        }
        // Returns 0 whether or not any listener was reached.
        return 0;
    }

    public void onRecvUncertainMessage(SFChatMsg chatMsg){
        mLog.printAndSave(TAG, "~~~~Enter uncertain message procedure! ~~~");
        // Routing needs the listener's key to equal m_pServiceName exactly; a null message or
        // service name is ignored with no further logging.
        if (chatMsg != null && chatMsg.m_pServiceName != null) {
            ISFMessageListener listener = msgListeners.get(chatMsg.m_pServiceName);
            if (listener != null) {
                try {
                    listener.onRecvMessage(chatMsg.m_from, chatMsg.m_pClientName, chatMsg.m_body);
                } catch (RemoteException e) {
                    mLog.printAndSave(TAG, "get recvd msg error");
                    e.printStackTrace();
                }
                // Logged after the delivery attempt, so it also appears when the listener threw.
                mLog.printAndSave("superdevicelink", "found message receiver " + chatMsg.m_pServiceName);
            } else {
                mLog.printAndSave("superdevicelink", "not found message receiver " + chatMsg.m_pServiceName);
            }
        }
    }

}
