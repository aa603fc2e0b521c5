/*
 * Builds transfer tasks for a whole folder, in either direction. For upload, getFolderInfo walks
 * the local tree into folderList and fileList, and one SOAP call creates every remote folder at
 * once. Only on the reply "0000" does each local file become an upload task. For download, a
 * remote listing is walked depth-first, each local folder is made, and each remote file becomes a
 * download task. getRelativePath maps paths between the two sides and keeps the start folder's own
 * name. The synchronous paths collect tasks in taskFileDatas; the listener path hands them
 * straight to HomeCloudData.taskService.
 */
package com.lenovo.homecloudpad.asynctask;

import android.util.Log;

import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.HttpResult;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FolderOperate {
    //所有文件夹内部的文件
    private List<File> fileList = new ArrayList<File>();
    //文件夹内部所有的文件夹
    private List<File> folderList = new ArrayList<File>();
    //获取文件夹下一层文件列表失败重试次数
    
    private int responseFileCount = 0;
    //创建下载任务集合
    private List<TaskFileData> taskFileDatas = new ArrayList<TaskFileData>();
    /**
     * Root of the walk: a local folder for upload, a remote folder for download; getRelativePath
     * cuts every path at the last separator in this value.
     */
    private String mStartPath;
    private String mEndPath;

    public FolderOperate(String startPath, String endPath) {
        this.mStartPath = startPath;
        this.mEndPath = endPath;
    }

    /**
     * 获取文件夹信息
     *
     * @param path
     */
    private void getFolderInfo(String path) {
        // The folder is recorded before the existence check, so even a missing root appears in
        // folderList and is sent for creation. The lists are never cleared, so a second call on
        // the same instance appends to what the first one gathered.
        File localFile = new File(path);
        folderList.add(localFile);
        if (!localFile.exists()) {
            return;
        }
        if (localFile.isDirectory()) {
            File[] files = localFile.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth-first, so a parent always comes before its children in folderList.
                    getFolderInfo(file.getAbsolutePath());
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * 获取一个文件夹下的所有文件夹
     *
     * @return
     */
    private String getFolderList() {
        JSONArray jsonArray = new JSONArray();
        for (File file : folderList) {
            // Example: mStartPath "/sdcard/Photos", mEndPath "/Share" and folder
            // "/sdcard/Photos/trip" give "/Share/Photos/trip" before FileTools.getPublicPath is
            // applied.
            jsonArray.put(FileTools.getPublicPath(this.mEndPath + File.separator + getRelativePath(file.getPath())));
        }
        return jsonArray.toString();
    }

    /**
     * 为上传文件夹创建任务
     */
    public void uploadFolder() {
        uploadFolder(this.mStartPath);
    }

    /**
     * Fully synchronous: the folder-creation reply is in hand before any task is built, and the
     * tasks land in taskFileDatas rather than in the task service.
     */
    public void uploadFolder(String sFolderPath) {
        getFolderInfo(sFolderPath);
        HttpResult httpResult = new HttpResult();
        //1、新建文件夹
        String folderPaths = getFolderList();
        SoapObject soapObject = new SoapObject(String.format("http://lenovo.com/hcc/%1$s", "filemanager"), "dirAddV2 ");
        soapObject.addProperty("filepath", folderPaths);
        httpResult.mResponseBody = WSClient.sendRequest(102, "filemanager", soapObject);
        if (httpResult.mResponseBody != null) {
            //2、上传文件夹里的文件
            Log.i("llx", "新建文件夹返回码"+httpResult.mResponseBody);
            // Only "0000" goes on to create upload tasks; any other reply, or a null reply,
            // creates none.
            if(!httpResult.mResponseBody.equals("0000")){
                return;
            }
            for (File file : this.fileList) {
                TaskFileData taskFileData = new TaskFileData();
                taskFileData.setFileName(file.getName());
                taskFileData.setFileSize(file.length());
                taskFileData.setFlag(2);
                taskFileData.setPause("1");
                taskFileData.setTransmissionSize(0L);
                // Uri holds the remote path and Src the local one in both directions; for
                // downloads Src is the local folder, not the file.
                taskFileData.setUri(this.mEndPath + File.separator + getRelativePath(file.getPath()));
                taskFileData.setSrc(file.getPath());
                taskFileDatas.add(taskFileData);
            }
        }
    }

    /**
     * 为下载文件夹创建任务
     */
    public void downloadFolder() {
        downloadFolder1(this.mStartPath);
    }

    /**
     * Listener-driven variant: makes the local folder now and returns. The listing arrives later
     * in mAsyCallBackListener, which comes back here for each subfolder and hands files to the
     * task service.
     */
    public void downloadFolder(String sFolderPath) {
        //1、下载文件夹中的文件夹
        String localPath = this.mEndPath + File.separator + getRelativePath(FileTools.getPublicPath(sFolderPath));
        File localFolder = new File(localPath);
        if (!localFolder.exists()) {
            localFolder.mkdirs();
        }
        //2、下载文件夹中的文件
        HC_Action.getInstance().fileListGet(FileTools.getPublicPath(sFolderPath), mAsyCallBackListener);
    }
    
    public void downloadFolder1(String sFolderPath) {
    	 //1、下载文件夹中的文件夹
    	String localPath = this.mEndPath + File.separator + getRelativePath(FileTools.getPublicPath(sFolderPath));
        File localFolder = new File(localPath);
        if (!localFolder.exists()) {
            localFolder.mkdirs();
        }
        
        
    	HttpResult httpResult = new HttpResult();
        SoapObject soapObject = new SoapObject(String.format("http://lenovo.com/hcc/%1$s", "filemanager"), "fileListGet ");
        soapObject.addProperty("path", FileTools.getPublicPath(sFolderPath));
        httpResult.mResponseBody = WSClient.sendRequest(18, "filemanager", soapObject);
        // A null or empty reply ends this folder with no tasks and no retry.
        if(httpResult.mResponseBody==null||httpResult.mResponseBody.equals("")){
        	return;
        }else{
        	try {
				// The reply is a JSON array of objects with string fields name, size and type. A
				// missing field or malformed entry throws JSONException, which stops this folder's
				// loop but keeps the tasks already added.
				JSONArray json = new JSONArray(httpResult.mResponseBody);
				for(int i=0;i<json.length();i++){
					JSONObject entry = json.getJSONObject(i);
					String name= entry.getString("name");
					String size= entry.getString("size");
					String type= entry.getString("type");
					// Only plain single names pass, so an entry can neither climb to a parent nor
					// reach a deeper path when it is joined onto sFolderPath.
					if(!isEntryName(name)){
						continue;
					}
					if(type.equals("dir")){
						// The subtree is finished before later siblings, and a failed listing
						// inside it does not stop this loop, because the inner call catches its
						// own errors.
						downloadFolder1(sFolderPath+File.separator+name);
					}else{
						TaskFileData taskFileData = new TaskFileData();
	                    taskFileData.setFileName(name);
	                    taskFileData.setFileSize(Long.valueOf(size)); 
	                    taskFileData.setFlag(1);
	                    taskFileData.setPause("1");
	                    taskFileData.setTransmissionSize(0L);
	                    taskFileData.setUri(sFolderPath+File.separator+name);
	                    taskFileData.setSrc(this.mEndPath + File.separator + getRelativePath(sFolderPath));
	                    taskFileDatas.add(taskFileData);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }
    }

    /**
     * 返回相对于起始文件夹父目录的路径
     */
    private String getRelativePath(String fileOrFolderPath) {
        // Keeps everything after the parent of mStartPath, so the start folder's name survives.
        // Example: mStartPath "/sdcard/Photos" gives index 8, and "/sdcard/Photos/a.jpg" becomes
        // "Photos/a.jpg". The argument must have the same parent prefix length; otherwise the cut
        // lands in the wrong place, or substring throws when the argument is shorter.
        int index = this.mStartPath.lastIndexOf(File.separator) + 1;
        return fileOrFolderPath.substring(index);
    }

    /**
     * 判断名称是否为单层的文件或文件夹名
     */
    private static boolean isEntryName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * 异步任务回调
     */
    private HC_Action.AsyCallBackWithPathListener mAsyCallBackListener = new HC_Action.AsyCallBackWithPathListener() {
        @Override
        public void onPreExecute(int apiAction) {

        }

        @Override
        public void onComplete(int apiAction, int responseCode, String responseBody) {

        }

        @Override
        public void onCancelled(int apiAction) {

        }

        // Only this four-argument overload does work. path is joined with each entry name, so it
        // must be the folder that was listed.
        @Override
        public void onComplete(int apiAction, int responseCode, String responseBody, String path) {
            switch (apiAction) {
                case 18:
                    // Failure means responseCode -1 or an empty body. The same folder is requested
                    // again up to five more times; after that the counter resets and that folder's
                    // subtree is dropped with no tasks.
                    if (responseCode == -1 || responseBody.equals("")) {
                        if (responseFileCount < 5) {//获取失败后重试五次
                            responseFileCount++;
                            HC_Action.getInstance().fileListGet(FileTools.getPublicPath(path), mAsyCallBackListener);
                        } else {
                            responseFileCount = 0;
                        }

                    } else {
                    	// Any success resets the shared counter, so retries are counted since the
                    	// last success anywhere in the walk, not per folder.
                    	responseFileCount    = 0;
                        //解析数据
                        try {
                            JSONArray json = new JSONArray(responseBody);
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject entry = json.getJSONObject(i);
                                String name = entry.getString("name");
                                String size = entry.getString("size");
                                String type = entry.getString("type");
                                if (!isEntryName(name)) {
                                    continue;
                                }
                                if (type.equals("dir")) {
                                    // Goes through the async variant, so each subfolder is listed
                                    // by its own request and its tasks arrive in its own callback.
                                    downloadFolder(path + File.separator + name);
                                } else {
                                    TaskFileData taskFileData = new TaskFileData();
                                    taskFileData.setFileName(name);
                                    taskFileData.setFileSize(Long.valueOf(size));
                                    taskFileData.setFlag(1);
                                    taskFileData.setPause("1");
                                    taskFileData.setTransmissionSize(0L);
                                    taskFileData.setUri(path + File.separator + name);
                                    taskFileData.setSrc(FolderOperate.this.mEndPath + File.separator + getRelativePath(path));
                                    // Unlike downloadFolder1, these tasks go straight to the task
                                    // service and never reach taskFileDatas.
                                    HomeCloudData.taskService.addDownLoad(taskFileData);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 102://新建文件夹
                    // Only "0000" counts as success here, the same test as the synchronous
                    // upload path.
                    if(responseCode == -1||!responseBody.equals("0000")){//新建文件夹失败
                          return;
                    }
                    // Reads the fileList that getFolderInfo filled, so getFolderInfo must have run
                    // on this instance before a 102 reply arrives; otherwise no upload tasks are
                    // made.
                    for (File file : FolderOperate.this.fileList) {
                        TaskFileData taskFileData = new TaskFileData();
                        taskFileData.setFileName(file.getName());
                        taskFileData.setFileSize(file.length());
                        taskFileData.setFlag(2);
                        taskFileData.setPause("1");
                        taskFileData.setTransmissionSize(0L);
                        taskFileData.setUri(FolderOperate.this.mEndPath + File.separator + getRelativePath(file.getPath()));
                        taskFileData.setSrc(file.getPath());
                        HomeCloudData.taskService.addUpLoad(taskFileData);

                    }
                    break;

            }
        }
    };

    /**
     * Returns the live list, not a copy; it holds only tasks from uploadFolder and
     * downloadFolder1.
     */
    public List<TaskFileData> getTaskFileDatas() {
		return taskFileDatas;
	}

}
