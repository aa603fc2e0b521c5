/*
 * Runs DeviceSearchInLocalNet against a BoxHost announcing two boxes and checks, through the
 * listener, that each box is reported with its id, name, loopback IP, "uuid:" plus id as UPnP id
 * and net type 1. It then checks that stopping the host makes the search remove both.
 */
package com.lenovo.homecloudpad.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lenovo.homecloudpad.content.HCCDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import box.BoxHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchInLocalNetTest {

	/** Each box found carries its description's name and id, the LOCATION's host and its USN; byebye drops it. */
	@Test
	public void findsEachAnnouncedBoxAndDropsItOnByebye() throws Exception {
		// Set before the box and the search start, so code reading ssdp.address then sees
		// BoxHost.HOST.
		System.setProperty("ssdp.address", BoxHost.HOST);
		Properties settings = new Properties();
		settings.setProperty("box.1.id", "HC-A");
		settings.setProperty("box.1.name", "Living room");
		settings.setProperty("box.2.id", "HC-B");
		settings.setProperty("box.2.name", "Study");
		BoxHost box = new BoxHost(settings);
		box.start();
		// Synchronized because the listener may be called off the test thread while await polls
		// these lists.
		final List<HCCDeviceData> found = Collections.synchronizedList(new ArrayList<HCCDeviceData>());
		final List<String> removed = Collections.synchronizedList(new ArrayList<String>());
		DeviceSearchInLocalNet search = DeviceSearchInLocalNet.getInstance();
		try {
			search.start(new DeviceSearchInLocalNet.DeviceAsyCallBackListener() {
				public void addHccDeviceEvent(HCCDeviceData d) {
					found.add(d);
				}

				public void removeHccDeviceEvent(HCCDeviceData d) {
					removed.add(d.getId());
				}
			});
			await(() -> found.size() == 2);
			List<String> seen = new ArrayList<String>();
			for (HCCDeviceData d : found) {
				seen.add(d.getId() + " " + d.getName() + " " + d.getIp() + " " + d.getUpnpId() + " " + d.getNetType());
			}
			// Discovery order isn't fixed, so the ids are sorted before comparing.
			Collections.sort(seen);
			assertEquals("[HC-A Living room 127.0.0.1 uuid:HC-A 1, HC-B Study 127.0.0.1 uuid:HC-B 1]", seen.toString());
		} finally {
			// Stopping the host is what should make the search report both boxes removed.
			box.stop();
		}
		try {
			await(() -> removed.containsAll(Arrays.asList("HC-A", "HC-B")));
		} finally {
			// getInstance returns a shared search, so it is destroyed even if the removal wait
			// fails.
			search.destroy();
		}
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so posted callbacks
	 * run; the final assert fails if the condition never held.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, done.call());
	}
}
