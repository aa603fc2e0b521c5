/*
 * Abstract transport through which requests, responses, pushes and chat messages are sent;
 * ProtocolType lists the string codes for the transports.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;

public abstract class SFBaseBus {
    public String m_pPath;

    public String m_pObjectName;

    public String m_pInterfaceName;

    public class ProtocolType {
        public static final String AUTOMATIC = "0";
        public static final String XMPP = "1";
        public static final String IGRS = "2";
        public static final String USB = "4";
        public static final String INTERNAL = "100";
    }

    /**
     * This default sends nothing and reports 0; a subclass overrides it to send a wake-up.
     */
    public int sendWakeUpMessage(SFReqMsg arg) {
        return 0;
    }

    public abstract int request(SFReqMsg arg);

    /**
     * Unlike the other request, this overload returns device information for devId rather than a
     * status code.
     */
    public abstract SFDeviceInfo request(SFReqMsg msg, String devId);

    public abstract int response(SFRespMsg resp);

    public abstract int push(SFPushMsg push);

    public abstract int sendMessage(SFChatMsg msg);

    public abstract void setCallback(SFMessageCallback callback);

    public abstract void doCommand(String command);

    public abstract void exit(boolean isReset);

}
