package com.lenovo.homecloudpad.asynctask;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.MD5Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/*******************************************************************************
 * {@code DownLoadWebService} get different length of bytes from the web service and save them to the tmp
 * 				   file named by download file just as 'test.tmp' and the progressbar on
 * 				   the dialog refresh the length of file downloaded and computer compute
 *                 the percentage of progress bar at last.
 ******************************************************************************/
public class DownLoadWebService {

	private String path;
	private Context context;
	private String fileLength;
	private LimitedAsyncTask<String, Float, String> task;
	private int flag;
	//the value of every http request.
	private final String size = String.valueOf(16 * 1024);
	private BufferedOutputStream bos;
	private OutputStream outStream;

	/**
	 * The transfer runs inside the constructor and blocks. Only flags 1, 5 and 6 choose a tmp
	 * file.
	 */
	public DownLoadWebService(Context context,LimitedAsyncTask<String, Float, String> task,String path,String fileLength,int flag){
		this.path = path;
		this.context = context;
		this.task = task;
		this.fileLength = fileLength;
		this.flag = flag;
		try {
			startDownLoad();
		} catch (JSONException e) {
			Log.e("HCDownload", ""+e);
			closeFile();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		} catch (IOException e) {
			Log.e("HCDownload", ""+e);
			closeFile();
			task.publishProgress(-1.0F, Float.parseFloat("45"));
			task.cancel(true);
		}
	}
	
	/**
	 * Can run more than once: bos is nulled after closing, and closing an already closed
	 * FileOutputStream has no effect.
	 */
	private void closeFile()
	{
		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bos = null;
		}
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void startDownLoad() throws JSONException, IOException{
		String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
		//get the tmp file when you resume downloading a file.
		File file = null;
		if (flag == 1) {
			file = new File(Constant.LOCAL_DOWNLOAD_FOLDER + File.separator + fileName + ".tmp");
		}
		else if (flag == 5) {
			String localPath = ((BeaconApplication)context.getApplicationContext()).getSyncFolder();
			file = new File(localPath + File.separator + FileTools.getSyncPath(context, path, 1) + ".tmp");
		}
		else if (flag == 6) {
			file = new File(Constant.SHARE_CACHE_FOLDER + File.separator + fileName + ".tmp");
		}
		//get the length of the tmp file.
		long fileOffset = 0;
		if (file.exists()) {
			fileOffset = file.length();
		}
		// Append mode puts new bytes after the partial tmp content, so the file length and the
		// resume offset stay in step.
		outStream = new FileOutputStream(file, true);
		bos = new BufferedOutputStream(outStream);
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
				//judge whether the length of the downloaded file is bigger than one http request.
				{
					SoapObject request = new SoapObject(String.format(HC_Action.NAMESPACE, "filemanager"), "fileDownload");
					request.addProperty("filepath", FileTools.getPublicPath(path));
					request.addProperty("offset", String.valueOf(offset));
					// The last chunk asks only for the remainder. Example: for 40000 bytes the
					// offsets are 0, 16384 and 32768, and the last size is 7232.
					if (totalLength - offset < requestLength) {
						request.addProperty("size", (totalLength - offset));
					}
					else
					{
						request.addProperty("size", size);
					}
					request.addProperty("encode", "0");
					// Replies are base64 text. Error codes 9997 to 9999 are matched after
					// decoding, but "-1" is matched against the raw reply.
					String result = WSClient.sendRequest(50, "filemanager", request);
					if (result == null) {
						Log.e("HCDownload", "result is null!");
						task.publishProgress(-1.0F, Float.parseFloat("5"));
						closeFile();
						task.cancel(true);
						break;
					}
					else if("9997".equals(new String(Base64.decode(result),"UTF-8")))
					{
						task.publishProgress(-1.0F, Float.parseFloat("15"));
						closeFile();
						task.cancel(true);
						// continue depends on isCancelled() returning true after cancel(true), so
						// the check at the top of the loop ends it.
						continue;
					}
					else if("9998".equals(new String(Base64.decode(result),"UTF-8")))
					{
						task.publishProgress(-1.0F, Float.parseFloat("25"));
						closeFile();
						task.cancel(true);
						continue;
					}
					else if("9999".equals(new String(Base64.decode(result),"UTF-8")))
					{
						task.publishProgress(-1.0F, Float.parseFloat("35"));
						closeFile();
						task.cancel(true);
						continue;
					}
					else if("-1".equals(result))
					{
						closeFile();
						task.publishProgress(-1.0F, Float.parseFloat("45"));
						task.cancel(true);
						break;
					}
					else
					{
						byte[] fileContent = Base64.decode(result);
						// Offset advances by the decoded byte count, not the requested size, so a
						// short reply shifts the next request.
						long len = fileContent.length;
						try {
							bos.write(fileContent);
							bos.flush();
						} catch (IOException e) {
							Log.e("HCDownload", ""+e);
						}
						//record the byte downloaded if it is task for auto sync folder.
						if (5 == flag) {
							HomeCloudData.taskService.setHasSyncSize(len);
						}
						//compute the percentage of the progress bar.
						offset = offset + len;
						task.publishProgress((float) (100 * offset) / totalLength, (float)offset);
						//compute md5 when it is the last time to download piece of bytes.
						if (offset == totalLength) {
							String md5String = fileMd5Get(FileTools.getPublicPath(path));
							if (md5String != null) {
								// A mismatch deletes the tmp file, opens a new one and resets offset
								// to 0, which restarts the chunked loop from the beginning.
								if (md5String.length() > 4 && !md5String.equals(MD5Utils.getFileMD5(file.getAbsolutePath()))) {
									//recount the byte downloaded and delete the exist .tmp file.
									if (5 == flag) {
										HomeCloudData.taskService.setHasSyncSize(0);
									}
									closeFile();
									FileTools.deleteFile(file.getAbsolutePath());
									outStream = new FileOutputStream(file, true);
									bos = new BufferedOutputStream(outStream);
									//reset offset to zero for next downloading.
									offset = 0;
								}
							}
						}
					}
				}
			}
		} 
		else if (!"0".equals(fileLength) && !task.isCancelled()) {
			boolean md5Mismatch = false;
			do {
				md5Mismatch = false;
				SoapObject request = new SoapObject(String.format(HC_Action.NAMESPACE, "filemanager"), "fileDownload");
				request.addProperty("filepath", FileTools.getPublicPath(path));
				request.addProperty("offset", String.valueOf(fileOffset));
				request.addProperty("size", fileLength);
				request.addProperty("encode", "1");
				String result = WSClient.sendRequest(50, "filemanager", request);
				if (result == null) {
					closeFile();
					task.publishProgress(-1.0F, Float.parseFloat("5"));
					task.cancel(true);
				} else if("9997".equals(new String(Base64.decode(result),"UTF-8")))
				{
					closeFile();
					task.publishProgress(-1.0F, Float.parseFloat("15"));
					task.cancel(true);
				}
				else if("9998".equals(new String(Base64.decode(result),"UTF-8")))
				{
					closeFile();
					task.publishProgress(-1.0F, Float.parseFloat("25"));
					task.cancel(true);
				}
				else if("9999".equals(new String(Base64.decode(result),"UTF-8")))
				{
					closeFile();
					task.publishProgress(-1.0F, Float.parseFloat("35"));
					task.cancel(true);
				} 
				else if("-1".equals(result))
				{
					closeFile();
					task.publishProgress(-1.0F, Float.parseFloat("45"));
					task.cancel(true);
					break;
				}
				else
				{
					write(bos,Base64.decode(result));
					task.publishProgress(Float.parseFloat("100"), Float.parseFloat(fileLength));
					// The streams are closed before hashing so every buffered byte is on disk when
					// MD5Utils reads the file.
					closeFile();
					String md5String = fileMd5Get(FileTools.getPublicPath(path));
					if (md5String != null) {
						if (md5String.length() > 4 && !md5String.equals(MD5Utils.getFileMD5(file.getAbsolutePath()))) {
							// md5Mismatch becomes true only on an MD5 mismatch, and that case repeats
							// the request.
							md5Mismatch = true;
							//record the byte downloaded to cancel task.
							if (5 == flag) {
								HomeCloudData.taskService.setHasSyncSize(0);
							}
							FileTools.deleteFile(file.getAbsolutePath());
							fileOffset = 0;
							outStream = new FileOutputStream(file, true);
							bos = new BufferedOutputStream(outStream);
						}
					}
				}
			} while (md5Mismatch);
		}
		//close the file streams.
		closeFile();
	}

	/**
	 * write the byte stream to the file.
	 * @param bos
	 * @param result
	 * @return the length of the byte.
	 */
	private long write(BufferedOutputStream bos,byte[] result){
		try {
			bos.write(result);
			bos.flush();
		} catch (IOException e) {
			Log.e("HCDownload", ""+e);
			Toast.makeText(context,context.getResources().getString(R.string.task_io_error), Toast.LENGTH_SHORT).show();
		}
		return result.length;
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
