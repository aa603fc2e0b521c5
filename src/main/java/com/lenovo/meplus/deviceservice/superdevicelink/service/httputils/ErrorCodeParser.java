/*
 * Reads the integer error_code field of a JSON error body into the result's subcode, and reports
 * whether it was found.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.httputils;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeParser {

	private static final String ERROR_CODE = "error_code";

	/**
	 * Returns false and leaves result untouched when the text is not a JSON object or has no
	 * readable error_code.
	 */
	public static boolean parse(String errormsg, SFHttpRequestReult result){
		boolean res = false;
		try {
			JSONObject error =  new JSONObject(errormsg);
			if(error.has(ERROR_CODE)){
				result.subcode  = error.getInt(ERROR_CODE);
				res = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
}
