/*
 * Lets the user rename the HCC device. The field is prefilled from the "HccName" extra, and the
 * entered name is checked before it is sent as the "Hostname" property through
 * HC_Action.propertySet. HC_Action's callbacks drive a progress dialog: onPreExecute shows it and
 * onComplete dismisses it. A "0000" response returns the new name to the caller with RESULT_OK and
 * closes the screen. Other responses show a toast and keep the screen open for another try. Cancel
 * closes the screen without setting a result.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.CommonUtil;

public class SettingHCCModifyDeviceNameAcitivty extends ScreenManager implements View.OnClickListener, HC_Action.AsyCallBackListener  {

    private Button mCancelButton;
    private Button mConfirmButton;
    private EditText mDeviceNameEdit;
    /**
     * Captured when confirm is tapped. onComplete returns this captured value, not the field's
     * current text.
     */
    private String mDeviceNameInfo;// 设备名
    private CircleProgressDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_modify_device_name);
        initView();
    }

	protected void initView() {

		mDeviceNameEdit = (EditText) findViewById(R.id.hcc_name_edit);
		String Hostname = getIntent().getStringExtra("HccName");
		mDeviceNameEdit.setText(Hostname);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_button:
			mDeviceNameInfo = mDeviceNameEdit.getText().toString();
			// An empty name only focuses and shakes the field, and no request is sent.
			// Whitespace-only text passes this check and is left to validateDeviceName.
			if (mDeviceNameEdit.getText().toString().equals("")) {
				mDeviceNameEdit.requestFocus();
				Animation shakeAnim = AnimationUtils.loadAnimation(this,
						R.anim.shake_x);
				mDeviceNameEdit.startAnimation(shakeAnim);
			} else {
				if (!CommonUtil.validateDeviceName(mDeviceNameInfo)) {
					Toast.makeText(this,
							getString(R.string.device_name_input_alert),
							Toast.LENGTH_SHORT).show();
				} else {
					// Passing this activity as the listener routes onPreExecute, onComplete and
					// onCancelled back here.
					HC_Action.getInstance().propertySet("Hostname",
							mDeviceNameInfo, this);
				}
			}
			break;
		case R.id.cancel_button:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPreExecute(int api) {
		// A dialog that is already showing is reused, so repeated callbacks do not stack dialogs.
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = CircleProgressDialog.show(SettingHCCModifyDeviceNameAcitivty.this,
					getText(R.string.proccess_wait));
		}
	}
	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// Any non-zero responseCode is reported as a network error. The dialog is dismissed and
		// the screen stays open so the user can retry.
		if (responseCode != 0) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		} else {
			String showMsg = responseBody;
			switch (api) {
			// Only api id 2 is handled here.
			case 2:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if ("0000".equals(showMsg)) {
					// The launching intent is reused as result data, so the caller gets back its
					// own extras (including "HccName") plus "deviceName".
					Intent intent = getIntent();
					intent.putExtra("deviceName", mDeviceNameInfo);
					SettingHCCModifyDeviceNameAcitivty.this.setResult(RESULT_OK, intent);
					finish();
					break;
				} else if ("9997".equals(showMsg)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.odm_error_group_name_not_exist),
							Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(showMsg)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.odm_error_action_format_not_correct),
							Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.odm_error_access_deny),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	@Override
	public void onCancelled(int api) {
	}
}
