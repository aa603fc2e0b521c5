/*
 * Adds a track count and a play type to the fields inherited from MediaDataM for an artist entry.
 * Both new fields start at 0.
 */
package com.lenovo.homecloudpad.content;

public class MusicArtistData extends MediaDataM {

	public static final String ARTIST_NAME = "artistName";

	private int musicNum;

	private int playType;// 播放模式

	public int getMusicNum() {
		return musicNum;
	}

	public void setMusicNum(int musicNum) {
		this.musicNum = musicNum;
	}

	public int getPlayType() {
		return playType;
	}

	public void setPlayType(int playType) {
		this.playType = playType;
	}

}
