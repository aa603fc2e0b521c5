/*
 * Shows a media list that loads in pages. The scroll listener calls the subclass's refreshList for
 * the next page once scrolling reaches the last row. mListener takes each result, passes it
 * through setDataList, advances the offset and page count, and updates the count label, empty
 * image and loading view. The shared isLoading flag is set before refreshList and cleared on every
 * result or cancel, so only one page request runs at a time. initView must run first, since both
 * listeners use the views it binds.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public abstract class MediaPage extends Page {

	private static final String TAG = "MediaPage";

	protected BaseAdapter mAdapter;

	private ImageView mEmptyV;

	protected MediaLoading mLoadLayout;

	protected TextView mCountVew;

	/**
	 * Offset of the next item to request; zero marks the first page, whose result also adds the
	 * server status listener.
	 */
	protected int mNextOrderId = 0;

	/**
	 * Total from the last successful result; the scroll listener stops requesting once
	 * mNextOrderId reaches it.
	 */
	private int mMediaCount = 0;

	protected int TOTAL_PAGE = 0;

	protected String mRendenerMark, mMediaMark;

	protected Bookmark mBookmark;
	
	protected ImageView mLeftLine,mRightLine;
	
	public MediaPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public MediaPage(Context context, Bookmark bookmark) {
		super(context);
		mBookmark = bookmark;
		initData();
	}
	
	public MediaPage(Context context) {
		super(context);
		initData();
	}

	private void initData(){};
	
	/**
	 * Makes the next result count as the first page again; mMediaCount is kept.
	 */
	protected void clearPageData(){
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
		inflate(getContext(), R.layout.music_all_list, this);
		mEmptyV = (ImageView) findViewById(R.id.list_empty);
		mListView = (ListView) findViewById(R.id.music_list);
		mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);
		mCountVew = (TextView) findViewById(R.id.music_count);
		mLeftLine = (ImageView)findViewById(R.id.left_line);
		mRightLine = (ImageView)findViewById(R.id.right_line);
		mListView.setOnScrollListener(mOnScrollListener);
	}

	abstract void refreshList();

	OnScrollListener mOnScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibleItem = view.getFirstVisiblePosition();
			int visibleItemCount = view.getChildCount();
			// True when scrolling has stopped or the visible rows reach the adapter's end; the
			// next check also requires the last row to be showing.
			boolean loadMore = (scrollState == OnScrollListener.SCROLL_STATE_IDLE || (firstVisibleItem
					+ visibleItemCount >= mAdapter.getCount()));
			boolean isNetRequest = HomeCloudData.isNetRequest(getContext());
			// Skips the request while a network request is flagged, while one is in flight, or
			// once all mMediaCount items are fetched.
			if (loadMore && view.getLastVisiblePosition() == (view.getCount() - 1) && (mNextOrderId < mMediaCount) && !isNetRequest && !isLoading) {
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
			// The loading view covers only the first fill, so later pages load under the existing
			// rows.
			if (mAdapter.getCount() == 0) {
				mLoadLayout.startLoading();
			}
		}

		@Override
		public void onPostExecute(ArrayList<? extends Object> list, GetMediaDataResult.DataResult result, int totalCount) {
			Log.d(TAG, "result is called ");
			if (result == GetMediaDataResult.DataResult.SUCCESS) {
				mMediaCount = totalCount;
				mCountVew.setText(getContext().getString(R.string.music_count, mMediaCount));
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
						// Advances by the size of the raw list, not the list setDataList returned.
						mNextOrderId = mNextOrderId + list.size();
						TOTAL_PAGE++;
						mAdapter.notifyDataSetChanged();
						// Scrolls to the first row of the page just added: after the third page
						// TOTAL_PAGE is 3, so the selection is 2 * PAGE_SIZE.
						mListView.setSelection((TOTAL_PAGE - 1) * Constant.PAGE_SIZE);
					}
				}

				mNeedRefresh = false;
			} else {

				// With nothing shown yet, the error image fills the page; otherwise the loaded
				// rows stay and a toast reports the failure.
				if (mAdapter.getCount() == 0) {
					setListEmptyImageID(R.drawable.search_error_face);

				} else {
					Toast.makeText(getContext(), R.string.media_get_data_fail, Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, "onPostExecute result error=" + result.name());
			}
			mLoadLayout.stopLoading();
			isLoading = false;
		}

		@Override
		public void onCancelled() {
			Log.d(TAG, "onCancelled");
			isLoading = false;
		}
	};

	abstract ArrayList<? extends Object> setDataList(ArrayList<? extends Object> list);

	public void setListEmptyImageID(int id) {
		// Zero clears the image, which is how a non-empty result hides it.
		if (id == 0) {
			mEmptyV.setImageDrawable(null);
		} else {
			mEmptyV.setImageResource(id);
		}
	}

	@Override
	public void onDestroy() {
		removeServerStatusListener();
		super.onDestroy();
	}

}
