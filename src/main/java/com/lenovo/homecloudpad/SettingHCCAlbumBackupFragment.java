/*
 * Shows the album auto-backup settings for the current user and device, and saves each change to
 * the settings content provider. checkinit() reads the matching row once and sets the toggles and
 * radio group before any listener is registered. Each later change does two things: it updates
 * that row through the same username and deviceUuid filter, and it copies the value into a static
 * HomeCloudData field. Stored values are strings: "0" means on and "1" means off, and
 * backupFileType is "0" all, "1" pictures, "2" videos. Turning auto-backup or private-folder
 * backup on may also ask HomeCloudData.taskService to start a backup check.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.pv.util.Log;

public class SettingHCCAlbumBackupFragment extends Fragment implements
		android.widget.RadioGroup.OnCheckedChangeListener,
		android.widget.CompoundButton.OnCheckedChangeListener {

	private ScrollView settingHccAlbumBackupScroll;
	private ToggleButton automaticbackupLocalPictureTogglebutton;
	private RelativeLayout dellocalAfterBackupLayout;
	private ToggleButton deleteLocalImageAfterBackupTogglebutton;
	private RelativeLayout backupToPrivateFolderLayout;
	private ToggleButton backupToPrivateFolderTogglebutton;
	private TextView backupFileTypes;
	private RadioGroup backupFileGroup;
	private RadioButton allFileTypes;
	private RadioButton picFileTypes;
	private RadioButton videoFileTypes;

	private RelativeLayout backupFileTypesLayout;

	/**
	 * Raw strings from the last settings row read by checkinit(); each stays null when no row
	 * matches.
	 */
	String usernameInfo,autoBackAlblumInfo,delPicAfterUploadInfo,backupToPrivateInfo,backUpFileTypeInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_album_backup, null);
		initView(mView);
		return mView;
	}

	private void initView(View view) {
		settingHccAlbumBackupScroll = (ScrollView) view
				.findViewById(R.id.setting_hcc_album_backup_scroll);
		automaticbackupLocalPictureTogglebutton = (ToggleButton) view
				.findViewById(R.id.automatic_backup_local_picture_togglebutton);
		dellocalAfterBackupLayout = (RelativeLayout) view
				.findViewById(R.id.dellocal_after_backup_layout);
		deleteLocalImageAfterBackupTogglebutton = (ToggleButton) view
				.findViewById(R.id.delete_local_image_after_backup_togglebutton);
		backupToPrivateFolderLayout = (RelativeLayout) view
				.findViewById(R.id.backup_to_private_folder_layout);
		backupToPrivateFolderTogglebutton = (ToggleButton) view
				.findViewById(R.id.backup_to_private_folder_togglebutton);
		backupFileTypes = (TextView) view.findViewById(R.id.backup_file_types);
		backupFileGroup = (RadioGroup) view.findViewById(R.id.backup_file_group);
		allFileTypes = (RadioButton) view.findViewById(R.id.all_file_types);
		picFileTypes = (RadioButton) view.findViewById(R.id.pic_file_types);
		videoFileTypes = (RadioButton) view.findViewById(R.id.video_file_types);
		backupFileTypesLayout = (RelativeLayout) view
				.findViewById(R.id.backup_file_types_layout);
		// Called before the listeners below are attached, so restoring the saved state does not
		// write back to the provider or trigger a backup check.
		checkinit();
		backupFileGroup.setOnCheckedChangeListener(this);
		// Also registered with the toggle handler, but its id matches no case there; the
		// RadioGroup handler saves the file type.
		allFileTypes.setOnCheckedChangeListener(this);
		automaticbackupLocalPictureTogglebutton
				.setOnCheckedChangeListener(this);
		deleteLocalImageAfterBackupTogglebutton
				.setOnCheckedChangeListener(this);
		backupToPrivateFolderTogglebutton.setOnCheckedChangeListener(this);
	}

	/**
	 * Queries by username and device id; if several rows match, the loop leaves the last row's
	 * values. The toggles are then set from those strings, and the detail rows are hidden when
	 * auto-backup is off.
	 */
	public void checkinit() {

		
		// 设置自动备份相片ON/OFF，读取数据库中的设置，实现开关的变化
		ContentResolver cr = getActivity().getContentResolver();

		Cursor c = cr
				.query(HomeCloud.SettingTableData.CONTENT_URI,
						null,
						"username=? and deviceUuid=?",
						new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()},
						null);

		if(c != null && c.getCount()>0){
			while(c.moveToNext()){
				usernameInfo=c.getString(c.getColumnIndex("username"));
				autoBackAlblumInfo=c.getString(c
						.getColumnIndex("automaticBackupLocalAlbum"));
				delPicAfterUploadInfo=c.getString(c
						.getColumnIndex("delLocalPicAfterUpload"));
				backupToPrivateInfo=c.getString(c
						.getColumnIndex("BacktoPrivateFloder"));
				backUpFileTypeInfo=c.getString(c
						.getColumnIndex("backupFileType"));
			}
		}
		// The cursor is closed whether or not it had rows; only the copied strings are used
		// afterwards.
		if(c!=null)c.close();
		
		// Only "1" means off. Any other value, including null when no row exists, shows
		// auto-backup as on with its options visible.
		if ("1".equals(autoBackAlblumInfo)) {

			automaticbackupLocalPictureTogglebutton.setChecked(false);
			dellocalAfterBackupLayout.setVisibility(View.GONE);
			backupToPrivateFolderLayout.setVisibility(View.GONE);
			backupFileTypesLayout.setVisibility(View.GONE);
			backupFileTypes.setVisibility(View.GONE);
			backupFileGroup.setVisibility(View.GONE);
		} else {
			automaticbackupLocalPictureTogglebutton.setChecked(true);
		}
		// 设置备份后删除本地ON/OFF,删除文件(0)；不删除文件(1)
		if ("0".equals(delPicAfterUploadInfo)) {
			deleteLocalImageAfterBackupTogglebutton.setChecked(true);
		} else {
			deleteLocalImageAfterBackupTogglebutton.setChecked(false);
		}
		// 设置备份到私有文件夹ON/OFF
		if ("0".equals(backupToPrivateInfo)) {
			backupToPrivateFolderTogglebutton.setChecked(true);
		} else {
			backupToPrivateFolderTogglebutton.setChecked(false);
		}
		// 设置备份文件类型单选框，全部(0)。图片（1），视频（2）
		if ("0".equals(backUpFileTypeInfo)) {
			allFileTypes.setChecked(true);
			// The marker goes in the right-hand slot, since the arguments are left, top, right,
			// bottom resource ids.
			allFileTypes
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.setting_radio_button,
							0);
		} else if ("1".equals(backUpFileTypeInfo)) {
			picFileTypes.setChecked(true);
			picFileTypes
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.setting_radio_button,
							0);
		} else if ("2".equals(backUpFileTypeInfo)) {
			videoFileTypes.setChecked(true);
			videoFileTypes
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.setting_radio_button,
							0);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// 设置自动备份相片ON/OFF
		ContentResolver cr = getActivity().getContentResolver();

		switch (buttonView.getId()) {
		case R.id.automatic_backup_local_picture_togglebutton:

			// Reads the toggle itself rather than isChecked; both agree inside this callback.
			if (automaticbackupLocalPictureTogglebutton.isChecked()) {
				dellocalAfterBackupLayout.setVisibility(View.VISIBLE);
				backupToPrivateFolderLayout.setVisibility(View.VISIBLE);
				backupFileTypes.setVisibility(View.VISIBLE);
				backupFileTypesLayout.setVisibility(View.VISIBLE);
				backupFileGroup.setVisibility(View.VISIBLE);

				ContentValues values = new ContentValues();

				values.put("automaticBackupLocalAlbum", "0");

				cr.update(
						HomeCloud.SettingTableData.CONTENT_URI,
						values,
						"username=? and deviceUuid=?",
						new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
				// The static copy is set after the provider update.
				HomeCloudData.autoBackAlblum = "0";
				
				// The backup check starts only when getBackUpStatus() returns 0; any other status
				// leaves the task service alone.
				if(HomeCloudData.taskService.getBackUpStatus() == 0){
					HomeCloudData.taskService.checkBackUp();
				}
			} else {
				// Turning off hides the dependent options and stores "1" but does not call the
				// task service.
				dellocalAfterBackupLayout.setVisibility(View.GONE);
				backupToPrivateFolderLayout.setVisibility(View.GONE);
				backupFileTypesLayout.setVisibility(View.GONE);
				backupFileTypes.setVisibility(View.GONE);
				backupFileTypes.setVisibility(View.GONE);
				backupFileGroup.setVisibility(View.GONE);
				
				ContentValues values = new ContentValues();

				values.put("automaticBackupLocalAlbum", "1");

				cr.update(
						HomeCloud.SettingTableData.CONTENT_URI,
						values,
						"username=? and deviceUuid=?",
						new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
				HomeCloudData.autoBackAlblum = "1";
			}
			break;

		// 设置备份后删除本地ON/OFF
		case R.id.delete_local_image_after_backup_togglebutton:

			ContentValues values01 = new ContentValues();
			// Kept alongside the ContentValues so the static field gets the same string that was
			// written.
			String flag;
			if (deleteLocalImageAfterBackupTogglebutton.isChecked()) {
				values01.put("delLocalPicAfterUpload", "0");
				flag = "0";
			} else {
				values01.put("delLocalPicAfterUpload", "1");
				flag = "1";
			}
			cr.update(
					HomeCloud.SettingTableData.CONTENT_URI,
					values01,
					"username=? and deviceUuid=?",
					new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
			HomeCloudData.delLocalPicAfterUpload = flag;
			break;

		// 设置备份到私有文件夹ON/OFF
		case R.id.backup_to_private_folder_togglebutton:
			setBackupToPrivate();
			break;

		}

	}

	/**
	 * Synchronized on this fragment, so two calls cannot run their update steps at the same time.
	 * The static field is set before the provider update and, when turning on, before any backup
	 * check.
	 */
	private synchronized void setBackupToPrivate() {
		ContentResolver cr = getActivity().getContentResolver();
		ContentValues values02 = new ContentValues();
		if (backupToPrivateFolderTogglebutton.isChecked()) {
			values02.put("BacktoPrivateFloder", "0");
			HomeCloudData.BacktoPrivateFloder = "0";
			// Same guard as auto-backup: a backup check is requested only when the status is 0.
			if(HomeCloudData.taskService.getBackUpStatus() == 0){
				HomeCloudData.taskService.checkBackUp();
			}
		} else {
			values02.put("BacktoPrivateFloder", "1");
			HomeCloudData.BacktoPrivateFloder = "1";
		}
		cr.update(
				HomeCloud.SettingTableData.CONTENT_URI,
				values02,
				"username=? and deviceUuid=?",
				new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.all_file_types:
			ContentResolver cr = getActivity().getContentResolver();
			ContentValues values = new ContentValues();
			values.put("backupFileType", "0");
			cr.update(
					HomeCloud.SettingTableData.CONTENT_URI,
					values,
					"username=? and deviceUuid=?",
					new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
			HomeCloudData.backupFileType = "0";
			Log.i("setting", "position1:  " + checkedId);
			// The marker is set on the chosen button and cleared on the other two, so only one
			// shows at a time.
			allFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.setting_radio_button, 0);
			picFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			videoFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;

		case R.id.pic_file_types:
			ContentResolver cr2 = getActivity().getContentResolver();
			ContentValues values2 = new ContentValues();
			values2.put("backupFileType", "1");
			cr2.update(
					HomeCloud.SettingTableData.CONTENT_URI,
					values2,
					"username=? and deviceUuid=?",
					new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
			HomeCloudData.backupFileType = "1";
			Log.i("setting", "position1:  " + checkedId);
			picFileTypes
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.setting_radio_button, 0);
			allFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			videoFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;

		case R.id.video_file_types:
			ContentResolver cr3 = getActivity().getContentResolver();
			ContentValues values3 = new ContentValues();
			values3.put("backupFileType", "2");
			cr3.update(
					HomeCloud.SettingTableData.CONTENT_URI,
					values3,
					"username=? and deviceUuid=?",
					new String[] { HomeCloudData.getUserName(),((BeaconApplication) getActivity().getApplication()).getDeviceId_2()});
			HomeCloudData.backupFileType = "2";
			Log.i("setting", "position1:  " + checkedId);
			videoFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.setting_radio_button, 0);
			picFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			allFileTypes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;

		}
	}

}
