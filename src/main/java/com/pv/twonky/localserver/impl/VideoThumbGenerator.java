/*
 * Background thread that reads the id and file path of every video in the external media store.
 * For each video it fetches a micro thumbnail and writes it as a JPEG, named after the video file,
 * into the server's album art directory, skipping any name that already exists. run performs
 * listing, writing and cleanup in that order, then reports back to the server through
 * onThumbGeneratorDone. Interruption is checked before and inside both loops, so a cancelled
 * thread stops between videos. Failures go to setError and the log instead of being thrown.
 */
package com.pv.twonky.localserver.impl;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class will get all video id and file path from the media content. Then
 * for each video, will read its id and generate a thumbnail image and save it
 * in the album art directory of the local server.
 */
public class VideoThumbGenerator extends Thread {

	/**
	 * Kept as a field so cleanUp can close the cursor once the work is done.
	 */
	private Cursor mCursor;

	private static final String TAG = "VideoThumbGenerator";

	private static class VideoElement {
		Integer id;
		String filePath;
	}

	private TwonkyLocalServerImpl mMediaServer;

	private ArrayList<VideoElement> mTotalVideoList;

	private String mAlbumArtDirectory;

	public VideoThumbGenerator(TwonkyLocalServerImpl mediaServer) {
		mMediaServer = mediaServer;
		// The directory is read once, at construction, and a separator is appended so file names
		// can be concatenated directly.
		mAlbumArtDirectory = mMediaServer
				.getOption(LocalServerOption.ALBUM_ART_DIRECTORY);
		mAlbumArtDirectory = mAlbumArtDirectory + File.separator;
	}

	@Override
	public void run() {
		populateListOfVideos();
		createThumbnails();
		cleanUp();
		mMediaServer.onThumbGeneratorDone();
	}

	private void cleanUp() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		// populateListOfVideos always creates the list before run reaches this point, so clearing
		// it here does not meet a null list.
		mTotalVideoList.clear();
		mTotalVideoList = null;
	}

	private void populateListOfVideos() {

		String[] mediaColumns = { MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE };

		mCursor = mMediaServer.getContext().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
				null, null, null);

		mTotalVideoList = new ArrayList<VideoElement>();

		// If the query returned no cursor or the thread is already interrupted, the list stays
		// empty and no thumbnails are written.
		if (mCursor != null && !this.isInterrupted()) {
			for (boolean next = mCursor.moveToFirst(); next
					&& !this.isInterrupted(); next = mCursor.moveToNext()) {
				VideoElement aVideoElement = new VideoElement();
				aVideoElement.id = Integer
						.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow(
								MediaStore.Video.VideoColumns._ID)));

				aVideoElement.filePath = mCursor.getString(mCursor
						.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
				mTotalVideoList.add(aVideoElement);
			}
			Log.d(TAG,
					"Video thumb generator: found "
							+ mTotalVideoList.size() + " videos.");
		}
	}

	private Integer createThumbnails() {
		Integer count = 0;
		if (!this.isInterrupted()) {
			FileOutputStream out = null;

			// The loop update sets out back to null after each element. Without it, a later
			// element that writes no file would have its finally block close the previous stream a
			// second time.
			for (Iterator<VideoElement> iterator = mTotalVideoList.iterator(); iterator.hasNext(); out = null) {

				if (this.isInterrupted()) {
					break;
				}

				VideoElement element = iterator.next();
				Integer videoId = element.id;

				Bitmap bitmap = getImage(videoId);
				if (bitmap != null) {
					try {
						File file = new File(element.filePath);
						// The extension is replaced with ".jpg": "/sdcard/Movies/clip.mp4" becomes
						// the album art directory plus "clip.jpg". A name without a dot makes
						// substring throw, which the catch below records. Videos with the same
						// base name in different folders map to one file, so only the first is
						// written.
						String filename = mAlbumArtDirectory
								+ file.getName().substring(0,
										file.getName().lastIndexOf('.')) + ".jpg";

						if (fileDoesNotExist(filename)) {
							Log.d(TAG,
									"Video thumb generator: creating "
											+ filename);

							out = new FileOutputStream(new File(filename),
									false);

							// Uses the highest JPEG quality setting.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

							count = Integer.valueOf(count.intValue() + 1);
						} else {
							Log.d(TAG,
									"Video thumb generator: thumbnail \""
											+ filename + "\" already exists.");
						}

					} catch (Exception e) {

						// Any failure for one video is recorded, and the loop goes on to the next
						// video.
						mMediaServer.setError(MediaControlResult.FAILED,
								"Video thumb generator: error creating thumbnail file.");
						Log.e(TAG,
								"Video thumb generator: error creating thumbnail file.",
								e);

					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException closeError) {

								mMediaServer.setError(MediaControlResult.FAILED,
										"Video thumb generator: error closing thnumbnail file.");

							}
						}

					}
				}
			}
		}

		return count;
	}

	private Bitmap getImage(int _videoId) {

		return loadBitmapFromStore(_videoId);
	}

	private Bitmap loadBitmapFromStore(int _videoId) {

		Bitmap result = null;

		// The thumbnail call needs API level 7 or higher; on older levels null is returned, and
		// createThumbnails skips the video.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion >= 7) {
			try {
				result = MediaStore.Video.Thumbnails.getThumbnail(mMediaServer.getContext()
						.getContentResolver(), _videoId, MediaStore.Video.Thumbnails.MICRO_KIND,
						null);

			} catch (Exception e) {

				// A failed fetch leaves result null, so the video is skipped without stopping the
				// run.
				mMediaServer.setError(MediaControlResult.FAILED,
						"Video thumb generator: error retrieving thumbnail.");

			}
		} else {
			Log.d(TAG,
					"Video thumb generator: SDK does not support thumbnails.");
		}

		return result;
	}

	/**
	 * Returns true only when the file is missing and the path contains a '/' after its first
	 * character, and in that case it also creates the parent folders. For example, "/a/b.jpg"
	 * gives a second slash at index 2, so "/a" is created and true is returned. A bare "b.jpg"
	 * gives false, so nothing is written for it.
	 */
	private boolean fileDoesNotExist(String path) {
		boolean doesNotExist = false;
		File file = new File(path);

		if (!file.exists()) {
			int secondSlash = path.indexOf('/', 1);
			// indexOf starts searching at 1, so any match is at least 1; this check only rules out
			// the not-found result of -1.
			if (secondSlash >= 1) {
				file.getParentFile().mkdirs();
				doesNotExist = true;

			}

		}

		return doesNotExist;
	}

}
