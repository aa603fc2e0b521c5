/*
 * Holds one HTTP call's outcome, filled in by SFHttpRequest and ErrorCodeParser.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.httputils;

import java.io.Reader;

public class SFHttpRequestReult {
	public int code = 0;
	public String body = null;
	public Reader reader = null;
	public String timestamp = null;
	public String detail = null;
	public int subcode = 0;
}
