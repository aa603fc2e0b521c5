package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Job: after a crash the app starts again and says it had stopped. */
@RunWith(RobolectricTestRunner.class)
public class BeaconApplicationTest {

	@Before
	public void inBuild() {
		FindDeviceActivityLoginTest.assumeInBuild();
	}

	@Test
	public void aCrashRestartsTheAppWhichSaysSo() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		FindDeviceActivityLoginTest.newProcess();
		SecurityManager before = System.getSecurityManager();
		// checkExit throws, so a System.exit call in the handler unwinds back to this test. The
		// empty checkPermission lets every other check pass, including putting the old manager
		// back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("the process ends here");
			}

			@Override
			public void checkPermission(Permission p) {
			}
		});
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("crash"));
			// Reached only if the handler returned without asking for an exit.
			fail();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}

		// The restart was queued as a started activity, so it is built by hand here to see what it
		// shows.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(FindDeviceActivityLoginTest.APP + "StartActivity", restart.getComponent().getClassName());
		Robolectric.buildActivity(Class.forName(restart.getComponent().getClassName()).asSubclass(android.app.Activity.class), restart).setup();
		assertEquals(app.getString(R.string.exception), ShadowToast.getTextOfLatestToast());
	}
}
