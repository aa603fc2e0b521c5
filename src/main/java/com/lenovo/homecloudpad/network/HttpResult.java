/*
 * Holds one request's outcome: the action code, HTTP response code, response body and an optional
 * path. The values -1 and null mark fields that were never set.
 */
package com.lenovo.homecloudpad.network;

public class HttpResult{
	public int mApi = -1;
	public int mResponseCode = -1;
	public String mResponseBody = null;
	public String path = null;

	public HttpResult() {
	}

	public HttpResult(int action, int rspCode, String rspBody){
		this.mApi = action;
		this.mResponseCode = rspCode;
		this.mResponseBody = rspBody;
	}

	public HttpResult(int action, int rspCode, String rspBody, String path){
		this(action, rspCode, rspBody);
		this.path = path;
	}
}
