/*
 * Shows one album's videos by adding a VideoAllPage below the custom title bar; the album name and
 * bookmark come from intent extras. The activity creates the ImageFetcher and its cache, hands
 * both to the page, and forwards each lifecycle callback to the page and then to the fetcher. A
 * result for request 1 plays the returned media on the returned renderer through mPlayControl.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.lenovo.homecloudpad.pictures.uitls.ImageCache;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.view.VideoAllPage;
import com.pv.twonky.mediacontrol.Bookmark;

public class VideoListActivity extends ScreenManager {

    private static final String TAG = "VideoListActivity";
    private Context mContext;
    private Bookmark mBookmark;
    private ImageFetcher mImageFetcher;
    public static final String ALBUM_NAME = "albumName";
    private String mTitleName = null;
    private VideoAllPage videolistV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        mContext = this;
        // initData must run first, because initView reads mTitleName and mBookmark.
        initData();
        initView();

    }

    @Override
    protected void onResume() {
        if (videolistV != null) {
            videolistV.onResume();
        }
        // Undoes the early-exit flag set in onPause, so image loading resumes.
        mImageFetcher.setExitTasksEarly(false);

        super.onResume();
    }

    @Override
    protected void onStop() {
        if (videolistV != null) {
            videolistV.onStop();
        }

        // Stopping clears the cache; onDestroy later closes it.
        mImageFetcher.clearCache();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (videolistV != null) {
            videolistV.onDestroy();
        }

        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (videolistV != null) {
            videolistV.onPause();
        }
        // Work is unpaused and told to exit early, and the cache is flushed before the activity
        // leaves the foreground.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1:
            if (RESULT_OK == resultCode) {
                // The chosen media and renderer marks come back as "mediamark" and "bookmark"
                // extras.
                String mediaMark = data.getStringExtra("mediamark");
                String rendenerMark = data.getStringExtra("bookmark");
                mPlayControl.playTo(rendenerMark, mediaMark, mContext, 2);
            } else
                Log.e(TAG, "get default rendener mark error!!!");
            break;

        default:
            break;
        }
    }

    private void initData() {

        mTitleName = getIntent().getStringExtra(ALBUM_NAME);
        // getExtras() is used without a null check, so the activity must be started with extras
        // that include "bookmark".
        mBookmark = (Bookmark) getIntent().getExtras().getSerializable("bookmark");

    }

    private void initView() {

        initTitleBar(mTitleName, R.drawable.back_button_selector, 0);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getApplicationContext(), "image");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
        mImageFetcher = new ImageFetcher(getApplicationContext(), 120);
        mImageFetcher.setLoadingImage(R.drawable.video_default);
        mImageFetcher.addImageCache(cacheParams);

        videolistV = new VideoAllPage(mContext, mBookmark, mPlayControl, mImageFetcher);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The page is placed below the title area and added at index 1 of the root view.
        lp.addRule(RelativeLayout.BELOW, R.id.title_area);
        videolistV.setLayoutParams(lp);
        ((RelativeLayout) getRootView(this)).addView(videolistV, 1, lp);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The title bar's left button closes the activity.
        case R.id.left_button:
            finish();
            break;

        }

    }
}
