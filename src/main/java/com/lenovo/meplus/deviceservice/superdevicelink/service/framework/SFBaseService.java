package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFGeneralRequestListener;

/**
 * SrvInfo holds the service's name, id, status and type, which are copied into the messages it
 * builds.
 */
public abstract class SFBaseService implements SFBaseServiceInterface {

    public SFServiceInfo SrvInfo = new SFServiceInfo();

    /**
     * Stays false unless a subclass sets it.
     */
    public boolean m_pIsExport = false;

    public abstract String getName();
    
    public ISFGeneralRequestListener listener;


	public abstract int request(SFReqMsg req);

    /**
     * This function handle request from remote client
     * 
     * @param req
     *            the request received from remote client
     * @return 0 success; others errors
     */
	@Override
	public abstract int onRequest(SFReqMsg req);
	
    /**
     * This function handle response from remote client
     * 
     * @param resp
     *            the response msg for the request received by remote client
     * @return 0 success; others errors
     */
	public abstract int response(SFRespMsg resp);

    /**
     * This function handle message from don triggered by other service or
     * application.Override it for using it.
     * 
     * @param msg
     *            the chat message from other service.
     * @return 0 success; others errors
     */
	public abstract int onRecvMessage(SFChatMsg msg);

    /**
     * The default ignores the discovery data and returns 0.
     */
    public int discovery(String name, String id, String pType, String status) {
        return 0;
    }

}
