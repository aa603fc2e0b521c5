/*
 * Plain holder for the fields of one message, with no checks on them. DeviceCache.setEnhanceInfo
 * reads its device info, sender pid and session id to update a cached device; the other fields are
 * only stored and returned.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;

public class LeMessage {

    /**
     * Stays 0 until setSessionId is called.
     */
    private long mSessionID;

    private String mFromPid;

    private String mMessageType;

    private SFDeviceInfo mDeviceInfo;

    private String mDeviceId;

    private String mMessage;

    private String mVersion;

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setSessionId(long sessionId) {
        mSessionID = sessionId;
    }

    public long getSessionId() {
        return mSessionID;
    }

    public void setFromPid(String fromPid) {
        mFromPid = fromPid;
    }

    /**
     * Returns the value stored by setFromPid.
     */
    public String getFromId() {
        return mFromPid;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setDeviceInfo(SFDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public SFDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }


}
