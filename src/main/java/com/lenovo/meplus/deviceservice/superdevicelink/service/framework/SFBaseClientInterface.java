package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

/**
 * Callbacks that SFClientManager dispatches after looking up the client by the message's
 * m_pClientName. Their return value goes back to the dispatcher's caller.
 */
public interface SFBaseClientInterface {

    /**
     * This function response response from service
     * 
     * @param resp
     *            the response msg received from service
     * @return 0 success; others errors
     */
    public int onResponse(SFRespMsg resp);

    /**
     * This function handle notification from service
     * 
     * @param push
     *            the push msg received from service
     * @return 0 success; others errors
     */
    public int onPush(SFPushMsg push);

    /**
     * This function handle message from don triggered by other service or application.Override it for using it.
     * 
     * @param msg
     *            the chat message from other service.
     * @return 0 success; others errors
     */
    public int onRecvMessage(SFChatMsg msg);
}
