/*
 * Android implementation of the local server. It builds default settings from the platform
 * executable directory and the device locale, creates the needed folders and starts the WiFi
 * manager in init, and offers default shares for storage roots that exist. It also runs at most
 * one tracked background video thumbnail generator. init stores the Context, which
 * newDefaultMediaServerSettings, getContext and the generator all read, so it must run first. The
 * listener registered in init starts the generator after each completed scan, and the synchronized
 * start, stop and done methods guard the shared mThumbGenerator reference.
 */
package com.pv.twonky.localserver.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.io.File;

public class TwonkyLocalServerImpl extends TwonkyLocalServer {

	private static final String TAG = "TwonkyLocalServer";

	/**
	 * The first entry is the primary external storage, resolved when the class loads; the fixed
	 * removable paths are used only when they exist on the device.
	 */
	public static final String[] SHARE_PATHS;

	static {
		String[] dirs = {
				// Android primary external storage
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				// Removable storage locations
				"/Removable/MicroSD", "/Removable/SD", "/Removable/SDCARD",
				"/mnt/external1",
				"/sdcard-ext", "/mnt/sdcard2"

		};
		SHARE_PATHS = dirs;
	}

	/**
	 * PlatformUtils.init runs first because the instance() calls below depend on it. The paths all
	 * derive from one folder: an executable directory "/x" gives database "/x/db" and cache
	 * "/x/db/cache".
	 */
	public static LocalServerSettings newDefaultSettings(Context context) {
		PlatformUtils.init(context);
		LocalServerSettings settings = new LocalServerSettings(null, null, null);
		String pvtFolder = PlatformUtils.instance().getExeDirectory();
		settings.setOption(LocalServerOption.APP_DATA_DIRECTORY, pvtFolder);
		settings.setOption(LocalServerOption.DATABASE_DIRECTORY, pvtFolder
				+ "/db");
		settings.setOption(LocalServerOption.CACHE_DIR,
				pvtFolder + "/db/cache");
		settings.setOption(LocalServerOption.INI_NAME, "twonky-default.ini");
		settings.setOption(LocalServerOption.LANGUAGE,
				getAndroidLanguage(context));

		// The secure folder option is set only when the package has DTCP support and a default
		// path exists; otherwise the option stays unset.
		if (PlatformUtils.instance().packageHasDtcp()) {
			String secureFolder = PlatformUtils.instance()
					.getDefaultSecureFolderPath();
			if (secureFolder != null) {
				settings.setOption(LocalServerOption.SECURE_FOLDER_PATH,
						secureFolder);
			}
		}

		return settings;
	}

	/**
	 * mContext is assigned only in init, so this method should be called after init.
	 */
	public LocalServerSettings newDefaultMediaServerSettings() {
		return newDefaultSettings(mContext);
	}

	private Context mContext;

	public TwonkyLocalServerImpl(MediaControlDelegate mediaControl) {
		super(mediaControl);

	}

	@Override
	public void init(Object context, LocalServerSettings settings) {
		// The cast requires an Android Context; any other object throws ClassCastException.
		mContext = (Context) context;
		PlatformUtils.init(mContext);
		addLocalServerListener(new LocalServerAdapter() {
			@Override
			public void onLocalServerScanCompleted(LocalServer server) {
				startThumbGenerator();
			}
		});

		String secureFolder = settings
				.getOption(LocalServerOption.SECURE_FOLDER_PATH);
		// A folder is created here only when the settings carry a secure folder path.
		if (secureFolder != null) {
			Log.d(TAG, "Create secure folder: " + secureFolder + "'");
			PlatformUtils.instance().createDir(secureFolder);
		}

		// make sure the cache folder exists
		String cacheDir = settings.getOption(LocalServerOption.CACHE_DIR);
		File f = new File(cacheDir);
		// If the folder cannot be created, the failure is only logged and init carries on.
		if (f.exists() && f.isDirectory()) {
			Log.d(TAG, "Directory already exists: " + cacheDir);
		} else if (f.mkdirs()) {
			Log.d(TAG, "Created directory: " + cacheDir);
		} else {
			Log.e(TAG, "Could not create directory: " + cacheDir);
		}

		// A WiFi manager failure is logged as a warning and does not stop init.
		try {
			PVWifiManager.getInstance().init(mContext);
		} catch (Exception e) {
			Log.w(TAG, "Exception starting WiFi Manager", e);
		}
	}

	@Override
	public ShareSettings getDefaultShareSettings() {
		ShareSettings settings = new ShareSettings();
		// The current WiFi state is passed for all three flags of every share that is added.
		boolean share = isWifiEnabled();
		for (String path : SHARE_PATHS) {
			if (new File(path).exists()) {
				settings.addShare(path, share, share, share);
			}
		}
		return settings;
	}

	public Context getContext() {
		return mContext;
	}

	public static String getAndroidLanguage(Context conetxt) {
		Resources resources = conetxt.getResources();
		Configuration config = resources.getConfiguration();
		String lang = config.locale.getLanguage();
		// Only "ja" is changed, to "jp"; any other code such as "de" is returned unchanged.
		if (lang != null && lang.equals("ja")) {
			lang = "jp";
		}
		return lang;
	}

	protected boolean isWifiEnabled() {
		return PVWifiManager.getInstance().isWifiEnabled();
	}

	/**
	 * Null when no generator is tracked; reads and writes happen in the synchronized methods
	 * below.
	 */
	VideoThumbGenerator mThumbGenerator;

	/**
	 * Start a task that collects all videos from the media store and generates
	 * thumbnails for them.
	 */
	protected synchronized void startThumbGenerator() {
		// Does nothing while a generator is tracked, so repeated scan completions do not start a
		// second one.
		if (mThumbGenerator == null) {
			Log.d(TAG, "Video thumbnail generator: starting.");
			mThumbGenerator = new VideoThumbGenerator(this);
			mThumbGenerator.start();
		}
	}

	/**
	 * Called by the thumbnail generator when it is done with its work.
	 */
	public synchronized void onThumbGeneratorDone() {
		// Clears the reference only when the caller is the tracked thread. A generator that was
		// cancelled and then replaced therefore cannot clear its successor's reference.
		if (Thread.currentThread() == mThumbGenerator) {
			mThumbGenerator = null;
		}
	}

	protected synchronized void stopThumbGenerator() {
		if (mThumbGenerator != null) {
			Log.d(TAG, "Video thumbnail generator: canceling.");
			// Interrupting only asks the thread to stop, and it checks isInterrupted between
			// steps. Because the reference is cleared at once, a new generator can start before
			// the old one finishes.
			mThumbGenerator.interrupt();
			mThumbGenerator = null;
		}
	}
}
