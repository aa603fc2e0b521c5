/*
 * Hosts the settings screen: SettingFragment in R.id.setting_fragment and a detail page in
 * R.id.fragment. The intent extra "showshare" decides whether the first detail page is the media
 * share folder page or the account page. Outside share mode, mHandler counts completion messages
 * from the fragments and shows the one-time help guide on the second one. The activity also
 * handles the title bar, Back, logout and init confirmation dialogs, and forwards activity results
 * to the detail pane.
 */
package com.lenovo.homecloudpad;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragmentActivity extends FragmentActivity implements HC_Action.AsyCallBackListener,
        View.OnClickListener {
    protected TextView mTitle;
    protected ImageButton mLeftButton;
    protected ImageView mLeftSeparator;
    protected Button mRightButton;
    protected ImageView mRightSeparator;
    private RelativeLayout mGuideLayout;
    /**
     * Counts completion messages outside share mode. The guide check runs only when the count
     * equals exactly 2, so a third message does not run it again.
     */
    private int finishCount = 0;
    // Shows the guide once both fragments have finished loading
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // In share mode messages are ignored entirely, and the fragments there are also given
            // a false flag.
            if (showshare == null || (!showshare.equals("showshare"))) {
                finishCount++;
                if (finishCount == 2) {
                    showGuide();
                }
            }
        }
    };

    String showshare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_list);
        initView();
    }

    

    private void initView() {  
        // Share mode is on only when this extra holds the exact string "showshare"; a missing
        // extra gives null and normal mode.
        showshare = getIntent().getStringExtra("showshare");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        	// Share mode puts the media share folder page in the detail pane and adds the menu
        	// with its flag false.
        	if(showshare != null && showshare.equals("showshare")){
        		SettingHCCMediaShareFolderFragment mediaShareFolderFragment = new SettingHCCMediaShareFolderFragment();
                ft.add(R.id.fragment, mediaShareFolderFragment);
                SettingFragment settingFragment = new SettingFragment();
                settingFragment.setHandler(mHandler, false);
                ft.add(R.id.setting_fragment, settingFragment);
                SettingAccountFragment accountFragment = new SettingAccountFragment();
                accountFragment.setHandler(mHandler, false);
        	}else{
        		
                // Normal mode passes true to both fragments; SettingFragment sends one message
                // after its reply, and the counter waits for two.
                SettingAccountFragment accountFragment = new SettingAccountFragment();
                accountFragment.setHandler(mHandler, true);
                SettingFragment settingFragment = new SettingFragment();
                settingFragment.setHandler(mHandler, true);
                ft.add(R.id.fragment, accountFragment);
                ft.add(R.id.setting_fragment, settingFragment);
        	}
        // Commit is asynchronous, so the fragments attach after initView returns; the views below
        // belong to the activity layout and are already available.
        ft.commit();

        mTitle = (TextView) findViewById(R.id.title);
        mLeftButton = (ImageButton) findViewById(R.id.left_button);
        mLeftSeparator = (ImageView) findViewById(R.id.left_separator);
        mRightButton = (Button) findViewById(R.id.right_button);
        mRightSeparator = (ImageView) findViewById(R.id.right_separator);
        // Only the left button is active in this title bar, and it acts as back.
        mRightButton.setVisibility(View.INVISIBLE);
        mRightSeparator.setVisibility(View.INVISIBLE);
        mLeftButton.setImageResource(R.drawable.back_button_selector);
        mLeftButton.setOnClickListener(this);
        mTitle.setText(getResources().getString(R.string.setting));

        mGuideLayout = (RelativeLayout) findViewById(R.id.guide_setting_help);
        // Tapping the guide overlay hides it.
        mGuideLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.guide_setting_help:
                mGuideLayout.setVisibility(View.GONE);
                break;
            default :
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Makes sure the current user has a settings row. It queries by username and, when none is
     * found, inserts a row of default string values; the cursor is closed at the end.
     */
    public void checkinit() {
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "username=?",
                new String[] {
                    HomeCloudData.getUserName()
                }, null);
        if (c.getCount() == 0) {

            ContentValues values = new ContentValues();
            values.put("username", HomeCloudData.getUserName());
            values.put("transmissionDataInWiFi", "0");
            values.put("automaticBackupLocalAlbum", "0");
            values.put("delLocalPicAfterUpload", "1");
            values.put("BacktoPrivateFloder", "1");
            values.put("backupFileType", "0");
            values.put("syscTime", "0");
            values.put("syscRule", "0");
            cr.insert(HomeCloud.SettingTableData.CONTENT_URI, values);
        }
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {

            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * On confirm, opens LanguageListAcitivity and then dismisses the dialog.
     */
    public void showInitDialog() {
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this, R.string.init_alert,
                R.string.init_info);
        dialog.showDialog(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingFragmentActivity.this, LanguageListAcitivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    /**
     * On confirm, starts the logout request with this activity as listener, so the reply is
     * handled by onComplete.
     */
    public void showLogoutDialog() {

        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this, R.string.quit,
                R.string.quit_confirm);
        dialog.showDialog(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HC_Action.getInstance().userLogout(SettingFragmentActivity.this);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onPreExecute(int api) {

    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        String showMsg = responseBody;
        // A response code of 1 only shows the network-error toast here.
        if (responseCode == 1) {
            Toast.makeText(getApplicationContext(), this.getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (api) {
                case 1:

                    // For api 1, "9998" and "9999" each show an error toast and close the
                    // activity; any other body is parsed as JSON, and a parse error is only
                    // printed.
                    if ("9998".equals(showMsg)) {
                        Toast.makeText(getApplicationContext(),
                                this.getString(R.string.odm_error_action_format_not_correct),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    } else if ("9999".equals(showMsg)) {
                        Toast.makeText(getApplicationContext(),
                                this.getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    } else
                        try {
                            JSONObject object = new JSONObject(responseBody);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    break;
                // A reply for api 46 closes the activity.
                case 46:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled(int api) {

    }

    @Override
    public void onBackPressed() {
        // Pops one back-stack entry if there is one, such as the help or agreement pages opened
        // from the About page; otherwise the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests 1, 2 (Wi-Fi connect) and 18 are passed on to whichever fragment
        // currently fills the detail pane.
        switch (requestCode) {
            case 1:
            case 2:
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.fragment);
                // Requires a fragment in R.id.fragment, because the result is handed to it
                // directly.
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 18:
                FragmentManager fm1 = getSupportFragmentManager();
                Fragment fragment1 = fm1.findFragmentById(R.id.fragment);
                fragment1.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The guide preference is cleared and saved as soon as the guide is shown, so it appears at
     * most once.
     */
    private void showGuide() {
        if (HomeCloudPreferences.isGuideVisible("guide_setting")) {
            mGuideLayout.setVisibility(View.VISIBLE);
            HomeCloudPreferences.setGuideVisible("guide_setting", false);
            HomeCloudPreferences.save();
        }
    }
}
