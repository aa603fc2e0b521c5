package com.lenovo.homecloudpad.asynctask;

import android.content.Context;
import android.util.Log;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.MD5Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;

/*******************************************************************************
 * {@code DownLoad} get different length of bytes for HTTPResponse and save them to the tmp
 * 				   file named by download file just as 'test.tmp' and the progressbar on
 * 				   the dialog refresh the length of file downloaded and computer compute
 *                 the percentage of progress bar at last.
 ******************************************************************************/
public class DownLoad {

	private String path;
	private Context context;
	private String fileLength;
	private LimitedAsyncTask<String, Float, String> task;
	private int flag;
	//the value of every http request.
	private final String size = String.valueOf(200 * 1024);
	private String savePath = null;

	/**
	 * The whole transfer runs inside the constructor and blocks until it ends. The outcome reaches
	 * the caller only through the task's progress and cancellation.
	 */
	public DownLoad(Context context,LimitedAsyncTask<String, Float, String> task,String path,String fileLength,int flag){
		this.path = path;
		this.context = context;
		this.task = task;
		this.fileLength = fileLength;
		this.flag = flag;
		try {
			startDownLoad();
		} catch (JSONException e) {
			Log.e("HCDownload", ""+e);
			HomeCloudData.taskService.setSyncFileNum();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		} catch (IOException e) {
			Log.e("HCDownload", ""+e);
			HomeCloudData.taskService.setSyncFileNum();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		}
	}

	/**
	 * savePath replaces the default download folder only when flag is 1.
	 */
	public DownLoad(Context context, LimitedAsyncTask<String, Float, String> task,
			String path, String fileLength, String savePath, int flag) {
		this.path = path;
		this.context = context;
		this.task = task;
		this.fileLength = fileLength;
		this.flag = flag;
		this.savePath = savePath;
		try {
			startDownLoad();
		} catch (JSONException e) {
			Log.e("HCDownload", ""+e);
			HomeCloudData.taskService.setSyncFileNum();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		} catch (IOException e) {
			Log.e("HCDownload", ""+e);
			HomeCloudData.taskService.setSyncFileNum();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		}
	}

	/**
	 * Only flags 1, 5 and 6 choose a tmp file; callers must pass one of them. An existing tmp
	 * file's length becomes the resume offset.
	 */
	private void startDownLoad() throws JSONException, IOException{
		// Text after the last separator. With no separator the whole path is used.
		String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
		//get the tmp file when you resume downloading a file.
		File file = null;
		//for downloading file
		if (flag == 1) {
			if (savePath != null) {
				file = new File(savePath + File.separator + fileName + ".tmp");
			} else {
				file = new File(Constant.LOCAL_DOWNLOAD_FOLDER + File.separator + fileName + ".tmp");
			}
		}
		//for auto sync file
		else if (flag == 5) {
			String localPath = ((BeaconApplication)context.getApplicationContext()).getSyncFolder();
			file = new File(localPath + File.separator + FileTools.getSyncPath(context, path, 1) + ".tmp");
		}
		//for downloading shared file
		else if (flag == 6) {
			file = new File(Constant.SHARE_CACHE_FOLDER + File.separator + fileName + ".tmp");
		}
		//get the length of the tmp file.
		long fileOffset = 0;
		if (file.exists()) {
			fileOffset = file.length();
		}
		//judge whether the size of download file is bigger than one http request.
		if (Long.parseLong(fileLength) >= Long.parseLong(size)) {
			long offset = fileOffset;
			long totalLength = Long.parseLong(fileLength);
			long requestLength = Long.parseLong(size);
			while (offset < Long.parseLong(fileLength)) {
				//cancel the task.
				if (task.isCancelled()) {
					break;
				}
				HTTPRequest httpRequest;
				String result;
				//judge whether the length of the downloaded file is bigger than one http request.
				if (totalLength - offset < requestLength) {
					httpRequest = new HTTPRequest(file,FileTools.getPublicPath(path), String.valueOf(offset), "0", "0", task, totalLength);
					result = httpRequest.getDownLoadResult(flag);
				}
				else
				{
					httpRequest = new HTTPRequest(file,FileTools.getPublicPath(path), String.valueOf(offset), "0", "0", task, totalLength);
					result = httpRequest.getDownLoadResult(flag);
				}
				// Every failure reply ends the loop the same way: the sync count is updated,
				// progress -1 is published with a distinct second value (5 to 55) so the listener
				// can tell the cases apart, and the task is cancelled.
				if (result == null || "".equals(result)) 
				{
					Log.e("HCDownload", "result is null!");
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("5"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				}
				else if ("9997".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("15"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				}
				else if ("9998".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("25"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				} 
				else if ("9999".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("35"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				} 
				else if ("-1".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("45"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				}
				else if ("-2".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("55"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				}
				else 
				{
					//record the byte downloaded for task.
					if (5 == flag) {
						HomeCloudData.taskService.setHasSyncSize(Long.parseLong(result));
					}
					//the result is the count of bytes received by this request.
					offset = offset + Long.parseLong(result);
					task.publishProgress((float) (100 * offset) / totalLength, (float)offset);
					
					// The MD5 check runs only when offset lands exactly on totalLength.
					if (offset == totalLength) 
					{
						String md5String = fileMd5Get(FileTools.getPublicPath(path));
						if (md5String != null) {
							// Replies of four characters or fewer skip the comparison. On a
							// mismatch the tmp file is deleted and offset goes back to 0, so the
							// while loop downloads the whole file again.
							if (md5String.length() > 4 && !md5String.equals(MD5Utils.getFileMD5(file.getAbsolutePath()))) {
								//record the byte downloaded for task.
								if (5 == flag) {
									HomeCloudData.taskService.setHasSyncSize(0);
								}
								FileTools.deleteFile(file.getAbsolutePath());
								offset = 0;
							}
						}
					}
				}
				httpRequest.closeConnection();
			}
		} 
		else if (!task.isCancelled())
		{
			// md5Mismatch is set true only on an MD5 mismatch, and that is the only case that repeats
			// the loop.
			boolean md5Mismatch;
			do 
			{
				//download again only when the md5 check of this attempt failed.
				md5Mismatch = false;
				HTTPRequest httpRequest = new HTTPRequest(file,FileTools.getPublicPath(path), "0", fileLength, "0", task, Long.parseLong(fileLength));
				String result = httpRequest.getDownLoadResult(flag);
				// When the caller passed "0", the length is taken from the response so the MD5
				// check below can run.
				if ("0".equals(fileLength))
				{
					fileLength = String.valueOf(httpRequest.getFileLength());
				}
				
				if (result == null) 
				{
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("5"));
					task.cancel(true);
				} 
				else if ("9997".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("15"));
					task.cancel(true);
				} 
				else if ("9998".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("25"));
					task.cancel(true);
				} 
				else if ("9999".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("35"));
					task.cancel(true);
				} 
				else if ("-1".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("45"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				}
				else if ("-2".equals(result)) {
					HomeCloudData.taskService.setSyncFileNum();
					task.publishProgress(-1.0F, Float.parseFloat("55"));
					task.cancel(true);
					httpRequest.closeConnection();
					break;
				} 
				else {
					if (!"0".equals(fileLength)) {
						task.publishProgress(Float.parseFloat("100"), Float.parseFloat(fileLength));
						String md5String = fileMd5Get(FileTools.getPublicPath(path));
						if (md5String != null) {
							if (md5String.length() > 4 && !md5String.equals(MD5Utils.getFileMD5(file.getAbsolutePath()))) {
								md5Mismatch = true;
								//record the byte downloaded for task.
								if (5 == flag) {
									HomeCloudData.taskService.setHasSyncSize(0);
								}
								FileTools.deleteFile(file.getAbsolutePath());
							}
						}
					}
					else if ("0".equals(fileLength)) 
					{
						// If the length is still unknown, the loop ends without an MD5 check.
						httpRequest.closeConnection();
						break;
					}
				}
				httpRequest.closeConnection();
			} 
			while (md5Mismatch == true);
		}
	}

	/**
	 * get the md5 of the file.
	 * @param filePath
	 * @return
	 */
	private String fileMd5Get(String filePath) {
		SoapObject request = new SoapObject("http://homecloud.example/hcc/filemanager", "fileMd5Get");
		request.addProperty("filepath", filePath);
		return WSClient.sendRequest(76, "filemanager", request);
	}
}
