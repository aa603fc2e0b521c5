/*
 * Lets a user change the email on an account, either their own (mailFlag "mail", which needs their
 * password) or another account named in the intent (mailFlag "othermail", which hides the password
 * row and sends the password from HomeCloudData.getPassword() instead). onClick checks the inputs,
 * shaking an empty field or showing a toast for a bad format, and then starts a userPropertySet
 * request with this activity as the callback. That request drives onPreExecute, which shows the
 * shared progress dialog, and onComplete, which turns the response body into an error toast or
 * hands the new email back to the caller with RESULT_OK. onDestroy dismisses the dialog and
 * cancels a task that is still running.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.lenovo.homecloudpad.view.EmailView;

/**
 * Acts as its own click listener and as the HC_Action callback, so request progress and results
 * arrive in onPreExecute and onComplete below.
 */
public class SettingAcountModifyEmailActivity extends ScreenManager implements
		View.OnClickListener, HC_Action.AsyCallBackListener {

	private EmailView mEmailView;
	private EditText mPasswordView;
	private RelativeLayout mEmailLayout;
	private RelativeLayout mPasswordLayout;
	private TextView mPasswordPrompt;
	private TextView settingModifyEmailText;
	private ImageView mDeletePassword;
	private Button mConfirmButton;
	private Button mCancelButton;
	private CircleProgressDialog mDialog;
	private HttpAsyncTask mTask;
	private AutoTextViewAdapter mAdapter;
	/**
	 * Filled from the password field at confirm time and sent only in "mail" mode.
	 */
	String password;// password of logined user
	/**
	 * Kept in a field because onComplete returns this trimmed address to the caller after the
	 * server answers.
	 */
	String email;// new email
	String mailFlag;
	/**
	 * Set only in "othermail" mode, from the intent's "accountName" extra.
	 */
	String otherAccountName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_account_modify_email);
		
		initView();
	}

	protected void initView() {
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(this);
		mEmailLayout = (RelativeLayout) findViewById(R.id.setting_account_email_layout);
		mPasswordLayout = (RelativeLayout) findViewById(R.id.setting_account_password_layout);
		settingModifyEmailText = (TextView) findViewById(R.id.setting_modify_email_text);
		mEmailView = (EmailView) findViewById(R.id.setting_account_email_input);
		mPasswordView = (EditText) findViewById(R.id.setting_account_password_input);
		mPasswordPrompt = (TextView) findViewById(R.id.setting_account_password_prompt);
		mDeletePassword = (ImageView) findViewById(R.id.delete_password);
		mDeletePassword.setOnClickListener(this);
		// The watcher shows the clear-password icon only while the field holds text.
		mPasswordView.addTextChangedListener(mTextWatcher);
		
		
		Resources res = getResources();
		TextView promp = (TextView) findViewById(R.id.setting_account_email_prompt);
		// promptWidth is the width of the email label text plus three content margins. For
		// example, a 60px label with a 10px margin gives 90. The same width indents the adapter
		// rows, and offsets the drop-down 92px to the left so that it starts under the label
		// rather than under the input.
		int promptWidth = (int) (promp.getPaint()
				.measureText(getString(R.string.email)) + res
				.getDimensionPixelSize(R.dimen.common_content_margin) * 3);
		// The drop-down width is the small divider width minus two margin50 values, so it does not
		// depend on the input's own width.
		int dropDownWindowWidth = res
				.getDimensionPixelSize(R.dimen.setting_dialog_divider_small_width)
				- res.getDimensionPixelSize(R.dimen.common_content_margin50)
				* 2;
		mAdapter = new AutoTextViewAdapter(this, promptWidth
				+ res.getDimensionPixelSize(R.dimen.common_content_margin));
		mEmailView.setAdapter(mAdapter);
		mEmailView.setDropDownHorizontalOffset(-promptWidth - 2);
		mEmailView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
		mEmailView.setDropDownWidth(dropDownWindowWidth);

		Intent intent = this.getIntent();
		mailFlag = intent.getStringExtra("mailFlag");
		// The launching intent must carry "mailFlag", because it is dereferenced here and again in
		// onClick.
		if (mailFlag.equals("othermail")) {
			mPasswordLayout.setVisibility(View.GONE);
			otherAccountName = intent.getStringExtra("accountName");
			settingModifyEmailText.setVisibility(View.GONE);
			mPasswordView
					.setHint(getString(R.string.setting_account_admin_password_prompt));
		}

		// One progress dialog instance is fetched here and reused for every request from this
		// screen.
		mDialog = CircleProgressDialog.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.confirm_button:
			// The checks run in order: the password is required only in "mail" mode, then the
			// email must be non-empty after trimming (whitespace alone counts as empty), and only
			// then is the format checked.
			if (mailFlag.equals("mail")
					&& mPasswordView.getText().toString().equals("")) {
				mPasswordView.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(
						SettingAcountModifyEmailActivity.this, R.anim.shake_x);
				mPasswordLayout.startAnimation(shakeAnim);
			} else if (mEmailView.getText().toString().trim().equals("")) {
				mEmailView.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(
						SettingAcountModifyEmailActivity.this, R.anim.shake_x);
				mEmailLayout.startAnimation(shakeAnim);
			} else {
				password = mPasswordView.getText().toString();
				email = mEmailView.getText().toString().trim();
				// On a bad format the break leaves the switch before any request is started.
				if(!CommonUtil.checkEmail(email)){
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error), Toast.LENGTH_SHORT).show();
					break;
				}
				if (mailFlag.equals("mail")) {
					// The dialog is only configured here. onPreExecute shows it once the request
					// begins.
					mDialog.setCancelable(false);
					mDialog.setMessage(getString(R.string.proccess_wait));

					mTask = HC_Action.getInstance().userPropertySet(
							HomeCloudData.getUserName(), "Email", email,
							password, this);
				} else if (mailFlag.equals("othermail")) {
					mDialog.setCancelable(false);
					mDialog.setMessage(getString(R.string.proccess_wait));

					// In "othermail" mode the target is the other account, but the credential is
					// the signed-in user's stored password, not the hidden field.
					mTask = HC_Action.getInstance().userPropertySet(
							otherAccountName, "Email", email,
							HomeCloudData.getPassword(), this);
				}
			}
			break;
		case R.id.delete_password:
			mPasswordView.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Only a task that is still RUNNING is cancelled. A pending or finished task is left
		// alone.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onCancelled(int api) {

	}

	@Override
	public void onPreExecute(int api) {
		// The isShowing check stops a second show if onPreExecute fires while the dialog is
		// already up.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// A responseCode of -1 is reported as a network error before api is looked at.
		if (responseCode == -1) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_network), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Only api 10 is handled. Any other api value just reaches the dialog dismissal at the
			// end.
			switch (api) {
			case 10:
					// The body is compared case-insensitively against the codes 9991 to 9999. Any
					// other body, such as "0000", falls to the final else and is treated as
					// success.
					if(responseBody.equalsIgnoreCase("9991")){
						//cannot change admin permission
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_cannot_modify_admin_permission),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9992")){
						//password error
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_error),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9993")){
						//password format error
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_format_not_correct),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9994")){
						//group name is not exist
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9995")){
						//user error
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_not_exist),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9996")){
						//language is not exist
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_language_not_exist),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9997")){
						//group name is not exist
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9998")){
						//email formate error
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error),
								Toast.LENGTH_SHORT).show();
					}else if(responseBody.equalsIgnoreCase("9999")){
						// Code 9999 shows the access-denied message.
						Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny),
								Toast.LENGTH_SHORT).show();
					}else{
						// The launching intent is reused as the result data with "email" added.
						// The other-account fragment reads that extra for request code 5.
						Intent intent = getIntent();
						intent.putExtra("email", email);
						SettingAcountModifyEmailActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					}
					break;
				
			default:
				break;
			}
		}
		// The dismissal runs for every outcome, including the network error and the success path
		// after finish().
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// The clear icon appears once the password has at least one character and hides again
			// when the field is empty.
			if (text != null && text.length() > 0) {
				mDeletePassword.setVisibility(View.VISIBLE);
			} else {
				mDeletePassword.setVisibility(View.GONE);
			}
		}

	};

}
