/*
 * Callback a service implements to handle a request from a remote client.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

public interface SFBaseServiceInterface {

    public int onRequest(SFReqMsg req);

}
