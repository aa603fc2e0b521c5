/*
 * Keeps a name-keyed registry of clients and routes incoming responses, pushes and chat messages
 * to the client named in each message's m_pClientName. A client is registered under either an
 * explicit key or a key derived from its toString. The dispatch methods return -1 when no client
 * matches, and otherwise return the client's own result.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.util.HashMap;

public class SFClientManager {

    /**
     * Created on the first getClientManager call and shared afterwards.
     */
    private static SFClientManager m_pInstance = null;

    private HashMap<String, SFBaseClientInterface> m_pClientList = new HashMap<String, SFBaseClientInterface>();

    private static final String CLS = "ClientManager: ";

    private static final String TAG = "superdevicelink1";
    private LogUtils mLog = LogUtils.getLogUtils();

    public static SFClientManager getClientManager() {
        if (m_pInstance == null) {
            m_pInstance = new SFClientManager();
        }
        return m_pInstance;
    }

    public void clean() {
        m_pClientList.clear();
    }

    public int onResponse(SFRespMsg resp) {

        // Reading m_pClientName.length() requires a non-null client name on every response; onPush
        // has the same requirement.
        mLog.printAndSave(TAG, CLS + resp.m_pClientName + " recv response, start proccess length"
                + resp.m_pClientName.length());
        SFBaseClientInterface pTempClient = findClient(resp.m_pClientName);

        int ret = -1;
        if (pTempClient != null) {
            ret = pTempClient.onResponse(resp);
        } else {
            mLog.printAndSave(TAG, CLS + "pTempClient is null");
        }

        return ret;
    }

    public int onPush(SFPushMsg push) {

        mLog.printAndSave(TAG, CLS + push.m_pClientName + " recv push, start proccess length"
                + push.m_pClientName.length());
        SFBaseClientInterface pTempClient = findClient(push.m_pClientName);

        int ret = -1;
        if (pTempClient != null) {
            ret = pTempClient.onPush(push);
        } else {
            mLog.printAndSave(TAG, CLS + "pTempClient is null");
        }
        return ret;
    }

    public SFBaseClientInterface findClient(String pClientName) {
        SFBaseClientInterface pTempClient = null;
        if (m_pClientList.containsKey(pClientName)) {
            pTempClient = m_pClientList.get(pClientName);
        }
        return pTempClient;
    }

    public int addClient(SFBaseClientInterface pClient) {
        if (pClient == null) {
            return -1;
        }
        // Takes the part after the first "@" and appends the digit 1, so the default toString
        // "Foo@1a2b" gives "1a2b1". A toString without "@" puts index 1 out of range and throws.
        String pKey = pClient.toString().split("@")[1] + 1;

        // An existing key is kept, not replaced, yet 0 is still returned, so a second client with
        // the same key is silently ignored.
        if (!m_pClientList.containsKey(pKey)) {
            m_pClientList.put(pKey, pClient);
        }
        return 0;
    }

    public int addClient(SFBaseClientInterface pClient, String pKey) {
        if (pClient == null) {
            return -1;
        }

        if (!m_pClientList.containsKey(pKey)) {
            m_pClientList.put(pKey, pClient);
        }
        return 0;
    }

    public void removeClient(SFBaseClient pClient) {
        // Derives the same key as addClient(pClient), so only clients registered that way are
        // found; clients added under an explicit key need removeClient(String).
        String pKey = pClient.toString().split("@")[1] + 1;
        m_pClientList.remove(pKey);
    }

    public int removeClient(String pKey) {
        if (pKey == null) {
            return -1;
        }
        m_pClientList.remove(pKey);
        return 0;
    }

    public int onRecvMessage(SFChatMsg msg) {

        mLog.printAndSave(TAG, CLS + msg.m_pClientName + " CLTMgr recv message from" + msg.m_pClientName);
        SFBaseClientInterface pTempClient = findClient(msg.m_pClientName);

        int ret = -1;
        if (pTempClient != null) {
            ret = pTempClient.onRecvMessage(msg);
        } else {
            mLog.printAndSave(TAG, CLS + "pTempClient is null");
        }
        return ret;
    }
}
