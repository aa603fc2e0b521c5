/*
 * Uploads a local file to a server path in 204800-byte chunks, resuming from an already-sent byte
 * offset, and reports progress, failures and cancellation through the supplied TaskDownLoadAsync.
 * The constructor runs startUpLoad synchronously, and startUpLoad resends each chunk until sendSuc
 * accepts the server's reply. After the final chunk it compares the server MD5 with the local one:
 * on mismatch it deletes the remote copy and restarts from offset zero, and on a match it sets the
 * remote modification time through HC_Action. The fis stream field is shared with
 * fileTouchListener, which closes it when that call completes or is cancelled.
 */
package com.lenovo.homecloudpad.asynctask;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import com.lenovo.homecloudpad.NLog;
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
import org.ksoap2.serialization.SoapObject;

public class UpLoad {

    /**
     * Shared by startUpLoad and fileTouchListener; every close site nulls it afterwards so a later
     * close attempt skips it.
     */
    private FileInputStream fis = null;
    /**
     * path is the remote location, passed through FileTools.getPublicPath before each server call;
     * tran is the resume offset as a decimal string; src is the local file path.
     */
    private String path,tran,src;
    private int flag;
    private TaskDownLoadAsync task;
    private Context context;
    /**
     * Set only when the chunk that reaches the end of the local file is sent, and cleared again
     * when an MD5 mismatch restarts the upload.
     */
    private boolean isFinish;


    /**
     * The whole upload runs inside the constructor, so the caller blocks until it ends. JSON errors
     * are only logged; an I/O error fails the task.
     */
    public UpLoad(Context context, TaskDownLoadAsync task, String path, String tran, String src, int flag) {
        this.path = path;
        this.context = context;
        this.task = task;
        this.src = src;
        this.tran = tran;
        this.flag = flag;
        this.isFinish = false;
        // The fields above must be assigned first because startUpLoad reads all of them.
        try {
            startUpLoad();
        } catch (JSONException e) {
            Log.e("hcdev", ""+e);
        } catch (IOException e) {
            Log.e("hcdev", ""+e);
            task.publishProgress(-1f, 45f);
            task.cancel(true);
        }
    }



    /**
     * 判断是否无需重发当前数据块
     *
     * @param result 服务器返回结果，tran[long]:已上传的文件大小
     * @param tranInt 上传部分文件的大小
     * @return true-无需重发（结果为空、错误码或大小一致），false-需重发
     */
    private boolean sendSuc(String result, int tranInt) {
        // A null reply counts as success here so the resend loop exits; the caller then handles
        // null as a failure.
        if(result != null) {
            if (!"9995".equals(result) && !"9996".equals(result) && !"9997".equals(result) && !"9998".equals(result) && !"9999".equals(result) && !"-1".equals(result)) {
                // Takes everything after the first colon, e.g. "tran:204800" gives 204800; a reply
                // without a colon is parsed whole, and a non-numeric tail throws
                // NumberFormatException.
                String tranStr = result.substring(result.indexOf(":") + 1);
                int tran = Integer.parseInt(tranStr);
                // A mismatch such as "tran:1000" for a 204800-byte chunk makes the caller resend
                // the same chunk at the same offset.
                if (tran != tranInt) {
                    return false;
                }
            }
        }
        return true;
    }

    private void startUpLoad() throws JSONException, IOException {
        // A non-numeric tran throws NumberFormatException, which neither catch block in the
        // constructor handles.
        long hasUpLoad = Long.parseLong(this.tran);
        File upLoadFile = new File(src);
        if(upLoadFile.exists()) {
            long fileLength = upLoadFile.length();
            fis = new FileInputStream(upLoadFile);
            byte[] buffer = new byte[204800];
            int temp = 0;
            long load = hasUpLoad;
            boolean hasRun = false;

            // Positions the stream at the resume offset so the first read starts with the first
            // unsent byte.
            fis.skip(hasUpLoad);
            HTTPRequest httpRequest = new HTTPRequest(FileTools.getPublicPath(path));
            try {
            // Non-empty files loop while reads return data, the task is not cancelled and the file
            // still exists; an empty file runs exactly one pass with temp at 0, because only the
            // success branch sets hasRun and every other branch breaks.
            while(((fileLength != 0) && (temp = fis.read(buffer)) > 0 && !(task.isCancelled()) && upLoadFile.exists() && fileLength > 0) || ((fileLength == 0) && !(hasRun))) {
                String result;
                // Repeats the same request with unchanged offset and data until sendSuc accepts
                // the reply, with no retry limit.
                do {
                    // The last chunk is detected against the file's current length; e.g. 500000
                    // bytes from offset 0 gives chunks of 204800, 204800 and 90400, and 90400 +
                    // 409600 = 500000 marks the third as final.
                    if (temp + load == upLoadFile.length()) {
                        byte[] tempByte = new byte[temp];
                        for (int i = 0; i < temp; i++) {
                            tempByte[i] = buffer[i];
                        }
                        isFinish = true;
                        result = httpRequest.getUpLoadRequest(String.valueOf(load), "1", "0", tempByte);
                    } else {
                        // Copies only the bytes actually read, since a short read leaves stale
                        // data in the tail of the buffer.
                        result = httpRequest.getUpLoadRequest(String.valueOf(load), "0", "0", java.util.Arrays.copyOf(buffer, temp));
                    }
                } while(!sendSuc(result, temp));
                // load now includes this chunk, so load - temp below is the offset confirmed
                // before it.
                load += temp;
                if (result == null) {
                    NLog.e("hcdev", "upload:result == null");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    // Reports the negated confirmed offset, or -1 when nothing was confirmed; with
                    // load 409600 and temp 204800 this reports -204800.
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 5f);
                    // Stores the confirmed offset so a later upload can resume from it.
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    // For backup or sync uploads, and only when WifyReceiver.getWifyStatus is
                    // true, passes the unsent remainder including the failed chunk, e.g. 500000 -
                    // 409600 + 204800 = 295400.
                    if (3 == flag && WifyReceiver.getWifyStatus(context)) {
                        Log.e("hcdev", "result is null sethasBack" + String.valueOf(upLoadFile.length() - load + temp));
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load + temp);
                    } else if (4 == flag && WifyReceiver.getWifyStatus(context)) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load + temp);
                    }
                    break;
                } else if ("9995".equals(result)) {
                    NLog.e("hcdev", "upload:result == 9996");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 65f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {
                        // Unlike the null case, the remainder excludes the current chunk because
                        // load already includes it.
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load);
                    }
                    break;
                } else if ("9996".equals(result)) {
                    NLog.e("hcdev", "upload:result == 9996");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 55f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load);
                    }
                    break;
                } else if ("9997".equals(result)) {
                    NLog.e("hcdev", "upload:result == 9997");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 35f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load);
                    }
                    break;
                } else if ("9998".equals(result)) {
                    NLog.e("hcdev", "upload:result == 9998");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 15f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load);
                    }
                    break;
                } else if ("9999".equals(result)) {
                    NLog.e("hcdev", "upload:result == 9999");
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 25f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {
                        HomeCloudData.taskService.setHasBackSize(upLoadFile.length() - load);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setSyncFileNum();
                        HomeCloudData.taskService.setHasSyncSize(upLoadFile.length() - load);
                    }
                    break;
                } else if ("-1".equals(result)) {
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    httpRequest.closeConnection();
                    task.publishProgress((load - temp) == 0 ? -1f : -((float) load - temp), 45f);
                    task.setTran(Math.abs(Long.parseLong(String.valueOf(((float) load - temp) == 0f ? 0 : load - temp))));
                    task.cancel(true);
                    if (3 == flag) {// 3为该文件的上传方式-自动备份
                        if (WifyReceiver.getWifyStatus(context)) {
                            HomeCloudData.taskService.setHasBackSize(-load);
                        }
                    } else if (4 == flag) {// 4为该文件的上传方式-自动同步
                        if (WifyReceiver.getWifyStatus(context)) {
                            HomeCloudData.taskService.setSyncFileNum();
                            HomeCloudData.taskService.setHasSyncSize(-load);
                        }
                    }
                    break;
                } else {
                    task.setTran(load);
                    if (3 == flag) {
                        HomeCloudData.taskService.setHasBackSize(temp);
                    } else if (4 == flag) {
                        HomeCloudData.taskService.setHasSyncSize(temp);
                    }
                    // With 204800 of 500000 bytes sent this gives 40.96; an empty file reports
                    // 100.
                    float per = fileLength == 0 ? 100f : (float) (100 * load) / fileLength;
                                /*发布进度*/
                    task.publishProgress(per, (float) fileLength);
                    // After the final chunk, fetches the server's MD5 of the uploaded file to
                    // verify the whole transfer.
                    if (isFinish) {
                        String md5Result = fileMd5Get(FileTools.getPublicPath(path));
                        // Replies of four characters or fewer are not treated as a digest, so no
                        // comparison, deletion or fileTouch happens.
                        if(md5Result != null && md5Result.length() > 4) {
                            if(!md5Result.equals(MD5Utils.getFileMD5(upLoadFile))) {
                                String deleteResult = fileDelete(FileTools.getPublicPath(path));
                                // Only a "0000" delete reply triggers a restart: the stream is
                                // reopened at byte zero and load is reset, so the loop reads and
                                // sends the whole file again and the earlier totals are rolled
                                // back by -load.
                                if("0000".equals(deleteResult)) {
                                    if (fis != null) {
                                        fis.close();
                                        fis = null;
                                        upLoadFile = new File(src);
                                        fis = new FileInputStream(upLoadFile);
                                    }
                                    isFinish = false;
                                    if(3 == flag) {// 3为该文件的上传方式-自动备份
                                        HomeCloudData.taskService.setHasBackSize(-load);
                                    } else if(4 == flag) {// 4为该文件的上传方式-自动同步
                                        HomeCloudData.taskService.setHasSyncSize(-load);
                                    }
                                    load = 0;
                                    task.setTran(load);
                                }
                            } else {

                                // Read before the optional deletion below, because fileTouch still
                                // needs the local timestamp once the file may be gone.
                                long localLastModified = upLoadFile.lastModified();
                                // Local removal happens only for backup uploads when
                                // HomeCloudData.delLocalPicAfterUpload is "0".
                                if (3 == flag && "0".equals(HomeCloudData.delLocalPicAfterUpload)) {// 3为该文件的上传方式-自动备份
                                /*删除系统数据库中相应的文件信息*/
                                    if (upLoadFile.exists()) {
                                        deleteMediaFile(upLoadFile);
                                    }
                                }

                                NLog.e("hcdev", "fileTouch:  " + FileTools.getPublicPath(path) + " : " + FileTools.getGMTDateStr(localLastModified));
                                // Sets the remote file's modification time to the local one as a
                                // GMT string; fileTouchListener closes the stream when the call
                                // ends.
                                HC_Action.getInstance().fileTouch(FileTools.getPublicPath(path), FileTools.getGMTDateStr(localLastModified), new fileTouchListener());
                            }
                        }
                    }
                    hasRun =true;
                }
            }
            } finally {
                // Runs on every exit from the loop, including exceptions, so the connection and
                // stream are released.
                httpRequest.closeConnection();
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            }

            // A file that vanished before the final chunk was sent is reported as a failure with
            // the same values as the missing-file case below.
            if(upLoadFile != null && !upLoadFile.exists() && !isFinish) {
                NLog.e("hcdev", "file not exist!");
                task.publishProgress(-1f, 55f);
                task.cancel(true);
            }
        } else {
            NLog.e("hcdev", "file not exist!");
            task.publishProgress(-1f, 55f);
            task.cancel(true);
        }

        // Usually already null after the finally block; this catches a stream reopened by the MD5
        // restart path outside it.
        if(fis != null) {
            fis.close();
            fis = null;
        }
    }

    /**
     * 删除相应路径下的图片或视频或音频并删除系统数据库中相应的文件信息
     *
     * @param file
     */
    private void deleteMediaFile(File file) {
        // The name is split at the first dot, e.g. "IMG_01.jpg" gives title "IMG_01" and extension
        // "jpg", while "a.tar.gz" gives extension "tar.gz".
        String fileName = file.getName();
        int index = fileName.indexOf(".");
        // The file is deleted before the media rows, and a name without a dot skips the media step
        // entirely.
        file.delete();
        if (index != -1) {
            String prefix = "";
            if ((index + 1) < fileName.length()) {
                prefix = fileName.substring(index + 1);
            }
            fileName = fileName.substring(0, index);
            // 0-视频，1-图片，2-音频
            switch (FileTools.getFileType(prefix)) {
                case 0:
                    ContentResolver videoCr = context.getContentResolver();
                    // Removes every external media row whose title equals the name before the dot,
                    // so other files sharing that title are removed too.
                    int videoDel = videoCr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.TITLE + " = ?", new String[] { fileName });
                    NLog.e("hcmedia", "delete video:" + videoDel + "");
                    break;
                case 1:
                    ContentResolver imageCr = context.getContentResolver();
                    int imageDel = imageCr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.TITLE + " = ?", new String[] { fileName });
                    NLog.e("hcmedia", "delete images:" + imageDel + "");
                    break;
                case 2:
                    ContentResolver audioCr = context.getContentResolver();
                    int audioDel = audioCr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE + " = ?", new String[] { fileName });
                    NLog.e("hcmedia", "delete audio:" + audioDel + "");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     *
     * @param filepath
     * @return MD5
     */
    private String fileMd5Get (String filepath) {
        // Builds a SOAP call with the filepath property and returns WSClient's raw string reply,
        // which may be a digest or a short code.
        SoapObject mySoapObject = new SoapObject("http://hcvendor.example/hcc/filemanager", "fileMd5Get");
        mySoapObject.addProperty("filepath", filepath);
        return WSClient.sendRequest(76, "filemanager", mySoapObject);
    }

    /**
     * 删除服务器上的文件
     *
     * @param path
     * @return 服务器返回结果
     */
    private String fileDelete (String path) {
        // Same SOAP pattern as fileMd5Get; the caller treats only "0000" as a successful deletion.
        SoapObject mySoapObject = new SoapObject("http://hcvendor.example/hcc/filemanager", "fileDelete");
        mySoapObject.addProperty("path", path);
        return WSClient.sendRequest(20, "filemanager", mySoapObject);
    }

    /**
     * Passed to HC_Action.fileTouch; both its end callbacks close the outer class's stream and
     * clear the field.
     */
    class fileTouchListener implements HC_Action.AsyCallBackListener {

        @Override
        public void onPreExecute(int API) {

        }

        /**
         * Closes the stream whatever the response code, and the switch on API has only a default
         * branch, so nothing else is done.
         */
        @Override
        public void onComplete(int API, int responseCode, String responseBody) {
            if(fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    Log.e("hcdev", "UpLoad: "+ e);
                }
            }
            switch (API) {
                default:
                    return;
            }
        }

        /**
         * Cancellation gets the same stream cleanup as completion, so the stream is released on
         * either outcome.
         */
        @Override
        public void onCancelled(int API) {
            if(fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    Log.e("hcdev", "UpLoad: "+ e);
                }
            }

        }
    }
}
