/*
 * Turns JSON responses from a media server into app data objects: single media items, albums, and
 * picture timelines grouped by year and month. Each public parse method reads the array stored as
 * a string under MEDIALIST_CONTAINERCONTENTS and builds one object per entry. Every link and
 * thumbnail goes through replaceUrl, so it points at the port WSClient reports. Durations go
 * through string2long to become milliseconds. Apart from its one shared instance the class holds
 * no state, so the parse methods can be called in any order.
 */
package com.lenovo.homecloudpad.mediaData;

import android.text.TextUtils;

import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.PictureTimeAlbumData;
import com.lenovo.homecloudpad.content.PictureTimeLine;
import com.lenovo.homecloudpad.network.WSClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSClientDataParse {


	private static final WSClientDataParse mWebDataParse = new WSClientDataParse();

	private WSClientDataParse() {

	}

	/**
	 * The instance is created when the class loads, so the lock here only guards the read of a
	 * final field.
	 */
	public static synchronized WSClientDataParse getInstance() {

		return mWebDataParse;
	}

	// 将所有地址的端口替换为twonky端口
	private String replaceUrl(String old) {
		URL url;
		// Stays null for null or malformed input, and that null is what the caller's setter
		// receives.
		String newUrl = null;
		if (old != null) {
			try {
				url = new URL(old);
				// Only the first "host:port" text is replaced, and Pattern.quote makes dots in the
				// host match literally. A URL without an explicit port gives getPort() of -1, so
				// "host:-1" is not found and the string comes back unchanged.
				newUrl = old.replaceFirst(Pattern.quote(url.getHost() + ":" + url.getPort()),
						url.getHost() + ":" + WSClient.getTwonkyPort());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return newUrl;
	}

	// 返回媒体列表数据数据
	public ArrayList<MediaDataM> mediaAllPrase(String responseBody) {
		// If a JSONException occurs partway through the array, the items added before it are still
		// returned.
		ArrayList<MediaDataM> DataList = new ArrayList<MediaDataM>();
		try {
			JSONObject object = new JSONObject(responseBody);
			JSONArray jsonArray = new JSONArray(
					object.getString(WSClientDataConstant.MEDIALIST_CONTAINERCONTENTS));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object1 = jsonArray.getJSONObject(i);
				MediaDataM data = new MediaDataM();
				data.setInternet(1);
				data.setTitle(object1.getString(WSClientDataConstant.MEDIALIST_TITLE));
				data.setUrl(replaceUrl(object1
						.getString(WSClientDataConstant.MEDIALIST_LINK)));
				data.setThumbnail(replaceUrl(object1
						.getString(WSClientDataConstant.MEDIALIST_THUMBNAIL)));
				data.setObjectId(object1.getString(WSClientDataConstant.MEDIALIST_OBJID));
				// The type letter is compared ignoring case. An entry with any other letter keeps
				// only its title, links and object id.
				if (object1.getString(WSClientDataConstant.MEDIALIST_OBJTYPE)
						.equalsIgnoreCase("V")) {
					data.setDuration(string2long(object1
							.getString(WSClientDataConstant.MEDIALIST_DURATION)));
					// This branch parses size from the string form with Long.valueOf, while the
					// other branches use getLong.
					data.setSize(Long
							.valueOf(object1
									.getString(WSClientDataConstant.MEDIALIST_CONTENTSIZE)));
					data.setMimeType(object1
							.getString(WSClientDataConstant.MEDIALIST_MIME));
				} else if (object1.getString(WSClientDataConstant.MEDIALIST_OBJTYPE)
						.equalsIgnoreCase("M")) {
					data.setDuration(string2long(object1
							.getString(WSClientDataConstant.MEDIALIST_DURATION)));
					data.setAlbum(object1.getString(WSClientDataConstant.MEDIALIST_ALBUM));
					data.setAuthor(object1.getString(
							WSClientDataConstant.MEDIALIST_ARTIST));
					data.setSize(object1
							.getLong(WSClientDataConstant.MEDIALIST_CONTENTSIZE));
					data.setMimeType(object1
							.getString(WSClientDataConstant.MEDIALIST_MIME));
				} else if (object1.getString(WSClientDataConstant.MEDIALIST_OBJTYPE)
						.equalsIgnoreCase("P")) {
					data.setSize(object1
							.getLong(WSClientDataConstant.MEDIALIST_CONTENTSIZE));

					data.setDate(object1.getString(WSClientDataConstant.MEDIALIST_DATE));

					data.setMimeType(object1
							.getString(WSClientDataConstant.MEDIALIST_MIME));
					String resolution = object1
							.getString(WSClientDataConstant.MEDIALIST_RESOLUTION);
					if (resolution != null && !TextUtils.isEmpty(resolution)) {
						// Splits on a lowercase x, width first. For example, "640x480" gives width
						// 640 and height 480.
						String[] resoStrings = resolution.split("x");
						// Any other split, such as "640X480" with an uppercase X, leaves width and
						// height unset.
						if (resoStrings.length == 2) {
							data.setWidth(Integer.parseInt(resoStrings[0]));
							data.setHeight(Integer.parseInt(resoStrings[1]));
						}
					}
				}

				DataList.add(data);
			}

			return DataList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return DataList;
	}

	public ArrayList<MediaAlbumData> mediaAlbumsPrase(String responseBody) {
		ArrayList<MediaAlbumData> mDataList = new ArrayList<MediaAlbumData>();

		try {
			JSONObject object = new JSONObject(responseBody);
			JSONArray jsonArray = new JSONArray(
					object.getString(WSClientDataConstant.MEDIALIST_CONTAINERCONTENTS));
			for (int i = 0; i < jsonArray.length(); i++) {
				MediaAlbumData mMediaAlbum = new MediaAlbumData();
				JSONObject object1 = jsonArray.getJSONObject(i);
				mMediaAlbum.setName(object1.getString(WSClientDataConstant.MEDIALIST_TITLE));
				mMediaAlbum.setCoverUrl(replaceUrl(object1
						.getString(WSClientDataConstant.MEDIALIST_THUMBNAIL)));
				// The child count is read as a string and parsed. A non-numeric value throws
				// NumberFormatException, which the JSONException handler does not catch.
				mMediaAlbum.setNum(Integer.valueOf(object1
						.getString(WSClientDataConstant.MEDIALIST_CHILDCOUNT)));
				mMediaAlbum.setObjID(object1.getString(WSClientDataConstant.MEDIALIST_OBJID));
				// The album field fills the artist name only when the object id contains
				// ID_MUSIC_ALBUMS. Other albums leave it unset.
				if (object1.getString(WSClientDataConstant.MEDIALIST_OBJID)
						.contains(WSClientDataConstant.ID_MUSIC_ALBUMS)) {
					mMediaAlbum.setArtName(object1
							.getString(WSClientDataConstant.MEDIALIST_ALBUM));
				}

				mMediaAlbum.setInternet(1);
				mDataList.add(mMediaAlbum);
			}
			return mDataList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mDataList;
	}

	// 图片
	public ArrayList<PictureTimeLine> pictureDatelinePrase(String responseBody) {
		ArrayList<PictureTimeLine> mDataList = new ArrayList<PictureTimeLine>();
		ArrayList<PictureTimeAlbumData> mMonthList = new ArrayList<PictureTimeAlbumData>();
		PictureTimeLine pictureTimeLine = new PictureTimeLine();
		try {
			JSONObject object = new JSONObject(responseBody);
			JSONArray jsonArray = new JSONArray(
					object.getString(WSClientDataConstant.MEDIALIST_CONTAINERCONTENTS));

			// Year and object id come from the top-level response, not from the array entries.
			pictureTimeLine.setYear(object.getString(WSClientDataConstant.MEDIALIST_CONTAINERTITLE));
			pictureTimeLine.setObjID(object.getString(WSClientDataConstant.MEDIALIST_OBJID));
			for (int i = 0; i < jsonArray.length(); i++) {
				PictureTimeAlbumData album = new PictureTimeAlbumData();
				JSONObject object1 = jsonArray.getJSONObject(i);
				album.setNum(Integer.parseInt(object1.getString(WSClientDataConstant.MEDIALIST_CHILDCOUNT)));
				album.setUrl(replaceUrl(object1
						.getString(WSClientDataConstant.MEDIALIST_THUMBNAIL)));
				// The index is the position in the full array, skipped entries included. If entry
				// 0's title contains "ALL", the first kept album has index 1.
				album.setIndex(i);
				if (!object1.getString(WSClientDataConstant.MEDIALIST_TITLE).contains("ALL")) {
					album.setObjID(object1.getString(WSClientDataConstant.MEDIALIST_OBJID));
					// For a container title "Y" and an entry title "03", the time becomes "Y-03".
					album.setTime(pictureTimeLine.getYear()
							+ "-"
							+ object1.getString(WSClientDataConstant.MEDIALIST_TITLE));
					mMonthList.add(album);
				}
			}
			pictureTimeLine.setmAlbumList(mMonthList);

			// The result holds exactly one timeline. It is empty only when a JSONException occurs
			// before this point.
			mDataList.add(pictureTimeLine);

			return mDataList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mDataList;
	}

	/**
	 * Builds one timeline per entry, carrying only its title as year and its object id. The album
	 * list stays unset.
	 */
	public ArrayList<PictureTimeLine> pictureDatelineYearsPrase(String responseBody) {
		ArrayList<PictureTimeLine> mDataList = new ArrayList<PictureTimeLine>();

		try {
			JSONObject object = new JSONObject(responseBody);
			JSONArray jsonArray = new JSONArray(
					object.getString(WSClientDataConstant.MEDIALIST_CONTAINERCONTENTS));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object1 = jsonArray.getJSONObject(i);
				PictureTimeLine pictureTimeLine = new PictureTimeLine();
				pictureTimeLine.setYear(object1.getString(WSClientDataConstant.MEDIALIST_TITLE));
				pictureTimeLine.setObjID(object1.getString(WSClientDataConstant.MEDIALIST_OBJID));
				mDataList.add(pictureTimeLine);
			}
			return mDataList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mDataList;

	}

	// 时长字符串转成毫秒
	private long string2long(String time) {
		// For "01:02:03.500" the fraction is dropped to give "01:02:03", then 1*3600 + 2*60 + 3 =
		// 3723 seconds, returned as 3723000 ms.
		long mTime = 0;
		String[] arr2Time = new String[] {};
		String sTime = time;
		if (time != null) {
			if (time.contains(".")) {
				// The fraction is dropped only when exactly one dot is present. "1.2.3" keeps its
				// dots and then fails the three-part check.
				String[] arrTime = time.split("\\.");
				if (arrTime.length == 2) {
					sTime = arrTime[0];
				}
			}
			arr2Time = sTime.split(":");
		}
		// Input that is null or does not have exactly three colon-separated parts, such as
		// "02:03", gives 0. Non-numeric parts throw NumberFormatException.
		if (arr2Time.length == 3) {
			mTime = Long.valueOf(arr2Time[0]) * 60 * 60 + Long.valueOf(arr2Time[1]) * 60
					+ Long.valueOf(arr2Time[2]);
		}

		return mTime * 1000;
	}
}
