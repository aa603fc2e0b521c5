/*
 * Drives the app from launch through AppHost, which advances simulated time with runFor, reports
 * the top activity and its visible texts, and clicks views by id name. The first case walks a
 * fresh install from splash through intro and agreement to the device list. The second recreates
 * the splash part way through. The third stores the agreement flag before launch, so the app goes
 * straight to the search. Each test stops the host in finally, so a failed assertion does not
 * leave it running into the next test.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartActivityTest {

	/** First start: splash, intro, agreement, then the device list shows both boxes the stand-in announces. */
	@Test
	public void firstStartShowsTheAgreementThenTheBoxesFound() throws Exception {
		// Two boxes, keyed box.1 and box.2, each with an id and a name; the names are what the
		// device list must show at the end.
		Properties boxes = new Properties();
		boxes.setProperty("box.1.id", "HC-A");
		boxes.setProperty("box.1.name", "Living room");
		boxes.setProperty("box.2.id", "HC-B");
		boxes.setProperty("box.2.name", "Study");
		AppHost host = new AppHost().launch(boxes);
		try {
			// At 3900 ms the splash is still on top, and 200 ms later (4100 ms in all) the intro
			// has replaced it, so the handover falls between those two times.
			host.runFor(3900);
			assertEquals("StartActivity", host.top().getLocalClassName());
			host.runFor(200);
			assertEquals("DescriptionTabActivity", host.top().getLocalClassName());
			// click returns whether a view with that id name was found and clicked, so asserting
			// it makes a missing button fail here rather than at a later check.
			assertTrue(host.click("skip_button"));
			assertEquals("StartActivity", host.top().getLocalClassName());
			assertTrue(host.texts().get(0).startsWith("This is the user agreement"));
			assertTrue(host.click("confirm_button"));
			host.runFor(100);
			assertEquals("FindDeviceActivity", host.top().getLocalClassName());
			// Discovery answers arrive asynchronously, so this polls in 100 ms steps, up to 50
			// steps (5 s simulated), until both names are listed.
			for (int i = 0; i < 50 && !(host.texts().contains("Living room") && host.texts().contains("Study")); i++) {
				host.runFor(100);
			}
			List<String> texts = host.texts();
			assertTrue(texts.toString(), texts.contains("Living room") && texts.contains("Study"));
			// The count line must equal device_count formatted with 2, one for each box announced.
			assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.device_count, 2)));
			// Confirming stores false under this key; the default of true makes a missing key fail
			// the assertion.
			assertFalse(host.app.getSharedPreferences("HomeCloud", Context.MODE_PRIVATE)
					.getBoolean("lenovo_user_agreement_visible", true));
		} finally {
			host.stop();
		}
	}

	/** Turned during the splash, the app shows the intro once. */
	@Test
	public void turnedDuringTheSplashShowsTheIntroOnce() throws Exception {
		AppHost host = new AppHost().launch(null);
		try {
			host.runFor(1000);
			// The launched splash is recreated 1000 ms in, as a rotation does; after 4500 ms more,
			// a screen count of 2 means only one intro was stacked on the splash.
			host.screens.get(0).controller.recreate();
			host.runFor(4500);
			assertEquals("DescriptionTabActivity", host.top().getLocalClassName());
			assertEquals(2, host.screens.size());
		} finally {
			host.stop();
		}
	}

	/** A later start skips the agreement; with no box answering, "none found" shows after 10 s of searching. */
	@Test
	public void laterStartWithNoBoxShowsNoneFoundAfterTenSeconds() throws Exception {
		AppHost host = new AppHost();
		// Written and committed before launch, so the start screen already finds the agreement
		// turned off.
		host.app.getSharedPreferences("HomeCloud", Context.MODE_PRIVATE).edit()
				.putBoolean("lenovo_user_agreement_visible", false).commit();
		host.launch(null);
		try {
			host.runFor(4100);
			assertEquals("FindDeviceActivity", host.top().getLocalClassName());
			// 9500 ms after the list appeared it still shows the loading text, and 1000 ms later
			// it shows the none-found texts.
			host.runFor(9500);
			assertTrue(host.texts().contains(host.app.getString(R.string.find_device_loading)));
			host.runFor(1000);
			List<String> texts = host.texts();
			assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.find_none)));
			assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.find_device_error_info)));
		} finally {
			host.stop();
		}
	}
}
