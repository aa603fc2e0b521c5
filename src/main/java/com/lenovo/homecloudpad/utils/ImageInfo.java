/*
 * Holds one image's source path, laid-out size, alignment code and top-left position on its page;
 * BookInfo fills it in while paginating and stores it in a PageInfo.
 */
package com.lenovo.homecloudpad.utils;

public class ImageInfo {
    private String mPath = null;
    private float mWidth = 0;
    private float mHeight = 0;
    /**
     * A code from BookInfo's ALIGN constants; 0 until set.
     */
    private byte mStyle = 0;
    /**
     * The top-left corner, in the same units as TextPaint measurements, with y counted from the
     * page top.
     */
    private float mXPos = 0;
    private float mYPos = 0;

    // constructor
    public ImageInfo(String path) {
        mPath = path;
    }

    public ImageInfo(String path, float w, float h, byte style) {
        mPath = path;
        mWidth = w;
        mHeight = h;
        mStyle = style;
    }

    public void setPos(float xpos, float ypos) {
        mXPos = xpos;
        mYPos = ypos;
    }

    public float getYPos() {
        return mYPos;
    }

    public float getXPos() {
        return mXPos;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String pathurl) {
        this.mPath = pathurl;
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setStyle(byte style) {
        mStyle = style;
    }

    public byte getStyle() {
        return mStyle;
    }
}
