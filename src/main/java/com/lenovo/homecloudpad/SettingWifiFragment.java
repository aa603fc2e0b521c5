/*
 * Hosts the Wi-Fi settings page: inflates a layout holding SettingWifiPage, stops that page when
 * the fragment is destroyed, and forwards results for the two request codes defined here to it.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.homecloudpad.view.SettingWifiPage;

public class SettingWifiFragment extends Fragment {
    private SettingWifiPage mWifiPage;
    /**
     * Request codes; results with either one are passed to mWifiPage, others are ignored here.
     */
    public final static int SETTING_WIFI_DETAIL_ACTIVITY = 1;

    public final static int SETTING_WIFI_CONNECT_ACTIVITY = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wifi_activity, null);
        initView(view);
        return view;
    }

    private void initView(View v) {
        mWifiPage = (SettingWifiPage) v.findViewById(R.id.setting_wifi_Page);
    }

    @Override
    public void onDestroy() {
        if (null != mWifiPage) {
            // Guarded because the page is only looked up once onCreateView has run.
            mWifiPage.onStop();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SETTING_WIFI_DETAIL_ACTIVITY:
        case SETTING_WIFI_CONNECT_ACTIVITY:
            // Assumes onCreateView has already found the page; the super call below still runs for
            // every request code.
            mWifiPage.onActivityResult(requestCode, resultCode, data);
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
