/*
 * Describes a music album for display: name, artist name, track count, play type and cover URL.
 * All are plain fields with getters and setters, with strings null and counts 0 until set. The key
 * constant is not read inside this class.
 */
package com.lenovo.homecloudpad.content;

public class MusicAlbumData {

	private String name;
	private String artName;
	private int musicNum;

	private int playType;// 播放模式
	private String coverUrl;
	
	public static final String ARTIST_NAME = "albumName";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtName() {
		return artName;
	}

	public void setArtName(String artName) {
		this.artName = artName;
	}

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

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

}
