/*
 * Pages media into a grid the same way as the list page. The scroll listener calls refreshList
 * when the last cell is showing. mListener appends each result through setDataList, advances
 * mNextOrderId and TOTAL_PAGE, and updates the count text, empty image and loading view. The count
 * text comes from the subclass's getCountString rather than a fixed string. isLoading stops
 * overlapping requests and is cleared on every result or cancel.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public abstract class MediaPageGrid extends Page {

	private static final String TAG = "MediaPageGrid";

	protected BaseAdapter mAdapter;

	protected GridView mGridView;

	private ImageView mEmptyV;

	protected MediaLoading mLoadLayout;

	/**
	 * Offset for the next request, grown by each page's size; zero marks the first page.
	 */
	protected int mNextOrderId = 0;

	/**
	 * Total from the last successful result; paging stops when mNextOrderId reaches it.
	 */
	private int mMediaCount = 0;

	protected int TOTAL_PAGE = 0;

	private TextView mCountVew;

	protected String mRendenerMark, mMediaMark;

	protected Bookmark mBookmark;

	public MediaPageGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public MediaPageGrid(Context context, Bookmark bookmark) {
		super(context);
		mBookmark = bookmark;
		initData();
	}

	public MediaPageGrid(Context context) {
		super(context);
		initData();
	}

	private void initData() {
	};

	/**
	 * Makes the next result count as the first page; the known total is left unchanged.
	 */
	protected void clearPageData() {
		TOTAL_PAGE = 0;
		mNextOrderId = 0;
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mMediaMark = data.getStringExtra("mediamark");
		mRendenerMark = data.getStringExtra("bookmark");
	}

	@Override
	protected void initView() {
		super.initView();
		inflate(getContext(), R.layout.picture_grid, this);
		mGridView = (GridView) findViewById(R.id.picture_grid);
		mEmptyV = (ImageView) findViewById(R.id.picture_grid_empty);
		mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);
		mCountVew = (TextView) findViewById(R.id.music_count);
		// Forced visible here, whatever the layout sets.
		mCountVew.setVisibility(View.VISIBLE);
		mGridView.setOnScrollListener(mOnScrollListener);
	}

	abstract void refreshList();

	OnScrollListener mOnScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibleItem = view.getFirstVisiblePosition();
			int visibleItemCount = view.getChildCount();
			boolean loadMore = (scrollState == OnScrollListener.SCROLL_STATE_IDLE || (firstVisibleItem
					+ visibleItemCount >= mAdapter.getCount()));
			boolean isNetRequest = HomeCloudData.isNetRequest(getContext());
			// All five must hold: scrolling stopped or the end reached, the last cell visible,
			// items left to fetch, no network request flagged, and no load in flight.
			if (loadMore && view.getLastVisiblePosition() == (view.getCount() - 1) && (mNextOrderId < mMediaCount)
					&& !isNetRequest && !isLoading) {
				// Set before refreshList so that a second idle event cannot start a duplicate
				// load.
				isLoading = true;
				refreshList();
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

	};

	public boolean isLoading = false;

	MediaDataCallback mListener = new MediaDataCallback() {

		@Override
		public void onPreExecute() {
			if (mAdapter.getCount() == 0) {
				mLoadLayout.startLoading();
			}
		}

		// The count is the All count in All Data , in this page, we use the
		// pagedata, and the item count is less than count
		@Override
		public void onPostExecute(ArrayList<? extends Object> list, GetMediaDataResult.DataResult result, int totalcount) {
			Log.d(TAG, "result is called ");
			if (result == GetMediaDataResult.DataResult.SUCCESS) {
				mMediaCount = totalcount;
				mCountVew.setText(getCountString(mMediaCount));
				if (list != null) {
					if (mNextOrderId == 0) { // Get first page data , add listener.
						addServerStatusListener();
					}
					Log.d(TAG, "list = " + list.toString());
					ArrayList<? extends Object> tmpList = setDataList(list);
					if (tmpList.isEmpty()) {
						setListEmptyImageID(R.drawable.no_video);
					} else {
						setListEmptyImageID(0);
						// For example, a first page of 30 cells moves the offset from 0 to 30, and
						// the next request starts there.
						mNextOrderId = mNextOrderId + list.size();
						TOTAL_PAGE++;
						mAdapter.notifyDataSetChanged();
						// Selects the first cell of the newest page at index (TOTAL_PAGE - 1) *
						// PAGE_SIZE, which is 0 after the first page.
						mGridView.setSelection((TOTAL_PAGE - 1) * Constant.PAGE_SIZE);
					}
				}

				// Cleared on any success, even when list is null.
				mNeedRefresh = false;
			} else {

				if (mAdapter.getCount() == 0) {
					setListEmptyImageID(R.drawable.search_error_face);

				} else {
					Toast.makeText(getContext(), R.string.media_get_data_fail, Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, "onPostExecute result error=" + result.name());
			}
			mLoadLayout.stopLoading();
			// Reached on both success and failure, so a later scroll can load again.
			isLoading = false;
		}

		@Override
		public void onCancelled() {
			Log.d(TAG, "onCancelled");
			// Clears only the flag; the loading view is left as it is.
			isLoading = false;
		}
	};

	abstract CharSequence getCountString(int mCount);

	abstract ArrayList<? extends Object> setDataList(ArrayList<? extends Object> list);

	public void setListEmptyImageID(int id) {
		if (id == 0) {
			mEmptyV.setImageDrawable(null);
		} else {
			mEmptyV.setImageResource(id);
		}
	}

	@Override
	public void onDestroy() {
		removeServerStatusListener();
		// The status listener added on the first page is removed before the parent's teardown.
		super.onDestroy();
	}

}
