/*
 * Covers the manual login screen: signing in with a wrong password, an unknown user, an inactive
 * account and finally the right one, the back paths to the device list, and the forgotten-password
 * mail. The box's users are given as name:password:mail:group entries, and a fifth field marks one
 * as inactive. toLoginScreen also stores a settings row for bob, so the account drop-down offers
 * him. The box's answers arrive as toasts, and the simulated box state records the signed-in user
 * and any sent mail.
 */
package com.lenovo.homecloudpad;

import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.DATA;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.SET_UP;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.await;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.call;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.on;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.storedPassword;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.tapBox;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.toDeviceList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lenovo.homecloudpad.data.HomeCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs: sign in by hand on the login screen, or go back to the device list; ask the box to mail a forgotten password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class LoginLocalActivityTest {
	final AppHost host = new AppHost();

	@Before
	public void inBuild() {
		FindDeviceActivityLoginTest.assumeInBuild();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** With no stored password, tapping the box opens the login screen; the drop-down offers bob, whose known accounts this tablet has. */
	private void toLoginScreen() throws Exception {
		// No auto-login row is stored for the box, so tapping it opens the login screen instead of
		// signing in.
		toDeviceList(host, "admin:secret1:admin@home.example:admin,bob:bobpass1:bob@home.example:user,eve:evepass1::user:inactive", FindDeviceActivityLoginTest.SET_UP);
		ContentValues row = new ContentValues();
		row.put("username", "bob");
		row.put("deviceUuid", "HC-0001");
		// A settings row linking bob to HC-0001 is what puts bob in the drop-down.
		RuntimeEnvironment.getApplication().getContentResolver().insert(HomeCloud.SettingTableData.CONTENT_URI, row);
		tapBox(host);
		await(host, () -> on(host, "LoginLocalActivity"));
		host.click("drop_down_icon");
		ListView accounts = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.account_list);
		// Entry 0 of the drop-down must be bob, since picking it has to fill local_account with
		// his name.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		assertEquals("bob", text("local_account"));
	}

	@Test
	public void aWrongPasswordGetsTheBoxsAnswerAndTheRightOneOpensTheMainScreen() throws Exception {
		toLoginScreen();
		type("password_input", "wrong1");
		host.click("login_button");
		await(host, () -> host.app.getString(R.string.odm_error_password_error).equals(ShadowToast.getTextOfLatestToast()));
		// Only the account changes here, and the wrong password from before is still typed; the
		// box answers that the user does not exist.
		type("local_account", "nobody");
		host.click("login_button");
		await(host, () -> host.app.getString(R.string.odm_error_user_not_exist).equals(ShadowToast.getTextOfLatestToast()));
		// eve's password is right but her entry is marked inactive, so the box refuses her.
		type("local_account", "eve");
		type("password_input", "evepass1");
		host.click("login_button");
		await(host, () -> host.app.getString(R.string.odm_error_action_user_not_active).equals(ShadowToast.getTextOfLatestToast()));

		type("local_account", "bob");

		type("password_input", "bobpass1");
		host.click("login_button");
		await(host, () -> on(host, "MainActivity"));
		assertEquals("bob", host.box.state.user((String) call(DATA, "getAccessId")));
		// A successful manual login stores the password it used for the box.
		assertEquals("bobpass1", storedPassword());
	}

	/**
	 * The title's back button, and Back, return to the one device list (brought forward), where Back ends the app.
	 * The screen never shows its custom title (the feature is not requested), so the button's click is handed over.
	 */
	@Test
	public void backReturnsToTheOneDeviceListWhereBackEndsTheApp() throws Exception {
		toDeviceList(host, "admin:secret1::admin", SET_UP);
		tapBox(host);
		await(host, () -> on(host, "LoginLocalActivity"));
		// A plain view carrying left_button's id is passed to the screen's own click listener.
		View titleBack = new View(host.top());
		titleBack.setId(R.id.left_button);
		((View.OnClickListener) host.top()).onClick(titleBack);
		await(host, () -> on(host, "FindDeviceActivity"));
		// One screen left means the device list was brought forward, not opened a second time.
		assertEquals(1, host.screens.size());
		tapBox(host);
		await(host, () -> on(host, "LoginLocalActivity"));
		host.top().onBackPressed();
		await(host, () -> on(host, "FindDeviceActivity"));
		assertEquals(1, host.screens.size());

		// Back on the device list ends the app, so no top screen remains.
		host.top().onBackPressed();
		host.runFor(100);
		assertNull(host.top());
	}

	@Test
	public void aForgottenPasswordIsMailedToTheUsersAddress() throws Exception {
		toLoginScreen();
		host.click("find_password");
		await(host, () -> on(host, "UserForgetPasswordActivity"));
		assertEquals("bob", text("local_account"));
		type("email_input", "bob@home.example");
		host.click("send_button");
		// After the mail is sent the app returns to the device list.
		await(host, () -> on(host, "FindDeviceActivity"));

		assertEquals(host.app.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
		// The box records each mail as address, colon, text; exactly one mail must go out, and it
		// must carry bob's password.
		assertEquals("[bob@home.example: the password of bob is bobpass1]", host.box.state.mails.toString());
	}

	/**
	 * Reads the current text of the EditText with this id name.
	 */
	private String text(String id) {
		return ((EditText) host.find(id)).getText().toString();
	}

	private void type(String id, String text) {
		((EditText) host.find(id)).setText(text);
	}
}
