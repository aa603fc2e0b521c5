/*
 * displayBmp answers from the soft-reference map on the caller's thread. On a miss it queues a
 * decode on the one loader thread and posts the result to the main looper, where the map is
 * written and the callback runs.
 */
package com.lenovo.homecloudpad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small bitmaps of local pictures off the UI thread and keeps them while memory allows.
 */
public class BitmapCache {

	/**
	 * decode halves while both sides stay at least this after halving: a 2000x1500 picture passes
	 * at samples 2 and 4, stops at 8 (250 wide), and decodes at 500x375.
	 */
	private static final int SIZE = 256;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private final ExecutorService loader = Executors.newSingleThreadExecutor();

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/**
	 * Shows the thumbnail, or the picture itself when there is none, through callback on the UI
	 * thread; params[0] of the callback is sourcePath.
	 */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		final String key = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		if (TextUtils.isEmpty(key)) {
			return;
		}
		SoftReference<Bitmap> reference = imageCache.get(key);
		if (reference != null && reference.get() != null) {
			callback.imageLoad(iv, reference.get(), sourcePath);
			return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap decoded = decode(key);
				// If the thumbnail won't decode, the source is tried, yet the result is cached
				// under the thumbnail's key.
				if (decoded == null && !TextUtils.isEmpty(sourcePath) && !key.equals(sourcePath)) {
					decoded = decode(sourcePath);
				}
				final Bitmap bitmap = decoded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							imageCache.put(key, new SoftReference<Bitmap>(bitmap));
						}
						// A null bitmap reaches the callback when both decodes fail; nothing is
						// cached, so the next call retries.
						callback.imageLoad(iv, bitmap, sourcePath);
					}
				});
			}
		});
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= SIZE && options.outHeight / (sample * 2) >= SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
