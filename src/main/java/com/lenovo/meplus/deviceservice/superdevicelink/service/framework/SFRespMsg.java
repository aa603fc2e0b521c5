/*
 * Response message mirroring the request message: positional arguments in the inherited m_args, an
 * m_pAppParams string starting null, and getArg returning null for any index at or past the size.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public class SFRespMsg extends SFBaseMsg {
    public String m_pAppParams = null;

    @Override
    public void setArg(String arg, int location) {
        m_args.set(location, arg);
    }

    @Override
    public String getArg(int location) {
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
