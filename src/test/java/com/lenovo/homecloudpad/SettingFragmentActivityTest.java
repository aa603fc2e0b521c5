/*
 * Drives the settings screen end to end against a box whose state the test reads directly through
 * host.box.state, signing in with the login test's helpers. Helpers find views by id name and wait
 * on conditions. fill opens a sub-screen and hands over to submit, which types id/text pairs,
 * confirms, and waits until the screen is left or a new toast appears, so a rejected entry can be
 * checked on the same screen. The tests cover the admin's own account, other accounts, the box's
 * name, folders, Wi-Fi and web page, the tablet's settings table, updates and help, and a plain
 * user's shorter list.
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

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the settings screen, opened from the main screen's settings button, as admin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class SettingFragmentActivityTest {
	/**
	 * One host per test; the teardown stops it after each test.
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

	/** Signs in as admin/secret1, skips the first-login dialog and opens settings from the main screen. */
	private void toSettings() throws Exception {
		toMainScreen(host);
		host.click("dialog_button2");
		host.click("left_button");
		// The admin's menu has 8 rows; waiting on the email and the row count together means the
		// screen has finished filling in, not just opened.
		await(host, () -> on(host, "SettingFragmentActivity") && "admin@home.example".equals(text("account_email_info"))
				&& menu().getCount() == 8);
	}

	private String text(String id) {
		// Returns null when no view has that id on screen, so await conditions can call it before
		// the view exists.
		return host.find(id) == null ? null : ((TextView) host.find(id)).getText().toString();
	}

	/**
	 * The view must be a TextView, since the cast fails otherwise.
	 */
	private void type(String id, String text) {
		((TextView) host.find(id)).setText(text);
	}

	/** Opens a screen by clicking open, fills it, confirms and waits until it has left. */
	private void fill(String open, String screen, String confirm, String... idsAndTexts) throws Exception {
		assertTrue(host.click(open));
		await(host, () -> on(host, screen));
		submit(screen, confirm, idsAndTexts);
	}

	/** Fills the screen shown, confirms and waits until it has left or told something. */
	private void submit(String screen, String confirm, String... idsAndTexts) throws Exception {
		// Entries come in id, text pairs; an odd count throws on the last index.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			type(idsAndTexts[i], idsAndTexts[i + 1]);
		}
		// The toast count is taken before the click, so a toast raised by this confirm, such as a
		// rejected password, ends the wait even though the screen stays open.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(host.click(confirm));
		await(host, () -> !on(host, screen) || ShadowToast.shownToastCount() > toasts);
	}

	/** Settings left before the box has answered for the account: the failed answer comes to no screen. */
	@Test
	public void settingsLeftBeforeTheBoxAnswersTakeNoLateAnswer() throws Exception {
		toMainScreen(host);
		host.click("dialog_button2");
		try {
			// Port 0 picks a free port; the socket accepts connections but never answers, so the
			// settings screen's request to the box hangs.
			try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
				// Points the app's web-service client at the silent socket instead of the box.
				call(APP + "network.WSClient", "setPort", silent.getLocalPort());
				host.click("left_button");
				await(host, () -> on(host, "SettingFragmentActivity"));
				// Leaves settings while the request is still pending; closing the socket at the
				// end of this block makes the request fail after the screen is gone.
				host.top().finish();
				host.runFor(100);
			}
			// Gives the failure time to arrive; the test passes if no exception escapes while it
			// is handled.
			host.runFor(3000);
		} finally {
			// Restores the box's port so that later steps reach the box again.
			call(APP + "network.WSClient", "setPort", box.BoxHost.HTTP_PORT);
		}
	}

	@Test
	public void ownAccountChangesItsEmailAndPasswordAndLogsOut() throws Exception {
		toSettings();
		// Changing the email needs the current password; the box's own record for admin must
		// change, not just the label.
		fill("account_email_layout", "SettingAcountModifyEmailActivity", "confirm_button",
				"setting_account_email_input", "new@home.example", "setting_account_password_input", "secret1");
		await(host, () -> "new@home.example".equals(text("account_email_info")));
		assertEquals("new@home.example", host.box.state.users.get("admin").email);

		// A wrong old password gets the password-error toast and leaves the box's password
		// unchanged; the same screen is then retried with the right one.
		fill("modify_account_password", "SettingAccountModifyPasswordActivity", "confirm_button",
				"setting_account_old_password_input", "wrong1", "setting_account_new_password_input", "secret2");
		assertEquals(host.app.getString(R.string.odm_error_password_error), ShadowToast.getTextOfLatestToast());
		assertEquals("secret1", host.box.state.users.get("admin").password);
		type("setting_account_old_password_input", "secret1");
		assertTrue(host.click("confirm_button"));
		await(host, () -> on(host, "SettingFragmentActivity"));
		assertEquals("secret2", host.box.state.users.get("admin").password);
		// The new password must reach the box, the stored login and the data class's copy alike.
		assertEquals("secret2", storedPassword());
		assertEquals("secret2", call(DATA, "getPassword"));

		// Kept so the test can check that logging out removes this session from the box.
		String session = (String) call(DATA, "getAccessId");
		assertTrue(host.click("setting_exit"));
		assertTrue(host.click("dialog_button2"));
		await(host, () -> on(host, "LoginLocalActivity"));
		assertEquals(null, host.box.state.user(session));
		assertFalse(host.box.state.access.containsKey(session));
	}

	private android.widget.ListView list() {
		// The account list is the ListView inside the view with id fragment.
		return (android.widget.ListView) host.find("fragment").findViewById(android.R.id.list);
	}

	/** Opens the account at this row of the account list, once the list shows count rows. */
	private void openAccount(int count, int row, String name) throws Exception {
		// Waits for exactly count rows, so row refers to the refreshed list and not an older one.
		await(host, () -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() == count);
		list().performItemClick(null, row, row);
		await(host, () -> name.equals(text("other_account_name_info")));
	}

	@Test
	public void anAdminAddsChangesFreezesEnablesAndDeletesAccounts() throws Exception {
		toSettings();
		// Created before bob is deleted, to show later that deleting without the checkbox keeps
		// that user's data folder.
		java.io.File bobData = new java.io.File(host.box.state.data, "Private/bob");
		bobData.mkdirs();
		assertTrue(host.click("management_other_account_layout"));
		// bob already exists on the box, so the first try is refused with the user-exists toast
		// and the screen stays open for a new name.
		fill("setting_add_account", "SettingAccountAddAccountActivity", "confirm_button",
				"add_account_name_prompt_input", "bob", "add_account_password_input", "bobpass2");
		assertEquals(host.app.getString(R.string.odm_error_user_already_exist), ShadowToast.getTextOfLatestToast());
		type("add_account_name_prompt_input", "carol");
		type("add_account_email_input", "carol@home.example");
		assertTrue(host.click("confirm_button"));
		await(host, () -> on(host, "SettingFragmentActivity"));
		assertTrue(host.box.state.users.get("carol").active);
		assertEquals("carol@home.example", host.box.state.users.get("carol").email);
		// Adding a user also creates that user's Private folder on the box.
		assertTrue(new java.io.File(host.box.state.data, "Private/carol").isDirectory());

		// With admin, bob and carol, the list has 3 rows and carol is at row 2.
		openAccount(3, 2, "carol");
		fill("other_account_email_layout", "SettingAcountModifyEmailActivity", "confirm_button",
				"setting_account_email_input", "c@home.example");
		assertEquals("c@home.example", host.box.state.users.get("carol").email);
		assertTrue(host.click("other_account_permission_layout"));
		await(host, () -> on(host, "SettingAccountSelectPermissionActivity"));
		// fill clicks the administrator row on the permission screen, then confirms there.
		fill("administrator_relativeLayout", "SettingAccountSelectPermissionActivity", "permission_confirm_button");
		assertEquals("admin", host.box.state.users.get("carol").group);
		fill("other_modify_account_password", "SettingAccountModifyPasswordActivity", "confirm_button",
				"setting_account_new_password_input", "carolpw9");
		assertEquals("carolpw9", host.box.state.users.get("carol").password);
		// Each freeze click asks for confirmation; the first sets carol inactive, and the second
		// makes her active again.
		assertTrue(host.click("frozen_account"));
		submit("SettingFragmentActivity", "dialog_button2"); // the app's answer sets the next click
		assertFalse(host.box.state.users.get("carol").active);
		assertTrue(host.click("frozen_account"));
		submit("SettingFragmentActivity", "dialog_button2");
		assertTrue(host.box.state.users.get("carol").active);

		assertTrue(host.click("delete_account"));
		((android.widget.CheckBox) host.find("delete_user_data_checkbox")).setChecked(true);
		// With the checkbox ticked, carol's Private folder is removed along with the account.
		assertTrue(host.click("dialog_button2"));
		// After carol is deleted the list is back to 2 rows, with bob at row 1.
		openAccount(2, 1, "bob");
		assertFalse(host.box.state.users.containsKey("carol"));
		assertFalse(new java.io.File(host.box.state.data, "Private/carol").exists());
		// This time the data checkbox is left unticked.
		assertTrue(host.click("delete_account"));
		int toasts = ShadowToast.shownToastCount();
		assertTrue(host.click("dialog_button2"));
		await(host, () -> ShadowToast.shownToastCount() > toasts); // the app's answer, before the teardown
		assertEquals(host.app.getString(R.string.delete_success_info), ShadowToast.getTextOfLatestToast());
		assertFalse(host.box.state.users.containsKey("bob"));
		// bob's folder survives because the data checkbox was not ticked.
		assertTrue(bobData.isDirectory());
	}

	/** The box refuses to freeze the account signed in: the account stays active, so the button still offers to freeze it. */
	@Test
	public void aRefusedFreezeLeavesTheAccountActive() throws Exception {
		toSettings();
		assertTrue(host.click("management_other_account_layout"));
		// admin is row 0 of a 2-row list.
		openAccount(2, 0, "admin");
		assertTrue(host.click("frozen_account"));
		submit("SettingFragmentActivity", "dialog_button2");
		// The refusal arrives as the format-error toast, and admin stays active.
		assertEquals(host.app.getString(R.string.odm_error_action_format_not_correct), ShadowToast.getTextOfLatestToast());
		assertTrue(host.click("frozen_account"));
		// The dialog still shows the freeze prompt, so the button was not switched to enabling.
		assertEquals(host.app.getString(R.string.frozen_account_alert_info), text("dialog_text"));
	}

	/** Opens this row of the settings list on the left. */
	private void row(int row) {
		// Clicks with the row as both position and id.
		menu().performItemClick(null, row, row);
	}

	private android.widget.ListView menu() {
		return (android.widget.ListView) host.find("setting_fragment").findViewById(android.R.id.list);
	}

	private void back() throws Exception {
		// Presses back on the top activity, then gives it 300 ms to settle.
		host.top().onBackPressed();
		host.runFor(300);
	}

	/** The Wi-Fi page's row of this network: its state as the page last loaded it. */
	private int shownWifiState(String ssid) throws Exception {
		// Reads the page's private mListData by reflection and asks each entry for its getWifiName
		// and getWifiConnected.
		Object page = host.find("setting_wifi_Page");
		if (page == null) {
			return -1; // the page isn't on screen yet
		}
		java.lang.reflect.Field f = page.getClass().getDeclaredField("mListData");
		f.setAccessible(true);
		for (Object w : (java.util.List<?>) f.get(page)) {
			if (ssid.equals(call(w, "getWifiName"))) {
				return (Integer) call(w, "getWifiConnected");
			}
		}
		// Also returns -1 when the network is not listed; no awaited state is -1, so callers keep
		// waiting.
		return -1;
	}

	@Test
	public void theBoxsNameInfoMediaFoldersWifiAndWebSettings() throws Exception {
		toSettings();
		box.BoxState box = host.box.state;
		// Row 1 is the box's page; the box starts out named Home Cloud.
		row(1);
		await(host, () -> "Home Cloud".equals(text("hcc_name_info")));
		assertTrue(host.click("hcc_name_layout"));
		await(host, () -> on(host, "SettingHCCModifyDeviceNameAcitivty"));
		// An empty name is not sent: after 500 ms the rename screen is still open.
		type("hcc_name_edit", "");
		assertTrue(host.click("confirm_button"));
		host.runFor(500);
		assertTrue(on(host, "SettingHCCModifyDeviceNameAcitivty"));
		// my box is refused with the device-name alert and the hostname is kept; Box-2 is then
		// accepted and shown on the page.
		submit("SettingHCCModifyDeviceNameAcitivty", "confirm_button", "hcc_name_edit", "my box");
		assertEquals(host.app.getString(R.string.device_name_input_alert), ShadowToast.getTextOfLatestToast());
		assertEquals("Home Cloud", box.hostname);
		type("hcc_name_edit", "Box-2");
		assertTrue(host.click("confirm_button"));
		await(host, () -> "Box-2".equals(text("hcc_name_info")));
		assertEquals("Box-2", box.hostname);

		assertTrue(host.click("HCC_system_information"));
		await(host, () -> "Box-2".equals(text("device_name_info")));
		// The system information page shows the new name and the box's software version.
		assertEquals(box.swVer, text("software_version_info"));
		back();

		// Creates the folder on the box so that it appears in the folder list.
		new java.io.File(box.data, "Music").mkdirs();
		assertTrue(host.click("media_library_share_settings"));
		await(host, () -> host.find("folder_list") != null && ((android.widget.ListView) host.find("folder_list")).getCount() > 0);
		android.widget.ListView folders = (android.widget.ListView) host.find("folder_list");
		int music = 0;
		// Finds Music's row by title, since this code does not fix the list order.
		while (!"Music".equals(call(folders.getItemAtPosition(music), "getTitle"))) {
			music++;
		}
		int row = music;
		// row is a final copy for the lambda; the test waits until that folder's type has loaded
		// as A before opening it.
		await(host, () -> "A".equals(call(folders.getItemAtPosition(row), "getType")));
		folders.performItemClick(null, music, music);
		await(host, () -> on(host, "SettingHCCAdvancedRetrivesTypeActivity"));
		// Choosing music and confirming must set the box's type for Music to +m.
		fill("retrieves_type_music_layout", "SettingHCCAdvancedRetrivesTypeActivity", "retrieves_type_confirm_button");
		await(host, () -> "+m".equals(box.dirTypes.get("Music")));
		back();

		assertTrue(host.click("hcc_wifi"));
		// Cafe is first listed with state 0; tapping row 1 sets state 2 on the box's entry 1, and
		// the page shows it after reloading.
		await(host, () -> shownWifiState("Cafe") == 0);
		((android.widget.ListView) host.find("wifi_list")).performItemClick(null, 1, 1);
		await(host, () -> box.wifi.get(1).state == 2);
		await(host, () -> shownWifiState("Cafe") == 2);
		((android.widget.ListView) host.find("wifi_list")).performItemClick(null, 0, 0);
		// Row 0 opens the connect screen; a wrong password leaves the box's entry 0 at state 0.
		await(host, () -> on(host, "SettingWifiConnectActivity"));
		submit("SettingWifiConnectActivity", "login_button", "password_input", "wrong");
		assertEquals(0, box.wifi.get(0).state);
		type("password_input", "homepass");
		assertTrue(host.click("login_button"));
		// With the right password, entry 0's row shows 2 and entry 1 changes from 2 to 1.
		await(host, () -> on(host, "SettingFragmentActivity") && shownWifiState("HomeNet") == 2);
		assertEquals(1, box.wifi.get(1).state);
		((android.widget.ListView) host.find("wifi_list")).performItemClick(null, 0, 0);
		await(host, () -> on(host, "SettingWifiDetailActivity"));
		// The detail screen's button is awaited until shown; clicking it sets entry 0 to 1, both
		// on the box and on the page.
		await(host, () -> host.find("button").isShown());
		assertTrue(host.click("button"));
		await(host, () -> box.wifi.get(0).state == 1 && shownWifiState("HomeNet") == 1);
		back();

		assertTrue(host.find("more_settings_layout").performClick()); // not host.click: the host would take the browser's intent
		android.content.Intent view = null;
		// Polls up to 100 times at 50 ms intervals, idling the main looper each time, until the
		// click has started an activity.
		for (int i = 0; i < 100 && view == null; i++) {
			Thread.sleep(50);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			view = org.robolectric.Shadows.shadowOf(host.app).peekNextStartedActivity();
		}
		assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
		// Fetches the page at the intent's URL and reads it whole through the \A delimiter; the
		// page must show the box's new name.
		try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(view.getDataString()).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("Box-2"));
		}
	}

	/** The admin's row of the setting table: this column's value. */
	private String setting(String column) {
		// Queries the settings provider for admin's row, asserts that it exists, and closes the
		// cursor even when the assertion fails.
		android.database.Cursor c = host.app.getContentResolver().query(com.lenovo.homecloudpad.data.HomeCloud.SettingTableData.CONTENT_URI,
				null, "username=?", new String[] { "admin" }, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
		}
	}

	@Test
	public void theTabletsOwnSettingsGoToTheSettingTableAndTheTaskService() throws Exception {
		toSettings();
		row(5);
		await(host, () -> host.find("only_transmission_in_WiFi_togglebutton") != null);
		String wifiOnly = setting("transmissionDataInWiFi");
		assertTrue(host.click("only_transmission_in_WiFi_togglebutton"));
		// The toggle flips the stored value between 0 and 1, whichever it started at, and the data
		// class's static wifiSetting must match it.
		assertEquals("0".equals(wifiOnly) ? "1" : "0", setting("transmissionDataInWiFi"));
		assertEquals(setting("transmissionDataInWiFi"), Class.forName(DATA).getField("wifiSetting").get(null));

		row(3);
		await(host, () -> host.find("video_file_types") != null);
		String backup = setting("automaticBackupLocalAlbum");
		assertTrue(host.click("automatic_backup_local_picture_togglebutton"));
		assertEquals("0".equals(backup) ? "1" : "0", setting("automaticBackupLocalAlbum"));
		if ("0".equals(backup)) { // turned off: its options hide; on again
			assertTrue(host.click("automatic_backup_local_picture_togglebutton"));
			assertEquals("0", setting("automaticBackupLocalAlbum"));
		}
		// Clicking the video file type stores 2 as backupFileType.
		assertTrue(host.click("video_file_types"));
		assertEquals("2", setting("backupFileType"));

		row(4);
		await(host, () -> host.find("sysc_every_hour") != null);
		assertTrue(host.click("sysc_every_hour"));
		// Each option writes its value into admin's row straight away.
		assertEquals("2", setting("syscTime"));
		assertTrue(host.click("sysc_rules_hcc_priority_layout"));
		assertEquals("2", setting("syscRule"));
		org.robolectric.shadows.ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf(
				(android.app.AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE));
		boolean syncAlarm = false;
		// Checks every scheduled alarm for one whose PendingIntent carries the sync alarm action;
		// choosing the sync options must have scheduled it.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			android.content.Intent i = org.robolectric.Shadows.shadowOf(a.operation).getSavedIntent();
			syncAlarm |= "com.lenovo.homecloud.asynctask.syncalarmreceiver".equals(i.getAction());
		}
		assertTrue(syncAlarm);

		row(2);
		await(host, () -> host.find("music_broadcast_to_layout") != null);
		assertTrue(host.click("music_broadcast_to_layout"));
		await(host, () -> on(host, "SettingHCCBroadcastDeviceListActivity")
				&& ((android.widget.ListView) host.find("broadcast_device_list")).getCount() > 0);
		((android.widget.ListView) host.find("broadcast_device_list")).performItemClick(null, 0, 0);
		assertTrue(host.click("confirm_bt"));
		await(host, () -> on(host, "SettingFragmentActivity"));
		// The expected name is the name property of the first renderer id in twonky.renderers, the
		// device picked at row 0.
		String player = System.getProperty("twonky.renderer." + System.getProperty("twonky.renderers").split(",")[0] + ".name");
		assertEquals(player, setting("musicDefaultBroadcastToName"));
		await(host, () -> player.equals(text("broadcast_music_to_devname")));
	}

	@Test
	public void updateCheckAboutHelpAndUserAgreement() throws Exception {
		String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
		java.io.File apks = new java.io.File("target/settings-update");
		apks.mkdirs();
		for (java.io.File f : apks.listFiles()) {
			f.delete();
		}
		// The update directory is emptied and given an APK named for the installed version, so the
		// first check finds nothing newer.
		new java.io.File(apks, "HomeCloud_" + version + ".apk").createNewFile();
		update.UpdateHost updates = new update.UpdateHost(apks, update.UpdateHost.PORT);
		String url = System.getProperty("upgrade.url");
		// The previous upgrade.url is saved, pointed at the local update host, and restored in
		// finally, or cleared if it was unset.
		System.setProperty("upgrade.url", "http://127.0.0.1:" + update.UpdateHost.PORT + update.UpdateHost.CONFIG_PATH);
		try {
			toSettings();
			row(6);
			await(host, () -> host.find("version_info") != null && text("version_info").contains(version));
			int toasts = ShadowToast.shownToastCount();
			assertTrue(host.click("check_for_updates_layout"));
			await(host, () -> ShadowToast.shownToastCount() > toasts);
			assertEquals(host.app.getString(R.string.upgrade_latest_version), ShadowToast.getTextOfLatestToast());
			// Appending 9 to the version gives a file the update check reports as newer, so the
			// next check opens an update dialog.
			new java.io.File(apks, "HomeCloud_" + version + "9.apk").createNewFile();
			assertTrue(host.click("check_for_updates_layout"));
			// cast leaves null as null, and null is not an AlertDialog, so the wait continues
			// until a dialog exists and is showing.
			await(host, () -> android.app.Dialog.class.cast(org.robolectric.shadows.ShadowDialog.getLatestDialog()) instanceof android.app.AlertDialog
					&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
			org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		} finally {
			updates.stop();
			if (url == null) {
				System.clearProperty("upgrade.url");
			} else {
				System.setProperty("upgrade.url", url);
			}
		}

		row(7);
		await(host, () -> host.find("setting_hcc_version_number") != null && text("setting_hcc_version_number").contains(version));
		assertTrue(host.click("setting_hcc_help"));
		// The help list must have one row per entry of help_list; row 1's detail then shows entry
		// 1 of both arrays.
		await(host, () -> list() != null && list().getCount() == host.app.getResources().getStringArray(R.array.help_list).length);
		list().performItemClick(null, 1, 1);
		await(host, () -> on(host, "SettingHelpItemDetailActivity"));
		assertEquals(host.app.getResources().getStringArray(R.array.help_list)[1], text("help_item_title"));
		assertEquals(host.app.getResources().getStringArray(R.array.help_list_detail)[1], text("help_item_detail"));
		back();
		await(host, () -> on(host, "SettingFragmentActivity"));
		back();
		assertTrue(host.click("setting_hcc_user_agreement"));
		await(host, () -> host.find("setting_lenovo_user_agreement") != null);
		// The agreement shown must match the app's asset file, compared after trimming.
		String agreement = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/1033.txt")), "UTF-8");
		assertEquals(agreement.trim(), text("setting_lenovo_user_agreement").trim());
	}

	/** A user's settings list leaves out the box's settings and the account list. */
	@Test
	public void aUserGetsTheUserListWithoutAccountManagement() throws Exception {
		// Starts the box with admin and bob, stores bob's password and taps the box, so the main
		// screen opens signed in as bob.
		FindDeviceActivityLoginTest.toDeviceList(host, "admin:secret1::admin,bob:bobpass1:bob@home.example:user", FindDeviceActivityLoginTest.SET_UP);
		FindDeviceActivityLoginTest.storePassword("bob", "bobpass1");
		FindDeviceActivityLoginTest.tapBox(host);
		await(host, () -> on(host, "MainActivity"));
		host.click("dialog_button2");
		host.click("left_button");
		// A user's menu has 7 rows, against the admin's 8.
		await(host, () -> on(host, "SettingFragmentActivity") && "bob@home.example".equals(text("account_email_info"))
				&& menu().getCount() == 7);
		assertFalse(host.find("management_other_account_layout").isShown());
		// music_broadcast_to_layout, on row 2 for the admin, is on row 1 here, one row earlier.
		row(1);
		await(host, () -> host.find("music_broadcast_to_layout") != null);
	}
}
