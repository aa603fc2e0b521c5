/*
 * Starts the task service's folder observer on the SD card's DCIM folder whenever a media-scanner
 * scan-file broadcast arrives; media-eject broadcasts are matched but do nothing.
 */
package com.lenovo.homecloudpad.asynctask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.homecloudpad.data.HomeCloudData;

import java.io.File;
import java.util.Scanner;

public class SDCardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
        	if(HomeCloudData.taskService != null)
        		HomeCloudData.taskService.startObserver(getCamaraFolderEx());
        }
	}
	
	private String getCamaraFolderEx(){
		String str = getSDCard();
		// With no card found the result is an empty string, which is still passed to
		// startObserver; otherwise getSDCard reads /proc/mounts a second time.
		if("".equals(str))
			return "";
		else
			return getSDCard()+"/DCIM";
	}
	
	private String getSDCard(){
		 try {
			 File mount = new File("/proc/mounts");
			 if(mount.exists()) {
				 Scanner scanner = new Scanner(mount);
				 try {
				 while(scanner.hasNext()) {
					 String line = scanner.nextLine();
					 // Only the first line whose device lies under /dev/block/vold/ counts; with
					 // none, or an unreadable file, the result is an empty string.
					 if(line.startsWith("/dev/block/vold/")) {
						 String[] lineArray = line.split(" ");
						 // 第二列为挂载点
						 return lineArray[1];
					 }
				 }
				 } finally {
					 scanner.close();
				 }
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return "";
	}

}
