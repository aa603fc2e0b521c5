/*
 * Lets the user pick a renderer device for music, video or picture playback, optionally save it as
 * the stored default, and return the choice to the caller. Intent extras give the media type, the
 * starting bookmark and name, and the mode flag. A RendererSelect runs on its own thread and is
 * refreshed every minute; device lists arrive through setListData, which a Handler passes to the
 * adapter. Item clicks set mBookmark and mDevName, and the confirm and clear buttons either write
 * them through updateContentResolver or just return them via setResultForActivity. queryPlayTo
 * reads a stored default back out.
 */
package com.lenovo.homecloudpad;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.twonky.ListUI;
import com.lenovo.homecloudpad.twonky.RendererSelect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingHCCBroadcastDeviceListActivity extends ScreenManager
        implements ListUI, View.OnClickListener {
    private static final String TAG = "DeviceList";
    /**
     * Scans for renderers on a background thread; onDestroy stops the refresh runnable before
     * releasing it.
     */
    private RendererSelect mRendererSelect;
    /**
     * When nonzero, the default checkbox is shown and saving goes through RendererSelect first.
     * When zero, the checkbox is hidden and confirm always saves.
     */
    private int mBgColorFlag;
    private int mFromType = 1;// 1 -- music,2 -- video,3 -- picture

    private SettingHCCBroadcastDeviceListActivity mContext;
    private ListView deviceListView;

    protected SettingHCCBroadcastDeviceAdapter mAdapter;
    /**
     * Bookmark of the selected device. Null means none is chosen, which keeps confirm and clear
     * disabled.
     */
    private String mBookmark;

    /**
     * Assigned by ListDataUpHandler on the main thread. The item click listener indexes into it,
     * so it must be the same list the adapter shows.
     */
    private List<Map<String, Object>> mListData = null;
    private String mDevName;

    private Button mClearDefaultBtView;

    private Button mConfirmBtView;

    private TextView mSetDefaultCheckBoxView;

    private Button mCancelButton;

    private String mMediaMark = null;
    /**
     * Passed back unchanged in the result. initData replaces it with the intent extra, which may
     * be null.
     */
    private ArrayList<String> mdatas = new ArrayList<String>();

    Handler mSeekHandler = new Handler();
    // Refreshes the renderer list every minute
    Runnable seekRunable = new Runnable() {

        @Override
        public void run() {
            try {
                // refresh runs before the repost, so if it throws, the runnable is not posted
                // again and periodic refreshing stops.
                mRendererSelect.refresh();
                // Reposts itself after 60 000 ms, giving one refresh per minute until onDestroy
                // removes it.
                mSeekHandler.postDelayed(seekRunable, 1000 * 60);
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_default_broadcast_device_list);
        mContext = this;
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Removing the callback first keeps a pending refresh from running against the released
        // selector.
        mSeekHandler.removeCallbacks(seekRunable);
        mRendererSelect.onRelease();
        super.onDestroy();
    }

    private void initData() {
        // When the extras are missing, the type defaults to music (1) and the flag to 0.
        mFromType = getIntent().getIntExtra("fromType", 1);
        mBgColorFlag = getIntent().getIntExtra("renderer_device_screen_bg", 0);
        mMediaMark = getIntent().getStringExtra("mediamark");
        mdatas = getIntent().getStringArrayListExtra("media_play_list");
        mBookmark = getIntent().getStringExtra("renderer_device_default_bookmark");
        mDevName = getIntent().getStringExtra("renderer_device_default_name");
        // With no starting bookmark the selector is built from the context alone; otherwise it
        // also receives the bookmark and name.
        if (mBookmark == null) {
            mRendererSelect = new RendererSelect(mContext);
        } else {
            mRendererSelect = new RendererSelect(mContext, mBookmark, mDevName);
        }
        // RendererSelect is a Runnable; starting it on a new thread keeps its work off the UI
        // thread. The first timed refresh follows a minute later.
        new Thread(mRendererSelect).start();
        mSeekHandler.postDelayed(seekRunable, 1000 * 60);
    }

    private void initView() {
        // Integer division happens first, so a 1001 px screen gives 1001/5 = 200, and 200 × 4 =
        // 800 px.
        getWindow().getAttributes().height = ((BeaconApplication) getApplication())
                .getScreenHeight() / 5 * 4;
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        deviceListView = (ListView) findViewById(R.id.broadcast_device_list);
        mConfirmBtView = (Button) findViewById(R.id.confirm_bt);
        mSetDefaultCheckBoxView = (TextView) findViewById(R.id.set_default);
        mClearDefaultBtView = (Button) findViewById(R.id.clear_default_bt);

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);

        deviceListView.setOnItemClickListener(mOnItemClickListener);
        // mListData is normally still null here, so the adapter reports zero rows until the
        // handler supplies data.
        mAdapter = new SettingHCCBroadcastDeviceAdapter(mContext, mListData,mBgColorFlag, mBookmark);

        deviceListView.setAdapter(mAdapter);

        // The clear button appears only when the flag is 0. In that mode the checkbox is hidden
        // but selected, so confirm always saves.
        if (mBgColorFlag != 0) {
            mClearDefaultBtView.setVisibility(View.GONE);
        } else {
            mSetDefaultCheckBoxView.setVisibility(View.GONE);
            mSetDefaultCheckBoxView.setSelected(true);
        }
        // Nothing can be confirmed, cleared or saved until a device is picked; the item click
        // listener enables all three.
        if (mBookmark == null) {
            mClearDefaultBtView.setEnabled(false);
            mConfirmBtView.setEnabled(false);
            mSetDefaultCheckBoxView.setEnabled(false);
        }

        mClearDefaultBtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing writes nulls into the settings columns for the current media type and
                // returns a null bookmark and name to the caller.
                mBookmark = null;
                mDevName = null;
                updateContentResolver(mBookmark, mDevName);
                setResultForActivity();
            }
        });

        mSetDefaultCheckBoxView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSetDefaultCheckBoxView.setSelected(!mSetDefaultCheckBoxView
                        .isSelected());
            }
        });

        mConfirmBtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the checkbox is unselected, the choice is returned without being stored as
                // the default.
                if (mSetDefaultCheckBoxView.isSelected()) {
                    updateContentResolver(mBookmark, mDevName);
                    setResultForActivity();
                } else {
                    setResultForActivity();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            // Finishing without setResult gives the caller RESULT_CANCELED and no data.
            finish();
            break;
        }
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterview, View view, int i,
                long l) {
            // Position i indexes mListData directly. This matches the rows because the handler
            // gives the adapter the same list.
            mBookmark = mListData.get(i).get("Bookmark").toString();
            mDevName = (String) mListData.get(i).get("Name");
            mClearDefaultBtView.setEnabled(true);
            mConfirmBtView.setEnabled(true);
            mSetDefaultCheckBoxView.setEnabled(true);
            // Passing the new bookmark to the adapter and notifying it moves the selection mark to
            // the tapped row.
            mAdapter.setCheckBox(mBookmark);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void setListData(List<Map<String, Object>> listData) {
        // ListUI callback that never touches views itself. It posts the list to ListDataUpHandler,
        // which was built during the activity's field initialization and so runs on the main
        // thread, where the adapter is changed.
        Message msg = new Message();
        msg.obj = listData;
        msg.what = 0;
        ListDataUpHandler.sendMessage(msg);
    }

    Handler ListDataUpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The list is shared by reference with the adapter and with the item click listener.
            mListData = (List<Map<String, Object>>) msg.obj;
            mAdapter.setData(mListData);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Writes the bookmark and name into the settings row matching the current user name and device
     * id. The column pair depends on the media type: 1 music, 2 video, 3 picture. Any other type
     * writes nothing.
     */
    private void updateContentResolver(String bookmark, String devName) {

        String com_string = null;
        if (mBgColorFlag != 0) {
            // When the flag is nonzero, the selector acts on the bookmark first, and the string it
            // returns decides whether saving goes ahead.
            com_string = mRendererSelect.onListItemClicked(bookmark);
        }
        if (mBgColorFlag != 0) {
            // A null or non-empty result is shown as a toast and nothing is stored; only an empty
            // string leads to the update.
            if (com_string == null || !com_string.isEmpty()) {
                Toast.makeText(mContext, com_string, Toast.LENGTH_LONG).show();

            } else {
                ContentResolver cr = getContentResolver();
                switch (mFromType) {
                case 1:
                    ContentValues music = new ContentValues();
                    music.put("musicDefaultBroadcastTo", bookmark);
                    music.put("musicDefaultBroadcastToName", devName);
                    cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                            music, "username=? and deviceUuid=?", new String[] {
                                    HomeCloudData.getUserName(),
                                    ((BeaconApplication) getApplication())
                                            .getDeviceId_2() });
                    break;
                case 2:
                    ContentValues video = new ContentValues();
                    video.put("videoDefaultBroadcastTo", bookmark);
                    video.put("videoDefaultBroadcastToName", devName);
                    cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                            video, "username=? and deviceUuid=?", new String[] {
                                    HomeCloudData.getUserName(),
                                    ((BeaconApplication) getApplication())
                                            .getDeviceId_2() });
                    break;
                case 3:
                    ContentValues image = new ContentValues();
                    image.put("pictureDefaultBroadcastTo", bookmark);
                    image.put("pictureDefaultBroadcastToName", devName);
                    cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                            image, "username=? and deviceUuid=?", new String[] {
                                    HomeCloudData.getUserName(),
                                    ((BeaconApplication) getApplication())
                                            .getDeviceId_2() });
                    break;
                default:
                    break;
                }

            }
        } else {
            // When the flag is 0, the choice is stored without consulting RendererSelect.
            ContentResolver cr = getContentResolver();
            switch (mFromType) {
            case 1:
                ContentValues music = new ContentValues();
                music.put("musicDefaultBroadcastTo", bookmark);
                music.put("musicDefaultBroadcastToName", devName);
                cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                        music, "username=? and deviceUuid=?",
                        new String[] {
                                HomeCloudData.getUserName(),
                                ((BeaconApplication) getApplication())
                                        .getDeviceId_2() });
                break;
            case 2:
                ContentValues video = new ContentValues();
                video.put("videoDefaultBroadcastTo", bookmark);
                video.put("videoDefaultBroadcastToName", devName);
                cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                        video, "username=? and deviceUuid=?",
                        new String[] {
                                HomeCloudData.getUserName(),
                                ((BeaconApplication) getApplication())
                                        .getDeviceId_2() });
                break;
            case 3:
                ContentValues image = new ContentValues();
                image.put("pictureDefaultBroadcastTo", bookmark);
                image.put("pictureDefaultBroadcastToName", devName);
                cr.update(HomeCloud.SettingTableData.CONTENT_URI,
                        image, "username=? and deviceUuid=?",
                        new String[] {
                                HomeCloudData.getUserName(),
                                ((BeaconApplication) getApplication())
                                        .getDeviceId_2() });
                break;
            default:
                break;
            }

        }

    }

    private void setResultForActivity() {
        Intent intent = new Intent();
        // Returns the caller's mediamark and play list together with the chosen bookmark and name.
        // finish follows right away so the result is delivered.
        intent.putExtra("mediamark", mMediaMark);
        intent.putExtra("media_play_list", mdatas);
        intent.putExtra("bookmark", mBookmark);
        intent.putExtra("devName", mDevName);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the stored default bookmark for fromType 1, 2 or 3 from the settings row of the
     * current user and device; the name is only logged. Returns null when no row matches, the
     * cursor is null, or fromType has any other value.
     */
    public static String queryPlayTo(Context mContext, int fromType) {
        String renName = "";
        String bookmark = null;
        ContentResolver cr = mContext
                .getContentResolver();
        Cursor cursor = cr.query(
                HomeCloud.SettingTableData.CONTENT_URI, null,
                "username=? and deviceUuid=?",
                new String[] {
                        HomeCloudData.getUserName(),
                        ((BeaconApplication) mContext.getApplicationContext())
                                .getDeviceId_2() }, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Each row overwrites the values from the previous one, so when several rows match,
            // the last one wins.
            while (cursor.moveToNext()) {
                if (fromType == 1) {
                    bookmark = cursor.getString(cursor
                            .getColumnIndex("musicDefaultBroadcastTo"));
                    renName = cursor.getString(cursor
                            .getColumnIndex("musicDefaultBroadcastToName"));
                }
                if (fromType == 2) {
                    bookmark = cursor.getString(cursor
                            .getColumnIndex("videoDefaultBroadcastTo"));
                    renName = cursor.getString(cursor
                            .getColumnIndex("videoDefaultBroadcastToName"));
                }
                if (fromType == 3) {
                    bookmark = cursor.getString(cursor
                            .getColumnIndex("pictureDefaultBroadcastTo"));
                    renName = cursor.getString(cursor
                            .getColumnIndex("pictureDefaultBroadcastToName"));
                }
            }
        }
        // Closed whether or not any rows were read.
        if (cursor != null) {
            cursor.close();
        }
        Log.d(TAG, "renderer name = " + renName);
        Log.d(TAG, "renderer bookmark = " + bookmark);
        return bookmark;

    }
}
