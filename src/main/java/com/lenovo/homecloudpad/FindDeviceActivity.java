/*
 * Runs the device picker screen. Devices arrive from DeviceSearchInLocalNet callbacks and from the
 * IMeplus device and XMPP listeners, and all of them are posted as UPDATE_DEVICE messages to
 * RefreshHandler, which edits mDeviceList and switches the screen between searching, error and
 * gallery views. A ten-second timer posts ERROR if the progress bar is still showing. Choosing a
 * device points WSClient either at the device's IP or at a local port forwarded by P2PInit, then a
 * chain of HC_Action requests answered through mAsyCallBackListener checks SSL, init step and
 * stored credentials, logs in, and fires three parallel requests tracked in mTaskMap. MainActivity
 * starts when the last of those completes, and onDestroy tears down the P2P forwards, the timer,
 * the search and the SDK.
 */
package com.lenovo.homecloudpad;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.androidp2p.P2PInit;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.HCCDeviceData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.DeviceSearchInLocalNet;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.view.PageGallery;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.meplus.deviceservice.IMeplus;
import com.lenovo.meplus.deviceservice.MeplusDevice;
import com.lenovo.meplus.deviceservice.MeplusRuntime;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setOnClickListener(this) calls below compile only because ScreenManager makes this a
 * View.OnClickListener; the onClick override further down handles those clicks.
 */
public class FindDeviceActivity extends ScreenManager implements
		AdapterView.OnItemClickListener, DeviceSearchInLocalNet.DeviceAsyCallBackListener {

	private static final String TAG = "FindDeviceActivity";
	private static final String REALM = "meplus.lenovo.com";

	private PageGallery mPageGallery;

	private ImageView mFindLoading;
	private ProgressBar mProgressBar;
	private TextView mFindPrompt;
	private LinearLayout mLoginLinerlayout;
	private ArrayList<HCCDeviceData> mDeviceList;

	/**
	 * These codes share values across groups: REFRESH and LOGIN_FAILED are both 4, ERROR and
	 * LOGIN_OK are both 3, and UPDATE_DEVICE and LOGIN_TOKEN_INVALID are both 5. RefreshHandler
	 * switches on UPDATE_DEVICE, ERROR and REFRESH, so those three must stay distinct from each
	 * other.
	 */
	private static final int ADD_DEVICE = 1, REMOVE_DEVICE = 2, REFRESH = 4,
			UPDATE_DEVICE = 5,LOGIN_OK = 3, LOGIN_FAILED = 4, ERROR = 3,LOGIN_TOKEN_INVALID = 5,LOGIN_BROKEN = 6;
	private int mSelected;
	private String mUserName;
	private String mPassword;
	private TextView mErrorInfo;
	private TextView mRefreshImage;

	/**
	 * The one progress dialog from CircleProgressDialog.getInstance; each branch that ends the
	 * connect chain dismisses it, and startMainActivity dismisses it once the chain succeeds.
	 */
	private CircleProgressDialog mDialog;
	/**
	 * Init step taken from the last init-step response through getInitStep; showInitDialog reads
	 * it when its confirm button is pressed, so it must be set before that dialog is shown.
	 */
	private int mStep;
	private Dialog mErrorDialog;

	private LinearLayout mLenovoIdLogin;
	private TextView mRemoteAccessText;
	/**
	 * Set when the account page is opened for an already signed-in user; onResume clears it and,
	 * if no account name remains, starts sign-in again.
	 */
	private boolean mLenovoLogin;
	/**
	 * Becomes true only when initSettingData inserts a default settings row, and is handed to
	 * MainActivity as first_login.
	 */
	private boolean mFirstLogin;

	/**
	 * True once P2PInit.start succeeded in the XMPP status callback; relay connections in
	 * onItemClick and every stopServer teardown depend on it.
	 */
	private boolean mStartFlag;
	/**
	 * Each of these three flags records whether P2PInit.addServer succeeded for its WSClient port
	 * (plain, HTTPS, and the port 9000 forward), so teardown stops only forwards that were
	 * actually made.
	 */
	private boolean mBindPortFlag;
	private boolean mBindHttpsPortFlag;
	private boolean mBindTwonkyPortFlag;
	/**
	 * Pending parallel requests keyed by the api case that removes them (1, 74 and 9); a
	 * completion that leaves it empty starts MainActivity.
	 */
	private HashMap<Integer, HttpAsyncTask> mTaskMap;
	private TextView mUnderstandBeacon;
	private Dialog mAlertLoginDialog;
	/**
	 * The single request now running in the connect chain; onComplete clears it, and the progress
	 * dialog's cancel handler cancels it while it is running.
	 */
	private HttpAsyncTask mTask;
	private ServiceReadyListener mServiceReadyListener;

	/**
	 * Checkbox borrowed from the delete-account layout and relabelled as a do-not-show-again box;
	 * the confirm listener in showAlertLoginDialog reads it.
	 */
	public CheckBox mDeleteUserDataCheckbox;

	/**
	 * Shared callback for every HC_Action request issued here; the api argument picks the case,
	 * and several cases issue the next request with this same listener, which links the requests
	 * into one connect chain.
	 */
	private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

		@Override
		public void onPreExecute(int api) {
			// The wait dialog is shown for the first request of the chain; later requests find it
			// already showing, and a finishing activity gets no dialog.
			if (mDialog != null && !mDialog.isShowing() && !isFinishing()) {
				mDialog.show(getString(R.string.proccess_wait));
			}
		}

		// Synchronized so that completions of the three parallel requests check and shrink
		// mTaskMap one at a time.
		@Override
		public synchronized void onComplete(int api, int responseCode, String responseBody) {
			NLog.e(TAG, "onComplete: api = " + api + "; responseCode = " + responseCode);
			switch (api) {
			case 0: {
				mTask = null;
				// A -1 response code ends the chain at once with a network error toast, before any
				// parsing of the body.
				if (responseCode == -1) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(),
							getString(R.string.error_network), Toast.LENGTH_SHORT).show();
					break;
				}
				// returnCode stays empty if the body is not JSON or has no code field, and an
				// empty code falls through every branch below to the generic network error.
				String returnCode = "";
				try {
					JSONObject object = new JSONObject(responseBody);
					if (object.has("access_id")) {
						// access_id is stored whenever it is present, even when the code that
						// follows reports a failure.
						String accessId = object.getString("access_id");
						HomeCloudData.setAccessId(accessId);
					}
					if (object.has("code")) {
						returnCode = object.getString("code");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// On success the credentials and per-user paths are stored, so user u1 gets the
				// sync folder Private/u1/Auto_Sync. The group is cleared here and refilled by case
				// 9. The saved last device id lets RefreshHandler place that device first on later
				// searches.
				if ("0000".equals(returnCode)) {
					HomeCloudData.setUserName(mUserName);
					HomeCloudData.setPassword(mPassword);
					HomeCloudData.setGroup("");
					((BeaconApplication) getApplication())
							.setHccSyncFolder("Private/" + HomeCloudData.getUserName() + "/Auto_Sync");
					((BeaconApplication) getApplication())
							.setSyncFolder(Constant.SYNC_FOLDER_ROOT + File.separator
									+ ((BeaconApplication) getApplication()).getHccDevice().getName()
									+ File.separator + HomeCloudData.getUserName());
					((BeaconApplication) getApplication())
							.setFolderPath(HomeCloudData.getUserName());
					initSettingData();
					HomeCloudPreferences.setLastDeviceId(((BeaconApplication) getApplication())
							.getDeviceId_2());
					HomeCloudPreferences.save();
					HC_Action.getInstance().udnGet(mAsyCallBackListener);
					break;
				}
				// 9996 only shows a toast; 9997, 9998 and 9999 also blank the stored password, so
				// checkAutoLogin fails next time, and then open LoginLocalActivity with the user
				// name filled in.
				if ("9996".equals(returnCode)) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(),
							getString(R.string.odm_error_action_hcc_not_initialize), Toast.LENGTH_SHORT).show();
					break;
				}
				if ("9997".equals(returnCode)) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					deletePassword();
					Intent intent = new Intent(FindDeviceActivity.this, LoginLocalActivity.class);
					intent.putExtra("userName", mUserName);
					startActivity(intent);
					Toast.makeText(getApplicationContext(),
							getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
					break;
				}
				if ("9998".equals(returnCode)) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					deletePassword();
					Intent intent = new Intent(FindDeviceActivity.this, LoginLocalActivity.class);
					intent.putExtra("userName", mUserName);
					startActivity(intent);
					Toast.makeText(getApplicationContext(),
							getString(R.string.odm_error_action_user_not_active), Toast.LENGTH_SHORT).show();
					break;
				}
				if ("9999".equals(returnCode)) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					deletePassword();
					Intent intent = new Intent(FindDeviceActivity.this, LoginLocalActivity.class);
					intent.putExtra("userName", mUserName);
					startActivity(intent);
					Toast.makeText(getApplicationContext(),
							getString(R.string.odm_error_password_error), Toast.LENGTH_SHORT).show();
					break;
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				break;
			}
			case 1: {
				// Cases 1, 9 and 74 each remove their own key first and treat the bodies 9998 and
				// 9999 as failures. Whichever of the three completes last finds the map empty and
				// starts MainActivity once.
				mTaskMap.remove(Integer.valueOf(1));
				if (responseBody != null && !responseBody.equals("9998") && !responseBody.equals("9999")) {
					try {
						JSONObject object = new JSONObject(responseBody);
						if (object.has("webdav_port")) {
							((BeaconApplication) getApplication())
									.setWebdavport(object.getInt("webdav_port"));
						}
						if (object.has("webdav_ssl_port")) {
							((BeaconApplication) getApplication())
									.setWebdavsslport(object.getInt("webdav_ssl_port"));
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if (mTaskMap.size() == 0) {
					startMainActivity();
				}
				break;
			}
			case 9: {
				mTaskMap.remove(Integer.valueOf(9));
				if (responseBody != null && !responseBody.equals("9998") && !responseBody.equals("9999")) {
					try {
						JSONObject object = new JSONObject(responseBody);
						if (object.has("group")) {
							HomeCloudData.setGroup(object.getString("group"));
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				if (mTaskMap.size() == 0) {
					startMainActivity();
				}
				break;
			}
			case 52: {
				mTask = null;
				// A step below 3 ends the chain at the init dialog. Otherwise a stored non-empty
				// password logs in at once, and in every other case the local login screen opens
				// with the saved user name.
				if (responseCode == 0) {
					mStep = getInitStep(responseBody);
					if (mStep < 3) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						showInitDialog();
						break;
					}
					if (checkAutoLogin()) {
						mTask = HC_Action.getInstance().userLogin(mUserName, mPassword, mAsyCallBackListener);
						break;
					}
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					Intent intent = new Intent(FindDeviceActivity.this, LoginLocalActivity.class);
					intent.putExtra("userName", mUserName);
					startActivity(intent);
					break;
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
				break;
			}
			case 53: {
				mTask = null;
				if (responseCode == 0) {
					// Body 0001 switches WSClient to SSL. Over the relay (net type 0) one free
					// local port is forwarded to device port 443 and another to 9000; on a direct
					// connection the HTTPS port is simply 443. Without SSL only the 9000 forward
					// is made on the relay, and in every success case the chain goes on to ask for
					// the init step.
					if (responseBody.equals("0001")) {
						WSClient.setSSL("0001");
						if (((BeaconApplication) getApplication()).getHccDevice().getNetType() == 0) {
							String targetDeviceId = ((BeaconApplication) getApplication())
									.getHccDevice().getId();
							try {
								WSClient.setHttpsPort(GetAvaliablePort());
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							NLog.e("relay", "P2PInit try to add server: " + WSClient.getHttpsPort() + ":443");
							// A failed HTTPS forward only shows a toast, and the chain still
							// continues.
							mBindHttpsPortFlag = P2PInit.addServer(WSClient.getHttpsPort(), 443, targetDeviceId);
							NLog.e("relay", "P2PInit.addServer(WSClient.getHttpsPort(), 443) ret = +"
									+ mBindHttpsPortFlag);
							NLog.e("relay", "https port: " + WSClient.getHttpsPort());
							if (!mBindHttpsPortFlag) {
								Toast.makeText(getApplicationContext(),
										R.string.relay_add_server_fail, Toast.LENGTH_SHORT).show();
							}
							try {
								WSClient.setTwonkyPort(GetAvaliablePort());
							} catch (IOException e11) {
								e11.printStackTrace();
							}
							NLog.e("relay", "P2PInit try to add server: " + WSClient.getTwonkyPort() + ":9000");
							mBindTwonkyPortFlag = P2PInit.addServer(WSClient.getTwonkyPort(), 9000, targetDeviceId);
							NLog.e("relay", "P2PInit.addServer(WSClient.getTwonkyPort(), 9000, targetDeviceId) ret = +"
									+ mBindTwonkyPortFlag);
							NLog.e("relay", "twonky port: " + WSClient.getTwonkyPort());
						} else {
							WSClient.setHttpsPort(443);
						}
					} else if (((BeaconApplication) getApplication()).getHccDevice().getNetType() == 0) {
						try {
							WSClient.setTwonkyPort(GetAvaliablePort());
						} catch (IOException e11) {
							e11.printStackTrace();
						}
						NLog.e("relay", "P2PInit try to add server: " + WSClient.getTwonkyPort() + ":9000");
						mBindTwonkyPortFlag = P2PInit.addServer(WSClient.getTwonkyPort(), 9000,
								((BeaconApplication) getApplication()).getHccDevice().getId());
						NLog.e("relay", "P2PInit.addServer(WSClient.getTwonkyPort(), 9000, targetDeviceId) ret = +"
								+ mBindTwonkyPortFlag);
						NLog.e("relay", "twonky port: " + WSClient.getTwonkyPort());
					}
					mTask = HC_Action.getInstance().initStepGet(mAsyCallBackListener);
					break;
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
				break;
			}
			case 60: {
				if (responseBody != null && !responseBody.equals("9998") && !responseBody.equals("9999")) {
					// Newlines are stripped from the uuid body. The three follow-up requests are
					// stored under the keys their own cases remove, so the map holds exactly the
					// ones still outstanding.
					HomeCloudData.setHccUuid(responseBody.replaceAll("\n", ""));
				}
				JSONArray array = new JSONArray();
				array.put("webdav_port");
				array.put("webdav_ssl_port");
				mTaskMap.put(1, HC_Action.getInstance().propertyGet(array.toString(), mAsyCallBackListener));
				mTaskMap.put(74, HC_Action.getInstance().renderUdnGet(mAsyCallBackListener));
				mTaskMap.put(9, HC_Action.getInstance().userPropertyGet(HomeCloudData.getUserName(),
						mAsyCallBackListener));
				break;
			}
			case 74: {
				mTaskMap.remove(Integer.valueOf(74));
				// On failure the render UDN and name are set to empty strings instead of being
				// left as they were.
				if (responseBody != null && !responseBody.equals("9998") && !responseBody.equals("9999")) {
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						((BeaconApplication) getApplication())
								.setRenderUdn(jsonObject.getString("UDN").replaceAll("\n", ""));
						((BeaconApplication) getApplication())
								.setRenderName(jsonObject.getString("FriendlyName"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					((BeaconApplication) getApplication()).setRenderUdn("");
					((BeaconApplication) getApplication()).setRenderName("");
				}
				if (mTaskMap.size() == 0) {
					startMainActivity();
				}
				break;
			}
			default:
				break;
			}
		}

		@Override
		public void onCancelled(int api) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_device);

		// Cancels the timeout alarm while the picker is shown; startMainActivity calls
		// TimeoutBroadcastReceiver again on the way out.
		TimeoutBroadcastReceiver.cancelAlarmTime(getApplicationContext());
		mDeviceList = new ArrayList<HCCDeviceData>();
		mLenovoLogin = false;
		this.mFirstLogin = false;
		mStartFlag = false;
		mBindPortFlag = false;
		mBindHttpsPortFlag = false;
		mTaskMap = new HashMap<Integer, HttpAsyncTask>();

		// Preferences load before initView starts the search, because device messages compare each
		// device against the saved last device id.
		HomeCloudPreferences.load(getApplicationContext());

		initView();
	}


	@Override
	protected void onResume() {
		// mLenovoLogin is set only when the account page was opened. If the user is signed out on
		// return, sign-in runs again, and its callback restarts the SDK and posts REFRESH to
		// search afresh.
		if (mLenovoLogin) {
			mLenovoLogin = false;
			if (PsAuthenServiceL.getUserName(this) == null) {
				launchLoginLenovo(this, new PsAuthenServiceL.OnAuthenListener() {

					@Override
					public void onFinished(boolean isLogin, String info) {
						uninitializeSDK();
						initializeSDK();

						Message msg = mHandler.obtainMessage(REFRESH);
						mHandler.sendMessage(msg);
					}
				});
			}
		}

		// The remote-access label gets the radio drawable and a leading + only while an account
		// name exists.
		if (PsAuthenServiceL.getUserName(this) != null) {
			mRemoteAccessText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.setting_radio_button, 0);
			mRemoteAccessText.setText("+"
					+ getResources().getString(R.string.remote_access));
		} else {
			mRemoteAccessText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
			mRemoteAccessText.setText(getResources().getString(
					R.string.remote_access));
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		NLog.e(TAG, "onDestroy");
		// Forwards are stopped only while P2P is started, and each one only if its flag shows that
		// addServer succeeded.
		if (mStartFlag) {
			if (mBindPortFlag) {
				P2PInit.stopServer(WSClient.getPort());
				NLog.e("relay", "stop server: " + WSClient.getPort());
				mBindPortFlag = false;
			}
			if (mBindHttpsPortFlag) {
				P2PInit.stopServer(WSClient.getHttpsPort());
				NLog.e("relay", "stop server: " + WSClient.getHttpsPort());
				mBindHttpsPortFlag = false;
			}
			if (mBindTwonkyPortFlag) {
				P2PInit.stopServer(WSClient.getTwonkyPort());
				NLog.e("relay", "stop server: " + WSClient.getTwonkyPort());
				mBindTwonkyPortFlag = false;
			}
			NLog.e(TAG, "P2PInit.stop");
			P2PInit.stop(this);
			mStartFlag = false;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		DeviceSearchInLocalNet.getInstance().destroy();
		uninitializeSDK();
		((BeaconApplication) getApplication()).unregistBatteryReceiver();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While a search is running, back stops it and shows the no-device view instead of
		// leaving; a second back then finishes the activity.
		if (mProgressBar.getVisibility() == View.VISIBLE) {
			cancelTimer();
			DeviceSearchInLocalNet.getInstance().stop();
			FindDeviceActivity.refresh(FindDeviceActivity.REMOVE_DEVICE, this);
		} else
			finish();
	}

	/**
	 * Confirm opens InitializeTabActivity on the tab given by mStep; the second listener only
	 * closes the dialog.
	 */
	public void showInitDialog() {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,
				R.string.init_alert, R.string.init_info);
		dialog.showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				switch (mStep) {
				case 0:
				case 1:
				case 2:
				case 3:
					intent.setClass(FindDeviceActivity.this,
							InitializeTabActivity.class);
					intent.putExtra("tabIndex", mStep);
					startActivity(intent);
					dialog.dismiss();
					break;
				// Step -1 (bodies 0 or 9995 in getInitStep) sets a fixed access id, sends the UI
				// language as the Language property and opens setup at tab 0. zh_CN stays zh, any
				// other zh locale such as zh_TW becomes tw, and cs becomes cz.
				case -1:
					HomeCloudData
							.setAccessId("11111111111111111111111111111111");
					Locale locale = FindDeviceActivity.this.getResources()
							.getConfiguration().locale;
					String languageCode = locale.getLanguage();
					if (locale.getLanguage().equalsIgnoreCase("zh")
							&& !locale.toString().toLowerCase().startsWith("zh_cn")) {
						languageCode = "tw";
					}
					if (locale.getLanguage().equalsIgnoreCase("cs")) {
						languageCode = "cz";
					}
					HC_Action.getInstance().propertySet("Language",
							languageCode, null);
					intent.setClass(FindDeviceActivity.this,
							InitializeTabActivity.class);
					intent.putExtra("tabIndex", 0);
					startActivity(intent);
					dialog.dismiss();
					break;
				default:
					break;
				}

			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
	}

	/**
	 * Wires the views, arms the 10-second timer and then starts the local search; any later device
	 * message cancels the timer in RefreshHandler. For a signed-in account the SDK is initialized
	 * once the background token call returns.
	 */
	private void initView() {
		mRefreshImage = (TextView) findViewById(R.id.find_device_refresh);
		mRefreshImage.setVisibility(View.INVISIBLE);
		mFindLoading = (ImageView) findViewById(R.id.find_loading);
		mErrorInfo = (TextView) findViewById(R.id.error_info);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_process_progressBar);
		mUnderstandBeacon = (TextView) findViewById(R.id.understand_of_beacon);
		mUnderstandBeacon.setOnClickListener(this);
		mLoginLinerlayout = (LinearLayout) findViewById(R.id.login_linerlayout);
		mRemoteAccessText = (TextView) findViewById(R.id.remote_access_text);
		if (PsAuthenServiceL.getUserName(this) != null) {
			mRemoteAccessText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.setting_radio_button, 0);
			mRemoteAccessText.setText("+"
					+ getResources().getString(R.string.remote_access));
		} else {
			mRemoteAccessText.setText(getResources().getString(
					R.string.remote_access));
		}
		mFindPrompt = (TextView) findViewById(R.id.find_device_prompt);
		mLenovoIdLogin = (LinearLayout) findViewById(R.id.lenovo_id_login);
		mPageGallery = (PageGallery) findViewById(R.id.device_gallery);
		mPageGallery.setGalleryData(mDeviceList, this);
		mRefreshImage.setOnClickListener(this);
		mLenovoIdLogin.setOnClickListener(this);
		setTimer();
		DeviceSearchInLocalNet.getInstance().start(this);
		mDialog = CircleProgressDialog.getInstance(this);
		if (PsAuthenServiceL.getUserName(this) != null) {
			launchLoginLenovo(this, new PsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean isLogin, String info) {
					initializeSDK();

				}
			});
		}
		((BeaconApplication) getApplication()).registBatteryReceiver();
	}

	// Maps the device's init-step response code to an initialization tab; 3 means fully initialized
	private int getInitStep(String responseBody) {
		// Any body not listed, including an empty one, keeps 3 and lets the chain go on to login;
		// 9994 gives tab 1, and 9998 and 9999 both give tab 2.
		int curStep = 3;
		if ("0".equals(responseBody) || "9995".equals(responseBody)) {
			curStep = -1;
		} else if ("9996".equals(responseBody)) {
			curStep = 0;
		} else if ("9997".equals(responseBody)) {
			curStep = 0;
		} else if ("9994".equals(responseBody)) {
			curStep = 1;
		} else if ("9998".equals(responseBody)) {
			curStep = 2;
		} else if ("9999".equals(responseBody)) {
			curStep = 2;
		}
		return curStep;
	}

	/**
	 * Reads the first auto-login row for this device. mUserName and mPassword are set even when
	 * the password is empty, so LoginLocalActivity still receives the stored name; the result is
	 * false when there is no row or the password is empty.
	 */
	private boolean checkAutoLogin() {
		boolean flag = false;
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(HomeCloud.AutoLoginTableData.CONTENT_URI, null,
				"deviceUuid=?",
				new String[] { ((BeaconApplication) getApplication())
						.getDeviceId_2() }, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			mUserName = c.getString(c.getColumnIndex("user"));
			mPassword = c.getString(c.getColumnIndex("password"));
			if (!TextUtils.isEmpty(mPassword)) {
				flag = true;
			}
		}

		if (c != null)
			c.close();
		return flag;
	}

	/**
	 * With no settings row for this user and device, defaults are inserted, copied into
	 * HomeCloudData, and the login is marked as first. Otherwise each existing row is read in turn
	 * and the last row's values stay in HomeCloudData.
	 */
	public void initSettingData() {
		/* set Setting DataBase in Local Device */
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "username=? and deviceUuid=?",
				new String[] { HomeCloudData.getUserName(),((BeaconApplication) getApplication()).getDeviceId_2() }, null);
	
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("username", HomeCloudData.getUserName());
			values.put("deviceUuid", ((BeaconApplication) getApplication())
					.getDeviceId_2());
			values.put("transmissionDataInWiFi", "0");
			values.put("automaticBackupLocalAlbum", "1");
			values.put("delLocalPicAfterUpload", "1");
			values.put("BacktoPrivateFloder", "1");
			values.put("backupFileType", "0");
			values.put("syscTime", "0");
			values.put("syscRule", "0");
			values.put("picture_position", "|" + File.separator + Constant.getUploadP());
			values.put("music_position", "|" + File.separator + Constant.getUploadM());
			values.put("video_position", "|" + File.separator + Constant.getUploadV());
			values.put("file_position", "|" + File.separator + "Public/Document");
			Log.i("llx", "AccountLogin --" + values);
			cr.insert(HomeCloud.SettingTableData.CONTENT_URI, values);
			HomeCloudData.wifiSetting = "0";
			HomeCloudData.autoBackAlblum = "1";
			HomeCloudData.delLocalPicAfterUpload = "1";
			HomeCloudData.BacktoPrivateFloder = "1";
			HomeCloudData.backupFileType = "0";
			HomeCloudData.syscTime = "0";
			HomeCloudData.syscRules = "0";
            mFirstLogin = true;
		}
		// The cursor starts before the first row, so moveToNext visits every row; after an insert
		// the same cursor still counts 0 and this loop is skipped.
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				HomeCloudData.wifiSetting = c.getString(c.getColumnIndex("transmissionDataInWiFi"));
				HomeCloudData.autoBackAlblum = c.getString(c.getColumnIndex("automaticBackupLocalAlbum"));
				HomeCloudData.delLocalPicAfterUpload = c.getString(c.getColumnIndex("delLocalPicAfterUpload"));
				HomeCloudData.BacktoPrivateFloder = c.getString(c.getColumnIndex("BacktoPrivateFloder"));
				HomeCloudData.backupFileType  = c.getString(c.getColumnIndex("backupFileType"));
				HomeCloudData.syscTime = c.getString(c.getColumnIndex("syscTime"));
				HomeCloudData.syscRules = c.getString(c.getColumnIndex("syscRule"));
			}
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Blanks the stored password for this device but keeps the user name, so the next
	 * checkAutoLogin returns false and the password must be typed again.
	 */
	private void deletePassword() {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("deviceUuid", ((BeaconApplication) getApplication())
				.getDeviceId_2());
		values.put("user", mUserName);
		values.put("password", "");
		cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values,
				"deviceUuid=?",
				new String[] { ((BeaconApplication) getApplication())
						.getDeviceId_2() });
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the task.
	 * first_login carries the flag set by initSettingData.
	 */
	private void startMainActivity() {
		NLog.e(TAG, "++++++++++++++++end++++++++++++++++");
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("first_login", mFirstLogin);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		TimeoutBroadcastReceiver.getTimeoutTime(getApplicationContext());
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Positions at or past the list size are ignored. The chosen device becomes the app's
		// current device and SSL is reset to 0000, which case 53 may change later.
		if (position < mDeviceList.size()) {
			NLog.e(TAG, "++++++++++++++++start++++++++++++++++");
			DeviceSearchInLocalNet.getInstance().stop();
			((BeaconApplication) getApplication()).setHccDevice(mDeviceList
					.get(position));
			WSClient.setSSL("0000");
			if (mDeviceList.get(position).getNetType() == 0) {
				// Relay devices need P2P to be started; if it is not, only a toast is shown, and
				// the SSL request below is issued in either case.
				if (mStartFlag) {
					WSClient.setIp("127.0.0.1");
					// The previous device's HTTP, HTTPS and media forwards are stopped before
					// rebinding, so each flag tracks at most one live forward.
					if (mBindPortFlag) {
						P2PInit.stopServer(WSClient.getPort());
						mBindPortFlag = false;
					}
					if (mBindHttpsPortFlag) {
						P2PInit.stopServer(WSClient.getHttpsPort());
						mBindHttpsPortFlag = false;
					}
					if (mBindTwonkyPortFlag) {
						P2PInit.stopServer(WSClient.getTwonkyPort());
						mBindTwonkyPortFlag = false;
					}
					try {
						WSClient.setPort(GetAvaliablePort());
					} catch (IOException e3) {
						e3.printStackTrace();
					}
					NLog.e("relay", "P2PInit.addServer(WSClient.getPort(), 80) before+"+mBindPortFlag);
					NLog.e("relay", "P2PInit try to add server: "
							+ WSClient.getPort() + ":" + 80);
					mBindPortFlag = P2PInit.addServer(WSClient.getPort(), 80,
							mDeviceList.get(position).getId());
					NLog.e("relay", "P2PInit try to add server: "
							+ WSClient.getPort() + ":" + 80+"ret="+mBindPortFlag);
					NLog.e("relay", "P2PInit.addServer(WSClient.getPort(), 80) after:"+mBindPortFlag);
					NLog.e("relay", "port :" + WSClient.getPort());
					if (!mBindPortFlag) {
						Toast.makeText(getApplicationContext(),
								R.string.relay_add_server_fail,Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.relay_start_fail,Toast.LENGTH_SHORT).show();
				}
			} else {
				// A local-network device is reached directly at its own IP on port 80.
				WSClient.setIp(mDeviceList.get(position).getIp());
				WSClient.setPort(80);
			}
			// The connect chain starts here. Making the dialog cancelable lets the user stop
			// whichever request mTask holds while it runs.
			mTask = HC_Action.getInstance().sslStatusGet(mAsyCallBackListener);
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTask != null
							&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
						mTask.cancel(true);
					}

				}
			});
		}
	}

	// Lets the system pick a free UDP port and releases it again; returns 0 on failure
	public static int GetAvaliablePort() throws IOException {
		DatagramSocket socket = null;
		int port = 0;
		try {
			// Port 0 asks the system for any free port; the socket is closed at once, so the
			// number is only known to be free at the moment it is read.
			socket = new DatagramSocket(0);
			port = socket.getLocalPort();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null){
				socket.close();
			}
		}
		return port;
	}
	/**
	 * Tries UDP ports from 20000 to 65534 in order and returns the first one that binds, closing
	 * it again; with 20000 and 20001 busy it returns 20002. Throws IOException when none bind.
	 */
	public static int getRangePort() throws IOException {
		for (int i = 20000; i < 65535; i++) {
			try {
				DatagramSocket socket = new DatagramSocket(i);
				int port = socket.getLocalPort();
				socket.close();
				return port;
			} catch (IOException e) {
			}
		}
		throw new IOException("no free port found");
	}
	/**
	 * Puts the screen back into its searching state, empties the device list, rearms the timer and
	 * restarts the search. The account hint dialog appears only for a signed-in user whose
	 * preference still allows it.
	 */
	private void deviceRefresh() {
		mFindLoading.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mFindPrompt.setVisibility(View.VISIBLE);
		mFindPrompt.setText(R.string.find_device_loading);
		mPageGallery.setVisibility(View.INVISIBLE);
		mErrorInfo.setVisibility(View.INVISIBLE);
		mRefreshImage.setVisibility(View.INVISIBLE);
		mLoginLinerlayout.setVisibility(View.INVISIBLE);
		mFindLoading.setImageResource(R.drawable.searching_device_bg_icon);
		if (mDeviceList != null) {
			mDeviceList.clear();
		}
		setTimer();
		DeviceSearchInLocalNet.getInstance().refresh();
		if (PsAuthenServiceL.getUserName(this) != null
				&& HomeCloudPreferences.getAlertLenovoIdLoginisShow()) {
			showAlertLoginDialog();
		}
	}

	/**
	 * Reuses the delete-account dialog layout with new texts. The listeners set to this before
	 * show are replaced by the inner listeners after it, so these buttons are handled here rather
	 * than in onClick.
	 */
	public void showAlertLoginDialog() {

		mAlertLoginDialog = new Dialog(this, R.style.common_dialog_style);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.setting_delete_account_dialog, null);
		mAlertLoginDialog.setContentView(dialogView);
		mDeleteUserDataCheckbox = (CheckBox) dialogView
				.findViewById(R.id.delete_user_data_checkbox);
		mDeleteUserDataCheckbox.setText(getResources().getString(
				R.string.next_to_no_longer_appear));

		TextView dialog_title = (TextView) dialogView
				.findViewById(R.id.dialog_title);
		dialog_title.setText(getResources().getString(R.string.init_alert));
		TextView dialog_text = (TextView) dialogView
				.findViewById(R.id.dialog_text);
		dialog_text.setText(getResources().getString(
				R.string.click_on_icon_to_log_device));

		Button cancel = (Button) dialogView.findViewById(R.id.dialog_button1);
		cancel.setOnClickListener(this);
		Button confirm = (Button) dialogView.findViewById(R.id.dialog_button2);
		confirm.setOnClickListener(this);

		mAlertLoginDialog.show();

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAlertLoginDialog != null && mAlertLoginDialog.isShowing())
					mAlertLoginDialog.dismiss();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A checked box is saved at once, so deviceRefresh stops offering this dialog.
				if (mDeleteUserDataCheckbox.isChecked()) {
					HomeCloudPreferences.setAlertLenovoIdLoginShowAppear(false);
					HomeCloudPreferences.save();
				}
				if (mAlertLoginDialog != null && mAlertLoginDialog.isShowing())
					mAlertLoginDialog.dismiss();
			}
		});
	}

	/**
	 * Handles every view wired with setOnClickListener(this); ids not listed here are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.error_info:
			showErrorDialog();
			break;
		// Refresh restarts the search at once. For a signed-in account it also fetches the token
		// in the background, then stops all P2P forwards and P2P itself and restarts the SDK, so
		// the next XMPP ready status starts P2P again.
		case R.id.find_device_refresh:
			deviceRefresh();
			if (PsAuthenServiceL.getUserName(this)!=null) launchLoginLenovo(this, new PsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean isLogin, String info) {
					if (mStartFlag) {
						if (mBindPortFlag) {
							P2PInit.stopServer(WSClient.getPort());
							mBindPortFlag = false;
						}
						if (mBindHttpsPortFlag) {
							P2PInit.stopServer(WSClient.getHttpsPort());
							mBindHttpsPortFlag = false;
						}
						if (mBindTwonkyPortFlag) {
							P2PInit.stopServer(WSClient.getTwonkyPort());
							mBindTwonkyPortFlag = false;
						}
						P2PInit.stop(FindDeviceActivity.this);
						mStartFlag = false;
					}
					uninitializeSDK();
					initializeSDK();
				}
			});
			break;
		// When signed out it signs in, starts the SDK and posts REFRESH. When signed in it opens
		// the account page and sets mLenovoLogin for onResume to check on return.
		case R.id.lenovo_id_login:
			if (PsAuthenServiceL.getUserName(this) == null) {
				launchLoginLenovo(this, new PsAuthenServiceL.OnAuthenListener() {
					@Override
					public void onFinished(boolean isLogin, String info) {
						initializeSDK();
						Message msg = mHandler.obtainMessage(REFRESH);
						mHandler.sendMessage(msg);
					}
				});
			} else {
				mLenovoLogin = true;
				PsAuthenServiceL.showAccountPage(this, REALM);
			}

			break;	
		case R.id.understand_of_beacon:
			Intent intent = new Intent();
			intent.setClass(this, DescriptionTabActivity.class);
			startActivity(intent);
			break;
		case R.id.dialog_button:
			if (mErrorDialog != null && mErrorDialog.isShowing())
				mErrorDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the FAQ dialog opened by tapping the no-device text; its button goes to onClick's
	 * dialog_button case, which closes it.
	 */
	private void showErrorDialog() {
		mErrorDialog = new Dialog(this, R.style.common_dialog_style);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.terms_of_service_dialog_view, null);
		((TextView) dialogView.findViewById(R.id.dialog_title))
				.setText(R.string.frequently_asked_questions);
		((TextView) dialogView.findViewById(R.id.dialog_text))
				.setText(R.string.frequently_asked_questions_content);
		mErrorDialog.setContentView(dialogView);
		Button confirm = (Button) dialogView.findViewById(R.id.dialog_button);
		confirm.setText(R.string.shut_down);
		confirm.setOnClickListener(this);
		mErrorDialog.show();
	}

	/**
	 * Created along with the activity on the main thread, so messages posted from the search, SDK
	 * and timer threads are handled on that thread.
	 */
	private Handler mHandler = new RefreshHandler(this);

	private TimerTask mTimerTask;
	private Timer mTimer;

	private void setTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		NLog.e(TAG, "setTimer");
		// The task runs on the Timer thread, so it only posts ERROR if the search is still running
		// after 10 seconds and leaves all view changes to the handler.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				NLog.e(TAG, "mTimerTask");
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					Message msg = mHandler.obtainMessage(ERROR);
					mHandler.sendMessage(msg);
				}
			}
		};

		// Each call cancels the previous Timer and creates a new daemon Timer. cancelTimer
		// cancels only the task.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer(true);
		mTimer.schedule(mTimerTask, 10000);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive, and it
	 * drops messages once the activity is gone.
	 */
	private static class RefreshHandler extends Handler {
		private final WeakReference<FindDeviceActivity> mActivity;

		public RefreshHandler(FindDeviceActivity activity) {
			mActivity = new WeakReference<FindDeviceActivity>(activity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			System.out.println(msg);
			if (mActivity.get() != null) {
				// Every message cancels the pending timeout: a device event shows the search has
				// found something, and REFRESH arms a new timer through deviceRefresh.
				mActivity.get().cancelTimer();
				switch (msg.what) {
				case UPDATE_DEVICE:
					int action = mActivity.get().AddOrRemoveDevice(
							(HCCDeviceData) msg.obj);
					// Action 0 adds the device: the first one switches the screen to the gallery,
					// and the last used device goes to the front. Action 1 removes it and shows
					// the error view once the list is empty; action 2 changes nothing.
					if (action == 0) {
						if (mActivity.get().mDeviceList.size() == 0) {
							refresh(ADD_DEVICE, mActivity.get());
						}
						if (((HCCDeviceData) msg.obj).getId().equals(HomeCloudPreferences.getLastDeviceId())) {
							mActivity.get().mDeviceList.add(0, (HCCDeviceData) msg.obj);
						} else {
							mActivity.get().mDeviceList.add((HCCDeviceData) msg.obj);
						}
						mActivity.get().mPageGallery.refleshOrientationView(2);
						mActivity.get().mErrorInfo.setText(mActivity.get().getString(R.string.device_count,mActivity.get().mDeviceList.size()));
						NLog.e(TAG, "ADD_DEVICE");
					} else if (action == 1) {
						mActivity.get().mDeviceList.remove((HCCDeviceData) msg.obj);
						mActivity.get().mPageGallery.refleshOrientationView(2);
						mActivity.get().mErrorInfo.setText(mActivity.get().getString(R.string.device_count,mActivity.get().mDeviceList.size()));
						if (mActivity.get().mDeviceList.size() == 0)
							refresh(REMOVE_DEVICE, mActivity.get());
						NLog.e(TAG, "REMOVE_DEVICE");
					}
					break;
				// Timeout path: the search stops and the no-device view is shown.
				case ERROR:
					DeviceSearchInLocalNet.getInstance().stop();
					refresh(REMOVE_DEVICE, mActivity.get());
					break;
				case REFRESH:
					mActivity.get().deviceRefresh();
					break;
				}
			}
		}
	}

	/**
	 * Cancels only the task; the Timer thread lives on until setTimer replaces it or onDestroy
	 * cancels it.
	 */
	private void cancelTimer() {
		if (mTimerTask != null) {
			NLog.e(TAG, "cancelTimer");
			mTimerTask.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 0:
			break;
		}
	}

	/**
	 * Both search callbacks post the same UPDATE_DEVICE message. Whether the device is added or
	 * removed is decided later by AddOrRemoveDevice from its status and net type, not by which
	 * callback fired.
	 */
	@Override
	public void addHccDeviceEvent(HCCDeviceData hccDeviceData) {
		NLog.e(TAG, "addHccDeviceEvent " + hccDeviceData.getName());
		Message msg = mHandler.obtainMessage(UPDATE_DEVICE, hccDeviceData);
		mHandler.sendMessage(msg);
	}

	@Override
	public void removeHccDeviceEvent(HCCDeviceData hccDeviceData) {
		NLog.e(TAG, "removeHccDeviceEvent " + hccDeviceData.getName());
		Message msg = mHandler.obtainMessage(UPDATE_DEVICE, hccDeviceData);
		mHandler.sendMessage(msg);
	}

	/**
	 * Switches the screen between two states. REMOVE_DEVICE shows the error face and turns the
	 * count text into a clickable FAQ link; ADD_DEVICE shows the gallery and unlinks that text.
	 * Other actions and a null activity change nothing.
	 */
	public static void refresh(int action, FindDeviceActivity mActivity) {
		if (mActivity != null) {
			switch (action) {
			case REMOVE_DEVICE:
				mActivity.mProgressBar.setVisibility(View.INVISIBLE);
				mActivity.mFindLoading.setVisibility(View.VISIBLE);
				mActivity.mFindLoading.setImageResource(R.drawable.search_error_face);
				mActivity.mFindPrompt.setVisibility(View.VISIBLE);
				mActivity.mFindPrompt.setText(mActivity.getString(R.string.find_device_error_info));
				mActivity.mErrorInfo.setVisibility(View.VISIBLE);
				mActivity.mErrorInfo.setText(mActivity.getString(R.string.find_none));
				mActivity.mErrorInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.error_icon,0);
				mActivity.mErrorInfo.setOnClickListener(mActivity);
				mActivity.mRefreshImage.setVisibility(View.VISIBLE);
				mActivity.mLoginLinerlayout.setVisibility(View.VISIBLE);
				break;
			case ADD_DEVICE:
				mActivity.mProgressBar.setVisibility(View.INVISIBLE);
				mActivity.mFindLoading.setVisibility(View.INVISIBLE);
				mActivity.mFindPrompt.setVisibility(View.INVISIBLE);
				mActivity.mPageGallery.setVisibility(View.VISIBLE);
				mActivity.mRefreshImage.setVisibility(View.VISIBLE);
				mActivity.mLoginLinerlayout.setVisibility(View.VISIBLE);
				mActivity.mErrorInfo.setVisibility(View.VISIBLE);
				mActivity.mErrorInfo
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mActivity.mErrorInfo.setText(mActivity.getString(R.string.device_count,0));
				mActivity.mErrorInfo.setOnClickListener(null);
				break;
            default:
                break;
			}
		}
	}

	/**
	 * Runs PsAuthenServiceL.getStData on a new thread so the token call stays off the UI thread;
	 * callers restart the SDK or post REFRESH from the listener's onFinished.
	 */
	private void launchLoginLenovo(final Context context,
			final PsAuthenServiceL.OnAuthenListener onAuthenListener) {
		new Thread() {

			@Override
			public void run() {
				PsAuthenServiceL.getStData(context, REALM,
						onAuthenListener, false);
			}

		}.start();
	}

	private IMeplus.IRequestListener mServiceListener = new IMeplus.IRequestListener() {

		@Override
		public void onRequestSendTo(String fromDeviceId, String toDeviceId,
				String clientName, String body) {
		}

	};

	/**
	 * Runs when the device discovery service is ready. It registers the service, device, XMPP and
	 * message listeners on the app-wide IMeplus, then on a worker thread gets a token, calls
	 * getStData again with true if the first call returns null, and logs in with the account name.
	 */
	private void initSDK() {
		Log.d(TAG, "initializing sdk...");
		if (((BeaconApplication) getApplication()).getMeplus() != null) {
			((BeaconApplication) getApplication()).getMeplus()
					.registerService("service1name", "service1type",
							"service1id", true, mServiceListener);

			((BeaconApplication) getApplication()).getMeplus()
					.registerDeviceListener(mDeviceListener);

			((BeaconApplication) getApplication()).getMeplus()
					.registerXmppListener(mXmppListener);

			((BeaconApplication) getApplication()).getMeplus()
					.registerMessageListener(mMessageListener);

			new Thread(new Runnable() {

				@Override
				public void run() {

					String lenovoId = PsAuthenServiceL
							.getUserName(FindDeviceActivity.this);
					String mUST = PsAuthenServiceL.getStData(FindDeviceActivity.this,
							REALM, false);

					if (mUST == null) {
						mUST = PsAuthenServiceL.getStData(FindDeviceActivity.this,
								REALM, true);
					}

					if (mUST != null) {
						if (((BeaconApplication) getApplication()).getMeplus() != null)
							((BeaconApplication) getApplication()).getMeplus()
									.login(lenovoId, mUST);
					}

				}
			}).start();

		}

	}

	/*
	 * 初始化 Meplus SDK，注册 SDK 服务就绪监听器
	 */
	private void initializeSDK() {
        // A non-null IMeplus means the app is already registered, so repeat calls do nothing until
        // uninitializeSDK clears it. Otherwise ServiceReadyListener is registered before
        // registerApp, so its ready callback can run initSDK.
        if (((BeaconApplication) getApplication()).getMeplus() == null) {
            Log.d(TAG, "launchApp() registerApp...");
            mServiceReadyListener = new ServiceReadyListener();
            MeplusRuntime.getInstance().registerServiceListener(mServiceReadyListener);
            MeplusRuntime.getInstance().setAppLimitation(true, true, true);
            IMeplus meplus = MeplusRuntime.getInstance().registerApp(this, "meplustest", "appSignature", "meplustest");
            ((BeaconApplication) getApplication()).setMeplus(meplus);
        }
	}

	/**
	 * Undoes initSDK's listener registrations and the app registration, then clears the stored
	 * IMeplus so initializeSDK registers again; the ready listener is unregistered even when no
	 * IMeplus existed.
	 */
	private void uninitializeSDK() {
		if (((BeaconApplication) getApplication()).getMeplus() != null) {
			((BeaconApplication) getApplication()).getMeplus().unregisterMessageListener(mMessageListener);
			((BeaconApplication) getApplication()).getMeplus().unregisterXmppListener(mXmppListener);
			((BeaconApplication) getApplication()).getMeplus().unregisterDeviceListener(mDeviceListener);
			((BeaconApplication) getApplication()).getMeplus().unregisterApplication();
			((BeaconApplication) getApplication()).setMeplus(null);
		}
		MeplusRuntime.getInstance().unregisterServiceListener(mServiceReadyListener);
	}

	/**
	 * Only the device discovery callback acts, by calling initSDK; the other callbacks are empty.
	 */
	private final class ServiceReadyListener implements
			MeplusRuntime.IMeplusServiceReadyListener {
		@Override
		public void onSecurityServiceReady() {
		}

		@Override
		public void onDeviceDiscoveryServiceReady() {
			Log.i(TAG, "onDeviceDiscoveryServiceReady()...");
			initSDK();
		}

		@Override
		public void onSyncServiceReady() {
		}

		@Override
		public void onWebServerServiceReady() {
		}
	}

	/**
	 * Update, online and offline events all go through updateDeviceList; onSelfUpdate only logs.
	 */
	private IMeplus.IDeviceListener mDeviceListener = new IMeplus.IDeviceListener() {
		@Override
		public void onUpdate(MeplusDevice device) {
			updateDeviceList(device);
			NLog.e(TAG, device.getDeviceName() + " onUpdate:" + device.getDeviceStatus());
		}

		@Override
		public void onSelfUpdate(MeplusDevice device) {
			NLog.e(TAG, device.getDeviceName() + " onSelfUpdate:" + device.getDeviceStatus());
		}

		@Override
		public void onOffline(MeplusDevice device, String connectType) {
			updateDeviceList(device);
			NLog.e(TAG, device.getDeviceName() + " is: " + device.getDeviceStatus() + " and connect type is: " + connectType);
		}

		@Override
		public void onOnline(MeplusDevice device, String connectType) {
			updateDeviceList(device);
			NLog.e(TAG, device.getDeviceName() + " is:" + device.getDeviceStatus() + " and connect type is: " + connectType);
		}
	};

	private IMeplus.IMessageListener mMessageListener = new IMeplus.IMessageListener() {
		@Override
		public void onReceive(String fromDevId, String fromAppId,
				String toAppId, String message) {
			// A sender id that contains / keeps only its second segment, so a/b/c gives b; an id
			// without / is used as it is.
			String from = null;
			if (fromDevId.contains("/")) {
				from = fromDevId.split("/")[1];
			} else {
				from = fromDevId;
			}
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("from", from);
			data.putString("message", message);
			msg.setData(data);

			Log.d(TAG, "onReceiveMessage:" + "from Device: " + from
					+ " from application: " + fromAppId + " message : "
					+ message);
		}
	};

	private IMeplus.IXmppListener mXmppListener = new IMeplus.IXmppListener() {
		@Override
		public void onLoseNetwork() {
			NLog.e(TAG, "onLoseNetwork");
		}

		@Override
		public void onNotifyXmppStatus(int errorCode) {
			NLog.e(TAG, "onXmppReady:" + errorCode);
			// Status 0 starts P2P only if it is not already started and records the result in
			// mStartFlag. Any status then feeds each device the SDK already knows through
			// updateDeviceList.
			switch (errorCode) {
			case 0:
				if (!mStartFlag) {
					Log.e("hccsetting", "me++server启动前："+ mStartFlag);
					mStartFlag = P2PInit.start(FindDeviceActivity.this);
					Log.e("hccsetting", "me++server启动后："+ mStartFlag);
				}
				break;
			default:
				break;
			}

			Log.d(TAG, "getDeviceInfoList...");
			if (((BeaconApplication) getApplication()).getMeplus() != null) {
				List<MeplusDevice> list = ((BeaconApplication) getApplication()).getMeplus().getDeviceInfoList();

				if (list != null) {
					for (final MeplusDevice device : list) {
						updateDeviceList(device);
					}

					Log.d(TAG, list.size() + " device(s) was found.");
				} else
					Log.d(TAG, "no device was found.");
			}
		}
	};

	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable thrown) throws T {
		// The unchecked cast lets the compiler accept rethrowing any Throwable
		throw (T) thrown;
	}

	// Returns 1 when a local device went offline, 2 when it is already listed, 0 when it should be added
	private synchronized int AddOrRemoveDevice(HCCDeviceData hccDeviceData) {
		// A match whose incoming status is 0 on a type 0 entry gives 1. A type 0 entry matched by
		// a type 1 report is dropped and the report is added: X listed as type 0 and X arriving as
		// type 1 gives 0 and replaces it. Any other match gives 2.
		int action = 0;
		HCCDeviceData tmpData = null;
		for (HCCDeviceData data : this.mDeviceList) {
			if (data.getId().equals(hccDeviceData.getId())) {
				if (hccDeviceData.getStatus() == 0
						&& data.getNetType() == 0) {
					action = 1;
					break;
				} else if (data.getNetType() == 0
						&& hccDeviceData.getNetType() == 1) {
					tmpData = data;
					continue;
				} else {
					action = 2;
				}

			}
		}
		if (tmpData != null && this.mDeviceList != null)
			this.mDeviceList.remove(tmpData);
		return action;
	}

	/**
	 * Only HCC devices are shown. Each one becomes a net type 0 entry, the kind reached through
	 * P2P forwards, with status 0 when offline and 1 otherwise, and is posted to the handler so
	 * mDeviceList changes on the handler thread.
	 */
	private synchronized void updateDeviceList(MeplusDevice meplusDevice) {
		if (MeplusDevice.MeplusDeviceType.HCC == meplusDevice.getDeviceType()) {
			HCCDeviceData hccDeviceData = new HCCDeviceData();
			hccDeviceData.setId(meplusDevice.getDeviceId());
			hccDeviceData.setName(meplusDevice.getDeviceName());
			hccDeviceData.setNetType(0);
			hccDeviceData.setDeviceType(meplusDevice.getDeviceType().toString());

			if (meplusDevice.getDeviceStatus() == MeplusRuntime.MeplusEntityStatus.OFFLINE) {// 掉线
				hccDeviceData.setStatus(0);
			} else {// 上线
				hccDeviceData.setStatus(1);
			}

			Message msg = new Message();
			msg.what = UPDATE_DEVICE;
			msg.obj = hccDeviceData;
			mHandler.sendMessage(msg);

		}
	}

	/**
	 * Adapter over a device list. getItem wraps positions with modulo, so 3 items and position 4
	 * give item 1, while getView still skips binding for positions at or past the count.
	 */
	private final class GalleryAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		protected ArrayList<HCCDeviceData> mItems;

		public GalleryAdapter(ArrayList<HCCDeviceData> list) {
			// create inflater
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// save the list
			mItems = list;

		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			int n = position % mItems.size();
			return mItems.get(n);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.hcc_device_item, parent, false);
			}

			if (position >= getCount()) {
				NLog.e(TAG, "list do not have any element at position ");
			} else {
				bindView(v, getItem(position), position);
			}
			return v;
		}

		/**
		 * The net type is used as an index into R.array.device_net_type, so it must stay within
		 * that array; the item view is tagged with its device data.
		 */
		private void bindView(View view, Object obj, int position) {
			ViewCache v = new ViewCache();
			v.icon = (ImageView) view.findViewById(R.id.device_icon);
			v.name = (TextView) view.findViewById(R.id.device_name);
			v.netType = (TextView) view.findViewById(R.id.device_net_type);
			HCCDeviceData entry = (HCCDeviceData) obj;
			v.name.setText(entry.getName());
			v.netType.setText(getResources().getStringArray(R.array.device_net_type)[entry.getNetType()]);
			view.setTag(obj);
		}

		class ViewCache {

			public ImageView icon;
			public TextView name;
			public TextView netType;

		}
	}
}
