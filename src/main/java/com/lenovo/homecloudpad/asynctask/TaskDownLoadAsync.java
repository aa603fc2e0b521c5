/*
 * Runs one file transfer for the flag given at construction and reports its state by broadcast.
 * doInBackground records parm[0] as the task key, picks a destination folder and passes the
 * parameters and this task to a DownLoad or UpLoad object. onProgressUpdate turns each (progress,
 * transferred) pair into extras on a shared Intent, broadcasts it and reports failures to
 * HomeCloudData.taskService. onPostExecute renames a finished download's ".tmp" file and removes
 * the task from the service, and onCancelled saves the amount set through setTran to the task
 * table. The Intent is only created in doInBackground, so the later callbacks rely on it having
 * run first.
 */
package com.lenovo.homecloudpad.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.WifyReceiver;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.TaskDBUtil;

import java.io.File;
import java.util.List;

public class TaskDownLoadAsync extends LimitedAsyncTask<String, Float, String> {
	/**
	 * Chooses the transfer direction, where a download lands and which broadcast code each
	 * callback sends.
	 */
	private int flag;
	private Context context;
	/**
	 * For downloads this is the third parameter or the default download folder, and for uploads it
	 * is the third parameter; onPostExecute uses it for flag 1.
	 */
	private String src;
	/**
	 * Reused by every later callback, so an extra set for one broadcast stays in it for the next
	 * unless it is overwritten.
	 */
	private Intent intent;
	private String uri;
	/**
	 * Written to the task table on cancel; it stays 0 unless setTran is called.
	 */
	private long tran;
	
	/**
	 * Never reassigned in this class, so doInBackground always takes the DownLoad or UpLoad
	 * branch, not the web service one.
	 */
	private int TYPE=0;
	
	public TaskDownLoadAsync(Context context,int flag) {
		this.context=context;
		this.flag=flag;
	}
    
    public void setTran(long tran) {
		this.tran = tran;
	}
    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		

	}

	@Override
	protected String doInBackground(String... parm) {
		intent=new Intent("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
		intent.putExtra("task_file_uri_flag", parm[0]);
		uri=parm[0];
		// flags 1, 5 and 6 are downloads, 2, 3 and 4 are uploads
		if (flag==1||flag==6||flag==5) {
			// A third parameter overrides the default download folder.
			if (parm.length>2) {
				src=parm[2];
			}else {
				src=Constant.LOCAL_DOWNLOAD_FOLDER;
			}
			if (TYPE==0) {
				new DownLoad(context,this, parm[0],parm[1],src,flag);
			}else if (TYPE==1) {
				new DownLoadWebService(context,this,parm[0],parm[1],flag);
			}
		}else if (flag==2||flag==3||flag==4){
			// Uploads need at least three parameters, or this index throws.
			src=parm[2];
			if (TYPE==0) {
				new UpLoad(context,this, parm[0],parm[1],src,flag);
			}else if (TYPE==1) {
				new UpLoadWebService(context,this,parm[0],parm[1],src,flag);
			}
		}
		
		// Returning parm[0] lets onPostExecute rebuild the local file name from the text after its
		// last separator.
		return parm[0];
	}



	protected void onPostExecute(String result) {
		if (flag==1) {
			intent.putExtra("flag", 1);
			// With result "/a/b/photo.jpg" and src "/sdcard/dl", temp is
			// "/sdcard/dl/photo.jpg.tmp" and is renamed to "/sdcard/dl/photo.jpg"; with no
			// separator, lastIndexOf gives -1 and the whole string is used.
			File temp=new File(src+File.separator+result.substring(result.lastIndexOf(File.separator)+1)+".tmp");
			File dst=new File(src+File.separator+result.substring(result.lastIndexOf(File.separator)+1));
			temp.renameTo(dst);
			context.sendBroadcast(intent);
			HomeCloudData.taskService.delDownLoad(uri, flag,true,src);
			// Asks the media scanner to index the finished file.
			Uri sd = Uri.parse("file://" + dst);  
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sd));
		}else if (flag==6) {
			intent.putExtra("flag", 10);
			// Shared files go to the share cache instead of src, and their final path is sent as
			// the "filePath" extra.
			File temp=new File(Constant.SHARE_CACHE_FOLDER+File.separator+result.substring(result.lastIndexOf(File.separator)+1)+".tmp");
			File dst=new File(Constant.SHARE_CACHE_FOLDER+File.separator+result.substring(result.lastIndexOf(File.separator)+1));
			temp.renameTo(dst);
			intent.putExtra("filePath",Constant.SHARE_CACHE_FOLDER+File.separator+result.substring(result.lastIndexOf(File.separator)+1));
			context.sendBroadcast(intent);
			HomeCloudData.taskService.delDownLoad(uri, flag,true);
		}else if (flag==2) {
			intent.putExtra("flag", 3);
			context.sendBroadcast(intent);
			HomeCloudData.taskService.delUpLoad(uri, flag);
		}else if(flag==3){
			Log.e("TaskTrace", "onPostExecute");
			intent.putExtra("flag", 3);
			context.sendBroadcast(intent);
			// A flag 3 completion is always broadcast, but the task is only removed and the backup
			// finished while getWifyStatus returns true.
			if(WifyReceiver.getWifyStatus(context)){
				HomeCloudData.taskService.delUpLoad(uri, flag);
				HomeCloudData.taskService.finishBackUp();
			}
		}else if (flag==4) {
			intent.putExtra("flag", 3);
			context.sendBroadcast(intent);
			HomeCloudData.taskService.delUpLoad(uri, flag);
			HomeCloudData.taskService.finishSyncUpLoad();
		}else if (flag==5) {
			intent.putExtra("flag", 1);
			// The file is placed under the application's sync folder, at the relative path that
			// FileTools.getSyncPath derives from result.
			File temp=new File(((BeaconApplication)context.getApplicationContext()).getSyncFolder()+File.separator+FileTools.getSyncPath(context,result,1)+".tmp");
			File dst=new File(((BeaconApplication)context.getApplicationContext()).getSyncFolder()+File.separator+FileTools.getSyncPath(context,result,1));
			temp.renameTo(dst);
			context.sendBroadcast(intent);
			HomeCloudData.taskService.delDownLoad(uri, flag,true);
			HomeCloudData.taskService.finishSyncDwonLoad();
		}
		
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Float... values) {
		if (flag==1) {
			// Math.floor returns a double, so 42.7 is sent as the text "42.0"; values[0] is the
			// progress and values[1] the transferred amount, so two values are expected.
			intent.putExtra("task_file_progress_flag", String.valueOf(Math.floor(((float)values[0]))));
			intent.putExtra("task_file_tran_flag", String.valueOf(Math.floor(((float)values[1]))));
			intent.putExtra("flag", 2);
		}else if (flag==6) {
			intent.putExtra("task_file_progress_flag", String.valueOf(Math.floor(((float)values[0]))));
			intent.putExtra("task_file_tran_flag", String.valueOf(Math.floor(((float)values[1]))));
			intent.putExtra("flag", 6);
		}else if (flag==2) {
			intent.putExtra("task_file_progress_flag", String.valueOf(Math.floor(((float)values[0]))));
			intent.putExtra("task_file_tran_flag", String.valueOf(Math.floor(((float)values[1]))));
			intent.putExtra("flag", 4);
		}else if (flag==3){
			intent.putExtra("task_file_progress_flag", String.valueOf(Math.floor(((float)values[0]))));
			intent.putExtra("task_file_tran_flag", String.valueOf(Math.floor(((float)values[1]))));
			intent.putExtra("flag", 5);
		}else if (flag==5||flag==4) {
			intent.putExtra("task_file_progress_flag", String.valueOf(Math.floor(((float)values[0]))));
			intent.putExtra("task_file_tran_flag", String.valueOf(Math.floor(((float)values[1]))));
			intent.putExtra("flag", 9);
		}
		
		// a non-positive progress value signals a failed transfer
		if (values[0]<=0) {
			if (flag==2) {
				// The warning code is the progress text up to its last dot, so -3.0 becomes "-3"
				// and then -3L.
				HomeCloudData.taskService.warnTask(uri, flag,Long.parseLong(String.valueOf(values[0]).substring(0,String.valueOf(values[0]).lastIndexOf("."))));
			}else if (flag==1) {
				HomeCloudData.taskService.warnTask(uri, flag, 0L);
			}else if (flag==3) {
				if(WifyReceiver.getWifyStatus(context)){
					HomeCloudData.taskService.delUpLoad(uri, flag);
					HomeCloudData.taskService.finishBackUp();
				}
			}else if (flag==4) {
				if(WifyReceiver.getWifyStatus(context)){
					HomeCloudData.taskService.delUpLoad(uri, flag);
					HomeCloudData.taskService.finishSyncUpLoad();
				}
			}else if (flag==5) {
				// For flag 5, a second value of exactly 55 also calls setSyncWriteFail(1) before
				// the task is removed.
				if(WifyReceiver.getWifyStatus(context)){
					if (values.length>1){
						if (values[1]==55.0F) {
							HomeCloudData.taskService.setSyncWriteFail(1);
						}
					}
					HomeCloudData.taskService.delUpLoad(uri, flag);
					HomeCloudData.taskService.finishSyncDwonLoad();
				}
			}
			
			
		}
		// Sent for every flag after any failure handling, carrying the extras set above.
		context.sendBroadcast(intent);
		super.onProgressUpdate(values);
	}
	@Override
	protected void onCancelled() {
		Log.e("TaskTrace", "cancel!");
		// Finds this task's row by flag and uri and stores the amount last passed to setTran;
		// nothing is written when no row matches.
		List<TaskFileData> list = TaskDBUtil.queryTable(context, flag, uri);
		if(list!=null&&list.size()>0){
			TaskFileData data = list.get(0);
			data.setTransmissionSize(tran);
			TaskDBUtil.updataItem(context, data);
		}
		super.onCancelled();
	}
	
	

}
