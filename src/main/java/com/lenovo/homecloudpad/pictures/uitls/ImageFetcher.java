package com.lenovo.homecloudpad.pictures.uitls;

import android.content.Context;
import android.widget.ImageView;

import com.lenovo.homecloudpad.pictures.cache.GenerateHashCodeFileName;
import com.lenovo.homecloudpad.pictures.cache.UnLimitedCache;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;

/**
 * A screen's handle on the shared ImageLoad: shows the loading picture, then has ImageLoad
 * download, cache and decode the image toward imageSize pixels.
 */
public class ImageFetcher {
    private final ImageLoadConfig mConfig;
    private final ImageLoad mImageLoad = ImageLoad.getInstance();
    private final int mImageSize;
    private int mLoadingImage;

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
    }

    /**
     * ImageLoad decodes toward the view's maximum size, so imageSize is given as that maximum; it
     * changes the view's own size only where the view adjusts its bounds.
     */
    public void loadImage(String url, ImageView imageView, ImageLoadingListener listener) {
        if (mLoadingImage != 0) {
            imageView.setImageResource(mLoadingImage);
        }
        imageView.setMaxWidth(mImageSize);
        imageView.setMaxHeight(mImageSize);
        mImageLoad.displayImage(url, imageView, listener);
    }

    /**
     * Requests already queued still finish and fill their views, which are there again when the
     * screen comes back; ImageLoad gives no way to drop them part-way.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
    }

    /**
     * ImageLoad never holds work back, so there is nothing to pause or resume.
     */
    public void setPauseWork(boolean pauseWork) {
    }

    /**
     * Each picture is written to its file as it arrives, so nothing waits to be flushed.
     */
    public void flushCache() {
    }

    public void clearCache() {
        mImageLoad.clearDiscCache();
    }

    /**
     * Lets the loads under way finish and stops the threads; the next load starts new ones.
     */
    public void closeCache() {
        mImageLoad.stop();
    }
}
