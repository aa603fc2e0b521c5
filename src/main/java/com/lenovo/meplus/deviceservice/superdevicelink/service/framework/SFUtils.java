package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.EnhanceDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * This device's identity and the core settings. The settings come from the INI file
 * sdk_config.ini that SuperDeviceLinkService copies from the assets into the files directory.
 */
public class SFUtils {
	private static final String CONFIG_FILE = "sdk_config.ini";

	/**
	 * Value of key in section, the section given with its brackets, e.g. "[xmpp]". Null when the
	 * file, the section or the key is missing.
	 */
	public static String getCoreConfig(Context context, String key, String section) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(CONFIG_FILE), "UTF-8"));
			try {
				String current = null;
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("[")) {
						current = line;
					} else if (section.equals(current) && eq > 0 && key.equals(line.substring(0, eq).trim())) {
						return line.substring(eq + 1).trim();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A random id made once and kept in the preferences, so it holds no '@' or '/' (it becomes
	 * the XMPP resource).
	 */
	public static synchronized String getDeviceID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("config.xml", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceID", id).commit();
		}
		return id;
	}

	public static String getDeviceAlias(Context context) {
		return Build.MODEL;
	}

	public static String getDeviceType(Context context) {
		return SFDeviceInfo.PAD;
	}

	/**
	 * The first IPv4 address of a network interface that is up and not loopback, or null when no
	 * network is connected.
	 */
	public static String getActiveNetWorkAddress(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A new description of this device, with what its profile upload carries.
	 */
	public static EnhanceDevice getDeviceInfo(Context context) {
		EnhanceDevice edi = new EnhanceDevice();
		SFDeviceInfo di = edi.getDeviceInfo();
		di.m_pDeviceId = getDeviceID(context);
		di.m_deviceAlias = getDeviceAlias(context);
		di.m_pDeviceType = getDeviceType(context);
		di.m_pModel = Build.MODEL;
		di.m_ip = getActiveNetWorkAddress(context);
		di.m_port = "6223";

		edi.setDeviceManufacturer(Build.MANUFACTURER);
		edi.setDeviceBrand(Build.BRAND);
		edi.setLang(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
		edi.setOsVersion(Build.VERSION.RELEASE);
		edi.setSdkVersion(Build.VERSION.SDK_INT);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		edi.setHorizontalResolution(dm.widthPixels);
		edi.setVerticalResolution(dm.heightPixels);
		edi.setdpi(dm.densityDpi);
		edi.setDeviceIdType("defaultType");
		try {
			edi.setClientVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		edi.setPackageName(context.getPackageName());
		edi.setChannel(17085);
		edi.setIsLenovo("lenovo".equalsIgnoreCase(Build.MANUFACTURER));
		edi.setHasRoot(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		edi.setHasSim(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY);
		edi.setHasSd(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		return edi;
	}
}
