/*
 * Full-screen view of one help entry: it shows the title and detail strings passed in the
 * launching intent and closes on a click of either the shutdown button or the left button.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SettingHelpItemDetailActivity extends ScreenManager {
	
	private TextView mHelpItem;
	private TextView mHelpItemDetail;
	private String posTital;
	private String posTitalDetail;
	private String pos;
 	private Button mShutDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_hcc_help_list_item_detail);
		initView();
	}
	
	private void initView() {
		Intent intent = getIntent();
		// SettingHelpListFragment fills these extras; a missing extra gives null, which setText
		// shows as empty text.
		posTital = intent.getStringExtra("title");
		posTitalDetail = intent.getStringExtra("detail");
		pos = intent.getStringExtra("position");
		mHelpItem = (TextView) findViewById(R.id.help_item_title);
		mHelpItemDetail = (TextView) findViewById(R.id.help_item_detail);
		mShutDown = (Button) findViewById(R.id.dialog_button_shutdown);
		// The activity itself is the click listener, so clicks arrive in onClick below.
		mShutDown.setOnClickListener(this);
		mHelpItem.setText(posTital);
		mHelpItemDetail.setText(posTitalDetail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.dialog_button_shutdown:
			finish();
			break;
		default:
			break;
		}
	}

}
