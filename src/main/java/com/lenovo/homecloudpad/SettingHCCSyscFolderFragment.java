/*
 * Shows and stores two synchronization settings for the current user and device: how often to sync
 * (real time, every day or every hour) and which side wins a conflict (modify time, client or the
 * HCC). When the view is built, checkinit reads the saved "syscTime" and "syscRule" codes from the
 * settings table and marks the matching controls. Listeners are registered only after that. Each
 * later user choice writes its code back to the same row, mirrors it into the static HomeCloudData
 * fields and updates the visible markers. Only frequency changes also call the task service's
 * syncRuleChange.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;

public class SettingHCCSyscFolderFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

	private RadioGroup syscFrequencyGroup;
	private RadioButton realTime , everyDay  , everyHour;
	private RelativeLayout modifyTimePriorityLayout , clientPriorityLayout , hccPriorityLayout;
	private ImageView modifyTimePriorityCheckbox , clientPriorityCheckbox , hccPriorityCheckbox;
	private TextView mSyncAddressTextView;
	/**
	 * Last codes read by checkinit; they stay null when no settings row matches, and then nothing
	 * is pre-selected.
	 */
	String syscTimeInfo ;
	String syscRulesInfo;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_sysc_folder, null);
		initView(mView);
	    return mView;
	}
	
	private void initView(View v)
	{
		syscFrequencyGroup = (RadioGroup)v.findViewById(R.id.sysc_frequency_group);
		realTime = (RadioButton)v.findViewById(R.id.sysc_real_time);
		everyDay = (RadioButton)v.findViewById(R.id.sysc_every_day);
		everyHour = (RadioButton)v.findViewById(R.id.sysc_every_hour);
		modifyTimePriorityLayout = (RelativeLayout)v.findViewById(R.id.sysc_rules_modify_time_priority_layout);
		clientPriorityLayout = (RelativeLayout)v.findViewById(R.id.sysc_rules_client_priority_layout);
		hccPriorityLayout = (RelativeLayout)v.findViewById(R.id.sysc_rules_hcc_priority_layout);
		modifyTimePriorityCheckbox = (ImageView)v.findViewById(R.id.sysc_rules_modify_time_priority_checkbox);
		clientPriorityCheckbox = (ImageView)v.findViewById(R.id.sysc_rules_client_priority_checkbox);
		hccPriorityCheckbox = (ImageView)v.findViewById(R.id.sysc_rules_hcc_priority_checkbox);
		
		mSyncAddressTextView  = (TextView)v.findViewById(R.id.sync_address);
		// The label is formatted from the device name and user name joined by ">", for example
		// "deviceName>userName".
		mSyncAddressTextView.setText(getString(R.string.sysc_address, ((BeaconApplication)
				getActivity().getApplication()).getHccDevice().getName() + ">" 
				+HomeCloudData.getUserName()));
		
		// Restores the saved state before the listeners below are attached, so the setChecked
		// calls inside checkinit cannot reach onCheckedChanged and write the same value back or
		// trigger syncRuleChange.
		checkinit();
		
		syscFrequencyGroup.setOnCheckedChangeListener(this);
		modifyTimePriorityLayout.setOnClickListener(this);
		clientPriorityLayout.setOnClickListener(this);
		hccPriorityLayout.setOnClickListener(this);		
		
	} 	
	
	/**
	 * Queries the settings table for the row matching the current user name and device id, then
	 * translates the stored codes into checked radio buttons and selected rule icons.
	 */
	public void checkinit()
	{
		ContentResolver cr = getActivity().getContentResolver();
		Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI,
				new String[]{"syscRule","syscTime"},
				"username=? and deviceUuid=?",
				new String[]{HomeCloudData.getUserName(),((BeaconApplication)
						getActivity().getApplication()).getDeviceId_2()},null);
		if (c!=null && c.getCount() >0) {
			// If several rows match, the loop keeps overwriting the fields, so the last row's
			// values win.
			while(c.moveToNext()) {
				syscTimeInfo = c.getString(c.getColumnIndex("syscTime"));
				syscRulesInfo = c.getString(c.getColumnIndex("syscRule"));
			}
		}
		
		// Closed on every path once values are copied out, including when the query returned zero
		// rows.
		if(c!=null){
			c.close();
		}
		
		// Codes map to the buttons as "0" for real time, "1" for every day and "2" for every hour;
		// any other value, including null, leaves every button unchecked.
		if("0".equals(syscTimeInfo))
		{
			realTime.setChecked(true);
			
			// The right-hand drawable acts as the visible check marker; only the restored button
			// gets it here, and the others keep whatever the layout defines.
			realTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
			
		}else if("1".equals(syscTimeInfo))
		{
			everyDay.setChecked(true);
			everyDay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
		}else if("2".equals(syscTimeInfo))
		{
			everyHour.setChecked(true);
			everyHour.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
		}
		
		// Rule codes are "0" for modify-time priority, "1" for client priority and "2" for HCC
		// priority; exactly one icon is selected, and an unknown code changes none of them.
		if("0".equals(syscRulesInfo))
		{
			modifyTimePriorityCheckbox.setSelected(true);
			clientPriorityCheckbox.setSelected(false);
			hccPriorityCheckbox.setSelected(false);
		}else if("1".equals(syscRulesInfo))
		{
			modifyTimePriorityCheckbox.setSelected(false);
			clientPriorityCheckbox.setSelected(true);
			hccPriorityCheckbox.setSelected(false);
		}else if("2".equals(syscRulesInfo))
		{
			modifyTimePriorityCheckbox.setSelected(false);
			clientPriorityCheckbox.setSelected(false);
			hccPriorityCheckbox.setSelected(true);
		}
		
	}	

	
	/**
	 * Handles a frequency choice: stores its code with the same user and device filter used by
	 * checkinit, records it in HomeCloudData.syscTime, moves the marker drawable onto the chosen
	 * button and clears the other two.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		ContentResolver cr = getActivity().getContentResolver();
		switch (checkedId) {
		case R.id.sysc_real_time:					
			ContentValues mUpdate = new ContentValues();
			mUpdate.put("syscTime", "0");
			// If no row matches, update changes nothing, but the static field and the screen are
			// still updated.
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate, "username=? and deviceUuid=?", 
				new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
						.getApplication()).getDeviceId_2()});
			HomeCloudData.syscTime ="0";
			realTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
			everyDay.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			everyHour.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);			
			// Called only after both the table and the static field hold the new code.
			HomeCloudData.taskService.syncRuleChange();
			break;		
		case R.id.sysc_every_day:
			ContentValues mUpdate1 = new ContentValues();
			mUpdate1.put("syscTime", "1");
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate1, "username=? and deviceUuid=?", 
					new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
							.getApplication()).getDeviceId_2()});
			HomeCloudData.syscTime ="1";
			everyDay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
			realTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			everyHour.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			HomeCloudData.taskService.syncRuleChange();
			break;		
		case R.id.sysc_every_hour:
			ContentValues mUpdate2 = new ContentValues();
			mUpdate2.put("syscTime", "2");
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate2, "username=? and deviceUuid=?", 
					new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
							.getApplication()).getDeviceId_2()});
			HomeCloudData.syscTime ="2";
			everyHour.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_radio_button, 0);
			everyDay.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			realTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			HomeCloudData.taskService.syncRuleChange();
			break;

		default:
			break;
		}
	}

	/**
	 * The three rule rows behave as a single choice: a click stores that row's code, updates
	 * HomeCloudData.syscRules and selects only its icon.
	 */
	@Override
	public void onClick(View v) {
		ContentResolver cr = getActivity().getContentResolver();
		switch (v.getId()) {
		case R.id.sysc_rules_modify_time_priority_layout:
			ContentValues mUpdate = new ContentValues();
			mUpdate.put("syscRule", "0");
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate, "username=? and deviceUuid=?", 
			new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
					.getApplication()).getDeviceId_2()});
			// Unlike a frequency change, a rule change does not call syncRuleChange.
			HomeCloudData.syscRules = "0";
			modifyTimePriorityCheckbox.setSelected(true);
			clientPriorityCheckbox.setSelected(false);
			hccPriorityCheckbox.setSelected(false);
			break;
		case R.id.sysc_rules_client_priority_layout:
			ContentValues mUpdate1 = new ContentValues();
			mUpdate1.put("syscRule", "1");
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate1, "username=? and deviceUuid=?", 
					new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
							.getApplication()).getDeviceId_2()});
			HomeCloudData.syscRules = "1";
			modifyTimePriorityCheckbox.setSelected(false);
			clientPriorityCheckbox.setSelected(true);
			hccPriorityCheckbox.setSelected(false);
			break;
		case R.id.sysc_rules_hcc_priority_layout:
			ContentValues mUpdate2 = new ContentValues();
			mUpdate2.put("syscRule", "2");
			cr.update(HomeCloud.SettingTableData.CONTENT_URI, mUpdate2, "username=? and deviceUuid=?", 
					new String[]{HomeCloudData.getUserName(),((BeaconApplication)getActivity()
							.getApplication()).getDeviceId_2()});
			HomeCloudData.syscRules = "2";
			modifyTimePriorityCheckbox.setSelected(false);
			clientPriorityCheckbox.setSelected(false);
			hccPriorityCheckbox.setSelected(true);
			break;

		default:
			break;
		}

	}
	
}
