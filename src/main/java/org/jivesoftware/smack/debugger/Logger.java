/*
 * Thin wrapper over android.util.Log in which each level can be silenced by its public static
 * flag. All four levels start enabled.
 */
package org.jivesoftware.smack.debugger;

import android.util.Log;

public class Logger
{
	public static boolean debugEnabled = true;
	public static boolean infoEnabled = true;
	public static boolean errorEnabled = true;
	public static boolean warnEnabled = true;
	
	public static String makeTag(Class<?> clazz)
	{
		// Prefixes the simple class name; a class named Foo gives "LUMS1.Foo".
		return "LUMS1.".concat(clazz.getSimpleName());
	}
	
	public static void d(String tag, String msg)
	{
		if (debugEnabled)
		{
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg)
	{
		if (infoEnabled)
		{
			Log.i(tag, msg);
		}
	}
	
	public static void e(String tag, String msg)
	{
		if (errorEnabled)
		{
			Log.e(tag, msg);
		}
	}
	
	public static void w(String tag, String msg)
	{
		if (warnEnabled)
		{
			Log.w(tag, msg);
		}
	}
	
}
