/*
 * Writes Android log messages under the fixed tag "Relay". Each method logs only when the message
 * is non-null and the static switch is on.
 */
package com.lenovo.androidp2p.tools;

import android.util.Log;

public class Debug
{
	public static final String TAG = "Relay";
	public static boolean mDebugSwitch = true;

	public static void i(String info) {
		if(null != info && mDebugSwitch){
			Log.i(TAG, info); 
		}
	}
	
	public static void d(String info) {
		if(null != info && mDebugSwitch){
			Log.d(TAG, info);
		}
	}

	public static void e(String info) {
		if(null != info && mDebugSwitch){
			Log.e(TAG, info);
		}
	}
}
