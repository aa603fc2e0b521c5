/*
 * Worker that drains the shared ParamQueue. For each request it downloads the image into the disk
 * cache file named by the key, decodes a scaled Bitmap from that file, and posts a ShowImageTask
 * to the request's Handler. One shared instance is submitted repeatedly, so several pool threads
 * can run its loop at once. Those threads share downloadingURL, which marks URLs being written so
 * that other threads skip them. Failures are reported to the listener through the same Handler.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.lenovo.homecloudpad.pictures.cache.StorageOperation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadDisplayTask implements Runnable {

    private static LoadDisplayTask self_ = null;
    private final String TAG = "LoadDisplayTask";
    /**
     * A synchronized list of URLs whose download is in progress. A URL is added before copying and
     * removed in a finally block, so an error cannot leave it marked.
     */
    private List<String> downloadingURL;

    public static LoadDisplayTask getInstence() {
        if (self_ == null) {
            self_ = new LoadDisplayTask();
        }

        return self_;
    }

    private ParamQueue mTaskQueue = ParamQueue.Instance();

    public LoadDisplayTask() {
        downloadingURL = Collections.synchronizedList(new ArrayList<String>());
    }

    @Override
    public void run() {
        // isEmpty and getParam are separate locked calls. If another thread takes the last item in
        // between, getParam waits until a new request is appended.
        while (!this.mTaskQueue.isEmpty()) {
            ImageDownloadParam param = this.mTaskQueue.getParam();
            // A request whose URL another thread is downloading is discarded, not requeued.
            if (downloadingURL.contains(param.imageLoadingInfo.getUri())) {
                continue;
            }
            ImageInfo imageLoadingInfo = param.imageLoadingInfo;
            Handler handler = param.handler;

            Bitmap bitmap = loadBitmap(param);
            // A failed load ends this loop. Remaining requests stay queued until the next
            // displayImage submits the task again.
            if (bitmap == null)
                break;
            ShowImageTask showTask = new ShowImageTask(
                    bitmap,
                    imageLoadingInfo.getImageView(),
                    imageLoadingInfo.getLoadListener());
            // Posting moves the view update onto the Handler's Looper thread.
            handler.post(showTask);
        }
    }

    /**
     * Downloads every time, overwriting the cache file, and then decodes from that file. On
     * failure it posts IO_ERROR, OUT_OF_MEMORY or UNKNOWN_ERROR and returns null.
     */
    private Bitmap loadBitmap(ImageDownloadParam param) {
        Bitmap bitmap = null;
        ImageLoadConfig config = param.config;
        ImageInfo imageLoadingInfo = param.imageLoadingInfo;
        File imageFile = config.getmCacheDisc().get(imageLoadingInfo.getUri());
        try {
            saveImageInDisc(imageFile, param);
            bitmap = generateBitmap(imageFile.toURI(), param);
            // A null bitmap means the file could not be decoded, or that an IOException was logged
            // and swallowed inside generateBitmap.
            if (bitmap == null)
                notifyFaildisplay(FailDisplayReason.IO_ERROR, param);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            notifyFaildisplay(FailDisplayReason.IO_ERROR, param);

            // The partly written file is removed so that no truncated data stays in the cache
            // directory.
            if (imageFile.exists()) {
                imageFile.delete();
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage(), e);
            notifyFaildisplay(FailDisplayReason.OUT_OF_MEMORY, param);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            notifyFaildisplay(FailDisplayReason.UNKNOWN_ERROR, param);
        }
        return bitmap;
    }

    /**
     * An IOException is logged and yields null. An OutOfMemoryError is rethrown after asking the
     * VM to collect garbage, so that loadBitmap reports OUT_OF_MEMORY.
     */
    private Bitmap generateBitmap(URI imageUri, ImageDownloadParam param) {
        Bitmap bitmap = null;
        ImageLoadConfig config = param.config;
        ImageInfo imageLoadingInfo = param.imageLoadingInfo;
        // The downloader is given the cache file's file: URI, not the original URL.
        BitmapGenerate generate = new BitmapGenerate(imageUri,
                config.getmImageDownLoad());
        try {
            bitmap = generate.generateBitmap(imageLoadingInfo);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage(), e);
            System.gc();
            throw e;
        }
        return bitmap;
    }

    private void saveImageInDisc(File targetFile, ImageDownloadParam param)
            throws IOException, URISyntaxException {
        ImageLoadConfig config = param.config;
        ImageInfo imageLoadingInfo = param.imageLoadingInfo;
        // The stream is opened before the URL is marked, so a failed open neither marks the URL
        // nor creates the target file.
        InputStream is = config.getmImageDownLoad().getStream(
                new URI(imageLoadingInfo.getUri()));
        try {
            downloadingURL.add(param.imageLoadingInfo.getUri());
            // FileOutputStream truncates any existing cache file of the same name.
            FileOutputStream fos = new FileOutputStream(targetFile);
            OutputStream os = new BufferedOutputStream(fos);
            try {
                StorageOperation.copyStream(is, os);
            } finally {
                // Closing the buffered stream flushes it and also closes fos, so the second close
                // has no further effect.
                os.close();
                fos.close();
            }
        } finally {
            downloadingURL.remove(param.imageLoadingInfo.getUri());
            is.close();
        }
    }

    private void notifyFaildisplay(final FailDisplayReason reason, final ImageDownloadParam param) {
        // Posted so that the listener runs on the Handler's thread, the same thread the success
        // path uses.
        param.handler.post(new Runnable() {
            @Override
            public void run() {
                param.imageLoadingInfo.getLoadListener().onLoadingFailed(
                        reason);
            }
        });
    }
}
