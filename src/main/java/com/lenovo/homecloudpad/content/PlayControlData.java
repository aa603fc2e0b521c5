/*
 * Collects what the play-control screens keep for one renderer: device name, ip, the media's
 * Bookmark, its RendererStatus, the dms style string, and three flags for image, audio and video.
 * It is carried through Java serialization, not Parcelable.
 */
package com.lenovo.homecloudpad.content;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.RendererStatus;

import java.io.Serializable;

/**
 * One renderer in the play-control list: how to reach it, what it plays and in what state. Handed
 * to PlayControlDetailActivity in a Bundle.
 */
public class PlayControlData implements Serializable {
	/**
	 * Fixed at 1 so that reading a serialized copy checks against this value rather than a
	 * computed id; changing it makes earlier serialized copies fail to read back.
	 */
	private static final long serialVersionUID = 1L;
	private String dmsStyle;
	/**
	 * Not transient, so serializing succeeds only if the Bookmark and RendererStatus held are
	 * Serializable; otherwise writing throws NotSerializableException.
	 */
	private Bookmark bookmark;
	private String deviceName;
	private RendererStatus mediaPlayState;
	private boolean image;
	private boolean audio;
	private boolean video;
	private String ip;

	public String getDmsStyle() {
		return dmsStyle;
	}

	public void setDmsStyle(String dmsStyle) {
		this.dmsStyle = dmsStyle;
	}

	public Bookmark getBookmark() {
		return bookmark;
	}

	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public RendererStatus getMediaPlayState() {
		return mediaPlayState;
	}

	public void setMediaPlayState(RendererStatus mediaPlayState) {
		this.mediaPlayState = mediaPlayState;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isAudio() {
		return audio;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
