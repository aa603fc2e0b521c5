/*
 * Drives the main screen in Robolectric through an AppHost, using helpers from
 * FindDeviceActivityLoginTest to log in and reach it. Most tests first call toListeningMainScreen,
 * which closes the first-login dialog and waits until the message service is running and the box
 * has a push client. A test then changes host.box.state (disks, firmware, raid) and waits for the
 * dialog text that change raises, or fires the keep-alive alarm through ShadowAlarmManager. Logout
 * is invoked by reflection through call on ScreenManager. The @After stop shuts the host down
 * after every test.
 */
package com.lenovo.homecloudpad;

import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.APP;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.DATA;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.await;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.call;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.on;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.storedPassword;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.toMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lenovo.homecloudpad.content.MediaDataM;

import java.util.ArrayList;
import java.util.Arrays;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Job: the main screen, its session keep-alive, the box's pushed messages, logging out and quitting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new test object for every test method, so each test gets its own AppHost, and
	 * stop() shuts it down afterwards.
	 */
	final AppHost host = new AppHost();

	@Before
	public void inBuild() {
		FindDeviceActivityLoginTest.assumeInBuild();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** After the first-login dialog, the main screen listens to the box and keeps its session alive. */
	private void toListeningMainScreen() throws Exception {
		toMainScreen(host);
		// Closes the first-login dialog that toMainScreen leaves open.
		host.click("dialog_button2");
		// Waits for the message service to be registered and for the box to count exactly one push
		// client. Later box-side changes then reach one listening client, and a second connection
		// would keep the wait from passing.
		await(host, () -> host.services.containsKey(new android.content.ComponentName(host.app, APP + "network.MessageService"))
				&& host.box.state.push.clients() == 1);
		host.runFor(1500); // the service's disk and firmware checks
	}

	@Test
	public void theMainScreenOpensItsPagesAndScreensAndKeepsTheSessionAlive() throws Exception {
		toListeningMainScreen();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		await(host, () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm keepAlive = alarms.peekNextScheduledAlarm();
		// Worked value: 600 / 6 is exactly 100, minus 10 gives 90, times 1000 gives a repeat
		// interval of 90000 ms.
		assertEquals((600 / 6 - 10) * 1000, keepAlive.getIntervalMs());
		// Element 1 of the box's access record for the app's current access id is its expiry. It
		// is read before the alarm fires, so the wait below can show that the alarm renewed it.
		long expiry = (Long) host.box.state.access.get((String) call(DATA, "getAccessId"))[1];
		// Lets the clock move on so that a renewed expiry can be strictly greater than the one
		// just read. The > comparison in the wait needs this.
		Thread.sleep(20);
		alarms.fireAlarm(keepAlive);
		await(host, () -> (Long) host.box.state.access.get((String) call(DATA, "getAccessId"))[1] > expiry);

		host.click("data_manager");
		// The data_manager button switches the pager to page 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) host.find("view_pager")).getCurrentItem());
		assertEquals(APP + "TaskActivity", started("right_button"));
		assertEquals(APP + "SettingFragmentActivity", started("left_button"));

		host.click("file_upload_button");
		android.widget.PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The popup's content is searched for its first AdapterView, so the test does not depend
		// on how the menu layout nests its list.
		android.widget.AdapterView<?> items = adapterView(menu.getContentView());
		items.performItemClick(null, 0, 0);
		Intent upload = shadowOf(host.app).getNextStartedActivity();
		assertEquals(APP + "UpLoadActivity", upload.getComponent().getClassName());
		// The raw flag bits must equal exactly 1, so adding any other flag to the upload intent
		// fails this check.
		assertEquals(1, upload.getFlags());
	}

	/**
	 * Depth-first search in child order that returns the first AdapterView found, or null when
	 * there is none. The loop condition checks instanceof on every pass, so a leaf view that is
	 * not a ViewGroup ends the loop at once.
	 */
	private static android.widget.AdapterView<?> adapterView(android.view.View v) {
		if (v instanceof android.widget.AdapterView) {
			return (android.widget.AdapterView<?>) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.widget.AdapterView<?> a = adapterView(((android.view.ViewGroup) v).getChildAt(i));
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void theBoxsPushedMessagesOfferTheDiskSetupAndTheFirmwareUpdateAndTellOfADamagedMirror() throws Exception {
		toListeningMainScreen();
		// A disk appearing in slot 2 on the box should make the app offer to format it.
		host.box.state.addDisk(2);
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.discover_new_hard_drive_format_detail).equals(text("dialog_text")));
		// Accepting the format offer should open the RAID setup page.
		host.click("dialog_button2");
		await(host, () -> on(host, "view.RaidConfigSetPage"));

		host.box.state.offerFirmware("2.0.0");
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.system_update_prompt_detail).equals(text("dialog_text")));
		host.click("dialog_button2");
		// Accepting the update offer leads the box to report the offered version as its swVer.
		await(host, () -> "2.0.0".equals(host.box.state.swVer));

		// Sets raid to "1" before the damage so the mirror wording is expected.
		// aDamagedDiskOffersARebootThatLeavesTheBox leaves raid unset and expects the reboot
		// wording instead.
		host.box.state.raid = "1";
		host.box.state.diskDamaged(2);
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.change_the_hard_drive_detail).equals(text("dialog_text")));
	}

	/** The disk setup on a box whose disk is gone again tells so, and its button closes the page. */
	@Test
	public void theDiskSetupOnABoxWithNoDiskTellsSo() throws Exception {
		toListeningMainScreen();
		host.box.state.addDisk(2);
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.discover_new_hard_drive_format_detail).equals(text("dialog_text")));
		// Both disk slots are cleared after the offer is on screen but before it is accepted. The
		// setup page's own check then finds no disk.
		host.box.state.disk[1] = host.box.state.disk[2] = false;
		host.click("dialog_button2");
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.not_find_hard_drive_detail).equals(text("dialog_text")));
		host.click("dialog_button1");
		await(host, () -> !on(host, "view.RaidConfigSetPage"));
	}

	/** Codes the box sends back to back each raise their message. */
	@Test
	public void pushCodesSentTogetherEachRaiseTheirMessage() throws Exception {
		ArrayList<Integer> messages = new ArrayList<Integer>();
		host.app.registerReceiver(new android.content.BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The default of 0 is recorded if a broadcast arrives without msgId.
				messages.add(intent.getIntExtra("msgId", 0));
			}
		}, new android.content.IntentFilter("sendMessage"));
		// Port 0 asks the system for any free loopback port, and the backlog is 1 because only the
		// one client connects.
		java.net.ServerSocket box = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			new com.lenovo.homecloudpad.network.SocketClient(host.app).connect("127.0.0.1", box.getLocalPort());
			java.net.Socket line = box.accept();
			// Both codes go out in a single write as "0001" and "0004". The client must split one
			// read into four-character codes to produce the broadcasts 1 and 4, in that order.
			line.getOutputStream().write("00010004".getBytes("US-ASCII"));
			await(host, () -> messages.size() == 2);
			assertEquals(Arrays.asList(1, 4), messages);
			// The accepted socket is closed inside the try, and the listening socket is closed in
			// finally even if an assertion fails.
			line.close();
		} finally {
			box.close();
		}
	}

	@Test
	public void aDamagedDiskOffersARebootThatLeavesTheBox() throws Exception {
		toListeningMainScreen();
		host.box.state.diskDamaged(1);
		await(host, () -> host.find("dialog_text") != null && host.app.getString(R.string.change_the_hard_drive_reboot_detail).equals(text("dialog_text")));
		host.click("dialog_button2");
		// Accepting the reboot must take the app off MainActivity.
		await(host, () -> !on(host, "MainActivity"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// No alarm is left scheduled, which shows the keep-alive was cancelled on leaving.
		assertEquals(null, alarms.peekNextScheduledAlarm());
	}

	@Test
	public void loggingOutForgetsThePasswordAndQuittingClosesEveryScreen() throws Exception {
		toListeningMainScreen();
		// ScreenManager.logOut is reached by reflection and given the top activity.
		call(APP + "ScreenManager", "logOut", host.top());
		await(host, () -> on(host, "LoginLocalActivity"));
		// Both the stored password and the access id must be emptied to "".
		assertEquals("", storedPassword());
		assertEquals("", call(DATA, "getAccessId"));

		((android.widget.EditText) host.find("password_input")).setText("secret1");
		host.click("login_button");
		await(host, () -> on(host, "MainActivity"));
		// Back on the main screen raises a quit confirmation, and dialog_button2 confirms it. The
		// wait passes only when no activity remains on top.
		host.top().onBackPressed();
		host.click("dialog_button2");
		await(host, () -> host.top() == null);
	}

	@Test
	public void loggingOutWhileMusicPlaysClosesThePlayer() throws Exception {
		toListeningMainScreen();
		MediaDataM song = new MediaDataM();
		song.setTitle("one");
		song.setUrl("http://127.0.0.1:18100/one.mp3");
		// Registers the song's URL with a 60000 ms duration and no preparation delay so that
		// Robolectric's player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		host.top().startActivity(new Intent(host.top(), MusicPlayActivity.class)
				.putParcelableArrayListExtra("media_play_list", new ArrayList<>(Arrays.asList(song))));
		// Waiting for "0:01" shows that playback has advanced by at least a second before logout.
		await(host, () -> on(host, "MusicPlayActivity") && host.texts().contains("0:01"));
		Activity player = host.top();

		call(APP + "ScreenManager", "logOut", player);
		await(host, () -> on(host, "LoginLocalActivity"));
		assertTrue(player.isFinishing());
		// The playback service must no longer be running after logout.
		assertFalse(host.services.containsKey(new android.content.ComponentName(host.app, MusicPlaybackService.class)));
	}

	private String text(String id) {
		// Throws if no view has that id. Callers check find(id) != null first inside their wait
		// conditions.
		return ((android.widget.TextView) host.find(id)).getText().toString();
	}

	/** The screen a title-bar button starts, left unstarted. */
	private String started(String id) {
		// The click queues the intent and getNextStartedActivity takes it off the queue, so each
		// call returns the screen started by this click rather than by an earlier one.
		host.find(id).performClick();
		Intent i = shadowOf(host.app).getNextStartedActivity();
		return i.getComponent().getClassName();
	}
}
