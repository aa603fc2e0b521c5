/*
 * Runs the device-link service inside Robolectric against local profile, XMPP and box hosts, and
 * calls it only through its AIDL binder. signIn starts the three hosts, makes Wi-Fi the active
 * network, binds, logs in, and waits until the XMPP listener reports 0 and the box comes online.
 * signOut destroys the service and stops the hosts. Listener callbacks become strings in the
 * events queue, which await reads while running the main looper, and boxGets reads the JSON frames
 * the box receives. Tests that sign in again call destroy and then bind.
 */
package com.lenovo.meplus.deviceservice.superdevicelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.TaskInfoSendTo;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import box.BoxHost;
import box.BoxLink;
import cloud.ProfileHost;
import cloud.XmppHost;

/** The device-link service as a bound caller sees it, signed in, with the cloud and a box of the same account. */
@RunWith(RobolectricTestRunner.class)
public class SuperDeviceLinkServiceTest {
	/**
	 * BOX is the id of the box that BoxHost holds for the account set in signIn.
	 */
	static final String ACCOUNT = "user@example.com", BOX = "HC-0001";
	/**
	 * Binder callbacks add strings here from the service's threads, and await takes them on the
	 * test thread.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	ProfileHost cloud;
	XmppHost xmpp;
	BoxLink box;
	ServiceController<? extends Service> service;
	/**
	 * link is the binder interface; self is this device's id, which the box uses as the target of
	 * the frames it sends.
	 */
	ISuperDeviceLink link;
	String self;

	@Before
	public void signIn() throws Exception {
		cloud = new ProfileHost("http://127.0.0.1:8088/api/v1");
		cloud.start();
		xmpp = new XmppHost(5222, "127.0.0.1");
		xmpp.start();
		Properties settings = new Properties();
		settings.setProperty("box.account", ACCOUNT);
		// The box.account setting ties the box to ACCOUNT, so after login the service lists it.
		box = new BoxLink(new BoxHost(settings).boxes.get(BOX), settings);
		box.start();
		// Wi-Fi is active before the service is created, so it starts with a LAN network.
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		bind();
		self = link.getSelfDeviceId();
		link.login(ACCOUNT, "ST-1");
		// await drops non-matching events, so these waits must follow arrival order: XMPP status 0
		// first, then the box online with type "1".
		await("xmpp 0");
		await("online " + BOX + " 1");
	}

	@After
	public void signOut() throws InterruptedException {
		// service stays null when signIn failed before bind.
		if (service != null) {
			destroy();
		}
		for (Object host : new Object[] { box, xmpp, cloud }) {
			if (host != null) {
				// The hosts share no type, so stop is called reflectively; ones still null because
				// signIn failed early are skipped.
				ReflectionHelpers.callInstanceMethod(host, "stop");
			}
		}
	}

	/** Starts the service that the app's bind intent names, as the system would, takes its binder and listens. */
	void bind() throws Exception {
		Intent intent = new Intent("com.lenovo.superdevicelink.StartSuperDeviceLinkService").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The service class is resolved from the manifest entry for the bind action rather than
		// named in the test.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
		// For a binder from the same process, asInterface returns the stub itself, so calls run
		// directly on the calling thread.
		link = ISuperDeviceLink.Stub.asInterface(service.get().onBind(intent));
		link.registerXmppListener(new ISFXmppListener.Stub() {
			public void onNotifyXmppStat(int errno) { events.add("xmpp " + errno); }
			public void onLoseNetwork() { events.add("lost"); }
			// toString gives each listener object a distinct key.
			public String getKey() { return toString(); }
		});
		link.registerDeviceListener(new ISFDeviceListener.Stub() {
			public void onDeviceUpdate(SFDeviceInfo device) { }
			public void onDeviceSelfUpdate(SFDeviceInfo device) { }
			public void onDeviceOnline(SFDeviceInfo device, String type) { events.add("online " + device.m_pDeviceId + " " + type); }
			public void onDeviceOffline(SFDeviceInfo device, String type) { events.add("offline " + device.m_pDeviceId); }
			public String getKey() { return toString(); }
			public void onServiceOn(String deviceId, SFServiceInfo s) { }
			public void onServiceOff(String deviceId, SFServiceInfo s) { }
		});
	}

	/** Destroys the service and waits until its exit (on a thread of its own) has finished. */
	void destroy() throws InterruptedException {
		service.destroy();
		// getLinkAPI returns null once the service's exit thread has finished; the wait lasts at
		// most 500 × 20 ms, about ten seconds.
		for (int i = 0; i < 500 && ReflectionHelpers.callInstanceMethod(service.get(), "getLinkAPI") != null; i++) {
			Thread.sleep(20);
		}
	}

	static void network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set reflectively, making the reported name
		// "WIFI" or "MOBILE".
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/** Waits for an event, running the main looper meanwhile (broadcasts and alarms are delivered there). */
	String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Each pass idles the main looper and then waits up to 50 ms, for about 15 seconds
			// over 300 passes; events that do not match the prefix are discarded.
			String e = events.poll(50, TimeUnit.MILLISECONDS);
			if (e != null && e.startsWith(prefix)) {
				return e;
			}
		}
		throw new AssertionError("no " + prefix + " in time");
	}

	JSONObject boxGets(String type) throws InterruptedException {
		JSONObject frame;
		// Frames of other types are discarded; a 5-second gap with no frame ends the loop with
		// null, and the assertion fails.
		while ((frame = box.inbox.poll(5, TimeUnit.SECONDS)) != null && !frame.optString("message_type").equals(type)) {
		}
		assertNotNull("the box got no " + type, frame);
		return frame;
	}

	@Test
	public void servicesAreAnnouncedAndTheBoxIsListed() throws Exception {
		ISFGeneralRequestListener none = new ISFGeneralRequestListener.Stub() {
			public void onRequestSendTo(String from, String to, String client, String body) { }
		};
		// A second registration under the same name returns -1, and the box sees only one online
		// service_change.
		assertEquals(0, link.registerService("photos", "share", "photos-1", true, none));
		assertEquals(-1, link.registerService("photos", "share", "photos-1", true, none));
		// The box receives the service change as a "message" frame whose body carries the action,
		// the service name and its status.
		JSONObject on = boxGets("message").getJSONObject("body");
		assertEquals("service_change photos online", on.getString("action") + " " + on.getString("service_name") + " " + on.getString("service_status"));
		assertEquals(0, link.unregisterService("photos"));
		assertEquals("offline", boxGets("message").getJSONObject("body").getString("service_status"));
		assertEquals(0, link.registerService("photos", "share", "photos-1", true, none));
		link.unregisterService("photos");

		// The box is listed first, with alias "Home Cloud", type "hcc" and status "online", and it
		// is the only device.
		assertEquals(BOX, link.GetDeviceIdList().get(0));
		assertEquals("Home Cloud", link.GetDeviceAliasList().get(0));
		SFDeviceInfo info = link.GetDeviceInfoById(BOX);
		assertEquals("hcc online", info.m_pDeviceType + " " + info.m_pStatus);
		assertEquals(1, link.GetDeviceInfoList().size());

		// signed in again, the service starts from the account's devices that the cloud knows, the box offline
		box.stop();
		// Stopping the box makes the service report it offline before the service is torn down.
		await("offline " + BOX);
		destroy();
		bind();
		link.login(ACCOUNT, "ST-2");
		await("xmpp 0");
		// After logging in again, the initial list comes from the account's devices that the cloud
		// knows, with the box still marked offline.
		assertEquals(BOX + " offline", link.GetInitialDeviceInfoList().get(0).m_pDeviceId + " " + link.GetInitialDeviceInfoList().get(0).m_pStatus);
	}

	@Test
	public void messagesReachTheBoxAndTheListeners() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		link.registerMessageListener(new ISFMessageListener.Stub() {
			public void onRecvMessage(String from, String client, String msg) { got.add(from + " " + client + " " + msg); }
			public String getKey() { return "notes"; }
		});
		// The message is addressed to the box under client "notes"; the box sees that client and
		// the body's text.
		assertEquals(0, link.sendMessageEx(BOX, "notes", "notes", "{\"text\":\"hi\"}", 0));
		JSONObject frame = boxGets("message");
		assertEquals("notes hi", frame.getString("client_name") + " " + frame.getJSONObject("body").getString("text"));
		assertEquals(0, link.broadcastMessage("notes", "{\"text\":\"all\"}", 0));
		frame = boxGets("message");
		// A broadcast reaches the box with the service name "message_service".
		assertEquals("message_service all", frame.getString("service_name") + " " + frame.getJSONObject("body").getString("text"));

		// The frame targets this device and the client "notes", which the registered listener's
		// key matches, so the listener gets the sender BOX, the client and the raw body.
		box.send("message", self, "notes", "notes", new JSONObject().put("text", "back"));
		assertEquals(BOX + " notes {\"text\":\"back\"}", got.poll(5, TimeUnit.SECONDS));

		// another app or module of this device sends through the service's broadcast entry
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lenovo.meplus.sdk.message").putExtra("msg", "{\"text\":\"entry\"}"));
		// The broadcast is delivered to the service's receiver on the main looper, and the service
		// forwards it to the box under the client "core_service".
		shadowOf(Looper.getMainLooper()).idle();
		frame = boxGets("message");
		assertEquals("core_service entry", frame.getString("client_name") + " " + frame.getJSONObject("body").getString("text"));
	}

	@Test
	public void requestsResponsesAndPushesGoBothWays() throws Exception {
		BlockingQueue<String> progress = new LinkedBlockingQueue<String>();
		// Registering returns 0; pushes for the client "sender" are later turned into onProgress
		// calls.
		assertEquals(0, link.registerCupClient("sender", new ISFGeneralResponseListener.Stub() {
			public void onProgress(String from, TaskInfoSendTo task, String done, String total, String status, String body) {
				progress.add(task.getDeviceId() + " " + task.getTaskId() + " " + done + "/" + total + " " + status);
			}
		}));
		// a send-to: the box's "cup" service answers after a while with the task it created
		new Thread(() -> {
			try {
				JSONObject request = boxGets("request");
				// Answering 300 ms late shows that syncRequest blocks for the response instead of
				// returning at once.
				Thread.sleep(300);
				box.send("response", self, request.getString("client_name"), "cup",
						new JSONObject().put("action", "download").put("task_id", "42").put("return_val", "success"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		// syncRequest returns the task_id taken from the cup service's response.
		assertEquals("42", link.syncRequest(self, BOX, "sender", "1", "cup", "{\"action\":\"download\",\"file_name\":\"a.jpg\"}", 4));
		// The push's counts and status reach onProgress together with the sending device and the
		// task id.
		box.send("push", self, "sender", "cup", new JSONObject().put("action", "download").put("task_id", "42")
				.put("file_finished", "10").put("file_total", "20").put("status", "running"));
		assertEquals(BOX + " 42 10/20 running", progress.poll(5, TimeUnit.SECONDS));

		// the wake-up message reaches the device as a request to the named service
		assertEquals(0, link.sendWakeupMessage("sender", "player", BOX, null, "{\"wake\":\"1\"}"));
		// The wake-up message reaches the box as a request to the "player" service, with the given
		// body.
		JSONObject wake = boxGets("request");
		assertEquals("player 1", wake.getString("service_name") + " " + wake.getJSONObject("body").getString("wake"));

		// the device's own "LSF-link" service answers the box's request to the box
		box.send("request", self, "login", "LSF-link", new JSONObject().put("action", "login"));
		// The service answers a box request addressed to its own "LSF-link" service itself, naming
		// this device as the sender.
		JSONObject answer = boxGets("response");
		assertEquals(self + " LSF-link login", answer.getString("from_device") + " " + answer.getString("service_name") + " "
				+ answer.getJSONObject("body").getString("action"));
	}

	@Test
	public void aCupRequestLeftUnansweredGetsNoEarlierAnswer() throws Exception {
		link.registerCupClient("space", new ISFGeneralResponseListener.Stub() {
			public void onProgress(String from, TaskInfoSendTo task, String done, String total, String status, String body) { }
		});
		// The helper thread answers only the first request, so the second gets no response.
		new Thread(() -> {
			try {
				boxGets("request");
				box.send("response", self, "space", "cup", new JSONObject().put("action", "getMyboxUserInfo")
						.put("return_val", "success").put("space_total", "100").put("space_valid", "40"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		String ask = "{\"action\":\"getMyboxUserInfo\"}";
		// The space response comes back as total and free space joined by a colon; the second
		// request, with id "2" and last argument 1, gets no answer and returns "-65535" rather
		// than the earlier answer.
		assertEquals("100:40", link.syncRequest(self, BOX, "space", "1", "cup", ask, 4));
		assertEquals("-65535", link.syncRequest(self, BOX, "space", "2", "cup", ask, 1));
	}

	@Test
	public void pcAccessGoesThroughThePassport() throws Exception {
		JSONObject account = new JSONObject(link.getAccount());
		// The account id is returned with its "@" written as the escape "\40".
		assertEquals("user\\40example.com", account.getString("id"));
		String code = link.getVerifyCode("pcaccess");
		// A verify code for "pcaccess" is six characters long.
		assertEquals(6, code.length());
		// Authorizing PC-1 returns "0"; the query then lists it, and cancelling empties the list
		// again.
		assertEquals("0", new JSONObject(link.authorizePcAccess("PC-1", 1)).getString("result"));
		assertEquals("[\"PC-1\"]", new JSONObject(link.queryAuthorizedPc()).getJSONObject("data").getJSONArray("list").toString());
		assertEquals("0", new JSONObject(link.cancelAuthorizedPc("PC-1")).getString("result"));
		assertEquals(0, new JSONObject(link.queryAuthorizedPc()).getJSONObject("data").getJSONArray("list").length());
		// a permit with no verify code given out is refused; a refusal drops the code
		link.getVerifyCode("pcaccess");
		assertEquals("0", new JSONObject(link.refusePcAccess("PC-2")).getString("result"));
		// Because the refusal dropped the code, this later authorization returns "1".
		assertEquals("1", new JSONObject(link.authorizePcAccess("PC-2", 0)).getString("result"));
		// The access token for the first sign-in ticket must be non-empty.
		assertTrue(new JSONObject(link.getAccessToken("ST-1", ACCOUNT)).getJSONObject("data").getString("accessToken").length() > 0);
	}

	@Test
	public void aTicketWithPlusSlashAndEqualsStillListsTheBox() throws Exception {
		destroy();
		bind();
		// "+", "/" and "=" change meaning in a URL query unless encoded, and the box must still
		// come online with this ticket.
		link.login(ACCOUNT, "ST+a/b=");
		await("xmpp 0");
		await("online " + BOX + " 1");
	}

	@Test
	public void appLimitsAndMobileDataControlTakeTheDeviceOffTheInternet() throws Exception {
		// an app that wants the LAN alone, and no app that wants the Internet: the XMPP bus stays off
		link.changeAppsLimitation("lan-only", 1, false);
		// With one LAN-only app and none wanting the Internet, the XMPP listener reports 44444
		// instead of logging in.
		await("xmpp 44444");
		Thread.sleep(200); // the login thread takes new logins just after it has told the listeners
		// Clearing the app's limit starts a login again, which reports 0.
		link.changeAppsLimitation("lan-only", 0, false);
		await("xmpp 0");

		link.register3GCtrlListener(new ISF3GCtrlListener.Stub() {
			public void onChangeComplete() { events.add("3g done"); }
			public String getKey() { return "mobile"; }
		});
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// Makes the service receive the change to a mobile network before 3G discovery is turned
		// off.
		shadowOf(Looper.getMainLooper()).idle();
		// Disabling returns 0; the box then goes offline, the network loss is reported, and the 3G
		// listener hears that the change is complete.
		assertEquals(0, link.disable3GNetDiscover());
		await("offline " + BOX);
		await("lost");
		await("3g done");
		// The status reads 1 after disabling and 0 after enabling.
		assertEquals(1, status3G(1));
		assertEquals(0, link.enable3GNetDiscover());
		await("3g done");
		assertEquals(0, status3G(0));
		await("xmpp "); // the new login has ended, whatever its outcome
	}

	/** The 3G discovery status, once it is the one expected (it is set just after the listeners are told). */
	int status3G(int expected) throws Exception {
		// Polls at most 50 times at 20 ms and returns the last value even if it is not the
		// expected one, so the assertion shows what was read.
		for (int i = 0; i < 50 && link.get3GNetDiscoverStatus() != expected; i++) {
			Thread.sleep(20);
		}
		return link.get3GNetDiscoverStatus();
	}
}
