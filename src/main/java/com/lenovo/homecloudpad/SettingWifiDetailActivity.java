/*
 * Shows the state of one Wi-Fi network as a three-row list and lets the user disconnect it.
 * initData builds the progress dialog and adapter, sends the state request through HC_Action with
 * webListener, and reads the layout style from the "window_style" extra. webListener shows the
 * dialog before a request and, on completion, either parses the reply into mListData for
 * listAdapter to render or finishes after a successful disconnect. mSsid and mState, filled by
 * that parse, supply the disconnect request and decide the result code returned to the caller.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingWifiDetailActivity extends ScreenManager {
    protected static final String TAG = "SettingWifiDetailActivity";
    private ListView mListV;
    private Button mCancelButton;
    private Button mDisconnectBtn;
    /**
     * Set only by setListData, so the disconnect request sends null until a state reply has been
     * parsed.
     */
    private String mSsid;
    /**
     * Compared case-insensitively with "connected"; while it is null that test is false, so
     * leaving the screen reports RESULT_OK.
     */
    private String mState;
    private String mIpv4;
    private listAdapter mAdapter;
    private CircleProgressDialog mDialog;

    private ArrayList<MyData> mListData = new ArrayList<MyData>();

    /**
     * Indexes the two-entry layout and background arrays here and in listAdapter, so it must be 0
     * or 1; 1 selects the dark variants.
     */
    private int mStyleNum;
    private int[] mWindowStyles = { R.layout.setting_wifi_detail_activity,
            R.layout.setting_wifi_detail_activity_dark };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first because initView reads mStyleNum and attaches mAdapter.
        initData();
        initView();
    }

    private void initData() {
        mDialog = new CircleProgressDialog(this);
        // Sent before the layout is set; its outcome is delivered through webListener's callbacks.
        HC_Action.getInstance().wifiState(webListener);
        // Defaults to 0 when the caller passes no style.
        mStyleNum = getIntent().getIntExtra("window_style", 0);
        mAdapter = new listAdapter();
    }

    private void initView() {
        setContentView(mWindowStyles[mStyleNum]);
        // Style 0 has its own cancel button that just finishes; style 1 instead sets up the title
        // bar with a back-button drawable, and onClick handles R.id.left_button.
        if (mStyleNum != 1) {
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            initTitleBar(getString(R.string.setting_wifi_detail_title),
                    R.drawable.back_button_selector, 0);
        }
        mListV = (ListView) findViewById(R.id.list);
        mDisconnectBtn = (Button) findViewById(R.id.button);
        mListV.setAdapter(mAdapter);
        // The activity handles this button and the title bar's left button in its onClick.
        mDisconnectBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            // The caller gets RESULT_OK unless the network is known to be connected, which
            // includes the case where no state has been parsed yet.
            if (!"connected".equalsIgnoreCase(mState)) {
                setResult(RESULT_OK);
            }
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            break;
        case R.id.button:
            // Sends a disconnect for the parsed SSID; the reply comes back through webListener.
            HC_Action.getInstance().wifiUnregister(mSsid, webListener);
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the left button: anything but a connected state returns RESULT_OK.
        if (!"connected".equalsIgnoreCase(mState)) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the activity's window goes away.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    HC_Action.AsyCallBackListener webListener = new HC_Action.AsyCallBackListener() {

        @Override
        public void onPreExecute(int api) {
            // Shows the dialog only if it is not already up and the activity is not finishing; api
            // 80 gets the loading text, 79 the disconnecting text, and any other api shows
            // nothing.
            if (null != mDialog && !mDialog.isShowing() && !isFinishing()) {
                switch (api) {
                case 80:
                    mDialog.setMessage(getResources().getString(
                            R.string.loading_data));
                    mDialog.show();
                    break;
                case 79:
                    mDialog.setMessage(getResources().getString(
                            R.string.device_disconnecting));
                    mDialog.show();
                    break;
                }
            }
        }

        @Override
        public void onComplete(int api, int responseCode, String responseBody) {
            NLog.e(TAG, "onComplete: api = " + api + "; responseCode = "
                    + responseCode + "; responseBody = " + responseBody);
            // The dialog is closed on every completion, whatever the outcome.
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // A response code of -1 is treated as a network failure and the body is not examined.
            if (responseCode == -1) {
                showToast(R.string.error_network);
            } else {
                switch (api) {
                case 80:
                    // "9999" shows an access-denied toast, "9998" shows nothing, and any other
                    // body is parsed into rows; the list is refreshed and the disconnect button
                    // revealed if mState reads connected in every case.
                    if (responseBody.equalsIgnoreCase("9999")) {
                        showToast(R.string.odm_error_access_deny);
                    } else if (responseBody.equalsIgnoreCase("9998")) {
                        // 9998: nothing to show
                    } else {
                        setListData(responseBody);
                    }
                    mAdapter.notifyDataSetChanged();
                    if ("connected".equalsIgnoreCase(mState)) {
                        mDisconnectBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case 79:
                    if (responseBody.equalsIgnoreCase("9999")) {
                        showToast(R.string.odm_error_access_deny);
                    } else if (responseBody.equalsIgnoreCase("9998")) {
                        // 9998: nothing to show
                    } else if (responseBody.equalsIgnoreCase("0000")) {
                        showToast(R.string.setting_wifi_detail_disconnected);
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
            }
        }

        // Nothing is done on cancel; the dialog is not dismissed here.
        @Override
        public void onCancelled(int api) {

        }

        private void showToast(int id) {
            Toast.makeText(getApplicationContext(), getString(id),
                    Toast.LENGTH_SHORT).show();
        }

        // Expects a JSON array whose first object holds "essid", "state" and "ipv4", and appends
        // rows for name, state and IP in that order. For {"essid":"Home","state":"Connected",...}
        // the state row shows the connected text, since the test ignores case. On any parse error
        // the trace is printed and rows already added stay; rows are appended, never cleared.
        private ArrayList<MyData> setListData(String body) {
            try {
                JSONObject object = new JSONArray(body).getJSONObject(0);
                mSsid = object.getString("essid");
                mState = object.getString("state");
                mIpv4 = object.getString("ipv4");
                // Init data
                MyData data = new MyData();
                data.setSubject(getString(R.string.setting_wifi_name));
                data.setContent(mSsid);
                mListData.add(data);

                data = new MyData();
                data.setSubject(getString(R.string.setting_wifi_state));
                // Any state other than connected, in any letter case, shows the disconnected text.
                if ("connected".equalsIgnoreCase(mState)) {
                    data.setContent(getString(R.string.wifi_state_connected));
                } else {
                    data.setContent(getString(R.string.wifi_state_disconnected));
                }
                mListData.add(data);

                data = new MyData();
                data.setSubject(getString(R.string.setting_wifi_ip));
                data.setContent(mIpv4);
                mListData.add(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mListData;
        }
    };

    /**
     * Plain label/value pair backing one list row.
     */
    class MyData {
        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        String subject;
        String content;
    }

    /**
     * Renders mListData with the row layout and background set chosen by mStyleNum.
     */
    private class listAdapter extends BaseAdapter {
        private int[] mItemStyles = { R.layout.setting_wifi_detail_list_item,
                R.layout.setting_wifi_detail_list_item_dark };

        /**
         * One row per style, each holding the top, center and bottom backgrounds.
         */
        private int[][] mListItemBg = {
                { R.drawable.setting_line_bg_top,
                        R.drawable.setting_line_bg_center,
                        R.drawable.setting_line_bg_bottom },
                { R.drawable.init_line_bg_top, R.drawable.init_line_bg_center,
                        R.drawable.init_line_bg_bottom } };

        private LayoutInflater mInflater;

        public listAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public MyData getItem(int pos) {
            return mListData.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates only when no recycled view is given and caches both TextViews in a
            // ViewHolder tag, so reused views skip the lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(mItemStyles[mStyleNum], parent,
                        false);
                holder = new ViewHolder();
                holder.subject = (TextView) convertView
                        .findViewById(R.id.subject);
                holder.content = (TextView) convertView
                        .findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyData data = getItem(position);
            holder.subject.setText(data.getSubject());
            holder.content.setText(data.getContent());
            // First row gets the top background, last the bottom one, the rest center; three rows
            // give top, center, bottom, and a single row gets top because position 0 is checked
            // first.
            if (position == 0) {
                convertView
                        .setBackgroundResource(mListItemBg[mStyleNum][0]);
            } else if (position == getCount() - 1) {
                convertView
                        .setBackgroundResource(mListItemBg[mStyleNum][2]);
            } else {
                convertView
                        .setBackgroundResource(mListItemBg[mStyleNum][1]);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView subject;
            TextView content;
        }
    }
}
