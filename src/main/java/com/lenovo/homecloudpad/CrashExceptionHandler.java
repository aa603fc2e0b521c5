/*
 * Logs an uncaught exception's message, sets the static isCrash flag, then ends the process with
 * exit status 0.
 */
package com.lenovo.homecloudpad;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static boolean isCrash = false;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		NLog.e("CrashExceptionHandler", "CrashExceptionHandler");
		NLog.e("CrashExceptionHandler", ex.getMessage());

		isCrash = true;
		System.exit(0);
	}

}
