/*
 * Chat message whose argument accessors are empty: getArg returns null for any index, and setting,
 * adding or removing an argument changes nothing.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public class SFChatMsg extends SFBaseMsg {

    @Override
    public String getArg(int loc) {
        return null;
    }

    @Override
    public void setArg(String arg, int loc) {

    }

    @Override
    public void addArg(String arg) {

    }

    @Override
    public void removeArg(int loc) {

    }

}
