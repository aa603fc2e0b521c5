/*
 * Hosts three music pages in a ViewPager with matching tab labels: all songs, artists and albums,
 * at pager indexes 0, 1 and 2. Tab clicks move the pager, and HomeOnPageChangeListener stops the
 * page being left, resumes the new one and updates the highlighted tab. mCurrentTab tracks the
 * visible index for onResume and onActivityResult. While started, the activity is bound to the
 * music service, whose interface getService exposes. Play-state and metadata broadcasts feed each
 * page its own field and show or hide the title bar's right button, which opens MusicPlayActivity;
 * the left button finishes.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.WSClientDataConstant;
import com.lenovo.homecloudpad.view.MusicAlbumPage;
import com.lenovo.homecloudpad.view.MusicAllPage;
import com.lenovo.homecloudpad.view.MusicArtistPage;
import com.lenovo.homecloudpad.view.Page;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.WellKnownBookmark;

import java.util.ArrayList;
import java.util.List;

public class MusicTabActivity extends ScreenManager implements ServiceConnection{
    private final String TAG = "MusicTabActivity";
    private List<Page> mPageList;
    
    private ViewPager mPager;
    private String mBookmark;
    private TextView mSong, mAlbum, mArtist;
    /**
     * Index of the visible page in mPageList, kept in step with the pager by onPageSelected.
     */
    private int mCurrentTab = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        // The title bar comes from the ScreenManager base; updatePlayInfo later shows or hides its
        // right button and separator.
        initTitleBar("", R.drawable.back_button_selector, 0);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        // Checks that the index is inside the page list before resuming the visible page.
        if(mPageList.size() > mCurrentTab){
            mPageList.get(mCurrentTab).onResume();
        }
        
        super.onResume();
    }

    private MusicUtils.ServiceToken mToken;

    @Override
    protected void onStart() {
        // The binding and the receiver registered here are undone in onStop, so broadcasts reach
        // the pages only between onStart and onStop.
        mToken = MusicUtils.bindToService(this, this);

        // Register for Service status updates
        IntentFilter f = new IntentFilter();
        f.addAction("homecloud.music.playstatechanged");
        f.addAction("homecloud.music.metachanged");
        registerReceiver(mStatusListener, new IntentFilter(f));
        super.onStart();
    }

    private void initData() {
        Intent intent = getIntent();
        mCurrentTab = 0;
        // Read as a plain string extra and logged; the pages get their bookmarks from
        // initViewPager instead.
        mBookmark = intent.getStringExtra("bookmark");
        Log.d(TAG, "initData() bookmark = " + mBookmark);
    }

    private void initView() {
        // Order matters: the pages must exist before the adapter wraps mPageList, and the tab
        // views must be found before mSong is highlighted.
        initViewPager();
        initTabView();
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mPager.setOnPageChangeListener(new HomeOnPageChangeListener());
        HomePagerAdapter mHomePagerAdapter = new HomePagerAdapter(mPageList);
        mPager.setAdapter(mHomePagerAdapter);
        // Highlighted directly because the pager starts on tab 0.
        mSong.setSelected(true);
        mPager.setCurrentItem(mCurrentTab);
        
    }

    private void initTabView() {
        mSong = (TextView) findViewById(R.id.tab_song);
        mAlbum = (TextView) findViewById(R.id.tab_album);
        mArtist = (TextView) findViewById(R.id.tab_artist);
        
        // The activity itself is the click listener, so the tab views share the onClick switch
        // with the title bar buttons.
        mSong.setOnClickListener(this);
        mAlbum.setOnClickListener(this);
        mArtist.setOnClickListener(this);
    }
    
    /**
     * Page order is fixed: updatePlayInfo casts by index, and onClick and onPageSelected map tabs
     * to 0 song, 1 artist, 2 album. When isNet is true, the bookmarks are built from
     * WSClientDataConstant ids; otherwise the WellKnownBookmark constants are used.
     */
    private void initViewPager() {
        mPageList = new ArrayList<Page>();
        boolean isNet = HomeCloudData.isNetRequest(getApplicationContext());
        if (isNet) {
            mPageList.add(new MusicAllPage(this, Bookmark.toBookmark(WSClientDataConstant.ID_MUSIC_ALL), mPlayControl));
            mPageList.add(new MusicArtistPage(this, Bookmark.toBookmark(WSClientDataConstant.ID_MUSIC_ARTISTS), mPlayControl));
            mPageList.add(new MusicAlbumPage(this, Bookmark.toBookmark(WSClientDataConstant.ID_MUSIC_ALBUMS), mPlayControl));
        } else {
            mPageList.add(new MusicAllPage(this, WellKnownBookmark.MUSIC_ALL, mPlayControl));
            mPageList.add(new MusicArtistPage(this, WellKnownBookmark.MUSIC_ARTISTS, mPlayControl));
            mPageList.add(new MusicAlbumPage(this, WellKnownBookmark.MUSIC_ALBUMS, mPlayControl));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.tab_song :
            // Only moves the pager; stopping, resuming and highlighting happen in onPageSelected.
            mPager.setCurrentItem(0);
            break;
        case R.id.tab_artist : 
            mPager.setCurrentItem(1);
            break;
        case R.id.tab_album : 
            mPager.setCurrentItem(2);
            break;
        case R.id.right_button :
            intent = new Intent(this, MusicPlayActivity.class);
            // With CLEAR_TOP, if MusicPlayActivity is already in the task, the activities above it
            // are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        case R.id.left_button :
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer; only a back press with the drawer closed
        // finishes the activity.
        if (mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateClose();
        }else{
            finish();
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService(mToken);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // Every page gets onDestroy, not just the visible one.
        for (int i = 0; i < mPageList.size(); i++) {
            mPageList.get(i).onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Null until onServiceConnected delivers the binder, so callers of getService must allow for
     * null.
     */
    private IMusicPlaybackService mService = null;
    public IMusicPlaybackService getService() {
        return mService;
    }
    
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service) {
        mService = IMusicPlaybackService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals("homecloud.music.metachanged")) {
                updatePlayInfo(intent);
            } else if (action.equals("homecloud.music.playstatechanged")) {
                updatePlayInfo(intent);
            }
        }
    };
    
    /**
     * Each page receives its own extra: path for songs, artist for artists, album for albums; any
     * of them may be null if absent.
     */
    private void updatePlayInfo(Intent intent) {
        String path = intent.getStringExtra("path");
        String artist = intent.getStringExtra("artist");
        String album = intent.getStringExtra("album");
        ((MusicAllPage) mPageList.get(0)).updatePlayInfo(path);
        ((MusicArtistPage) mPageList.get(1)).updatePlayInfo(artist);
        ((MusicAlbumPage) mPageList.get(2)).updatePlayInfo(album);
        
        // A non-null path shows the right button, which opens MusicPlayActivity, and its
        // separator. Otherwise both become INVISIBLE and keep their layout space.
        if(path != null){
            mRightButton.setVisibility(View.VISIBLE);
            mRightSeparator.setVisibility(View.VISIBLE);
            mRightButton.setBackgroundResource((R.drawable.music_play_info_button_selector));
        }else{
            mRightButton.setVisibility(View.INVISIBLE);
            mRightSeparator.setVisibility(View.INVISIBLE);
        }
    }
      /********************************************************************/
     /**********View pager onPageListener and Adapter*********************/
    /********************************************************************/
    public class HomeOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
            
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            
        }

        @Override
        public void onPageSelected(int arg0) {
            // Stops the page being left before mCurrentTab changes, while it still holds the old
            // index. Moving from 0 to 2: page 0 stops, mCurrentTab becomes 2, page 2 resumes and
            // the album tab is highlighted.
            mPageList.get(mCurrentTab).onStop();
            mCurrentTab = arg0;
            switch (arg0) {
            case 0 :
                mPageList.get(0).onResume();
                mSong.setSelected(true);
                mAlbum.setSelected(false);
                mArtist.setSelected(false);
                break;
            case 1 :
                mPageList.get(1).onResume();
                mArtist.setSelected(true);
                mAlbum.setSelected(false);
                mSong.setSelected(false);
                break;
            case 2 :
                mPageList.get(2).onResume();
                mAlbum.setSelected(true);
                mSong.setSelected(false);
                mArtist.setSelected(false);
                break;
            }

        }

    }
    
    /**
     * Serves the prebuilt Page views directly; the adapter creates no pages, it only adds them to
     * and removes them from the pager.
     */
    public class HomePagerAdapter extends PagerAdapter {

        public List<Page> mListViews;

        public HomePagerAdapter(List<Page> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the page at that position from the pager; the Page object stays in the list for
         * reuse.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the page at child index 0 and returns the Page itself as the item key, which is why
         * isViewFromObject is an identity check.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returns null, so the adapter saves no state of its own.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }
    
    @Override   
     protected void onActivityResult(int requestCode, int resultCode, final Intent data){   
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Only a RESULT_OK for request code 1 is passed on, and only to the visible page.
            case 1:{
                if(RESULT_OK == resultCode){
                    mPageList.get(mCurrentTab).onActivityResult(requestCode, resultCode, data);
                }else{
                    Log.e(TAG, "get default rendener mark error!!!");
                }
            }
            break;
            default:
            break;
        }
     }
}
