/*
 * Watches one path and reacts when a written file is closed: it logs each listed event under
 * "TaskTrace", and on CLOSE_WRITE it either starts a backup check or marks a backup as needed.
 * Events only arrive after startWatching is called.
 */
package com.lenovo.homecloudpad.asynctask;

import android.os.FileObserver;
import android.util.Log;

import com.lenovo.homecloudpad.data.HomeCloudData;

public class TaskFileObserver extends FileObserver {

	public TaskFileObserver(String path) {
		super(path);
	}

	@Override
	public void onEvent(int event, String path) {
		// Each case matches the event value exactly, so a value that combines several bits falls
		// through to default.
		switch (event) {
		case FileObserver.ALL_EVENTS:

			Log.e("TaskTrace", "ALL_EVENTS");
			break;
		case FileObserver.ATTRIB:

			Log.e("TaskTrace", "ATTRIB");
			break;
		case FileObserver.CLOSE_NOWRITE:

			Log.e("TaskTrace", "CLOSE_NOWRITE");
			break;
		case FileObserver.CLOSE_WRITE:

			Log.e("TaskTrace", "CLOSE_WRITE");
			// a written file triggers a backup, or marks one as pending if a backup is running
			if(HomeCloudData.autoBackAlblum.equals("0")){
				if (HomeCloudData.taskService.getBackUpStatus()==0) {
					HomeCloudData.taskService.checkBackUp();
				}else {
					HomeCloudData.taskService.setNeedBcakUp(true);
				}
			}
			
			break;
		case FileObserver.CREATE:

			Log.e("TaskTrace", "CREATE");
			break;
		case FileObserver.DELETE:

			Log.e("TaskTrace", "DELETE");
			break;
		case FileObserver.DELETE_SELF:

			Log.e("TaskTrace", "DELETE_SELF");
			break;
		case FileObserver.MODIFY:
			Log.e("TaskTrace", "MODIFY");
			break;
		case FileObserver.MOVED_FROM:
			Log.e("TaskTrace", "MOVED_FROM");
			break;
		case FileObserver.MOVED_TO:
			Log.e("TaskTrace", "MOVED_TO");
			break;
		case FileObserver.MOVE_SELF:
			Log.e("TaskTrace", "MOVE_SELF");
			break;
		case FileObserver.OPEN:
			Log.e("TaskTrace", "OPEN");
			break;
		default:
			break;
		}

	}

}
