package com.lenovo.homecloudpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import box.BoxHost;
import box.BoxLink;
import cloud.ProfileHost;
import cloud.RelayHost;
import cloud.XmppHost;

/**
 * The app's start under Robolectric, doing what Android would and no more: it starts the box stand-in, starts
 * the launcher activity, runs the main looper on the clock (Robolectric's clock follows the real one), starts
 * each activity and service that the app asks for, connects bindService to the real service's binder, and
 * saves a screenshot of each screen it reaches under target/screens/, printing its activity name and texts.
 * Run: mvn -q test -Dtest=AppHost [-Dapphost.seconds=30] [-Dapphost.taps=view_id,...] [-Dbox.1.id=... -Dbox.1.name=...]
 * [-Dlsf.account=<vendor account>: signed in, with the device-link cloud's stand-ins, the boxes online under it]
 * apphost.taps clicks the named views, one after another, as each comes on screen. Tests reuse the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class AppHost {
	static final long STEP = 50;
	static AppHost current;

	/** One activity on the stack: its controller, the screen that started it for a result, and the request code. */
	static class Screen {
		final ActivityController<? extends Activity> controller;
		final Screen caller;
		final int requestCode;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final List<Screen> screens = new ArrayList<Screen>();
	final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<ComponentName, ServiceController<? extends Service>>();
	BoxHost box;
	ProfileHost cloud;
	XmppHost xmpp;
	RelayHost relay;
	final List<BoxLink> links = new ArrayList<BoxLink>();
	/** Threads alive before the app started: stop() lets the app's own threads end, as a process end would. */
	final java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
	private String lastSeen;
	private int shots;

	/** The tablet as a user has one: external storage mounted with free space, on Wi-Fi. */
	public AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	@Test
	public void run() throws Exception {
		String taps = System.getProperty("apphost.taps", "");
		String[] tap = taps.isEmpty() ? new String[0] : taps.split(",");
		int next = 0;
		try {
			launch(System.getProperties());
			for (long end = SystemClock.uptimeMillis() + Long.getLong("apphost.seconds", 30) * 1000; SystemClock.uptimeMillis() < end;) {
				runFor(STEP);
				if (next < tap.length && click(tap[next])) {
					next++;
				}
			}
		} finally {
			stop();
		}
	}

	/** Starts the box stand-in with these settings (none when null) and the launcher activity. */
	public AppHost launch(Properties boxSettings) throws IOException {
		current = this;
		media.MediaStoreProvider.register();
		System.setProperty("ssdp.address", System.getProperty("ssdp.address", BoxHost.HOST));
		if (boxSettings != null) {
			box = new BoxHost(boxSettings);
			box.start();
			// the box's own renderer, the one renderUdnGet names, as a DLNA renderer stand-in (unless settings name others)
			if (System.getProperty("twonky.renderers") == null) {
				System.setProperty("twonky.renderers", "box");
				System.setProperty("twonky.renderer.box.udn", box.state.renderUdn);
				System.setProperty("twonky.renderer.box.name", box.state.renderName);
			}
			if (System.getProperty("lsf.account") != null) {
				startRemote(boxSettings);
			}
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		main.setComponent(resolve(main, false)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(main, null, -1);
		return this;
	}

	/** Runs the app until done holds, 10 s at most. */
	public void until(BooleanSupplier done) throws InterruptedException {
		for (int t = 0; t < 10000; t += 50) {
			runFor(50);
			if (done.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("not reached; on " + top() + " " + texts());
	}

	/** Runs the main looper for ms of Robolectric's clock, which follows the real one meanwhile. */
	public void runFor(long ms) throws InterruptedException {
		long real = System.nanoTime(), clock = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() < clock + ms) {
			Thread.sleep(STEP);
			long to = clock + Math.min(ms, (System.nanoTime() - real) / 1000000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - SystemClock.uptimeMillis()));
			drive();
		}
	}

	/** Clicks the view with this id name on the top screen or a showing dialog, if it is shown. */
	public boolean click(String idName) {
		View v = find(idName);
		if (v == null || !v.isShown()) {
			return false;
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		drive();
		return true;
	}

	public View find(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? d.findViewById(id) : null;
		return v != null || top() == null ? v : top().findViewById(id);
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** The texts shown on the top screen. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), out);
		}
		return out;
	}

	/**
	 * Signed in to an account: the device-link cloud's stand-ins and the link of each box these settings name
	 * (box.account, else lsf.account), so the boxes are reached from outside.
	 */
	public void startRemote(Properties settings) throws IOException {
		cloud = new ProfileHost(settings.getProperty("meplus.web", "http://127.0.0.1:8088/api/v1"));
		cloud.start();
		xmpp = new XmppHost(Integer.parseInt(settings.getProperty("xmpp.port", "5222")), settings.getProperty("xmpp.domain", "127.0.0.1"));
		xmpp.start();
		relay = new RelayHost(Integer.parseInt(settings.getProperty("relay.port", "8600")));
		relay.start();
		for (BoxHost.Box b : new BoxHost(settings).boxes.values()) {
			BoxLink link = new BoxLink(b, settings);
			try {
				link.start();
			} catch (Exception e) {
				throw new IOException(e);
			}
			links.add(link);
		}
	}

	public void stop() {
		try {
			closeApp();
		} finally {
			stopHosts();
		}
	}

	private void closeApp() {
		while (!screens.isEmpty()) {
			end(screens.get(screens.size() - 1));
		}
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
		services.clear();
		// a service's teardown thread (the device-link exit) must not outlive this test's context
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-") && t != Thread.currentThread()) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** The hosts this run started stop even where the app's teardown fails, so the next test finds their ports free. */
	private void stopHosts() {
		if (box != null) {
			box.stop();
		}
		for (BoxLink link : links) {
			link.stop();
		}
		if (cloud != null) {
			cloud.stop();
			xmpp.stop();
			relay.stop();
		}
		current = null;
	}

	/** Does what the system would with what the app asked for since the last call. */
	void drive() {
		Intent i;
		while ((i = shadowApp.getNextStartedActivity()) != null) {
			Screen caller = screens.isEmpty() ? null : screens.get(screens.size() - 1);
			int requestCode = -1;
			ShadowActivity.IntentForResult r = caller == null ? null : shadowOf(caller.controller.get()).peekNextStartedActivityForResult();
			if (r != null && r.intent == i) {
				requestCode = shadowOf(caller.controller.get()).getNextStartedActivityForResult().requestCode;
			}
			start(i, caller, requestCode);
		}
		while ((i = shadowApp.getNextStartedService()) != null) {
			ServiceController<? extends Service> s = service(i);
			if (s != null) {
				s.withIntent(i).startCommand(0, 1);
			}
		}
		while ((i = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> s = services.remove(resolve(i, true));
			if (s != null) {
				s.destroy();
			}
		}
		for (Screen s : new ArrayList<Screen>(screens)) {
			if (s.controller.get().isFinishing()) {
				end(s);
			}
		}
		Activity top = top();
		if (top == null) {
			return;
		}
		String seen = top.getClass().getSimpleName() + " " + texts();
		View decor = top.getWindow().getDecorView();
		if (!seen.equals(lastSeen) && decor.getWidth() > 0 && !decor.isLayoutRequested()) {
			lastSeen = seen;
			shoot(top, seen);
		}
	}

	private void start(Intent intent, Screen caller, int requestCode) {
		ComponentName cn = resolve(intent, false);
		if (cn == null) {
			System.out.println("AppHost: no activity for " + intent);
			return;
		}
		Screen running = running(cn, intent);
		if (running != null) {
			toFront(running, intent);
			return;
		}
		if (caller != null && !caller.controller.get().isFinishing()) {
			caller.controller.pause();
		}
		Screen s = new Screen(Robolectric.buildActivity(load(cn, Activity.class), intent).setup(), caller, requestCode);
		if (caller != null && !caller.controller.get().isFinishing()) {
			caller.controller.stop();
			caller.stopped = true;
		}
		screens.add(s);
	}

	/**
	 * The instance on the stack that Android hands this start to, as the manifest's launch mode and the intent's flags say:
	 * with singleTask or FLAG_ACTIVITY_CLEAR_TOP the one on the stack (a standard one without FLAG_ACTIVITY_SINGLE_TOP
	 * finishes instead, with the screens above it, and a new one is built); with singleTop or FLAG_ACTIVITY_SINGLE_TOP
	 * the top one. Null: a new one is built.
	 */
	private Screen running(ComponentName cn, Intent intent) {
		int mode;
		try {
			mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		Screen found = null, top = null;
		for (Screen s : screens) {
			if (!s.controller.get().isFinishing()) {
				top = s;
				found = s.controller.get().getClass().getName().equals(cn.getClassName()) ? s : found;
			}
		}
		boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (found == null || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			return found;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
			return singleTop && found == top ? found : null;
		}
		if (!singleTop) {
			for (Screen s : screens.subList(screens.indexOf(found), screens.size())) {
				s.controller.get().finish();
			}
			return null;
		}
		return found;
	}

	/** As Android brings an activity forward: the screens above it finish, it gets the intent through onNewIntent and resumes. */
	private void toFront(Screen s, Intent intent) {
		List<Screen> above = new ArrayList<Screen>(screens.subList(screens.indexOf(s) + 1, screens.size()));
		for (Screen a : above) {
			a.controller.get().finish();
			if (!a.stopped) {
				a.controller.pause();
			}
		}
		screens.removeAll(above);
		if (!s.stopped) {
			s.controller.pause();
		}
		s.controller.newIntent(intent);
		if (s.stopped) {
			s.stopped = false;
			s.controller.restart();
		}
		s.controller.resume();
		for (int i = above.size() - 1; i >= 0; i--) {
			if (!above.get(i).stopped) {
				above.get(i).controller.stop();
				above.get(i).stopped = true;
			}
			end(above.get(i));
		}
	}

	private void end(Screen s) {
		boolean wasTop = s.controller.get() == top();
		screens.remove(s);
		if (!s.stopped) {
			s.controller.pause().stop();
		}
		s.controller.destroy();
		if (s.requestCode >= 0 && screens.contains(s.caller)) {
			ShadowActivity a = shadowOf(s.controller.get());
			shadowOf(s.caller.controller.get()).callOnActivityResult(s.requestCode, a.getResultCode(), a.getResultIntent());
		}
		Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (wasTop && top != null && top.stopped) {
			top.stopped = false;
			top.controller.restart().resume();
		}
	}

	private ServiceController<? extends Service> service(Intent intent) {
		ComponentName cn = resolve(intent, true);
		if (cn == null) {
			System.out.println("AppHost: no service for " + intent);
			return null;
		}
		ServiceController<? extends Service> s = services.get(cn);
		if (s == null) {
			s = Robolectric.buildService(load(cn, Service.class), intent).create();
			services.put(cn, s);
		}
		return s;
	}

	/** Before a bindService, creates the service as the system would and hands its binder to the connection. */
	void bind(Intent intent) {
		ServiceController<? extends Service> s = service(intent);
		if (s != null) {
			IBinder binder = s.get().onBind(intent);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, resolve(intent, true), binder);
		}
	}

	ComponentName resolve(Intent intent, boolean service) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		PackageManager pm = app.getPackageManager();
		ResolveInfo r = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
		ComponentInfo c = r == null ? null : service ? r.serviceInfo : r.activityInfo;
		return c == null ? null : new ComponentName(c.packageName, c.name);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> load(ComponentName cn, Class<T> type) {
		try {
			return (Class<? extends T>) Class.forName(cn.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private void shoot(Activity a, String seen) {
		View v = a.getWindow().getDecorView();
		File f = new File("target/screens", String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.out.println("AppHost: " + f.getName() + " " + seen);
	}

	/** bindService goes through the host, which connects it to the real service's binder. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindShadow extends ShadowContextImpl {
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			if (current != null && Looper.myLooper() != Looper.getMainLooper()) {
				// bound from a worker thread: the system connects it on the main thread, later
				new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
				return true;
			}
			if (current != null) {
				current.bind(intent);
			}
			return super.bindService(intent, connection, flags);
		}

		/** As Android does, only apps that target API 21 or later must name their service explicitly. */
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(intent);
			}
		}
	}

	/** Starts the app's host and a set-up box over the data folder, signed in as admin. */
	static AppHost startSignedIn(File data) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("box.data", data.getPath());
		settings.setProperty("box.init", "language,admin,wifi,lenovo_id");
		AppHost host = new AppHost();
		AppHost.current = host;
		host.box = new BoxHost(settings);
		host.box.start();
		com.lenovo.homecloudpad.asynctask.TaskServiceTest.signIn();
		return host;
	}
}
