/*
 * Page that lists picture albums in a four-column grid and opens an album or plays all its
 * pictures. The full constructor runs initView and then initData, which builds the adapter over
 * mDataList. onResume starts an album request through GetMediaData whenever mNeedRefresh is set.
 * mListener fills mDataList, updates the empty-state image and clears the flag on success. Tapping
 * an album's play control loads every media item of that album through mPlayListener, and the
 * resulting bookmarks are sent to PlayControl.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.PictureAlbumAdapter;
import com.lenovo.homecloudpad.PictureListActivity;
import com.lenovo.homecloudpad.R;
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

public class PictureAlbumPage extends Page{
    private GridView mGridView;
    private PictureAlbumAdapter mAdapter;
    /**
     * Shared with the adapter by reference; clearing or filling it changes what the grid shows
     * once the adapter is notified.
     */
    private ArrayList<MediaAlbumData> mDataList = new ArrayList<MediaAlbumData>();
    /**
     * Holds whichever request was started last, the album list or a play request; onStop cancels
     * only that one.
     */
    private GetMediaDataAsyncTask task;

    private ImageView mEmptyV;

    private ImageFetcher mImageFetcher;

    private PlayControl mPlayControl;
    private static final String TAG = "PictureAlbumPage";

    private static final int NUM_COLUMNS = 4;
    private Bookmark mBookmark;
    private MediaLoading mLoadLayout;

    public PictureAlbumPage(Context context) {
        super(context);
        initView();
    }

    public PictureAlbumPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only this constructor calls initData, so pages built with the other constructors have no
     * adapter; the null check in onResume covers that.
     */
    public PictureAlbumPage(Context context, Bookmark bookmark, ImageFetcher imageFetcher,PlayControl PlayControl) {
        super(context);
        mBookmark = bookmark;
        mImageFetcher = imageFetcher;
        mPlayControl = PlayControl;
        initView();
        initData();
    }

    @Override
    public void onResume() {
        // The inner check repeats the outer one. The request is started before mDataList is
        // cleared, and mListener later appends the results to the emptied list.
        if (mNeedRefresh) {
            NLog.e(TAG, "onResume");
        if (mNeedRefresh) {
            NLog.e(TAG, "mNeedRefresh");
            refreshList();
            mDataList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        }
        super.onResume();
    }

    /**
     * HomeCloudData decides whether the request goes over the network; offset 0 asks for the album
     * list from the start.
     */
    private void refreshList() {
        boolean isNet = HomeCloudData.isNetRequest(getContext());
        task = GetMediaData.getInstance().getAlbumList(mListener, mBookmark, 0, isNet);
    }

    /**
     * Cancels only a task that is still running; a finished or pending task is left alone.
     */
    @Override
    public void onStop() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        super.onStop();
    }

    /**
     * Needs mGridView, so it must run after initView.
     */
    private void initData() {
        int horizontalSpacing_Media = getContext().getResources().getDimensionPixelSize(
                R.dimen.common_media_horizontalSpacing);
        int FlingView_MarginHeightByShadow = getContext().getResources().getDimensionPixelSize(
                R.dimen.media_time_line_bg_shadow);
        // Screen width minus five spacings, for the edges and the gaps of four columns, divided by
        // 4 and plus the shadow margin. For example, width 1280 with spacing 16 and shadow 10
        // gives (1280 - 80) / 4 + 10 = 310.
        int ShowHeight = (((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() - 5
                * horizontalSpacing_Media)
                / NUM_COLUMNS + FlingView_MarginHeightByShadow;
        mAdapter = new PictureAlbumAdapter(getContext(), mDataList, mImageFetcher, ShowHeight, mPlayClickListener);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void initView() {
        super.initView();
        // Blocks focus from reaching the grid items' children, so item clicks reach
        // mClickListener.
        setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
        inflate(getContext(), R.layout.picture_grid, this);

        mGridView = (GridView) findViewById(R.id.picture_grid);
        mGridView.setNumColumns(NUM_COLUMNS);
        mGridView.setOnItemClickListener(mClickListener);
        mEmptyV = (ImageView) findViewById(R.id.picture_grid_empty);
        mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);
    }

    MediaDataCallback mListener = new MediaDataCallback() {

        @Override
        public void onPreExecute() {
            mLoadLayout.startLoading();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ArrayList<?> result, GetMediaDataResult.DataResult errorCode, int count) {
            // On success the server listener is registered, so later server updates can mark the
            // page for refreshing.
            if (errorCode == GetMediaDataResult.DataResult.SUCCESS) {
                addServerStatusListener();
                if (result != null) {
                    mDataList.addAll((ArrayList<MediaAlbumData>) result);
                    // The empty check runs after the append, so it reflects the whole list, which
                    // onResume cleared beforehand.
                    if (mDataList.isEmpty()) {
                        mEmptyV.setImageResource(R.drawable.no_photo_album);
                    } else {
                        mEmptyV.setImageDrawable(null);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Cleared only on success, so after an error the next onResume tries again; a null
                // result still counts as loaded.
                mNeedRefresh = false;
            } else {
                // Shows an error image but leaves mDataList as it was.
                mEmptyV.setImageResource(R.drawable.search_error_face);
                Log.e(TAG, "onPostExecute result error=" + errorCode.name());
            }
            // The loading indicator stops on both success and error, but not when the request is
            // cancelled.
            mLoadLayout.stopLoading();
        }

        @Override
        public void onCancelled() {
            Log.d(TAG, "onCancelled");
        }

    };

    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Bookmark bookmark;
            String albumName;
            Intent intent;
            boolean isNet = false;
            // When the app's net type is 0, the album is addressed by its object id; otherwise its
            // stored bookmark string is used.
            if (((BeaconApplication) getContext().getApplicationContext()).getNetType() == 0) {
                isNet = true;
            }
            if (isNet) {
                MediaAlbumData data = mDataList.get(position);
                bookmark = Bookmark.toBookmark(data.getObjID());
                albumName = data.getName();
            } else {
                bookmark = Bookmark.toBookmark(mDataList.get(position).getBookmark());
                albumName = mDataList.get(position).getName();
            }
            // The bookmark goes in a Bundle as a Serializable and the album name as a plain extra;
            // PictureListActivity reads both.
            intent = new Intent(getContext(), PictureListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bookmark", bookmark);
            intent.putExtras(bundle);
            intent.putExtra("albumName", albumName);
            getContext().startActivity(intent);
        }
        
    };
    
    /**
     * Used only for play requests; it turns each returned media item into its bookmark string.
     */
    MediaDataCallback mPlayListener = new MediaDataCallback() {

        @Override
        public void onPreExecute() {

        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ArrayList<?>  result, GetMediaDataResult.DataResult errorCode, int count) {
            NLog.d(TAG, "result is called ");
            if (errorCode == GetMediaDataResult.DataResult.SUCCESS) {
                if(result != null)
                {
                    ArrayList<MediaDataM> medialist = (ArrayList<MediaDataM>)result;
                    ArrayList<String> bookmarks = new ArrayList<String>();
                    for(MediaDataM data : medialist){
                        bookmarks.add(data.getBookmark());
                    }
                    // The first argument is null here, while onActivityResult passes a bookmark
                    // from its result data.
                    mPlayControl.playTo(null,bookmarks, getContext(),Constant.DEFAULT_PLAY_TO_PICTURE);
                }
            }
            else
            {
                Log.e(TAG, "onPostExecute result error=" + errorCode.name());
            }
        }

        @Override
        public void onCancelled() {
            NLog.d(TAG, "onCancelled");
        }

    };

    /**
     * The clicked view's tag must be an Integer grid position; positions beyond the current list
     * are ignored.
     */
    private OnClickListener mPlayClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (position < mDataList.size()) {
                MediaAlbumData data = mDataList.get(position);
                // Albums whose getInternet() value is 1 do not start a play request.
                if (data.getInternet() != 1) {
                    String bookmark = data.getBookmark();
                    boolean isNet = HomeCloudData.isNetRequest(getContext());
                    // Overwrites task, so a still-running album load is no longer reachable from
                    // onStop.
                    task = GetMediaData.getInstance().getMediaAll(mPlayListener,
                            Bookmark.toBookmark(bookmark), -1, isNet);
                }
            }
        }
    };

    /**
     * Balances the registration made in mListener after a successful load.
     */
    @Override
    public void onDestroy() {
        removeServerStatusListener();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Matches on Activity.RESULT_FIRST_USER as the request code; only RESULT_OK reads the
            // play list and bookmark extras from data.
            case Activity.RESULT_FIRST_USER:
                if (Activity.RESULT_OK == resultCode) {
                    ArrayList<String> mediaBookmarks = data.getStringArrayListExtra("media_play_list");
                    String bookmark =data.getStringExtra("bookmark");
                    mPlayControl.playTo(bookmark,mediaBookmarks, getContext(),Constant.DEFAULT_PLAY_TO_PICTURE);
                }else {
                    Log.e(TAG, "get default rendener mark error!!!");
                }
                break;

            default:
                break;
        }
    }

}
