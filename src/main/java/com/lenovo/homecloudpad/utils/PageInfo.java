/*
 * Holds one laid-out page: its text with room reserved for images, its number, the offset in the
 * source text where it starts, and the images placed on it.
 */
package com.lenovo.homecloudpad.utils;

import java.util.ArrayList;

public class PageInfo {
    private String mContent = null;
    private int mPageNum = 0; // record the page number
    private int mSrcOffset = 0; // just for save the progress
    /**
     * Stays null for a page with no images.
     */
    private ArrayList<ImageInfo> mImageList = null;

    public PageInfo(String content, int num, int Offset) {
        mContent = content;
        this.mSrcOffset = Offset;
        this.mPageNum = num;
    }

    public String getContent() {
        return mContent;
    }

    public int getOffset() {
        return this.mSrcOffset;
    }

    public int getPageNo() {
        return this.mPageNum;
    }

    public ArrayList<ImageInfo> getImageList() {
        return mImageList;
    }

    public void setImageList(ArrayList<ImageInfo> list) {
        this.mImageList = list;
    }

}
