/*
 * Holds the loader's settings. These are a downloader with fixed connect and read timeouts, a
 * size-unlimited disk cache in the app cache directory keyed by hash code, a pool size of 5, and a
 * thread factory. getInstance keeps one lazily created copy. The setters let callers replace any
 * part before the object is passed to ImageLoad.init.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.content.Context;

import com.lenovo.homecloudpad.pictures.cache.GenerateHashCodeFileName;
import com.lenovo.homecloudpad.pictures.cache.ICacheDisc;
import com.lenovo.homecloudpad.pictures.cache.StorageOperation;
import com.lenovo.homecloudpad.pictures.cache.UnLimitedCache;

import java.io.File;
import java.util.concurrent.ThreadFactory;

public class ImageLoadConfig {

    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5000;
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;
    private ImageDownload mImageDownLoad;
    private ICacheDisc mCacheDisc;
    private int mThreadPoolSize;
    private ThreadFactory mDisplayImageThreadFactory;

    public ThreadFactory getmDisplayImageThreadFactory() {
        return mDisplayImageThreadFactory;
    }

    public void setmDisplayImageThreadFactory(ThreadFactory mDisplayImageThreadFactory) {
        this.mDisplayImageThreadFactory = mDisplayImageThreadFactory;
    }

    /**
     * Set on the first getInstance call; the Context passed to later calls is ignored.
     */
    private static ImageLoadConfig self = null;

    public static ImageLoadConfig getInstance(Context context) {
        if (self == null) {
            self = new ImageLoadConfig(context);
        }
        return self;
    }

    public ImageLoadConfig(Context context) {
        // The cache directory is resolved once, from the Context given here, and every cached file
        // lives there.
        File cacheDir = StorageOperation.getCacheDirectory(context);
        this.mImageDownLoad = new ConnectionImageDownload(DEFAULT_HTTP_CONNECT_TIMEOUT, DEFAULT_HTTP_READ_TIMEOUT);
        this.mCacheDisc = new UnLimitedCache(cacheDir, new GenerateHashCodeFileName());
        // Used as the fixed thread count of ImageLoad's download pool, so a change applies only
        // when that pool is next created.
        this.mThreadPoolSize = 5;
        this.mDisplayImageThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable loaddisplayrunnbale) {
               Thread loaddisplay = new Thread(loaddisplayrunnbale);
                // Priority 6 is one above Thread.NORM_PRIORITY (5), so loader threads are slightly
                // favored over normal threads.
                loaddisplay.setPriority(6);
                return loaddisplay;
            }
        };
    }

    public ImageDownload getmImageDownLoad() {
        return this.mImageDownLoad;
    }

    public void setmImageDownLoad(ImageDownload mImageDownLoad) {
        this.mImageDownLoad = mImageDownLoad;
    }

    public ICacheDisc getmCacheDisc() {
        return this.mCacheDisc;
    }

    /**
     * The cache is read on every load and clear, so a replacement applies from the next request
     * on.
     */
    public void setmCacheDisc(ICacheDisc mCacheDisc) {
        this.mCacheDisc = mCacheDisc;
    }

    public int getmThreadPoolSize() {
        return this.mThreadPoolSize;
    }

    public void setmThreadPoolSize(int mThreadPoolSize) {
        this.mThreadPoolSize = mThreadPoolSize;
    }
}
