/*
 * Callbacks for one display request. Start runs on the calling thread; failure and completion are
 * posted through the request's Handler.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.graphics.Bitmap;

public abstract interface ImageLoadingListener {
    public abstract void onLoadingStart();

    public abstract void onLoadingFailed(FailDisplayReason reason);

    public abstract void onLoadingComplete(Bitmap loadedImage);

    public abstract void onLoadingCancelled();
}
