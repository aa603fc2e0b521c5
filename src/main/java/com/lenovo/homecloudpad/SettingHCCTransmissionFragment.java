/*
 * Shows one toggle that limits transfers to Wi-Fi and keeps it in step with the settings row for
 * the current user and device. initView wires the toggle to this fragment's listener, then
 * checkinit reads the stored flag to set the toggle. Later taps reach onCheckedChanged, which
 * writes the flag back through the content provider and copies it to HomeCloudData.wifiSetting.
 * The stored value is "0" when the toggle is checked and "1" otherwise.
 */
package com.lenovo.homecloudpad;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;

public class SettingHCCTransmissionFragment extends Fragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private RelativeLayout mWifiLayout;
	private ToggleButton mOnlyTransmissionInWiFiTogglebutton;
	/**
	 * Last flag read from the settings row. It stays null until a row is found, and a later call
	 * that finds no rows keeps whatever an earlier call read.
	 */
	private String wifiInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_transmission_in_wifi,
				null);
		initView(mView);
		return mView;
	}

	private void initView(View view) {
		mWifiLayout = (RelativeLayout) view
				.findViewById(R.id.transmission_in_WiFi_layout);
		mOnlyTransmissionInWiFiTogglebutton = (ToggleButton) view
				.findViewById(R.id.only_transmission_in_WiFi_togglebutton);
		// The listener is attached before checkinit runs. So when checkinit turns the toggle on,
		// it fires onCheckedChanged, which writes the same "0" back; setChecked(false) on a toggle
		// that is already off fires nothing.
		mOnlyTransmissionInWiFiTogglebutton.setOnCheckedChangeListener(this);
		checkinit();
	}

	// get setting state data
	public void checkinit() {

		ContentResolver cr = getActivity().getContentResolver();
		Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null,
				"username=? and deviceUuid=?",
				new String[] { HomeCloudData.getUserName(),
						((BeaconApplication) getActivity().getApplication())
								.getDeviceId_2() }, null);
		
		if(c != null && c.getCount() > 0){
		// If several rows match the user and device, the value from the last row wins.
		while (c.moveToNext()) {
			wifiInfo = c
					.getString(c
							.getColumnIndex("transmissionDataInWiFi"));
		}}
		if (c != null) {
			c.close();
		}
		// Only an exact "0" checks the toggle; null (no row found) or any other value leaves it
		// unchecked.
		if ("0".equals(wifiInfo)) {
			mOnlyTransmissionInWiFiTogglebutton.setChecked(true);
		} else {
			mOnlyTransmissionInWiFiTogglebutton.setChecked(false);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.only_transmission_in_WiFi_togglebutton:
			ContentValues values = new ContentValues();
			ContentResolver cr = getActivity().getContentResolver();
			if (mOnlyTransmissionInWiFiTogglebutton.isChecked()) {
				values.put("transmissionDataInWiFi", "0");
				HomeCloudData.wifiSetting = "0";
			} else {
				values.put("transmissionDataInWiFi", "1");
				HomeCloudData.wifiSetting = "1";
			}
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, values, "username=? and " + 
			          "deviceUuid=?", new String[] {HomeCloudData.getUserName(), 
					  ((BeaconApplication)getActivity().getApplication()).getDeviceId_2()});
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		default:
			break;
		}

	}

}
