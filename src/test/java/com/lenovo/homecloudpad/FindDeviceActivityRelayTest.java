package com.lenovo.homecloudpad;

import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.await;
import static com.lenovo.homecloudpad.FindDeviceActivityLoginTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.androidp2p.P2PBindRequest;
import com.lenovo.androidp2p.P2PInit;
import com.lenovo.androidp2p.handler.LocalRequestServer;
import com.lenovo.homecloudpad.network.WSClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import box.BoxLink;
import box.BoxTunnel;

/**
 * Job: a box found over the Internet (through the vendor account, not on this network) is tapped in the device
 * list; the app forwards a local port to the box's port 80 through the relay tunnel, signs in and lists files
 * through 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class FindDeviceActivityRelayTest {
	final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
		System.clearProperty("lsf.account");
		System.clearProperty("ssdp.address");
	}

	/** The device list with the box listed as reached over the Internet, its stored password admin/secret1. */
	void toRelayedBox() throws Exception {
		FindDeviceActivityLoginTest.newProcess();
		System.setProperty("lsf.account", "user@example.com");
		System.setProperty("ssdp.address", "127.0.0.2"); // no box answers the search on this network
		RuntimeEnvironment.getApplication().getSharedPreferences("HomeCloud", 0).edit().putBoolean("lenovo_user_agreement_visible", false).commit();
		Properties s = new Properties();
		s.setProperty("box.users", "admin:secret1:admin@home.example:admin");
		s.setProperty("box.init", FindDeviceActivityLoginTest.SET_UP);
		s.setProperty("box.data", "target/relay-box");
		new File("target/relay-box/Holidays").mkdirs();
		host.launch(s);
		await(host, () -> on(host, "FindDeviceActivity") && host.texts().contains("Home Cloud") && host.texts().contains("Internet"));
		FindDeviceActivityLoginTest.storePassword("admin", "secret1");
	}

	@Test
	public void aRelayedBoxIsSignedInAndListedThroughTheTunnel() throws Exception {
		toRelayedBox();
		FindDeviceActivityLoginTest.tapBox(host);
		await(host, () -> on(host, "MainActivity"));
		assertEquals("127.0.0.1", WSClient.getIp());
		assertNotEquals(80, WSClient.getPort());
		assertEquals("admin", host.box.state.user((String) FindDeviceActivityLoginTest.call(FindDeviceActivityLoginTest.DATA, "getAccessId")));

		host.click("public_file_btn");
		await(host, () -> on(host, "FileManageActivity") && host.texts().contains("Holidays"));
		assertFalse(host.relay.paired.isEmpty());
	}

	/** The box never answers the init: the local connection's handler gives up after its wait, with no bind and no terminate. */
	@Test
	public void aTunnelTheBoxNeverAcceptsEndsAfterTheWait() throws Exception {
		toRelayedBox();
		BoxLink box = host.links.get(0);
		box.tunnel = null;
		FindDeviceActivityLoginTest.tapBox(host);
		JSONObject init;
		while ((init = box.inbox.poll(20, TimeUnit.SECONDS)) != null && !"P2PPROXY".equals(init.getString("client_name"))) {
		}
		assertNotNull("no init reached the box", init);
		assertEquals("init 80", init.getJSONObject("body").getString("action") + " " + init.getJSONObject("body").getInt("targetPort"));
		String sid = init.getJSONObject("body").getString("fromsid");
		LocalRequestServer forward = P2PInit.getServer(80);
		assertTrue(forward.getLocalTasksManager().isExist(sid));
		for (int i = 0; i < 700 && forward.getLocalTasksManager().isExist(sid); i++) {
			host.runFor(100); // the handler waits 60 s for the accept
		}
		assertFalse(forward.getLocalTasksManager().isExist(sid));
		assertTrue(host.relay.paired.isEmpty());
		for (JSONObject frame : box.inbox) {
			assertNotEquals("terminate", frame.getJSONObject("body").optString("action"));
		}
	}

	/** The box accepts but the relay can't be reached: the local connection's handler ends at once and leaves the server. */
	@Test
	public void aTunnelWhoseRelayIsDownEndsAtOnce() throws Exception {
		toRelayedBox();
		host.relay.stop();
		BoxLink box = host.links.get(0);
		BoxTunnel tunnel = box.tunnel;
		box.tunnel = null;
		FindDeviceActivityLoginTest.tapBox(host);
		JSONObject init;
		while ((init = box.inbox.poll(20, TimeUnit.SECONDS)) != null && !"P2PPROXY".equals(init.getString("client_name"))) {
		}
		assertNotNull("no init reached the box", init);
		String sid = init.getJSONObject("body").getString("fromsid");
		box.tunnel = tunnel; // the app's retry is accepted as usual, so no connection is left waiting for an accept
		box.send("message", init.getString("from_device"), "P2PPROXY", "P2PPROXY",
				new JSONObject().put("action", "accept").put("fromsid", "box_1").put("tosid", sid).put("targetPort", 80));
		LocalRequestServer forward = P2PInit.getServer(80);
		await(host, () -> !forward.getLocalTasksManager().isExist(sid));
	}

	/** A proxy's answer to the tunnel's CONNECT that has header lines after its status line confirms the connect. */
	@Test
	public void aProxyAnswerWithHeaderLinesConfirmsTheConnect() {
		assertTrue(P2PBindRequest.confirmResult(ByteBuffer.wrap("HTTP/1.0 200 Connection established\r\nProxy-agent: proxy/1.0\r\n\r\n".getBytes())));
	}
}
