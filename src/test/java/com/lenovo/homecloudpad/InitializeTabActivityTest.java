package com.lenovo.homecloudpad;

import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.APP;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.DATA;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.await;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.call;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.on;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.tapBox;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.toDeviceList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: set up a new box (its language, the admin's password and e-mail, its Wi-Fi, a vendor account), then sign in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class InitializeTabActivityTest {
	final AppHost host = new AppHost();

	@Before
	public void inBuild() {
		FindDeviceActivityLoginTest.assumeInBuild();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void aNewBoxIsSetUpStepByStepAndTheMainScreenOpens() throws Exception {
		// An empty init list means no setup step is done, so tapping the box shows a dialog whose
		// second button opens the wizard.
		toDeviceList(host, "admin:admin::admin", "");
		tapBox(host);
		await(host, () -> host.find("dialog_button2") != null && host.find("dialog_button2").isShown());
		host.click("dialog_button2");
		await(host, () -> on(host, "InitializeTabActivity"));
		// The language step finishes with no input from the test, and the box must then hold
		// English.
		await(host, () -> host.box.state.initDone.contains("language"));
		assertEquals("en", host.box.state.language);

		type("account_password_input", "newpass1");
		type("account_email_input", "admin@home.example");
		host.click("confirm_button");
		ListView networks = (ListView) host.find("wifi_list");
		// Waits until more than two networks are listed, then picks the one at position 1.
		await(host, () -> networks.getAdapter().getCount() > 2);
		networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 1);
		// The captcha typed on the next tab comes from the box state, so both the Wi-Fi step and a
		// captcha must exist before the fields are filled.
		await(host, () -> host.box.state.initDone.contains("wifi") && host.box.state.captcha != null);

		type("lenovo_id_input", "me@vendor.example");
		type("lenovo_password_input", "vendorpw1");
		type("verification_edit", host.box.state.captcha);
		((CheckBox) host.find("agree")).setChecked(true);
		host.click("register_button");
		await(host, () -> on(host, "MainActivity"));
		// Any dialog that belongs to the wizard and is still showing once the main screen is up
		// fails the test.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("the login's progress dialog is left up", d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() instanceof InitializeTabActivity);
		}

		assertEquals("newpass1", host.box.state.users.get("admin").password);
		assertEquals("admin@home.example", host.box.state.users.get("admin").email);
		assertEquals(2, host.box.state.wifi.get(1).state);
		assertEquals("me@vendor.example", host.box.state.vendorId);
		assertTrue(host.box.state.initialised());
		assertEquals("admin", host.box.state.user((String) call(DATA, "getAccessId")));
	}

	@Test
	public void theLanguageListSetsTheBoxsLanguageAndOpensTheWizard() throws Exception {
		toDeviceList(host, "admin:admin::admin", "");
		call(APP + "network.WSClient", "setIp", "127.0.0.1");
		call(APP + "network.WSClient", "setPort", 80);
		host.app.startActivity(new Intent().setClassName(host.app, APP + "LanguageListAcitivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		await(host, () -> host.texts().contains("German"));
		ListView languages = (ListView) host.find("language_listView");
		// Position 4 is tapped, and the box must then hold the code de.
		languages.performItemClick(null, 4, 4);
		await(host, () -> on(host, "InitializeTabActivity"));
		assertEquals("de", host.box.state.language);
	}

	/** Skipping the vendor account signs in as admin; a box whose admin step is not done answers 9996. */
	@Test
	public void signingInToABoxNotSetUpGetsItsCodeAndTheLoginScreen() throws Exception {
		// Language and Wi-Fi are done but the admin step is not, so the sign-in after skipping is
		// answered with the not-initialised code shown in the toast.
		toDeviceList(host, "admin:admin::admin", "language,wifi");
		call(APP + "network.WSClient", "setIp", "127.0.0.1");
		call(APP + "network.WSClient", "setPort", 80);
		// tabIndex 2 is expected to open the wizard on the tab that holds skip_button; the
		// dialog's second button then confirms the skip.
		host.app.startActivity(new Intent().setClassName(host.app, APP + "InitializeTabActivity").putExtra("tabIndex", 2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		await(host, () -> on(host, "InitializeTabActivity"));
		host.click("skip_button");
		host.click("dialog_button2");
		await(host, () -> on(host, "LoginLocalActivity"));
		assertEquals(host.app.getString(R.string.odm_error_action_hcc_not_initialize), ShadowToast.getTextOfLatestToast());
		// Skipping the account still marks the vendor-account step done on the box.
		assertTrue(host.box.state.initDone.contains("lenovo_id"));
	}

	/**
	 * Replaces the text of the EditText with this id name; a missing view or one that is not an
	 * EditText throws.
	 */
	private void type(String id, String text) {
		((EditText) host.find(id)).setText(text);
	}
}
