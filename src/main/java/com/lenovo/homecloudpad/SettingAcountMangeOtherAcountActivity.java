/*
 * Shows the details of another account passed as the Parcelable "account" extra and offers ways to
 * manage it: change its permission, email or password in child activities, freeze or enable it,
 * and delete it. Child activities are started with request codes 5, 6 and 7 and report back
 * through onActivityResult, which refreshes the labels. Freeze, enable and delete go to the server
 * through HC_Action with this activity as callback. onPreExecute shows the shared progress dialog,
 * and onComplete reacts to the response code and then dismisses it. The active flag in
 * mAccountData is shared state: it picks the button label and which confirm dialog appears, and
 * onComplete flips it after a successful change.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.AccountData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;

public class SettingAcountMangeOtherAcountActivity extends ScreenManager implements HC_Action.AsyCallBackListener {
    private TextView otherAccountNameInfo, otherAccountEmailInfo, otherAccountPermissionInfo;
    private TextView otherModifyAccountPassword;
    private RelativeLayout otherAccountEmailLayout, otherAccountPermissionLayout;
    private Button frozenAccount, deleteAccount;
    private Dialog mDeleteAccountDialog;
    /**
     * Assigned only by showDeleteAccountDialog. It is read when dialog_button2 is clicked, and
     * that button exists only inside that dialog, so the reference is set by then.
     */
    public CheckBox mDeleteUserDataCheckbox;
    private AccountData mAccountData;
    private CircleProgressDialog mDialog;
    private HttpAsyncTask mTask;
    /**
     * Last email and permission values returned by the child activities.
     */
    String emailInfo, permissionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_other_account_info);
        initView();
    }

    private void initView() {
        // The launcher must supply the "account" extra; the following lines call methods on it
        // directly.
        mAccountData =getIntent().getParcelableExtra("account");
        otherAccountNameInfo = (TextView) findViewById(R.id.other_account_name_info);
        otherAccountNameInfo.setText(mAccountData.getUsername());
        initTitleBar(mAccountData.getUsername(), R.drawable.back_button_selector, 0);
        otherAccountEmailLayout = (RelativeLayout) findViewById(R.id.other_account_email_layout);
        otherAccountEmailInfo = (TextView) findViewById(R.id.other_account_email_info);
        otherAccountEmailInfo.setText(mAccountData.getEmail());
        otherAccountPermissionLayout = (RelativeLayout) findViewById(R.id.other_account_permission_layout);
        otherAccountPermissionInfo = (TextView) findViewById(R.id.other_account_permission_info);
        // Group "admin" shows the administrator label; any other value, including null, shows
        // user.
        if ("admin".equals(mAccountData.getGroup())){
            otherAccountPermissionInfo.setText(getString(R.string.administrator));          
        }else{
            otherAccountPermissionInfo.setText(getString(R.string.user));
        }  
        otherModifyAccountPassword = (TextView) findViewById(R.id.other_modify_account_password);
        frozenAccount = (Button) findViewById(R.id.frozen_account);
        // The label names the available action, not the current state. An active flag of "1"
        // offers freezing, and any other value offers enabling.
        if ("1".equals(mAccountData.getActive())){
            frozenAccount.setText(R.string.frozen_account);
        } else {
            frozenAccount.setText(R.string.enable);
        }
        deleteAccount = (Button) findViewById(R.id.delete_account);
        otherAccountPermissionLayout.setOnClickListener(this);
        otherAccountEmailLayout.setOnClickListener(this);
        otherModifyAccountPassword.setOnClickListener(this);
        frozenAccount.setOnClickListener(this);
        deleteAccount.setOnClickListener(this);
        
        //add circle
        mDialog = CircleProgressDialog.getInstance(this, true);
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
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);        
        }
        super.onDestroy();
    }

   /**
    * The freeze request is sent only while the local active flag is "1". The flag becomes "0"
    * only after the server confirms it.
    */
   public void  frozenAccountDialog(){       
        ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,R.string.frozen_account,R.string.frozen_account_alert_info);
        dialog.showDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (("1").equals(mAccountData.getActive())){
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getString(R.string.proccess_wait));
                    HC_Action.getInstance().userActiveSet(mAccountData.getUsername(), "0", SettingAcountMangeOtherAcountActivity.this);
                }
                // The confirm dialog closes whether or not a request was sent.
                dialog.dismiss(); 
            }
        });
    }
    
    /**
     * Mirror of the freeze dialog. The request is sent only while the flag is "0", and the flag
     * becomes "1" only after the server confirms it.
     */
    public void  enableAccountDialog(){       
        ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,R.string.enable_account,R.string.enable_account_alert_info);
        dialog.showDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (("0").equals(mAccountData.getActive())){
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getString(R.string.proccess_wait));
                    HC_Action.getInstance().userActiveSet(mAccountData.getUsername(), "1", SettingAcountMangeOtherAcountActivity.this);
                }
                dialog.dismiss(); 
            }
        });
    }
   

  @Override
    public void onClick(View v) {
        // This fresh intent is filled only by the branches that start a child activity; the other
        // branches ignore it.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        // dialog_button1 and dialog_button2 belong to the delete dialog, which registers this
        // activity as their listener.
        case R.id.dialog_button1:
            if (mDeleteAccountDialog != null && mDeleteAccountDialog.isShowing()) {
                mDeleteAccountDialog.dismiss();
            }
            break;
        case R.id.dialog_button2:
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.proccess_wait));
            // DeleteFlag: "0" keeps the user's data, "1" deletes it.
            HC_Action.getInstance().userDelete(mAccountData.getUsername(),mDeleteUserDataCheckbox.isChecked() ? "1" : "0", this);
            // The delete dialog closes right after the request is handed off, and the progress
            // dialog takes over through onPreExecute.
            if (mDeleteAccountDialog != null && mDeleteAccountDialog.isShowing()) {
                mDeleteAccountDialog.dismiss();
            }
            break;
        case R.id.other_account_permission_layout:
            // Request code 6 matches case 6 in onActivityResult, where the child's "permission"
            // result updates the label.
            mAccountData =getIntent().getParcelableExtra("account");
            intent.putExtra("accountName", mAccountData.getUsername());
            intent.putExtra("permission", mAccountData.getGroup());
            intent.putExtra("permissionFlag", "otherpermission");
            intent.setClass(this, SettingAccountSelectPermissionActivity.class);
            startActivityForResult(intent, 6);
            break;
        case R.id.other_account_email_layout:
            intent.setClass(this, SettingAcountModifyEmailActivity.class);
            intent.putExtra("accountName",mAccountData.getUsername());
            intent.putExtra("mailFlag", "othermail");
            // Request code 5 matches case 5, which shows the "email" value returned by the child.
            startActivityForResult(intent, 5);
            break;
        case R.id.other_modify_account_password:
            mAccountData =getIntent().getParcelableExtra("account");
            intent.setClass(this, SettingAccountModifyPasswordActivity.class);
            intent.putExtra("accountName",mAccountData.getUsername());
            intent.putExtra("passwordFlag", "otherpassword");
            // Request code 7 has an empty branch in onActivityResult, so the password child's
            // result changes nothing here.
            startActivityForResult(intent, 7);
            Toast.makeText(getApplicationContext(), "修改密码",Toast.LENGTH_SHORT).show();
            break;
        case R.id.frozen_account:
            // The current active flag decides which dialog opens, so each dialog's own guard
            // matches the state it was opened in.
            if (("1").equals(mAccountData.getActive())){
                frozenAccountDialog();
            } else {
                enableAccountDialog();
            }
            break;
        case R.id.delete_account:
            showDeleteAccountDialog();
            break;
        default:
            break;
        }
    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A child that returns any other code leaves the labels
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 5:
                    emailInfo = data.getStringExtra("email");
                    otherAccountEmailInfo.setText(emailInfo);
                break;
            case 6:
                permissionInfo = data.getStringExtra("permission");
                // Values other than "admin" and "user" leave the label unchanged. The permission
                // child only ever returns one of those two.
                if (permissionInfo.equals("admin")) {
                    otherAccountPermissionInfo.setText(getString(R.string.administrator));                   
                }else if (permissionInfo.equals("user")){
                    otherAccountPermissionInfo.setText(getString(R.string.user));
                }
                break;
            case 7:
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
        // A responseCode of -1 means a network failure: the toast is shown and the body is not
        // examined.
        if(responseCode == -1) {
            Toast.makeText(getApplicationContext(),getString(R.string.error_network),Toast.LENGTH_SHORT).show();          
        }else {
            String showMsg = responseBody;
            switch (api){
                // On "0000" the delete succeeded, so this activity returns RESULT_OK with its
                // launching intent and finishes. Listed error codes show a toast, and any other
                // body leaves the screen open without a message.
                case 7:
                    if ("0000".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.delete_success_info),Toast.LENGTH_SHORT).show();                       
                        Intent intent = getIntent();                       
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }else if ("9998".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.odm_error_user_not_exist),Toast.LENGTH_SHORT).show();
                    }else if ("9999".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.odm_error_access_deny),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 8:
                    // Example: with active "1", freezing sends "0". On "0000" the flag becomes
                    // "0", the button shows the enable label, and the freeze-success toast
                    // appears.
                    if ("0000".equals(showMsg)){
                        // The local flag is switched here, after the server confirms; the label
                        // and toast follow it.
                        mAccountData.setActive("1".equals(mAccountData.getActive()) ? "0" : "1");
                        if (("1").equals(mAccountData.getActive())){
                            frozenAccount.setText(R.string.frozen_account);
                            Toast.makeText(getApplicationContext(),getString(R.string.enable_success_info),Toast.LENGTH_SHORT).show();                        
                        } else {
                            frozenAccount.setText(R.string.enable);
                            Toast.makeText(getApplicationContext(),getString(R.string.frozen_success_info),Toast.LENGTH_SHORT).show();                        
                        }
                    }else if ("9997".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.odm_error_property_format_not_correct),Toast.LENGTH_SHORT).show();
                    }else if ("9998".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.odm_error_user_not_exist),Toast.LENGTH_SHORT).show();
                    }else if ("9999".equals(showMsg)){
                        Toast.makeText(getApplicationContext(),getString(R.string.odm_error_access_deny),Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            } 
        }
        // Runs after every response, so the progress dialog closes even when no branch matched.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }  
    }

    @Override
    public void onCancelled(int api) {
        
    }
    /**
     * Each call builds and inflates a new dialog and replaces both mDeleteAccountDialog and the
     * checkbox reference, so onClick always reads the checkbox from the dialog shown most
     * recently.
     */
    public void showDeleteAccountDialog(){
        mDeleteAccountDialog = new Dialog(this,R.style.common_dialog_style);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.setting_delete_account_dialog, null);
        mDeleteAccountDialog.setContentView(dialogView);
        mDeleteUserDataCheckbox=(CheckBox) dialogView.findViewById(R.id.delete_user_data_checkbox);
        Button cancel=(Button) dialogView.findViewById(R.id.dialog_button1);
        cancel.setOnClickListener(this);
        Button confirm=(Button) dialogView.findViewById(R.id.dialog_button2);
        confirm.setOnClickListener(this);
        mDeleteAccountDialog.show();
    }
}
