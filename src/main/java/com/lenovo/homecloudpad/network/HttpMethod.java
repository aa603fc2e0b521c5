/*
 * Maps integer action codes to the request method names sent to the device. A static initializer
 * fills one SparseArray when the class loads, and getMethod looks a code up. A code with no entry
 * gives an empty string. MessageService uses it to name its pending tasks in log lines.
 */
package com.lenovo.homecloudpad.network;

import android.util.SparseArray;

public class HttpMethod {
	/**
	 * Written only by initActionMap, which runs in the static block, so reads through getMethod
	 * see a table that has already been filled.
	 */
	private static SparseArray<String> mMethodMap = null;
	static {
        // Runs once, on first use of the class, before any getMethod call can reach the map, so
        // mMethodMap is never null when read.
        initActionMap();
    }
	private static void initActionMap(){
		// Keys are ints stored without boxing and need not be contiguous. Code 5 and codes 91 to
		// 100 are never put, so getMethod returns "" for them.
		mMethodMap = new SparseArray<String>();
		mMethodMap.put(0, "userLogin");
		mMethodMap.put(1, "propertyGet");
		mMethodMap.put(2, "propertySet");
		mMethodMap.put(3, "lenovoSet");
		mMethodMap.put(4, "setupLinkGet");
		mMethodMap.put(6, "userAdd");
		mMethodMap.put(7, "userDelete");
		mMethodMap.put(8, "userActiveSet");
		mMethodMap.put(9, "userPropertyGet");
		mMethodMap.put(10, "userPropertySet");
		mMethodMap.put(11, "userListGet");
		mMethodMap.put(12, "userVisitDirGet");
		mMethodMap.put(13, "userVisitDirSet");
		mMethodMap.put(14, "tagFileAdd");
		mMethodMap.put(15, "tagFileDelete");
		mMethodMap.put(16, "tagDirAdd");
		mMethodMap.put(17, "tagDirDelete");
		mMethodMap.put(18, "fileListGet");
		mMethodMap.put(19, "fileShareCancel");
		mMethodMap.put(20, "fileDelete");
		mMethodMap.put(21, "fileCopy");
		mMethodMap.put(22, "fileSearch");
		mMethodMap.put(23, "filePrint");
		mMethodMap.put(24, "dirAdd");
		mMethodMap.put(25, "dirDelete");
		mMethodMap.put(26, "dirSet");
		mMethodMap.put(27, "dirCopy");
		mMethodMap.put(28, "dirListGet");
		mMethodMap.put(29, "privateDirListGet");
		mMethodMap.put(30, "publicDirSet");
		mMethodMap.put(31, "usbDiskCopyStatusGet");
		mMethodMap.put(32, "usbDiskCopyAbort");
		mMethodMap.put(33, "syncDirCheck");
		mMethodMap.put(34, "raidStatusGet");
		mMethodMap.put(35, "raidConfigSet");
		mMethodMap.put(36, "seedListGet");
		mMethodMap.put(37, "seedURLAdd");
		mMethodMap.put(38, "seedDelete");
		mMethodMap.put(39, "seedDownloadStart");
		mMethodMap.put(40, "seedDownloadStop");
		mMethodMap.put(41, "seedPropertyGet");
		mMethodMap.put(42, "fileSet");
		mMethodMap.put(43, "fileShare");
		mMethodMap.put(44, "publicDirListGet");
		mMethodMap.put(45, "seedFileAdd");
		mMethodMap.put(46, "userLogout");
		mMethodMap.put(47, "userForgetPassword");
		mMethodMap.put(48, "timeoutValueGet");
		mMethodMap.put(49, "timeoutRefresh");
		mMethodMap.put(50, "fileDownload");
		mMethodMap.put(51, "fileUpload");
		mMethodMap.put(52, "initStepGet");
		mMethodMap.put(53, "sslStatusGet");
		mMethodMap.put(54, "fileTouch");
		mMethodMap.put(55, "dirTouch");
		mMethodMap.put(56, "syncDirListGet");
		mMethodMap.put(57, "syncDirStart");
		mMethodMap.put(58, "syncDirDone");
		mMethodMap.put(59, "fileLockCheck");
		mMethodMap.put(60, "udnGet");
		mMethodMap.put(61, "meidaPhysicalPathGet");
		// This name is also stored under 28, and 71 repeats 30's "publicDirSet". The code-to-name
		// lookup works, but the same name can come from two codes.
		mMethodMap.put(62, "dirListGet");
		mMethodMap.put(63, "internetStatusGet");
		mMethodMap.put(64, "dirScanSet");
		mMethodMap.put(65, "mediaListGet");
		mMethodMap.put(66, "dirTypeSet");
		mMethodMap.put(67, "dirTypeGet");
		mMethodMap.put(68, "getVerificationImg");
		mMethodMap.put(69, "lenovoRegister");
		mMethodMap.put(70, "mediaPropertyGet");
		mMethodMap.put(71, "publicDirSet");
		mMethodMap.put(72, "publicDirAdd");
		mMethodMap.put(73, "publicDirDelete");
		mMethodMap.put(74, "renderUdnGet");
		mMethodMap.put(75, "dmsInfoGet");
		mMethodMap.put(76, "fileMd5Get");
		
		mMethodMap.put(77, "wifiApListGet");
		mMethodMap.put(78, "wifiRegister");
		mMethodMap.put(79, "wifiUnregister");
		mMethodMap.put(80, "wifiState");
		mMethodMap.put(81, "raidConfigGet");
		mMethodMap.put(82, "raidHardDiskCount");
		mMethodMap.put(83, "raidDiskInRAID");
		mMethodMap.put(84, "raidConfigApply");
		mMethodMap.put(85, "swUpgradeCheck");
		mMethodMap.put(86, "swUpgradeAll");
		mMethodMap.put(87, "sysReboot");
		mMethodMap.put(88, "sysShutdown");
		mMethodMap.put(89, "wifiClear");
		mMethodMap.put(90, "initStepFinishedSet");
		// The codes jump from 90 to 101 here.
		mMethodMap.put(101, "fileDeleteV2");
		mMethodMap.put(102, "dirAddV2");
		
	}
	
	public static String getMethod(int action){
		// Example: getMethod(18) gives "fileListGet", and getMethod(5) gives "" because no put
		// used key 5. The default argument means this never returns null.
		return mMethodMap.get(action,"");
	}
}
