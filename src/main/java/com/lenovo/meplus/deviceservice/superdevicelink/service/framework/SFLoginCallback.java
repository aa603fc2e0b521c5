/*
 * Callback interface that receives a login status as an int.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public interface SFLoginCallback {
    public void xmppLoginStatusCB (int status);
}
