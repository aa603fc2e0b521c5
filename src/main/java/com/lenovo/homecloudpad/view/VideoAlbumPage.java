/*
 * Shows video albums in a grid and lets the user open or play each one. initView binds an adapter
 * to mDataList and registers a receiver. When the refresh action is broadcast, the receiver sets
 * mNeedRefresh, and the next onResume starts an asynchronous album fetch whose callback,
 * mListener, fills mDataList. Tapping a cell opens VideoListActivity for that album. Tapping a
 * cell's play control fetches every media item of the album and hands their bookmarks to
 * PlayControl. onStop cancels a running fetch, and onDestroy unregisters the receiver.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.VideoAlbumAdapter;
import com.lenovo.homecloudpad.VideoListActivity;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public class VideoAlbumPage extends Page {

	private final static String TAG = "VideoAlbumPage";
	
	private static final int NUM_COLUMNS = 4;
	
	/**
	 * The adapter reads this same list instance, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<MediaAlbumData> mDataList = new ArrayList<MediaAlbumData>();
	
	private VideoAlbumAdapter mAdapter;
	
	private GridView mGridView;
	
	private ImageView mEmptyV;
	protected MediaLoading mLoadLayout;

    private Bookmark mBookmark;
    private ImageFetcher mImageFetcher;

    private PlayControl mPlayControl;

    /**
     * Holds only the most recent fetch, either an album list or a play fetch, because each new
     * request overwrites it; onStop can cancel only this one.
     */
    private GetMediaDataAsyncTask task;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only raises the flag; the reload itself waits until the next onResume.
            if (Constant.MEDIA_VIDEO_REFRESH_ACTION.equals(intent.getAction())) {
            	NLog.e(TAG, "mBroadcastReceiver mNeedRefresh");
            	mNeedRefresh = true;
            }
        }
    };
    	
	MediaDataCallback mListener = new MediaDataCallback() {
		@Override
		public void onPreExecute() {
			mLoadLayout.startLoading();
		}

		@Override
		public void onPostExecute(ArrayList<? extends Object>  result, GetMediaDataResult.DataResult retult, int type) {
			if(GetMediaDataResult.DataResult.SUCCESS == retult) {
				addServerStatusListener();
				if(result != null) {
					// addAll appends rather than replaces, so this relies on onResume having
					// cleared the list when the refresh started.
					mDataList.addAll((ArrayList<MediaAlbumData> )result);
					if(mDataList.isEmpty()) {
						mEmptyV.setImageResource(R.drawable.no_video_album);
					} else {
						mEmptyV.setImageDrawable(null);
						mAdapter.notifyDataSetChanged();
					}
				}
				// The flag is cleared only on success, so a failed fetch is retried on the next
				// onResume.
				mNeedRefresh = false;
			} else {
				// On failure the error image is shown but any existing entries stay in the grid.
				mEmptyV.setImageResource(R.drawable.search_error_face);
				Log.e(TAG, "onPostExecute result error=" + retult.name());
			}
			mLoadLayout.stopLoading();
		}

		@Override
		public void onCancelled() {
			Log.d(TAG, "onCancelled");
		}
	};
	
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		    // net type 0 means the server is reached over the internet
		    boolean isNet = ((BeaconApplication)(getContext().getApplicationContext())).getNetType() == 0;

			String bookmarks = 	null;
			String nameS = null;
			
			// Over the internet the album is addressed by its object id, otherwise by its bookmark
			// string; either string goes through Bookmark.toBookmark.
			if(isNet)	{
				bookmarks = mDataList.get(position).getObjID();
				nameS = mDataList.get(position).getName();
			} else {
				bookmarks = mDataList.get(position).getBookmark();
				nameS = mDataList.get(position).getName();
			}
			Bookmark bookmark = Bookmark.toBookmark(bookmarks);
			Intent intent = new Intent(getContext(), VideoListActivity.class);
			Bundle mBundle = new Bundle();  
			mBundle.putSerializable("bookmark", bookmark);
			intent.putExtras(mBundle);
			intent.putExtra("albumName", nameS);
            getContext().startActivity(intent);
		}
	};
	

	/**
	 * Handles the play fetch: it copies each item's bookmark, in result order, into a list and
	 * calls playTo with a null renderer. Unlike mListener, it shows no loading indicator.
	 */
	MediaDataCallback mPlayListener = new MediaDataCallback() {
		@Override
		public void onPreExecute() {

		}

		@Override
		public void onPostExecute(ArrayList<? extends Object>  result, GetMediaDataResult.DataResult retult, int type) {
        	
			NLog.d(TAG, "result is called ");
			
			if(GetMediaDataResult.DataResult.SUCCESS == retult ) {
				
				if(result != null) {
					
					ArrayList<MediaDataM> data = (ArrayList<MediaDataM>) result;
					
					ArrayList<String> bookmarkList = new ArrayList<String>();
					
					for (MediaDataM item : data) {
						
						bookmarkList.add(item.getBookmark());
					}
					mPlayControl.playTo(null,bookmarkList,getContext(),Constant.DEFAULT_PLAY_TO_VIDEO);
				} 
			} else {
				Log.e(TAG, "onPostExecute result error=" + retult.name());
			}
		}

		@Override
		public void onCancelled() {
			NLog.d(TAG, "onCancelled");
		}
	};

	private OnClickListener mPlayClickListener = new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	                // The position comes from the tag the adapter set on the play view; the size
	                // check drops taps on a cell whose entry is gone, for example just after
	                // onResume cleared the list.
	                int position = (Integer) v.getTag();	                
			if(position < mDataList.size()) {
				// Albums flagged with internet value 1 cannot be played here; they only raise a
				// toast.
				if(mDataList.get(position).getInternet() == 1)
				{					
					Toast.makeText(getContext().getApplicationContext(), R.string.internet_video_player_no_support, Toast.LENGTH_SHORT).show();
				}
				else {
					String cmd = mDataList.get(position).getBookmark();				
					boolean isNet = HomeCloudData.isNetRequest(getContext());
					task = GetMediaData.getInstance().getMediaAll(mPlayListener, Bookmark.toBookmark(cmd), -1, isNet);
				}
			}
	        }
	};
	

    /**
     * The fields are assigned before initView because initView reads mImageFetcher. The other two
     * constructors leave the bookmark, fetcher and play control null, so the loading image is
     * skipped and any later refresh passes a null bookmark.
     */
    public VideoAlbumPage(Context context, Bookmark bookmark, ImageFetcher imageFetcher, PlayControl control) {
        super(context);

        this.mBookmark = bookmark;
        this.mImageFetcher = imageFetcher;
        this.mPlayControl = control;

        initView();
    }

    public VideoAlbumPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoAlbumPage(Context context) {
        super(context);
        initView();
    }

    @Override
    public void onResume() {
    	NLog.e(TAG, "onResume");
    	if (mNeedRefresh) {
        	NLog.e(TAG, "mNeedRefresh");
            // The fetch starts first and the list is cleared right after; the results come back
            // later through mListener, which appends to the now empty list.
            refreshList();
            mDataList.clear();
            mAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
    	 // Only a task still in RUNNING state is cancelled; a finished or pending task is left
    	 // alone.
    	 if((task != null) && ( task.getStatus()==AsyncTask.Status.RUNNING)) {
         	task.cancel(true);
         }
    	super.onStop();
    }
    
    private void refreshList() {
    	boolean isNet = HomeCloudData.isNetRequest(getContext());
    	task = GetMediaData.getInstance().getAlbumList(mListener, mBookmark, -1, isNet);
    }
    
	@Override
	protected void initView() {
		super.initView();
        if (mImageFetcher != null) {
            mImageFetcher.setLoadingImage(R.drawable.video_ablum_default);
        }

        // The adapter gets the live mDataList rather than a copy, and mPlayClickListener is wired
        // into each cell's play control.
        mAdapter = new VideoAlbumAdapter(getContext(), mDataList, mImageFetcher, 4, mPlayClickListener);
        
        IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(Constant.MEDIA_VIDEO_REFRESH_ACTION);
		// Registered once per initView and unregistered in onDestroy; the two calls must stay
		// paired.
		getContext().registerReceiver(mBroadcastReceiver, intentFilter);

        // The layout must be inflated before the findViewById calls below can find the grid, empty
        // image and loading views.
        inflate(getContext(), R.layout.picture_grid, this);

        mGridView = (GridView) findViewById(R.id.picture_grid);
        mEmptyV = (ImageView) findViewById(R.id.picture_grid_empty);
        mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);
        mGridView.setNumColumns(NUM_COLUMNS);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mClickListener);
	}
	
	@Override
	public void onDestroy() {
		removeServerStatusListener();
		getContext().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
            // Request code 1 carries a renderer choice. On RESULT_OK, the returned play list and
            // renderer bookmark go straight to playTo.
            case 1:
                    if (Activity.RESULT_OK == resultCode) {
            				ArrayList<String> datas = data.getStringArrayListExtra("media_play_list");
                    		String rendenerMark = data.getStringExtra("bookmark");
                    		mPlayControl.playTo(rendenerMark,datas,getContext(),Constant.DEFAULT_PLAY_TO_VIDEO);
                    } else {
                            Log.e(TAG, "get default rendener mark error!!!");
                    }
                    break;
            default:
                    break;
    }
	}
}
