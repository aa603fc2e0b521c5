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

        /**
         * ImageLoad keeps decoded pictures only in their views and reads each one from its disc
         * copy, so there is no memory cache to size.
         */
        public void setMemCacheSizePercent(float percent) {
        }
    }
}
