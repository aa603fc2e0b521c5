/*
 * Main HCC settings menu. On view creation it requests the "Hostname" property through
 * HC_Action.propertyGet and shows the result. The system information, media share and Wi-Fi rows
 * replace the host's R.id.fragment container and go on the back stack. The name row starts the
 * rename activity with request code 8, and the more-settings row fetches a link through
 * setupLinkGet and opens it with ACTION_VIEW. A single CircleProgressDialog is shared by both
 * requests: onPreExecute shows it, and onComplete dismisses it and reveals the scroll view. mTask
 * holds the latest request so it can be cancelled from the dialog or in onDestroy.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingHCCSettingFragment extends Fragment implements
		View.OnClickListener, HC_Action.AsyCallBackListener {
	private ScrollView mHccScrollView;
	// HCC系统信息
	private TextView HCCSystemInformation;
	// 媒体库共享设置
	private TextView mediaLibraryShareSettings;
	// HCC名称布局
	private RelativeLayout hccNameLayout;
	// 显示HCC名称信息
	private TextView hccNameInfo;
	// HCC的WIFI
	private TextView hccWifiLayout;
	// 更多设置布局
	private RelativeLayout moreSettingsLayout;
	private CircleProgressDialog mDialog;
	private HttpAsyncTask mTask;
	/**
	 * Last known host name, starting as "". It is updated by the fetch and by the rename result,
	 * and is the value handed to the rename screen. If the fetch has not succeeded, that screen
	 * opens with an empty field.
	 */
	private String mHostname = "";
	

	private boolean mIsCancel = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_setting, null);
		initView(mView);
		return mView;
	}

	private void initView(View view) {
		mHccScrollView = (ScrollView) view
				.findViewById(R.id.setting_hcc_scrollView);
		HCCSystemInformation = (TextView) view
				.findViewById(R.id.HCC_system_information);
		mediaLibraryShareSettings = (TextView) view
				.findViewById(R.id.media_library_share_settings);
		hccNameLayout = (RelativeLayout) view
				.findViewById(R.id.hcc_name_layout);
		hccNameInfo = (TextView) view.findViewById(R.id.hcc_name_info);
		moreSettingsLayout = (RelativeLayout) view
				.findViewById(R.id.more_settings_layout);
		hccWifiLayout = (TextView) view.findViewById(R.id.hcc_wifi);
		HCCSystemInformation.setOnClickListener(this);
		hccNameLayout.setOnClickListener(this);
		mediaLibraryShareSettings.setOnClickListener(this);
		moreSettingsLayout.setOnClickListener(this);
		hccWifiLayout.setOnClickListener(this);
		// The request body is a JSON array of property names, here ["Hostname"]. Its string form
		// is what propertyGet receives.
		JSONArray HCCobject = new JSONArray();
		HCCobject.put("Hostname");
		// The dialog is created before the request is started, so onPreExecute finds it non-null
		// and shows it.
		mDialog = CircleProgressDialog.getInstance(getActivity(), true);
    	  mDialog.setMessage(getString(R.string.loading_data));
    	  mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

    	   @Override
    	   public void onCancel(DialogInterface dialog) {

    	    // Cancelling the dialog stops the request only while it is RUNNING. The scroll view is
    	    // also made visible here, just as in onComplete.
    	    if (mTask != null
    	      && mTask.getStatus() == AsyncTask.Status.RUNNING) {
    	     mTask.cancel(true);
    	     mHccScrollView.setVisibility(View.VISIBLE);
    	    }
    	   }
    	  });
		  // The task is kept so the cancel listener above and onDestroy can stop it.
		  mTask = HC_Action.getInstance().propertyGet(HCCobject.toString(), this);
		
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog and cancelling a running task stop a pending request from
		// reporting into a destroyed fragment.
		if (mDialog != null && mDialog.isShowing()) {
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
		case R.id.HCC_system_information:
			// Each row below replaces the same container and adds the transaction to the back
			// stack, so Back returns to this menu.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SettingHCCSystemInfoFragment settingHCCSystemInfoFragment = new SettingHCCSystemInfoFragment();
			ft.replace(R.id.fragment, settingHCCSystemInfoFragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		case R.id.media_library_share_settings:
		    fm = getActivity().getSupportFragmentManager();
		    ft = fm.beginTransaction();
			SettingHCCMediaShareFolderFragment settingHCCMediaShareFolderFragment = new SettingHCCMediaShareFolderFragment();
			ft.replace(R.id.fragment, settingHCCMediaShareFolderFragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		case R.id.hcc_name_layout:
			intent.setClass(getActivity(), SettingHCCModifyDeviceNameAcitivty.class);
			intent.putExtra("HccName", mHostname);
			// Request code 8 is matched in onActivityResult to pick up the new name.
			startActivityForResult(intent, 8);
			break;

		case R.id.hcc_wifi:
			fm = getActivity().getSupportFragmentManager();
		    ft = fm.beginTransaction();
			SettingWifiFragment settingWifiFragment = new SettingWifiFragment();
			ft.replace(R.id.fragment, settingWifiFragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		case R.id.more_settings_layout:

			// The link fetch is made non-cancelable, so the cancel listener cannot abort it. The
			// message is switched from the loading text set in initView.
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.proccess_wait));
			mTask = HC_Action.getInstance().setupLinkGet(SettingHCCSettingFragment.this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();
		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {

			case 8:
				String HCCNameInfo = data.getStringExtra("deviceName");
				mHostname = HCCNameInfo;
				hccNameInfo.setText(HCCNameInfo);
				break;
			default:
				break;
			}
		}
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
		// Only -1 is reported as a network error. Any other code goes on to the api switch.
		if(responseCode == -1){
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();
		}else{
			switch (api) {
			case 1:
				// Api id 1 carries the property fetch. "9998" and "9999" show error toasts, and
				// any other body is parsed as a JSON object.
				if ("9998".equals(showMsg)) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getString(R.string.odm_error_action_format_not_correct),
							Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getString(R.string.odm_error_access_deny),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(responseBody);
						// A missing "Hostname" key keeps the previous mHostname, which is still
						// written to the label.
						if (object.has("Hostname")) {
							mHostname = object.getString("Hostname");
						}
						hccNameInfo.setText(mHostname);

					} catch (JSONException e) {
						// Malformed JSON is only logged, and the label keeps its current text.
						e.printStackTrace();
					}
				}

				break;
			case 4:
				// Api id 4 opens the body as a URI, but only when responseCode is 0 and the body
				// is non-empty. If no app can handle the link, a toast is shown.
				if (responseCode == 0) {
					if (!TextUtils.isEmpty(responseBody)) {
						Uri uri = Uri.parse(responseBody);
						try {
							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.open_more_setting_error,
									Toast.LENGTH_SHORT).show();
						}

					}
				}
				break;

			}
		}
		// This runs after every response, including network errors, so the dialog never stays up
		// after a response. The scroll view is revealed only when the dialog was showing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mHccScrollView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCancelled(int api) {
	}
}
