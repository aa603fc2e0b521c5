/*
 * Shows all the pictures of one album under a title bar. initData sets up an ImageFetcher with a
 * cache limited to a quarter of memory, and reads the album title and a serialized Bookmark from
 * the intent. initView passes the fetcher and bookmark into a PictureAllPage placed below the
 * title area. The lifecycle methods drive the fetcher: resume lets tasks run again, pause makes
 * them exit early and flushes the cache, stop clears it and destroy closes it.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lenovo.homecloudpad.pictures.uitls.ImageCache;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.view.MediaLoading;
import com.lenovo.homecloudpad.view.PictureAllPage;
import com.pv.twonky.mediacontrol.Bookmark;

/**
 * @ClassName: PictureListActivity
 * @Function:picture list activity
 */
public class PictureListActivity extends ScreenManager
{
	private static final String TAG = "PictureListActivity";
	private Context mContext;
	private ImageFetcher mImageFetcher;
	private PictureAllPage mPage;
	public static final String ALBUM_NAME = "albumName";
	private String mTitleName;
	private MediaLoading mLoadLayout;
	private Bookmark mBookmark;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		mContext = this;
		initData();
		initView();
	}

	@Override
	protected void onResume()
	{
		// The page is resumed before the activity's own onResume.
		if (mPage != null)
			mPage.onResume();
		super.onResume();

		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unpauses work, tells tasks to exit early and flushes the cache; onResume turns early
		// exit off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mImageFetcher.clearCache();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mImageFetcher.closeCache();
		mPage.onDestroy();
	}

	private void initData()
	{
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getApplicationContext(), "image");
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(getApplicationContext(), 160);
		mImageFetcher.setLoadingImage(R.drawable.picture_default);
		mImageFetcher.addImageCache(cacheParams);

		mTitleName = getIntent().getStringExtra(ALBUM_NAME);
		// The intent must carry extras; getExtras returns null without them and this line would
		// then throw.
		mBookmark = (Bookmark) getIntent().getExtras().getSerializable("bookmark");
	}

	private void initView()
	{
		initTitleBar(mTitleName, R.drawable.back_button_selector, 0);
		mPage = new PictureAllPage(mContext,mBookmark, mImageFetcher);
		// Both -1 values are MATCH_PARENT, so the page fills the space under the title area.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1,-1);
		lp.addRule(RelativeLayout.BELOW, R.id.title_area);
		mPage.setLayoutParams(lp);
		((RelativeLayout) getRootView(this)).addView(mPage, 1, lp);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.left_button:
				finish();
				break;
			default:
				break;
		}
	}
}
