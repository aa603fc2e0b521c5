/*
 * Splash screen that waits four seconds, then either sends the user through the agreement flow or
 * records the screen size and moves on to FindDeviceActivity. Everything routes through message 0
 * on mHandler: onCreate posts it delayed, the agreement confirm button posts it again at once, and
 * back or destroy removes it. The agreement path starts DescriptionTabActivity with request 24,
 * and only a RESULT_OK return reveals the agreement layout.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;

public class StartActivity extends ScreenManager {

    private LinearLayout mAgreementLayout;
    private ImageView mImageView;
    /**
     * Milliseconds before message 0 is handled.
     */
    private final int sendMessageDelay = 4000;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Checked each time the message arrives, so after confirm clears and saves the
                // flag the same message decides again.
                if (HomeCloudPreferences.isUserAgreementVisible()) {
                    Intent intent = new Intent();
                    intent.setClass(StartActivity.this,
                            DescriptionTabActivity.class);
                    startActivityForResult(intent, 24);
                } else {
                    // Screen size is stored both in static HomeCloudData fields and on the
                    // application object before the next screen starts.
                    HomeCloudData.screenWidth = getWindowManager()
                            .getDefaultDisplay().getWidth();
                    ((BeaconApplication) getApplication())
                            .setScreenWidth(HomeCloudData.screenWidth);
                    HomeCloudData.screenHeight = getWindowManager()
                            .getDefaultDisplay().getHeight();
                    ((BeaconApplication) getApplication())
                            .setScreenHeight(HomeCloudData.screenHeight);
                    Intent intent = new Intent(StartActivity.this,
                            FindDeviceActivity.class);
                    startActivity(intent);
                    // Finishing here keeps the splash out of the back stack once the next screen
                    // is up.
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mImageView = (ImageView) findViewById(R.id.bg_image);
        // An int extra "crush" equal to 1 shows an exception toast; without the extra the default
        // -1 shows nothing.
        if (getIntent().getIntExtra("crush", -1) == 1) {
            Toast.makeText(this, getResources().getString(R.string.exception), Toast.LENGTH_SHORT).show();
        }
        mHandler.sendEmptyMessageDelayed(0, sendMessageDelay);
    }

    /**
     * Called only after the description screen returns RESULT_OK for request 24.
     */
    private void showUserAgreement() {

        mAgreementLayout = (LinearLayout) findViewById(R.id.lenovo_ageement_layout);
        Button confirmBtn = (Button) findViewById(R.id.confirm_button);
        Button cancelBtn = (Button) findViewById(R.id.cancel_button);
        TextView lenovoUserAgreement = (TextView) findViewById(R.id.lenovo_user_agreement);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The flag is cleared and saved before message 0 is posted, so the handler reads
                // the updated value.
                HomeCloudPreferences.setUserAgreementVisible(false);
                HomeCloudPreferences.save();
                mHandler.sendEmptyMessage(0);
                Log.i("llx", "用户协议确定");
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel closes the splash without going on.
                finish();
            }
        });
        lenovoUserAgreement.setText(SettingHCCUserAgreementFragment
                .getLenovoUserAgreement(this));
        mAgreementLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the splash on screen with no pending message.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 24:
                showUserAgreement();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mHandler != null) {
            // Removing the delayed message stops the next screen from launching after the user has
            // backed out during the wait.
            mHandler.removeMessages(0);
        }
        if (mAgreementLayout != null
                && mAgreementLayout.getVisibility() == View.VISIBLE) {
            finish();
        }
        super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
	    // Clears both drawables on the background image so the view no longer references them.
	    mImageView.setBackgroundDrawable(null);
	    mImageView.setImageDrawable(null);
	    // Drops message 0 as well, so the handler never acts on a destroyed activity.
	    mHandler.removeMessages(0);
		super.onDestroy();
	}

    
}
