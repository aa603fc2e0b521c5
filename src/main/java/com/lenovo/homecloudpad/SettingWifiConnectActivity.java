/*
 * Asks for a Wi-Fi password, plus an account when none was supplied, and sends a Wi-Fi
 * registration request through HC_Action, reporting the result with toasts. The launching intent
 * supplies the title, an optional hardware address and user name, and a window style that picks
 * the layout. A login click checks the input and calls wifiRegister with mAsyCallBackListener.
 * That listener shows a progress dialog before the request and, on completion, dismisses it and
 * acts on the response body; success sets RESULT_OK and closes the screen.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

public class SettingWifiConnectActivity extends ScreenManager {

	private static final String TAG = "SettingWifiConnectActivity";

	private String mHwAddr = null;

	private String mUserName = null;

	private Button mCancelButton;

	private String mTitleRes = null;

	private EditText mAccountView;

	private EditText mPasswordView;

	private Button mLoginButton;

	private ImageView mDeletePassword;

	private RelativeLayout mAccountLayout;

	private RelativeLayout mPasswordLayout;

	private CircleProgressDialog mDialog;

	private int mStyleNum;

	/**
	 * Indexed by the window_style extra, so only 0 and 1 are valid; when the extra is missing it
	 * defaults to 0.
	 */
	private int[] mWindowStyles = { R.layout.setting_wifi_connect_activity,
			R.layout.setting_wifi_connect_activity_dark, };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initView();
	}

	private void initData() {
		mTitleRes = getIntent().getStringExtra("title");
		mHwAddr = getIntent().getStringExtra("hwaddr");
		mUserName = getIntent().getStringExtra("userName");
		mStyleNum = getIntent().getIntExtra("window_style", 0);
	}

	private void initView() {
		setContentView(mWindowStyles[mStyleNum]);
		mTitle = (TextView) findViewById(R.id.wifi_details_title);
		mTitle.setText(mTitleRes);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAccountLayout = (RelativeLayout) findViewById(R.id.account_layout);
		mPasswordLayout = (RelativeLayout) findViewById(R.id.password_layout);
		mAccountView = (EditText) findViewById(R.id.local_account);
		mPasswordView = (EditText) findViewById(R.id.password_input);
		mDeletePassword = (ImageView)findViewById(R.id.delete_password);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);
		mDeletePassword.setOnClickListener(this);
		mPasswordView.addTextChangedListener(mTextWatcher);

		// The account row is hidden only when both the hardware address and the user name came in
		// the intent. On login, that visibility decides which identity is sent.
		if (null != mHwAddr && null != mUserName) {
			mAccountLayout.setVisibility(View.GONE);
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			String inputString = s.toString();
			if (inputString != null && inputString.length() > 0) {
				mDeletePassword.setVisibility(View.VISIBLE);
			} else {
				mDeletePassword.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			// An empty account is rejected only while the account row is visible: the field takes
			// focus, the row shakes, and no request is sent.
			if (mAccountView.getText().toString().equals("")
					&& mAccountLayout.getVisibility() == View.VISIBLE) {
				mAccountView.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake_x);
				mAccountLayout.startAnimation(shakeAnim);
				break;
			}

			if (mPasswordView.getText().toString().equals("")
					&& mAccountLayout.getVisibility() != View.VISIBLE) {
				mPasswordView.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake_x);
				mPasswordLayout.startAnimation(shakeAnim);
				break;
			}

			// A visible account row sends the typed account with an empty hardware address.
			// Otherwise the user name and the trimmed hardware address from the intent are sent.
			if (mAccountLayout.getVisibility() == View.VISIBLE) {
				HC_Action.getInstance()
						.wifiRegister(mAccountView.getText().toString(), "",
								mPasswordView.getText().toString(),
								mAsyCallBackListener);
			} else if (null != mHwAddr) {
				HC_Action.getInstance().wifiRegister(mUserName, mHwAddr.trim(),
						mPasswordView.getText().toString(),
						mAsyCallBackListener);
			}

			hideSoftKeyboard();
			break;
		case R.id.delete_password:
			   mPasswordView.setText("");
			   break;
		case R.id.left_button:
			hideSoftKeyboard();
			finish();
			break;
		default:
			break;
		}
	}

	private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

		@Override
		public void onPreExecute(int api) {
			// A new dialog opens only when none is showing, so repeated callbacks do not stack
			// dialogs. It is also skipped while the activity is finishing, when it could not be
			// shown.
			if (null == mDialog || !mDialog.isShowing()) {
				if (!isFinishing()) {
					mDialog = CircleProgressDialog.show(
							SettingWifiConnectActivity.this,
							getString(R.string.setting_wifi_contecting));
				}
			}
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody) {
			NLog.d(TAG, "onComplete: api = " + api + "; responseCode = "
					+ responseCode + "; responseBody = " + responseBody);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// A response code of -1 is reported as a network error without looking at the body.
			if (responseCode == -1) {
				showToast(R.string.error_network);
			} else {
				switch (api) {
				// wifi register request
				case 78:

					if (responseBody.equalsIgnoreCase("9999")) {
						// Password Deny Access
						showToast(R.string.odm_error_access_deny);
						return;
					}
					// Besides showing the message, this clears the stored Wi-Fi state for the same
					// account the request used, and empties the password field so the user types
					// it again.
					if (responseBody.equalsIgnoreCase("9998")) {
						// Password state error
						showToast(R.string.odm_error_wifi_state_error_message);
						if (mAccountLayout.getVisibility() == View.VISIBLE) {
							HC_Action.getInstance().wifiClear(
									mAccountView.getText().toString(), null);
						} else if (null != mHwAddr) {
							HC_Action.getInstance().wifiClear(mUserName, null);
						}
						mPasswordView.setText("");
						return;
					}
					if (responseBody.equalsIgnoreCase("9997")) {
						showToast(R.string.odm_error_wifi_state_error_message);
						return;
					}

					// Only "0000" counts as success; any body not matched above falls through to
					// break with no message.
					if (responseBody.equalsIgnoreCase("0000")) {
						showToast(R.string.setting_wifi_contect_success);
						setResult(RESULT_OK);
						finish();
						return;
					}

					break;

				default:
					break;
				}
			}
		}

		@Override
		public void onCancelled(int api) {
		}

		private void showToast(int resString) {
			Toast.makeText(getApplicationContext(), getString(resString),
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a progress dialog that is still showing from outliving its
		// activity window.
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Whichever field holds focus supplies the window token used to close the keyboard; if
		// neither field has focus, the keyboard is left as is.
		if (null != mAccountView && mAccountView.isFocused()) {
			imm.hideSoftInputFromWindow(mAccountView.getWindowToken(), 0);
		}

		if (mPasswordView.isFocused()) {
			imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
		}
	}
}
