/*
 * A started Service that turns device events into a queue of dialogs and chains follow-up requests
 * to the device. Broadcasts of "sendMessage" and connectivity changes reach doWork. Queued intents
 * are shown head-first by showDialog, and each dialog's dismiss listener calls showNextDialog to
 * drop the head and show the next entry. Each start asks for the hard-disk count (action 82).
 * asyCallBackListener.onComplete then chains RAID status (34) and an upgrade check (85), and
 * pushes its own notices into the same queue. Running tasks sit in mTaskMap under their action
 * codes so onDestroy can cancel them. An AlarmManager broadcast drives repeated RAID-config
 * rechecks.
 */
package com.lenovo.homecloudpad.network;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CMDialog;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.view.RaidConfigSetPage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageService extends Service{
	
	/**
	 * This single action string serves queued messages and the recheck alarm, and the receiver
	 * filter registers it.
	 */
	private final String ACTION_NAME = "sendMessage";
	public static final String ACTION = "com.lenovo.homecloud.network.MessageService";
	/**
	 * Keyed by action code, so a new task under the same code replaces the older entry. onComplete
	 * removes most entries as their replies arrive, and onDestroy cancels whatever remains.
	 */
	private HashMap<Integer, HttpAsyncTask> mTaskMap; 
	private final static String TAG = "Service";
	private ConfirmAlertDialog mBeaconRebootDialog ;
	private ConfirmAlertDialog mSystemUpdateDialog ;
	private ConfirmAlertDialog mFindNewDiskDialog ;
	/**
	 * The dialog queue, whose index 0 is the entry on screen or held. Empty Intents stand in for
	 * notices that onComplete shows directly, so those notices also block the queue until they are
	 * dismissed.
	 */
	private List<Intent> intents = new ArrayList<Intent>();
	private int msgid;
	/**
	 * True while the head entry arrived from the background and has not been shown yet.
	 */
	private boolean mHeadHeld;
	/**
	 * The progress dialog shown while a reboot request runs.
	 */
	private CMDialog mDialog;
	private NotifyDialog mNoDiskDialog;
	private NotifyDialog mNotifyDialog;
	private ConfirmAlertDialog mRaidFailDialog;
	/**
	 * Incremented on each alarm-driven recheck (msgId 101). It resets to 0 once a "0001" or "0003"
	 * answer arrives, or a "0002" answer arrives with the count above 15.
	 */
	private int requestCount = 0;
	@Override
	public IBinder onBind(Intent arg0) {
		NLog.v(TAG, "MessageService onBind");
		// Returning null allows the service only to be started, not bound.
		return null;
	}
	
	@SuppressLint("UseSparseArrays") @Override
	public void onCreate() {
		NLog.v(TAG, "MessageService onCreate");
		super.onCreate();
		registerBoradcastReceiver();
		// Must exist before onStart, which puts the first task into it.
		mTaskMap = new HashMap<Integer, HttpAsyncTask>(); 
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		NLog.v(TAG, "MessageService onStart");
		// Each start issues a new disk-count query, and its reply in onComplete case 82 begins the
		// request chain.
		mTaskMap.put(82,HC_Action.getInstance().raidHardDiskCount(asyCallBackListener));
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NLog.v(TAG, "MessageService onStartCommand");
		// The base implementation calls onStart, which is where the disk-count request is made.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		NLog.v(TAG, "MessageService onDestroy");
		asyCallBackListener = null;
		closeDialog();
		// Each task still tracked is cancelled with interruption, and its method name is logged
		// through HttpMethod.
		for (Map.Entry<Integer, HttpAsyncTask> task : mTaskMap.entrySet()) {
			NLog.e(TAG, "destroy" + HttpMethod.getMethod(task.getKey()));
			task.getValue().cancel(true);
		}
		// Removes any pending recheck alarm before the receiver that would handle it is
		// unregistered.
		cancelAlarmTime(this);
		unRegisterBoradcastReceiver();
		super.onDestroy();
	}
	
	/**
	 * The null and isShowing checks let this run whether or not each dialog was ever created.
	 */
	private void closeDialog(){
		if (mBeaconRebootDialog != null && mBeaconRebootDialog.isShowing()) {
			NLog.e(TAG, "mBeaconRebootDialog dismiss");
			mBeaconRebootDialog.dismiss();
		}
		if (mSystemUpdateDialog != null && mSystemUpdateDialog.isShowing()) {
			NLog.e(TAG, "mSystemUpdateDialog dismiss");
			mSystemUpdateDialog.dismiss();
		}
		if (mFindNewDiskDialog != null && mFindNewDiskDialog.isShowing()) {
			NLog.e(TAG, "mFindNewDiskDialog dismiss");
			mFindNewDiskDialog.dismiss();
		}
		if (mNoDiskDialog != null && mNoDiskDialog.isShowing()) {
			NLog.e(TAG, "mNoDiskDialog dismiss");
			mNoDiskDialog.dismiss();
		}
		if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
			NLog.e(TAG, "mNotifyDialog dismiss");
			mNotifyDialog.dismiss();
		}
		if (mRaidFailDialog != null && mRaidFailDialog.isShowing()) {
			NLog.e(TAG, "mRaidFailDialog dismiss");
			mRaidFailDialog.dismiss();
		}
		if (mDialog != null && mDialog.isShowing()) {
			NLog.e(TAG, "mDialog dismiss");
			mDialog.dismiss();
		}
	}
	/**
	 * An "isBackground" value of "true" only queues the intent. "false" shows the head if it is
	 * still held unshown, without queuing this intent. With no flag, the intent is queued and shown only if it
	 * is the sole entry, so nothing covers a dialog already open.
	 */
	private void doWork(Intent intent){
		// Queue messages and connectivity changes both arrive here through mBroadcastReceiver. The
		// alarm and onComplete also send intents here directly.
		String action    = intent.getAction();
		if (action.equals(ACTION_NAME)) {
			// Every sendMessage intent built in this class carries a msgId extra, so extras is
			// present for those.
			Bundle extras = intent.getExtras(); 
			String result = extras.getString("isBackground");
			if (result != null) {
				if (result.equals("true")) {
					// Only the first background intent entering an empty queue marks the head as
					// held. Later ones simply wait behind it.
					if (intents.isEmpty()) {
						mHeadHeld = true;
					}
					intents.add(intent);
					return ;
				}
				if (result.equals("false")) {
					// Example: with the queue [A] and A held, a "false" message clears the flag
					// and shows A. If the head was already shown, the message does nothing.
					if (mHeadHeld && intents.size() > 0) {
						mHeadHeld = false;
						showDialog(intents.get(0));
					}
					return ;
				}
			}
			intents.add(intent);
			// A size of one means nothing else is on screen. Otherwise this intent waits until the
			// dismiss listener reaches it.
			if (intents.size() == 1) {
				showDialog(intent);
			}
		}else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// On any connectivity change, the socket reconnects to WSClient's IP on the fixed
			// port, but only if it is not already connected.
			if (!SocketClient.getInstans(this).isConnect()) {
				SocketClient.getInstans(this).connect(WSClient.getIp(), SocketInfo.PORT);
			}
		}
	}
	
	/**
	 * Precondition: the queue is not empty, because remove(0) on an empty list throws. Call it
	 * exactly once for each head entry that has finished.
	 */
	private void showNextDialog(){
		intents.remove(0);
		if (intents.size() != 0) {
			showDialog(intents.get(0));
		}
	}
	
	private void showDialog(Intent intent){
		Bundle extras = intent.getExtras(); 
		if (extras == null) {
			// a notice's place holder, queued behind another dialog: the notice was not shown
			showNextDialog();
			return;
		}
		// Bundle.getInt gives 0 when msgId is absent.
		msgid    = extras.getInt("msgId");
		switch (msgid) {
			case SocketInfo.NEWHARDDISKINSERT :
				// The Setting button opens RaidConfigSetPage. The last argument of showDialog
				// receives whether the current group is "admin".
				mFindNewDiskDialog = new ConfirmAlertDialog(MessageService.this, R.string.discover_new_hard_drive, R.string.discover_new_hard_drive_format_detail,
						R.string.setting,R.string.cancel); 
				mFindNewDiskDialog.setType();
				// Every dialog shown from the queue needs this listener, because dismissing it is
				// what advances to the next entry.
				mFindNewDiskDialog.getDialog().setOnDismissListener(onDismissListener);
				mFindNewDiskDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageService.this,
								RaidConfigSetPage.class);
						// NEW_TASK is required when a Service context starts an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MessageService.this.startActivity(intent);
						if (mFindNewDiskDialog != null && mFindNewDiskDialog.isShowing()) {
							mFindNewDiskDialog.dismiss();
						}
					}
				}, HomeCloudData.getGroup().equals("admin"));
				break;

			case SocketInfo.RAID0ORRAIDJHARDDISKDAMAGED :
				mBeaconRebootDialog = new ConfirmAlertDialog(MessageService.this, R.string.change_the_hard_drive, R.string.change_the_hard_drive_reboot_detail,
						R.string.beacon_reboot,R.string.cancel);
				mBeaconRebootDialog.setType();
				mBeaconRebootDialog.getDialog().setOnDismissListener(onDismissListener);
				mBeaconRebootDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mBeaconRebootDialog != null && mBeaconRebootDialog.isShowing()) {
							mBeaconRebootDialog.dismiss();
						}
						// Tracked under 87. onPreExecute shows the rebooting progress dialog for
						// that code, and onComplete then returns to device discovery.
						mTaskMap.put(87,HC_Action.getInstance().sysReboot("0", asyCallBackListener));
					}
				});
				break;
			case SocketInfo.NEWIMAGEFORUPGRADE :
				mSystemUpdateDialog = new ConfirmAlertDialog(MessageService.this, R.string.system_update, R.string.system_update_prompt_detail,
						R.string.update,R.string.cancel);
				mSystemUpdateDialog.setType();
				mSystemUpdateDialog.getDialog().setOnDismissListener(onDismissListener);
				mSystemUpdateDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mSystemUpdateDialog != null && mSystemUpdateDialog.isShowing()) {
							mSystemUpdateDialog.dismiss();
						}
						// Tracked under 86. Its reply only removes the map entry.
						mTaskMap.put(86,HC_Action.getInstance().swUpgradeAll(asyCallBackListener));
					}
				}, HomeCloudData.getGroup().equals("admin"));
				break;
			case SocketInfo.RAID1HARDDISKDAMAGED :
				final NotifyDialog notifyDialog = new NotifyDialog(MessageService.this, R.string.change_the_hard_drive, R.string.change_the_hard_drive_detail,
						R.string.i_see); 
				// Both RAID1 cases store their dialog here so closeDialog can reach it. The click
				// handler dismisses through the final local copy.
				mNotifyDialog = notifyDialog;
				notifyDialog.setType();
				notifyDialog.getDialog().setOnDismissListener(onDismissListener);
				notifyDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyDialog.dismiss();
					}
				});
				break;
			case SocketInfo.RAID1RECOVERY :
				final NotifyDialog recoveryNotifyDialog = new NotifyDialog(MessageService.this, R.string.init_alert, R.string.raid_set_on_going_long_time,
						R.string.i_see);
				mNotifyDialog = recoveryNotifyDialog;
				recoveryNotifyDialog.setType();
				recoveryNotifyDialog.getDialog().setOnDismissListener(onDismissListener);
				recoveryNotifyDialog.showDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recoveryNotifyDialog.dismiss();
					}
				});

				break;
			case SocketInfo.RAIDSETONGOING :
				// alarm-driven recheck of the RAID configuration
				requestCount++;
				// Not stored in mTaskMap. The reply lands in onComplete case 81, which may
				// schedule the next alarm.
				HC_Action.getInstance().raidConfigGet(asyCallBackListener);
				// This message shows no dialog, so its entry is dropped at once and the queue
				// moves on.
				showNextDialog();
				break;
		}
	}
	
	private void backToFindDevice(){
		((BeaconApplication)getApplication()).backToFindDevice();
	}
	/**
	 * Receives every request started here, with action equal to the code used as the mTaskMap key.
	 */
	private HC_Action.AsyCallBackListener asyCallBackListener = new HC_Action.AsyCallBackListener() {
		@Override
		public void onPreExecute(int action) {
			switch (action) {
			case 87:
				// Only the reboot request (87) shows progress before it runs.
				mDialog = CircleProgressDialog.show(MessageService.this, MessageService.this.getString(R.string.device_rebooting),2003);
				break;
			}
		}
		
		@Override
		public void onCancelled(int action) {
			
		}
		
		@Override
		public void onComplete(int action, int httpCode, String result) {
			System.out.println(action + ":" + result);
			// Any httpCode other than -1 counts as a reply and is routed by action. A value of -1
			// goes to the failure branch at the end.
			if (httpCode != -1) {
				switch (action) {
				case 87:
					mTaskMap.remove(87);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					backToFindDevice();
					break;
				case 82:
					mTaskMap.remove(82);
					// A result of "0" queues a placeholder and shows the no-disk notice only if
					// the queue was empty. When another dialog is up, the placeholder is later
					// skipped. The upgrade check still runs in either case.
					if (result.equals("0")) {
						intents.add(new Intent());
						if (intents.size() == 1) {
							mNoDiskDialog = new NotifyDialog(MessageService.this, R.string.not_find_hard_drive, R.string.not_find_hard_drive_detail,
									R.string.i_see); 
							mNoDiskDialog.getDialog().setOnDismissListener(onDismissListener);
							mNoDiskDialog.setType();
							mNoDiskDialog.showDialog(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mNoDiskDialog.dismiss();
								}
							});
						}
						mTaskMap.put(85,HC_Action.getInstance().swUpgradeCheck(asyCallBackListener));
					}else if (result.equals("1") || result.equals("2") ) {
						mTaskMap.put(34, HC_Action.getInstance().raidStatusGet("HDD", asyCallBackListener));
					}
					break;
				case 34:
					mTaskMap.remove(34);
					// Example chain: 82 returns "1", then 34 with "HDD" returns "0020", then 34
					// with "Proc" returns "0031", which leads to the new-disk prompt and then 85.
					// The break skips the upgrade check, so 85 follows only the second reply.
					if (result.equals("0020")) {
						mTaskMap.put(34, HC_Action.getInstance().raidStatusGet("Proc", asyCallBackListener));
						break;
					}else if (result.equals("0030")) {
						intents.add(new Intent());
						if (intents.size() == 1) {
							final NotifyDialog notifyDialog = new NotifyDialog(MessageService.this, R.string.init_alert, R.string.raid_set_wait,
									R.string.i_see);
							mNotifyDialog = notifyDialog;
							notifyDialog.setType();
							notifyDialog.getDialog().setOnDismissListener(onDismissListener);
							notifyDialog.showDialog(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									notifyDialog.dismiss();
								}
							});
						}
					}else if (result.equals("0031")) {
						// Built like a socket message so it goes through doWork's queue. When the
						// app is in the background it is marked "true" and held until a "false"
						// message arrives.
						Intent mIntent = new Intent(ACTION_NAME);
						mIntent.putExtra("msgId", SocketInfo.NEWHARDDISKINSERT);
						SocketClient instans = SocketClient.getInstans(MessageService.this);
						SocketClient.hasBackgroundMessage = SocketClient.isBackground(instans.getContext());
						if (SocketClient.hasBackgroundMessage) {
							mIntent.putExtra("isBackground", "true");
							System.out.println("isBackground");
						}
						doWork(mIntent);
					}
					// Runs for every code-34 reply except "0020", which re-queries first.
					mTaskMap.put(85,HC_Action.getInstance().swUpgradeCheck(asyCallBackListener));
					break;
				case 81:
					// Action 81 is never put into mTaskMap, so there is no entry to remove.
					if (result.equals("0001")) {
						requestCount = 0;
						if (!SocketClient.isBackground(SocketClient.getInstans(MessageService.this).getContext())) {
							Toast.makeText(getApplicationContext(), getString(R.string.raid_set_finish), Toast.LENGTH_SHORT).show();
						}
					}
					// Each alarm recheck raises requestCount before the query. Rechecks with a
					// count of 1 to 15 schedule another one 10 000 ms later, and the 16th stops
					// the loop and resets the count.
					if (result.equals("0002")) {
						if (requestCount > 15) {
							requestCount = 0;
						}else {
							MessageService.this.setAlarmTime(MessageService.this,10*1000);
						}
					}else if (result.equals("0003")) {
						requestCount = 0;
						// The failure dialog appears only while the app is in the foreground. Its
						// button sends sysShutdown without tracking it and returns to device
						// discovery.
						if (!SocketClient.isBackground(SocketClient.getInstans(MessageService.this).getContext())) {
							intents.add(new Intent());
							if (intents.size() == 1) {
								final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(MessageService.this, R.string.init_alert, R.string.raid_operation_is_fail,
										R.string.shut_down,R.string.cancel);
								mRaidFailDialog = confirmAlertDialog;
								confirmAlertDialog.setType();
								confirmAlertDialog.getDialog().setOnDismissListener(onDismissListener);
								confirmAlertDialog.showDialog(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										HC_Action.getInstance().sysShutdown("0", asyCallBackListener);
										backToFindDevice();
										confirmAlertDialog.dismiss();
									}
								});
							}
						}
					}
					break;
				case 85:
					mTaskMap.remove(85);
					// Any reply other than "0000" or "9999" queues the upgrade prompt.
					if (!result.equals("0000") && !result.equals("9999")) {
						Intent mIntent = new Intent(ACTION_NAME);
						mIntent.putExtra("msgId", SocketInfo.NEWIMAGEFORUPGRADE);
						SocketClient instans = SocketClient.getInstans(MessageService.this);
						SocketClient.hasBackgroundMessage = SocketClient.isBackground(instans.getContext());
						if (SocketClient.hasBackgroundMessage) {
							mIntent.putExtra("isBackground", "true");
							System.out.println("isBackground");
						}
						doWork(mIntent);
					}
					break;
				case 86:
					mTaskMap.remove(86);
					break;
				}
			}else {
				// A failed disk-count or RAID-status request still leads to the upgrade check, and
				// any progress dialog is closed.
				if (action == 34 ||action == 82) {
					mTaskMap.put(85,HC_Action.getInstance().swUpgradeCheck(asyCallBackListener));
				}
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}
	};
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doWork(intent);
		}
	};
	/**
	 * Shared by every queued dialog. Each dismissal drops the head and shows the next entry.
	 */
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface arg0) {
			System.out.println("OnDismiss");
			showNextDialog();
		}
	};
	
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// Lets doWork reconnect the socket when the network changes.
		myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// RECEIVER_NOT_EXPORTED exists only from API 33. Older releases take only senders that
		// hold the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter, "com.lenovo.homecloudpad.permission.MESSAGE", null);
		}
	}

	public void unRegisterBoradcastReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}
	
	public void setAlarmTime(Context context, long dalay) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_NAME);
		intent.putExtra("msgId", SocketInfo.RAIDSETONGOING);
		// Request code 1234 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent under that
		// key, so at most one recheck stays pending.
		PendingIntent sender = PendingIntent.getBroadcast(context, 1234,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The trigger time is the current wall-clock time plus dalay in milliseconds, and
		// RTC_WAKEUP wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
				.getTimeInMillis() + dalay, sender);
	}
	
	public void cancelAlarmTime(Context context) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so this intent without msgId still matches the
		// one built by setAlarmTime under request code 1234.
		Intent intent = new Intent(ACTION_NAME);
		PendingIntent sender = PendingIntent.getBroadcast(context, 1234, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}
}
