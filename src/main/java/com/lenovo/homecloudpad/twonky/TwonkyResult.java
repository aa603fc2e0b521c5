/*
 * Plain holder for the outcome of a Twonky action: the library result plus the renderer and media
 * marks, source device name, media type and play status, all as public fields. The no-argument
 * constructor leaves every field null for callers to fill in.
 */
package com.lenovo.homecloudpad.twonky;

import com.pv.twonky.mediacontrol.MediaControlResult;

public class TwonkyResult {
	public MediaControlResult mResult;
	public String mRendenerMark;
	public String mMediaMark;
	/**
	 * for mediacontrol comefrom.
	 */
	public String mDeviceName;
	/**
	 * for play status.
	 */
	public String mMediaStatus;
	/**
	 * for play type.
	 */
	public String mMediaType;

	public TwonkyResult() {
		
	}

	public TwonkyResult(MediaControlResult res, String rendenerMark,
			String mediaMark, String deviceName, String mediaType,
			String mediaStatus) {
		mResult = res;
		mRendenerMark = rendenerMark;
		mMediaMark = mediaMark;
		mDeviceName = deviceName;
		mMediaType = mediaType;
		mMediaStatus = mediaStatus;
	}
}
