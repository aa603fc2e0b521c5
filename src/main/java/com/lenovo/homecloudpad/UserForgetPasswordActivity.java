/*
 * Lets the user ask for a password reset by entering an account name and an email address, then
 * sends both through HC_Action.userForgetPassword. The account field starts with the launching
 * intent's "account" extra, and it can also be filled from a popup list of usernames stored for
 * this device. An empty field makes its row shake, and nothing is sent. mAsyCallBackListener shows
 * a progress dialog when the request starts; when it completes, the listener dismisses the dialog
 * and maps the response body to a toast, closing the screen on success. mDialog is shared by that
 * listener and onDestroy, which dismisses it if it is still showing.
 */
package com.lenovo.homecloudpad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.view.EmailView;

import java.util.ArrayList;

public class UserForgetPasswordActivity extends ScreenManager {

    private static final String TAG = "LoginLocalActivity";
    private PopupWindow mAccountWindow;
    private EditText mAccountView;
    private EmailView mEmailView;
    private RelativeLayout mAccountLayout;
    private RelativeLayout mEmailLayout;
    private ImageView mDropDown;
    private Button mCancelButton;
    private Button mSendButton;
    private ListView mListView;
    private CircleProgressDialog mDialog;
    private TextView mEmailPromp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_forget_password);
        initView();

    }

    private void initView() {
        mAccountLayout = (RelativeLayout) findViewById(R.id.account_layout);
        mEmailLayout = (RelativeLayout) findViewById(R.id.email_layout);
        mDropDown = (ImageView) findViewById(R.id.drop_down_icon);
        mAccountView = (EditText) findViewById(R.id.local_account);
        mEmailView = (EmailView) findViewById(R.id.email_input);
        mEmailPromp = (TextView) findViewById(R.id.email_prompt);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mSendButton = (Button) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);
        mDropDown.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAccountView.setText(getIntent().getStringExtra("account"));
        mAccountView.setSelection(mAccountView.getText().toString().length());

        // The width of the email label text plus the text padding on both sides, for example 60 +
        // 2·8 = 76 px; the adapter receives this plus one more padding (84 px).
        int promptWidth =(int) (mEmailPromp.getPaint().measureText(getString(R.string.email))
                + getResources().getDimensionPixelSize(R.dimen.common_text_padding) * 2);
        AutoTextViewAdapter adapter = new AutoTextViewAdapter(this, promptWidth
                + getResources().getDimensionPixelSize(R.dimen.common_text_padding));
        mEmailView.setAdapter(adapter);
        // The popup spans the dialog width minus the content margin on each side, for example 600
        // − 2·40 = 520 px; the account popup in showAccountList uses the same formula.
        int dropDownWindowWidth = getResources().getDimensionPixelOffset(R.dimen.user_forget_password_dialog_width)
                - 2 * getResources().getDimensionPixelSize(R.dimen.common_content_margin40);
        // A negative offset moves the suggestion popup left by the label width plus 3 px, so its
        // left edge sits under the label rather than under the input.
        mEmailView.setDropDownHorizontalOffset(-1 * (promptWidth + 3));
        mEmailView.setDropDownBackgroundResource(R.drawable.popup_bg_gray_dark);
        mEmailView.setDropDownWidth(dropDownWindowWidth);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.drop_down_icon:
            showAccountList();

            break;
        case R.id.cancel_button:
            this.finish();

            break;
        case R.id.send_button:
            // The account is checked before the email, so only the first empty field shakes and
            // takes focus. A field holding only spaces counts as filled.
            if (mAccountView.getText().toString().equals("")) {
                mAccountView.requestFocus();
                Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
                mAccountLayout.startAnimation(shakeAnim);
                
            }else if (mEmailView.getText().toString().equals("")) {
                mEmailView.requestFocus();
                Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
                mEmailLayout.startAnimation(shakeAnim);
                
            } else {
                // The request runs asynchronously, and its progress and result arrive through
                // mAsyCallBackListener.
                HC_Action.getInstance(). userForgetPassword(mAccountView.getText().toString(),mEmailView.getText().toString(),mAsyCallBackListener);
            }
            
            break;
        }

    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that is still open when the activity goes away mid-request,
        // so its window does not outlive the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns the username column of every settings row whose deviceUuid equals the application's
     * device id, in cursor order and keeping duplicates; the list is empty when the query returns
     * null or no rows.
     */
    private ArrayList<String> getAccountList() {
        ArrayList<String> accounts = new ArrayList<String>();
        ContentResolver cr = this.getContentResolver();

        Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "deviceUuid=?",
                new String[] { ((BeaconApplication) getApplication()).getDeviceId_2() }, null);

        if (c != null && c.getCount() > 0) {

            while (c.moveToNext()) {

                accounts.add(c.getString(c.getColumnIndex("username")));

            }
        }
        // The cursor is closed whether or not it had rows.
        if (c != null) {
            c.close();
        }
        return accounts;

    }
    
    /**
     * The popup and its adapter are built only on the first call, so the account list is read
     * once; later calls reshow the same window with the same names.
     */
    public void showAccountList() {
        if (mAccountWindow == null) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.local_account_popup, null);
            mListView = (ListView) view.findViewById(R.id.account_list);
            mListView.setItemsCanFocus(false);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // The account label width plus padding on both sides becomes each row's left padding,
            // so the names line up past the label.
            TextView promp = (TextView) findViewById(R.id.local_account_prompt);
            int promptWidth = (int) (promp.getPaint().measureText(getString(R.string.account_prompt))
                    + getResources().getDimensionPixelSize(R.dimen.common_text_padding) * 2);
            int dropDownWindowWidth = getResources().getDimensionPixelOffset(R.dimen.user_forget_password_dialog_width)
                    - 2 * getResources().getDimensionPixelSize(R.dimen.common_content_margin40);
            mListView.setAdapter(new AccountSelectAdapter(this, getAccountList(), promptWidth));
            // Passing true makes the window focusable, so it takes input while shown.
            mAccountWindow = new PopupWindow(view, dropDownWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The row's tag holds the account string set by AccountSelectAdapter.getView,
                    // so the name comes from the view rather than from the position.
                    mAccountView.setText((String) view.getTag());
                    mAccountView.setSelection(mAccountView.getText().length());
                    if (mAccountWindow != null && mAccountWindow.isShowing()) {
                        mAccountWindow.dismiss();
                    }
                }
            });
        }
        // The background is set on every call, before the window is shown below mAccountLayout.
        mAccountWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg_gray_dark));

        mAccountWindow.showAsDropDown(mAccountLayout);
        mAccountWindow.update();
        mAccountWindow.setFocusable(true);

    }
    
    private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

        @Override
        public void onPreExecute(int api) {

            // Guards against a second dialog when one is already showing, for example after
            // repeated taps on send.
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = CircleProgressDialog.show(UserForgetPasswordActivity.this,
                        getString(R.string.proccess_wait));
            }

        }

        @Override
        public void onComplete(int api, int responseCode, String responseBody) {
            NLog.e(TAG, "onComplete: api = " + api + "; responseCode = " + responseCode +
                    "; responseBody = " + responseBody);
            // Any non-zero responseCode or a null body is treated as a network error for every
            // api, before the api is even looked at.
            if (responseCode != 0 || responseBody == null) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
               
                Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                return;
            }
         

            // Only api 47 is acted on here.
            switch(api){
            case 47:
                // The body is compared with fixed codes, each mapped to its own string resource;
                // any other body falls back to the network error text. Success shows the toast
                // with the application context, then closes the screen.
                if("0000".equals(responseBody)){
                    Toast.makeText(getApplicationContext(), getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    UserForgetPasswordActivity.this.finish();
                    
                } else if("9997".equals(responseBody)){
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
                }else if("9998".equals(responseBody)){
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.odm_error_action_user_not_active), Toast.LENGTH_SHORT).show();
                }else if("9999".equals(responseBody)){
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.odm_error_Email_format_error), Toast.LENGTH_SHORT).show();
                    
                }else {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                }

                break;

            }

        }
        @Override
        public void onCancelled(int api) {

        }

    };
    
    /**
     * Supplies the rows of the account popup: each row shows one username, indented by mPadding,
     * and carries that username as its tag.
     */
    public class AccountSelectAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<String> mDataList;
        private int mPadding;

        public AccountSelectAdapter(Context context, ArrayList<String> list, int padding) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDataList = list;
            mPadding = padding;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row gets new text and a new tag on every bind, so it never keeps the
            // previous account.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.account);
            name.setPadding(mPadding, 0, 0, 0);
            Object obj = getItem(position);
            name.setText((String)obj);
            convertView.setTag(obj);
            return convertView;
        }

    }

}
