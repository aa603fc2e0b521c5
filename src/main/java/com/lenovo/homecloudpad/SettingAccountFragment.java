/*
 * Shows the signed-in user's account settings: name, email, role and, for roles other than "user",
 * the number of entries in the user list. It also offers entries to change the email or password,
 * manage other accounts and log out. initView starts a property request, and onComplete parses its
 * JSON reply; when the role is not "user" it starts a list request, and the length of that
 * request's JSON array becomes the count. taskList serves as a count of pending requests, shared
 * by onComplete, the dialog's cancel listener and onDestroy. Once that count empties, the dialog
 * is dismissed and the settings layout is made visible.
 */
package com.lenovo.homecloudpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.AccountData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingAccountFragment extends Fragment implements
		View.OnClickListener, HC_Action.AsyCallBackListener {
	private RelativeLayout mSettingLayout;
	/*
	 * 账户信息
	 */
	// 账户实体集合
	public List<AccountData> list;

	private CircleProgressDialog mDialog;// 加载界面
	private TextView accountNameInfo;// 登录用户名栏
	private RelativeLayout accountEmailLayout;// 账户邮箱布局
	private TextView accountEmailInfo;// 绑定邮箱
	private RelativeLayout accountPermissionLayout;// 权限栏布局
	private TextView accountPermissionInfo;// 权限类型
	private TextView modifyAccountPassword;// 修改密码
	private RelativeLayout managementOtherAccountLayout;// 账户管理布局
	private TextView managementOtherAccount;
	private TextView otherAccountCount; // 其他账户数量
	private Button mSettingExit;// 退出

	/*
	 * 成员变量
	 */
	private String permerssion;// 权限
	private String emailnfo;// 邮箱地址
	private boolean mIsCancel = false;
	private Handler mHandler;// 宿主Activity的Handler
	private boolean mShowFlag = false;// 是否在读取账户属性后通知Handler
	/**
	 * Pending requests used as a counter, since each reply removes the last entry rather than the
	 * task that finished.
	 */
	private List<HttpAsyncTask> taskList;


	/**
	 * 设置宿主Activity的Handler
	 * 
	 * @param handler
	 *            宿主Activity的handler
	 * @param showflag
	 *            标识读取账户属性后是否通知handler
	 */
	public void setHandler(Handler handler, boolean showflag) {
		// Both values are read only in onComplete for api 9: message 0 goes to this handler when
		// mShowFlag is true and the reply was not one of the three error codes.
		this.mHandler = handler;
		this.mShowFlag = showflag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_account_settings, null);
		initView(mView);

		return mView;
	}

	// 修改邮箱Activity传递来的数据
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 is the email editor started from onClick; its "email" extra replaces the
		// displayed address.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 4:
				emailnfo = data.getStringExtra("email");
				accountEmailInfo.setText(emailnfo);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 初始化界面部件并开始读取账户属性
	 * 
	 * @param view
	 *            根布局
	 */
	private void initView(View view) {
		accountNameInfo = (TextView) view.findViewById(R.id.account_name_info);// 用户名
		accountEmailLayout = (RelativeLayout) view
				.findViewById(R.id.account_email_layout);// 邮箱布局

		accountEmailInfo = (TextView) view
				.findViewById(R.id.account_email_info);// 邮箱
		accountPermissionLayout = (RelativeLayout) view
				.findViewById(R.id.account_permission_layout);// 权限布局

		accountPermissionInfo = (TextView) view
				.findViewById(R.id.account_permission_info);// 权限信息
		modifyAccountPassword = (TextView) view
				.findViewById(R.id.modify_account_password);// 修改密码
		managementOtherAccountLayout = (RelativeLayout) view
				.findViewById(R.id.management_other_account_layout);// 管理其他账号布局

		otherAccountCount = (TextView) view.findViewById(R.id.other_account_count);// 账户数量
		mSettingExit = (Button) view.findViewById(R.id.setting_exit);// 退出

		accountNameInfo.setOnClickListener(this);
		accountEmailLayout.setOnClickListener(this);
		accountPermissionLayout.setOnClickListener(this);
		modifyAccountPassword.setOnClickListener(this);
		managementOtherAccountLayout.setOnClickListener(this);
		mSettingExit.setOnClickListener(this);
		mSettingLayout = (RelativeLayout) view
				.findViewById(R.id.setting_layout);
		accountNameInfo.setText(HomeCloudData.getUserName());

		mDialog = CircleProgressDialog.getInstance(getActivity());// 加载界面
		mDialog.setMessage(getString(R.string.loading_data));// 设置显示文本
		mDialog.setCancelable(true);// 加载界面

		// Cancelling the loading dialog cancels every pending request and shows the settings
		// layout; with nothing pending it does nothing.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			//取消数据加载监听
			@Override
			public void onCancel(DialogInterface dialog) {
				if (taskList != null && taskList.size() > 0) {
					for (HttpAsyncTask task : taskList) {
						task.cancel(true);
					}
					taskList.clear();
					mSettingLayout.setVisibility(View.VISIBLE);
				}

			}

		});
		// The property request becomes the first pending entry.
		taskList = new ArrayList<HttpAsyncTask>();
		taskList.add(HC_Action.getInstance().userPropertyGet(
				HomeCloudData.getUserName(), this));
	}

	@Override
	public void onDestroy() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Every pending request is cancelled and the list is cleared when the fragment is
		// destroyed.
		if (taskList != null && taskList.size() > 0) {
			for (HttpAsyncTask task : taskList) {
				task.cancel(true);
			}
			taskList.clear();
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {	
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.account_email_layout:
			intent.setClass(getActivity(), SettingAcountModifyEmailActivity.class);
			intent.putExtra("mailFlag", "mail");
			startActivityForResult(intent, 4);
			break;
		case R.id.modify_account_password:
			intent.setClass(getActivity(), SettingAccountModifyPasswordActivity.class);
			intent.putExtra("passwordFlag", "password");
			startActivity(intent);
			break;
		case R.id.management_other_account_layout:
			// Swaps the account list fragment into R.id.fragment and adds the change to the back
			// stack, so Back returns here.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SettingAccountManagementAccountListFragment settingAccountManagementAccountListFragment=new SettingAccountManagementAccountListFragment();
			ft.replace(R.id.fragment, settingAccountManagementAccountListFragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		case R.id.setting_exit:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 用户退出对话框Dialog
	 */
	public void showLogoutDialog() {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getActivity(), R.string.quit,
				R.string.quit_confirm);
		dialog.showDialog(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming sends the logout request with this fragment as listener; the api 46
				// reply then logs out locally and finishes the host activity.
				HC_Action.getInstance().userLogout(SettingAccountFragment.this);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onPreExecute(int api) {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}

	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		if (responseCode == -1) {
			// On a network failure only api 9 and 11 remove a pending entry, keeping the counter
			// in step with the requests that taskList holds.
			if ((api == 9 || api == 11) && taskList != null && taskList.size() > 0) {
				taskList.remove(taskList.size() - 1);
			}
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_network), Toast.LENGTH_SHORT)
					.show();
		} else {
			switch (api) {
			case 9:
				if (taskList != null && taskList.size() > 0) {
					taskList.remove(taskList.size() - 1);
				}
				// Error codes are compared ignoring case; any other body is parsed as a JSON
				// object.
				if (responseBody.equalsIgnoreCase("9997")) {
					Toast.makeText(getActivity(),
							getString(R.string.odm_error_property_format_not_correct),
							Toast.LENGTH_SHORT).show();
				} else if (responseBody.equalsIgnoreCase("9998")) {
					Toast.makeText(getActivity(),
							getString(R.string.odm_error_user_not_exist),
							Toast.LENGTH_SHORT).show();
				} else if (responseBody.equalsIgnoreCase("9999")) {
					Toast.makeText(getActivity(),
							getString(R.string.odm_error_access_deny),
							Toast.LENGTH_SHORT).show();
				} else {

					try {

						JSONObject jsonobject = new JSONObject(responseBody);
						AccountData accountData = new AccountData();
						if (jsonobject.has("group")) {
							accountData.setGroup(jsonobject
									.getString("group"));// 用户属性

							// A non-empty group becomes the role. An empty or missing group leaves
							// permerssion unchanged, and while it is still null the user branch
							// below is taken.
							if (!(accountData.getGroup().equals(""))) {
								permerssion = accountData.getGroup();

							}

						}
						if (jsonobject.has("email")) {
							// 邮箱
							accountData.setEmail(jsonobject.getString("email"));

						}
						if (jsonobject.has("active")) {
							// 用户启用状态（1启用，0停用）
							accountData.setActive(jsonobject
									.getString("active"));

						}
						if (!(accountData.getEmail().equals(""))) {

							accountEmailInfo.setText(accountData.getEmail());

						}
						// Trace: the property reply removes its entry (1 to 0). A "user" role
						// dismisses the dialog here, while any other role adds the list request (0
						// to 1), so the dialog stays up until that reply empties the list again.
						if (permerssion == null || permerssion.equals("user")) {
							accountPermissionInfo
									.setText(getString(R.string.user));
							managementOtherAccountLayout
									.setVisibility(View.GONE);

							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
							mSettingLayout.setVisibility(View.VISIBLE);
						} else {
							taskList.add(HC_Action.getInstance().userListGet(
									this));
							managementOtherAccountLayout
									.setVisibility(View.VISIBLE);
							accountPermissionInfo
									.setText(getString(R.string.administrator));
						}

					} catch (JSONException e) {

					}
					// Sent after any property reply that is not an error code, even when its JSON
					// failed to parse.
					if (mShowFlag) {
						mHandler.sendEmptyMessage(0);
					}
				}
				break;
			case 11:
				if (taskList != null && taskList.size() > 0) {
					taskList.remove(taskList.size() - 1);
				}
				if (responseBody.equalsIgnoreCase("9999")) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.odm_error_access_deny),
							Toast.LENGTH_SHORT).show();
				} else {
					try {

						// The count shown is the length of the returned JSON array; a body that is
						// not an array is logged and leaves the count unchanged.
						JSONArray jsonArray = new JSONArray(responseBody);
						String count = String.valueOf(jsonArray.length());
						otherAccountCount.setText(count);
					} catch (Exception ex) {
						ex.printStackTrace();

					}
				}

				break;
			case 46:
				// Any api 46 reply that is not a network failure logs out and closes the host
				// activity, whatever its body.
				ScreenManager.logOut(getActivity());
				getActivity().finish();
				break;
			default:
				break;
			}

		}
		// With no requests pending, the dialog is dismissed and the layout shown; this also runs
		// after api 46 replies and network errors.
		if (taskList.size() == 0) {

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mSettingLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onCancelled(int api) {
		// A cancelled request closes the dialog without changing taskList.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mSettingLayout.setVisibility(View.VISIBLE);
		}
	}

}
