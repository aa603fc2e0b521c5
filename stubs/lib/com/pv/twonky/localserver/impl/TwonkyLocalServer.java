/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver.impl;

import android.util.Log;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local media server: a device, so a plain stand-in that keeps its options and shares and reports that
 * it started and scanned; it serves nothing over the network. The platform subclasses it.
 */
public class TwonkyLocalServer implements LocalServer {
	private final List<LocalServerListener> mListeners = new CopyOnWriteArrayList<LocalServerListener>();
	private LocalServerSettings mSettings = new LocalServerSettings(null, null, null);
	private ShareSettings mShares;
	private boolean mRunning;

	public TwonkyLocalServer(MediaControlDelegate mediaControl) {}

	/** The platform prepares the server here. */
	public void init(Object context, LocalServerSettings settings) {}

	public ShareSettings getDefaultShareSettings() { return new ShareSettings(); }

	public void addLocalServerListener(LocalServerListener l) { mListeners.add(l); }

	public void removeLocalServerListener(LocalServerListener l) { mListeners.remove(l); }

	public boolean isRunning() { return mRunning; }

	public String getOption(LocalServerOption option) { return mSettings.getOption(option); }

	public void setError(MediaControlResult result, String message) {
		MediaControlResult.setLastResult(result);
		Log.e("TwonkyLocalServer", message);
	}

	/** Starts with the settings (HTTP port 9000 and album art in the cache folder unless set) and its default shares. */
	public void start(Object context, LocalServerSettings settings) {
		mSettings = settings;
		if (settings.getOption(LocalServerOption.HTTP_PORT) == null) settings.setOption(LocalServerOption.HTTP_PORT, "9000");
		if (settings.getOption(LocalServerOption.ALBUM_ART_DIRECTORY) == null)
			settings.setOption(LocalServerOption.ALBUM_ART_DIRECTORY, settings.getOption(LocalServerOption.CACHE_DIR));
		init(context, settings);
		mShares = getDefaultShareSettings();
		mRunning = true;
		Log.i("TwonkyLocalServer", "Sharing " + mShares);
		for (LocalServerListener l : mListeners) l.onLocalServerStarted(this);
		for (LocalServerListener l : mListeners) l.onLocalServerScanCompleted(this);
	}

	public void stop() { mRunning = false; }
}
