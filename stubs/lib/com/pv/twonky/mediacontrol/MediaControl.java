/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls.
 * There is no UPnP networking: the servers and renderers are in-process stand-ins named by settings (see
 * impl.Server and impl.Renderer), and the app's local server and renderers are created and registered here. */
package com.pv.twonky.mediacontrol;

import android.content.Context;
import android.util.Log;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.impl.TwonkyLocalServer;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtilsBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaControl {
	private static final String TAG = "MediaControl";

	public enum RunState { STOPPED, RUNNING }

	private static final List<MediaControlStatusListener> sListeners = new CopyOnWriteArrayList<MediaControlStatusListener>();
	private static TwonkyLocalServer sServer;
	private static Context sContext;

	public static void init(Context context) { sContext = context; }

	public static void addStateListener(MediaControlStatusListener l) { sListeners.add(l); }

	public static void removeStateListener(MediaControlStatusListener l) { sListeners.remove(l); }

	/** The local media server: the platform's implementation (localserver.impl.TwonkyLocalServerImpl) where there is one. */
	public static synchronized LocalServer getMediaServer() {
		if (sServer == null) {
			try {
				sServer = (TwonkyLocalServer) Class.forName("com.pv.twonky.localserver.impl.TwonkyLocalServerImpl")
						.getConstructor(MediaControlDelegate.class).newInstance(new MediaControlDelegate());
			} catch (Exception e) {
				sServer = new TwonkyLocalServer(new MediaControlDelegate());
			}
		}
		return sServer;
	}

	public static boolean start(Context context, MediaControlSettings settings) {
		sContext = context;
		PlatformUtilsBase<?> p = PlatformUtilsBase.current();
		if (p != null) p.startWifiMonitor(context);
		for (MediaControlStatusListener l : sListeners) l.onRunStateChanged(RunState.RUNNING);
		MediaControlResult.setLastResult(MediaControlResult.SUCCESS);
		return true;
	}

	/** Starts, then the local server with the given settings or else the platform's defaults. */
	public static boolean startWithServer(Context context, MediaControlSettings settings, LocalServerSettings serverSettings) {
		start(context, settings);
		PlatformUtilsBase<?> p = PlatformUtilsBase.current();
		LocalServerSettings s = serverSettings != null ? serverSettings : p != null ? p.newDefaultMediaServerSettings() : new LocalServerSettings(null, null, null);
		try {
			if (p != null) p.install();
		} catch (Exception e) {
			Log.w(TAG, "Installing server resources failed: " + e);
		}
		((TwonkyLocalServer) getMediaServer()).start(context, s);
		MediaControlResult.setLastResult(MediaControlResult.SUCCESS);
		return true;
	}

	public static void stop() {
		if (sServer != null) sServer.stop();
		PlatformUtilsBase<?> p = PlatformUtilsBase.current();
		if (p != null) p.stopWifiMonitor();
		for (MediaControlStatusListener l : sListeners) l.onRunStateChanged(RunState.STOPPED);
	}

	/** For the platform layer: the network changed. */
	public static void networkChanged() {
		for (MediaControlStatusListener l : sListeners) l.onNetworkConfigurationChanged();
	}

	/** A local server option by its key (e.g. "httpport"). */
	public static String getOption(String name) {
		LocalServerOption o = LocalServerOption.fromString(name);
		return o == null ? null : ((TwonkyLocalServer) getMediaServer()).getOption(o);
	}

	public static ServerContext createServerContext() {
		MediaControlResult.setLastResult(MediaControlResult.SUCCESS);
		return new ServerContext();
	}

	public static RendererContext createRendererContext() {
		MediaControlResult.setLastResult(MediaControlResult.SUCCESS);
		return new RendererContext();
	}
}
