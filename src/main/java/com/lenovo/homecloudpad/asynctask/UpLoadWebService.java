/*
 * Uploads one local file in 100 KB chunks over SOAP, doing the whole transfer inside the
 * constructor and resuming at the byte offset given as text. Each chunk is base64-encoded and
 * resent until sendSuc accepts the reply. Each accepted chunk advances the offset and progress on
 * the TaskDownLoadAsync and, for flag 3 or 4, a backup or sync counter on
 * HomeCloudData.taskService. A null, 9996 to 9999 or -1 reply stops the upload with a negative
 * resume offset and a failure code, then cancels the task. After the last chunk, matching MD5s
 * update the remote timestamp, and a mismatch deletes the remote copy and restarts from zero.
 */
package com.lenovo.homecloudpad.asynctask;

import android.content.Context;
import android.util.Log;

import com.lenovo.homecloudpad.WifyReceiver;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

public class UpLoadWebService {
	/**
	 * Shared with the constructor's finally block and fileTouchListener; each closer checks for
	 * null and then nulls it, so a second close is skipped.
	 */
	private FileInputStream fis;
	private String src;
	/**
	 * Resume offset as decimal text; Long.parseLong throws NumberFormatException on anything else,
	 * and the constructor does not catch that.
	 */
	private String tran;
	private String path;
	private Context context;
	private TaskDownLoadAsync task;
	private boolean isFinish;
	/**
	 * 3 selects the backup counters and 4 the sync counters; any other value updates neither.
	 */
	private int flag;

	/**
	 * Blocks the calling thread until the upload ends. An IOException is reported as progress -1
	 * with code 45 and cancels the task; a JSONException is only logged.
	 */
	public UpLoadWebService(Context context, TaskDownLoadAsync task,
			String path, String tran, String src, int flag) {
		this.fis = null;
		this.path = path;
		this.context = context;
		this.task = task;
		this.src = src;
		this.tran = tran;
		this.flag=flag;
		this.isFinish=false;
		try {
			startUpLoad();
		} catch (JSONException e) {
			Log.e("yuxiang", "" + e);
		} catch (IOException e) {
			Log.e("yuxiang", "" + e);
			task.publishProgress((float) -1, (float) 45);
			task.cancel(true);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e("yuxiang", "" + e);
				}
				fis = null;
			}
		}
	}

	/**
	 * True means stop resending the chunk. Null, -1 and the four 99xx codes end the retry so the
	 * caller can handle them; otherwise the reply must end in ":<n>" with n equal to the chunk
	 * length. A reply without a colon is parsed whole, and a non-numeric one throws
	 * NumberFormatException.
	 */
	private boolean sendSuc(String result, int length) {
		if (null == result || "9996".equals(result) || "9997".equals(result)
				|| "9998".equals(result) || "9999".equals(result)
				|| "-1".equals(result)) {
			return true;
		}
		// For a reply "x:102400" this keeps "102400"; with no colon, indexOf gives -1 and
		// substring(0) keeps the whole text.
		result = result.substring(result.indexOf(":") + 1);
		if (Integer.parseInt(result) == length) {
			return true;
		} else {
			return false;
		}
	}

	private void startUpLoad() throws JSONException, IOException {
		long load = 0;
		int temp = 0;
		long hasUpLoad = Long.parseLong(tran);
		load = hasUpLoad;
		File file = new File(src);
		long ressize = 0;
		// 文件存在读取
		if (file.exists()) {
			ressize = file.length();
			fis = new FileInputStream(file);
			// 每次读取100K数据
			byte[] by = new byte[102400];
			// 总流量记录
			load = hasUpLoad;
			// With tran "204800" the first read starts at position 204800, the start of the third
			// 100 KB chunk.
			fis.skip(hasUpLoad);
			boolean hasRun = false;
			while (true) {
				// An empty file is never read, so temp stays 0 and exactly one empty chunk is
				// sent.
				if(ressize==0){
					
				}else{
					// read returns -1 at end of stream, ending the loop; cancellation is checked
					// only after a read, so the chunk just read is dropped.
					if ((temp = fis.read(by)) > 0) {
						if(task.isCancelled()){
							break;
						}
					} else {
						break;
					}
				}
				

				// 空文件只上传一次
				if (ressize == 0 && !hasRun || ressize > 0) {
					hasRun = true;
				} else {
					break;
				}

				String result;
				// Resends the same bytes, offset and finish flag until sendSuc is true; an error
				// code also ends this loop and is handled below.
				do {
					// 请求
					SoapObject request = new SoapObject(
							String.format(HC_Action.NAMESPACE, "filemanager"),
							"fileUpload");
					request.addProperty("file",
							Base64.encode(by, 0, temp, null).toString());
					request.addProperty("filepath",
							FileTools.getPublicPath(path));
					request.addProperty("offset", load);
					// 判断是否完成
					if (temp + load == file.length()) {
						request.addProperty("finish", "1");
						isFinish = true;
					} else {
						request.addProperty("finish", "0");
						isFinish = false;
					}
					request.addProperty("encode", "1");
					result = WSClient.sendRequest(51,
							"filemanager", request);
				} while (!sendSuc(result, temp));
				// Added before the reply check, so the branches below use load - temp as the
				// offset where the failed chunk began.
				load += temp;

				if (result == null) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					// A negative progress value carries the resume offset. The second argument is
					// the failure code: 5 here, then 55, 35, 15, 25 and 45 below.
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							5.0F);
					// The ternary mixes int 0 with a long, so it yields a long whose text
					// Long.parseLong reads back; a failing third chunk in the example sets tran to
					// 204800.
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					// Only this branch checks wifi status, and its remaining size includes the
					// failed chunk: file.length() - load + temp, 45200 in the example.
					if(3==flag && WifyReceiver.getWifyStatus(context)){
						Log.e("yuxiang", "result is null sethasBack"+String.valueOf(file.length()-load+temp));
						HomeCloudData.taskService.setHasBackSize(file.length()-load+temp);
					}else if(4==flag && WifyReceiver.getWifyStatus(context)){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load+temp);
					}
					break;
				} else if ("9996".equals(result)) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							55.0F);
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					if(3==flag){
						// Here the remaining size leaves out the failed chunk: file.length() -
						// load, 0 when the example's third chunk fails.
						HomeCloudData.taskService.setHasBackSize(file.length()-load);
					}else if(4==flag){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load);
					}
					break;
				} else if ("9997".equals(result)) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							35.0F);
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					if(3==flag){
						HomeCloudData.taskService.setHasBackSize(file.length()-load);
					}else if(4==flag){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load);
					}
					break;
				} else if ("9998".equals(result)) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							15.0F);
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					if(3==flag){
						HomeCloudData.taskService.setHasBackSize(file.length()-load);
					}else if(4==flag){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load);
					}
					break;
				} else if ("9999".equals(result)) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							25.0F);
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					if(3==flag){
						HomeCloudData.taskService.setHasBackSize(file.length()-load);
					}else if(4==flag){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load);
					}
					break;
				} else if ("-1".equals(result)) {
					if (fis != null) {
						fis.close();
						fis = null;
					}
					task.publishProgress(
							0 - (((float) load - temp == 0) ? 0
									: ((float) load - temp)),
							45.0F);
					task.setTran(Math.abs(Long.parseLong(String
							.valueOf(((float) load - temp == 0) ? 0
									: (load - temp)))));
					task.cancel(true);
					if(3==flag){
						HomeCloudData.taskService.setHasBackSize(file.length()-load);
					}else if(4==flag){
						HomeCloudData.taskService.setHasSyncSize(file.length()-load);
					}
					break;
				}

				// A later resume starts at load, the offset just past the accepted chunk.
				task.setTran(load);
				if (3 == flag) {
					// Counters grow by each chunk size; the restart below subtracts load to take
					// back what this upload added.
					HomeCloudData.taskService.setHasBackSize(temp);
				} else if (4 == flag) {
					HomeCloudData.taskService.setHasSyncSize(temp);
				}
				// For 307200 of 1024000 bytes this is 30.0; for an empty file it is 100.
				float perce = file.length() == 0 ? 100f : (float) (load * 100) / file.length();
				task.publishProgress(perce, (float) file.length());

				// 判断文件是否上传完成
				if (isFinish) {
					String getmd5 = fileMd5Get(FileTools.getPublicPath(path));
					// A reply of four characters or fewer, such as the codes above, is not taken
					// as a hash; the loop then ends, since the stream is already at its end.
					if (getmd5 != null && getmd5.length() > 4) {
						if (getmd5.equals(MD5Utils.getFileMD5(file)) == true) {
							// Read before the delete below, since File.lastModified returns 0 for
							// a file that no longer exists.
							long modified = file.lastModified();
							if(3==flag){
								if("0".equals(HomeCloudData.delLocalPicAfterUpload) && file.exists()){
									file.delete();
								}
							}
							Log.e("yuxiang","fileTouch:  "+FileTools.getPublicPath(path)+" : "+FileTools.getGMTDateStr(modified));
							HC_Action.getInstance().fileTouch(
									FileTools.getPublicPath(path),
									FileTools.getGMTDateStr(modified),
									new fileTouchListener());
						} else {
							// md5不一致，删除服务器端文件后重新上传
							String deleteResult = fileDelete(FileTools
									.getPublicPath(path));
							// On any other reply nothing is reset, and the next read at end of
							// stream ends the loop.
							if ("0000".equals(deleteResult)) {
								if (fis != null) {
									fis.close();
									fis = null;
									// Reopened at position 0, dropping the earlier skip to the
									// resume offset.
									file = new File(src);
									fis = new FileInputStream(file);
								}
								isFinish = false;
								if (3 == flag) {
									HomeCloudData.taskService.setHasBackSize(0-load);
								} else if (4 == flag){
									HomeCloudData.taskService.setHasSyncSize(0-load);
								}
								load = 0;
								task.setTran(load);
							}

						}
					}

				}

				hasRun = true;
			}


		} else {
			// Reported like an IOException in the constructor: progress -1, code 45, task
			// cancelled.
			Log.e("yuxiang", "file not exist!");
			task.publishProgress((float) -1, (float) 45);
			task.cancel(true);
		}

		if (fis != null) {
			fis.close();
			fis = null;
		}
	}

	// 获取md5值
	private String fileMd5Get(String filepath) {
		// Returns the raw reply text, which startUpLoad compares with MD5Utils.getFileMD5 of the
		// local file.
		String NAMESPACE = "http://lenovo.com/hcc/filemanager";
		SoapObject request = new SoapObject(NAMESPACE, "fileMd5Get");
		request.addProperty("filepath", filepath);
		return WSClient.sendRequest(76, "filemanager", request);
	}

	// 删除文件
	private String fileDelete(String path) {
		String NAMESPACE = "http://lenovo.com/hcc/filemanager";
		SoapObject request = new SoapObject(NAMESPACE, "fileDelete");
		request.addProperty("path", path);
		return WSClient.sendRequest(20, "filemanager", request);
	}

	/**
	 * Only releases the stream when fileTouch completes or is cancelled; the reply and api code
	 * are not acted on.
	 */
	class fileTouchListener implements HC_Action.AsyCallBackListener {

		@Override
		public void onPreExecute(int api) {

		}

		@Override
		public void onComplete(int api, int httpCode, String result) {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
					Log.e("yuxiang", "UpLoad: " + e);
				}
			}
			switch (api) {
			default:
				break;
			}

		}

		@Override
		public void onCancelled(int api) {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
					Log.e("yuxiang", "UpLoad: " + e);
				}
			}
		}

	}

}
