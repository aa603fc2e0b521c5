/*
 * Runs on the Handler's thread to put a decoded bitmap into its ImageView and then report
 * completion to the listener with the same bitmap.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ShowImageTask implements Runnable {
    private Bitmap mBitmap;
    private ImageView mImageView;
    private ImageLoadingListener mListener;
    /**
     * LoadDisplayTask builds a new instance for each result and posts it once, so on that path run
     * takes the first branch.
     */
    private Bitmap mLastbitmap = null;

    public ShowImageTask(Bitmap bitmap, ImageView imageView, ImageLoadingListener listener) {
        this.mBitmap = bitmap;
        this.mImageView = imageView;
        this.mListener = listener;
    }

    @Override
    public void run() {
        if (mLastbitmap == null) {
            mLastbitmap = mBitmap;
        } else {
            if (false == mLastbitmap.isRecycled()) {
                mLastbitmap.recycle();
            }
            mLastbitmap = mBitmap;
        }
        this.mImageView.setImageBitmap(this.mBitmap);
        // The listener is called only after the view already shows the bitmap.
        this.mListener.onLoadingComplete(this.mBitmap);
    }
}
