/*
 * Callback interface spanning inbound responses, pushes, requests and chat messages plus outbound
 * responses, device id setup, per-service checks and discovery reports, mostly returning int
 * codes.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public interface SFMessageCallback {
    public int onResponse (SFRespMsg msg);
    public int onPush (SFPushMsg msg);
    public int response (SFRespMsg outArg);

    public int onRequest(SFReqMsg msg);
    public void onRecvMessage(SFChatMsg chatMsg);
    public void setDeviceId (String id);

    public boolean check (String deviceId, String serviceName);
    public int discovery (String userName, String fullJID, String pType, String status);
}
