/*
 * Passes user, token, device id, error and proxy values to the native AndroidP2P library.
 */
package com.lenovo.meplus.androidp2p;

public class LsfWrapper {
	
	static {
		System.loadLibrary("AndroidP2P");
		// Must follow loadLibrary, which binds this native call.
		AndroidP2PCUP.AndroidP2PCUPJNIInit();
	}

	public static native void setUserName(String userName);
	
	public static native void setToken(String token);
	
	public static native void setDeviceId(String deviceId);
	
	public static native void setLastError(String lastError);
	
	static native void setNetProxy(String address, int port);
}
