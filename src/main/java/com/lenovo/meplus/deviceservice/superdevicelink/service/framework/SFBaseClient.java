package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

/**
 * onResponse is optional for subclasses.
 */
public abstract class SFBaseClient implements SFBaseClientInterface {

    public abstract int request(SFReqMsg req);

    /**
     * This function response response from service
     * 
     * @param resp
     *            the response msg received from service
     * @return 0 success; others errors
     */
    public int onResponse(SFRespMsg resp) {
        // Ignores the response and reports success.
        return 0;
    }

}
