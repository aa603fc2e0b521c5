/*
 * Changes a password on the server: either the signed-in user's own (extra "passwordFlag" =
 * "password") or another account's ("otherpassword", with the target taken from "accountName").
 * Confirm checks the new password locally and then sends it through HC_Action.userPropertySet.
 * onComplete turns the server codes 9991 to 9999 into messages and treats any other body as
 * success. On success in own mode it stores the new password locally, then it finishes with
 * RESULT_OK. While the new-password field has focus, a popup with password rules is drawn just
 * above it; its height is measured from the wrapped text.
 */
package com.lenovo.homecloudpad;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.BookInfo;
import com.lenovo.homecloudpad.utils.CommonUtil;

import java.lang.ref.WeakReference;

public class SettingAccountModifyPasswordActivity extends ScreenManager implements
        HC_Action.AsyCallBackListener, View.OnFocusChangeListener, TextWatcher {
    private RelativeLayout oldPasswordLayout;
    private RelativeLayout newPasswordLayout;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private ImageView mDeletePassword;

    private Button mConfirmButton;
    private Button mCancelButton;
    
    private TextView mAdminPasswordPrompt;

    private CircleProgressDialog mDialog;
    private HttpAsyncTask mTask;
    /**
     * Captured on each Confirm click and read again by onComplete and saveUserInfo once the server
     * replies.
     */
    String oldPassword = null;
    String newPassword = null;
    String otherAccountName;
    /**
     * Read with equals in initView and onClick, so the launching intent must supply the
     * "passwordFlag" extra.
     */
    String passwordFlag;

    private ToggleButton mShowPassword;
    private PopupWindow mPopupWindow;
    /**
     * Vertical offset for the rules popup, worked out once when the popup is first built and
     * reused on later shows.
     */
    private int yOff = 0;

    /**
     * Holds the activity only through a WeakReference, so a queued message cannot keep a finished
     * activity in memory.
     */
    private Handler mHandler = new ProcessHandler(this);
    private static class ProcessHandler extends Handler{
        private final WeakReference<SettingAccountModifyPasswordActivity> mSelfReference;

        public ProcessHandler(SettingAccountModifyPasswordActivity self){
            mSelfReference = new WeakReference<SettingAccountModifyPasswordActivity>(self);
        }

        @Override
        public synchronized void  handleMessage(Message msg) {
            if (mSelfReference.get() != null) {
                // Message 0 closes the rules popup; any other code is ignored, as are all messages
                // once the activity has been collected.
                switch (msg.what) {
                    case 0: {
                        mSelfReference.get().closePasswordPrompt();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_account_modify_password);
        initView();
    }

    private void initView() {
        oldPasswordLayout = (RelativeLayout) findViewById(R.id.setting_account_old_password_layout);
        newPasswordLayout = (RelativeLayout) findViewById(R.id.setting_account_new_password_layout);
        oldPasswordEdit = (EditText) findViewById(R.id.setting_account_old_password_input);
        newPasswordEdit = (EditText) findViewById(R.id.setting_account_new_password_input);
        mShowPassword = (ToggleButton)findViewById(R.id.show_password);
        mShowPassword.setOnClickListener(this);
        
        mDeletePassword = (ImageView) findViewById(R.id.delete_password);
        mDeletePassword.setOnClickListener(this);
        oldPasswordEdit.addTextChangedListener(mTextWatcher);
        newPasswordEdit.setOnFocusChangeListener(this);
        newPasswordEdit.addTextChangedListener(this);
        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mAdminPasswordPrompt = (TextView) findViewById(R.id.setting_account_old_password_prompt);
        
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        Intent intent = getIntent();
        passwordFlag = intent.getStringExtra("passwordFlag");
        // In other-account mode the old-password row is hidden, because the stored password of the
        // signed-in user is sent instead.
        if (passwordFlag.equals("otherpassword")) {
            oldPasswordLayout.setVisibility(View.GONE);
            otherAccountName = intent.getStringExtra("accountName");
            mAdminPasswordPrompt.setText(getString(R.string.password_prompt));
            oldPasswordEdit.setHint(getString(R.string.setting_account_admin_password_prompt));
        }

        mDialog = CircleProgressDialog.getInstance(this);
    }
    
    /**
     * Shows the clear icon only while the old-password field has text; tapping that icon empties
     * the field through the delete_password case.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            if (s != null && s.length() > 0) {
                mDeletePassword.setVisibility(View.VISIBLE);
            } else {
                mDeletePassword.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.show_password:
        // Combines the text class with the visible or hidden password variation, following the
        // toggle's checked state.
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | (mShowPassword.isChecked() ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_TEXT_VARIATION_PASSWORD)));
        // Puts the cursor back at the end of the text after the input type changes.
        newPasswordEdit.setSelection(newPasswordEdit.getText().toString().length());
        break;
            case R.id.confirm_button:
                oldPassword = oldPasswordEdit.getText().toString();
                newPassword = newPasswordEdit.getText().toString();

                // Shakes an empty old-password row in own mode but does not return; the send
                // branch below also needs a non-empty old password, so nothing is sent.
                if (passwordFlag.equals("password") && oldPassword.equals("")) {
                    oldPasswordEdit.requestFocus();
                    Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
                    oldPasswordLayout.startAnimation(shakeAnim);
                }
                if (newPassword.equals("")) {
                    newPasswordEdit.requestFocus();
                    Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
                    newPasswordLayout.startAnimation(shakeAnim);
                } else {
                    // Length is checked before content: "ab1" (3 characters) gets the too-simple
                    // message, while a 6-character entry that fails CommonUtil.validatePassword
                    // gets the letters-and-numbers message.
                    if (newPassword.length() < 5) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.password_error_too_simple), Toast.LENGTH_SHORT)
                                .show();
                    } else if (!CommonUtil.validatePassword(newPassword)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.password_error_letters_and_numbers_info), Toast.LENGTH_SHORT)
                                .show();
                    } else if (CommonUtil.validatePassword(newPassword)
                            && newPassword.length() >= 5) {

                        if (passwordFlag.equals("otherpassword")) {
                            // The dialog is made non-cancelable before the request starts;
                            // onPreExecute then shows it, so the user cannot dismiss it while the
                            // change is pending.
                            mDialog.setCancelable(false);
                            mDialog.setMessage(getString(R.string.proccess_wait));
                            // The arguments are the account, the property name, the new value and
                            // the credential; here the credential is the signed-in user's stored
                            // password.
                            mTask = HC_Action.getInstance().userPropertySet(otherAccountName,
                                    "password", newPassword, HomeCloudData.getPassword(), this);
                        } else if (passwordFlag.equals("password") && !oldPassword.equals("")) {
                            mDialog.setCancelable(false);
                            mDialog.setMessage(getString(R.string.proccess_wait));
                            // In own mode the credential is the old password the user typed.
                            mTask = HC_Action.getInstance().userPropertySet(
                                    HomeCloudData.getUserName(), "password", newPassword,
                                    oldPassword, this);
                        }
                    }
                }
                break;
            case R.id.delete_password:
                oldPasswordEdit.setText("");
                break;
            case R.id.cancel_button:
                finish();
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

        // Cancels a password request that is still running when the activity is destroyed.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        super.onDestroy();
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
            Toast.makeText(getApplicationContext(), getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (api) {
                case 10:
                    // Each code from 9991 to 9999 maps to its own message, though 9994 and 9997
                    // show the same text; any other body is treated as success.
                    if (responseBody.equalsIgnoreCase("9991")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_cannot_modify_admin_permission),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9992")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_password_error), Toast.LENGTH_SHORT)
                                .show();
                    } else if (responseBody
                            .equalsIgnoreCase("9993")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_password_format_not_correct),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9994")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_group_name_not_exist),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9995")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT)
                                .show();
                    } else if (responseBody.equalsIgnoreCase("9996")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_language_not_exist),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9997")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_group_name_not_exist),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9998")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_Email_format_error),
                                Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9999")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Only a change to the user's own password updates the stored credentials;
                        // another account's password is never saved here.
                        if (!passwordFlag.equals("otherpassword")) {
                            saveUserInfo(); // save to DB
                            HomeCloudData.setPassword(newPassword);
                        }

                        Toast.makeText(getApplicationContext(),
                                getString(R.string.password_modify_success_info),
                                Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();

                        // The caller receives the old-password field's text under "oldPassword"
                        // together with RESULT_OK.
                        intent.putExtra("oldPassword", oldPassword);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    break;
                default:
                    break;
            }
        }

        // Dismissed on every outcome, whether the reply was a network error, a server code or
        // success.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onCancelled(int api) {

    }

    /**
     * Upserts the auto-login row for this device: it queries by deviceUuid, inserts when no row
     * matches and otherwise updates, so there is one row per device.
     */
    private void saveUserInfo() {
        ContentValues values = new ContentValues();
        values.put("deviceUuid",
                ((BeaconApplication) getApplication()).getDeviceId_2());
        values.put("user", HomeCloudData.getUserName());
        values.put("password", newPassword);

        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(HomeCloud.AutoLoginTableData.CONTENT_URI, null,
                "deviceUuid=?", new String[] {
                    ((BeaconApplication) getApplication()).getDeviceId_2()
                }, null);
        // The cursor is used only for its row count and is closed before the insert or update
        // runs.
        if (c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            cr.insert(HomeCloud.AutoLoginTableData.CONTENT_URI, values);
        } else {
            if (c != null) {
                c.close();
            }
            cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values,
                    "deviceUuid=?", new String[] {
                        ((BeaconApplication) getApplication()).getDeviceId_2()
                    });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Focus on the new-password field opens the rules popup unless the activity is finishing;
     * losing focus dismisses the popup.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && !isFinishing()) {
            showPasswordPrompt();
        } else {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }

    public void closePasswordPrompt() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Builds the popup once, lazily, and on later calls only shows it again with the stored size
     * and yOff.
     */
    private void showPasswordPrompt() {
        final int editHeight;

        editHeight = getResources().getDimensionPixelOffset(R.dimen.common_single_edit_height);

        if (mPopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.password_prompt, null);
            TextView textView = (TextView) view.findViewById(R.id.password_prompt_text);

            // Popup width is the small divider width minus margin50 on both sides, minus 4 pixels
            // more.
            int dropDownWindowWidth = getResources().getDimensionPixelOffset(
                    R.dimen.setting_dialog_divider_small_width)
                    - getResources().getDimensionPixelOffset(R.dimen.common_content_margin50) * 2 - 4;

            // Text is wrapped to the popup width minus padding on both sides and minus the close
            // button's width, using the prompt TextView's own paint.
            BookInfo book = new BookInfo(textView.getPaint(), dropDownWindowWidth
                    - getResources().getDimensionPixelOffset(R.dimen.common_text_padding) * 2
                    - getResources().getDimensionPixelOffset(R.dimen.password_prompt_close_width),
                    300);

            book.setLineHeight(textView.getLineHeight());
            book.setCssContent(".blockleft{ display:block }" +
                    ".blockcenter{ display:block;text-align:center }" +
                    ".inlineimg{ display:inline }" +
                    ".floatright{ float:right }" +
                    ".floatleft{ float:left }");
            book.buildInfo(getString(R.string.password_prompt_info));
            // Only the first laid-out page is shown, so the line count used below must describe
            // that page.
            textView.setText(book.getPage(1).getContent());

            ImageButton closeButton = (ImageButton) view.findViewById(R.id.password_prompt_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }
            });

            // Height is the line height times the wrapped line count, plus the padding at the top
            // and bottom. For example, 30 px lines × 3 lines + 10 + 10 gives 110 px.
            int height = textView.getLineHeight() * book.getLineCount()
                    + getResources().getDimensionPixelOffset(R.dimen.password_prompt_padding)
                    + getResources().getDimensionPixelOffset(R.dimen.password_prompt_padding);

            // showAsDropDown puts the popup below the anchor, so a negative offset lifts it above
            // the field. With an edit height of 60, a popup height of 110 and a margin of 20, yOff
            // is −(60 + 110 − 20) = −150.
            yOff = -(editHeight + height - getResources().getDimensionPixelOffset(
                    R.dimen.common_content_margin));
            // The popup is not focusable, so the new-password field keeps focus and typing still
            // reaches it.
            mPopupWindow = new PopupWindow(view, dropDownWindowWidth, height, false);
        }

        // Checked again because showing a window from a finishing activity would fail.
        if (!isFinishing()) {
            mPopupWindow.showAsDropDown(newPasswordLayout, 0, yOff);
            mPopupWindow.update();
        }
    }
    
}
