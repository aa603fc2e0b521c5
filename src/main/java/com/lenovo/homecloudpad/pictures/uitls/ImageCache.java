package com.lenovo.homecloudpad.pictures.uitls;

import android.content.Context;

import com.lenovo.homecloudpad.pictures.cache.StorageOperation;

import java.io.File;

/**
 * The cache settings a screen hands to its ImageFetcher.
 */
public class ImageCache {

    public static class ImageCacheParams {
        /** Folder named by uniqueName inside the image cache folder. */
        final File diskCacheDir;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(StorageOperation.getCacheDirectory(context), uniqueName);
        }

        /** Size in KB of the fetcher's memory cache of decoded pictures; none when 0. */
        int memCacheSize;

        /**
         * Sizes the memory cache as this share of the app's heap.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
