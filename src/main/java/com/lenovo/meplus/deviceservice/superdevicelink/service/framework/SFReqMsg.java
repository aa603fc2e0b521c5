/*
 * Request message with positional string arguments in the inherited m_args and an extra
 * m_pAppParams string that starts null.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public class SFReqMsg extends SFBaseMsg {
    public String m_pAppParams = null;

    @Override
    public void setArg(String arg, int location) {
        this.m_args.set(location, arg);
    }

    @Override
    public String getArg(int location) {
        // Only the upper bound is checked: index 2 of a two-item list gives null, but a negative
        // index reaches m_args.get.
        return (m_args.size() > location) ? m_args.get(location) : null;
    }

    @Override
    public void addArg(String arg) {
        m_args.add(arg);
    }

    @Override
    public void removeArg(int location) {
        m_args.remove(location);
    }

}
