/*
 * Lets the user choose administrator or user permission for an account, sends the choice to the
 * server through HC_Action.userPropertySet, and on success returns the chosen value to the
 * launching activity. Intent extras preselect a checkbox, and row clicks toggle the pair. Confirm
 * sends the request with this activity as callback. The network layer then calls onPreExecute,
 * which shows the shared progress dialog, and onComplete, which reports an error code or sets the
 * result and finishes. The progress dialog is dismissed at the end of every onComplete and in
 * onDestroy.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

public class SettingAccountSelectPermissionActivity extends ScreenManager implements HC_Action.AsyCallBackListener {
    private RelativeLayout administratorRelativeLayout, userRelativeLayout;
    private ImageView administratorPermissionCheckbox, userPermissionCheckbox;
    private Button mConfirmButton;
    private Button mCancelButton;
    private CircleProgressDialog mDialog;
    private HttpAsyncTask mTask; 
    /**
     * accountName is read from the intent only when permissionFlag is "otherpermission"; both are
     * later read by onClick and onComplete.
     */
    String permissionFlag, accountName;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_select_account_permissions);
        initView();
    }

    private void initView() {
        administratorRelativeLayout = (RelativeLayout) findViewById(R.id.administrator_relativeLayout);
        userRelativeLayout = (RelativeLayout) findViewById(R.id.user_relativeLayout);
        administratorPermissionCheckbox = (ImageView) findViewById(R.id.administrator_permission_checkbox);
        userPermissionCheckbox = (ImageView) findViewById(R.id.user_permission_checkbox);
        mConfirmButton = (Button) findViewById(R.id.permission_confirm_button);
        // The buttons and both rows route to onClick, which switches on the view id.
        mConfirmButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.permission_cancel_button);
        mCancelButton.setOnClickListener(this);
        administratorRelativeLayout.setOnClickListener(this);
        userRelativeLayout.setOnClickListener(this);
        
        Intent intent = getIntent();
        permissionFlag = intent.getStringExtra("permissionFlag");
        // A "permission" extra of "admin" preselects administrator; any other value preselects
        // user. With a different flag neither checkbox starts selected.
        if ("otherpermission".equals(permissionFlag)){
            accountName = intent.getStringExtra("accountName");                
            if (intent.getStringExtra("permission").equals("admin")) {
                administratorPermissionCheckbox.setSelected(true);
            } else {
                userPermissionCheckbox.setSelected(true);
            }                
        }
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
        // Dismissing before super.onDestroy keeps the dialog's window from outliving the activity.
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
        switch (v.getId()) {
        case R.id.administrator_relativeLayout:
            // The two checkbox images act as a radio pair: selecting one row always clears the
            // other.
            administratorPermissionCheckbox.setSelected(true);
            userPermissionCheckbox.setSelected(false);
            break;
        case R.id.user_relativeLayout:
            administratorPermissionCheckbox.setSelected(false);
            userPermissionCheckbox.setSelected(true);
            break;
        case R.id.permission_cancel_button:
            finish();
            break;
        case R.id.permission_confirm_button:
            // The value sent is "admin" only when the administrator checkbox is selected and
            // permissionFlag is "otherpermission"; every other path sends "user".
            if (administratorPermissionCheckbox.isSelected()) {
                if (permissionFlag.equals("otherpermission")) {
                    // Making the dialog non-cancelable before the request means the back key
                    // cannot close it while the call is pending, and the text switches from
                    // loading to wait.
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getString(R.string.proccess_wait));
                    HC_Action.getInstance().userPropertySet(accountName, "Group", "admin", null,this);
                } else {
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getString(R.string.proccess_wait));
                    HC_Action.getInstance().userPropertySet(accountName, "Group", "user", null,this);
                }
            } else {
                mDialog.setCancelable(false);
                mDialog.setMessage(getString(R.string.proccess_wait));
                HC_Action.getInstance().userPropertySet(accountName, "Group", "user", null,this);
            }
            break;
        default:
            break;
        }
    }
    @Override
    public void onPreExecute(int api) {
        // The isShowing check avoids calling show on a dialog that is already visible.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
        
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
          // A responseCode of -1 is treated as a network failure, and the body is not examined.
          if (responseCode == -1) {
              Toast.makeText(getApplicationContext(),getString(R.string.error_network),Toast.LENGTH_SHORT).show();
          }else {
              switch (api){
              case 10:
                      // The body is compared case-insensitively against the listed codes. Each
                      // listed code shows its own toast and leaves the activity open, so the user
                      // can try again. Any other body counts as success.
                      if (responseBody.equalsIgnoreCase("9992")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_error) ,Toast.LENGTH_SHORT).show();
                      }else if (responseBody.equalsIgnoreCase("9993")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_format_not_correct) ,Toast.LENGTH_SHORT).show();
                      }else if (responseBody.equalsIgnoreCase("9994")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist) ,Toast.LENGTH_SHORT).show();
                      }else if (responseBody.equalsIgnoreCase("9995")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_not_exist) ,Toast.LENGTH_SHORT).show();
                      }else if (responseBody.equalsIgnoreCase("9996")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_language_not_exist) ,Toast.LENGTH_SHORT).show();
                      }else  if (responseBody.equalsIgnoreCase("9997")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist) ,Toast.LENGTH_SHORT).show();
                      }else  if (responseBody.equalsIgnoreCase("9998")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error) ,Toast.LENGTH_SHORT).show();
                      }else if (responseBody.equalsIgnoreCase("9999")){
                          Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny) ,Toast.LENGTH_SHORT).show();
                      }else {
                          // The launching intent is reused as result data, with "permission"
                          // overwritten to match what was sent. For example, admin selected with
                          // flag "otherpermission" returns "admin", which the caller reads in its
                          // request-code-6 branch.
                          Intent intent = getIntent();
                          if(administratorPermissionCheckbox.isSelected() && "otherpermission".equals(permissionFlag)){
                              intent.putExtra("permission", "admin");
                          }else{
                              intent.putExtra("permission", "user");
                          }
                          setResult(Activity.RESULT_OK, intent);
                          finish();
                      }
                       break;
              default:
                  break;
              } 
          }    
          // This runs on every path (network error, error code or success), so the progress dialog
          // never stays up after a callback.
          if (mDialog != null && mDialog.isShowing()) {
              mDialog.dismiss();
          }
    }

    @Override
    public void onCancelled(int api) {
        
    }

}
