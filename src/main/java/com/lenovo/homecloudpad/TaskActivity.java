/*
 * Shows two task lists as tabs and feeds them progress broadcasts. onCreate registers
 * TaskProgressReceiver for three actions, builds two TaskPage views (types 1 and 2) into
 * viewPagerData, and adds both to one container whose visibility the tab clicks toggle. The
 * receiver routes each broadcast by action and "flag" to index 0 or 1 of viewPagerData. Resume and
 * destroy are forwarded to each page, and onDestroy unregisters the receiver.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.view.ScrollViewPage;
import com.lenovo.homecloudpad.view.TaskPage;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends ScreenManager {
	private TextView tab1, tab2;
	private LinearLayout viewPager;

	private TaskPage page1, page2;
	/**
	 * Index 0 holds page1 (first tab), index 1 page2; the receiver relies on this order.
	 */
	private List<TaskPage> viewPagerData;

	private TaskProgressReceiver progessReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskactivity_view);
		initTitleBar(getString(R.string.task_title), R.drawable.back_button_selector, 0);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		// Forwards resume to both pages, not only the visible one.
		if (viewPagerData != null) {
			for (ScrollViewPage page : viewPagerData) {
				page.onResume();
			}
		}
		super.onResume();
	}

	private void initData() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver.BackUp");
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver.Sync");
		progessReceiver = new TaskProgressReceiver();
		// Registered in onCreate and unregistered in onDestroy, so updates arrive for the
		// activity's whole life, even while it is off screen.
		registerReceiver(progessReceiver, filter);
		page1 = new TaskPage(this, 1);
		page2 = new TaskPage(this, 2);
		// Both pages live in the layout at once; visibility alone decides which shows, starting
		// with the first.
		page1.setVisibility(View.VISIBLE);
		page2.setVisibility(View.GONE);
		viewPagerData = new ArrayList<TaskPage>();
		viewPagerData.add(page1);
		viewPagerData.add(page2);
	}

	private void initView() {
		tab1 = (TextView) findViewById(R.id.tab1);
		tab2 = (TextView) findViewById(R.id.tab2);

		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);

		viewPager = (LinearLayout) findViewById(R.id.view_pager);
		viewPager.addView(page1);
		viewPager.addView(page2);

		tab1.setSelected(true);
		tab2.setSelected(false);
	}

	/**
	 * Only 0 and 1 change the selection; any other index leaves both tabs as they are.
	 */
	private void curTab(int index) {
		if (index == 0) {
			tab1.setSelected(true);
			tab2.setSelected(false);
		} else if (index == 1) {
			tab1.setSelected(false);
			tab2.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the left-button and tab cases here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.left_button:
			// Back first closes an open sliding drawer from the base class; only with the drawer
			// closed does the screen finish.
			if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
				mSlidingDrawer.close();
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		case R.id.tab1:
			page1.setVisibility(View.VISIBLE);
			page2.setVisibility(View.GONE);
			curTab(0);
			break;
		case R.id.tab2:
			page1.setVisibility(View.GONE);
			page2.setVisibility(View.VISIBLE);
			curTab(1);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The hardware back key follows the same rule as the left button; false is returned
			// for every key.
			if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
				mSlidingDrawer.close();
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		if (viewPagerData != null) {
			for (ScrollViewPage page : viewPagerData) {
				page.onDestory();
			}
		}
		super.onDestroy();
		// Matches the registration made in initData.
		unregisterReceiver(progessReceiver);
	}

	class TaskProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver".equals(action)) {
				String uri = intent.getStringExtra("task_file_uri_flag");
				// -1 when no flag is sent, which falls to the default case and is ignored.
				int flag = intent.getIntExtra("flag", -1);
				// Flags 2 and 1 go to the first page (progress and finish); 4, 5, 9 and 3 go to
				// the second. For example flag 4 passes the uri, progress and tran strings to the
				// second page's upDateProgress.
				switch (flag) {
				case 2:
					String progress = intent.getStringExtra("task_file_progress_flag");
					String tran = intent.getStringExtra("task_file_tran_flag");
					viewPagerData.get(0).upDateProgress(uri, progress, tran);
					break;
				case 4:
					String upProgress = intent.getStringExtra("task_file_progress_flag");
					String upTran = intent.getStringExtra("task_file_tran_flag");
					viewPagerData.get(1).upDateProgress(uri, upProgress, upTran);
					break;
				case 5:
					viewPagerData.get(1).upDateBackUpProgress();
					break;
				case 9:
					viewPagerData.get(1).upDataSyncProgress();
					break;
				case 1:
					viewPagerData.get(0).finishTask(uri, true);
					break;
				case 3:
					viewPagerData.get(1).finishTask(uri, true);
					break;
				default:
					break;
				}
			} else if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver.BackUp".equals(action)) {
				// A missing status arrives as -1 and is still passed to the second page.
				int status = intent.getIntExtra("backup_status", -1);
				viewPagerData.get(1).backUpStatusChange(status);
			} else if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver.Sync".equals(action)) {
				int status = intent.getIntExtra("sync_status", -1);
				// Both values default to -1 when their extras are absent.
				int errorStatus = intent.getIntExtra("sync_erroe", -1);
				viewPagerData.get(1).synpStatusChange(status, errorStatus);
			}

		}

	}
}
