/*
 * Checks that a box reported online under the signed-in vendor account appears in the device list
 * as an Internet entry, and leaves the list once that box's link stops. The test drives the app
 * through AppHost and polls with until. In its finally block it stops the host and clears the
 * account property, so later tests start without them.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class FindDeviceActivityTest {

	/** Signed in with a vendor account, a box online under it is listed as reached over the Internet until it goes offline. */
	@Test
	public void aBoxOnlineUnderTheAccountIsListedAsRelayedUntilItGoesOffline() throws Exception {
		System.setProperty("lsf.account", "user@example.com");
		Properties boxes = new Properties();
		boxes.setProperty("box.1.id", "HC-R");
		boxes.setProperty("box.1.name", "Holiday home");
		AppHost host = new AppHost();
		host.app.getSharedPreferences("HomeCloud", Context.MODE_PRIVATE).edit().putBoolean("lenovo_user_agreement_visible", false).commit();
		try {
			host.startRemote(boxes); // online under the account, not on this network
			host.launch(null);
			until(host, () -> host.texts().contains("Holiday home"));
			// Entry 0 of device_net_type is the label expected beside the box reached over the
			// Internet.
			assertTrue(host.texts().contains(host.app.getResources().getStringArray(R.array.device_net_type)[0]));
			// Stopping the box's link takes it offline under the account, so its name must then
			// leave the list.
			host.links.get(0).stop();
			until(host, () -> !host.texts().contains("Holiday home"));
		} finally {
			host.stop();
			System.clearProperty("lsf.account");
		}
	}

	/**
	 * Checks done up to 200 times and runs the app for 100 ms between checks, so it waits about 20
	 * s at most; on failure the message lists the texts on screen.
	 */
	static void until(AppHost host, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			host.runFor(100);
		}
		assertTrue(host.texts().toString(), done.getAsBoolean());
	}
}
