/*
 * Hosts a two-page swipeable video browser: page 0 lists all videos and page 1 lists albums, with
 * two tab labels that both follow and drive the pager. onCreate builds the shared image fetcher
 * first, then the pages (each receives that fetcher), then the tabs, guide overlay and pager, so
 * initData must run before initView. mCurrentTab records the active page, and pause, resume, stop
 * and activity results go only to that page, while onDestroy tears down every page. A guide
 * overlay appears once, after the all-videos page reports it has finished processing, and a saved
 * preference flag keeps it from appearing again.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.mediaData.WSClientDataConstant;
import com.lenovo.homecloudpad.pictures.uitls.ImageCache;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.view.Page;
import com.lenovo.homecloudpad.view.PageProccesFinish;
import com.lenovo.homecloudpad.view.VideoAlbumPage;
import com.lenovo.homecloudpad.view.VideoAllPage;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.WellKnownBookmark;

import java.util.ArrayList;
import java.util.List;

public class VideoTabActivity extends ScreenManager {

    /**
     * 视频所在页面，Page0为所有视频，Page1为专辑
     */
    private ViewPager mPager;
    /**
     * Tab上展示的控件
     */
    private TextView mAll, mAlbum;
    /**
     * Page所有列表
     */
    private List<Page> mPageList;

    private ImageFetcher mImageFetcher;
    /**
     * 引导画面上控件
     */
    private ImageView mGuideBg, mGuideArrow;
    private RelativeLayout mGuideImage;
    private TextView mGuideText;
    /**
     * 取得传递过来的Bookmark
     */
    private String mBookmark = null;

    /**
     * Index into mPageList of the page on screen. It starts at 0 and only onPageSelected changes
     * it, so it stays within the two entries built in initViewPager.
     */
    private int mCurrentTab = 0;

    private String TAG = "VideoTabActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_video);
        initTitleBar("", R.drawable.back_button_selector, 0);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        // The size check keeps the index in range. Only the visible page is resumed; the hidden
        // page gets no lifecycle call here.
        if (mPageList.size() > mCurrentTab) {
            mPageList.get(mCurrentTab).onResume();
        }
        // Turns off the early-exit flag that onPause sets, so image loading works again after the
        // activity returns.
        mImageFetcher.setExitTasksEarly(false);
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (mPageList.size() > mCurrentTab) {
            mPageList.get(mCurrentTab).onStop();
        }
        // Drops the fetcher's cached images once the activity is no longer visible; the cache is
        // closed only in onDestroy.
        mImageFetcher.clearCache();
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (mPageList.size() > mCurrentTab) {
            mPageList.get(mCurrentTab).onPause();
        }
        // These run in order: work is unpaused so queued tasks are not left stuck, running tasks
        // are told to exit early, then the cache is flushed before the activity pauses.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    /**
     * 初始化信息
     */
    private void initData() {
        mCurrentTab = 0;
        mBookmark = getIntent().getStringExtra("bookmark");
        Log.d(TAG, "initData() bookmark = " + mBookmark);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getApplicationContext(), "image");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app
        // The fetcher uses the application context and must exist before initViewPager passes it
        // to both pages.
        mImageFetcher = new ImageFetcher(getApplicationContext() , 120);
        mImageFetcher.setLoadingImage(R.drawable.video_default);
        mImageFetcher.addImageCache(cacheParams);
    }

    private void initView() {
        // The pages are built first because the adapter created below wraps mPageList. The tab and
        // guide views are looked up before the listener is attached, because the listener and
        // guide callback use them.
        initViewPager();
        initTabView();
        initGuide();
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mPager.setOnPageChangeListener(new HomeOnPageChangeListener());
        HomePagerAdapter adapter = new HomePagerAdapter(mPageList);
        mPager.setAdapter(adapter);
        // Starting on mCurrentTab (0) matches initTabView, where the "all" tab starts selected.
        mPager.setCurrentItem(mCurrentTab);
    }

    private void initGuide() {
        mGuideBg = (ImageView) findViewById(R.id.guide);
        mGuideImage = (RelativeLayout) findViewById(R.id.guide_play_to_button);
        mGuideArrow = (ImageView) findViewById(R.id.guide_play_to_arrow);
        mGuideText = (TextView) findViewById(R.id.guide_text);
        mGuideText.setText(getResources().getString(R.string.guide_media_play_to_button) + "\n"
                + getResources().getString(R.string.guide_media_play_to_detail));
        mGuideBg.setOnClickListener(this);
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mGuideImage.getLayoutParams();
        // Integer division sets the overlay position from the screen size. For example, a height
        // of 800 and a width of 1280 give a top margin of 266 and a left margin of 160.
        para.topMargin = HomeCloudPreferences.getScreenHeight() / 3;
        para.leftMargin = HomeCloudPreferences.getScreenWidth() / 8;
    }

    /**
     * Sets all four guide views to the same visibility so they show and hide together.
     */
    private void setGuideVisible(int visible) {
        mGuideBg.setVisibility(visible);
        mGuideImage.setVisibility(visible);
        mGuideText.setVisibility(visible);
        mGuideArrow.setVisibility(visible);

    }

    private void initTabView() {
        mAll = (TextView) findViewById(R.id.tab_all);
        mAlbum = (TextView) findViewById(R.id.tab_album);
        mAll.setOnClickListener(this);
        mAlbum.setOnClickListener(this);
        // Only the "all" tab starts highlighted, to match page 0 as the first page.
        mAll.setSelected(true);
    }

    /**
     * 初始化视频页面
     */
    private void initViewPager() {
        mPageList = new ArrayList<Page>();
        // When isNetRequest is true, the pages get bookmarks built from WSClientDataConstant IDs;
        // otherwise they get the library's well-known video bookmarks. In both cases the list
        // order is [all videos, albums], and the tab clicks and onPageSelected rely on that order.
        boolean isNet = HomeCloudData.isNetRequest(getApplicationContext());
        if (isNet) {
            mPageList.add(new VideoAllPage(this, Bookmark.toBookmark(WSClientDataConstant.ID_VIDEO_ALL), mPlayControl,
                    mImageFetcher, new PageProccesFinish() {
                        @Override
                        public void onPageProccesFinish(String tag) {
                            // The guide shows at most once: its flag is cleared and saved right
                            // after it is displayed.
                            if (HomeCloudPreferences.isGuideVisible("guide_video_all")) {
                                setGuideVisible(View.VISIBLE);
                                HomeCloudPreferences.setGuideVisible("guide_video_all", false);
                                HomeCloudPreferences.save();
                            }
                        }
                    }));
            // The album page takes the fetcher before the play control, the reverse of the
            // all-videos page's argument order.
            mPageList.add(new VideoAlbumPage(this, Bookmark.toBookmark(WSClientDataConstant.ID_VIDEO_ALBUMS),
                    mImageFetcher, mPlayControl));
        } else {
            mPageList.add(new VideoAllPage(this, WellKnownBookmark.VIDEO_ALL, mPlayControl, mImageFetcher,
                    new PageProccesFinish() {
                        @Override
                        public void onPageProccesFinish(String tag) {
                            // Same one-time guide logic as the networked branch.
                            if (HomeCloudPreferences.isGuideVisible("guide_video_all")) {
                                setGuideVisible(View.VISIBLE);
                                HomeCloudPreferences.setGuideVisible("guide_video_all", false);
                                HomeCloudPreferences.save();
                            }
                        }
                    }));
            mPageList.add(new VideoAlbumPage(this, WellKnownBookmark.VIDEO_ALBUMS, mImageFetcher, mPlayControl));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            // The title-bar back button closes an open sliding drawer first and finishes the
            // activity only when no drawer is open, the same as onBackPressed.
            if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
                mSlidingDrawer.animateClose();
            } else {
                finish();
            }
            break;

        case R.id.tab_all:
            // A tab click only moves the pager. The tab highlight and the page stop/resume happen
            // in onPageSelected.
            mPager.setCurrentItem(0);
            break;
        case R.id.tab_album:
            mPager.setCurrentItem(1);
            break;
        case R.id.guide:
        case R.id.guide_play_to_button:
        case R.id.guide_text:
            // Tapping the guide hides all of its parts at once.
            setGuideVisible(View.GONE);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unlike the other lifecycle callbacks, destroy reaches every page, not just the visible
        // one, and the shared image cache is closed after them.
        for (Page page : mPageList) {
            page.onDestroy();
        }
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateClose();
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

        case 1:
            // A result for request code 1 goes to the page visible now; a result that is not
            // RESULT_OK is only logged.
            if (RESULT_OK == resultCode) {
                mPageList.get(mCurrentTab).onActivityResult(requestCode, resultCode, data);
            } else {
                Log.e(TAG, "get default rendener mark error!!!");
            }
            break;
        default:
            break;
        }
    }

    /**
     * 右滑动左滑动监听，修改颜色和设置当前页
     * 
     */
    public class HomeOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The outgoing page is stopped while mCurrentTab still holds its old index, so this
            // must come before the assignment. For example, swiping from 0 to 1 stops page 0, sets
            // mCurrentTab to 1, resumes page 1 and highlights the album tab.
            mPageList.get(mCurrentTab).onStop();
            mCurrentTab = arg0;
            switch (arg0) {
            case 0:
                mPageList.get(0).onResume();
                mAll.setSelected(true);
                mAlbum.setSelected(false);
                break;
            case 1:
                mPageList.get(1).onResume();
                mAlbum.setSelected(true);
                mAll.setSelected(false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 适配器
     * 
     */
    public class HomePagerAdapter extends PagerAdapter {
        /**
         * This is the same list object as mPageList. Each Page is itself the view placed in the
         * pager.
         */
        public List<Page> mListViews;

        /**
         * 得到View列表
         * 
         * @param mListViews
         */
        public HomePagerAdapter(List<Page> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * 销毁一个view
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        /**
         * 获取页数
         */
        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * 初始化View的时候添加 并返回VIEW
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            // Returns the Page itself as the item key, which is why isViewFromObject can compare
            // by identity.
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }
}
