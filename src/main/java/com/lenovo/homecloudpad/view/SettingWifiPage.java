/*
 * Shows a list of Wi-Fi networks fetched through HC_Action and lets the user connect to one. A
 * fetch starts from the button, from onResume or after some activity results; its reply reaches
 * mAsyCallBackListener, which fills mListData and updates the adapter. A row click opens the
 * detail screen for the connected network, registers directly when no password is asked for, or
 * opens the connect screen otherwise. Results from those screens come back through
 * onActivityResult under request codes 1 and 2. mStyleNum, 0 or 1, selects light or dark layouts,
 * backgrounds and colours from every two-entry style array.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.SettingWifiConnectActivity;
import com.lenovo.homecloudpad.SettingWifiDetailActivity;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.WifiData;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingWifiPage extends Page implements View.OnClickListener {

	private ProgressBar mRefreshBtn;
	private ListView mListV;
	private Button mConfirmBtn;
	private View mFooterV;
	private TextView mFooterTextV;

	private HttpAsyncTask mTask;

	private ArrayList<WifiData> mListData = new ArrayList<WifiData>();
	private wifiListAdapter mAdapter;
	private int[] mWindowStyles = { R.layout.setting_wifi_page,
			R.layout.setting_wifi_page_dark };
	public WifiData mCurrentConnectingWifiData = null;

	private Animation mRotateAnimation;
	private boolean mRefreshFlag = false;

	/**
	 * mStyleNum must be set before initView, because initView indexes mWindowStyles and the
	 * adapter's layouts with it.
	 */
	public SettingWifiPage(Context context, int startWindow, PageProccesFinish l) {
		super(context);
		mStyleNum = startWindow;
		mPageProccesFinish = l;
		initData();
		initView();
	}

	/**
	 * mStyleNum keeps its default of 0 here, so this path always uses the light style.
	 */
	public SettingWifiPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
		initView();
	}

	/**
	 * Must run before initView, which hands mAdapter to the list view.
	 */
	private void initData() {
		mAdapter = new wifiListAdapter();
		mRotateAnimation = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.task_backup);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		LinearInterpolator lin = new LinearInterpolator();
		mRotateAnimation.setInterpolator(lin);
	}

	@Override
	protected void initView() {
		super.initView();
		// Inflates straight into this page, so the findViewById calls below search the chosen
		// style's layout.
		this.inflate(getContext(), mWindowStyles[mStyleNum], this);
		mRefreshBtn = (ProgressBar) findViewById(R.id.refresh_btn);
		mListV = (ListView) findViewById(R.id.wifi_list);
		mConfirmBtn = (Button) findViewById(R.id.wifi_button);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterV = inflater.inflate(R.layout.setting_wifi_list_footer, null,
				false);
		mFooterTextV = (TextView) mFooterV.findViewById(R.id.text);
		mFooterTextV.setOnClickListener(this);
		// The footer is added before setAdapter and sits at position mListData.size(), after the
		// last Wi-Fi row.
		mListV.addFooterView(mFooterV);
		mListV.setAdapter(mAdapter);
		mListV.setOnItemClickListener(mOnItemClickListener);
		// The list stays hidden until the first fetch reply arrives in onComplete.
		mListV.setVisibility(View.INVISIBLE);
		mConfirmBtn.setOnClickListener(this);
		// In style 0 the fetch starts at once through onClick. In style 1 the page is narrowed to
		// half the screen width, and the fetch waits for onResume.
		if (mStyleNum != 1) {
			mConfirmBtn.performClick();
		} else {
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.wifi_page);
			ll.getLayoutParams().width = ((BeaconApplication) getContext()
					.getApplicationContext()).getScreenWidth() / 2;
			mConfirmBtn.getLayoutParams().width = ((BeaconApplication) getContext()
					.getApplicationContext()).getScreenWidth() / 2;
			setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	/**
	 * When the page shows again, do the same thing as user click the button to
	 * refresh the list in the page.
	 */
	@Override
	public void onResume() {
		// Style 1 always refetches. Otherwise a fetch only restarts when one was cancelled by
		// onStop: onCancelled leaves the button disabled, so a disabled button together with a
		// cancelled task marks an interrupted fetch.
		if (mStyleNum == 1 || (!mConfirmBtn.isEnabled() && mTask != null
				&& mTask.isCancelled())) {
			mConfirmBtn.performClick();
		}
		super.onResume();
	}

	/**
	 * When view to onstop,cancel the task.
	 */
	@Override
	public void onStop() {
		// Only a running task is cancelled; a finished or pending task is left alone.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		super.onStop();
	}

	/**
	 * The spinner is shown and the button disabled until onComplete for the fetch undoes both,
	 * which keeps repeat requests from being sent while one is in flight.
	 */
	private void wifiApListGet() {
		mRefreshBtn.setVisibility(View.VISIBLE);
		mConfirmBtn.setEnabled(false);
		mTask = HC_Action.getInstance().wifiApListGet(mAsyCallBackListener);
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < mListData.size()) { // the footer row has its own click listener
				// A state of 2 marks the connected network and also shows its connected icon in
				// getView. Request code 1 means an OK result from the detail screen triggers a
				// refetch.
				if (mListData.get(position).getWifiConnected() == 2) {
					Intent intent = new Intent(getContext(),
							SettingWifiDetailActivity.class);
					intent.putExtra ("window_style",mStyleNum);
					((Activity) getContext()).startActivityForResult(intent, 1);
				} else if ("--".equalsIgnoreCase(mListData.get(position)
						.getWifiState())
						|| mListData.get(position).getWifiConnected() == 1) {
					// register without asking for a password
					mTask = HC_Action.getInstance().wifiRegister(
							mListData.get(position).getWifiName(),
							mListData.get(position).getHwaddr().trim(), "",
							mAsyCallBackListener);
					// The marker makes getView show a progress bar on the row whose hwaddr
					// matches; onComplete clears it when the register reply arrives.
					mCurrentConnectingWifiData = mListData.get(position);
					mAdapter.notifyDataSetChanged();
				} else {
					startConnectActivity(mListData.get(position));
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_btn:
		case R.id.wifi_button:
			wifiApListGet();
			break;
		// The footer text opens the connect screen with only a title and no network fields, unlike
		// startConnectActivity.
		case R.id.text:
			Intent intent = new Intent(getContext(),
					SettingWifiConnectActivity.class);
			intent.putExtra("title", mFooterTextV.getText());
			intent.putExtra("window_style", mStyleNum);
			((Activity) getContext()).startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the connect screen with request code 2 for the given network, passing its name, hwaddr
	 * and the current style.
	 */
	private void startConnectActivity(WifiData data) {
		Intent intent = new Intent(getContext(),
				SettingWifiConnectActivity.class);
		intent.putExtra("userName", data.getWifiName());
		intent.putExtra("hwaddr", data.getHwaddr());
		intent.putExtra("title", data.getWifiName());
		intent.putExtra("window_style", mStyleNum);
		((Activity) getContext()).startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Request 1 comes from the detail screen; only an OK result refetches the list.
			if (resultCode == Activity.RESULT_OK) {
				wifiApListGet();
			}
			break;
		case 2:
			// Request 2 comes from the connect screen. A cancel refetches only when mRefreshFlag
			// was set by the register-retry path in onComplete.
			if (resultCode == Activity.RESULT_OK) {
				contectSuccess();
			} else if (resultCode == Activity.RESULT_CANCELED) {

				if (mRefreshFlag) {
					wifiApListGet();
				}
			}
			break;
		default:
			break;
		}
		// The flag is reset after every result, so it affects only the first result that follows
		// the retry.
		mRefreshFlag = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With a finish listener, the page reports completion to it with null. Without one, it
	 * refetches so the list shows the new connection.
	 */
	private void contectSuccess() {
		if (mPageProccesFinish != null) {
			mPageProccesFinish.onPageProccesFinish(null);
		} else {
			wifiApListGet();
		}
	}

	HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

		@Override
		public void onPreExecute(int cmd) {
		}

		@Override
		public void onComplete(int cmd, int response_code, String response_body) {
			switch (cmd) {
			// The list fetch reply. -1 means the request failed; "9999" shows the access-deny
			// toast; "9998" leaves the previous list in place; any other body is parsed as a JSON
			// array.
			case 77:
				if (response_code == -1) {
					showToast(R.string.error_network);
				} else {
					if (response_body.equalsIgnoreCase("9999")) {
						showToast(R.string.odm_error_access_deny);
					} else if(!response_body.equalsIgnoreCase("9998")) {
						setListData(response_body);
					}
				}
				mListV.setVisibility(View.VISIBLE);
				// With no rows, the footer is the only item, so it gets the single-row background
				// and line height. When rows exist, getView restyles the footer as the bottom
				// piece.
				if (mListData.size() == 0) {
					mFooterV.setBackgroundResource(mFootBg[mStyleNum]);
					mFooterTextV.setTextColor(getContext().getResources()
							.getColor(mFootTextColor[mStyleNum]));
					if (mFooterV.getLayoutParams() != null) {
						mFooterV.getLayoutParams().height = getResources()
								.getDimensionPixelOffset(
										R.dimen.setting_line_background_height);
					} else {
						mFooterV
								.setLayoutParams(new RelativeLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										getResources()
												.getDimensionPixelOffset(
														R.dimen.setting_line_background_height)));
					}
				}
				mAdapter.notifyDataSetChanged();
				mRefreshBtn.setVisibility(View.INVISIBLE);
				// Re-enabling here is what lets onResume tell a finished fetch from a cancelled
				// one.
				mConfirmBtn.setEnabled(true);
				break;
			case 78:
				// A "9998" reply to a passwordless register clears that network, opens the connect
				// screen for it and sets mRefreshFlag, so cancelling that screen refetches. The
				// break skips the toasts below.
				if(response_body.equalsIgnoreCase("9998")) {
					showToast(R.string.odm_error_wifi_state_error_message);
					if (mCurrentConnectingWifiData != null) {
						mTask = HC_Action.getInstance().wifiClear(mCurrentConnectingWifiData.getWifiName(), null);
						startConnectActivity(mCurrentConnectingWifiData);
						mCurrentConnectingWifiData = null;
						mAdapter.notifyDataSetChanged();
						mRefreshFlag = true;
						break;
					}
				}
					
				// Every other reply to the register request ends the connecting state, so the
				// row's progress bar is hidden on the next redraw.
				mCurrentConnectingWifiData = null;
				mAdapter.notifyDataSetChanged();

				if (response_code == -1) {
					showToast(R.string.error_network);
				} else {
				    if (response_body.equalsIgnoreCase("9999")) {
                        showToast(R.string.odm_error_access_deny);
                    } else if (response_body.equalsIgnoreCase("9997")) {
                        showToast(R.string.odm_error_wifi_state_error_message);
                    } else if (response_body.equalsIgnoreCase("0000")) {
						showToast(R.string.setting_wifi_contect_success);
						contectSuccess();
					}
				}
				
				break;
			default:
				break;
			}
		}

		@Override
		public void onCancelled(int cmd) {
			// The spinner is hidden but the button stays disabled; onResume relies on this to
			// restart the fetch.
			mTask.cancel(true);
			mRefreshBtn.setVisibility(View.INVISIBLE);
		}

		private ArrayList<WifiData> setListData(String listJsonStr) {

			try {
				// The list is cleared before parsing. If a later element throws, the rows already
				// added stay and the rest are lost; a body that is not an array leaves the list
				// empty.
				mListData.clear();
				JSONArray listJson = new JSONArray(listJsonStr);
				for (int i = 0; i < listJson.length(); i++) {
					JSONObject wifiObject = listJson.getJSONObject(i);
					String name = wifiObject.getString("ssid");
					String state = wifiObject.getString("authmode");
					String hwaddr = wifiObject.getString("hwaddr");
					int signal = wifiObject.getInt("rssi");
					int connected = wifiObject.getInt("state");
					WifiData data = new WifiData();
					data.setWifiName(name);
					data.setWifiSignal(signal);
					data.setWifiState(state);
					data.setHwaddr(hwaddr);
					data.setWifiConnected(connected);
					mListData.add(data);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mListData;
		}

		private void showToast(int resId) {
			Toast.makeText(getContext().getApplicationContext(),
					getContext().getResources().getString(resId),
					Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Row backgrounds, indexed [style][top, center, bottom]; the bottom piece is used for the
	 * footer.
	 */
	private int[][] mListItemBg = { { R.drawable.list_light_top_selector,
			R.drawable.list_light_center_selector,
			R.drawable.list_light_bottom_selector },
			{ R.drawable.language_top_selector,
					R.drawable.language_center_selector,
					R.drawable.language_bottom_selector } };
	private int[] mFootTextColor = { R.color.black,
			R.color.media_list_item_title };
	/**
	 * Single-row footer backgrounds, used when the list has no rows.
	 */
	private int[] mFootBg = { R.drawable.list_light_single_selector,
			R.drawable.language_single_selector };
	private int mStyleNum;
	private PageProccesFinish mPageProccesFinish;

	private class wifiListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int[] mItemStyles = { R.layout.setting_wifi_list_item,
				R.layout.setting_wifi_list_item_dark };

		public wifiListAdapter() {
			mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public WifiData getItem(int pos) {
			return mListData.get(pos);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		private static final int MAX_RSSI = 100;
		private static final int MIN_RSSI = 0;

		int[] signalImage = {
				R.drawable.setting_wifi_list_signal0,
				R.drawable.setting_wifi_list_signal1,
				R.drawable.setting_wifi_list_signal2,
				R.drawable.setting_wifi_list_signal3,
				R.drawable.setting_wifi_list_signal4};

		/**
		 * Maps rssi onto 0 to numLevels-1, or -1 when rssi is 0 or below. For numLevels 4 the
		 * partition is 100/3 = 33, so rssi 50 gives 1, rssi 99 gives 3, and rssi of 100 or more is
		 * capped at 3.
		 */
		private int calculateSignalLevel(int rssi, int numLevels) {
			int result = -1;
			if (rssi <= 0) {
				result = -1;
			} else if (rssi >= MAX_RSSI) {
				result = numLevels - 1;
			} else {
				int partitionSize = (MAX_RSSI - MIN_RSSI) / (numLevels - 1);
				result = (rssi - MIN_RSSI) / partitionSize;
			}
			return result;
		}

		private int getWifiSignalLevel(int rssi) {
			// The +1 shifts -1 to index 0, so all five images are reachable. For example, rssi 32
			// gives level 0 and signal1, and rssi 33 gives level 1 and signal2.
			return signalImage[calculateSignalLevel(rssi, 4) + 1];
		}

		private class ViewHolder {
			TextView name;
			ImageView signal;
			ImageView stateLock;
			ImageView connected;
			ProgressBar refreshBar;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// Recycled rows reuse their cached ViewHolder. Each visibility and background is set
			// on every call, so no state is left over from a row's previous position.
			if (convertView == null) {
				convertView = mInflater.inflate(
						mItemStyles[mStyleNum], arg2, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.signal = (ImageView) convertView
						.findViewById(R.id.signal);
				holder.stateLock = (ImageView) convertView
						.findViewById(R.id.statelock);
				holder.connected = (ImageView) convertView
						.findViewById(R.id.connecting);
				holder.refreshBar = (ProgressBar) convertView
				                         .findViewById(R.id.refresh_bar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WifiData data = getItem(position);
			holder.name.setText(data.getWifiName());
			// "--" rows hide the lock, matching the click handler, which registers them without
			// asking for a password.
			if ("--".equalsIgnoreCase(data.getWifiState())) {
				holder.stateLock.setVisibility(View.INVISIBLE);
			} else {
				holder.stateLock.setVisibility(View.VISIBLE);
			}

			// A state of 1 with a signal of -1 hides the signal icon instead of drawing the
			// signal0 image.
			if (data.getWifiConnected() == 1
					&& data.getWifiSignal() == -1) {
				holder.signal.setVisibility(View.INVISIBLE);
			} else {
				holder.signal.setVisibility(View.VISIBLE);
				holder.signal.setImageResource(getWifiSignalLevel(data
						.getWifiSignal()));
			}

			if (data.getWifiConnected() == 2) {
				holder.connected.setVisibility(View.VISIBLE);
			} else {
				holder.connected.setVisibility(View.INVISIBLE);
			}
			
			if(mCurrentConnectingWifiData != null && mCurrentConnectingWifiData.getHwaddr().equalsIgnoreCase(data.getHwaddr())) {
				holder.refreshBar.setVisibility (View.VISIBLE);
			} else {
				holder.refreshBar.setVisibility (View.GONE);
			}

			// When row 0 is drawn, the footer is also restyled as the bottom piece. This undoes
			// the single-row style set in onComplete after the list becomes non-empty.
			if (position == 0) { // first item
				convertView.setBackgroundResource(mListItemBg[mStyleNum][0]);
				if (mFooterV.getLayoutParams() != null) {
					mFooterV.getLayoutParams().height = getResources()
							.getDimensionPixelOffset(
									R.dimen.setting_line_background_height);
				}
				mFooterV.setBackgroundResource(mListItemBg[mStyleNum][2]);
				mFooterTextV.setTextColor(getContext().getResources()
						.getColor(mFootTextColor[mStyleNum]));
			} else {
				convertView.setBackgroundResource(mListItemBg[mStyleNum][1]);
			}
			return convertView;
		}
	}
}
