/*
 * Process-wide static state for the current session: login identity, the current and home-cloud
 * server ids, backup and sync setting flags, screen size and the task service handle. Every field
 * and method is static, so all callers read and write one shared copy without synchronization.
 */
package com.lenovo.homecloudpad.data;

import android.content.Context;
import android.content.Intent;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.asynctask.TaskService;

public class HomeCloudData {
	

	private static String uuid;
	public  static  String hccUuid;

	/**
	 * The access id, group, user name and password start with built-in defaults and keep them
	 * until their setters replace them; session starts as null.
	 */
	private static String accessId = "11111111111111111111111111111111" ;
	private static String session = null;
	private static String group  = "admin";
	private static String userName = "admin";
	private static String password = "admin";
	public static String autoBackAlblum  = "1";
	public static String delLocalPicAfterUpload = "1";
	public static String BacktoPrivateFloder = "1";
	public static String backupFileType = "0";
	public static String wifiSetting = "0";
	public static String syscTime = "0";
	public static String syscRules = "0";
	public	static  int  screenWidth,screenHeight;
	public static TaskService taskService;
	/**
	 * A single Intent is built once with this action string and shared by every caller that uses
	 * it.
	 */
	public static Intent  taskIntent = new Intent("com.lenovo.homecloud.asynctask.TaskService");

	public static String getAccessId() {
		return accessId;
	}
	public static void setAccessId(String accessId) {
		HomeCloudData.accessId = accessId;
	}

	public static String getSession() {
		return session;
	}
	public static void setSession(String session) {
		HomeCloudData.session = session;
	}
	
	
	public static String getGroup() {
		return group;
	}
	public static void setGroup(String group) {
		HomeCloudData.group = group;
	}
	
	public static String getUserName() {
		return userName;
	}
	public static void setUserName(String userName) {
		HomeCloudData.userName = userName;
	}
	public static String getPassword() {
		return password;
	}
	public static void setPassword(String password) {
		HomeCloudData.password = password;
	}
	public static String getHccUuid() {
		return hccUuid;
	}
	public static void setHccUuid(String hccUuid) {
		HomeCloudData.hccUuid = hccUuid;
	}
	
	public static String getCurServerUuid() {
		return uuid;
	}
	
	public static void setCurServerUuid(String curUuid) {
		HomeCloudData.uuid = curUuid;
	}
	
	/**
	 * Resets only the current server id; the login fields and settings keep their values, and
	 * isNetRequest then returns false.
	 */
	public static void clear() {
		setCurServerUuid(null);
	}
	// true when the net type is 0 and the current server is the home cloud server
	public static boolean isNetRequest(Context context) {
		// Casting the application context assumes the app's Application class is
		// BeaconApplication; any other type throws ClassCastException. The null check on uuid runs
		// before equals, so an unset server id yields false instead of an exception.
		return (((BeaconApplication) (context.getApplicationContext()))
				.getNetType() == 0)
				&& (uuid != null) && uuid.equals(hccUuid);
	}

	
	
}
