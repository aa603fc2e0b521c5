/*
 * Shows one other account's details, taken from the Parcelable "account" argument, and lets the
 * user change its email, permission or password through child activities, freeze or enable it, or
 * delete it. Edits started with startActivityForResult come back through onActivityResult, which
 * copies the new email or group into both the view and mAccountData. Freeze, enable and delete
 * requests go through HC_Action with this fragment as the callback. onPreExecute shows the shared
 * progress dialog, and onComplete reads the response body, either flipping the local active flag
 * or, after a delete, removing the local settings rows and popping this fragment off the back
 * stack. mAccountData is the shared state that every handler reads and updates.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.AccountData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;

public class SettingAcountOtherAcountInfoFragment extends Fragment implements HC_Action.AsyCallBackListener, View.OnClickListener {

	private TextView otherAccountNameInfo;
	private RelativeLayout otherAccountEmailLayout;
	private TextView otherAccountEmailInfo;
	private RelativeLayout otherAccountPermissionLayout;
	private TextView otherAccountPermissionInfo;
	private TextView otherModifyAccountPassword;
	private Button frozenAccount;
	private Button deleteAccount;
	private CircleProgressDialog mDialog;
	private HttpAsyncTask mTask;
	private TextView mOtherAccountNameTitle;
	/**
	 * This is the local copy of the account shown on screen. It changes only after a child
	 * activity returns RESULT_OK or the server answers "0000".
	 */
	private AccountData mAccountData;
	String permissionInfo;
	String emailInfo;
	/**
	 * Assigned only in showDeleteAccountDialog and read by the dialog_button2 handler, so it is
	 * valid only after that dialog has been built.
	 */
	public CheckBox mDeleteUserDataCheckbox;
	private Dialog mDeleteAccountDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView;
		mView = inflater.inflate(R.layout.setting_account_other_account_info, null);
		initView(mView);

		return mView;
	}

	private void initView(View view) {

		Intent i = new Intent();
		mAccountData = (AccountData) i.getParcelableExtra("account");
		// The fragment arguments must contain "account", since every later field is read from this
		// object.
		Bundle bundle = getArguments();
		mAccountData = bundle.getParcelable("account");
		
		otherAccountNameInfo = (TextView) view.findViewById(R.id.other_account_name_info);
		otherAccountNameInfo.setText(mAccountData.getUsername());
		mOtherAccountNameTitle = (TextView) view.findViewById(R.id.other_account_name);
		mOtherAccountNameTitle.setText(mAccountData.getUsername());
		otherAccountEmailLayout = (RelativeLayout) view.findViewById(R.id.other_account_email_layout);
		otherAccountEmailInfo = (TextView) view.findViewById(R.id.other_account_email_info);
		otherAccountEmailInfo.setText(mAccountData.getEmail());
		otherAccountPermissionLayout = (RelativeLayout) view.findViewById(R.id.other_account_permission_layout);
		otherAccountPermissionInfo = (TextView) view.findViewById(R.id.other_account_permission_info);
		// A group of "admin" shows the administrator label. Any other value, including null, shows
		// the user label.
		if ("admin".equals(mAccountData.getGroup())) {
			otherAccountPermissionInfo.setText(getString(R.string.administrator));
		} else {
			otherAccountPermissionInfo.setText(getString(R.string.user));
		}
		
		otherModifyAccountPassword = (TextView) view.findViewById(R.id.other_modify_account_password);

		frozenAccount = (Button) view.findViewById(R.id.frozen_account);
		// An active value of "1" makes the button offer freezing. Any other value makes it offer
		// enabling.
		if ("1".equals(mAccountData.getActive())) {
			frozenAccount.setText(R.string.frozen_account);
		} else {
			frozenAccount.setText(R.string.enable_account);
		}

		deleteAccount = (Button) view.findViewById(R.id.delete_account);

		otherAccountPermissionLayout.setOnClickListener(this);
		otherAccountEmailLayout.setOnClickListener(this);
		otherModifyAccountPassword.setOnClickListener(this);
		frozenAccount.setOnClickListener(this);
		deleteAccount.setOnClickListener(this);
		
		// This dialog starts out cancelable. Cancelling it stops a running task. The action
		// handlers later switch it to non-cancelable before they send a request.
		mDialog = CircleProgressDialog.getInstance(getActivity(), true);
		mDialog.setMessage(getString(R.string.loading_data));
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * A request is sent only when the account is currently active ("1"). The local state becomes
	 * "0" only after the server confirms it.
	 */
	public void frozenAccountDialog() {
		
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getActivity(), R.string.frozen_account,
				R.string.frozen_account_alert_info);
		dialog.showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("1".equals(mAccountData.getActive())) {
					mDialog.setCancelable(false);
					mDialog.setMessage(getString(R.string.proccess_wait));
					HC_Action.getInstance().userActiveSet(mAccountData.getUsername(), "0",
							SettingAcountOtherAcountInfoFragment.this);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * This mirrors frozenAccountDialog. A request is sent only from "0", and the local state
	 * becomes "1" only after the server confirms it.
	 */
	public void enableAccountDialog() {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getActivity(), R.string.enable_account,
				R.string.enable_account_alert_info);
		dialog.showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("0".equals(mAccountData.getActive())) {
					mDialog.setCancelable(false);
					mDialog.setMessage(getString(R.string.proccess_wait));
					HC_Action.getInstance().userActiveSet(mAccountData.getUsername(), "1",
							SettingAcountOtherAcountInfoFragment.this);
				}
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// The result comes back under request code 6, with the new group in the "permission"
		// extra.
		case R.id.other_account_permission_layout:
			intent.putExtra("accountName", mAccountData.getUsername());
			intent.putExtra("permission", mAccountData.getGroup());
			intent.putExtra("permissionFlag", "otherpermission");
			intent.setClass(getActivity(), SettingAccountSelectPermissionActivity.class);
			startActivityForResult(intent, 6);
			break;
		case R.id.other_account_email_layout:
			// The "othermail" flag makes the email activity hide its password row. Its result
			// returns under request code 5 with an "email" extra.
			intent.setClass(getActivity(), SettingAcountModifyEmailActivity.class);
			intent.putExtra("accountName", mAccountData.getUsername());
			intent.putExtra("mailFlag", "othermail");
			startActivityForResult(intent, 5);
			break;
		case R.id.other_modify_account_password:
			Intent password = new Intent();
			password.setClass(getActivity(), SettingAccountModifyPasswordActivity.class);
			password.putExtra("accountName", mAccountData.getUsername());
			password.putExtra("passwordFlag", "otherpassword");
			startActivityForResult(password, 7);
			break;
		case R.id.frozen_account:
			// The same active test chooses the button label in initView, so the dialog opened
			// always matches the label shown.
			if ("1".equals(mAccountData.getActive())) {
				frozenAccountDialog();
			} else {
				enableAccountDialog();
			}
			break;
		case R.id.delete_account:
			showDeleteAccountDialog();
			break;
		// The two dialog buttons belong to the delete dialog. showDeleteAccountDialog wires them
		// to this listener.
		case R.id.dialog_button1:
			if (mDeleteAccountDialog != null && mDeleteAccountDialog.isShowing()) {
				mDeleteAccountDialog.dismiss();
			}
			break;
		case R.id.dialog_button2:
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.proccess_wait));
			// The second argument is "0" when the delete-user-data box is checked and "1" when it
			// is not.
			HC_Action.getInstance().userDelete(mAccountData.getUsername(),
					mDeleteUserDataCheckbox.isChecked() ? "0" : "1", this);
			if (mDeleteAccountDialog != null && mDeleteAccountDialog.isShowing()) {
				mDeleteAccountDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so backing out of a child screen leaves the
		// view and mAccountData unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 5:
				emailInfo = data.getStringExtra("email");
				otherAccountEmailInfo.setText(emailInfo);
				mAccountData.setEmail(emailInfo);
				break;
			case 6:
				permissionInfo = data.getStringExtra("permission");
				mAccountData.setGroup(permissionInfo);
				// Only "admin" and "user" update the label. Any other value still replaces the
				// stored group but leaves the old label on screen.
				if (permissionInfo.equals("admin")) {
					otherAccountPermissionInfo.setText(getString(R.string.administrator));
				} else if (permissionInfo.equals("user")) {
					otherAccountPermissionInfo.setText(getString(R.string.user));
				}
				break;
			case 7:
				String oldPassword;
				oldPassword = data.getStringExtra("oldPassword");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCancelled(int api) {

	}

	@Override
	public void onPreExecute(int api) {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// Once the fragment is detached, nothing below runs, including the toast and the dialog
		// dismissal.
		if (getActivity() == null) {
			return;
		}
		if (responseCode == -1) {
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT)
					.show();
		} else {
			switch (api) {
			case 8:

				// Only "0000" changes state. For example, an account at "1" becomes "0" here, and
				// the button then reads enable.
				if ("0000".equals(responseBody)) {

					// The local state is switched here, after the server confirms. "1" here means
					// the account was just enabled, so the button now offers freezing.
					mAccountData.setActive("1".equals(mAccountData.getActive()) ? "0" : "1");
					if ("1".equals(mAccountData.getActive())) {
						frozenAccount.setText(R.string.frozen_account);
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.enable_success_info), Toast.LENGTH_SHORT).show();
					} else {
						frozenAccount.setText(R.string.enable_account);
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.frozen_success_info), Toast.LENGTH_SHORT).show();
					}
				} else if("9997".equals(responseBody)){
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_action_format_not_correct), Toast.LENGTH_SHORT).show();
				} else if("9998".equals(responseBody)){
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
				} else if("9999".equals(responseBody)){
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				String showMsg = responseBody;

				// After "0000" the local rows are removed, the host activity's result is set, and
				// this fragment is popped.
				if ("0000".equals(showMsg)) {
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.delete_success_info),
							Toast.LENGTH_SHORT).show();
					try {
						ContentResolver cr = getActivity().getContentResolver();
						System.out.println("----------------------------------------------------------------");
						// This deletes the settings rows that match both the username and the
						// device id from the application object. Any exception is caught so that
						// the result and the back-stack pop still happen.
						int deleteNumber = cr.delete(HomeCloud.SettingTableData.CONTENT_URI,
								"username=? and deviceUuid=?", new String[] { mAccountData.getUsername(),
								((BeaconApplication) getActivity().getApplication()).getDeviceId_2() });
						System.out.println("----------------------------  " + deleteNumber
								+ "   ------------------------------------");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The host activity's own intent is returned as RESULT_OK, with no extras
					// added here.
					Intent intent = getActivity().getIntent();
					getActivity().setResult(Activity.RESULT_OK, intent);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					fm.popBackStack();
					ft.commit();

				} else if ("9996".equals(showMsg)) {

					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_delete_self_account), Toast.LENGTH_SHORT).show();
				} else if ("9997".equals(showMsg)) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_delete_admin_account), Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(showMsg)) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.odm_error_access_deny),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
		// The progress dialog closes after every handled response while the fragment is still
		// attached.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public void showDeleteAccountDialog() {
		// Each call builds a new dialog and replaces both mDeleteAccountDialog and
		// mDeleteUserDataCheckbox, so the button handlers always act on the latest one.
		mDeleteAccountDialog = new Dialog(getActivity(), R.style.common_dialog_style);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View mView = null;
		mView = inflater.inflate(R.layout.setting_delete_account_dialog, null);

		mDeleteAccountDialog.setContentView(mView);
		mDeleteUserDataCheckbox = (CheckBox) mView.findViewById(R.id.delete_user_data_checkbox);
		Button button1 = (Button) mView.findViewById(R.id.dialog_button1);
		button1.setOnClickListener(this);
		Button button2 = (Button) mView.findViewById(R.id.dialog_button2);
		button2.setOnClickListener(this);
		mDeleteAccountDialog.show();
	}

}
