/*
 * Shows an editable device name and submits it as the "Hostname" property. The constructor stores
 * the starting name and builds the view with that name filled in. On confirm, the text is checked,
 * then sent through HC_Action.propertySet with this page as the callback. onPreExecute opens a
 * progress dialog, and onComplete closes it and reports the outcome. onStop hides the keyboard,
 * and onDestroy cancels a running request and closes the dialog.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.CommonUtil;

public class ModifyDeviceNamePage extends Page 
           implements View.OnClickListener ,HC_Action.AsyCallBackListener{
    /**
     * Created lazily in onPreExecute and dismissed in onComplete or onDestroy; the null and
     * isShowing checks keep a second dialog from being stacked on a visible one.
     */
    private CircleProgressDialog mDialog;
    private EditText  mDeviceNameEdit;
    /**
     * Starts as the constructor argument and is overwritten with the edited text on each confirm
     * press, so the finish callback receives the name that was actually submitted.
     */
    private String mDeviceNameInfo;
    private Button mConfirmButton;

    private PageProccesFinish mPageProccesFinish;
    /**
     * Holds the latest request so onDestroy can cancel it while it is still running.
     */
    private HttpAsyncTask mTask;
    public ModifyDeviceNamePage(Context context, PageProccesFinish pageProccesFinish, String deviceName) {
        super(context);
        mDeviceNameInfo = deviceName;
        this.mPageProccesFinish = pageProccesFinish;
        // Must run after mDeviceNameInfo is assigned, because initView copies that value into the
        // edit field.
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        LayoutInflater.from(getContext()).inflate(R.layout.modify_device_name_page, 
                this);
        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mDeviceNameEdit = (EditText) findViewById(R.id.hcc_name_edit);

        mDeviceNameEdit.setText(mDeviceNameInfo);
        // Puts the cursor after the prefilled text, for example at 6 for "Office"; a null name
        // leaves it at 0.
        mDeviceNameEdit.setSelection(mDeviceNameInfo==null?0:mDeviceNameInfo.length());
        mConfirmButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.confirm_button:
            mDeviceNameInfo = mDeviceNameEdit.getText().toString();
           // Empty text sends no request; the field takes focus and shakes to show what is
           // missing.
           if(mDeviceNameEdit.getText().toString().equals("")){
                mDeviceNameEdit.requestFocus();//获取焦点
                Animation shakeAnim = null;

                shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake_x);
                mDeviceNameEdit.startAnimation(shakeAnim);
                break;
            } 
            // Names that CommonUtil.validateDeviceName rejects get a toast and no request.
            if (!CommonUtil.validateDeviceName(mDeviceNameInfo)) {
                Toast.makeText(getContext(), getContext().getString(R.string.device_name_input_alert), Toast.LENGTH_SHORT).show();
                break;
            }
            // The result comes back through this page's onPreExecute and onComplete.
            mTask = HC_Action.getInstance().propertySet("Hostname", mDeviceNameInfo, this);
            break;
        }
    }
    @Override
    public void onResume() {
    }
    @Override
    public void onStop() {
        hideSoftKeyboard();
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = 
               (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is only hidden when the name field holds focus, using that field's window
        // token.
        if(mDeviceNameEdit.isFocused()) {
            imm.hideSoftInputFromWindow(mDeviceNameEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onPreExecute(int aspect) {
        if(mDialog == null || !mDialog.isShowing()){
            mDialog = CircleProgressDialog.show(getContext(), getContext().getText(R.string.proccess_wait));
        } 
    }

    @Override
    public void onComplete(int aspect, int code, String data) {
        String showMsg = data;
        // Any nonzero code dismisses the dialog, shows a generic network error and skips the data
        // check; the cast means the page must be hosted in an Activity context.
        if(code!=0) {
            if(mDialog != null && mDialog.isShowing() 
                    && !((Activity) getContext()).isFinishing()){
                mDialog.dismiss();
            }
            Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only aspect 2 is handled, and the data string selects the outcome.
        switch(aspect) {
         case 2:
             if(mDialog != null && mDialog.isShowing()
                     && !((Activity) getContext()).isFinishing()){
                 mDialog.dismiss();
             }
             // "0000" hands the submitted name to the finish callback; the page does not close
             // itself.
             if ("0000".equals(showMsg)) {
                 if(mPageProccesFinish != null) {
                     mPageProccesFinish.onPageProccesFinish(mDeviceNameInfo);
                 }
                 return;
             }
             // Each of these three codes shows its own error toast; any other data string ends
             // silently once the dialog is gone.
             if("9997".equals(showMsg)) {
                 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.odm_error_group_name_not_exist), Toast.LENGTH_SHORT).show();
                 break;
             }
             if("9998".equals(showMsg)) {
                 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.odm_error_action_format_not_correct), Toast.LENGTH_SHORT).show();
                 break;
             }
             if("9999".equals(showMsg)) {
                 Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
                 break;
             }
             break;
        }
    }

    @Override
    public void onCancelled(int aspect) {
    }

}
