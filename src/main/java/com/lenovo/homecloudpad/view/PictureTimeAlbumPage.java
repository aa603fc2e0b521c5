/*
 * Shows picture albums grouped by year, one PictureTimeLineView per year stacked in a vertical
 * container, where tapping an album opens its list and its play button sends the album to a
 * renderer. Local mode makes one fetch that returns every year at once. Net mode first asks
 * HC_Action for the year list; that callback adds each year to mDatas and starts a per-year album
 * fetch, and mListener merges each result into its year and builds the views only after every year
 * has answered, counted by TaskRunTimes. mDatas is the list both paths fill and the play handler
 * indexes by row.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.PictureAlbumAdapter;
import com.lenovo.homecloudpad.PictureListActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.PictureTimeAlbumData;
import com.lenovo.homecloudpad.content.PictureTimeLine;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.mediaData.WSClientDataParse;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public class PictureTimeAlbumPage extends Page {
    private static final String TAG = "PictureTimeAlbumPage";
    private Bookmark mBookmark;
    private ImageFetcher mImageFetcher;
    private LinearLayout mLinearLayout;
    private ImageView mEmptyV;
    private MediaLoading mLoadLayout;

    private ArrayList<PictureTimeLine> mDataList;
    private ArrayList<PictureTimeLineView> mViewList;
    private ArrayList<PictureTimeLine> mDatas = new ArrayList<PictureTimeLine>();

    private GetMediaDataAsyncTask task;
    private PlayControl mPlayControl;
    /**
     * Set by refreshList and read later by mListener and the album click handler to choose between
     * object IDs and bookmarks.
     */
    boolean isNet;
    // counts finished per-year requests in net mode
    private int TaskRunTimes = 0;

    public PictureTimeAlbumPage(Context context) {
        super(context);
        initView();
    }

    public PictureTimeAlbumPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PictureTimeAlbumPage(Context context, Bookmark bookmark,
            ImageFetcher imageFetcher, PlayControl playControl) {
        super(context);
        this.mBookmark = bookmark;
        this.mImageFetcher = imageFetcher;
        this.mPlayControl = playControl;

        initView();
    }

    @Override
    public void onResume() {
        if (mNeedRefresh) {
            // Old rows are removed and their views released, and TaskRunTimes is reset so the
            // per-year count for the new load starts at zero.
            mLinearLayout.removeAllViews();
            for (PictureTimeLineView v : mViewList) {
                v.destroy();
            }
            mViewList.clear();
            TaskRunTimes = 0;
            refreshList();
            // Both loading paths add to mDatas only inside their callbacks.
            mDatas.clear();
        }
    }

    @Override
    public void onStop() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        super.onStop();
    }

    private void refreshList() {
        isNet = HomeCloudData.isNetRequest(getContext());
        // Net mode loads in two stages starting with the year list; local mode makes a single
        // fetch whose result already holds all years.
        if (isNet) {
            HC_Action.getInstance().mediaListGet(mBookmark.toString(),
                    mAsyCallBackListener);
        } else {
            task = GetMediaData.getInstance().getPictureTimeAlbumList(
                    mListener, mBookmark, -1, isNet);
        }

    }

    @Override
    protected void initView() {
        super.initView();
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        inflate(getContext(), R.layout.picture_time_line_page, this);
        mLinearLayout = (LinearLayout) findViewById(R.id.picture_container);
        mEmptyV = (ImageView) findViewById(R.id.picture_container_empty);
        mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);

        mViewList = new ArrayList<PictureTimeLineView>();
    }

    MediaDataCallback mListener = new MediaDataCallback() {
		@Override
        public void onPreExecute() {
            mLoadLayout.startLoading();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ArrayList<? extends Object> result,
                GetMediaDataResult.DataResult dataResult, int sumCount) {
            if (dataResult == GetMediaDataResult.DataResult.SUCCESS) {
                mDataList = (ArrayList<PictureTimeLine>) result;
                addServerStatusListener();

                // Each net result holds one year; its albums and object ID are copied onto the
                // mDatas entry whose year string matches, which needs the result to contain at
                // least one entry. Example: with three years, the first two results bring
                // TaskRunTimes to 1 and 2 and return early without stopping the loading view; the
                // third makes it 3, equal to the size, resets it and builds all rows.
                if (isNet) {
                	for (int i = 0; i < mDatas.size(); i++) {
						if (mDatas.get(i).getYear().contentEquals(mDataList.get(0).getYear())) {
								mDatas.get(i).setmAlbumList(mDataList.get(0).getmAlbumList());
								mDatas.get(i).setObjID(mDataList.get(0).getObjID());
						}
					}
				
                	TaskRunTimes++;
                	if (mDatas.size() != TaskRunTimes) {
						return;
					}
                	TaskRunTimes=0;
				}else {
					// Local mode appends every year from the single result.
					mDatas.addAll(mDataList);
				}

                if (mDatas.isEmpty()) {
                    mEmptyV.setImageResource(R.drawable.no_photo_album);
                } else {
                    mEmptyV.setImageDrawable(null);
                    // Each year's row gets its index as requestCode, so the first year gets 0, the
                    // second 1 and so on.
                    int requestCode = 0;
                    for (PictureTimeLine data : mDatas) {
                        PictureTimeLineView view = new PictureTimeLineView(
                                getContext(), data, mImageFetcher,
                                mPlayClickListener, requestCode);
                        mViewList.add(view);
                        mLinearLayout.addView(view.getLayout());

                        view.setOnItemClickListener(mClickListener);
                        requestCode++;
                    }
                }
                // Left set on error, so the next onResume tries again.
                mNeedRefresh = false;
            } else {// error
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

    /**
     * The album comes from the tapped grid's own adapter; net mode builds the bookmark from its
     * object ID, local mode from its stored bookmark, and the album time becomes the list screen's
     * title.
     */
    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            Bookmark bookmark;
            PictureAlbumAdapter adapter = (PictureAlbumAdapter) parent
                    .getAdapter();
            PictureTimeAlbumData data = (PictureTimeAlbumData) adapter
                    .getItem(position);

            if (isNet) {
                bookmark = Bookmark.toBookmark(data.getObjID());
            } else {
                bookmark = Bookmark.toBookmark(data.getBookmark());
            }

            Intent intent = new Intent(getContext(), PictureListActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("bookmark", bookmark);
            intent.putExtras(bundle);

            intent.putExtra("albumName", data.getTime());
            getContext().startActivity(intent);

        }
    };

    private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

        @Override
        public void onPreExecute(int api) {

        }

        @Override
        public void onComplete(int api, int errCode, String result) {
            // A non-zero error code, or any api other than 65, is ignored.
            if (errCode == 0) {
                switch (api) {

                case 65: // media list request
                    // A result equal to "9999", ignoring case, shows the not-supported toast
                    // instead of being parsed as a year list.
                    if (result.equalsIgnoreCase("9999")) {
                        Toast.makeText(
                                getContext().getApplicationContext(),
                                R.string.media_download_no_support,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<PictureTimeLine> mYearList = WSClientDataParse
                                .getInstance().pictureDatelineYearsPrase(result);
                        // Each year is appended to mDatas as its fetch starts, so mDatas.size() is
                        // the number of answers mListener waits for.
                        for (PictureTimeLine objid : mYearList) {

                            task = GetMediaData.getInstance()
                                    .getPictureTimeAlbumList(mListener,
                                            Bookmark.toBookmark(objid.getObjID())  , -1, true);
                            mDatas.add(objid);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onCancelled(int api) {

        }
    };

    /**
     * Collects the bookmark of every media item in the album and hands the list to playTo with no
     * starting bookmark.
     */
    MediaDataCallback mPlayListener = new MediaDataCallback() {
        @Override
        public void onPreExecute() {

        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ArrayList<? extends Object> result,
                GetMediaDataResult.DataResult dataResult, int sumCount) {
            NLog.d(TAG, "result is called ");
            if (dataResult == GetMediaDataResult.DataResult.SUCCESS) {
                if (result != null) {
                    ArrayList<MediaDataM> dataList = (ArrayList<MediaDataM>) result;

                    ArrayList<String> datas = new ArrayList<String>();

                    for (MediaDataM dataM : dataList) {
                        datas.add(dataM.getBookmark());
                    }
                    
                    mPlayControl.playTo(null, datas, getContext(), Constant.DEFAULT_PLAY_TO_PICTURE);
                }
            } else {
                Log.e(TAG, "onPostExecute result error=" + dataResult.name());
            }
        }

        @Override
        public void onCancelled() {
            NLog.d(TAG, "onCancelled");
        }
    };

    private View.OnClickListener mPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag's x value indexes the year in mDatas and its y value indexes the album
            // within that year's list.
            PictureAlbumAdapter.TimeLinePosition position = (PictureAlbumAdapter.TimeLinePosition) view.getTag();
            // The rows are laid out from mDatas, so the tapped row is looked up there.
            if (position.getxRow() < mDatas.size()) {
                PictureTimeLine dateLine = mDatas.get(position.getxRow());
                PictureTimeAlbumData data = dateLine.getmAlbumList().get(
                        position.getyRow());
                // Network mode is read fresh here instead of from the isNet field, and it chooses
                // object ID or bookmark the same way the click handler does.
                boolean isNet = HomeCloudData.isNetRequest(getContext());
                String bookmark = isNet ? data.getObjID() : data.getBookmark();
                task = GetMediaData.getInstance().getMediaAll(mPlayListener,
                        Bookmark.toBookmark(bookmark), -1, isNet);

            }
        }
    };

    @Override
    public void onDestroy() {
        removeServerStatusListener();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);              
        // Request code 1 carries a play list and a starting bookmark back; a non-OK result only
        // logs.
        switch (requestCode) {
            case 1:
                if(Activity.RESULT_OK == resultCode){
                    ArrayList<String> datas = data.getStringArrayListExtra("media_play_list");
                    String bookmark = data.getStringExtra("bookmark");
                    mPlayControl.playTo(bookmark, datas, getContext(), Constant.DEFAULT_PLAY_TO_PICTURE);
                }else {
                    Log.e(TAG, "get default rendener mark error!!!");
                }
                break;
            default:
                break;
        }

    }
}
