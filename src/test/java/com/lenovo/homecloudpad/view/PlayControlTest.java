/*
 * Follows play-to from PlayControl through the renderer picker activity and back. setUp configures
 * one media server over a temporary folder holding one mp3, plus one renderer. playTo with no
 * renderer opens the picker; the test clicks the only listed device and confirms, then passes the
 * picker's result extras back into playTo. It then checks the renderer's queue, its status and
 * PlayControl's own device list, and idle runs the main looper a fixed number of times.
 */
package com.lenovo.homecloudpad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.SettingHCCBroadcastDeviceListActivity;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.impl.Renderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Play to: the picker lists the renderer, the chosen one gets the queue and plays, and the drawer lists it. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlTest {
	private static final String SERVER = "uuid:playto-server", TV = "uuid:playto-tv";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Files.write(new File(folder.getRoot(), "one.mp3").toPath(), new byte[64]);
		System.setProperty("twonky.servers", "pt");
		System.setProperty("twonky.server.pt.udn", SERVER);
		System.setProperty("twonky.server.pt.folder", folder.getRoot().getPath());
		System.setProperty("twonky.renderers", "pctv");
		System.setProperty("twonky.renderer.pctv.udn", TV);
		System.setProperty("twonky.renderer.pctv.name", "Living room TV");
	}

	@After
	public void tearDown() {
		System.clearProperty("twonky.servers");
		// Only the two list properties are cleared; the per-server and per-renderer keys stay set.
		System.clearProperty("twonky.renderers");
	}

	private void idle(int n) throws InterruptedException {
		// Always waits the full n × 10 ms with no early exit, idling the main looper after each
		// sleep.
		for (int i = 0; i < n; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
	}

	@Test
	public void playToPicksARendererQueuesAndLists() throws Exception {
		HomeCloudData.setUserName("admin");
		((BeaconApplication) RuntimeEnvironment.getApplication()).setDeviceId("dev1");
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		PlayControl pc = new PlayControl(page);
		// A null first argument means no renderer is chosen yet, so playTo starts the picker for a
		// result instead of playing.
		pc.playTo(null, SERVER + "::/one.mp3", page, 1);
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(SettingHCCBroadcastDeviceListActivity.class.getName(), pick.getComponent().getClassName());
		ActivityController<SettingHCCBroadcastDeviceListActivity> picker = Robolectric.buildActivity(SettingHCCBroadcastDeviceListActivity.class, pick).setup();
		// Gives the picker about 300 ms of looper time to find the configured renderer and fill
		// its list.
		idle(30);
		ListView list = (ListView) picker.get().findViewById(R.id.broadcast_device_list);
		assertEquals(1, list.getAdapter().getCount());
		// populateItems lays out the rows so that performItemClick can click row 0.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		picker.get().findViewById(R.id.confirm_bt).performClick();
		Intent result = shadowOf(picker.get()).getResultIntent();
		assertEquals(TV, result.getStringExtra("bookmark"));
		// The picker returns the renderer id under "bookmark" and the media id under "mediamark";
		// passed back in, they make playTo play directly.
		pc.playTo(result.getStringExtra("bookmark"), result.getStringExtra("mediamark"), page, 1);
		idle(50);
		Renderer tv = Renderer.find(TV);
		assertEquals(1, tv.queueSize());
		assertEquals(RendererStatus.PLAYING, tv.state().status);
		ListView rows = (ListView) pc.findViewById(R.id.device_list);
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		// The row's title shows the name configured for the renderer, not its UDN.
		assertEquals("Living room TV", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}
}
