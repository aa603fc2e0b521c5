package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.lenovo.homecloudpad.data.HomeCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Job: tap a box in the device list, sign in with the stored password, reach the main screen. The app's
 * screens are reached by name (they join the build with the other areas' resources): these tests run once
 * MainActivity is in the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class FindDeviceActivityLoginTest {
	static final String APP = "com.lenovo.homecloudpad.", DATA = APP + "data.HomeCloudData";
	static final String SET_UP = "language,admin,wifi,lenovo_id";
	final AppHost host = new AppHost();

	@Before
	public void inBuild() {
		assumeInBuild();
	}

	@After
	public void stop() {
		host.stop();
	}

	static void assumeInBuild() {
		try {
			Class.forName(APP + "MainActivity");
		} catch (ClassNotFoundException e) {
			assumeTrue("the main screen is not in the build yet", false);
		}
	}

	/** Calls the method of this name and argument count on target (a Class for a static one). */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object call(String className, String name, Object... args) throws Exception {
		return call(Class.forName(className), name, args);
	}

	static void setStatic(String className, String name, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static boolean on(AppHost host, String screen) {
		return host.top() != null && host.top().getLocalClassName().equals(screen);
	}

	/** A test is a new run of the app: the app's session statics go back to their first values. */
	static void newProcess() throws Exception {
		setStatic(DATA, "accessId", "11111111111111111111111111111111");
		setStatic(DATA, "group", "admin");
		setStatic(DATA, "userName", "admin");
		setStatic(DATA, "password", "admin");
		setStatic(DATA, "taskService", null);
		setStatic(APP + "network.SocketClient", "mSocketClient", null);
	}

	/** Starts the app past the agreement on a box with these users and finished setup steps, and waits for the device list. */
	static AppHost toDeviceList(AppHost host, String users, String init) throws Exception {
		newProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("HomeCloud", 0).edit()
				.putBoolean("lenovo_user_agreement_visible", false).commit();
		Properties s = new Properties();
		s.setProperty("box.users", users);
		s.setProperty("box.init", init);
		host.launch(s);
		await(host, () -> on(host, "FindDeviceActivity") && host.texts().contains("Local network"));
		return host;
	}

	static void tapBox(AppHost host) throws Exception {
		call(host.top(), "onItemClick", null, null, 0, 0L);
	}

	static void await(AppHost host, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			host.runFor(100);
		}
		assertTrue(done.call());
	}

	/** Stores the password the device list signs in with. */
	static void storePassword(String user, String password) {
		ContentValues row = new ContentValues();
		row.put("deviceUuid", "HC-0001");
		row.put("user", user);
		row.put("password", password);
		RuntimeEnvironment.getApplication().getContentResolver().insert(HomeCloud.AutoLoginTableData.CONTENT_URI, row);
	}

	/** The password stored for the box, "" when blanked, null when none. */
	static String storedPassword() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				HomeCloud.AutoLoginTableData.CONTENT_URI, null, "deviceUuid=?", new String[] { "HC-0001" }, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("password")) : null;
		} finally {
			c.close();
		}
	}

	/** From the main screen reached by signing in as admin/secret1. */
	static AppHost toMainScreen(AppHost host) throws Exception {
		toDeviceList(host, "admin:secret1:admin@home.example:admin,bob:bobpass1:bob@home.example:user", SET_UP);
		storePassword("admin", "secret1");
		tapBox(host);
		await(host, () -> on(host, "MainActivity"));
		return host;
	}

	@Test
	public void tappingABoxSignsInWithTheStoredPasswordAndOpensTheMainScreen() throws Exception {
		toMainScreen(host);

		assertEquals("admin", host.box.state.user((String) call(DATA, "getAccessId")));
		assertEquals(host.box.state.udn, call(DATA, "getHccUuid"));
		assertEquals(host.box.state.renderUdn, call(host.app, "getRenderUdn"));
		assertEquals("admin", call(DATA, "getGroup"));
		assertEquals(8080, call(host.app, "getWebdavport"));
		assertTrue(host.top().getIntent().getBooleanExtra("first_login", false));
	}

	/** A stored password the box refuses (9999) is blanked, and the login screen asks for the user's password. */
	@Test
	public void aRefusedStoredPasswordIsBlankedAndTheLoginScreenOpens() throws Exception {
		toDeviceList(host, "admin:secret1::admin", SET_UP);
		storePassword("admin", "old-secret");
		tapBox(host);
		await(host, () -> on(host, "LoginLocalActivity"));

		assertEquals("admin", host.top().getIntent().getStringExtra("userName"));
		assertEquals("", storedPassword());
		assertEquals(host.app.getString(R.string.odm_error_password_error), ShadowToast.getTextOfLatestToast());
	}
}
