/*
 * Keeps a timeout alive by firing a repeating wake-up alarm that broadcasts a refresh action. On
 * each broadcast, it asks the network layer to refresh the timeout. getTimeoutTime must run first,
 * since it stores the context that onComplete later uses to call setAlarmTime.
 */
package com.lenovo.homecloudpad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.homecloudpad.network.HC_Action;

import java.util.Calendar;

public class TimeoutBroadcastReceiver extends BroadcastReceiver {
	
	public static final int REQUEST_TIMEOUT_REFRESH = 123;
	public static final String ALARM_TIMEOUT_REFRESH_ACTION = "alarm.timeout_refresh.action";
	/**
	 * Shared between getTimeoutTime and the listener callback; stays null until getTimeoutTime
	 * runs.
	 */
	private static Context mAppcationContext;
	
	private static HC_Action.AsyCallBackListener  mAsyCallBackListener = new HC_Action.AsyCallBackListener()
	{

		@Override
		public void onPreExecute(int api) {
			
		}

		@Override
		public void onComplete(int api, int ret, String msg) {
			if (ret == 0 && msg != null) {
				// For msg "600": 600/6-10 = 90, so the alarm repeats every 90000 ms; integer
				// division drops any remainder.
				int iTimeout = Integer.parseInt(msg);
				// timeout in seconds: refresh at a sixth of it minus 10 s, in milliseconds
				setAlarmTime(mAppcationContext, (iTimeout/6-10) * 1000);
			}
		}

		@Override
		public void onCancelled(int api) {
			
		}
		
	};

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ALARM_TIMEOUT_REFRESH_ACTION)) {
			NLog.e("TimeoutBroadcastReceiver", "TimeoutBroadcastReceiver onReceive");
			// The null listener means the refresh result is ignored.
			HC_Action.getInstance().timeoutRefresh(null);
		}
	}

	public static void getTimeoutTime(Context context) {
		mAppcationContext = context;
		HC_Action.getInstance().timeoutValueGet(mAsyCallBackListener);
	}
	
	public static void setAlarmTime(Context context, long timeoutMian) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_TIMEOUT_REFRESH_ACTION);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code and
		// action.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				REQUEST_TIMEOUT_REFRESH, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first alarm fires at once, then repeats every timeoutMian ms.
		am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
				timeoutMian, sender);
	}

	public static void cancelAlarmTime(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_TIMEOUT_REFRESH_ACTION);
		// The same request code and action make this match the alarm set above.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				REQUEST_TIMEOUT_REFRESH, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}
}
