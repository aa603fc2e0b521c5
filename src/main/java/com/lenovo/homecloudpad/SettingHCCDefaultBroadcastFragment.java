/*
 * Shows and lets the user pick the default playback device for music, video and pictures. initView
 * binds the three rows and calls checkinit, which reads the settings provider row for the current
 * user name and device id into the name and bookmark fields and shows any non-empty names. Tapping
 * a row re-reads that row, then starts SettingHCCBroadcastDeviceListActivity with the media type,
 * saved bookmark and saved name, using request code 10, 11 or 12. onActivityResult puts the
 * returned "devName" into the matching row. Nothing in this fragment writes to the settings
 * provider.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;

public class SettingHCCDefaultBroadcastFragment extends Fragment implements
		View.OnClickListener {
	// 滚动条
	private ScrollView settingDefaultBroadcastScroll;
	// 播放音乐到布局
	private RelativeLayout musicBroadcastToLayout;
	private TextView broadcastMusicToDevname;
	// 播放视频到布局
	private RelativeLayout videoBroadcastToLayout;
	private TextView videoBroadcastToDevname;
	// 播放图片到布局
	private RelativeLayout pictureBroadcastToLayout;
	private TextView pictureBroadcastToDevname;

	/**
	 * Names returned by the picker in onActivityResult; they are only displayed and are not fed
	 * back into the extras.
	 */
	String musicDevName;
	String videoDevName;
	String pictureDevName;

	/**
	 * Start empty so that when no saved row exists, checkinit keeps the layout's default labels
	 * and the picker receives "" as the default name.
	 */
	String musicQueryDevName = "";
	String videoQueryDevName = "";
	String pictureQueryDevName = "";
	/**
	 * Saved device bookmarks. They stay null until a row is read and are passed to the picker as
	 * "renderer_device_default_bookmark".
	 */
	private String musicQueryDevBookmark;
	private String videoQueryDevBookmark;
	private String pictureQueryDevBookmark;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_default_broadcast, null);
		initView(mView);
		return mView;
	}

	private void initView(View view) {
		settingDefaultBroadcastScroll = (ScrollView) view
				.findViewById(R.id.setting_default_broadcast_scroll);
		musicBroadcastToLayout = (RelativeLayout) view
				.findViewById(R.id.music_broadcast_to_layout);
		broadcastMusicToDevname = (TextView) view
				.findViewById(R.id.broadcast_music_to_devname);
		videoBroadcastToLayout = (RelativeLayout) view
				.findViewById(R.id.video_broadcast_to_layout);
		videoBroadcastToDevname = (TextView) view
				.findViewById(R.id.video_broadcast_to_devname);
		pictureBroadcastToLayout = (RelativeLayout) view
				.findViewById(R.id.picture_broadcast_to_layout);
		pictureBroadcastToDevname = (TextView) view
				.findViewById(R.id.picture_broadcast_to_devname);
		musicBroadcastToLayout.setOnClickListener(this);
		videoBroadcastToLayout.setOnClickListener(this);
		pictureBroadcastToLayout.setOnClickListener(this);
		// Must run after the TextViews above are bound, because checkinit writes into them.
		checkinit();
	}

	// 读取已保存的默认播放设备并显示
	public void checkinit() {
		ContentResolver cr = getActivity().getContentResolver();
		// Filters by user name and this device's id from BeaconApplication. If several rows match,
		// the loop below leaves the last row's values in the fields.
		Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null,
				"username=? and deviceUuid=?", new String[] {
						HomeCloudData.getUserName(),
						((BeaconApplication) getActivity().getApplication())
								.getDeviceId_2() }, null);
		// With no rows the fields keep their earlier values: "" on first use, or whatever a
		// previous call read.
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				musicQueryDevName = c.getString(c
						.getColumnIndex("musicDefaultBroadcastToName"));
				videoQueryDevName = c.getString(c
						.getColumnIndex("videoDefaultBroadcastToName"));
				pictureQueryDevName = c.getString(c
						.getColumnIndex("pictureDefaultBroadcastToName"));
				musicQueryDevBookmark = c.getString(c
						.getColumnIndex("musicDefaultBroadcastTo"));
				videoQueryDevBookmark = c.getString(c
						.getColumnIndex("videoDefaultBroadcastTo"));
				pictureQueryDevBookmark = c.getString(c
						.getColumnIndex("pictureDefaultBroadcastTo"));
			}
		}

		// The cursor is closed whether or not any row was read.
		if (c != null) {
			c.close();
		}

		// An empty saved name leaves the row's current text in place.
		if (musicQueryDevName != null
				&& !musicQueryDevName.equals("")) {
			broadcastMusicToDevname.setText(musicQueryDevName);
		}
		if (!"".equals(videoQueryDevName)) {
			videoBroadcastToDevname.setText(videoQueryDevName);
		}
		if (!"".equals(pictureQueryDevName)) {
			pictureBroadcastToDevname.setText(pictureQueryDevName);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.music_broadcast_to_layout:
			// Re-reading before launch makes the extras reflect the latest stored choice, not the
			// values from view creation.
			checkinit();
			intent.setClass(getActivity(),
					SettingHCCBroadcastDeviceListActivity.class);
			// fromType tells the picker the media type: 1 for music, 2 for video, 3 for picture.
			// Request codes 10, 11 and 12 pair with these in onActivityResult.
			intent.putExtra("fromType", 1);
			intent.putExtra("renderer_device_screen_bg", 0);
			intent.putExtra("renderer_device_default_bookmark", musicQueryDevBookmark);
			intent.putExtra("renderer_device_default_name", musicQueryDevName);
			startActivityForResult(intent, 10);
			break;
		case R.id.video_broadcast_to_layout:
			checkinit();
			intent.setClass(getActivity(),
					SettingHCCBroadcastDeviceListActivity.class);
			intent.putExtra("fromType", 2);
			intent.putExtra("renderer_device_screen_bg", 0);
			intent.putExtra("renderer_device_default_bookmark", videoQueryDevBookmark);
			intent.putExtra("renderer_device_default_name", videoQueryDevName);

			startActivityForResult(intent, 11);
			break;
		case R.id.picture_broadcast_to_layout:
			checkinit();
			intent.setClass(getActivity(),
					SettingHCCBroadcastDeviceListActivity.class);
			intent.putExtra("fromType", 3);
			intent.putExtra("renderer_device_screen_bg", 0);
			intent.putExtra("renderer_device_default_bookmark", pictureQueryDevBookmark);
			intent.putExtra("renderer_device_default_name", pictureQueryDevName);
			startActivityForResult(intent, 12);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();
		// Only RESULT_OK updates a label, so a cancelled picker leaves the row unchanged. On
		// RESULT_OK the code reads "devName" from data directly.
		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {
			case 10:
				// 设置播放到的设备
				musicDevName = data.getStringExtra("devName");
				broadcastMusicToDevname.setText(musicDevName);
				break;
			case 11:
				// 设置播放到的设备
				videoDevName = data.getStringExtra("devName");
				videoBroadcastToDevname.setText(videoDevName);
				break;
			case 12:
				// 设置播放到的设备
				pictureDevName = data.getStringExtra("devName");
				pictureBroadcastToDevname.setText(pictureDevName);
				break;
			}
		}
	}

}
