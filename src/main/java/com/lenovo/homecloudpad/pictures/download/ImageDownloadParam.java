/*
 * Bundles one display request: the configuration to load with, the target view details, and the
 * Handler that results are posted to.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.os.Handler;

public class ImageDownloadParam {
    public ImageLoadConfig config;
    public ImageInfo imageLoadingInfo;
    public Handler handler;

    public ImageDownloadParam(ImageLoadConfig config, ImageInfo imageLoadingInfo, Handler handler) {
        this.config = config;
        this.imageLoadingInfo = imageLoadingInfo;
        this.handler = handler;
    }
}
