/*
 * Names the media query a GetMediaDataAsyncTask should run; GetMediaData passes it as one of the
 * task's execute arguments.
 */
package com.lenovo.homecloudpad.mediaData;

public enum MediaActionDef {
	ACTION_MEDIA_ALL,
	ACTION_MEDIA_ALBUM,
	ACTION_PICTURE_ALL,
	ACTION_PICTURE_TIME_ALBUM
}
