/*
 * Shows every picture under a bookmark in a five-column grid and opens the picture player at the
 * tapped cell. Only the constructor taking a bookmark and image fetcher runs initData, which sizes
 * the cells and attaches an adapter over mDataList; the other two constructors build the views and
 * leave mAdapter unset. refreshList starts an asynchronous fetch whose callback appends to
 * mDataList, swaps the empty-state image and clears mNeedRefresh on success. onResume refetches
 * when mNeedRefresh is set, onStop cancels a running fetch, and onDestroy removes the
 * server-status listener that a successful load registers.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.PictureGridAdapter;
import com.lenovo.homecloudpad.PicturePlayActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.pictures.download.ParamQueue;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public class PictureAllPage extends Page {
    private static final String TAG = "PictureAllPage";
    private static final int NUM_COLUMNS = 5;
    /**
     * Handed to the adapter in initData; the fetch callback appends to it and then notifies the
     * adapter, and onResume empties it before a refetch.
     */
    private ArrayList<MediaDataM> mDataList = new ArrayList<MediaDataM>();
    private Bookmark mBookmark;
    private ImageFetcher mImageFetcher;
    private int mSpacing;
    private GridView mGridView;
    private PictureGridAdapter mAdapter;
    private MediaLoading mLoadLayout;
    private ImageView mEmptyV;
    private GetMediaDataAsyncTask task;

    public PictureAllPage(Context context) {
        super(context);
        initView();
    }

    public PictureAllPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PictureAllPage(Context context, Bookmark bookmark,
            ImageFetcher imageFetcher) {
        super(context);
        this.mBookmark = bookmark;
        this.mImageFetcher = imageFetcher;
        initView();
        initData();
    }

    private void initData() {
        int margin = getContext().getResources().getDimensionPixelSize(
                R.dimen.common_media_horizontalSpacing);
        
        int width = ((BeaconApplication) getContext().getApplicationContext())
                .getScreenWidth();
        // Cell size is the screen width minus four inter-column gaps and the outer margin on both
        // sides, split over five columns. Example: width 1280, mSpacing 16, margin 20 gives (1280
        // - 64 - 40) / 5 = 235 pixels, with integer division dropping any remainder. mSpacing is
        // already set because the constructor runs initView before initData.
        int mHeight = (width - mSpacing * (NUM_COLUMNS - 1)
                - margin * 2) / NUM_COLUMNS;

        mAdapter = new PictureGridAdapter(getContext(),
                mDataList, mImageFetcher  , mHeight);
        mGridView.setAdapter(mAdapter);
    }

    public void refreshList() {
        boolean isNet = HomeCloudData.isNetRequest(getContext());

        // The task is kept so onStop can cancel it, and isNet chooses which data source
        // GetMediaData queries.
        task = GetMediaData.getInstance().getPictureList(mListener, mBookmark,
                -1, isNet);

    }

    /**
     * onResume时若需要则刷新列表
     */
    @Override
    public void onResume() {
        if (mNeedRefresh) {
            NLog.e(TAG, "mNeedRefresh");
            // Emptied first because the callback appends, so the old pictures would otherwise stay
            // in front of the fresh ones.
            mDataList.clear();
            refreshList();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Only a task still in RUNNING state is cancelled; a pending or finished task is left as
        // it is.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

        super.onStop();
    }

    @Override
    protected void initView() {
        // Read before the grid is set up because both the grid gaps and the cell width calculation
        // in initData use it.
        mSpacing = getResources().getDimensionPixelSize(
                R.dimen.common_content_margin);
        super.initView();
        setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
        inflate(getContext(), R.layout.picture_grid, this);
        mGridView = (GridView) findViewById(R.id.picture_grid);
        mGridView.setOnItemClickListener(mGridViewItemClickListener);
        mGridView.setNumColumns(NUM_COLUMNS);
        mGridView.setHorizontalSpacing(mSpacing);
        mGridView.setVerticalSpacing(mSpacing);

        mEmptyV = (ImageView) findViewById(R.id.picture_grid_empty);

        mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);
    }

    MediaDataCallback mListener = new MediaDataCallback() {
        @Override
        public void onPreExecute() {
            // The spinner appears only over an empty grid, so refreshing a page that already shows
            // pictures stays silent; this dereferences mAdapter, which exists only after initData
            // has run.
            if (mAdapter.getCount() == 0) {
                mLoadLayout.startLoading();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ArrayList<? extends Object> result,
                GetMediaDataResult.DataResult dataResult, int sumCount) {
            Log.d(TAG, "result is called ");
            // On success the server-status listener is registered and mNeedRefresh cleared, even
            // for a null result, which leaves the list unchanged. An empty list shows the no-photo
            // image; otherwise the placeholder is cleared and the adapter notified. On error
            // mNeedRefresh stays set, so the next onResume retries. Loading stops in both
            // branches.
            if (dataResult == GetMediaDataResult.DataResult.SUCCESS) {
                addServerStatusListener();
                if (result != null) {
                    Log.d(TAG, "list = " + result.toString());
                    mDataList.addAll((ArrayList<MediaDataM>) result);

                    if (mDataList.isEmpty()) {
                        mEmptyV.setImageResource(R.drawable.no_photo);
                    } else {
                        mEmptyV.setImageDrawable(null);
                        mAdapter.notifyDataSetChanged();
                        mGridView.invalidate();
                    }
                }
                mNeedRefresh = false;
            } else {//error
                mEmptyV.setImageResource(R.drawable.search_error_face);
                Log.e(TAG, "onPostExecute result error=" + dataResult.name());
            }
            mLoadLayout.stopLoading();
        }

        @Override
        public void onCancelled() {
            Log.d(TAG, "onCancelled");
        }
    };

    AdapterView.OnItemClickListener mGridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                long id) {
            // The download parameter queue is emptied before the player starts.
            ParamQueue.Instance().clear();

            // The adapter's whole list and the tapped position are both passed, so the player can
            // open at this picture and move through the others.
            ArrayList<MediaDataM> mList = (ArrayList<MediaDataM>) mAdapter.getData();
            Intent intent = new Intent(getContext(), PicturePlayActivity.class);
            intent.putExtra("media_play_position", position);
            intent.putParcelableArrayListExtra("media_play_list", mList);
            getContext().startActivity(intent);
        }
    };

    @Override
    public void onDestroy() {
        removeServerStatusListener();
        super.onDestroy();
    }
}
