/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol.impl;

import android.util.Log;

import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/** The platform layer the engine runs on; the platform's subclass (one instance) fills in its side. */
public class PlatformUtilsBase<T> {
	private static PlatformUtilsBase<?> sCurrent;

	protected T mContext;
	private String mDataDir;

	protected PlatformUtilsBase() { sCurrent = this; }

	/** The platform layer, once it exists. */
	public static PlatformUtilsBase<?> current() { return sCurrent; }

	public void setDataDir(String dir) { mDataDir = dir; }

	public String getDataDir() { return mDataDir; }

	@SuppressWarnings("unchecked")
	public T hostContext(Object context) { return (T) context; }

	public void createDir(String path) { new File(path).mkdirs(); }

	public void setError(MediaControlResult result, String message) {
		MediaControlResult.setLastResult(result);
		Log.e("PlatformUtils", message);
	}

	/** Writes the current entry of the zip under dir. */
	protected void writeFile(ZipInputStream zis, String entryName, String dir) throws IOException {
		File f = new File(dir, entryName);
		if (entryName.endsWith("/")) { f.mkdirs(); return; }
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = zis.read(b)) > 0;) out.write(b, 0, n);
		} finally {
			out.close();
		}
	}

	/** Unpacks a zip file into a folder. */
	public void unpackZip(String zip, String dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			for (java.util.zip.ZipEntry e; (e = zis.getNextEntry()) != null;) writeFile(zis, e.getName(), dir);
		} finally {
			zis.close();
		}
	}

	public void onNetworkChanged() { MediaControl.networkChanged(); }

	public boolean packageHasDtcp() { return false; }

	protected int getInstallerVersion() { return 0; }

	/** Unpacks the server's resources into the data folder, where the platform has them. */
	protected void installResources() throws IOException, InterruptedException {
		if (hasServerResources()) unpackZip("device_resources.zip", getDataDir());
	}

	/** For the engine: installResources before the local server starts. */
	public final void install() throws IOException, InterruptedException { installResources(); }

	public boolean hasServerResources() { return false; }

	public void startWifiMonitor(Object context) {}

	public void stopWifiMonitor() {}

	public LocalServerSettings newDefaultMediaServerSettings() { return new LocalServerSettings(null, null, null); }
}
