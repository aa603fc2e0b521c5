/*
 * A panel view that lists the renderers media has been sent to, sends new media to a renderer, and
 * tracks each renderer's playback state. The three playTo methods pick a renderer: the one given,
 * else a saved default, else one chosen in a picker activity. They then hand the job to
 * TwonkyMiddle. On success its callback mListener calls addPlayData to add or refresh an entry and
 * attach mRendererStatusAdapter, whose status events pass through mHandler to update that entry
 * and redraw the list. Entries live in a static list shared with PlayControlAdapter, and a
 * broadcast receiver registered in the constructor keeps the Wi-Fi button in step with
 * connectivity.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.MouseRunningActivity;
import com.lenovo.homecloudpad.PlayControlDetailActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.SettingHCCBroadcastDeviceListActivity;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.PlayControlData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.twonky.TwonkyCallback;
import com.lenovo.homecloudpad.twonky.TwonkyMiddle;
import com.lenovo.homecloudpad.twonky.TwonkyResult;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.util.TextUtils;

import java.util.ArrayList;

public class PlayControl extends LinearLayout {

    private final static String TAG = "PlayControl";
    /**
     * What codes for mHandler messages; the first three match the three renderer status callbacks
     * forwarded by mRendererStatusAdapter.
     */
    static final int UIHANDER_PLAYING = 0;
    static final int UIHANDER_PAUSED_PLAYBACK = 1;
    static final int UIHANDER_STOPPED = 2;
    static final int UIHANDER_DATA_UPDATE = 3;

    private ListView mListView;
    private TextView mWifiBtnV;
    private TextView mControlBtnV;
    private TextView mEditBtnV;
    private ImageView mHandleView;
    private ImageView mHandleViewBg;
    private TextView mImageV;
    private PlayControlAdapter mAdapter;
    /**
     * When true each row shows a close icon and tapping it asks to delete the entry, otherwise
     * rows show an arrow; toggled by the edit button and forced false by updateEditBt when the
     * list is empty.
     */
    private boolean mIsEditStatus = false;

    /**
     * Static, so every PlayControl instance and its adapter read the same renderer entries and
     * they survive the view being rebuilt; clearData empties it wholesale and delPlayData removes
     * single entries.
     */
    private static ArrayList<PlayControlData> mDataList = new ArrayList<PlayControlData>();
    /**
     * Static entry for the HCC device, filled in by addHccData; a freshly inflated view takes its
     * name for both the Wi-Fi button and the renderer label, and the Wi-Fi and control buttons act
     * on it.
     */
    private static PlayControlData mHccData = new PlayControlData();

    public PlayControl(Context context) {
        super(context);
        // initData must run first, because it builds the adapter that initView attaches to the
        // list.
        initData();
        initView();
    }

    public PlayControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initView();
    }

    private void initData() {
        // Registered for the whole life of the view; the owner has to pair it with
        // unRegisterBoradcastReceiver.
        registerBoradcastReceiver();
        mAdapter = new PlayControlAdapter();
    }

    protected void initView() {
        // Inflates into this layout itself, so every findViewById below must run after this line.
        inflate(getContext(), R.layout.play_control_device_list, this);
        initGuide();
        mListView = (ListView) findViewById(R.id.device_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mWifiBtnV = (TextView) findViewById(R.id.wifi_bt);
        mControlBtnV = (TextView) findViewById(R.id.control_bt);
        mEditBtnV = (TextView) findViewById(R.id.edit_bt);

        mWifiBtnV.setOnClickListener(mOnClickListener);
        mControlBtnV.setOnClickListener(mOnClickListener);
        mEditBtnV.setOnClickListener(mOnClickListener);

        mImageV = (TextView) findViewById(R.id.renderer_name);
        mImageV.setOnClickListener(mOnClickListener);
        mImageV.setText(mHccData.getDeviceName());
        mWifiBtnV.setText(mHccData.getDeviceName());
        setOnClickListener(mOnClickListener);

        // Sync the buttons with the shared static state, which may already hold entries from an
        // earlier instance.
        updateEditBt();
        updateWifiBt();
        updateHccControlBt();
    }

    private ImageView mGuideBg;
    private ImageView mGuideImage1_1;
    private ImageView mGuideImage1_2;
    private TextView mGuideText1;
    private TextView mGuideText2;
    private ImageView mGuideImage3;
    private TextView mGuideText3;

    private void initGuide() {
        mGuideBg = (ImageView) findViewById(R.id.guide_bg);
        mGuideImage1_1 = (ImageView) findViewById(R.id.guide_play_control_image1_1);
        mGuideImage1_2 = (ImageView) findViewById(R.id.guide_play_control_image1_2);
        mGuideText1 = (TextView) findViewById(R.id.guide_play_control_text1);
        mGuideText2 = (TextView) findViewById(R.id.guide_play_control_text2);
        mGuideImage3 = (ImageView) findViewById(R.id.guide_play_control_image3);
        mGuideText3 = (TextView) findViewById(R.id.guide_play_control_text3);
        mGuideText2.setText(getResources().getString(R.string.beacon_remote_control)
                + "\n" + getResources().getString(R.string.beacon_remote_control_prompt));
        // The guide overlay is shown only while the preference key is still set; tapping its
        // background clears the key for good.
        if (HomeCloudPreferences.isGuideVisible("guide_play_control")) {
            setGuideVisible(View.VISIBLE);
        }

        mGuideBg.setOnClickListener(mOnClickListener);
    }

    private void setGuideVisible(int visible) {
        mGuideBg.setVisibility(visible);
        mGuideImage1_1.setVisibility(visible);
        mGuideImage1_2.setVisibility(visible);
        mGuideText1.setVisibility(visible);
        mGuideText2.setVisibility(visible);
        mGuideText3.setVisibility(visible);
        mGuideImage3.setVisibility(visible);
    }

    OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.wifi_bt:
                Intent intent = new Intent(
                        getContext(),
                        MouseRunningActivity.class);
                // The mouse activity receives the HCC device's IP and name as last set by
                // addHccData.
                intent.putExtra("connectIp", mHccData.getIp());
                intent.putExtra("device_name", mHccData.getDeviceName());
                getContext().startActivity(intent);
                break;
            case R.id.control_bt:
                startPlayControlDetailActivity(mHccData);
                break;
            case R.id.edit_bt:
                // Toggle the selected state and mirror it into mIsEditStatus; notifying the
                // adapter redraws every row so the row icons switch between close and arrow.
                mEditBtnV.setSelected(!mEditBtnV.isSelected());
                if (mEditBtnV.isSelected()) {
                    mIsEditStatus = true;
                } else {
                    mIsEditStatus = false;
                }
                mAdapter.notifyDataSetChanged();
                break;
            // Hides the guide and saves the choice so initGuide and updateView keep it hidden; it
            // then falls through to default, which only breaks.
            case R.id.guide_bg:
                setGuideVisible(View.GONE);
                HomeCloudPreferences.setGuideVisible(
                        "guide_play_control", false);
                HomeCloudPreferences.save();
            default:
                break;
            }
        }
    };

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The position indexes straight into mDataList because the adapter serves that same
            // list in order.
            PlayControlData data = mDataList.get(position);
            startPlayControlDetailActivity(data);
        }
    };

    /**
     * Renderer status callbacks only forward the RendererContext to mHandler, so list updates
     * happen on the handler's thread rather than the caller's; msg just holds the message being
     * sent.
     */
    RendererStatusAdapter mRendererStatusAdapter = new RendererStatusAdapter() {
        private Message msg = null;
        @Override
        public void onRendererPlaying(RendererContext rc) {
            android.util.Log.d(TAG,"onRendererPlaying");
            msg = mHandler.obtainMessage(UIHANDER_PLAYING,rc);
            mHandler.sendMessage(msg);

        }
        @Override
        public void onRendererPausedPlayback(RendererContext rc) {
            android.util.Log.d(TAG,"onRendererPausedPlayback");
            msg = mHandler.obtainMessage(UIHANDER_PAUSED_PLAYBACK,rc);
            mHandler.sendMessage(msg);
        }
        @Override
        public void onRendererStopped(RendererContext rc) {
            android.util.Log.d(TAG,"onRendererStopped");
            msg = mHandler.obtainMessage(UIHANDER_STOPPED,rc);
            mHandler.sendMessage(msg);
        }

    };

    /**
     * Maps a renderer status message back to its list entry by bookmark and sets that entry's play
     * state. Messages whose context has no bookmark, or whose bookmark matches no entry (for
     * example one removed by delPlayData), change nothing.
     */
    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            android.util.Log.d(TAG, "RendererStatus =" + msg.what);
            if (((RendererContext) msg.obj).getBookmark() == null) {
                android.util.Log.e(TAG, "getBookmark() is null");
                return;
            }
            int order = getRendererOrder(((RendererContext) msg.obj)
                    .getBookmark().toString());
            android.util.Log.d(TAG, "RendererStatus order" + order);
            if (order >= 0) {
                switch (msg.what) {
                case UIHANDER_PLAYING:
                    mDataList.get(order).setMediaPlayState(
                            RendererStatus.PLAYING);
                    mAdapter.notifyDataSetChanged();
                    break;
                case UIHANDER_PAUSED_PLAYBACK:
                    mDataList.get(order).setMediaPlayState(
                            RendererStatus.PAUSED_PLAYBACK);
                    mAdapter.notifyDataSetChanged();
                    break;
                case UIHANDER_STOPPED:
                    mDataList.get(order).setMediaPlayState(
                            RendererStatus.STOPPED);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    /**
     * Built with the no-argument Handler constructor during field initialisation, so it binds to
     * the looper of the thread that constructs the view.
     */
    private Handler mHandler = new UIHandler();

    /**
     * Sends the whole entry as a Serializable extra under renderer_data, so PlayControlData has to
     * stay serializable.
     */
    private void startPlayControlDetailActivity(PlayControlData data) {
        Intent intent = new Intent(getContext(), PlayControlDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("renderer_data", data);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Linear search returning the index of the first entry whose bookmark matches the given
     * string, or -1 if none does; with entries A, B, C and a string matching B the result is 1.
     * Callers treat any negative value as not found.
     */
    private int getRendererOrder(String bookmark) {
        if (bookmark == null) {
            android.util.Log.e(TAG, "getExistRenderer param is null!!!");
        }
        int size = mDataList.size();
        int position = -1;
        for (int i = 0; i < size; i++) {
            if (mDataList.get(i).getBookmark().matches(bookmark)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Updates the existing entry for this bookmark, or creates a renderer context that listens for
     * status changes and appends a new one. The entry is still added when the context cannot be
     * created; it just receives no status callbacks.
     */
    private void addPlayData(String bookmark, String mediaType, RendererStatus status, String devicename) {
        // A null or empty bookmark adds nothing and leaves the adapter and edit button untouched.
        if (bookmark == null || TextUtils.isEmpty(bookmark)) {
            android.util.Log.e(TAG, "addPlayData param is null!!!");
            return;
        }

        PlayControlData data = null;
        int order = getRendererOrder(bookmark);
        // A context is created only for bookmarks not yet listed, so each renderer gets one status
        // listener however often media is sent to it.
        if (order < 0) {
            RendererContext rContext = MediaControl.createRendererContext();
            if (rContext == null) {
                android.util.Log.e(TAG, "Error creating context: " + MediaControlResult.getLastResult());
            } else {
                rContext.goBookmark(Bookmark.toBookmark(bookmark));
                rContext.addRendererStatusListener(mRendererStatusAdapter);
            }
        }

        if (order >= 0) {
            // A null status keeps the entry's previous play state, while the media type is always
            // recomputed; an existing video entry that receives audio with no status keeps its
            // state and switches its icon to audio.
            if (status != null) {
                mDataList.get(order).setMediaPlayState(status);
            }
            data = mDataList.get(order);
            setRendererType(data, mediaType);
        } else {
            data = new PlayControlData();
            // Twonky entries are tagged twonky; the HCC entry is tagged hcc in addHccData.
            data.setDmsStyle("twonky");
            data.setBookmark(Bookmark.toBookmark(bookmark));
            data.setDeviceName(devicename);
            if (status != null) {
                data.setMediaPlayState(status);
            }
            setRendererType(data, mediaType);
            mDataList.add(data);
        }
        if (mAdapter != null) {
            // The list now holds at least one entry, so edit mode becomes available.
            mEditBtnV.setEnabled(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears all three type flags and then sets at most one, comparing case-insensitively with
     * MediaType names; video yields only the video flag, and null or an unknown type leaves all
     * three false so the row shows no type icon.
     */
    private void setRendererType(PlayControlData data, String mediaType) {
        data.setImage(false);
        data.setAudio(false);
        data.setVideo(false);
        if (MediaType.IMAGE.toString().equalsIgnoreCase(mediaType)) {
            data.setImage(true);
        } else if (MediaType.AUDIO.toString().equalsIgnoreCase(mediaType)) {
            data.setAudio(true);
        } else if (MediaType.VIDEO.toString().equalsIgnoreCase(mediaType)) {
            data.setVideo(true);
        }
    }

    public void addHccData() {
        // Nothing changes until the application knows a render UDN; the IP is then read from the
        // application's HCC device object, which must also be present.
        if (((BeaconApplication)getContext().getApplicationContext()).getRenderUdn() != null) {
            mHccData.setDmsStyle("hcc");
            mHccData.setBookmark(Bookmark.toBookmark(((BeaconApplication) getContext().getApplicationContext()).getRenderUdn()));
            mHccData.setDeviceName(((BeaconApplication) getContext()
                    .getApplicationContext()).getRenderName());
            mHccData.setIp(((BeaconApplication) getContext()
                    .getApplicationContext()).getHccDevice().getIp());
            mWifiBtnV.setText(mHccData.getDeviceName());
            mImageV.setText(mHccData.getDeviceName());
        }
    }

    /**
     * Empties the shared list for every instance; views showing it refresh on their next adapter
     * notification.
     */
    public static void clearData() {
        mDataList.clear();
    }

    /**
     * Resolves the renderer in order: the given mark, else the saved default for fromType, else
     * the picker activity started for result with request code 1, carrying the media mark so the
     * choice can be completed there. The context must be an Activity for that last case; a null
     * media mark or context only logs and returns.
     */
    public void playTo(String rendenerMark, String mediamark, Context context, int fromType) {
        if (mediamark == null || context == null) {
            android.util.Log.e(TAG, "playTo() param is null!!!");
            return;
        }
        android.util.Log.d(TAG, "rendenerMark = " + rendenerMark);
        android.util.Log.d(TAG, "mediaMark = " + mediamark);

        if (rendenerMark == null) {
            rendenerMark = SettingHCCBroadcastDeviceListActivity.queryPlayTo(context, fromType);
        }
        if (rendenerMark == null) {
            Intent intent = new Intent(context, SettingHCCBroadcastDeviceListActivity.class);
            intent.putExtra("mediamark", mediamark);
            intent.putExtra("fromType", fromType);
            intent.putExtra("renderer_device_screen_bg", 1);
            ((Activity) context).startActivityForResult(intent, 1);
        } else {
            TwonkyMiddle twonkyMiddle = TwonkyMiddle.getInstance();
            twonkyMiddle.playToForBookmark(mListener, rendenerMark, mediamark);
        }
    }

    /**
     * Same renderer resolution as the single-mark variant, but for media described by metadata,
     * URL and MIME type; only fromType and the screen flag are passed to the picker.
     */
    public void playTo(String rendenerMark, String metadata, String url, String mimetype, Context context, int fromType) {
        if (metadata == null || url == null || context == null) {
            android.util.Log.e(TAG, "playTo() param is null!!!");
            return;
        }
        android.util.Log.d(TAG, "rendenerMark = " + rendenerMark);

        if (rendenerMark == null) {
            rendenerMark = SettingHCCBroadcastDeviceListActivity.queryPlayTo(context, fromType);
        }
        if (rendenerMark == null) {
            Intent intent = new Intent(context, SettingHCCBroadcastDeviceListActivity.class);
            intent.putExtra("fromType", fromType);
            intent.putExtra("renderer_device_screen_bg", 1);
            ((Activity) context).startActivityForResult(intent, 1);
        } else {
            TwonkyMiddle twonkyMiddle = TwonkyMiddle.getInstance();
            twonkyMiddle.playToForMetaData(mListener, rendenerMark, metadata, url, mimetype);
        }
    }

    /**
     * List variant: the whole list of media marks goes to playToList, or to the picker as
     * media_play_list when no renderer is known.
     */
    public void playTo(String rendenerMark, ArrayList<String> mediamark, Context context, int fromType) {
        if (mediamark == null || context == null) {
            android.util.Log.e(TAG, "playTo() param is null!!!");
            return;
        }
        android.util.Log.d(TAG, "rendenerMark = " + rendenerMark);

        if (rendenerMark == null) {
            rendenerMark = SettingHCCBroadcastDeviceListActivity.queryPlayTo(context, fromType);
        }
        if (rendenerMark == null) {
            Intent intent = new Intent(context, SettingHCCBroadcastDeviceListActivity.class);
            intent.putExtra("fromType", fromType);
            intent.putExtra("renderer_device_screen_bg", 1);
            intent.putStringArrayListExtra("media_play_list", mediamark);
            ((Activity) context).startActivityForResult(intent, 1);
        } else {
            TwonkyMiddle twonkyMiddle = TwonkyMiddle.getInstance();
            twonkyMiddle.playToList(mListener, rendenerMark, mediamark);
        }
    }



    /**
     * Result callback shared by all three playTo methods; only onPostExecute does any work.
     */
    TwonkyCallback mListener = new TwonkyCallback() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(MediaControlResult result, TwonkyResult obj) {
            switch (result) {
            // On success the panel animates and the target renderer is added or refreshed from the
            // result fields.
            case SUCCESS:
                Toast.makeText(getContext().getApplicationContext(), R.string.play_to_success,
                        Toast.LENGTH_SHORT).show();
                animationStart();

                String renderenMark = obj.mRendenerMark;
                String mediaType = obj.mMediaType;
                String devicename = obj.mDeviceName;
                RendererStatus state = null;
                // The status string must be an exact RendererStatus constant name, since valueOf
                // throws for anything else.
                if (obj.mMediaStatus != null) {
                    state = RendererStatus.valueOf(obj.mMediaStatus);
                }
                android.util.Log.d(TAG, "mediaType = " + mediaType);
                addPlayData(renderenMark, mediaType, state, devicename);
                break;
            // When the renderer is gone, the picker reopens with the media mark and a fromType
            // derived from the media type: image gives picture, video gives video, and anything
            // else, audio or null included, gives music. getContext must be an Activity here.
            case DEVICE_GONE:
                Intent intent = new Intent(getContext(), SettingHCCBroadcastDeviceListActivity.class);
                intent.putExtra("mediamark", obj.mMediaMark);
                intent.putExtra("fromType",
                        MediaType.IMAGE.toString().equalsIgnoreCase(obj.mMediaType) ? Constant.DEFAULT_PLAY_TO_PICTURE
                        : MediaType.VIDEO.toString().equalsIgnoreCase(obj.mMediaType) ? Constant.DEFAULT_PLAY_TO_VIDEO
                        : Constant.DEFAULT_PLAY_TO_MUSIC);
                intent.putExtra("renderer_device_screen_bg", 1);
                ((Activity) getContext()).startActivityForResult(intent, 1);

                Toast.makeText(getContext().getApplicationContext(), R.string.play_to_fail,
                        Toast.LENGTH_SHORT).show();
                break;
            case NO_SUPPORTED_OBJECTS:
                Toast.makeText(getContext().getApplicationContext(), R.string.play_to_no_supported_objects,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getContext().getApplicationContext(), R.string.play_to_fail,
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }

        @Override
        public void onCancelled() {

        }

    };

    /**
     * Flashes the handle background and then hides it; returns at once until setHandleView has
     * supplied that view. The alpha animation runs from 0.1 to 1.0 over 500 ms and repeats 5 times
     * in reverse, so 6 passes take about 3000 ms before onAnimationEnd sets GONE.
     */
    private void animationStart() {
        if (mHandleViewBg == null) {
            return;
        }
        Animation.AnimationListener alistener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandleViewBg.setVisibility(View.GONE);
            }
        };
        Animation scaleAnim = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnim.setDuration(1000);
        Animation translateAnim = new TranslateAnimation(1f, 1f, 1f, -10f);
        translateAnim.setDuration(500);
        translateAnim.setRepeatCount(5);
        translateAnim.setRepeatMode(Animation.REVERSE);
        translateAnim.setInterpolator(new AccelerateInterpolator());

        mHandleViewBg.setVisibility(View.VISIBLE);
        Animation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
        alphaAnim.setDuration(500);
        alphaAnim.setRepeatCount(5);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setAnimationListener(alistener);
        mHandleViewBg.startAnimation(alphaAnim);
    }

    private void updateHccControlBt() {
    }

    /**
     * Enables the Wi-Fi button only while an active network reports itself available; runs at
     * setup and on each connectivity broadcast.
     */
    private void updateWifiBt() {
        boolean isNetworkConnected = isNetworkConnected(getContext()
                .getApplicationContext());
        if (isNetworkConnected) {
            android.util.Log.d(TAG, "isNetworkConnected");
            mWifiBtnV.setEnabled(true);
        } else {
            android.util.Log.d(TAG, "isNetworkDisconnected");
            mWifiBtnV.setEnabled(false);
        }
    }

    /**
     * An empty list also leaves edit mode and deselects the button, so a later entry does not
     * appear with close icons.
     */
    private void updateEditBt() {
        if (mDataList.isEmpty()) {
            mEditBtnV.setSelected(false);
            mIsEditStatus = false;
            mEditBtnV.setEnabled(false);
        } else {
            mEditBtnV.setEnabled(true);
        }
    }

    /**
     * Adapter over the shared static list; it also handles the row label clicks that lead to
     * deletion in edit mode.
     */
    public class PlayControlAdapter extends BaseAdapter implements
            OnClickListener {

        private LayoutInflater mInflater = null;

        public PlayControlAdapter() {
            mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public PlayControlData getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; item clicks rely on the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their child views cached in a ViewHolder stored as the row
            // tag, with this adapter as the label's click listener.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.play_control_item,
                        parent, false);
                holder = new ViewHolder();
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.isImage = (ImageView) convertView.findViewById(R.id.image_thumb);
                holder.isVideo = (ImageView) convertView.findViewById(R.id.video_thumb);
                holder.isAudio = (ImageView) convertView.findViewById(R.id.audio_thumb);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.label = (ImageView) convertView.findViewById(R.id.label);
                holder.label.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so the position tag on the label is rewritten on every bind;
            // onClick reads it to know which entry to delete.
            holder.label.setTag(position);
            PlayControlData data = getItem(position);
            holder.title.setText(data.getDeviceName());
            holder.isImage.setVisibility(data.isImage() ? View.VISIBLE : View.GONE);
            holder.isVideo.setVisibility(data.isVideo() ? View.VISIBLE : View.GONE);
            holder.isAudio.setVisibility(data.isAudio() ? View.VISIBLE : View.GONE);

            if (mIsEditStatus) {
                holder.label.setImageResource(R.drawable.close_button_selector);
            } else {
                holder.label.setImageResource(R.drawable.arrow_right_selector);
            }

            // PLAYING and TRANSITIONING share the starting text; any other or null state leaves
            // info null, which clears text a recycled row may still show.
            String info = null;
            if (data.getMediaPlayState() != null) {
                switch (data.getMediaPlayState()) {
                case PLAYING:
                case TRANSITIONING:
                    info = getContext()
                            .getString(R.string.play_to_starting);
                    break;
                case STOPPED:
                    info = getContext().getString(
                            R.string.play_to_stopped);
                    break;
                case PAUSED_PLAYBACK:
                    info = getContext().getString(
                            R.string.play_to_paused);
                    break;
                default:
                    break;
                }
            }
            holder.info.setText(info);

            holder.label.setOnClickListener(this);
            return convertView;
        }

        private class ViewHolder {
            TextView info;
            ImageView isImage, isVideo, isAudio;
            ImageView label;
            TextView title;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.label:
                    if (mIsEditStatus) {
                        // Outside edit mode the label shows only an arrow and its clicks do
                        // nothing.
                        int pos = (Integer)v.getTag();
                        showDelDialog(pos);
                    }
                    break;
            }

        }

        /**
         * The entry is removed only after the user confirms; pos is the position at the time the
         * label was tapped.
         */
        public void showDelDialog(int pos) {
            final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getContext(),
                    R.string.menu_list_delete, R.string.play_to_dialog_delete);
            dialog.showDialog(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    delPlayData(pos);
                }
            });
        }

        private void delPlayData(int pos) {
            PlayControlData data = getItem(pos);
            // A new context is pointed at the entry's bookmark to stop playback, clear its queue
            // and close; the entry leaves the list even when the context cannot be created.
            RendererContext rContext = MediaControl.createRendererContext();
            if (rContext == null) {
                android.util.Log.e(TAG, "Error creating context: " + MediaControlResult.getLastResult());
            } else {
                rContext.goBookmark(data.getBookmark());
                rContext.stop();
                rContext.clearQueue();
                rContext.close();
            }

            mDataList.remove(pos);
            // updateEditBt leaves edit mode once the last entry is gone.
            updateEditBt();
            notifyDataSetChanged();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            android.util.Log.d(TAG, "BroadcastReceiver action = " + action);
            // A connectivity change re-evaluates the Wi-Fi button against the current network.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateWifiBt();
            } else if (action.equals("action_add_play_to")) {

            }
        }
    };

    /**
     * Registers on the view's context for connectivity changes and the action_add_play_to action.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myIntentFilter.addAction("action_add_play_to");
        getContext().registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Must be called once for each registration and before the context goes away; Android's
     * unregisterReceiver throws if the receiver is not registered.
     */
    public void unRegisterBoradcastReceiver() {
        getContext().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Returns false for a null context or when there is no active network, otherwise whether that
     * network is available.
     */
    private boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Resyncs the edit button and the guide overlay with the current list and preferences, for use
     * when the panel is shown again.
     */
    public void updateView() {
        updateEditBt();
        updateHccControlBt();
        if (HomeCloudPreferences.isGuideVisible("guide_play_control")) {
            setGuideVisible(View.VISIBLE);
        } else {
            setGuideVisible(View.GONE);
        }
    }

    /**
     * Supplies the handle views from the host; animationStart does nothing until the background
     * view is set.
     */
    public void setHandleView(ImageView handleView, ImageView handleViewBg) {
        mHandleView = handleView;
        mHandleViewBg = handleViewBg;
    }
}
