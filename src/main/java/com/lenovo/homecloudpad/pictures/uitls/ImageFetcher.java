package com.lenovo.homecloudpad.pictures.uitls;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.lenovo.homecloudpad.pictures.cache.GenerateHashCodeFileName;
import com.lenovo.homecloudpad.pictures.cache.UnLimitedCache;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.download.ParamQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's handle on the shared ImageLoad: shows the loading picture, then has ImageLoad
 * download, cache and decode the image toward imageSize pixels.
 */
public class ImageFetcher {
    private final ImageLoadConfig mConfig;
    private final ImageLoad mImageLoad = ImageLoad.getInstance();
    private final int mImageSize;
    private int mLoadingImage;
    /** Decoded pictures by URL, when the cache params size a memory cache. */
    private LruCache<String, Bitmap> mMemoryCache;
    /** Loads asked for while work is paused: URL, view and listener. */
    private final List<Object[]> mHeld = new ArrayList<Object[]>();
    private boolean mPauseWork;

    public ImageFetcher(Context context, int imageSize) {
        mConfig = ImageLoadConfig.getInstance(context);
        mImageLoad.init(mConfig);
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    /**
     * Pictures go to the folder the params name.
     */
    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        cacheParams.diskCacheDir.mkdirs();
        mConfig.setmCacheDisc(new UnLimitedCache(cacheParams.diskCacheDir, new GenerateHashCodeFileName()));
        if (cacheParams.memCacheSize > 0) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
                }
            };
        }
    }

    /**
     * ImageLoad decodes toward the view's maximum size, so imageSize is given as that maximum; it
     * changes the view's own size only where the view adjusts its bounds. A picture in the memory
     * cache is shown at once.
     */
    public void loadImage(final String url, ImageView imageView, final ImageLoadingListener listener) {
        Bitmap cached = mMemoryCache == null ? null : mMemoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            listener.onLoadingComplete(cached);
            return;
        }
        if (mLoadingImage != 0) {
            imageView.setImageResource(mLoadingImage);
        }
        imageView.setMaxWidth(mImageSize);
        imageView.setMaxHeight(mImageSize);
        if (mPauseWork) {
            mHeld.add(new Object[] {url, imageView, listener});
            return;
        }
        mImageLoad.displayImage(url, imageView, mMemoryCache == null ? listener : new ImageLoadingListener() {
            public void onLoadingStart() {
                listener.onLoadingStart();
            }

            public void onLoadingFailed(FailDisplayReason reason) {
                listener.onLoadingFailed(reason);
            }

            public void onLoadingComplete(Bitmap bitmap) {
                mMemoryCache.put(url, bitmap);
                listener.onLoadingComplete(bitmap);
            }

            public void onLoadingCancelled() {
                listener.onLoadingCancelled();
            }
        });
    }

    /**
     * True drops the loads not yet started (held here or queued in ImageLoad); those under way
     * finish. Loads asked for afterwards run as usual.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        if (exitTasksEarly) {
            mHeld.clear();
            ParamQueue.Instance().clear();
        }
    }

    /**
     * While paused, loads are held back; resuming starts them in the order asked.
     */
    public void setPauseWork(boolean pauseWork) {
        mPauseWork = pauseWork;
        if (!pauseWork) {
            List<Object[]> held = new ArrayList<Object[]>(mHeld);
            mHeld.clear();
            for (Object[] load : held) {
                loadImage((String) load[0], (ImageView) load[1], (ImageLoadingListener) load[2]);
            }
        }
    }

    /**
     * Each picture is on disc once it has arrived; the memory cache gives its pictures back while
     * the screen is away.
     */
    public void flushCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    public void clearCache() {
        flushCache();
        mImageLoad.clearDiscCache();
    }

    /**
     * Lets the loads under way finish and stops the threads; the next load starts new ones.
     */
    public void closeCache() {
        mImageLoad.stop();
    }
}
