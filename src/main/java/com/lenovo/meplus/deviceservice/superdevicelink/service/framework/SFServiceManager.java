/*
 * Registry mapping service names to SFBaseService objects, used to route incoming requests and
 * chat messages to the service named in each message. Changes and lookups on the map are
 * synchronized on the manager. The two routing methods look services up through the shared
 * getServiceManager instance, not this object, so a separately constructed manager routes only to
 * services added to the shared one. Status codes are 0 for success and -1 for failure.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SFServiceManager {

    private HashMap<String, SFBaseService>  m_pServiceList;
    private LogUtils mLog = LogUtils.getLogUtils();
    private static SFServiceManager m_pInstance = null;
    private static final String TAG = "superdevicelink1";

    /**
     * Lazily creates the shared instance on first call; the class-level lock keeps two threads
     * from creating two.
     */
    public static synchronized SFServiceManager getServiceManager() {
        if (m_pInstance == null) {
            m_pInstance = new SFServiceManager();
        }
        return m_pInstance;
    }

    public SFServiceManager(){
        m_pServiceList = new HashMap<String, SFBaseService>();
    }

    protected synchronized int addService(SFBaseService pService) {
        int result = -1;

        if (pService == null) {
            result = -1;
        }
        else {
            mLog.printAndSave("testcup", "~~~~~~~~~~~~~~~ adds register service:   "+ pService.SrvInfo.getServiceName());
            if (m_pServiceList == null) {    // never goes in this branch
                mLog.printAndSave("testcup", "FATAL ERROR: ~~~~~~~~~~~~~~~ service list is null (static)");
                result = -1;
            }
            else if (m_pServiceList.containsKey(pService.SrvInfo.getServiceName())) {
                mLog.printAndSave("superdevicelink", "FATAL:  already exist the same service in system, instead the old one");
                // A duplicate name keeps the existing service and only takes over the new one's
                // listener, yet still returns -1, the same code as null input.
                m_pServiceList.get(pService.SrvInfo.getServiceName()).listener = pService.listener;
                result = -1;
            }
            else {
                m_pServiceList.put(pService.SrvInfo.getServiceName(), pService);
                result = 0;
            }
        }
        return result;
    }

    protected synchronized int removeService(String name) {
        int result = -1;
        if (name == null) {
            result = -1;
        }
        else {
            // An unknown name also returns 0; only a null name gives -1.
            m_pServiceList.remove(name);
            result = 0;
        }
        return result;
    }

    protected synchronized void  removeAllService() {
        m_pServiceList.clear();
    }

    protected synchronized SFBaseService findService(String pServiceName) {
        return m_pServiceList.get(pServiceName);
    }

    protected int onRequest(SFReqMsg msg) {
        int result;
        // Hand the request to the registered service with the same name, -1 if none
        String serviceName = msg.m_pServiceName;
        SFBaseService pTempService = getServiceManager().findService(serviceName);
        if (pTempService != null) {
            // Runs the service's handler outside the manager lock, which is held only inside
            // findService.
            result = pTempService.onRequest(msg);
        }else {
            mLog.printAndSave("superdevicelink", "did not find service to answer request: " + serviceName );
            result = -1;
        }
        return result;
    }

    protected int onRecvMessage(SFChatMsg msg) {
        int result;
        String serviceName = msg.m_pServiceName;
        SFBaseService pTempService = getServiceManager().findService(serviceName);
        if(pTempService!= null){
            // Passes back the service's own result, e.g. 0 from SFMessageService, or -1 below when
            // no service has that name.
            result = pTempService.onRecvMessage(msg);
        }else {
            mLog.printAndSave("superdevicelink", "did not find service to transfer message: " + serviceName);
            result = -1;
        }
        return result;
    }

    protected synchronized Set<String> getServiceNameList(){
        // Returns a copy of the names taken under the lock, so later adds or removes do not
        // affect it.
        Set<String> name = new HashSet<String>(m_pServiceList.keySet());
        return name;
    }

}
