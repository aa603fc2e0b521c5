/*
 * Holds process-wide app state and installs itself as the default handler for uncaught exceptions.
 * Device id, network type, HCC device, screen size and backup paths each live in a field. Their
 * setters write through to HomeCloudPreferences with a load, set, save sequence, and their getters
 * fall back to the stored preferences while the field still holds its unset value (null, empty, -1
 * or 0). On a crash it writes the stack trace to a log via FileTools, then destroys the task
 * service or restarts at StartActivity. It also wraps messages as JSON for IMeplus.
 */
package com.lenovo.homecloudpad;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.HCCDeviceData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.upgrade.CheckUpgradeTask;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.view.PlayControl;
import com.lenovo.meplus.deviceservice.IMeplus;
import com.pv.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	private String deviceId = null;

	private IMeplus meplus;
	private int netType = -1;
	private HCCDeviceData hccDevice;
	/**
	 * Static, so unregistBatteryReceiver unregisters the instance created by the latest
	 * registBatteryReceiver call.
	 */
	public static BatteryLeveLReceiver batteryLevelRcvr;
	private IntentFilter batteryLevelFilter;

	private String renderUdn;
	private String renderName;
	private String apkVersion;
	private String apkUrl;

	private int screenWidth, screenHeight;


	/**
	 * Field initializers run when the Application object is constructed, so this uses whatever
	 * user name HomeCloudData holds at that moment. For user u1 it gives Private/u1/Auto_Sync
	 * until setHccSyncFolder replaces it.
	 */
	private String hccSyncFolder = "Private/" + HomeCloudData.getUserName()
			+ "/Auto_Sync";

	private String syncFolder = Constant.SYNC_FOLDER_ROOT + File.separator
			+ HomeCloudData.getUserName();
	
	
	private String publicAutoBackup = null;
	private String privateFolderPath = null;
	private String privateAutoBackup = null;
	private int webdavport;
	private int webdavsslport;

	/**
	 * Scans /proc/mounts for the first line starting with /dev/block/vold/ and returns its second
	 * space-separated field, the mount point; for example, "/dev/block/vold/X /mnt/ext vfat rw"
	 * yields /mnt/ext. Returns an empty string when the file is absent, no line matches or reading
	 * fails.
	 */
	private String getSDCard() {
		try {
			File ff = new File("/proc/mounts");
			if (ff.exists()) {
				Scanner s = new Scanner(ff);
				try {
				String line;
				while (s.hasNext()) {
					line = s.nextLine();
					if (line.startsWith("/dev/block/vold/")) {
						String[] lineFields = line.split(" ");
						String mountPoint = lineFields[1];
						return mountPoint;
					}
				}
				} finally {
					s.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";

		}
		return "";
	}

	public String getCamaraFolder() {
		return Environment.getExternalStorageDirectory().getPath() + "/DCIM";
	}
	/**
	 * Returns an empty string when no vold mount is found, otherwise that mount point plus /DCIM.
	 * Building the path reads /proc/mounts a second time.
	 */
	public String getCamaraFolderEx() {
		String sd=getSDCard();
		if("".equals(sd)){
			return "";
		}else{
			String path= getSDCard()+ "/DCIM";
			return path;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed first, so uncaughtException receives crashes from every thread for the rest of
		// the process.
		Thread.setDefaultUncaughtExceptionHandler(this);
		HomeCloudPreferences.load(this);
		setApkUrl(null);
		new CheckUpgradeTask(this, false).execute();
	}

	public void registBatteryReceiver() {
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryLevelRcvr = new BatteryLeveLReceiver();
		registerReceiver(batteryLevelRcvr, batteryLevelFilter);
		NLog.e("Battery", "registBatteryReceiver");
	}

	public void unregistBatteryReceiver() {
		unregisterReceiver(batteryLevelRcvr);
		NLog.e("Battery", "unregistBatteryReceiver");
	}

	public String getSyncFolder() {
		return syncFolder;
	}

	public void setSyncFolder(String syncFolder) {
		this.syncFolder = syncFolder;
	}

	public IMeplus getMeplus() {
		return meplus;
	}

	public void setMeplus(IMeplus meplus) {
		this.meplus = meplus;
	}

	public HCCDeviceData getHccDevice() {
		// The stored device is returned without being cached in the field, so every call made
		// while hccDevice is null loads preferences again.
		if(hccDevice==null){
			HomeCloudPreferences.load(getApplicationContext());
			return HomeCloudPreferences.getHccDevice();
		}
			
		return hccDevice;
	}

	public void setHccDevice(HCCDeviceData hccDevice) {
		// Copies six fields into a new object so later changes to the caller's instance do not
		// alter the stored device. setDeviceId and setNetType then persist their own values before
		// the whole device is saved.
		this.hccDevice = new HCCDeviceData();
		this.hccDevice.setId(hccDevice.getId());
		this.hccDevice.setName(hccDevice.getName());
		this.hccDevice.setNetType(hccDevice.getNetType());
		this.hccDevice.setDeviceType(hccDevice.getDeviceType());
		this.hccDevice.setIp(hccDevice.getIp());
		this.hccDevice.setConnected(hccDevice.isConnected());

		setDeviceId(hccDevice.getId());
		setNetType(hccDevice.getNetType());
		
		Log.e("PreferencesHccDevice","setHccDevice"+this.hccDevice);

		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setHccDevice(this.hccDevice);
		HomeCloudPreferences.save();
	}

	public String getDeviceId_2() {
		if (deviceId == null || TextUtils.isEmpty(deviceId)) {
			HomeCloudPreferences.load(getApplicationContext());
			return HomeCloudPreferences.getDeviceId();
		}
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;

		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setDeviceId(deviceId);
		HomeCloudPreferences.save();
	}

	public int getNetType() {
		// -1 means the network type was never set in this process. The stored value is returned
		// but not cached, unlike the screen size getters.
		if (netType==-1) {
			HomeCloudPreferences.load(getApplicationContext());
			return HomeCloudPreferences.getNetType();
		}
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;

		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setNetType(netType);
		HomeCloudPreferences.save();

	}

	public String getRenderUdn() {
		return renderUdn;
	}

	public void setRenderUdn(String renderUdn) {
		this.renderUdn = renderUdn;
	}

	public String getRenderName() {
		return renderName;
	}

	public void setRenderName(String renderName) {
		this.renderName = renderName;
	}

	public String getHccSyncFolder() {
		return hccSyncFolder;
	}

	public void setHccSyncFolder(String hccSyncFolder) {
		this.hccSyncFolder = hccSyncFolder;
	}

	
	private String getPublicAutoBackup() {
		if (publicAutoBackup == null) {
			HomeCloudPreferences.load(getApplicationContext());
			return HomeCloudPreferences.getPublicAutoBackup();		
		}else{
			return publicAutoBackup;
		}
	}
	
	private String getPrivateAutoBackup() {
		if (privateAutoBackup == null) {
			HomeCloudPreferences.load(getApplicationContext());
			return HomeCloudPreferences.getPrivateAutoBackup();		
		}else{
			return privateAutoBackup;
		}
	}

	/**
	 * 根据公有目录还是私有目录获相应返回的路径
	 */
	public String getBacKUpPath(){
		// The string "0" selects the private backup path. Any other value, including null, selects
		// the public one.
		if("0".equals(HomeCloudData.BacktoPrivateFloder)){
			return getPrivateAutoBackup();
		}else{
			return getPublicAutoBackup();
		}
		
	}
	
	/**
	 * 设置备份路径
	 */
	public void setFolderPath(String strUserName){
		
		// With user u1 and device model M, this gives Camera_Auto_Upload/u1/M for the public path
		// and Private/u1/Camera_Auto_Upload/M for the private one, with File.separator between the
		// parts.
		publicAutoBackup = "Camera_Auto_Upload" + File.separator + strUserName+ File.separator
				+ Build.MODEL;
		
		privateFolderPath = "Private" + File.separator + strUserName;
		privateAutoBackup =  privateFolderPath + File.separator
				+ "Camera_Auto_Upload" + File.separator
				+ Build.MODEL;
		
		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setPublicAutoBackup(publicAutoBackup);
		HomeCloudPreferences.setPrivateAutoBackup(privateAutoBackup);

		HomeCloudPreferences.save();
	}
	/**
	 * 发送信息
	 * @param deviceid  目标设备（前台设备）
	 * @param message 发送的消息
	 */
	public boolean sendMessage(String deviceid, String message) {
		// Returns false without sending when no IMeplus has been set. Otherwise the text is
		// wrapped as {"service":"message","body":...}, and the result of sendMessageToDevice is
		// returned.
		boolean flag = false;
		if (meplus != null) {
			JSONObject jsonMessage = new JSONObject();
			try {
				jsonMessage.put("service", "message");
				jsonMessage.put("body", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String txtMessage = jsonMessage.toString();

			flag = meplus.sendMessageToDevice(deviceid, txtMessage);
			Log.v("Application", "send msg : " + flag + ":" + message);
		}
		
		return flag;
	}

	private void reStartApp() {
		Intent intent = new Intent(this, StartActivity.class);
		// Launches StartActivity in a new task with extra crush set to 1, then System.exit ends
		// the current process.
		intent.putExtra("crush", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);	
		System.exit(0);  
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// The stack trace is printed into an in-memory buffer so its bytes can be passed to
		// FileTools.writeLogToSD. A failure while logging is printed and ignored, so the recovery
		// step below still runs.
		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try {
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			byte[] data = baos.toByteArray();
			FileTools.writeLogToSD(data);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// When a task service exists, only its destroy() is called here. Without one, the app is
		// relaunched and the process exits.
		if(HomeCloudData.taskService!=null){
			HomeCloudData.taskService.destroy();
		}else{
			reStartApp();
		}	
		
		
	}

	public int getScreenWidth() {
		// 0 means the width is not yet known. Once a non-zero width is read it is cached in the
		// field, so later calls skip preferences.
		if(screenWidth==0)
		{
			HomeCloudPreferences.load(getApplicationContext());
			screenWidth = HomeCloudPreferences.getScreenWidth();
		}
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;

		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setScreenWidth(screenWidth);
		HomeCloudPreferences.save();
	}

	public int getScreenHeight() {
		if(screenHeight==0)
		{
			HomeCloudPreferences.load(getApplicationContext());
			screenHeight = HomeCloudPreferences.getScreenHeight();
		}
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;

		HomeCloudPreferences.load(getApplicationContext());
		HomeCloudPreferences.setScreenHeight(screenHeight);
		HomeCloudPreferences.save();

	}

	public String getApkVersion() {
		return apkVersion;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int getWebdavport() {
		return webdavport;
	}

	public void setWebdavport(int webdavport) {
		this.webdavport = webdavport;
	}

	public int getWebdavsslport() {
		return webdavsslport;
	}

	public void setWebdavsslport(int webdavsslport) {
		this.webdavsslport = webdavsslport;
	}

	public void backToFindDevice() {
		/**
		 * 1 取消后台监听 2 清空hccdata全局数据 3 关闭查找设备以外的activity 4 停止后台音乐播放 5 清空虫洞缓存目录
		 * */
		// 取消后台监听
		TimeoutBroadcastReceiver.cancelAlarmTime(getApplicationContext());

		// 清空hccdata全局数据
		HomeCloudData.clear();
		// 清空activity

		ScreenManager.popAllExceptFindActivity();
		// 清空音乐播放状态

		PlayControl.clearData();

		stopService(new Intent(this, MusicPlaybackService.class));
		// 清空虫洞文件目录
		FileTools.deleteShareFile();

	}

}
