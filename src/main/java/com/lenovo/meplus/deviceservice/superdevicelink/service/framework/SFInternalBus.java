/*
 * Acts as a bus that accepts requests, responses, pushes and chat messages but sends nothing, only
 * logging that the message is dropped because no channel to another device is active. The int
 * methods return 0 and the device lookup returns null.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

public class SFInternalBus extends SFBaseBus {

    private LogUtils mLog = LogUtils.getLogUtils();
    private static final String CLS = "InternalBus";
    private static final String TAG = "superdevicelink1";

    public SFInternalBus(){

    }

    /**
     * The callback is only stored by setCallback and is never read by the methods below.
     */
    SFMessageCallback m_pCallback = null;
    public void setCallback(SFMessageCallback pCallback){
        m_pCallback = pCallback;
    }

    /**
     * Logs and drops the response, then returns 0.
     */
    public int response(SFRespMsg resp) {
        mLog.printAndSave(TAG,  "InternalBus" + "~RESPONSE~"
                + " drop into internal bus, all channel with other device is inactive");
        return 0;
    }
    public int request(SFReqMsg req) {
        mLog.printAndSave(TAG, "InternalBus" + "~REQUEST~"
                + " drop into internal bus, all channel with other device  is inactive");
        return 0;
    }
    /**
     * Returns null because no device can be reached over this bus.
     */
    public SFDeviceInfo request(SFReqMsg req,String devId) {
        mLog.printAndSave(TAG, "InternalBus" + "~REQUEST~"
                + " drop into internal bus, all channel with other device  is inactive");
       return null;
    }
    public int push(SFPushMsg pushMsg) {
        mLog.printAndSave(TAG, "InternalBus" + "~PUSH~"
                + " drop into internal bus, all channel with other device  is inactive");
        return 0;
    }
    /**
     * Incoming socket commands are ignored here.
     */
    public void doCommand(String socketBody) {

    }

    public int sendMessage(SFChatMsg chatMsg){
        mLog.printAndSave(TAG, "InternalBus" + "~SEND MESSAGE~"
                + " drop into internal bus, all channel to outside is inactive");
        return 0;
    }

    /**
     * Logs the exit; the exitSys flag does not change what happens.
     */
    public void exit(boolean exitSys) {
        mLog.printAndSave(TAG, "InternalBus" + "exit internal bus");
    }
}
