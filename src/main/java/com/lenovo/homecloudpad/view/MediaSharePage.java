/*
 * Drives a home-screen page for browsing shared media: a popup lists media servers found by a
 * background ServerSelect scan, and the chosen server's bookmark is kept in mBookmark and copied
 * into HomeCloudData as the current server. The scan reports through mDeviceDataListener, which
 * decides whether the current server was lost or a default can be picked, then posts to
 * ListDataUpHandler so the list and title change on the page's thread. Picking a server either
 * shows the video, music and picture covers, which open tab activities with the bookmark, or
 * browses a server not flagged as Twonky on a worker thread and hands its items to UIHandler for a
 * separate list. An entry built from the dmsInfoGet response, when one arrives, is inserted into
 * the server list and made current. A music playback service handed in from outside drives the
 * play toggle and status line.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.IMusicPlaybackService;
import com.lenovo.homecloudpad.MediaListForOtherDmsActivity;
import com.lenovo.homecloudpad.MusicTabActivity;
import com.lenovo.homecloudpad.PictureTabActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.VideoTabActivity;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.twonky.GetServerContext;
import com.lenovo.homecloudpad.twonky.ListUI;
import com.lenovo.homecloudpad.twonky.ServerSelect;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaObjectMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mBookmark and mCurrentDeviceName are written both from the scan callback and from
 * the device-click handler; both lock on the page instance while changing them.
 */
public class MediaSharePage extends Page implements View.OnClickListener {
    private static final String TAG = "MediaSharePage";

    private RelativeLayout mTwonky_dms_layout;
    private TextView mDeviceName;
    private LinearLayout dmsListContainer;
    private ListView mDmsListView;
    private ImageView mEmptyV;
    /**
     * Spinner inside the device popup, shown until a non-empty server list is drawn.
     */
    private ProgressBar mLoadView;
    /**
     * Spinner for the other-server list, switched by UIHandler's loading messages.
     */
    private ProgressBar mOtherDmsLoadView;
    private ImageView mShadowImage;
    private PopupWindow mDeviceWindow;

    private LinearLayout mLinearLayout;
    private RelativeLayout mVideoCover;
    private RelativeLayout mPictureCover;
    private RelativeLayout mMusicArea;
    private RelativeLayout mMusicOperatorArea;
    private ToggleButton mMusicPlay;
    private TextView mMusicName;
    private TextView mMusicStatus;

    private String mServerIP;
    /**
     * Bookmark of the selected server, or null when none is selected; onClick then opens the
     * device picker instead of a media tab.
     */
    private String mBookmark = null;
    /**
     * Holds the bookmark of a server that vanished from a scan, so that the next scan listing it
     * again reselects it; cleared once that happens.
     */
    private String mBookmarkBack = null;
    private String mCurrentDeviceName;
    private IMusicPlaybackService mService = null;
    private ServerSelect mServerSelect;
    private DeviceAdapter mAdapter;
    private List<Map<String, Object>> mServerListData = null;
    private DmsAdapter mDmsAdapter;

    /**
     * Entry built from the dmsInfoGet response; it is added to every scanned list because the scan
     * itself never reports it, and the lost-server check skips it.
     */
    private Map<String, Object> mInternetServerMap;

    private ImageLoadConfig mImageLoadConfig;
    private ImageLoad mImageLoad;

    /**
     * Message codes for ListDataUpHandler; the UIHANDER codes below reuse the same numbers but go
     * to a different handler, so they never clash.
     */
    static final int DATA_UP_SET_DEFAULT_SERVER = 0;
    static final int DATA_UP_LIST_UP = 1;

    static final int UIHANDER_DATA_UPDATE = 0;
    static final int UIHANDER_LOADING_START = 1;
    static final int UIHANDER_LOADING_STOP = 2;

    public MediaSharePage(Context context) {
        super(context);
        initData();
        initView();
    }

    public MediaSharePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initView();
    }

    /**
     * Sets up the image loader before creatDeviceList, because DeviceAdapter rows load server
     * icons through mImageLoad. The server scan starts here, and the dmsInfoGet request is sent
     * only when the application reports net type 0.
     */
    private void initData() {
        mImageLoadConfig = ImageLoadConfig.getInstance(getContext());
        mImageLoad = ImageLoad.getInstance();
        mImageLoad.init(mImageLoadConfig);
        // The generic media-share title stays until a server is selected or auto-selected.
        mCurrentDeviceName = getContext().getString(R.string.media_share_title);
        creatDeviceList();
        if (((BeaconApplication) getContext().getApplicationContext()).getNetType() == 0) {
            HC_Action.getInstance().dmsInfoGet(mAsyCallBackListener);
        }
    }

    /**
     * Receives each server list from the ServerSelect scan. Selection changes happen under the
     * page lock shared with the device-click listener, and every view update is posted to
     * ListDataUpHandler instead of being done here.
     */
    ListUI mDeviceDataListener = new ListUI() {
        public void setListData(List<Map<String, Object>> listData) {
            // isLoss stays true unless the current bookmark, or a newly chosen default, is found
            // in listData. An empty list therefore counts as losing the current server, unless it
            // is the internet server entry, which the scan never lists.
            synchronized (MediaSharePage.this) {
            boolean isLoss = true;
            for (int i = 0; i < listData.size(); i++) {
                // Each map must hold a Bookmark value; toString would throw on a missing one.
                String bookmark = listData.get(i).get("Bookmark").toString();
                // Auto-selection happens only while no current server is set: it takes the server
                // lost earlier (mBookmarkBack), or, when nothing was lost, the one whose bookmark
                // equals HomeCloudData.getHccUuid(). Example: server A disappears, so
                // mBookmarkBack becomes A and the current uuid null; a later scan listing A makes
                // it current again.
                if (bookmark != null && HomeCloudData.getCurServerUuid() == null &&
                        (bookmark.equals(mBookmarkBack) || (bookmark.equals(HomeCloudData.getHccUuid()) && mBookmarkBack == null))) {
                    isLoss = false;
                    mBookmark = bookmark;
                    mBookmarkBack = null;
                    HomeCloudData.setCurServerUuid(mBookmark);
                    // The title text comes from the list entry; the view itself changes only when
                    // ListDataUpHandler runs.
                    mCurrentDeviceName =  (String) listData.get(i).get("Name");
                    ListDataUpHandler.sendEmptyMessage(DATA_UP_SET_DEFAULT_SERVER);
                    break;
                } else if (mBookmark!=null && isLoss && mBookmark.equalsIgnoreCase(bookmark)) {
                    isLoss = false;
                }
            }
            // Moves the lost bookmark into mBookmarkBack, clears the current server and resets the
            // title to the generic media-share text.
            if (isLoss && mBookmark != null
                    && !(mInternetServerMap != null && mBookmark.equals(mInternetServerMap.get("Bookmark")))) {
                mBookmarkBack = mBookmark;
                mBookmark = null;
                HomeCloudData.setCurServerUuid(mBookmark);
                mCurrentDeviceName = getContext().getString(R.string.media_share_title);
                ListDataUpHandler.sendEmptyMessage(DATA_UP_SET_DEFAULT_SERVER);
            }
            }
            // The list is posted even when the selection did not change, so the popup always
            // reflects the latest scan.
            Message msg = new Message();
            msg.obj = listData;
            msg.what = DATA_UP_LIST_UP;
            ListDataUpHandler.sendMessage(msg);
        }
    };

    /**
     * Created with no looper argument, so it handles messages on the thread that built the page,
     * where view changes are allowed.
     */
    Handler ListDataUpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_UP_LIST_UP:
                    // Takes over the scanned list object itself and appends the internet entry at
                    // its end, so DeviceAdapter shows it as the last row.
                    mServerListData = (List<Map<String, Object>>) msg.obj;
                    if (mInternetServerMap != null) {
                        mServerListData.add(mInternetServerMap);
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case DATA_UP_SET_DEFAULT_SERVER:
                    // Leaves the shared title view alone while it shows the file-manage title;
                    // mDeviceName must already have been given through setTitleView.
                    if (!(getResources().getString(R.string.file_manage_title).equalsIgnoreCase(mDeviceName.getText().toString()))) {
                        if (null != mDeviceName) {
                            mDeviceName.setText(mCurrentDeviceName);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Feeds the items of a server not flagged as Twonky from mDmsDatas into mDmsListView; each
     * row's tag caches its title TextView so reused rows skip findViewById.
     */
    private class DmsAdapter extends BaseAdapter {

        private static final String TAG = "DmsAdapter";
        private LayoutInflater mInflater;

        public DmsAdapter() {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mDmsDatas.size();
        }

        public ArrayList<MediaDataM> getData() {
            return mDmsDatas;
        }

        public MediaDataM getItem(int i) {
            return mDmsDatas.get(i);
        }

        /**
         * Item ids are not used; every row reports 0.
         */
        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            TextView itemHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.dms_item, viewGroup, false);
                itemHolder = (TextView) view
                        .findViewById(R.id.name);
                view.setTag(itemHolder);
            } else {
                itemHolder = (TextView) view.getTag();
            }
            // Each row shows only the item's title.
            itemHolder.setText(getItem(position).getTitle());
            return view;
        }
    }

    /**
     * Handles a pick in the device popup: the selection is written under the page lock, the popup
     * closes, then the page either loads the server's items or switches to the cover view. Each
     * map needs a Boolean is_twonkey_server value, since it is unboxed without a null check.
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Map<String, Object> item = ((DeviceAdapter) parent.getAdapter()).getItem(position);
            synchronized (MediaSharePage.this) {
                mBookmark = item.get("Bookmark").toString();
                mCurrentDeviceName = (String) item.get("Name");
                HomeCloudData.setCurServerUuid(mBookmark);
                mDeviceName.setText(mCurrentDeviceName);
            }
            if (mDeviceWindow != null && mDeviceWindow.isShowing()) {
                mDeviceWindow.dismiss();
            }
            // Old items are cleared and a spinner shown before a worker thread browses the server;
            // the worker only builds a new list, and UIHandler copies it into mDmsDatas on the
            // page's thread.
            if (!(Boolean) item.get("is_twonkey_server")) {
                UIHandler.sendEmptyMessage(UIHANDER_LOADING_START);
                removeAllForOtherDMS();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Reads mBookmark, which was set above before the thread started.
                        ArrayList<MediaDataM> datas = initDataForOhterDMS();
                        Message msg = UIHandler.obtainMessage(UIHANDER_DATA_UPDATE, datas);
                        UIHandler.sendMessage(msg);
                    }
                }).start();
            } else {
                // Shows the cover layout; until the other-server list has been built once,
                // changeDMS does nothing.
                changeDMS((Boolean) item.get("is_twonkey_server"));
            }
        }
    };

    private ServerContext mContextS = null;

    /**
     * Rows shown by DmsAdapter; changed only through UIHandler and removeAllForOtherDMS, never by
     * the worker thread.
     */
    ArrayList<MediaDataM> mDmsDatas = new ArrayList<MediaDataM>();

    /**
     * Looked up lazily by initViewForOtherDMS; while it is null, changeDMS leaves both layouts as
     * they are.
     */
    private RelativeLayout mOther_dms_layout = null;

    private ImageView shadowV = null;

    /**
     * For a data update, the views are bound or refreshed before changeDMS(false), because
     * changeDMS does nothing until mOther_dms_layout has been found.
     */
    Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UIHANDER_DATA_UPDATE:
                    if (mDmsDatas != null) {
                        mDmsDatas.clear();
                        mDmsDatas.addAll((Collection<? extends MediaDataM>) msg.obj);
                        initViewForOtherDMS();
                        changeDMS(false);
                    }
                    break;
                case UIHANDER_LOADING_START:
                    setloadingVisible(View.VISIBLE);
                    break;
                case UIHANDER_LOADING_STOP:
                    setloadingVisible(View.GONE);
                    break;
            }
        }
    };

    /**
     * Opens the chosen item of the other server in MediaListForOtherDmsActivity, passing its
     * bookmark and title.
     */
    AdapterView.OnItemClickListener mOtherDmsOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's adapter is DmsAdapter, so the item is a MediaDataM.
            MediaDataM item = (MediaDataM) mDmsListView.getAdapter().getItem(position);
            Intent intent = new Intent(getContext(), MediaListForOtherDmsActivity.class);
            intent.putExtra("bookmark", item.getBookmark());
            intent.putExtra("title", item.getTitle());
            getContext().startActivity(intent);
        }
    };

    /**
     * Binds the cover views and routes their clicks to onClick. The cover strip height is 7/30 of
     * the screen width, multiplied before dividing: a 1280-pixel width gives 8960 / 30 = 298
     * pixels after integer truncation.
     */
    protected void initView() {
        super.initView();
        inflate(getContext(), R.layout.media_share_page, this);
        mLinearLayout = (LinearLayout) findViewById(R.id.media_cover_area);
        mTwonky_dms_layout = (RelativeLayout) findViewById(R.id.twonky_dms_layout);
        mOtherDmsLoadView = (ProgressBar) findViewById(R.id.dms_loading);
        mShadowImage = (ImageView) findViewById(R.id.home_item_shadow);
        mVideoCover = (RelativeLayout) findViewById(R.id.video_cover);
        mMusicArea = (RelativeLayout) findViewById(R.id.music_area);
        mPictureCover = (RelativeLayout) findViewById(R.id.picture_cover);

        mMusicOperatorArea = (RelativeLayout) findViewById(R.id.music_operator_area);
        mMusicPlay = (ToggleButton) findViewById(R.id.music_operator_button);
        mMusicName = (TextView) findViewById(R.id.music_name);
        mMusicStatus = (TextView) findViewById(R.id.music_status);

        mMusicPlay.setOnClickListener(this);
        mVideoCover.setOnClickListener(this);
        mMusicArea.setOnClickListener(this);
        mPictureCover.setOnClickListener(this);
        mLinearLayout.getLayoutParams().height = (((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() * 7) / 30;
    }

    /**
     * Must be called before anything sets the title: onStart, onResume, showDeviceList (which
     * anchors the popup to this view) and ListDataUpHandler all use mDeviceName.
     */
    public void setTitleView(TextView title) {
        mDeviceName = title;
        mDeviceName.setText(mCurrentDeviceName);
    }

    /**
     * Re-applies the selected server's name to the title view each time the page resumes.
     */
    public void onResume() {
        if (mCurrentDeviceName != null) {
            mDeviceName.setText(mCurrentDeviceName);
        }
    }

    @Override
    public void onStart() {
        if (mCurrentDeviceName != null) {
            mDeviceName.setText(mCurrentDeviceName);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the most recent ServerSelect and tears down the shared image loader, then drops the
     * page's loader references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mServerSelect.onRelease();
        mImageLoad.destroy();
        mImageLoad = null;
        mImageLoadConfig = null;

    }

    /**
     * Every target gets the current bookmark as the bookmark extra. With no server selected, any
     * click opens the device picker instead.
     */
    public void onClick(View v) {
        Intent intent = new Intent();
        if (mBookmark != null) {
            intent.putExtra("bookmark", mBookmark);
            switch (v.getId()) {
                case R.id.video_cover:
                    intent.setClass(getContext(), VideoTabActivity.class);
                    getContext().startActivity(intent);
                    break;
                case R.id.music_area:
                    intent.setClass(getContext(), MusicTabActivity.class);
                    getContext().startActivity(intent);
                    break;
                case R.id.picture_cover:
                    intent.setClass(getContext(), PictureTabActivity.class);
                    getContext().startActivity(intent);
                    break;
                case R.id.music_operator_button:
                    try {
                        // The toggle has already flipped when this runs, so a checked button means
                        // play was asked for; nothing is sent while no service is set or the
                        // player is already in the requested state.
                        if (mMusicPlay.isChecked() && mService != null && !mService.isPlaying()) {
                            mService.play();
                        } else if (!mMusicPlay.isChecked() && mService != null && mService.isPlaying()) {
                            mService.pause();
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            showDeviceList();
        }
    }

    /**
     * Shows the music bar while a track plays, or while paused with a path loaded; with no service
     * or no path it is hidden. A failing remote call leaves the remaining views as they were.
     */
    public void updateStatus() {
        if (mService == null) {
            mMusicOperatorArea.setVisibility(View.GONE);
        } else {
            try {
                mMusicName.setText(mService.getTrackName());
                if (mService.isPlaying()) {
                    mMusicOperatorArea.setVisibility(View.VISIBLE);
                    mMusicStatus.setText(R.string.home_music_play);
                    mMusicPlay.setChecked(true);
                } else if (mService.getPath() != null) {
                    mMusicOperatorArea.setVisibility(View.VISIBLE);
                    mMusicStatus.setText(R.string.home_music_pause);
                    mMusicPlay.setChecked(false);
                } else {
                    mMusicOperatorArea.setVisibility(View.GONE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setService(IMusicPlaybackService service) {
        mService = service;
    }

    /**
     * Builds the popup on first use, then centres it horizontally below the title bar. Example: a
     * 1280-pixel screen gives a 426-pixel popup, so x = 640 - 213 = 427.
     */
    public void showDeviceList() {
        if (mDeviceWindow == null) {
            creatDeviceList();
        }
        mDeviceWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.media_share_popup_bg));
        int x = ((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() / 2 - mDeviceWindow.getWidth() / 2;
        mDeviceWindow.showAtLocation(mDeviceName, Gravity.NO_GRAVITY, x, getContext().getResources()
                .getDimensionPixelOffset(R.dimen.common_screen_title_height));
        mDeviceWindow.update();
        mDeviceWindow.setFocusable(true);
    }

    /**
     * Starts a new ServerSelect scan on its own thread and builds the popup that lists its
     * results. The spinner shows while no list has arrived and is hidden by DeviceAdapter once a
     * non-empty list is drawn. The window is a third of the screen width and three fifths of its
     * height, both by integer division: 1280 x 800 gives 426 x 480.
     */
    private void creatDeviceList() {
        mServerSelect = new ServerSelect(getContext(),mDeviceDataListener);
        new Thread(mServerSelect).start();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.device_select_popup, null);
        mLoadView = (ProgressBar) view.findViewById(R.id.progressBar);
        mListView = (ListView) view.findViewById(R.id.device_select_list);
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mAdapter = new DeviceAdapter(getContext());
        mListView.setAdapter(mAdapter);
        if (mServerListData == null) {
            mLoadView.setVisibility(View.VISIBLE);
        }

        int w = (((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() / 3) * 1;
        int h = (((BeaconApplication) getContext().getApplicationContext()).getScreenHeight() / 5) * 3;
        mDeviceWindow = new PopupWindow(view, w, h, true);
    }

    /**
     * Renders mServerListData, counting a null list as empty. Rows need Name and Bookmark entries;
     * a String Icon is loaded through mImageLoad, anything else falls back to the generic server
     * icon. The check mark shows only on the row whose bookmark equals the current server uuid.
     */
    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DeviceAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mServerListData == null ? 0 : mServerListData.size();
        }

        public Map<String, Object> getItem(int i) {
            return mServerListData.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.media_dev_select_item, viewGroup, false);
                holder = new ViewHolder();
                holder.device_name = (TextView) view.findViewById(R.id.dev_name);
                holder.image = (ImageView) view.findViewById(R.id.dev_icon);
                holder.label = (ImageView) view.findViewById(R.id.dev_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Map<String, Object> data = getItem(position);
            String name = (String) data.get("Name");
            String bookMark = data.get("Bookmark").toString();
            holder.device_name.setText(name);
            if (data.get("Icon") != null && ((data.get("Icon")) instanceof String)) {
                mImageLoad.displayImage((String) data.get("Icon"), holder.image, mImageLoadingListener);
            } else {
                holder.image.setBackgroundResource(R.drawable.icon_server);
            }
            if (HomeCloudData.getCurServerUuid() != null) {
                if (HomeCloudData.getCurServerUuid().equals(bookMark)) {
                    holder.label.setVisibility(View.VISIBLE);
                } else {
                    holder.label.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.label.setVisibility(View.INVISIBLE);
            }

            // Hides the popup spinner once a row is drawn from a non-empty list.
            if (!mServerListData.isEmpty()) {
                mLoadView.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {
            TextView device_name;
            ImageView image;
            ImageView label;
        }

        /**
         * All four callbacks are empty, so icon load results need no handling here.
         */
        ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onLoadingFailed(FailDisplayReason failReason) {

            }

            @Override
            public void onLoadingCancelled() {

            }

            @Override
            public void onLoadingComplete(Bitmap bitmap) {

            }
        };
    }

    /**
     * Runs on the worker thread. Resolves the ServerContext for mBookmark and copies each item it
     * can move to into a MediaDataM with its bookmark and title; indices where goIndex fails are
     * skipped. A null context yields an empty list, which the view then shows as the empty state.
     */
    private ArrayList<MediaDataM> initDataForOhterDMS() {
        ArrayList<MediaDataM> datas = new ArrayList<MediaDataM>();
        mContextS = GetServerContext.getInstance().getServerContext(
                Bookmark.toBookmark(mBookmark));

        if (mContextS != null) {
            for (int i = 0; i < mContextS.getCount(); i++) {
                if (mContextS.goIndex(i)) {
                    MediaDataM data = new MediaDataM();
                    // This bookmark is what the item click later passes on as the bookmark extra.
                    data.setBookmark(mContextS.getBookmark().toString());
                    data.setTitle(mContextS.extractMetadata(
                            MediaObjectMetadata.TITLE, 0));
                    data.setInternet(0);
                    datas.add(data);
                }
            }
        }
        return datas;
    }

    /**
     * On the first call, finds the other-server views and attaches DmsAdapter; later calls only
     * notify it. The list height fits the items up to two rows and is capped at three: one item
     * gives one row height, five give three. An empty list hides the list and shadow, shows the
     * error face and reserves three rows.
     */
    private void initViewForOtherDMS() {

        int height = (int) getContext().getResources().getDimension(R.dimen.common_cover_item_height);
        UIHandler.sendEmptyMessage(UIHANDER_LOADING_STOP);

        if (mOther_dms_layout == null) {
            mOther_dms_layout = (RelativeLayout) findViewById(R.id.other_dms_layout);
            // Same id looked up from the same root as mShadowImage, so both fields reach the same
            // shadow view.
            shadowV = (ImageView) findViewById(R.id.home_item_shadow);
            mEmptyV = (ImageView) mOther_dms_layout.findViewById(R.id.list_empty);
            mDmsListView = (ListView) mOther_dms_layout.findViewById(R.id.music_list);
            mDmsListView.setDivider(getResources().getDrawable(R.drawable.dms_divder));
            mDmsListView.setOnItemClickListener(mOtherDmsOnItemClickListener);
            dmsListContainer = (LinearLayout) findViewById(R.id.dms_list_container);

            mDmsAdapter = new DmsAdapter();
            mDmsListView.setAdapter(mDmsAdapter);
        } else {
            mDmsAdapter.notifyDataSetChanged();
        }
        if (mDmsDatas.size() <= 2) {
            mOther_dms_layout.getLayoutParams().height = height * mDmsDatas.size();
        } else {
            mOther_dms_layout.getLayoutParams().height = height * 3;
        }

        if (mDmsDatas.isEmpty()) {
            shadowV.setVisibility(View.GONE);
            dmsListContainer.setVisibility(View.GONE);
            mEmptyV.setImageResource(R.drawable.search_error_face);
            mOther_dms_layout.getLayoutParams().height = height * 3;
        } else {
            dmsListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the current list at once so items of the previous server do not stay visible while
     * the new one loads.
     */
    private void removeAllForOtherDMS() {
        mDmsDatas.clear();
        if (mDmsAdapter != null) {
            mDmsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True shows the cover layout and shadow, false the other-server list; the loading spinner is
     * stopped either way.
     */
    private void changeDMS(boolean flag) {
        if (mOther_dms_layout != null) {
            UIHandler.sendEmptyMessage(UIHANDER_LOADING_STOP);
            if (flag == true) {
                mTwonky_dms_layout.setVisibility(View.VISIBLE);
                mShadowImage.setVisibility(View.VISIBLE);
                mOther_dms_layout.setVisibility(View.GONE);
            } else {
                mTwonky_dms_layout.setVisibility(View.GONE);
                mShadowImage.setVisibility(View.GONE);
                mOther_dms_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setloadingVisible(int visible) {
        mOtherDmsLoadView.setVisibility(visible);
    }

    /**
     * Receives the dmsInfoGet result; a response code of -1 and every interface type other than 75
     * are ignored, as are the responses 9999 and 9998.
     */
    private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {
        @Override
        public void onPreExecute(int nat) {
        }

        @Override
        public void onComplete(int interfaceType, int responseCode, String response) {
            if (responseCode != -1) {
                switch (interfaceType) {
                    case 75:
                        if ((response != null) && !("9999".equals(response))
                                && !("9998".equals(response))) {
                            JSONObject dms_jobj;
                            try {
                                dms_jobj = new JSONObject(response);
                                JSONObject jobj = dms_jobj.getJSONObject("root");
                                JSONObject device_jobj = jobj.getJSONObject("device");

                                // The device UDN becomes the current bookmark and a map flagged as
                                // a Twonky server is built for it, so picking it shows the cover
                                // view. getString is the last call here that can throw, so a
                                // JSONException leaves all state unchanged.
                                mBookmark = device_jobj.getString("UDN");
                                mCurrentDeviceName = getContext().getString(R.string.media_share_title);
                                mInternetServerMap = new HashMap<String, Object>();
                                mInternetServerMap.put("Name", mCurrentDeviceName);
                                mInternetServerMap.put("Bookmark", mBookmark);
                                mInternetServerMap.put("is_twonkey_server", true);
                                if (mServerListData == null) {
                                    mServerListData = new ArrayList<Map<String, Object>>();
                                }
                                // Goes to the front of the current list, while each later scan
                                // result gets it appended at the end instead.
                                mServerListData.add(0, mInternetServerMap);
                                mAdapter.notifyDataSetChanged();
                                // With a current uuid set, the scan callback's auto-select branch
                                // cannot pick another server, since it requires that uuid to be
                                // null.
                                HomeCloudData.setCurServerUuid(mBookmark);
                                ListDataUpHandler.sendEmptyMessage(DATA_UP_SET_DEFAULT_SERVER);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancelled(int interfaceType) {
        }
    };
}
