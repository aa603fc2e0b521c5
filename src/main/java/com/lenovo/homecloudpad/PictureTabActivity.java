/*
 * Hosts a three-page picture browser: a ViewPager holding Page views that share one ImageFetcher,
 * with three tab labels kept in step with the pager. Tab clicks move the pager. Each page change
 * stops the page being left, resumes the new one and moves the highlight. The activity lifecycle
 * is passed on to the fetcher and to the current page or all pages. onCreate must run initData,
 * then initView, and inside initView the fetcher is built before the pages that receive it.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.WSClientDataConstant;
import com.lenovo.homecloudpad.pictures.uitls.ImageCache;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.view.Page;
import com.lenovo.homecloudpad.view.PictureAlbumPage;
import com.lenovo.homecloudpad.view.PictureAllPage;
import com.lenovo.homecloudpad.view.PictureTimeAlbumPage;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.WellKnownBookmark;

import java.util.ArrayList;
import java.util.List;

public class PictureTabActivity extends ScreenManager {

    /**
     * Index of the page currently shown. onResume, onPageSelected and onActivityResult all use it
     * to reach that page in mPageList.
     */
    private int mCurrentTab = 0;
    private String TAG = "PictureTabActivity";
    /**
     * A single fetcher shared by every page. It must exist before initViewPager runs, since each
     * page is handed it at construction.
     */
    private ImageFetcher mImageFetcher;
    private ViewPager mPager;// ViewPager
    /**
     * Holds three entries, with positions 0, 1 and 2 matching the all, photo and time tabs. The
     * adapter wraps this same list.
     */
    private List<Page> mPageList;

    private TextView mAll;
    private TextView mPhoto;
    private TextView mTime;

    private String mBookmark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_picture);
        initTitleBar("", R.drawable.back_button_selector, 0);
        initData();
        initView();
    }

    @Override
    public void onResume() {
        // Only the current page is resumed here; the other pages are resumed when they are
        // selected.
        if (mPageList.size() > mCurrentTab)
            mPageList.get(mCurrentTab).onResume();
        super.onResume();
        // Clears the early-exit flag that onPause sets, so image tasks can run again.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work is unpaused, early exit is switched on and the cache is flushed, the reverse of
        // what onResume sets.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is cleared on each stop. It is only closed in onDestroy.
        mImageFetcher.clearCache();
    }

    @Override
    public void onDestroy() {
        // Pages are destroyed before the cache is closed, so no page still holds an open fetcher
        // when closeCache runs.
        for (Page page : mPageList) {
            page.onDestroy();
        }
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    private void initData() {
        mCurrentTab = 0;
        // Null when the launching intent has no "bookmark" extra; the value is only logged here.
        mBookmark = getIntent().getStringExtra("bookmark");
        Log.d(TAG, "initData() bookmark = " + mBookmark);
    }

    private void initView() {
        /* 设置加载图片 */
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                getApplicationContext(), "image");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
        // of app memory

        /* 设置默认图片 */
        mImageFetcher = new ImageFetcher(getApplicationContext(), 160);
        mImageFetcher.setLoadingImage(R.drawable.picture_default);
        mImageFetcher.addImageCache(cacheParams);
        initViewPager();
        initTabView();
        // The tab views are found before the pager is wired, because the listener set next reads
        // mAll, mPhoto and mTime.
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mPager.setOnPageChangeListener(new HomeOnPageChangeListener());

        HomePagerAdapter adapter = new HomePagerAdapter(mPageList);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(mCurrentTab);
        
        // The first tab is highlighted directly to match the initial page 0.
        mAll.setSelected(true);
    }

    private void initTabView() {

        mAll = (TextView) findViewById(R.id.tab_all);
        mPhoto = (TextView) findViewById(R.id.tab_photo);
        mTime = (TextView) findViewById(R.id.tab_time);
        mAll.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mTime.setOnClickListener(this);

    }

    /**
     * 初始化ViewPager控件...
     */
    private void initViewPager() {
        mPageList = new ArrayList<Page>();

        // The choice only changes where the three bookmarks come from: IDs from
        // WSClientDataConstant when true, or built-in bookmarks otherwise. Both branches add pages
        // in the same order.
        boolean isNet = HomeCloudData.isNetRequest(getApplicationContext());
        if (isNet) {
            mPageList.add(new PictureAllPage(this, Bookmark
                    .toBookmark(WSClientDataConstant.ID_PICTURES_ALL),
                    mImageFetcher));
            mPageList.add(new PictureAlbumPage(this, Bookmark
                    .toBookmark(WSClientDataConstant.ID_PICTURES_ALBUMS),
                    mImageFetcher, mPlayControl));
            mPageList.add(new PictureTimeAlbumPage(this, Bookmark
                    .toBookmark(WSClientDataConstant.ID_PICTURES_DATE),
                    mImageFetcher, mPlayControl));
        } else {
            mPageList.add(new PictureAllPage(this, WellKnownBookmark.PICTURES_ALL, mImageFetcher));
            mPageList.add(new PictureAlbumPage(this, WellKnownBookmark.PICTURES_ALBUMS,
                    mImageFetcher, mPlayControl));
            mPageList.add(new PictureTimeAlbumPage(this, WellKnownBookmark.PICTURES_DATE,
                    mImageFetcher, mPlayControl));
        }
    }

    @Override
    public void onClick(View v) {
        // Pager positions are hard-coded here and must match the order in which initViewPager adds
        // the pages.
        switch (v.getId()) {
            case R.id.tab_all: // 全部
                mPager.setCurrentItem(0);
                break;
            case R.id.tab_photo: // 照片
                mPager.setCurrentItem(1);
                break;
            case R.id.tab_time: // 时间
                mPager.setCurrentItem(2);
                break;
            case R.id.left_button:
                this.finish();
                break;
            default:
                break;
        }
    }

    public class HomeOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {// 改变页面样式
            // Stops the page being left before mCurrentTab is updated, so only one page is active
            // at a time. For example, a swipe from 0 to 2 calls onStop on page 0, sets mCurrentTab
            // to 2, then resumes page 2.
            mPageList.get(mCurrentTab).onStop();
            mCurrentTab = arg0;

            switch (arg0) {
                case 0:
                    mPageList.get(0).onResume();
                    mAll.setSelected(true);
                    mPhoto.setSelected(false);
                    mTime.setSelected(false);
                    break;
                case 1:
                    mPageList.get(1).onResume();
                    mPhoto.setSelected(true);
                    mAll.setSelected(false);
                    mTime.setSelected(false);
                    break;
                case 2:
                    mPageList.get(2).onResume();
                    mTime.setSelected(true);
                    mPhoto.setSelected(false);
                    mAll.setSelected(false);
                    break;

                default:
                    break;
            }
        }

    }

    public class HomePagerAdapter extends PagerAdapter {

        public List<Page> mListViews;

        public HomePagerAdapter(List<Page> mListViews) {
            this.mListViews = mListViews;// 构造方法
        }

        /**
         * Each Page is both the view and the key for its position, so the view is removed by
         * looking it up again.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));// 删除页卡
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0); // 添加页卡
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so positions are rebuilt from mPageList each time.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the sliding drawer when it is open and only finishes the activity when it is
        // already closed.
        if (mSlidingDrawer.isOpened())
            mSlidingDrawer.animateClose();
        else
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    // A result for request 1 goes only to the visible page, and only on RESULT_OK.
                    // Any other request code is ignored.
                    mPageList.get(mCurrentTab).onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.e(TAG, "get default rendener mark error!!!");
                }
                break;
            default:
                break;
        }

    }
}
