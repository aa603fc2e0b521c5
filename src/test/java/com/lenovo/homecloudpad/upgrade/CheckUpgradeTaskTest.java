/*
 * Checks the update flow against a local update host that serves one APK named for version 1.9.
 * The class-level setup fills a patterned APK, writes it into a temporary folder and starts the
 * host before the application starts. The first test follows the version the application found at
 * start-up through the offer dialog to the install intent and the downloaded bytes. The second
 * shows that an installed version comparing as newer gets only a toast. await runs the main looper
 * until a condition holds, and the host is stopped once after both tests.
 */
package com.lenovo.homecloudpad.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import update.UpdateHost;

/** The update check against the update server stand-in, which upgrade.url (set in the pom) points at. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpgradeTaskTest {
	/**
	 * Fixed content lets the downloaded file be compared byte for byte; each byte is i * 7 cut to
	 * 8 bits, so index 37 gives 259, stored as 3.
	 */
	private static final byte[] APK = new byte[50000];
	private static UpdateHost host;
	private final BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();

	/** Runs before the app starts, so that the start's own check finds the stand-in serving version 1.9. */
	@BeforeClass
	public static void startUpdateHost() throws IOException {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i * 7);
		}
		File folder = Files.createTempDirectory("update").toFile();
		Files.write(new File(folder, "HomeCloud_1.9.apk").toPath(), APK);
		// The host serves files from this folder; the URL asserted in the first test expects port
		// 18140 and this file name.
		host = new UpdateHost(folder, UpdateHost.PORT);
	}

	@AfterClass
	public static void stopUpdateHost() {
		// One host is shared by both tests and stopped only after the last.
		host.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 tries at 5 ms, about two seconds; on timeout it returns silently and the
		// following assertions report the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void newerVersionIsFoundAtStartOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// The app (version 1.0) checked at its start; it keeps what it found for the main screen.
		await(() -> app.getApkUrl() != null);
		// The values were stored by the application's own start-up check, which reached the host
		// started in startUpdateHost.
		assertEquals("1.9", app.getApkVersion());
		assertEquals("http://127.0.0.1:18140/HomeCloud_1.9.apk", app.getApkUrl());

		// Settings' "check for update" offers it; the user accepts.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new CheckUpgradeTask(activity, true).execute();
		// The check first shows a CircleProgressDialog, which is also an AlertDialog, so the wait
		// skips it until the offer dialog is the latest one.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof CircleProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// A lambda cannot assign a local, so the started intent is kept in a one-element array.
		await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);

		// The download is saved under Constant.BEACON_ROOT with the served file name, and the
		// install intent points at that path.
		File apk = new File(Constant.BEACON_ROOT, "HomeCloud_1.9.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void servedVersionNotNewerIsNotOffered() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Installed 1.10 against the served 1.9: newer as numbers, older as text.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.10";
		new CheckUpgradeTask(activity, true).execute();
		await(() -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.upgrade_latest_version), ShadowToast.getTextOfLatestToast());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog from the check is still the latest dialog, so no offer dialog was
		// opened after it, and it has been dismissed.
		assertTrue(last instanceof CircleProgressDialog);
		assertFalse(last.isShowing());
		// No installer activity was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
