/*
 * Singleton entry point that queues image display requests and runs them on a worker pool.
 * displayImage builds an ImageInfo from the view's size and reports start to the listener. It then
 * creates the executors if needed, appends a request to the shared ParamQueue, and submits the
 * shared LoadDisplayTask, which drains that queue. init must be called with a configuration first;
 * until then displayImage does nothing. After stop or destroy, the next displayImage creates new
 * pools.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoad {
    private ImageLoadConfig mImageLoadConfig;
    private ExecutorService imageLoadingExecute;
    private ExecutorService cachedImageLoadingExecute;
    /**
     * This is the same process-wide queue that LoadDisplayTask drains; requests reach that task
     * only through it.
     */
    private ParamQueue mTaskQueue = ParamQueue.Instance();
    private LoadDisplayTask displayImageTask;
    private String TAG = "ImageLoad";

    /**
     * Declared volatile so that the double-checked locking in getInstance sees a fully built
     * object.
     */
    private static volatile ImageLoad instance;

    public void displayImage(String imageUrl, ImageView imageView,
            ImageLoadingListener loadListener) {
        if (mImageLoadConfig == null || imageView == null) {
            return;
        }
        ImageInfo imageInfo = getImageInfo(imageView, imageUrl, loadListener);
        // loadListener must not be null, because it is called before anything is queued.
        loadListener.onLoadingStart();
        checkExecutors();
        // A request is dropped when its URL is still waiting in the queue, together with its view
        // and listener. contain stops matching once getParam has taken that URL.
        if (!mTaskQueue.contain(imageUrl)) {
            ImageDownloadParam msg = new ImageDownloadParam(
                    this.mImageLoadConfig, imageInfo, new Handler());
            this.mTaskQueue.appendParam(msg);
            // Every request submits the same task object. Several pool threads may run it at once,
            // each taking from the queue until it is empty.
            this.imageLoadingExecute.submit(this.displayImageTask);
        }
    }

    private void checkExecutors() {
        // A pool that is null or shut down by stop is replaced, so displayImage keeps working
        // after stop or destroy.
        if ((this.imageLoadingExecute == null)
                || (this.imageLoadingExecute.isShutdown())) {
            this.imageLoadingExecute = Executors.newFixedThreadPool(
                    this.mImageLoadConfig.getmThreadPoolSize(),
                    this.mImageLoadConfig.getmDisplayImageThreadFactory());
        }

        if ((this.cachedImageLoadingExecute == null)
                || (this.cachedImageLoadingExecute.isShutdown())) {
            this.cachedImageLoadingExecute = Executors
                    .newSingleThreadExecutor(this.mImageLoadConfig
                            .getmDisplayImageThreadFactory());
        }

        if (this.displayImageTask == null) {
            this.displayImageTask = LoadDisplayTask.getInstence();
        }
    }

    /**
     * The target size comes from the view's max width and height when they are set, and otherwise
     * from its layout params. A value of -1 means unknown.
     */
    private ImageInfo getImageInfo(ImageView imageView, String imageUrl,
            ImageLoadingListener listener) {
        ImageInfo imageInfo = new ImageInfo();
        int ImageHeight = -1;
        int ImageWidth = -1;
        // Read the ImageView's max size through its private fields
        try {
            // Reads private ImageView fields by reflection. If they are absent or inaccessible,
            // the exception is logged and the layout params are used instead.
            Field maxWidthField = ImageView.class
                    .getDeclaredField("mMaxWidth");
            Field maxHeightField = ImageView.class
                    .getDeclaredField("mMaxHeight");
            maxWidthField.setAccessible(true);
            maxHeightField.setAccessible(true);

            int maxWidth = ((Integer) maxWidthField.get(imageView)).intValue();
            int maxHeight = ((Integer) maxHeightField.get(imageView)).intValue();
            // A value of Integer.MAX_VALUE is treated as no limit and skipped.
            if ((maxWidth >= 0) && (maxWidth < Integer.MAX_VALUE)) {
                ImageWidth = maxWidth;
            }

            if ((maxHeight >= 0) && (maxHeight < Integer.MAX_VALUE))
                ImageHeight = maxHeight;
        } catch (Exception e) {
            Log.e(this.TAG, e.getMessage(), e);
        }
        // Layout params are used only when neither max dimension is positive. They may be
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2), which lead to negative scale factors and so to
        // full-size decoding.
        if ((ImageWidth <= 0) && (ImageHeight <= 0)) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params != null) {
                ImageWidth = params.width;
                ImageHeight = params.height;
            }
        }

        imageInfo.setHeight(ImageHeight);
        imageInfo.setWidth(ImageWidth);
        imageInfo.setImageView(imageView);
        imageInfo.setUri(imageUrl);
        imageInfo.setLoadListener(listener);
        return imageInfo;
    }

    public static ImageLoad getInstance() {
        if (instance == null) {
            synchronized (ImageLoad.class) {
                if (instance == null)
                    instance = new ImageLoad();
            }
        }
        return instance;
    }

    public void init(ImageLoadConfig config) {
        if (config == null) {
            throw new IllegalArgumentException(
                    "ImageLoadConfig can not be initialized with null");
        }

        // Later calls are ignored, so the first configuration stays for the life of the singleton.
        if (this.mImageLoadConfig == null)
            this.mImageLoadConfig = config;
    }

    public void clearDiscCache() {
        if (this.mImageLoadConfig != null)
            this.mImageLoadConfig.getmCacheDisc().clearDiscCache();
    }

    /**
     * shutdown lets queued and running tasks finish but accepts no new ones. checkExecutors
     * creates new pools on the next displayImage.
     */
    public void stop() {
        if (this.imageLoadingExecute != null)
            this.imageLoadingExecute.shutdown();

        if (this.cachedImageLoadingExecute != null)
            this.cachedImageLoadingExecute.shutdown();
    }

    /**
     * Setting the pools to null after shutdown forces new ones on the next displayImage; the
     * configuration and the queue are kept.
     */
    public void destroy() {
        stop();
        this.imageLoadingExecute = null;
        this.cachedImageLoadingExecute = null;
    }
}
