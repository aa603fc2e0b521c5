/*
 * Push message storing positional string arguments in the inherited m_args; getArg returns null
 * past the end, while the other accessors pass the index straight to m_args.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public class SFPushMsg extends SFBaseMsg {

    @Override
    public void setArg(String arg, int location) {
        m_args.set(location, arg);
    }

    @Override
    public String getArg(int location) {
        return (m_args.size() >  location) ? m_args.get(location) : null;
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
