package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level from ACTION_BATTERY_CHANGED (BeaconApplication.registBatteryReceiver);
 * the sync warns when it is low.
 */
public class BatteryLeveLReceiver extends BroadcastReceiver {

	// full until the first broadcast tells otherwise
	private int level = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (scale > 0) {
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale;
		}
	}

	/**
	 * @return the battery level in percent
	 */
	public int getBatreryLevel() {
		return level;
	}
}
