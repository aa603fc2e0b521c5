/*
 * Declares named integer codes for the operations the network layer can perform on the device:
 * login and properties, users, tags, files and directories, downloads, media, Wi-Fi, RAID and
 * system control. The interface has only constants and no methods, so code refers to an operation
 * by name and compares plain int values. The values are unique but not contiguous: 5 is unassigned
 * and 91 to 98 are unused. The last three codes sit around ACTION_MAX_ACTION rather than after it.
 * A new action needs a number that no constant already uses, because two equal values could not be
 * told apart by value.
 */
package com.lenovo.homecloudpad.network;

// 定义所有的Action
public interface ActionDef {
	/**
	 * Codes 0 to 4 cover login and device property reads and writes. Names are used exactly as
	 * spelled, so ACTION_PORPERTYSET must be referenced with that spelling.
	 */
	public final static int ACTION_LOGIN = 0;
	public final static int ACTION_PROPERTYGET = 1;
	public final static int ACTION_PORPERTYSET = 2;
	public final static int ACTION_LENOVOSET = 3;
	public final static int ACTION_SETUPLINDGET = 4;

	/**
	 * User management codes run from 6 to 13, and the gap leaves 5 unused.
	 */
	public final static int ACTION_USERADD = 6;
	public final static int ACTION_USERDELETE = 7;
	public final static int ACTION_USERACTIVESET = 8;
	public final static int ACTION_USERPROPERTYGET = 9;
	public final static int ACTION_USERPROPERTYSET = 10;
	public final static int ACTION_USERLISTGET = 11;
	public final static int ACTION_USERVISITDIRGET = 12;
	public final static int ACTION_USERVISITDIRSET = 13;

	/**
	 * Tag, file and directory codes run from 14 to 35, including USB copy, sync check and RAID
	 * status.
	 */
	public final static int ACTION_TAGFILEADD = 14;
	public final static int ACTION_TAGFILEDELETE = 15;
	public final static int ACTION_TAGDIRADD = 16;
	public final static int ACTION_TAGDIRDELETE = 17;
	public final static int ACTION_FILE_LIST_GET = 18;
	public final static int ACTION_FILESHARECANCEL = 19;
	public final static int ACTION_FILEdELETE = 20;
	public final static int ACTION_FILECOPY = 21;
	public final static int ACTION_FILESEARCH = 22;
	public final static int ACTION_FILEPRINT = 23;
	public final static int ACTION_DIRADD = 24;
	public final static int ACTION_DIRDELETE = 25;
	public final static int ACTION_DIRSET = 26;
	public final static int ACTION_DIRCOPY = 27;
	public final static int ACTION_DIRLISTGET = 28;
	public final static int ACTION_PRIVATEDIRLISTGET = 29;
	public final static int ACTION_PUBLICDIRSET = 30;
	public final static int ACTION_AUSBDISKCOPYSTATUSGET = 31;
	public final static int ACTION_USBDISKCOPYABORT = 32;
	public final static int ACTION_SYNCDIRCHECK = 33;
	public final static int ACTION_RAIDSTATUSGET = 34;
	public final static int ACTION_RAIDCONFIGSET = 35;

	/**
	 * Seed list and download codes occupy 36 to 41.
	 */
	public final static int ACTION_SEEDLISTGET = 36;
	public final static int ACTION_SEEDURLADD = 37;
	public final static int ACTION_SEEDDELETE = 38;
	public final static int ACTION_SEEDDOWNLOADSTART = 39;
	public final static int ACTION_SEEDDOWNLOADSTOP = 40;
	public final static int ACTION_SEEDPROPERTYGET = 41;

	/**
	 * From 42 onward, codes were added one at a time without regrouping. As a result, related
	 * operations such as the Wi-Fi and RAID codes near the end are far from similar codes above.
	 */
	public final static int ACTION_FILESET = 42;
	public final static int ACTION_FILESHARE = 43;
	public final static int ACTION_PUBLICDIRLISTGET = 44;
	public final static int ACTION_SEEDFILEADD = 45;
	public final static int ACTION_USERLOGOUT = 46;
	public final static int ACTION_USERFORGETPASSWORD = 47;
	public final static int ACTION_TIMEOUTVALUEGET = 48;
	public final static int ACTION_TIMEOUTREFRESH = 49;
	public final static int ACTION_FILEDOWNLOAD = 50;
	public final static int ACTION_FILEUPLOAD = 51;
	public final static int ACTION_INITSTEPGET = 52;
	public final static int ACTION_SSLSTATUSGET = 53;
	public final static int ACTION_FILETOUCH = 54;
	public final static int ACTION_DIRTOUCH = 55;
	public final static int ACTION_SYNCDIRLISTGET = 56;
	public final static int ACTION_SYNCDIRSTART = 57;
	public final static int ACTION_SYNCDIRDONE = 58;
	public final static int ACTION_FILELOCKCHECK = 59;
	public final static int ACTION_UDNGET = 60;
	public final static int ACTION_PHYSICALPATHGET = 61;
	public final static int ACTION_MEDIADIRLISTGET = 62;
	public final static int ACTION_INTERNETSTATUSGET = 63;
	public final static int ACTION_DIRSCANSET = 64;
	public final static int ACTION_MEDIALISTGET = 65;
	public final static int ACTION_DIRTYPESET = 66;
	public final static int ACTION_DIRTYPEGET = 67;
	public final static int ACTION_GETVERIFICATIONIMG = 68;
	public final static int ACTION_LENOVOREGISTER = 69;
	public final static int ACTION_MEDIAPROPERTYGET = 70;
	public final static int ACTION_PUBLICDIRSETCANCEL = 71;
	public final static int ACTION_PUBLICDIRADD = 72;
	public final static int ACTION_PUBLICDIRDELETE = 73;
	public final static int ACTION_RENDERUDNGET = 74;
	public final static int ACTION_DMSINFOGET = 75;
	public final static int ACTION_FILEMD5GET = 76;
	public final static int ACTION_WIFIAPLISTGET = 77;
	public final static int ACTION_WIFIREGISTER = 78;
	public final static int ACTION_WIFIRUNEGISTER = 79;
	public final static int ACTION_WIFIRSTATE = 80;
	public final static int ACTION_RAIDCONFIGGET = 81;
	public final static int ACTION_RAIDHARDDISKCOUNT = 82;
	public final static int ACTION_RAIDDISKINRAID = 83;
	public final static int ACTION_RAIDCONFIGAPPLY = 84;
	public final static int ACTION_SWUPGRADECHECK = 85;
	public final static int ACTION_SWUPGRADEAll = 86;
	public final static int ACTION_SYSREBOOT = 87;
	public final static int ACTION_SYSSHUTDOWN = 88;
	public final static int ACTION_WIFICLEAR = 89;
	public final static int ACTION_INITSTEPFINISHEDSET = 90;
	
	/**
	 * This code uses 99, leaving 91 to 98 unassigned between it and ACTION_INITSTEPFINISHEDSET.
	 */
	public final static int ACTION_GETFILESIZE = 99;
	
	/**
	 * ACTION_DIRADDV2 and ACTION_FILEDELETEV2 are declared out of numeric order as 102 and 101.
	 * Their numbers are greater than ACTION_MAX_ACTION.
	 */
	public final static int ACTION_DIRADDV2 = 102;
	public final static int ACTION_FILEDELETEV2 = 101;

	/**
	 * This constant has the value 100, which is above ACTION_GETFILESIZE and below the two V2
	 * codes.
	 */
	public final static int ACTION_MAX_ACTION = 100;
}
