/*
 * Builds an account form where the user sets a new password and, optionally, an email address,
 * then sends them to the server through HC_Action. Pressing the confirm button validates the
 * input, sends a "Password" property request and, when an email was typed, chains an "Email"
 * request after it succeeds. mRequestCount tracks how many requests are still open, and the
 * progress dialog closes when it reaches zero. After each successful request the password is
 * written to HomeCloudData and to the auto-login table. Focus changes on the password field open
 * or close a popup hint that sits above the field.
 */
package com.lenovo.homecloudpad.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.homecloudpad.AutoTextViewAdapter;
import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.BookInfo;
import com.lenovo.homecloudpad.utils.CommonUtil;

import java.lang.ref.WeakReference;

public class AccountSettingPage extends Page implements View.OnClickListener, HC_Action.AsyCallBackListener, View.OnFocusChangeListener, TextWatcher {

    private RelativeLayout mEmailLayout;

    private RelativeLayout mPasswordLayout;

    private EmailView mEmailView;

    private EditText mPasswordView;

    private ToggleButton mShowPassword;

    private Button mConfirmButton;

    private TextView mAccount;

    private CircleProgressDialog mDialog;

    private AutoTextViewAdapter mAdapter;

    /**
     * Number of property requests still pending: 1 for password only, 2 for password plus email;
     * decremented on every completion, failure or cancel.
     */
    private int mRequestCount;

    private PopupWindow mPopupWindow;

    private PageProccesFinish mPageProccesFinish;

    /**
     * Shared width for the email drop-down and the password hint popup, equal to the form column
     * width set in initView.
     */
    private int mDropDownWindowWidth;

    /**
     * Vertical offset for the hint popup, computed once when the popup is built and reused on
     * every later show.
     */
    private int yOff = 0;

    /**
     * True until the password field's first focus event after creation or onResume, so the focus
     * it gets on entry does not pop up the hint.
     */
    private boolean mFirst = true;

    /**
     * Password taken from the field at confirm time; written to HomeCloudData only after the
     * server answers "0000".
     */
    private String mNewPassword;

    /**
     * Handler that only holds the page weakly, so pending messages do not keep a detached page
     * alive.
     */
    private Handler mHandler = new ProcessHandler(this);

    private static class ProcessHandler extends Handler {
        private final WeakReference<AccountSettingPage> mSelfReference;

        public ProcessHandler(AccountSettingPage selfActivity) {
            mSelfReference = new WeakReference<AccountSettingPage>(selfActivity);
        }

        /**
         * Message 0 closes the password hint; any other message is ignored, and so is every
         * message once the page has been collected.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            AccountSettingPage self = mSelfReference.get();
            if (self != null) {
                switch (msg.what) {
                    case 0:
                        self.closePasswordPrompt();
                        break;
                    default:
                        break;

                }

            }

        }
    };

    public AccountSettingPage(Context context, PageProccesFinish pageProccesFinish) {
        super(context);

        mPageProccesFinish = pageProccesFinish;
        initView();
    }

    /**
     * Inflates the layout, wires listeners, sizes the three form rows to one third of the screen,
     * and sets up the email autocomplete drop-down.
     */
    @Override
    protected void initView() {
        super.initView();

        LayoutInflater.from(getContext()).inflate(R.layout.account_setting_page, this);

        mAccount = (TextView) findViewById(R.id.account);
        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(this);

        mEmailLayout = (RelativeLayout) findViewById(R.id.account_email_layout);
        mPasswordLayout = (RelativeLayout) findViewById(R.id.account_password_layout);
        mEmailView = (EmailView) findViewById(R.id.account_email_input);
        mPasswordView = (EditText) findViewById(R.id.account_password_input);
        mShowPassword = (ToggleButton) findViewById(R.id.show_password);
        mShowPassword.setOnClickListener(this);
        // performClick flips the toggle and runs onClick, so the password field gets an input type
        // that matches the toggle before the user touches it.
        mShowPassword.performClick();
        mPasswordView.setOnFocusChangeListener(this);

        // For example, a 1200 px screen gives 400 px for the email row, the password row and the
        // confirm button.
        int areaWidth = ((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() / 3;
        mEmailLayout.getLayoutParams().width = areaWidth;
        mPasswordLayout.getLayoutParams().width = areaWidth;
        mConfirmButton.getLayoutParams().width = areaWidth;
        Resources res = getContext().getResources();
        mAccount.setText(res.getString(R.string.account, HomeCloudData.getUserName()));

        // Prefills the field with "admin" and moves the cursor to its end.
        mPasswordView.setText("admin");
        mPasswordView.setSelection("admin".length());

        TextView promp = (TextView) findViewById(R.id.account_email_prompt);
        // Width of the email label plus padding on both sides; with a 60 px label and 8 px padding
        // this is 76.
        int promptWidth = (int) (promp.getPaint().measureText(getContext().getString(R.string.email)) + res.getDimensionPixelSize(R.dimen.common_text_padding)
                * 2);
        mDropDownWindowWidth = areaWidth;
        // The adapter gets the label width plus one more padding (84 in the example), and the
        // drop-down is shifted left by promptWidth + 2 (78 px) from the input's edge.
        mAdapter = new AutoTextViewAdapter(getContext(), res.getDimensionPixelSize(R.dimen.common_text_padding) + promptWidth);
        mEmailView.setAdapter(mAdapter);
        mEmailView.setDropDownHorizontalOffset(-promptWidth - 2);
        mEmailView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
        mEmailView.setDropDownWidth(mDropDownWindowWidth);

        mEmailView.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_password:
                // The variation bits are ORed together: checked gives 0x1|0x80|0x90 = 0x91, the
                // visible-password variation; unchecked gives 0x81, a masked password.
                int state = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                state |= mShowPassword.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                mPasswordView.setInputType(state);
                // Puts the cursor back at the end after the input type changes.
                mPasswordView.setSelection(mPasswordView.getText().toString().length());
                break;
            case R.id.confirm_button:
                String password = mPasswordView.getText().toString();
                String email = mEmailView.getText().toString().trim();
                // Checks run in this order, and the first one that fails stops the submit: empty
                // password shakes the row; too short or failing the letters-and-numbers check
                // shows a toast; a non-empty email that fails the format check shows a toast.
                if (password.equals("")) {
                    Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake_x);
                    mPasswordLayout.startAnimation(shakeAnim);
                }
                if (password.equals("")) {
                    return;
                }

                if (password.length() < Constant.ACCOUNT_PASSWORD_MIN_LENGTH) {
                    Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.password_error_too_simple), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!CommonUtil.validatePassword(password)) {
                    Toast.makeText(getContext().getApplicationContext(), R.string.password_error_letters_and_numbers_info, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!email.equals("") && !CommonUtil.checkEmail(email)) {
                    Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_Email_format_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sets the request count before sending, because onComplete uses it to decide
                // whether to chain the email request.
                mRequestCount = email.equals("") ? 1 : 2;
                mNewPassword = password;
                // Sends the new password; the stored current password from HomeCloudData goes as
                // the last string argument.
                HC_Action.getInstance().userPropertySet(HomeCloudData.getUserName(), "Password", mPasswordView.getText().toString(),
                        HomeCloudData.getPassword(), this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        mFirst = true;
    }

    @Override
    public void onStop() {
        // Closes the popup and the keyboard before the page stops, so neither stays on screen.
        closePasswordPrompt();
        hideSoftKeyboard();
        super.onStop();
    }

    /**
     * Only the view that has focus asks for its window's keyboard to be hidden.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mPasswordView.isFocused()) {
            imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
        if (mEmailView.isFocused()) {
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
        }
    }

    @Override
    public void onPreExecute(int api) {
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = CircleProgressDialog.show(getContext(), getContext().getText(R.string.proccess_wait));
        }
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        // A non-zero response code is treated as a network error: one request is counted off, the
        // dialog is closed and a toast is shown, with no retry.
        if (responseCode != 0) {
            mRequestCount--;
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else {

            // Api 10 is the property-set call; both the password and the email requests come back
            // here.
            switch (api) {
                // user property set
                case 10:
                    // With an email, the first success takes the count from 2 to 1 and the dialog
                    // stays up; the email reply takes it to 0, which closes the dialog.
                    mRequestCount--;
                    if (mRequestCount == 0) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                    // "0000" is success; every later branch compares the body to one other code
                    // and shows that code's toast.
                    if ("0000".equals(responseBody)) {
                        HomeCloudData.setPassword(mNewPassword);
                        // A count of 1 here means the password step just finished and an email is
                        // still to be sent; a count of 0 means the last request has finished, so
                        // the finish callback gets the email text.
                        if (mRequestCount == 1) {
                            HC_Action.getInstance().userPropertySet(HomeCloudData.getUserName(), "Email", mEmailView.getText().toString(),
                                    HomeCloudData.getPassword(), this);
                        } else {
                            if (mPageProccesFinish != null) {
                                mPageProccesFinish.onPageProccesFinish(mEmailView.getText().toString());
                            }
                        }
                        // With no email entered, the init step is marked done for "admin" right
                        // after the password succeeds.
                        if ("".equals(mEmailView.getText().toString().trim())) {
                            HC_Action.getInstance().initStepFinishedSet("admin", null);
                        }

                        // Writes the login row off the UI thread, because it runs a content
                        // resolver query and an insert or update.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveUserInfo();
                            }
                        }).start();

                    } else if (responseBody.equalsIgnoreCase("9991")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_cannot_modify_admin_permission, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9992")) {
                        // For this code the count is forced to 0 and the finish callback runs, as
                        // it does after success.
                        mRequestCount = 0;
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.initialize_account_password_modified, Toast.LENGTH_SHORT).show();
                        if (mPageProccesFinish != null) {
                            mPageProccesFinish.onPageProccesFinish(mEmailView.getText().toString());
                        }
                    } else if (responseBody.equalsIgnoreCase("9993")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_password_format_not_correct, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9994")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_group_name_not_exist, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9995")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_user_not_exist, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9996")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_language_not_exist, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9997")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_group_name_not_exist, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9998")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_Email_format_error, Toast.LENGTH_SHORT).show();
                    } else if (responseBody.equalsIgnoreCase("9999")) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_access_deny, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled(int api) {
        mRequestCount--;
    }

    /**
     * Keeps one auto-login row per device id holding user "admin" and the current password: it
     * queries by deviceUuid, inserts when no row matches and updates the matching rows otherwise.
     */
    private void saveUserInfo() {
        ContentValues values = new ContentValues();

        values.put("deviceUuid", ((BeaconApplication) getContext().getApplicationContext()).getDeviceId_2());
        values.put("user", "admin");
        values.put("password", HomeCloudData.getPassword());

        ContentResolver cr = getContext().getContentResolver();

        Cursor c = cr.query(HomeCloud.AutoLoginTableData.CONTENT_URI, null, "deviceUuid=?",
                new String[] { ((BeaconApplication) getContext().getApplicationContext()).getDeviceId_2() }, null);
        // The cursor is closed in both branches before the insert or update runs.
        if (c.getCount() == 0) {

            if (c != null) {
                c.close();
            }
            cr.insert(HomeCloud.AutoLoginTableData.CONTENT_URI, values);
        } else {
            if (c != null) {
                c.close();
            }
            cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values, "deviceUuid=?",
                    new String[] { ((BeaconApplication) getContext().getApplicationContext()).getDeviceId_2() });
        }
    }

    /**
     * Safe to call at any time; it does nothing when the popup was never built or is already
     * hidden.
     */
    public void closePasswordPrompt() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The popup is built lazily on the first call, then later calls show the same popup at the
     * same offset.
     */
    private void showPasswordPrompt() {
        int editHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.common_single_edit_height);
        if (mPopupWindow == null) {
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.password_prompt, null);

            TextView textView = ((TextView) view.findViewById(R.id.password_prompt_text));

            // Text layout width is the popup width minus padding on both sides and the close
            // button width; only the first laid-out page is shown.
            BookInfo book = new BookInfo(textView.getPaint(), mDropDownWindowWidth - getContext().getResources().getDimensionPixelOffset(R.dimen.common_text_padding)
                    * 2 - getContext().getResources().getDimensionPixelOffset(R.dimen.password_prompt_close_width), 300);
            book.setLineHeight(textView.getLineHeight());
            book.setCssContent(".blockleft{ display:block }.blockcenter{ display:block;text-align:center }.inlineimg{ display:inline }"
                    + ".floatright{ float:right }.floatleft{ float:left }");
            book.buildInfo(getContext().getString(R.string.password_prompt_info));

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

            // Height is the line height times the line count, plus extra spacing between lines,
            // plus top margin and padding; for 3 lines of 30 px, 4 px spacing, 10 px margin and 12
            // px padding this is 90+8+10+12 = 120.
            int height = (int) (textView.getLineHeight() * book.getLineCount() + textView.getLineSpacingExtra() * (book.getLineCount() - 1)
                    + getContext().getResources().getDimensionPixelOffset(R.dimen.password_prompt_marginT) + getContext().getResources().getDimensionPixelOffset(
                    R.dimen.password_prompt_padding));
            // showAsDropDown would place the popup below mPasswordLayout; shifting it up by the
            // edit height plus its own height puts it above the field, for example -(48+120) =
            // -168.
            yOff = -(editHeight + height);
            // The popup is created without focus, so typing in the password field continues while
            // it is shown.
            mPopupWindow = new PopupWindow(view, mDropDownWindowWidth, height, false);
        }
        mPopupWindow.showAsDropDown(mPasswordLayout, 0, yOff);
        mPopupWindow.update();
    }

    /**
     * The hint opens when the password field gains focus after its first focus event; losing focus
     * closes it. Errors while showing it are caught and printed, so focus handling goes on.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.account_password_input:
                if (hasFocus && !mFirst) {
                    try {
                        showPasswordPrompt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }

                // Cleared after the first focus event of any kind, so only that first event is
                // skipped.
                if (mFirst) {
                    mFirst = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The three TextWatcher callbacks are registered on the email view but are empty, so editing
     * the email triggers nothing in this class.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
