package com.lenovo.homecloudpad;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Wrapper over android.util.Log that can be muted with UI_DEBUG and can copy each message to a
 * text file on external storage.
 */
public final class NLog {

    /**
     * Computed once at class load, so the path is fixed for the life of the process.
     */
    public static final String FILE_PATH =  Environment
            .getExternalStorageDirectory().getPath() + "/HomeCloud";
    private static final String LOG_FILE_PATH = FILE_PATH + "/HomeCloud_Log.txt";

    /**
     * With UI_DEBUG false, every method here logs nothing and returns 0. The logging methods only
     * reach writeToLog when UI_DEBUG is true, so file output needs both flags.
     */
    private static boolean UI_DEBUG = true;
    private static boolean OUT_TO_FILE = false;
    
    public static void clearLogFile(){
        File file = new File(LOG_FILE_PATH);
        if (file.exists()){
           file.delete();
        }
    }

    /**
     * Appends one timestamped line. It does nothing unless OUT_TO_FILE is set and external storage
     * is mounted. The file is opened and closed for every message, so each call does disk I/O on
     * the caller's thread.
     */
    public static void writeToLog(String TAG, String msg) {
        if (OUT_TO_FILE) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                Date now = new Date();
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                String time = df.format(now);
                String log = time + " " + TAG + ": " + msg + "\n";

                File file = new File(FILE_PATH);
                // The result of mkdirs is not checked. A failure shows up as an IOException below,
                // which is only printed.
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(LOG_FILE_PATH);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // true opens the file in append mode; close flushes the 512-character buffer.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(file, true), 512);
                    buf.write(log);
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        // Returns the byte count reported by Log, or 0 when muted. The file line is written before
        // the logcat entry.
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.v(tag, msg);
        }

        return result;
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            // The file gets only the throwable's message, which appears as "null" when there is
            // none; the stack trace goes only to logcat.
            writeToLog(tag, msg + " " + tr.getMessage());
            result = Log.v(tag, msg, tr);
        }
        return result;
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.d(tag, msg);
        }
        return result;
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg + " " + tr.getMessage());
            result = Log.d(tag, msg, tr);
        }
        return result;
    }

    /**
     * Send an {@link Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.i(tag, msg);
        }
        return result;
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg + " " + tr.getMessage());
            result = Log.i(tag, msg, tr);
        }
        return result;
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.w(tag, msg);
        }
        return result;
    }

    public static int w(String tag, String msg, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg + " " + tr.getMessage());
            result = Log.w(tag, msg, tr);
        }
        return result;
    }

    /*
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     * Always false when debug logging is off.
     * @param tag The tag to check.
     * @param level The level to check.
     * @return Whether or not that this is allowed to be logged.
     */
    public static boolean isLoggable (String tag, int level){
        return UI_DEBUG ? Log.isLoggable(tag, level) : false;
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param tr An exception to log
     */
    public static int w(String tag, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, tr.getMessage());
            result = Log.w(tag, tr);
        }
        return result;
    }

    /**
     * Send an {@link Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.e(tag, msg);
        }
        return result;
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg + " " + tr.getMessage());
            result = Log.e(tag, msg, tr);
        }
        return result;
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable
     * @param tr An exception to log
     */
    public static String getStackTraceString(Throwable tr) {
        // When debug is off this returns a single space, not an empty string.
        return UI_DEBUG ? Log.getStackTraceString(tr) : " ";
    }

    public static int println(int priority, String tag, String msg){
        int result = 0;
        if (UI_DEBUG) {
            writeToLog(tag, msg);
            result = Log.println(priority, tag, msg);
        }
        return result;
    }
}
