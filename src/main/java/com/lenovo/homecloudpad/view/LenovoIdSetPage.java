/*
 * A form for binding an existing account, with an account field that offers dropdown suggestions
 * and a password field. Pressing the register button validates the input: empty fields shake, and
 * an account that is neither an email address nor a phone number shows a toast. Valid input goes
 * to HC_Action.lenovoSet with this page as the callback. onPreExecute shows a progress dialog, and
 * onComplete dismisses it and turns the response body code for api 3 into a toast, a dialog, or,
 * on "0000", a report to PageProccesFinish. The "register new id" text asks the container to flip
 * back to the register page.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.AutoTextViewAdapter;
import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.CommonUtil;

public class LenovoIdSetPage extends Page implements View.OnClickListener, HC_Action.AsyCallBackListener {
    private RelativeLayout mLenovoIdLayout;

    private RelativeLayout mPasswordLayout;

    private TextView mRegisterNewId;

    private TextView mLenovoIdPromp;

    private Button mRegisterButton;

    private EmailView mLenovoIdView;

    private EditText mPasswordView;

    private ImageView mDeletePassword;

    /**
     * Holds the account last read from the field or given through setEmail; this value is passed
     * to onPageProccesFinish on success.
     */
    private String lenovoIdInfo;

    private String password;

    private AutoTextViewAdapter mAdapter;

    private CircleProgressDialog mDialog;

    private PageProccesFinish mPageProccesFinish;

    private LenovoIdPage.FlipListener mFlipListener;

    public LenovoIdSetPage(Context context, PageProccesFinish pageProccesFinish,
            LenovoIdPage.FlipListener flipListener) {
        super(context);
        mPageProccesFinish = pageProccesFinish;
        mFlipListener = flipListener;
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        LayoutInflater.from(getContext()).inflate(R.layout.lenovo_id_set_page, this);
        mLenovoIdLayout = (RelativeLayout)findViewById(R.id.lenovo_id_layout);
        mPasswordLayout = (RelativeLayout)findViewById(R.id.lenovo_password_layout);
        mLenovoIdView = (EmailView)findViewById(R.id.lenovo_id_input);
        mPasswordView = (EditText)findViewById(R.id.lenovo_password_input);
        mRegisterButton = (Button)findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(this);
        mDeletePassword = (ImageView)findViewById(R.id.delete_password);
        mDeletePassword.setOnClickListener(this);
        mPasswordView.addTextChangedListener(mTextWatcher);

        mRegisterNewId = (TextView)findViewById(R.id.register_new_id_login);
        mRegisterNewId.setOnClickListener(this);

        mLenovoIdPromp = (TextView)findViewById(R.id.lenovo_id_prompt);
        Resources res = getContext().getResources();
        // The prompt label is sized to the password prompt string, not its own text: padding plus
        // measured text width plus 4 px, truncated. For example, a padding of 10 and a text width
        // of 60.5 give (int)74.5 = 74.
        float textWidth = mLenovoIdPromp.getPaint().measureText(
                getContext().getString(R.string.password_prompt));
        int promptWidth = (int)(res.getDimensionPixelSize(R.dimen.common_text_padding)
                + textWidth + 4);
        mLenovoIdPromp.getLayoutParams().width = promptWidth;

        // One third of the screen width, the same width LenovoIdPage gives this whole page.
        final int dropDownWindowWidth = ((BeaconApplication)getContext().getApplicationContext())
                .getScreenWidth() / 3;
        final int spaceWidth = res.getDimensionPixelSize(R.dimen.common_text_padding) * 2;
        // The adapter is given the label width plus two paddings.
        mAdapter = new AutoTextViewAdapter(getContext(), promptWidth + spaceWidth);
        mLenovoIdView.setAdapter(mAdapter);
        // A negative horizontal offset moves the dropdown left by the label width plus one
        // padding, so the dropdown does not start at the input's own left edge.
        mLenovoIdView.setDropDownHorizontalOffset(-promptWidth
                - res.getDimensionPixelSize(R.dimen.common_text_padding));
        mLenovoIdView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
        mLenovoIdView.setDropDownWidth(dropDownWindowWidth);

        // The register button is made as wide as the suggestion dropdown.
        mRegisterButton.getLayoutParams().width = dropDownWindowWidth;
    }

    /**
     * A null email is ignored and leaves the field unchanged; otherwise the caret is placed after
     * the last character.
     */
    public void setEmail(String email) {
        if (null != email) {
            lenovoIdInfo = email;
            mLenovoIdView.setText(lenovoIdInfo);
            mLenovoIdView.setSelection(lenovoIdInfo.length());
        }
    }

    /**
     * Returns the "register new id" text view, not the register button.
     */
    public TextView getButton() {
        return mRegisterNewId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_button:
                // An empty account shakes its row but does not break, so an empty password is
                // still checked and shaken too. With account "" and password "x", only the account
                // row shakes, the non-empty check below is skipped, and no request is sent.
                lenovoIdInfo = mLenovoIdView.getText().toString();
                password = mPasswordView.getText().toString();
                if (lenovoIdInfo.equals("")) {
                    mLenovoIdView.requestFocus();
                    Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake_x);
                    mLenovoIdLayout.startAnimation(shakeAnim);
                }
                // An empty password always ends handling here, whatever the account holds.
                if (password.equals("")) {
                    mPasswordView.requestFocus();
                    Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake_x);
                    mPasswordLayout.startAnimation(shakeAnim);
                    break;
                }

                if (!lenovoIdInfo.equals("")) {
                    // The account is accepted if it passes either the email check or the
                    // phone-number check.
                    if (!CommonUtil.checkEmail(lenovoIdInfo)
                            && !CommonUtil.checkPhoneNumber(lenovoIdInfo)) {
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.odm_error_invalid_account, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // The false flag is passed as-is, and passing this routes progress and the
                        // result back to onPreExecute and onComplete.
                        HC_Action.getInstance().lenovoSet(lenovoIdInfo, password, false, this);
                    }
                }
                break;
            case R.id.delete_password:
                mPasswordView.setText("");
                break;
            case R.id.register_new_id_login:
                if (null != mFlipListener) {
                    // A position of -1 makes the container show the register page after rotating 0
                    // to -90 degrees.
                    mFlipListener.flip(-1, 0, -90.0f);
                }
                break;
            default:
                break;
        }

    }

    public void onResume() {
        mLenovoIdView.setFocusable(true);// 可以获得焦点
        mLenovoIdView.setFocusableInTouchMode(true);// 设置触屏模式下可以获取焦点
        mLenovoIdView.requestFocus();
    }

    public void onStop() {
        // The keyboard is hidden before the base class stops, while the fields still report focus.
        hideSoftKeyboard();
        super.onStop();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // The clear icon is shown for any non-empty password and hidden when the field is
            // empty, including right after delete_password clears it.
            if (null != str && str.length() > 0) {
                mDeletePassword.setVisibility(VISIBLE);
            } else {
                mDeletePassword.setVisibility(GONE);
            }
        }
    };

    @Override
    public void onPreExecute(int api) {
        // A new dialog is created only if none is showing, so repeated pre-execute calls do not
        // stack dialogs.
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = CircleProgressDialog.show(getContext(),
                    getContext().getText(R.string.proccess_wait));
        }
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        // The dialog is dismissed first, so it closes on every outcome, including network errors.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (responseCode == -1) {
            // 网络错误，返回码为-1
            Toast.makeText(getContext().getApplicationContext(), R.string.error_network,
                    Toast.LENGTH_SHORT).show();

        } else {
            String showMsg = responseBody;
            switch (api) {
                // Only api 3 is handled. Its response body is compared as a string code, and codes
                // not listed here produce no feedback.
                case 3:
                    // On success, the keyboard is hidden before the finish callback receives the
                    // account that was submitted.
                    if ("0000".equals(showMsg)) {
                        hideSoftKeyboard();
                        if (null != mPageProccesFinish) {
                            mPageProccesFinish.onPageProccesFinish(lenovoIdInfo);
                        }
                    } else if ("9995".equals(showMsg)) {
                        // Code "9995" is shown as the raw code text rather than a string resource.
                        Toast.makeText(getContext().getApplicationContext(), "9995",
                                Toast.LENGTH_SHORT).show();
                    } else if ("9996".equals(showMsg)) {
                        NotifyDialog dialog = new NotifyDialog(getContext(), R.string.init_alert,
                                R.string.lenovo_id_bind_network_error, R.string.i_see);
                        dialog.showDialog();
                    } else if ("9997".equals(showMsg)) {
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.odm_error_lenovoid_not_exist, Toast.LENGTH_SHORT).show();
                    } else if ("9998".equals(showMsg)) {
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.odm_error_password_error, Toast.LENGTH_SHORT).show();
                    } else if ("9999".equals(showMsg)) {
                        Toast.makeText(getContext().getApplicationContext(),
                                R.string.odm_error_access_deny, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled(int api) {

    }

    /**
     * Flag 0 hides the keyboard for the account field or the password field in any case.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Each field's window token is used only while that field has focus; if neither field is
        // focused, nothing is hidden.
        if (mLenovoIdView.isFocused()) {
            inputManager.hideSoftInputFromWindow(mLenovoIdView.getWindowToken(), 0);
        }
        if (mPasswordView.isFocused()) {
            inputManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
    }
}
