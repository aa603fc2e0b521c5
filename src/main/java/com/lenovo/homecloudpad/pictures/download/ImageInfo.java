package com.lenovo.homecloudpad.pictures.download;

import android.widget.ImageView;

/**
 * One image request: its URI, the view it goes into, the size it is decoded toward and the
 * listener told of the result.
 */
public class ImageInfo {
    private int width;
    private int height;
    private ImageView imageView;
    private String uri;
    private ImageLoadingListener loadListener;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public ImageLoadingListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(ImageLoadingListener loadListener) {
        this.loadListener = loadListener;
    }
}
