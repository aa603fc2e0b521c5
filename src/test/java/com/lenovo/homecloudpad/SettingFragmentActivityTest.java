package com.lenovo.homecloudpad;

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
		await(host, () -> on(host, "SettingFragmentActivity") && "admin@home.example".equals(text("account_email_info")));
	}

	private String text(String id) {
		return host.find(id) == null ? null : ((TextView) host.find(id)).getText().toString();
	}

	private void type(String id, String text) {
		((TextView) host.find(id)).setText(text);
	}

	/** Opens a screen by clicking open, fills it, confirms and waits until it has left. */
	private void fill(String open, String screen, String confirm, String... idsAndTexts) throws Exception {
		assertTrue(host.click(open));
		await(host, () -> on(host, screen));
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			type(idsAndTexts[i], idsAndTexts[i + 1]);
		}
		int toasts = ShadowToast.shownToastCount();
		assertTrue(host.click(confirm));
		await(host, () -> !on(host, screen) || ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void ownAccountChangesItsEmailAndPasswordAndLogsOut() throws Exception {
		toSettings();
		fill("account_email_layout", "SettingAcountModifyEmailActivity", "confirm_button",
				"setting_account_email_input", "new@home.example", "setting_account_password_input", "secret1");
		await(host, () -> "new@home.example".equals(text("account_email_info")));
		assertEquals("new@home.example", host.box.state.users.get("admin").email);

		fill("modify_account_password", "SettingAccountModifyPasswordActivity", "confirm_button",
				"setting_account_old_password_input", "wrong1", "setting_account_new_password_input", "secret2");
		assertEquals(host.app.getString(R.string.odm_error_password_error), ShadowToast.getTextOfLatestToast());
		assertEquals("secret1", host.box.state.users.get("admin").password);
		type("setting_account_old_password_input", "secret1");
		assertTrue(host.click("confirm_button"));
		await(host, () -> on(host, "SettingFragmentActivity"));
		assertEquals("secret2", host.box.state.users.get("admin").password);
		assertEquals("secret2", storedPassword());
		assertEquals("secret2", call(DATA, "getPassword"));

		String session = (String) call(DATA, "getAccessId");
		assertTrue(host.click("setting_exit"));
		assertTrue(host.click("dialog_button2"));
		await(host, () -> on(host, "LoginLocalActivity"));
		assertEquals(null, host.box.state.user(session));
		assertFalse(host.box.state.access.containsKey(session));
	}
}
