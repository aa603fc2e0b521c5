/*
 * Fields shared by message types such as SFChatMsg: addressing, type, body and names. Argument
 * access is left to each subclass, with m_args available as storage.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import java.util.Vector;

public abstract class SFBaseMsg {

    public String m_to;

    public String m_from;

    public String msgType;

    public String m_body;

    public String m_appId;

    public String m_pClientName;

    public String m_pServiceName;

    public Vector<String> m_args = new Vector<String>();

    public abstract String getArg(int loc);

    public abstract void setArg(String arg, int loc);

    public abstract void addArg(String arg);

    public abstract void removeArg(int loc);
}
