/*
 * Base activity for the app's screens. It keeps one static list of all live instances: each adds
 * itself in onCreate and removes itself in onDestroy. logOut, quit and backToFindDevice use that
 * list to finish screens after clearing session and playback state. It also wires the shared title
 * bar and the sliding drawer that holds the PlayControl. onStart sends a "sendMessage" broadcast
 * when SocketClient reports a pending background message.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.SocketClient;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.view.PlayControl;

import java.util.List;
import java.util.Stack;

/**
 * The common activity.
 */
public class ScreenManager extends Activity implements View.OnClickListener,
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {
	/**
	 * Static, so it is shared by every subclass instance. It is created on the first onCreate, and
	 * its iteration order is creation order.
	 */
	private static List<Activity> mActivityList;

	protected TextView mTitle;
	protected ImageButton mLeftButton;
	protected Button mRightButton;

	protected SlidingDrawer mSlidingDrawer;
	protected ImageView mLeftSeparator, mRightSeparator;
	protected PlayControl mPlayControl;
	protected ImageView mHandleView, mHandleViewBg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mActivityList == null) {
			mActivityList = new Stack<Activity>();
		}
		mActivityList.add(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		if(SocketClient.hasBackgroundMessage){
			SocketClient.hasBackgroundMessage = false;
			// Clearing the flag first means only the first screen started after the message sends
			// the broadcast.
			Intent mIntent = new Intent(
					"sendMessage");
			mIntent.putExtra("isBackground", "false");
			sendBroadcast(mIntent);
		}
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (this == null) {
			return;
		}

		if (mPlayControl != null) {
			// Unregisters the player's receiver before the activity leaves the list.
			mPlayControl.unRegisterBoradcastReceiver();
		}
		
		mActivityList.remove(this);
		super.onDestroy();

	}

	/**
	 * Clears session and player state and finishes every tracked screen except FindDeviceActivity.
	 * The auto-login row matched by the current device id is then rewritten with the user name and
	 * an empty password. Finally it opens LoginLocalActivity with CLEAR_TOP, passing the user
	 * name.
	 */
	public static void logOut(Context context) {
		TimeoutBroadcastReceiver.cancelAlarmTime(context.getApplicationContext());
		HomeCloudData.clear();
		popAllExceptFindActivity();
		PlayControl.clearData();
		context.stopService(new Intent(context, MusicPlaybackService.class));
		FileTools.deleteShareFile();
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("deviceUuid", ((BeaconApplication)context.getApplicationContext()).getHccDevice().getId());
		values.put("user", HomeCloudData.getUserName());
		values.put("password", "");
		cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values, "deviceUuid=?", 
				new String[]{((BeaconApplication)context.getApplicationContext()).getHccDevice().getId()});
		HomeCloudData.setAccessId("");

		Intent intent = new Intent(context, LoginLocalActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("userName", HomeCloudData.getUserName());
		context.startActivity(intent);
	}

	/**
	 * Same teardown as logOut, but every tracked screen is finished, the auto-login row is left
	 * untouched and no screen is opened.
	 */
	public void quit() {
		TimeoutBroadcastReceiver.cancelAlarmTime(getApplicationContext());
		HomeCloudData.clear();
		popAllActivity();
		PlayControl.clearData();
		stopService(new Intent(this, MusicPlaybackService.class));
		FileTools.deleteShareFile();
		HomeCloudData.setAccessId("");
	}
	public void backToFindDevice(){
		// Closes the socket before the rest of the cleanup. Unlike logOut and quit, it leaves the
		// access id unchanged.
		SocketClient.getInstans(this).closeSocket();
		TimeoutBroadcastReceiver.cancelAlarmTime(getApplicationContext());
		HomeCloudData.clear();
		popAllExceptFindActivity();
		PlayControl.clearData();
		stopService(new Intent(this, MusicPlaybackService.class));
		FileTools.deleteShareFile();
		Intent intent = new Intent(this, FindDeviceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	public void showQuitDialog() {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,
				R.string.quit, R.string.quit_confirm);
		dialog.showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				quit();
			}
		});
	}

	/**
	 * pop up all activites.
	 */
	public void popAllActivity() {
		if (mActivityList != null) {
			for (int i = 0; i < mActivityList.size(); i++) {
				Activity act = mActivityList.get(i);
				if (act != null) {
					act.finish();
				}
			}
		}
		// Finished activities stay on screen until the framework destroys them; clearing the list
		// here means their onDestroy removals find nothing left to remove.
		mActivityList.clear();
	}
	/**
	 * pop up all activites except FindDeviceActivity.
	 */
	public static void popAllExceptFindActivity() {
		Activity findDeviceActivity = null;
		if (mActivityList != null) {
			for (int i = 0; i < mActivityList.size(); i++) {
				Activity act = mActivityList.get(i);
				// Null entries also fall through to the else branch.
				if (act != null && !(act instanceof FindDeviceActivity)) {
					act.finish();
				} else {
					findDeviceActivity = act;
				}
			}
		}
		mActivityList.clear();
		// The list is rebuilt with only the kept activity. If none was tracked, that single entry
		// is null, which the null checks in both loops skip.
		mActivityList.add(findDeviceActivity);
	}

	/**
	 * leftShow and rightShow are resource ids. 0 hides the button together with its separator;
	 * otherwise the left id becomes the image and the right id the background.
	 */
	protected void initTitleBar(String title, int leftShow, int rightShow) {
		mTitle = (TextView) findViewById(R.id.title);
		mLeftButton = (ImageButton) findViewById(R.id.left_button);
		mLeftSeparator = (ImageView) findViewById(R.id.left_separator);
		mRightButton = (Button) findViewById(R.id.right_button);
		mRightSeparator = (ImageView) findViewById(R.id.right_separator);

		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		mHandleView = (ImageView) findViewById(R.id.handle_image);
		mHandleViewBg = (ImageView) findViewById(R.id.handle_image_bg);
		
		// Screens without a player layout get null here, and every drawer and player call is
		// guarded for that.
		mPlayControl = (PlayControl) findViewById(R.id.content);
		if(mPlayControl != null){
			mPlayControl.setHandleView(mHandleView, mHandleViewBg);
		}
		
		mTitle.setText(title);
		
		if (leftShow == 0) {
			mLeftButton.setVisibility(View.INVISIBLE);
			mLeftSeparator.setVisibility(View.INVISIBLE);
		} else {
			mLeftButton.setImageResource(leftShow);
		}
		if (rightShow == 0) {
			mRightButton.setVisibility(View.INVISIBLE);
			mRightSeparator.setVisibility(View.INVISIBLE);
		} else {
			mRightButton.setBackgroundResource(rightShow);
		}
		mLeftButton.setOnClickListener(this);
		// Both buttons route to onClick; only the left one has a case there.
		mRightButton.setOnClickListener(this);		
		if(mSlidingDrawer != null){
			mSlidingDrawer.setOnDrawerOpenListener(this);
			mSlidingDrawer.setOnDrawerCloseListener(this);
		}	
	}

	/**
	 * Lighter setup for screens without a title bar. It neither hands handle views to PlayControl
	 * nor looks up mHandleViewBg.
	 */
	protected void initPlayControl() {
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		mHandleView = (ImageView) findViewById(R.id.handle_image);
		mPlayControl = (PlayControl) findViewById(R.id.content);
		if (mSlidingDrawer != null) {
			mSlidingDrawer.setOnDrawerOpenListener(this);
			mSlidingDrawer.setOnDrawerCloseListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_button:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;

		default:
			break;
		}
	}	
	/**
	 * Restores the closed handle image and margin itself, the same as onDrawerClosed does.
	 */
	public void closeDrawer(View view){
		if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
			mSlidingDrawer.animateClose();			
			mHandleView.setBackgroundResource(R.drawable.handle_image);
			((RelativeLayout.LayoutParams) mHandleView.getLayoutParams()).topMargin = this.getResources().getDimensionPixelOffset(R.dimen.common_content_margin);	
		}
	}
	@Override
	public void onDrawerOpened() {
		if(mPlayControl != null){
			mHandleView.setBackgroundResource(R.drawable.handle_image_close_selector);
			((RelativeLayout.LayoutParams) mHandleView.getLayoutParams()).topMargin = 0;
			mPlayControl.updateView();
		}
	}

	@Override
	public void onDrawerClosed() {
		if(mHandleView != null){
			mHandleView.setVisibility(View.VISIBLE);
			mHandleView.setBackgroundResource(R.drawable.handle_image);
			((RelativeLayout.LayoutParams) mHandleView.getLayoutParams()).topMargin = this.getResources().getDimensionPixelOffset(R.dimen.common_content_margin);
		}
	}

	public static View getRootView(Activity context)
	{
	    // Returns the root of the layout set with setContentView, the first child of the content
	    // frame.
	    return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
	}
}
