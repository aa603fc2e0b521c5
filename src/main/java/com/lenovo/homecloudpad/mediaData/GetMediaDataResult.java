/*
 * Carries the outcome of a media fetch: the item list, a status code and a count, the same three
 * values MediaDataCallback.onPostExecute receives. The public fields can be set directly through
 * the empty constructor or all at once through the three-argument one.
 */
package com.lenovo.homecloudpad.mediaData;

import java.util.ArrayList;

public class GetMediaDataResult {
	/**
	 * Status codes for a fetch. SUCCESS and HTTP_OK are distinct values, so a check for success
	 * needs to name the one the producer sets.
	 */
	public enum DataResult {
		SUCCESS,
		UNKNOWN_ERROR,
		INVALID_INDEX,
		INVALID_PARAM,
		DEVICE_GONE,
		DEVICE_NOT_ACTIVATED,
		INVALID_DEVICE,
		NO_RESPONSE,
		BAD_RESPONSE,
		OUT_OF_MEMORY,
		NOT_FOUND,
		BUFFER_TOO_SMALL,
		POWER_DOWN,
		DUPLICATE,
		NOT_IMPLEMENTED,
		FAILED,
		USER_ABORTED,
		REJECTED_BROKEN_ACTION,
		OUT_OF_RESOURCES,
		LOST_CONNECTION,
		UPLOAD_RESPONSE_CODE_UNKNOWN,
		NO_SUPPORTED_OBJECTS,
		CONTEXT_AMBIGUITY,
		TIMEOUT,
		CANCELED,
		NOT_AVAILABLE,

		HTTP_OK,
		INVALID_ARGS_RESPONSE,
		PRECONDITION_FAILED,
		INTERNAL_ERROR,
		ACTION_FAILED_RESPONSE,
		ACTION_NOT_IMPLEMENTED,
		TRANSITION_NOT_AVAILABLE,
		INVALID_CURRENT_TAG_VALUE_RESPONSE,
		INVALID_NEW_TAG_VALUE_RESPONSE,
		REQUIRED_TAG_RESPONSE,
		READ_ONLY_TAG_RESPONSE,
		PARAMETER_MISMATCH_RESPONSE,
		SEEK_MODE_NOT_SUPPORTED,
		ILLEGAL_SEEK_TARGET,
		BAD_METADATA_RESPONSE,
		RESTRICTED_PARENT_RESPONSE,
		ILLEGAL_MIME_TYPE,
		UNSUPPORTED_PLAY_SPEED,

		INVALID_INSTANCEID,

		ACCESS_DENIED,

		CONTEXT_CLOSED,
		
		NET_ERROR;
	}

	/**
	 * The wildcard element type means readers must cast the items to the type the requesting
	 * action produces.
	 */
	public ArrayList<? extends Object> mList;
	public DataResult mResult;
	/**
	 * Held apart from the list, so it need not equal mList.size().
	 */
	public int mCount;
	
	public GetMediaDataResult() {
	}
	
	public GetMediaDataResult(ArrayList<? extends Object> list, DataResult result, int count) {
		mList = list;
		mResult = result;
		mCount = count;
	}
}
