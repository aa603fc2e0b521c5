package com.lenovo.homecloudpad.pictures.uitls;

import android.os.Build;

public class Utils {

	/**
	 * MediaStore's width and height columns are queried from Android 4.2 (API 17) on.
	 */
	public static boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
