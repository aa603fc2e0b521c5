/*
 * Shared logger that always writes to the Android log and, when saving is on, also appends each
 * line to a file in a per-day directory on external storage. createLogUtils builds the single
 * instance or rebuilds it when the save flag changes, and getLogUtils returns it or builds a
 * default one with the last flag. Building with saving on first deletes day directories older than
 * three days. destroy closes the file and drops the instance.
 */
package com.lenovo.meplus.deviceservice.superdevicelink;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtils {
	private final static String TAG = "LogUtils";
	private final static String LOGDIR = "/.leplusSDKLog/";
	private final SimpleDateFormat mDataFormat = new SimpleDateFormat(
			"[yyyy-MM-dd HH:mm:ss]: ");
	private final SimpleDateFormat mFileTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss");
	private final SimpleDateFormat mDayFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Stays null when saving is off or the file could not be opened; printAndSave then writes only
	 * to the Android log.
	 */
	private BufferedWriter mWriter = null;
	private static LogUtils m_logUtils = null;
	private static boolean saveFlag = false;

	private LogUtils(String filename,boolean bSave) {
		if( bSave ) {
			// Remove log directories older than three days
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -3);
			Date date = calendar.getTime();
			String oldDate = mDayFormat.format(date);
			String rootDirectory = Environment.getExternalStorageDirectory() + LOGDIR;
			File rootDir = new File(rootDirectory);
			if (rootDir.exists()) {
				File[] oldDirs = rootDir.listFiles();
				for (int i = 0; i < oldDirs.length; i++) {
					// Directory names use yyyy-MM-dd, so plain string order matches date order,
					// and compareTo > 0 selects days before the cutoff.
					if (oldDate.compareTo(oldDirs[i].getName()) > 0) {
						// The files are deleted first because File.delete removes only an empty
						// directory.
						File[] files = oldDirs[i].listFiles();
						for (int j = 0; j < files.length; j++) {
							files[j].delete();
						}
						oldDirs[i].delete();
					}
				}
			}
			// If today's directory cannot be created, the constructor returns with mWriter null,
			// and the instance still logs to the Android log.
			String directory =rootDirectory + mDayFormat.format(new Date());
			File dir = new File(directory);
			if (!dir.isDirectory()) {
				if (!dir.mkdirs()) {
					Log.e(TAG, "Unable to create directory " + dir);
					return;
				}
			}
		
			String path = directory + "/" + filename+"_"
					+ mFileTimeFormat.format(new Date());
			Log.d(TAG, "new path=" + path);
	
			try {
				mWriter = new BufferedWriter(new FileWriter(path), 2048);
			} catch (IOException e) {
				Log.e(TAG, "create log file error" + e);
			}
		}
	}



	/**
	 * When bSave differs from the current flag, the old file is closed and a new instance replaces
	 * the old one; when the flag is the same, the existing instance is returned and name is
	 * ignored.
	 */
	public static LogUtils createLogUtils(String name,boolean bSave) {
		if (m_logUtils == null) {
			Log.d(TAG, "createLogUtils() Create new log utils!!");
			saveFlag = bSave;
			m_logUtils = new LogUtils(name,bSave);
		} else if (saveFlag != bSave) {
			Log.d(TAG, "createLogUtils() Recreate new log utils!!");
			closeWriter(m_logUtils);
			saveFlag = bSave;
			m_logUtils = new LogUtils(name,bSave);
		} else {
			Log.d(TAG, "createLogUtils() already created log utils!!");
		}
		return m_logUtils;
	}
	public static LogUtils getLogUtils() {
		if (m_logUtils == null) {
			Log.d(TAG, "getLogUtils() call create new log utils!!");
			m_logUtils = createLogUtils("defaultService",saveFlag);
		} else {
			Log.d(TAG, "getLogUtils() already created log utils!!");
		}
		return m_logUtils;
	}

	/**
	 * Each line is flushed at once, so the file stays current even if close is never reached.
	 */
	public synchronized void printAndSave(String tag, String data) {

		String time = mDataFormat.format(new Date());
		Log.d(tag, time + data);
		if (mWriter != null) {
			try {
				mWriter.write(time);
				mWriter.write(tag + "   " + data);
				mWriter.write("\n");
				mWriter.flush();
			} catch (IOException e) {
				Log.e(TAG, "write: error" + e);
			}
		}
	}
	
	public static void destroy() {
		// Closes the file and drops the reference; the next get or create call builds a new instance.
		closeWriter(m_logUtils);
		m_logUtils = null;
	}

	private static void closeWriter(LogUtils utils) {
		if (utils == null) {
			return;
		}
		synchronized (utils) {
			if (utils.mWriter != null) {
				try {
					utils.mWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "close: error" + e);
				}
				utils.mWriter = null;
			}
		}
	}

}
