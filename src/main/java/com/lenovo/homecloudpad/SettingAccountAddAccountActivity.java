/*
 * Collects a new account's name, password, optional email and a user or admin role, checks them on
 * the device, then sends an add request through HC_Action with this activity as the callback
 * listener. HC_Action reports back through onPreExecute, which shows the progress dialog, and
 * onComplete, which reads the reply code. A "0000" reply for api 6 starts a second request that
 * sets the same account active. A "0000" reply for api 8 returns RESULT_OK to the caller and
 * closes the screen. The fields accountName, newAccountPermission, mTask and mDialog carry state
 * between the click handler and these callbacks.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.lenovo.homecloudpad.view.EmailView;

public class SettingAccountAddAccountActivity extends ScreenManager
		implements View.OnClickListener, HC_Action.AsyCallBackListener {
	private EditText mAccountName;
	private EditText mPasswordView;
	private EmailView mEmailView;
	private Button mConfirmButton;
	private ToggleButton mShowPassword;
	private RelativeLayout mAccountNameLayout,mPasswordLayout,mEmailLayout;
	private ImageView  mUserPermissionCheckbox,mAdministratorPermissionCheckbox;
	private RelativeLayout mAdministratorRelativeLayout,mUserRelativeLayout,mAccountAuthorityLayout;
	private TextView mAccountAuthorityInfo;
	private CircleProgressDialog mDialog;
	/**
	 * Role sent with the add request. It starts as "user" to match the user checkbox that initView
	 * selects, and the two role rows switch it between "user" and "admin".
	 */
	private String newAccountPermission="user";
	private static final int SELECT_PERMISSION_UPDATE = 3;
	/**
	 * Trimmed name from the last confirm click, kept so that the activation request sent after a
	 * successful add names the same account.
	 */
	private String accountName="";
	
	/**
	 * Most recent request. It is replaced by the activation task after a successful add, so
	 * onDestroy cancels whichever request is newest.
	 */
	private HttpAsyncTask mTask;
	private AutoTextViewAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_account_add_account);
		initView();
	}
	
	protected void initView() {
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mConfirmButton.setOnClickListener(this);
		mAccountNameLayout = (RelativeLayout) findViewById(R.id.add_account_name_layout);
		mPasswordLayout = (RelativeLayout) findViewById(R.id.add_account_password_layout);
		mEmailLayout = (RelativeLayout) findViewById(R.id.add_account_email_layout);
		mAccountName = (EditText) findViewById(R.id.add_account_name_prompt_input);
		mPasswordView = (EditText) findViewById(R.id.add_account_password_input);
		mEmailView = (EmailView) findViewById(R.id.add_account_email_input);
		
		mShowPassword = (ToggleButton) findViewById(R.id.show_password);
		mShowPassword.setOnClickListener(this);
		
		mAdministratorRelativeLayout = (RelativeLayout) findViewById(R.id.administrator_relativeLayout);
		mUserRelativeLayout = (RelativeLayout) findViewById(R.id.user_relativeLayout);
		
		mAdministratorPermissionCheckbox = (ImageView) findViewById(R.id.administrator_permission_checkbox);
		mUserPermissionCheckbox = (ImageView) findViewById(R.id.user_permission_checkbox);
		mAdministratorRelativeLayout.setOnClickListener(this);
		mUserRelativeLayout.setOnClickListener(this);
		//将user权限选中为默认权限
		mUserPermissionCheckbox.setSelected(true);
		
		Resources res = getResources();
		//1.计算下拉框的x坐标和自动匹配界面的x方向的padding
		TextView promp = (TextView) findViewById(R.id.add_account_email_prompt);
		// Width of the email label text plus one margin on each side; with a 60 px label and a 10
		// px margin this gives 80.
		int promptWidth = (int)(promp.getPaint().measureText(getString(R.string.email)) + res.getDimensionPixelSize(R.dimen.common_content_margin) * 2);
		
		// Dropdown width is the configured drop width minus the edit field's left margin taken
		// twice.
		int dropDownWindowWidth = res.getDimensionPixelSize(R.dimen.setting_add_account_drop_width) - res.getDimensionPixelSize(R.dimen.login_edit_margin_left) * 2;
		
		//2.配置邮箱输入框的adapter
		mAdapter = new AutoTextViewAdapter(this,res.getDimensionPixelSize(R.dimen.common_content_margin) + promptWidth);
		// The adapter above gets an x padding of one margin plus promptWidth (90 px with the
		// numbers above), and the dropdown is then shifted left by promptWidth + 2 (-82 px).
		mEmailView.setAdapter(mAdapter);
		
		//3.设置x坐标向左移动
		mEmailView.setDropDownHorizontalOffset(-promptWidth - 2);
		//4.设置背景图片
		mEmailView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
		
		//5.设置dropdown的宽度
		mEmailView.setDropDownWidth(dropDownWindowWidth);
		
		mDialog = CircleProgressDialog.getInstance(this);
	}
	@Override
	protected void onDestroy() {
		
		// The dialog is dismissed so its window does not outlive the activity, and a request that
		// is still running is cancelled with interruption allowed.
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.show_password:
			
			// The input type switches between masked and plain text to follow the toggle's new
			// checked state. The cursor is then put back at the end, because resetting the input
			// type can move it.
			mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT
					| (mShowPassword.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));

			// Move the cursor to the end
			mPasswordView.setSelection(mPasswordView.getText().toString()
					.length());

			break;
		case R.id.confirm_button:
		
			accountName = mAccountName.getText().toString().trim();

			String password = mPasswordView.getText().toString();
			String email = mEmailView.getText().toString().trim();

			// Each empty required field gets focus and a shake animation. Both checks run, so when
			// both fields are empty the password field ends up focused.
			if (mAccountName.getText().toString().trim().equals("")) {
				mAccountName.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake_x);
				mAccountNameLayout.startAnimation(shakeAnim);

			}
			if (mPasswordView.getText().toString().equals("")) {
				mPasswordView.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake_x);
				mPasswordLayout.startAnimation(shakeAnim);

			}

			//检查输入字段合法性
			if (!accountName.equals("") && !password.equals("")) {
				// These rules run only when the name and password are both non-empty, and they
				// stop at the first failure with one toast: password shorter than 5 characters,
				// then name format, then password format, then email format (checked only when an
				// email was typed). For example, a 4-character password shows the too-simple toast
				// and sends nothing.
				if (password.length()< 5){
					Toast.makeText(getApplicationContext(), getString(R.string.password_error_too_simple), Toast.LENGTH_SHORT).show();
				} else if (!CommonUtil.validateAccountName(mAccountName.getText()
						.toString())) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.account_name_error_letters_and_numbers__info),
							Toast.LENGTH_SHORT).show();
				}  else if (!CommonUtil.validatePassword(password)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.password_error_letters_and_numbers_info),
							Toast.LENGTH_SHORT).show();
				}else if(!email.equals("") && !CommonUtil.checkEmail(email)){
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error), Toast.LENGTH_SHORT).show();
				}else {
					// The dialog is made non-cancelable for this request; onPreExecute shows it
					// when HC_Action starts the task.
					mDialog.setCancelable(false);
					mDialog.setMessage(getString(R.string.proccess_wait));
					mTask = HC_Action.getInstance().userAdd(
							accountName,
							password, 
							email,
							newAccountPermission, this);
				}
			}
			break;
		case R.id.left_button://左上角返回按钮，退出此Activity
			finish();
			break;
		// Tapping a role row marks its own checkbox and clears the other, so exactly one role is
		// selected and newAccountPermission matches it.
		case  R.id.administrator_relativeLayout:
			mAdministratorPermissionCheckbox.setSelected(true);
			mUserPermissionCheckbox.setSelected(false);
			
			newAccountPermission="admin";

			break;
		case  R.id.user_relativeLayout:
			mAdministratorPermissionCheckbox.setSelected(false);
			mUserPermissionCheckbox.setSelected(true);
			
			newAccountPermission="user";

			break;
		default:
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result for request code 3 is handled; its "permission" extra replaces
		// the role that will be sent.
		if(resultCode == RESULT_OK && requestCode == SELECT_PERMISSION_UPDATE){
			newAccountPermission = data.getStringExtra("permission");
			if("admin".equals(newAccountPermission)){
				mAccountAuthorityInfo.setText(R.string.administrator);
			}else if("user".equals(newAccountPermission)){
				mAccountAuthorityInfo.setText(R.string.user);
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPreExecute(int api) {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}	
	}
	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		String showMsg = responseBody;
		// A responseCode of -1 is shown as a network error, whatever the api.
		if (responseCode == -1) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		} else {
			switch(api) {
			// For api 6, "0000" chains the activation request for the stored name, and each listed
			// code shows its own error message. An unlisted code shows nothing.
			case 6:
				if ("0000".equals(showMsg)) {
					// 添加成功后启用该账户
					mTask = HC_Action.getInstance().userActiveSet(accountName, "1", this);
				} else if ("9991".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_add_user_default_folder_fail), Toast.LENGTH_SHORT).show();
				} else if ("9992".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_add_user_account_fail), Toast.LENGTH_SHORT).show();
				} else if ("9993".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_over_limit), Toast.LENGTH_SHORT).show();
				} else if ("9994".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_username_format_error), Toast.LENGTH_SHORT).show();
				} else if ("9995".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist), Toast.LENGTH_SHORT).show();
				}else if ("9996".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_already_exist), Toast.LENGTH_SHORT).show();
				} else if ("9997".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error), Toast.LENGTH_SHORT).show();
				}else if ("9998".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_format_not_correct), Toast.LENGTH_SHORT).show();
				}else if ("9999".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				} 
			break;
			// For api 8, "0000" shows the success toast, returns RESULT_OK with the launching
			// intent and closes the activity.
			case 8:
				if ("0000".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.add_account_success), Toast.LENGTH_SHORT).show();
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
				} else if ("9997".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_property_format_not_correct), Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				} 
			break;
			default:
			break;
		}
	}
		
		// Runs after every reply, including error codes and network failure, except a successful
		// add, where the dialog stays up for the activation request.
		if(mDialog != null && mDialog.isShowing()
				&& !(api == 6 && responseCode != -1 && "0000".equals(showMsg))) {
			mDialog.dismiss();
		}
    }

	/**
	 * Cancellation takes no action here and leaves the progress dialog as it is.
	 */
	@Override
	public void onCancelled(int api) {

	}
	
	
}
