/*
 * Runs as a bound Android service that drives two background jobs against a remote server reached
 * through HC_Action: backing up camera photos and videos, and two-way syncing of a local sync
 * folder. Both jobs are chains of asynchronous requests whose replies arrive in onComplete or in
 * the nested listener classes, each reply choosing the next request. The file transfers themselves
 * are TaskDownLoadAsync tasks, tracked in allTaskMap under "uri|flag" and stored as rows through
 * TaskDBUtil. Each job inserts all its rows and starts only the first, and each call to
 * finishBackUp, finishSyncUpLoad or finishSyncDwonLoad starts the next row of the same flag. State
 * is reported by re-broadcasting two fixed intents; a DelayHandler schedules delayed checks and an
 * AlarmManager broadcast triggers timed syncs, all of which wait until a client binds and calls
 * myOnBind.
 */
package com.lenovo.homecloudpad.asynctask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.StartActivity;
import com.lenovo.homecloudpad.WifyReceiver;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.SyncFileData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.TaskDBUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyCallBackListener so the backup and sync request chains report straight back to
 * this instance; onComplete dispatches those replies, while server deletions, folder creation and
 * lock checks use the nested listeners instead.
 */
public class TaskService extends Service implements HC_Action.AsyCallBackListener
{

    /**
     * Count of files flagged through setSyncFileNum during the current sync; syncDirCheck resets
     * it to 0 when a sync starts.
     */
    public int getSyncFileNum()
    {
        return syncFileNum;
    }

    /**
     * Increments instead of assigning, so each call adds one. Any nonzero count makes
     * sendSyncSatuts broadcast error 1 in place of the error it was given.
     */
    public void setSyncFileNum()
    {
        this.syncFileNum++;
    }

    /**
     * Action codes held in the getSyncAction table; getSyncTaskList has cases for DOWNLOAD,
     * UPLOAD, UPDATA_PRINCIPLES, DELETE_LOCAL and DELETE_HCC, and any other code queues nothing
     * there.
     */
    private final int NO_ACTION = 0;

    private final int DOWNLOAD = 1;

    private final int UPLOAD = 2;

    private final int UPDATA_PRINCIPLES = 3;

    private final int UPLOAD_FAIL = 4;

    private final int DOWNLOAD_FAIL = 5;

    private final int DELETE_FAIL = 6;

    private final int DELETE_LOCAL = 7;

    private final int DELETE_HCC = 8;

    /**
     * Per-entry sync statuses: they are the row and column keys of getSyncAction and the values a
     * SyncFileData status carries through the sync.
     */
    private final String NONE = "none";

    private final String ADD = "add";

    private final String UPDATE = "update";

    private final String DEL = "del";

    private final String LOCK = "lock";

    /**
     * Separator of allTaskMap keys, uri + "|" + flag, so one uri can have separate tasks per flag;
     * "/backup/a.jpg|3" and "/backup/a.jpg|1" do not collide.
     */
    private final String SEP = "|";

    /**
     * Last error passed to sendSyncSatuts; -1 is the value passed when there is no error, and
     * syncDirCheck resets it to -1.
     */
    private int syncErroe = -1;

    private int syncFileNum = 0;

    /**
     * When set to 1 through setSyncWriteFail, the end of the upload phase skips syncDirDone and
     * reports status 0 with error 0 instead. startSync clears it at the start of each transfer
     * run.
     */
    private int syncWriteFail = 0;

    public int getSyncErroe()
    {
        return syncErroe;
    }

    public int getSyncWriteFail()
    {
        return syncWriteFail;
    }

    public void setSyncWriteFail(int syncWriteFail)
    {
        this.syncWriteFail = syncWriteFail;
    }

    public int getBackUpStatus()
    {
        return backUpStatus;
    }

    public long getBackSize()
    {
        return backSize;
    }

    public long getHasBackSize()
    {
        return hasBackSize;
    }

    /**
     * Adds the argument to the running total instead of replacing it, so a value passed here
     * counts as newly transferred bytes; startBackUp resets the total to 0.
     */
    public void setHasBackSize(long hasBackSize)
    {
        this.hasBackSize += hasBackSize;
    }

    public int getSynStatus()
    {
        return syncStatus;
    }

    public long getSyncSize()
    {
        return syncSize;
    }

    public long getHasSyncSize()
    {
        return hasSyncSize;
    }

    /**
     * Same accumulating setter for sync progress; syncDirCheck resets hasSyncSize to 0.
     */
    public void setHasSyncSize(long hasSyncSize)
    {
        this.hasSyncSize += hasSyncSize;
    }

    /**
     * A true value asks finishBackUp to start one more backup round once the current round has no
     * rows left; checkBackUp clears it when a round begins.
     */
    public void setNeedBcakUp(boolean needBcakUp)
    {
        this.needBcakUp = needBcakUp;
    }

    /**
     * Both broadcast intents are built once and reused: each broadcast overwrites the status
     * extras before sending, so a receiver sees the values current at that moment.
     */
    private Intent backInent;

    private Intent syncInent;

    /**
     * Bytes accumulated through setHasBackSize during the current backup round; backSize is the
     * sum of the file sizes queued by startBackUp.
     */
    private long hasBackSize;

    private long backSize;

    /**
     * syncSize sums all sync transfers when the sync start reply arrives; hasSyncSize accumulates
     * through setHasSyncSize.
     */
    private long syncSize;

    private long hasSyncSize;

    /**
     * Backup state broadcast as "backup_status": 0 idle, 1 set by checkBackUp while the server
     * folder and list are fetched, 2 uploading, 3 paused with Wi-Fi present, 4 set by waitWify.
     * checkBackUp only starts from 0.
     */
    private int backUpStatus;

    /**
     * Device ID read once in onCreate; every sync request sends it to the server.
     */
    private String deviceID;

    /**
     * Sync state broadcast as "sync_status" by sendSyncSatuts: 1 while checking, 2 transferring, 3
     * paused, 4 waiting for Wi-Fi, 0 idle. syncDirCheck and the delayed check only start from 0.
     */
    private int syncStatus;

    private boolean needBcakUp;

    /**
     * Last backup item handed to addUpLoad; continueBackUp re-reads its row to resume it and
     * pauseTask(null) cancels it.
     */
    private TaskFileData curBacKUpData;

    /**
     * Last sync item started, flag 4 for an upload or 5 for a download; continueSync and pauseSync
     * act on it.
     */
    private TaskFileData curSyncData;

    /**
     * Observers on the two camera folders and their direct subfolders, kept so stopObserver can
     * stop them.
     */
    private List<TaskFileObserver> obServerList;

    private List<TaskFileData> backUpList;

    /**
     * Server file list of the backup folder, rebuilt from each api 18 reply; getBackUpList
     * compares every local file against it.
     */
    private List<TaskFileData> hccPhotoList;

    /**
     * Local camera files eligible for backup; null when the scanned folder is missing or not both
     * readable and writable.
     */
    private List<TaskFileData> localPhotoList;

    /**
     * Sync transfers, flag 5 downloads and flag 4 uploads, in the order getSyncTaskList produced
     * them.
     */
    private List<TaskFileData> syncList;

    /**
     * Fresh scan of the sync folder taken after a successful sync and stored with
     * TaskDBUtil.addSync; the next sync compares local entries against this stored snapshot.
     */
    private List<SyncFileData> localSyncFolder;

    /**
     * Current local sync tree with per-entry status, plus snapshot entries that no longer exist
     * locally, appended with status del.
     */
    private List<SyncFileData> localSyncList;

    /**
     * Server-side sync entries with status, path, size, type and mtime, parsed from the api 56
     * reply.
     */
    private List<SyncFileData> hccSyncList;

    /**
     * Local-only jobs, creating a folder or deleting a path, that doLocalSyncTaskList runs before
     * any transfer.
     */
    private List<SyncFileData> localSyncTaskList;

    /**
     * Server deletions that doDeleteAddList sends after the download phase.
     */
    private List<SyncFileData> deleteAddList;

    /**
     * Server folders that doAddList creates after the deletions; their mtimes are then set with
     * dirTouch.
     */
    private List<SyncFileData> addList;

    /**
     * Local entries that also exist on the server; each gets a lock check before the sync start
     * request.
     */
    private List<SyncFileData> needCheckLockSyncList;

    /**
     * Lock-check requests of the current sync, kept so destroy and onDestroy can cancel those
     * still running.
     */
    private List<HttpAsyncTask> fileLockCheckTaskList;

    /**
     * Most recent request of the sync chain; each new request overwrites it, so teardown cancels
     * only the latest one.
     */
    private HttpAsyncTask syncTask;

    /**
     * Number of lock-check replies received; reaching needCheckLockSyncList.size() means every
     * check has answered.
     */
    private int fileLockCheckNum;

    /**
     * Bytes the sync must download; the sync only proceeds when the free space reported by
     * FileTools exceeds it.
     */
    private long syncDownLoadSize;

    /**
     * First-level subfolders of the camera folder found during the top-level scan, scanned
     * afterwards one level deep.
     */
    private List<File> cameraSubFiles;

    /**
     * Chooses the folder the next backup scan reads: false the main camera folder, true the
     * external one. startBackUp flips it only when a scan finds nothing to upload.
     */
    private boolean backupExSdCard;

    /**
     * Prepares the broadcast intents, starts observers on both camera folders and reads the device
     * ID; scheduling and the resumption of stored transfers wait for myOnBind.
     */
    public void onCreate()
    {
        backInent = new Intent("com.lenovo.homecloud.TaskDownLoadProgressReceiver.BackUp");
        syncInent = new Intent("com.lenovo.homecloud.TaskDownLoadProgressReceiver.Sync");
        obServerList = new ArrayList<TaskFileObserver>();
        startObserver(((BeaconApplication) this.getApplication()).getCamaraFolder());
        startObserver(((BeaconApplication) this.getApplication()).getCamaraFolderEx());
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        deviceID = tm.getDeviceId();
        super.onCreate();
    }

    /**
     * Watches the folder itself and each direct subfolder, not deeper levels, appending every
     * observer to obServerList. If the folder cannot be listed, only the folder itself is watched.
     */
    public void startObserver(String path)
    {
        File photoFile = new File(path);
        TaskFileObserver obServer = new TaskFileObserver(path);
        obServer.startWatching();
        obServerList.add(obServer);
        File[] subFiles = photoFile.listFiles();

        if (subFiles != null)
        {
            for (File file : subFiles)
            {
                if (file.isDirectory())
                {
                    TaskFileObserver ob = new TaskFileObserver(file.getAbsolutePath());
                    ob.startWatching();
                    obServerList.add(ob);
                }
            }
        }
    }

    /**
     * Stops every observer but leaves them in the list.
     */
    private void stopObserver()
    {
        if (obServerList != null)
        {
            for (TaskFileObserver observer : obServerList)
            {
                observer.stopWatching();
            }
        }
    }

    /**
     * Only logs; the setup of a session happens in myOnBind, which a client calls after binding.
     */
    @Override
    public void onStart(final Intent intent, int startId)
    {
        Log.e("jdoe", "onStart");
        super.onStart(intent, startId);

    }

    /**
     * Creates the working folders only while external storage is mounted; mkdirs also creates
     * missing parents, and a failure is not reported.
     */
    private void createLocalFolder()
    {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            File beaconFolder = new File(Constant.BEACON_ROOT);
            File beacon = new File(beaconFolder.getPath());

            if (!beacon.exists())
            {
                beacon.mkdirs();
            }
            File localDownloadFolder = new File(Constant.LOCAL_DOWNLOAD_FOLDER);
            File localDownLoad = new File(localDownloadFolder.getPath());
            if (!localDownLoad.exists())
            {
                localDownLoad.mkdirs();
            }
            File syncFolderRoot = new File(Constant.SYNC_FOLDER_ROOT);
            File syncFolderFileRoot = new File(syncFolderRoot.getPath());
            if (!syncFolderFileRoot.exists())
            {
                syncFolderFileRoot.mkdirs();
            }
            // The sync folder path comes from the application object, unlike the fixed Constant
            // paths around it.
            File syncFolder = new File(((BeaconApplication) this.getApplication()).getSyncFolder());
            File syncFolderFile = new File(syncFolder.getPath());
            if (!syncFolderFile.exists())
            {
                syncFolderFile.mkdirs();
            }
            File shareFolder = new File(Constant.SHARE_CACHE_FOLDER);
            File shareFolderFile = new File(shareFolder.getPath());
            if (!shareFolderFile.exists())
            {
                shareFolderFile.mkdirs();
            }
        }
    }

    /**
     * Returned by onBind; a bound client calls getServcie to reach this instance and then calls
     * its public methods directly.
     */
    public class MyBinder extends Binder
    {
        public TaskService getServcie()
        {
            return TaskService.this;
        }
    }

    /**
     * One binder instance serves every client.
     */
    private MyBinder binder = new MyBinder();

    /**
     * Live transfer tasks keyed by uri|flag. addDownLoad and addUpLoad consult it so one key never
     * gets a second task, and the pause and delete methods cancel and remove entries.
     */
    private HashMap<String, LimitedAsyncTask<String, Float, String>> allTaskMap = new HashMap<String, LimitedAsyncTask<String, Float, String>>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Starts a session: creates folders, marks both jobs idle, schedules sync and backup, and,
     * when no transfer is tracked yet, restarts stored download and upload rows (flags 1 and 2)
     * whose pause field is "1".
     */
    public void myOnBind()
    {
        createLocalFolder();
        backUpStatus = 0;
        syncStatus = 0;
        backupExSdCard = false;

        // A syscTime other than "0" means timed syncs driven by the alarm receiver; "0" checks
        // now, and sendSyncSatuts then re-posts message 1 every syncDelay after each sync ends.
        if (!"0".equals(HomeCloudData.syscTime))
        {
            registerReceiver();

            setSyncAlarm();
        }
        else
        {
            syncDirCheck();
        }

        // Message 0 runs checkBackUp two seconds later when autoBackAlblum is "0".
        if ("0".equals(HomeCloudData.autoBackAlblum))
        {
            delayHander.sendEmptyMessageDelayed(0, 2000);
        }

        // Only when nothing is tracked, so binding again does not reload rows whose tasks are
        // already running.
        if (allTaskMap.size() == 0)
        {
            allTaskMap = new HashMap<String, LimitedAsyncTask<String, Float, String>>();
            List<TaskFileData> downLoadList = TaskDBUtil.queryTable(this, 1, null);
            if (downLoadList != null && downLoadList.size() > 0)
            {
                for (TaskFileData data : downLoadList)
                {
                    // pauseTask stores "0" for paused flag 1 and 2 items, so only rows holding "1"
                    // are restarted.
                    if ("1".equals(data.getPause()))
                    {
                        this.addDownLoad(data);
                    }
                }
            }

            List<TaskFileData> upLoadList = TaskDBUtil.queryTable(this, 2, null);
            if (upLoadList != null && upLoadList.size() > 0)
            {
                for (TaskFileData data : upLoadList)
                {
                    if ("1".equals(data.getPause()))
                    {
                        this.addUpLoad(data);
                    }
                }
            }
        }

    }

    /**
     * Applies a new syscTime: "0" removes the alarm receiver and checks at once; "1" and "2" drop
     * any pending delayed check, register the receiver and arm the alarm. Other values change
     * nothing.
     */
    public void syncRuleChange()
    {
        if ("0".equals(HomeCloudData.syscTime))
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the catch returns, but the finally block still runs syncDirCheck.
            try
            {
                unRegisterReceiver();
            }
            catch (Exception ex)
            {
                return;
            }
            finally
            {
                syncDirCheck();
            }
        }
        else if ("1".equals(HomeCloudData.syscTime))
        {
            // Removing message 1 stops the five-minute polling loop of rule "0", since timed syncs
            // now come from the alarm.
            delayHander.removeMessages(1);
            registerReceiver();
            setSyncAlarm();
        }
        else if ("2".equals(HomeCloudData.syscTime))
        {
            delayHander.removeMessages(1);
            registerReceiver();
            setSyncAlarm();
        }

    }

    /**
     * Starts StartActivity with extra "crush" set to 1 and then ends the process with
     * System.exit(0). FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
     * context.
     */
    private void reStartApp()
    {
        System.out.println("uncaughtException");
        Intent intent = new Intent(TaskService.this, StartActivity.class);
        intent.putExtra("crush", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(0);
    }

    /**
     * Same teardown steps as onDestroy up to cancelling the tracked transfers, but it ends in
     * reStartApp, which exits the process, so the map clearing and folder removal of onDestroy are
     * not reached.
     */
    public void destroy()
    {
        Log.e("jdoe", "service destroy");
        // The alarm receiver is only registered when syscTime is not "0", so it is unregistered
        // under the same condition.
        if (!"0".equals(HomeCloudData.syscTime))
        {
            unRegisterReceiver();
        }

        delayHander.removeMessages(1);

        if (syncTask != null)
        {
            syncTask.cancel(true);
        }

        // Only lock checks still running are cancelled; finished ones are left as they are.
        if (fileLockCheckTaskList != null)
        {
            for (HttpAsyncTask task : fileLockCheckTaskList)
            {
                if (task != null)
                {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        task.cancel(true);
                    }
                }
            }
        }
        stopObserver();
        TaskDBUtil.deleteItem(this, null);
        if (allTaskMap != null && allTaskMap.size() > 0)
        {
            for (Map.Entry<String, LimitedAsyncTask<String, Float, String>> task : allTaskMap.entrySet())
            {
                Log.e("jdoe", "cancel" + task.getKey());
                task.getValue().cancel(true);
            }
        }

        this.reStartApp();
        return;
    }

    /**
     * Tears the service down: alarm receiver, pending polling message, current sync request,
     * running lock checks, observers, task rows and every tracked transfer, then deletes the
     * Constant.WEBDAV_FOLDER directory.
     */
    public void onDestroy()
    {
        Log.e("jdoe", "service destroy");
        if (!"0".equals(HomeCloudData.syscTime))
        {
            unRegisterReceiver();
        }

        delayHander.removeMessages(1);

        if (syncTask != null)
        {
            syncTask.cancel(true);
        }

        if (fileLockCheckTaskList != null)
        {
            for (HttpAsyncTask task : fileLockCheckTaskList)
            {
                if (task != null)
                {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        task.cancel(true);
                    }
                }
            }
        }
        stopObserver();
        TaskDBUtil.deleteItem(this, null);
        if (allTaskMap != null && allTaskMap.size() > 0)
        {
            for (Map.Entry<String, LimitedAsyncTask<String, Float, String>> task : allTaskMap.entrySet())
            {
                Log.e("jdoe", "cancel" + task.getKey());
                task.getValue().cancel(true);
            }
        }
        // Cleared after the loop, since removing entries while iterating entrySet would throw
        // ConcurrentModificationException.
        allTaskMap.clear();
        FileTools.deleteDirectory(Constant.WEBDAV_FOLDER);
        super.onDestroy();
    }

    /**
     * Starts or resumes a download. A uri and flag with no stored row is inserted and started. An
     * existing row is marked startable and restarted only when updataItem reports a positive
     * result and no live task holds the same key. The task gets uri, size and, when present, the
     * source path; flag 5 items become curSyncData so continueSync can resume them.
     */
    public void addDownLoad(TaskFileData data)
    {
        Log.e("jdoe", "addDownLoad:  " + data.getUri());
        if (!TaskDBUtil.hasItem(this, data.getFlag(), data.getUri()))
        {
            Log.e("jdoe", "insert");
            TaskDBUtil.insertTable(this, data);
            TaskDownLoadAsync downTask = new TaskDownLoadAsync(this, data.getFlag());
            if (data.getSrc() != null)
            {
                downTask.execute(data.getUri(), String.valueOf(data.getFileSize()), data.getSrc());
            }
            else
            {
                downTask.execute(data.getUri(), String.valueOf(data.getFileSize()));
            }

            // Key example: uri "/sync/a.txt" with flag 5 gives "/sync/a.txt|5"; delDownLoad,
            // delUpLoad and pauseTask rebuild the same key to find the task.
            allTaskMap.put(data.getUri() + SEP + data.getFlag(), downTask);

            if (data.getFlag() == 5)
            {
                curSyncData = data;
            }
        }
        else
        {
            data.setPause("1"); // could start;
            data.setStatus("1");// could start;

            int result = TaskDBUtil.updataItem(this, data);
            if (result > 0)
            {
                // Prevents a second concurrent task for one key when an item is resumed while its
                // task is still live.
                if (!allTaskMap.containsKey(data.getUri() + SEP + data.getFlag()))
                {
                    TaskDownLoadAsync downTask = new TaskDownLoadAsync(this, data.getFlag());
                    if (data.getSrc() != null)
                    {
                        downTask.execute(data.getUri(), String.valueOf(data.getFileSize()), data.getSrc());
                    }
                    else
                    {
                        downTask.execute(data.getUri(), String.valueOf(data.getFileSize()));
                    }
                    allTaskMap.put(data.getUri() + SEP + data.getFlag(), downTask);

                    if (data.getFlag() == 5)
                    {
                        curSyncData = data;
                    }
                }

            }
        }

    }

    /**
     * Begins a backup round only from state 0, so triggers during a round are ignored. The dirAdd
     * reply for the backup folder (api 24) leads to the server list request (api 18), whose reply
     * starts the uploads.
     */
    public void checkBackUp()
    {
        if (backUpStatus == 0)
        {
            Log.e("jdoe", "checkBackUp");
            // The round about to start covers any pending request, so needBcakUp is cleared first.
            needBcakUp = false;
            backUpStatus = 1;
            backInent.putExtra("backup_status", backUpStatus);
            this.sendBroadcast(backInent);
            HC_Action.getInstance().dirAdd(((BeaconApplication) this.getApplication()).getBacKUpPath(), this);
        }
    }

    /**
     * Reached from the api 24 reply; the api 18 reply to the list request continues the round.
     */
    private void getBackUpData()
    {
        TaskDBUtil.deleteItem(this, null);
        getServerPhotoList();
    }

    /**
     * Continues a backup round with the first remaining flag-3 row, or ends it when none is left.
     * The idle broadcast is sent only with Wi-Fi, so without it the state is left unchanged; a
     * pending needBcakUp request starts a new round at once.
     */
    public void finishBackUp()
    {
        List<TaskFileData> list = TaskDBUtil.queryTable(this, 3, null);
        if (list != null && list.size() > 0)
        {
            TaskFileData data = list.get(0);
            this.addUpLoad(data);
        }
        else
        {
            if (WifyReceiver.getWifyStatus(this))
            {
                backUpStatus = 0;
                backInent.putExtra("backup_status", backUpStatus);
                this.sendBroadcast(backInent);
            }
            if (needBcakUp)
            {
                checkBackUp();
            }
        }
    }

    /**
     * Sync upload counterpart: the next flag-4 row, or, with the queue empty, the syncDirDone
     * request (api 58) unless a write failure was flagged.
     */
    public void finishSyncUpLoad()
    {
        List<TaskFileData> list = TaskDBUtil.queryTable(this, 4, null);
        if (list != null && list.size() > 0)
        {
            TaskFileData data = list.get(0);
            this.addUpLoad(data);
        }
        else
        {
            if (getSyncWriteFail() != 1)
            {
                syncTask = HC_Action.getInstance().syncDirDone(deviceID, this);
            }
            else
            {
                sendSyncSatuts(0, 0);
            }
        }
    }

    /**
     * Sync download counterpart: the next flag-5 row, or, with the queue empty, the server
     * deletions and folder creations that come before the uploads.
     */
    public void finishSyncDwonLoad()
    {
        List<TaskFileData> list = TaskDBUtil.queryTable(this, 5, null);
        if (list != null && list.size() > 0)
        {
            TaskFileData data = list.get(0);
            this.addDownLoad(data);
        }
        else
        {
            doDeleteAddList();
        }
    }

    /**
     * Builds the upload list for the folder chosen by backupExSdCard and sums its sizes into
     * backSize. With Wi-Fi it stores every row and starts only the first, the rest following
     * through finishBackUp; without Wi-Fi the round waits in state 4.
     */
    private void startBackUp()
    {
        backUpList = getBackUpList();
        hasBackSize = 0;
        backSize = 0;
        if (backUpList != null && backUpList.size() > 0)
        {
            if (WifyReceiver.getWifyStatus(this))
            {
                for (TaskFileData data : backUpList)
                {
                    Log.e("jdoe", "will backup:" + data.getFileName() + "  size :  " + data.getFileSize());
                    backSize += data.getFileSize();
                }
                // All rows are stored before the first upload so finishBackUp can pick up the rest
                // of the round from the database.
                TaskDBUtil.insertMutiTable(this, backUpList);
                addUpLoad(backUpList.get(0));
                backUpStatus = 2;
                backInent.putExtra("backup_status", backUpStatus);
                this.sendBroadcast(backInent);
            }
            else
            {
                waitWify(1);
            }
        }
        else
        {
            // The flag changes only on empty results. An empty main-folder scan switches to the
            // external folder and starts one more round, setting state 0 first because checkBackUp
            // only proceeds from 0; an empty external scan switches back and ends the round.
            if (!backupExSdCard)
            {
                backupExSdCard = true;
                backUpStatus = 0;
                backInent.putExtra("backup_status", backUpStatus);
                this.sendBroadcast(backInent);

                checkBackUp();
            }
            else
            {
                backupExSdCard = false;
                backUpStatus = 0;
                backInent.putExtra("backup_status", backUpStatus);
                this.sendBroadcast(backInent);
            }
        }
    }

    /**
     * Adds entries of one folder level to list, filtered by backupFileType: "1" keeps type 'p'
     * only, "2" keeps 'v' only, "0" drops 'e', any other value keeps everything. When getSub is
     * true, subfolders other than ".thumbnails" are also collected into cameraSubFiles for a
     * second pass.
     */
    private void getLocalPhotoList(File[] files, List<TaskFileData> list, boolean getSub)
    {
        for (File file : files)
        {
            if (getSub && cameraSubFiles != null)
            {
                if (file.isDirectory() && !".thumbnails".equals(file.getName()))
                {
                    cameraSubFiles.add(file);
                }
            }

            // 'p' = picture, 'v' = video, 'e' = other
            char type = FileTools.getType(file.getName());
            if ("1".equals(HomeCloudData.backupFileType))
            {
                if (type != 'p')
                {
                    continue;
                }
            }
            else if ("2".equals(HomeCloudData.backupFileType))
            {
                if (type != 'v')
                {
                    continue;
                }
            }
            else if ("0".equals(HomeCloudData.backupFileType))
            {
                if (type == 'e')
                {
                    continue;
                }
            }

            TaskFileData data = new TaskFileData();
            data.setFileName(file.getName());
            data.setFileSize(file.length());
            data.setSrc(file.getPath());
            data.setLastModifyTime(FileTools.getLocalTime(file.lastModified()));
            // File.length() is 0 for empty and for missing files, so neither is ever queued.
            if (file.length() > 0)
            {
                list.add(data);
            }
        }
    }

    /**
     * Scans the selected camera folder and its first-level subfolders. Returns null, not an empty
     * list, when the folder is missing, not a directory, or not both readable and writable.
     */
    private List<TaskFileData> getLocalPhotoList()
    {
        File photoFile;
        if (backupExSdCard)
        {
            photoFile = new File(((BeaconApplication) this.getApplication()).getCamaraFolderEx());
        }
        else
        {
            photoFile = new File(((BeaconApplication) this.getApplication()).getCamaraFolder());
        }

        List<TaskFileData> list = null;
        if (photoFile.exists() && photoFile.isDirectory() && photoFile.canRead() && photoFile.canWrite())
        {
            cameraSubFiles = new ArrayList<File>();
            File[] files = photoFile.listFiles();
            list = new ArrayList<TaskFileData>();

            if (files != null)
            {
                getLocalPhotoList(files, list, true);
            }

            // cameraSubFiles was filled by the call above; this pass passes false, so nothing
            // deeper is collected.
            for (File file : cameraSubFiles)
            {
                File[] subFiles = file.listFiles();
                if (subFiles != null)
                {
                    getLocalPhotoList(subFiles, list, false);
                }
            }
        }
        return list;
    }

    private void getServerPhotoList()
    {
        HC_Action.getInstance().fileListGet(((BeaconApplication) this.getApplication()).getBacKUpPath(), this);
    }

    /**
     * Decides for each local file whether to upload it and under which name. A server file with
     * the same name, size and time, or a numbered copy "name(n).ext" with the same size and time,
     * means it is already backed up. Otherwise a free name is used as is, and a taken one gets the
     * next number. Example: server has "IMG.jpg" of another size and "IMG(2).jpg"; local "IMG.jpg"
     * is uploaded as "IMG(3).jpg".
     */
    private List<TaskFileData> getBackUpList()
    {
        List<TaskFileData> list = new ArrayList<TaskFileData>();

        // Accepts the text between the last "(" and ")" as a copy number only when it consists of
        // digits.
        Pattern pattern = Pattern.compile("[0-9]*");
        if (localPhotoList != null)
        {
            for (TaskFileData localData : localPhotoList)
            {
                boolean hasSame = false;
                boolean hasBackSame = false;

                // Highest copy number seen for this file: -1 means the plain name is free, 0 means
                // only the plain name is taken.
                int backNum = -1;
                String localDataName = localData.getFileName();
                long localDataSize = localData.getFileSize();
                String localDataTime = localData.getLastModifyTime();

                for (TaskFileData hccData : hccPhotoList)
                {
                    String hccDataName = hccData.getFileName();
                    long hccDataSize = hccData.getFileSize();
                    String hccDataTime = hccData.getLastModifyTime();

                    // server copies are named "name(n).ext"
                    int hccLeft = hccDataName.lastIndexOf("(");
                    if (hccLeft != -1)
                    {
                        int hccRight = hccDataName.lastIndexOf(")");
                        if (hccRight != -1 && hccLeft < hccRight)
                        {
                            String numStr = hccDataName.substring(hccLeft + 1, hccRight);
                            Matcher matcher = pattern.matcher(numStr);

                            if (matcher.matches())
                            {
                                // Removing "(n)" must give back the local name exactly:
                                // "IMG(4).jpg" becomes "IMG" + ".jpg" = "IMG.jpg".
                                if (localDataName.equals(hccDataName.substring(0, hccLeft) + hccDataName.substring(hccRight + 1)))
                                {
                                    if (Integer.parseInt(numStr) > backNum)
                                    {
                                        backNum = Integer.parseInt(numStr);
                                    }
                                    // A numbered copy counts as the same file when size and raw
                                    // time strings match; the plain-name check below compares
                                    // times through FileTools.getTime instead.
                                    if (localDataSize == hccDataSize && localDataTime.equals(hccDataTime))
                                    {
                                        hasBackSame = true;
                                    }
                                }
                            }
                        }
                    }

                    if (localDataName.equals(hccDataName))
                    {
                        if (localDataSize == hccDataSize
                                && FileTools.getTime(localDataTime).equals(FileTools.getTime(hccDataTime)))
                        {
                            hasSame = true;
                        }
                        else
                        {
                            // A different file under the plain name forces at least copy number 1,
                            // without lowering a higher number already found, so the order of
                            // server entries does not matter.
                            if (backNum == -1)
                            {
                                backNum = 0;
                            }
                        }
                    }
                }

                if (!hasSame && !hasBackSame)
                {

                    if (backNum == -1)
                    {
                        TaskFileData backUpData = new TaskFileData();
                        backUpData.setFileName(localDataName);
                        backUpData.setFileSize(localDataSize);
                        backUpData.setLastModifyTime(localDataTime);
                        // Flag 3 rows are the ones finishBackUp and continueBackUp look up.
                        backUpData.setFlag(3);
                        backUpData.setPause("0");
                        backUpData.setTransmissionSize(0);
                        backUpData.setUri(((BeaconApplication) this.getApplication()).getBacKUpPath() + File.separator
                                + localDataName);
                        backUpData.setSrc(localData.getSrc());
                        list.add(backUpData);
                    }
                    else
                    {
                        TaskFileData backUpData = new TaskFileData();
                        backUpData.setFileSize(localDataSize);
                        backUpData.setFlag(3);
                        backUpData.setLastModifyTime(localDataTime);
                        backUpData.setPause("0");
                        backUpData.setTransmissionSize(0);
                        backUpData.setSrc(localData.getSrc());

                        StringBuffer buffer = new StringBuffer(localDataName);
                        // The number goes before the first '.', so "a.b.jpg" becomes "a(1).b.jpg";
                        // the lastIndexOf matching above maps that back to "a.b.jpg" on the next
                        // round.
                        buffer.insert(localDataName.indexOf('.'), "(" + String.valueOf(backNum + 1) + ")");
                        backUpData.setFileName(buffer.toString());

                        backUpData.setUri(((BeaconApplication) this.getApplication()).getBacKUpPath() + File.separator
                                + buffer.toString());
                        list.add(backUpData);
                    }
                }
            }
        }

        return list;

    }

    /**
     * Starts or resumes an upload the same way addDownLoad does, but the task always receives the
     * transmitted size instead of the file size, and the source path through String.valueOf, which
     * turns a null path into the text "null". Flag 3 items become curBacKUpData and flag 4 items
     * curSyncData.
     */
    public void addUpLoad(TaskFileData data)
    {
        Log.e("jdoe", "addUpLoad:  " + data.getUri() + ":" + data.getTransmissionSize());

        if (!TaskDBUtil.hasItem(this, data.getFlag(), data.getUri()))
        {
            TaskDBUtil.insertTable(this, data);
            TaskDownLoadAsync task = new TaskDownLoadAsync(this, data.getFlag());
            task.execute(data.getUri(), String.valueOf(data.getTransmissionSize()), String.valueOf(data.getSrc()));

            allTaskMap.put(data.getUri() + SEP + data.getFlag(), task);

            if (data.getFlag() == 3)
            {
                curBacKUpData = data;
            }
            else if (data.getFlag() == 4)
            {
                curSyncData = data;
            }
        }
        else
        {
            data.setPause("1"); // could start;
            data.setStatus("1");// could start;

            int result = TaskDBUtil.updataItem(this, data);
            if (result > 0)
            {
                if (!allTaskMap.containsKey(data.getUri() + SEP + data.getFlag()))
                {
                    TaskDownLoadAsync task = new TaskDownLoadAsync(this, data.getFlag());
                    task.execute(data.getUri(), String.valueOf(data.getTransmissionSize()), String.valueOf(data.getSrc()));
                    allTaskMap.put(data.getUri() + SEP + data.getFlag(), task);

                    if (data.getFlag() == 3)
                    {
                        curBacKUpData = data;
                    }
                    else if (data.getFlag() == 4)
                    {
                        curSyncData = data;
                    }
                }

            }
        }
    }

    /**
     * Uses Constant.LOCAL_DOWNLOAD_FOLDER as the folder of flag 1 files.
     */
    public void delDownLoad(String uri, int falg, boolean finish)
    {
        delDownLoad(uri, falg, finish, Constant.LOCAL_DOWNLOAD_FOLDER);
    }

    /**
     * Cancels and forgets the live task for uri|falg, removes local leftovers, then deletes the
     * stored row by uri. Unfinished flag 6 downloads (share cache) and flag 1 downloads (saveDir)
     * lose both the file and its ".tmp" part; finished ones lose only the ".tmp" part, and only
     * when the uri contains '/'. Other flags keep their files.
     */
    public void delDownLoad(String uri, int falg, boolean finish, String saveDir)
    {
        if (allTaskMap != null && allTaskMap.containsKey(uri + SEP + falg))
        {
            Log.e("jdoe", "delDownLoad: " + uri);
            TaskDownLoadAsync downTask = ((TaskDownLoadAsync) allTaskMap.get(uri + SEP + falg));
            downTask.cancel(true);
            allTaskMap.remove(uri + SEP + falg);
        }

        if (!finish)
        {
            // The uri tail keeps its leading slash: "/docs/a.pdf" gives "/a.pdf", appended to the
            // folder as is; a uri without '/' gets File.separator added instead.
            if (uri.lastIndexOf('/') != -1)
            {
                if (falg == 6)
                {
                    FileTools.deleteFile(Constant.SHARE_CACHE_FOLDER + uri.substring(uri.lastIndexOf('/')));
                    FileTools.deleteFile(Constant.SHARE_CACHE_FOLDER + uri.substring(uri.lastIndexOf('/')) + ".tmp");
                }
                else
                {
                    if (falg == 1)
                    {
                        FileTools.deleteFile(saveDir + uri.substring(uri.lastIndexOf('/')));
                        FileTools.deleteFile(saveDir + uri.substring(uri.lastIndexOf('/')) + ".tmp");
                    }
                }
            }
            else
            {
                if (falg == 6)
                {
                    FileTools.deleteFile(Constant.SHARE_CACHE_FOLDER + File.separator + uri);
                    FileTools.deleteFile(Constant.SHARE_CACHE_FOLDER + File.separator + uri + ".tmp");
                }
                else
                {
                    if (falg == 1)
                    {
                        FileTools.deleteFile(saveDir + File.separator + uri);
                        FileTools.deleteFile(saveDir + File.separator + uri + ".tmp");
                    }
                }
            }
        }
        else
        {
            if (uri.lastIndexOf('/') != -1)
            {
                if (falg == 6)
                {
                    FileTools.deleteFile(Constant.SHARE_CACHE_FOLDER + uri.substring(uri.lastIndexOf('/')) + ".tmp");
                }
                else
                {
                    if (falg == 1)
                    {
                        FileTools.deleteFile(saveDir + uri.substring(uri.lastIndexOf('/')) + ".tmp");
                    }
                }
            }
        }

        // The row is deleted by uri alone, whatever the flag.
        TaskDBUtil.deleteItem(this, uri);
    }

    /**
     * Cancels the live upload for uri|falg and deletes its row; the local source file is left
     * untouched.
     */
    public void delUpLoad(String uri, int falg)
    {
        if (allTaskMap != null && allTaskMap.containsKey(uri + SEP + falg))
        {
            Log.e("jdoe", "delUpLoad: " + uri);
            TaskDownLoadAsync task = ((TaskDownLoadAsync) allTaskMap.get(uri + SEP + falg));
            task.cancel(true);
            allTaskMap.remove(uri + SEP + falg);
        }
        TaskDBUtil.deleteItem(this, uri);
    }

    /**
     * Resumes the item held in curBacKUpData by re-reading its flag-3 row, or, if no backup item
     * was started, builds a new round from the last local and server lists. State 2 is broadcast
     * even when the row is no longer found.
     */
    public void continueBackUp()
    {
        if (curBacKUpData != null)
        {
            Log.e("jdoe", "continue backup!");
            List<TaskFileData> list = TaskDBUtil.queryTable(this, 3, curBacKUpData.getUri());
            if (list != null && list.size() > 0)
            {
                addUpLoad(list.get(0));
            }

            backUpStatus = 2;
            backInent.putExtra("backup_status", backUpStatus);
            this.sendBroadcast(backInent);
        }
        else
        {
            startBackUp();
        }
    }

    /**
     * Resumes curSyncData from the row of its own flag, or runs startSync when no sync item was
     * started; state 2 is broadcast in both cases.
     */
    public void continueSync()
    {
        if (curSyncData != null)
        {
            Log.e("jdoe", "continue sync!");
            List<TaskFileData> list;

            // The stored flag decides which queue the row is read from and whether it restarts as
            // a download or an upload.
            if (curSyncData.getFlag() == 5)
            {
                list = TaskDBUtil.queryTable(this, 5, curSyncData.getUri());
                if (list != null && list.size() > 0)
                {
                    addDownLoad(list.get(0));
                }
            }
            else if (curSyncData.getFlag() == 4)
            {
                list = TaskDBUtil.queryTable(this, 4, curSyncData.getUri());
                if (list != null && list.size() > 0)
                {
                    addUpLoad(list.get(0));
                }
            }
        }
        else
        {
            startSync();
        }

        sendSyncSatuts(2, -1);
    }

    /**
     * type 1 pauses the backup item, 2 the sync item, 0 both; each paused job goes to state 4 so
     * wifyRuleChange can resume it later.
     */
    public void waitWify(int type)
    {
        if (type == 1 || type == 0)
        {
            pauseTask(curBacKUpData);
            backUpStatus = 4;
            backInent.putExtra("backup_status", backUpStatus);
            this.sendBroadcast(backInent);
        }

        if (type == 2 || type == 0)
        {
            pauseTask(curSyncData);
            sendSyncSatuts(4, -1);
        }
    }

    /**
     * Reacts to a change of wifiSetting. Under "0" transfers follow Wi-Fi: jobs in state 4 resume
     * when it is up, running jobs in state 2 pause when it is down. Under "1" waiting jobs resume
     * whatever the Wi-Fi state.
     */
    public void wifyRuleChange()
    {
        if ("0".equals(HomeCloudData.wifiSetting))
        {
            if (WifyReceiver.getWifyStatus(this))
            {
                if (syncStatus == 4)
                {
                    continueSync();
                }
                if (backUpStatus == 4)
                {
                    continueBackUp();
                }

            }
            else
            {
                if (syncStatus == 2)
                {
                    pauseSync();
                }
                if (backUpStatus == 2)
                {
                    pauseTask(null);
                }
            }

        }
        else if ("1".equals(HomeCloudData.wifiSetting))
        {
            if (syncStatus == 4)
            {
                continueSync();
            }
            if (backUpStatus == 4)
            {
                continueBackUp();
            }
        }
    }

    /**
     * With an item: cancels its task and drops it from allTaskMap, writing pause "0" to the
     * database only for flags 1 and 2, so backup and sync rows keep their stored values. Without
     * one: pauses the current backup item and reports state 3, but only with Wi-Fi; otherwise the
     * state is left as it was.
     */
    public void pauseTask(TaskFileData data)
    {
        if (data != null)
        {
            if (allTaskMap != null && allTaskMap.containsKey(data.getUri() + SEP + data.getFlag()))
            {
                Log.e("jdoe", "pause:  " + data.getUri());

                LimitedAsyncTask<String, Float, String> task = allTaskMap.get(data.getUri() + SEP + data.getFlag());
                // The caller's object changes too, so curBacKUpData or curSyncData holds pause "0"
                // afterwards.
                data.setPause("0");

                if (data.getFlag() == 2 || data.getFlag() == 1)
                {
                    TaskDBUtil.updataItem(this, data);
                }
                if (!task.isCancelled())
                {
                    task.cancel(true);
                }
                allTaskMap.remove(data.getUri() + SEP + data.getFlag());
            }
        }
        else
        {
            Log.e("jdoe", "pause backup");
            if (curBacKUpData != null)
            {
                pauseTask(curBacKUpData);
            }

            if (WifyReceiver.getWifyStatus(this))
            {
                backUpStatus = 3;
                backInent.putExtra("backup_status", backUpStatus);
                this.sendBroadcast(backInent);
            }
        }
    }

    /**
     * Pauses the current sync item; with Wi-Fi the job shows state 3, without it waitWify(2) puts
     * it in state 4 so wifyRuleChange can resume it.
     */
    public void pauseSync()
    {
        if (curSyncData != null)
        {
            Log.e("jdoe", "pause sync");
            pauseTask(curSyncData);
        }

        if (WifyReceiver.getWifyStatus(this))
        {
            sendSyncSatuts(3, -1);
        }
        else
        {
            waitWify(2);
        }
    }

    /**
     * Finds the row for uri and flag, marks it status "0" with the absolute transmitted size and
     * pauses it; both values reach the database only for flags 1 and 2, through pauseTask. Nothing
     * happens when no row matches.
     */
    public void warnTask(String uri, int flag, long tran)
    {
        Log.e("jdoe", "warnTask");
        TaskFileData data = null;
        List<TaskFileData> list = TaskDBUtil.queryTable(this, flag, uri);
        if (list != null && list.size() > 0)
        {
            data = list.get(0);
        }
        if (data != null)
        {
            data.setStatus("0");
            data.setTransmissionSize(Math.abs(tran));
            this.pauseTask(data);
        }
    }

    public boolean onUnbind(Intent intent)
    {
        Log.e("jdoe", "onUnBind!");
        return super.onUnbind(intent);
    }

    /**
     * Created during field initialization, so it uses the looper of the thread that creates the
     * service.
     */
    private DelayHandler delayHander = new DelayHandler(this);

    @Override
    public void onPreExecute(int api)
    {

    }

    /**
     * Runs delayed work: message 0 starts a backup round, message 1 starts a sync check only while
     * sync is idle. Each message first checks that the weak reference is still set.
     */
    class DelayHandler extends Handler
    {
        private WeakReference<TaskService> mService = null;

        public DelayHandler(TaskService service)
        {
            this.mService = new WeakReference<TaskService>(service);
        }

        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                if (mService.get() != null)
                {
                    checkBackUp();
                }
            }
            else if (msg.what == 1)
            {
                if (mService.get() != null)
                {
                    if (syncStatus == 0)
                    {
                        syncDirCheck();
                    }
                }
            }
        }
    }

    /**
     * Receives replies to the backup and sync requests sent with this as listener. A null body
     * counts as failure: apis 18 and 24 return backup to state 0, apis 33 and 56 to 59 end the
     * sync with status 0 and error 2. Other bodies move each chain to its next step.
     */
    @Override
    public void onComplete(int api, int responseCode, String responseBody)
    {
        if (responseBody == null)
        {
            switch (api)
            {
                case 18:
                case 24:
                    backUpStatus = 0;
                    backInent.putExtra("backup_status", backUpStatus);
                    this.sendBroadcast(backInent);
                    break;

                case 33:
                case 56:
                case 57:
                case 58:
                case 59:
                    sendSyncSatuts(0, 2);
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (api)
            {
                // server photo list of the backup folder
                case 18:
                    // Both reply codes end the round in state 0 without uploading anything.
                    if ("9998".equals(responseBody))
                    {
                        backUpStatus = 0;
                        backInent.putExtra("backup_status", backUpStatus);
                        this.sendBroadcast(backInent);
                    }
                    else if ("9999".equals(responseBody))
                    {
                        backUpStatus = 0;
                        backInent.putExtra("backup_status", backUpStatus);
                        this.sendBroadcast(backInent);
                    }
                    else
                    {
                        // The finally block scans local files and starts the upload round even
                        // when parsing stops early, so a JSON error leaves a partial server list
                        // for the comparison.
                        try
                        {
                            hccPhotoList = new ArrayList<TaskFileData>();
                            JSONArray jsonArray = new JSONArray(responseBody);
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject object = jsonArray.getJSONObject(i);

                                String fileName = object.getString("name");
                                String fileSize = object.getString("size");
                                String fileType = object.getString("type");
                                String lastModifyTime = object.getString("mtime");

                                // Only entries of type "file" are kept; server folders take no
                                // part in the backup comparison.
                                if ("file".equals(fileType))
                                {
                                    TaskFileData data = new TaskFileData();
                                    data.setFileName(fileName);
                                    data.setFileSize(Long.parseLong(fileSize));
                                    data.setLastModifyTime(lastModifyTime);
                                    hccPhotoList.add(data);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e("jdoe", e + "");
                        }
                        finally
                        {
                            localPhotoList = getLocalPhotoList();
                            TaskDBUtil.setLastBackUpTime(this);
                            startBackUp();
                        }
                    }
                    break;

                // backup folder created
                case 24:
                    // Bodies "0000", "9997" and "9998" continue to the server file list; any other
                    // body leaves the round where it is.
                    if ("0000".equals(responseBody) || "9997".equals(responseBody) || "9998".equals(responseBody))
                    {
                        getBackUpData();
                    }
                    break;

                // sync check
                case 33:
                    // Both accepted bodies take the same path: rescan the local sync folder with
                    // statuses, append entries deleted since the stored snapshot, then request the
                    // server list (api 56).
                    if ("0000".equals(responseBody))
                    {
                        localSyncList = new ArrayList<SyncFileData>();
                        getLocalSyncList(((BeaconApplication) this.getApplication()).getSyncFolder());
                        addLocalSyncList();
                        syncTask = HC_Action.getInstance().syncDirListGet(deviceID, this);
                    }
                    else if ("0001".equals(responseBody))
                    {
                        localSyncList = new ArrayList<SyncFileData>();
                        getLocalSyncList(((BeaconApplication) this.getApplication()).getSyncFolder());
                        addLocalSyncList();
                        syncTask = HC_Action.getInstance().syncDirListGet(deviceID, this);
                    }
                    else if ("9999".equals(responseBody))
                    {
                        sendSyncSatuts(0, 2);
                    }
                    break;

                // server sync list
                case 56:
                    // A null body was handled in the first branch, so only the empty string
                    // reaches the else branch here.
                    if (!"".equals(responseBody) && responseBody != null)
                    {
                        if ("9999".equals(responseBody))
                        {
                            sendSyncSatuts(0, 2);
                        }
                        else
                        {
                            try
                            {
                                JSONArray jsonArray = new JSONArray(responseBody);
                                hccSyncList = new ArrayList<SyncFileData>();
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    String action = object.getString("status");
                                    String path = object.getString("filepath");
                                    String size = object.getString("size");
                                    String type = object.getString("type");
                                    String lastModifyTime = object.getString("mtime");

                                    SyncFileData data = new SyncFileData();
                                    data.setStatus(action);
                                    // Server paths are converted with getSyncPath mode 1, the mode
                                    // the local add and delete jobs also use; local scans use mode
                                    // 0.
                                    data.setFilepath(FileTools.getSyncPath(this, path, 1));
                                    data.setSize(size);
                                    data.setType(type);
                                    // Server times are converted with getLongTime so they can be
                                    // compared with the millisecond strings stored for local
                                    // entries.
                                    data.setMtime(FileTools.getLongTime(lastModifyTime));

                                    hccSyncList.add(data);
                                }
                            }
                            catch (JSONException e)
                            {
                                Log.e("jdoe", e + "");
                            }
                            // getSyncTaskList also sends the lock checks, whose last reply sends
                            // syncDirStart (api 57).
                            syncList = getSyncTaskList();
                        }
                    }
                    else
                    {
                        sendSyncSatuts(0, 2);
                    }
                    break;

                // sync start
                case 57:
                    // On "0000": sums sizes, stores all transfer rows, warns when the battery is
                    // under 20 and more than 100 MiB (104,857,600 bytes) must move, and starts
                    // only if free space exceeds the bytes to download; otherwise the sync ends
                    // with status 0 and error 0.
                    if ("0000".equals(responseBody))
                    {
                        for (TaskFileData data : syncList)
                        {
                            syncSize += data.getFileSize();
                            if (data.getFlag() == 5)
                            {
                                syncDownLoadSize += data.getFileSize();
                            }
                        }

                        TaskDBUtil.insertMutiTable(this, syncList);
                        // The battery receiver is registered on demand because the level check
                        // below reads it.
                        if (((BeaconApplication) this.getApplication()).batteryLevelRcvr == null)
                        {
                            ((BeaconApplication) this.getApplication()).registBatteryReceiver();
                        }

                        // The warning is a toast only; the sync continues.
                        if (((BeaconApplication) this.getApplication()).batteryLevelRcvr.getBatreryLevel() < 20
                                && syncSize > 1024 * 1024 * 100)
                        {
                            Toast.makeText(this, getResources().getString(R.string.task_battery_low), Toast.LENGTH_SHORT).show();
                        }

                        if (FileTools.getAvailaleSize() > syncDownLoadSize)
                        {
                            startSync();
                        }
                        else
                        {
                            sendSyncSatuts(0, 0);
                        }
                    }
                    else if ("9998".equals(responseBody))
                    {
                        sendSyncSatuts(0, 2);
                    }
                    else if ("9999".equals(responseBody))
                    {
                        sendSyncSatuts(0, 2);
                    }
                    break;

                // sync done
                case 58:
                    // On success the stored snapshot is replaced by a fresh scan of the sync
                    // folder, which the next sync compares against; the final state is 0 with
                    // Wi-Fi and 4 without it.
                    if ("0000".equals(responseBody))
                    {
                        TaskDBUtil.clearSync(this);
                        localSyncFolder = new ArrayList<SyncFileData>();
                        getLocalFolder(((BeaconApplication) this.getApplication()).getSyncFolder());

                        TaskDBUtil.addSync(this, localSyncFolder);
                        if (WifyReceiver.getWifyStatus(this))
                        {
                            sendSyncSatuts(0, -1);
                        }
                        else
                        {
                            sendSyncSatuts(4, -1);
                        }
                    }
                    else if ("9998".equals(responseBody))
                    {
                        sendSyncSatuts(0, -1);
                    }
                    else if ("9999".equals(responseBody))
                    {
                        sendSyncSatuts(0, 2);
                    }
                    break;

                // Only "9999" is acted on for api 59; other bodies leave the state unchanged.
                case 59:
                    if ("9999".equals(responseBody))
                    {
                        sendSyncSatuts(0, 2);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled(int api)
    {

    }

    /**
     * Starts a sync only while idle: resets counters and totals, removes old sync rows, broadcasts
     * state 1 and sends the check request (api 33). The boolean argument is true when no previous
     * sync time is stored. The sync time is recorded right away, whatever the outcome.
     */
    public void syncDirCheck()
    {
        if (syncStatus == 0 && this != null)
        {
            syncDownLoadSize = 0;
            syncFileNum = 0;
            syncErroe = -1;
            // A pending delayed check is dropped so it cannot start a second run.
            delayHander.removeMessages(1);
            syncSize = 0;
            hasSyncSize = 0;
            TaskDBUtil.deleteSyncItem(this);
            sendSyncSatuts(1, -1);
            syncTask = HC_Action.getInstance().syncDirCheck(deviceID,
                    TaskDBUtil.getLastSynTimeLong(this) == -1 ? true : false, this);
            TaskDBUtil.setLastSyncTime(this);
        }
    }

    /**
     * Recursively records every file and folder under path, a folder before its contents: relative
     * path (getSyncPath mode 0), size, millisecond mtime, type "1" for folders and "0" for files,
     * status against the stored snapshot, and lock "1" when the entry is not both readable and
     * writable.
     */
    private void getLocalFolder(String path)
    {
        File syncFile = new File(path);
        if (syncFile.exists() && syncFile.isDirectory())
        {
            File[] files = syncFile.listFiles();

            for (File file : files)
            {
                SyncFileData data = new SyncFileData();
                data.setSize(String.valueOf(file.length()));
                data.setFilepath(FileTools.getSyncPath(this, file.getPath(), 0));
                data.setMtime(String.valueOf(file.lastModified()));
                data.setType(file.isDirectory() ? "1" : "0");
                data.setStatus(getLocalSyncFileStatus(data));
                data.setLock((file.canRead() && file.canWrite()) ? "0" : "1");

                localSyncFolder.add(data);
                if (file.isDirectory())
                {
                    getLocalFolder(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Same scan as getLocalFolder, but it fills localSyncList at the start of a sync instead of
     * the post-sync snapshot.
     */
    private void getLocalSyncList(String path)
    {
        File syncFile = new File(path);

        if (syncFile.exists() && syncFile.isDirectory())
        {
            File[] files = syncFile.listFiles();

            for (File file : files)
            {
                SyncFileData data = new SyncFileData();
                data.setSize(String.valueOf(file.length()));
                data.setFilepath(FileTools.getSyncPath(this, file.getPath(), 0));
                data.setMtime(String.valueOf(file.lastModified()));
                data.setType(file.isDirectory() ? "1" : "0");
                data.setStatus(getLocalSyncFileStatus(data));
                data.setLock((file.canRead() && file.canWrite()) ? "0" : "1");

                localSyncList.add(data);
                if (file.isDirectory())
                {
                    getLocalSyncList(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Appends each stored snapshot entry whose path no longer exists locally, with status del; its
     * mtime stays the one recorded at the last sync. The nested loop makes the cost grow with the
     * product of both list sizes.
     */
    private void addLocalSyncList()
    {
        List<SyncFileData> dbList = TaskDBUtil.querySyncData(this, null);

        if (dbList != null)
        {
            List<SyncFileData> tempList = new ArrayList<SyncFileData>();
            for (SyncFileData dbData : dbList)
            {
                String dbPath = dbData.getFilepath();
                boolean haveSamePath = false;
                for (SyncFileData data : localSyncList)
                {
                    if (dbPath != null && dbPath.equals(data.getFilepath()))
                    {
                        haveSamePath = true;
                    }
                }

                if (!haveSamePath)
                {
                    dbData.setStatus(DEL);
                    tempList.add(dbData);
                }
            }
            localSyncList.addAll(tempList);
        }
    }

    /**
     * Compares an entry with its stored snapshot row: no row gives add, a different mtime gives
     * update, the same mtime gives none. Size is not compared. Example: stored "1000", now "2000"
     * gives update.
     */
    private String getLocalSyncFileStatus(SyncFileData data)
    {
        String status;
        List<SyncFileData> list = TaskDBUtil.querySyncData(this, data);
        if (list != null && list.size() > 0)
        {
            SyncFileData dbData = list.get(0);
            if (dbData != null && !dbData.getMtime().equals(data.getMtime()))
            {
                status = UPDATE;
            }
            else
            {
                status = NONE;
            }
        }
        else
        {
            status = ADD;
        }
        return status;
    }

    /**
     * Records the error and broadcasts the state, with error 1 whenever syncFileNum is nonzero.
     * For state 0 it schedules the next sync: the alarm for timed rules, or message 1 after
     * syncDelay for rule "0".
     */
    private void sendSyncSatuts(int status, int error)
    {
        syncErroe = error;

        syncStatus = status;
        syncInent.putExtra("sync_status", syncStatus);
        syncInent.putExtra("sync_erroe", syncFileNum != 0 ? 1 : error);
        this.sendBroadcast(syncInent);

        if (status == 0)
        {
            if (!"0".equals(HomeCloudData.syscTime))
            {
                setSyncAlarm();
            }
            else
            {
                delayHander.sendEmptyMessageDelayed(1, syncDelay);
            }
        }
    }

    /**
     * Counts replies of one batch of server deletions or folder creations and moves on when the
     * whole batch has answered. doDeleteAddList and doAddList each create a new instance, so
     * counters start at 0. Replies are counted without reading the body, so a failed request still
     * advances the chain.
     */
    class HCCDeleteAndAdd implements HC_Action.AsyCallBackListener
    {
        private int deleteCallBackNum = 0;
        private int dirTouchCallBcakNum = 0;
        private int dirAddCallBackNum = 0;

        @Override
        public void onPreExecute(int api)
        {

        }

        @Override
        public void onComplete(int api, int responseCode, String responseBody)
        {
            switch (api)
            {
                // directory or file deleted
                case 20:
                // Replies to folder and file delete requests are counted together against
                // deleteAddList.size(); after the last one, folder creation starts.
                case 25:
                    deleteCallBackNum++;

                    if (deleteAddList != null && deleteCallBackNum == deleteAddList.size())
                    {
                        doAddList();
                    }
                    break;

                // directory added
                case 24:
                    // After every folder creation has answered, each folder's server mtime is set
                    // with dirTouch using this same listener, so the touch counter belongs to the
                    // same batch.
                    dirAddCallBackNum++;

                    if (addList != null && dirAddCallBackNum == addList.size())
                    {
                        for (SyncFileData data : addList)
                        {
                            // A missing mtime falls back to the current time; the millisecond
                            // value is formatted as a GMT date string.
                            syncTask = HC_Action
                                    .getInstance()
                                    .dirTouch(
                                            ((BeaconApplication) TaskService.this.getApplication()).getHccSyncFolder()
                                                    + File.separator + data.getFilepath(),
                                            FileTools.getGMTDateStr(Long.parseLong((data.getMtime() == null ? String
                                                    .valueOf(System.currentTimeMillis()) : data.getMtime()))), this);
                        }
                    }
                    break;

                // directory time touched
                case 55:
                    // After the last touch reply the upload phase (flag 4) starts.
                    dirTouchCallBcakNum++;
                    if (addList != null && dirTouchCallBcakNum == addList.size())
                    {
                        startSyncDownLoadOrUpLoad(4);
                    }

                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCancelled(int api)
        {

        }

    }

    /**
     * One listener per checked file, all sharing fileLockCheckNum. A "0001" reply stores that
     * value in the entry's lock field, and when the count reaches the number of checked files the
     * sync start request (api 57) is sent.
     */
    private class SyncFileLockCheck implements HC_Action.AsyCallBackListener
    {
        private SyncFileData data;

        public SyncFileLockCheck(SyncFileData data)
        {
            this.data = data;
        }

        @Override
        public void onPreExecute(int api)
        {
        }

        @Override
        public void onComplete(int api, int responseCode, String responseBody)
        {
            // Every reply is counted, including null ones, which also report status 0 with error
            // 2.
            fileLockCheckNum++;

            if (responseBody == null)
            {
                sendSyncSatuts(0, 2);
            }
            else if ("0001".equals(responseBody))
            {
                // locked
                data.setLock(responseBody);
            }

            if (fileLockCheckNum == needCheckLockSyncList.size())
            {
                syncTask = HC_Action.getInstance().syncDirStart(deviceID, TaskService.this);
            }
        }

        @Override
        public void onCancelled(int api)
        {
        }

    }

    /**
     * Collects local entries whose path also exists on the server and sends one lock check per
     * entry; with none, the sync start request is sent at once. needCheckLockSyncList must be the
     * fresh list getSyncTaskList creates.
     */
    private void getNeedCheckFileLockList()
    {
        for (SyncFileData localData : localSyncList)
        {
            boolean hasSamePath = false;
            for (SyncFileData hccData : hccSyncList)
            {
                if (hccData.getFilepath().equals(localData.getFilepath()))
                {
                    hasSamePath = true;
                    break;
                }
            }

            if (hasSamePath)
            {
                needCheckLockSyncList.add(localData);
            }
        }

        if (needCheckLockSyncList != null && needCheckLockSyncList.size() > 0)
        {
            // Reset before the requests so this batch is counted from zero.
            fileLockCheckNum = 0;
            fileLockCheckTaskList = new ArrayList<HttpAsyncTask>();
            for (SyncFileData data : needCheckLockSyncList)
            {
                fileLockCheckTaskList.add(HC_Action.getInstance().fileLockCheck(data.getFilepath(), new SyncFileLockCheck(data)));
            }
        }
        else
        {
            syncTask = HC_Action.getInstance().syncDirStart(deviceID, TaskService.this);
        }
    }

    /**
     * Compares server and local entries and splits the work into four outputs: transfers returned
     * to the caller, local folder jobs, server deletions and server folder creations. Paired
     * entries are looked up by status in getSyncAction; server-only entries can only be
     * downloaded; local-only entries follow their own status. If either input list is null the
     * result is empty and no lock check runs.
     */
    private List<TaskFileData> getSyncTaskList()
    {
        List<TaskFileData> list = new ArrayList<TaskFileData>();

        needCheckLockSyncList = new ArrayList<SyncFileData>();
        localSyncTaskList = new ArrayList<SyncFileData>();
        deleteAddList = new ArrayList<SyncFileData>();
        addList = new ArrayList<SyncFileData>();

        if (localSyncList != null && hccSyncList != null)
        {
            for (SyncFileData hccData : hccSyncList)
            {
                SyncFileData sameData = null;

                for (SyncFileData localData : localSyncList)
                {
                    if (hccData.getFilepath().equals(localData.getFilepath()))
                    {
                        sameData = localData;
                        break;
                    }
                }

                if (sameData != null)
                {
                    // A lock value of "1" replaces the status with lock for the table lookup.
                    String local = "1".equals(sameData.getLock()) ? LOCK : sameData.getStatus();
                    String hcc = "1".equals(hccData.getLock()) ? LOCK : hccData.getStatus();
                    int action = getSyncAction(local, hcc);

                    switch (action)
                    {
                        case DOWNLOAD:

                            // Folders (type "1") are only recreated locally when the server mtime
                            // differs; their contents are handled entry by entry.
                            if ("1".equals(sameData.getType()))
                            {
                                if (!hccData.getMtime().equals(sameData.getMtime()))
                                {
                                    localSyncTaskList.add(getLocalAddTask(sameData.getFilepath()));
                                }
                            }
                            else
                            {
                                // A changed server file is downloaded when its mtime or its size
                                // differs from the local copy.
                                if (!hccData.getMtime().equals(sameData.getMtime()) || !hccData.getSize().equals(sameData.getSize()))
                                {
                                    list.add(getSyncDownloadTask(hccData));
                                }
                            }

                            break;

                        case UPLOAD:

                            if ("1".equals(sameData.getType()))
                            {
                                addList.add(getSyncAddTask(sameData));
                            }
                            else
                            {
                                list.add(getSyncUploadTask(sameData));
                            }
                            break;

                        // Both sides changed, or one deleted while the other changed;
                        // addTaskAsPrinciples resolves it with the configured rule.
                        case UPDATA_PRINCIPLES:
                            addTaskAsPrinciples(list, hccData, sameData);
                            break;

                        case DELETE_LOCAL:
                            localSyncTaskList.add(getLocalDeleteTask(sameData.getFilepath()));
                            break;

                        case DELETE_HCC:
                            deleteAddList.add(getSyncDeleteTask(sameData));
                            break;

                        default:

                            break;
                    }
                }
                else
                {
                    // Server-only entries count as unchanged locally; only server add or update
                    // (DOWNLOAD) queues anything, so a server deletion of a path absent locally
                    // does nothing.
                    String local = NONE;
                    String hcc = "1".equals(hccData.getLock()) ? LOCK : hccData.getStatus();
                    int action = getSyncAction(local, hcc);

                    switch (action)
                    {
                        case DOWNLOAD:

                            if ("1".equals(hccData.getType()))
                            {
                                localSyncTaskList.add(getLocalAddTask(hccData.getFilepath()));
                            }
                            else
                            {
                                list.add(getSyncDownloadTask(hccData));
                            }

                            break;

                        default:

                            break;
                    }
                }

            }

            // Local-only entries: del asks the server to delete, add creates or uploads, update
            // recreates folders and replaces files by deleting on the server and uploading again;
            // status none queues nothing.
            for (SyncFileData localData : localSyncList)
            {
                SyncFileData sameData = null;

                for (SyncFileData hccData : hccSyncList)
                {
                    if (hccData.getFilepath().equals(localData.getFilepath()))
                    {
                        sameData = hccData;
                        break;
                    }
                }

                if (sameData == null)
                {
                    if (DEL.equals(localData.getStatus()))
                    {
                        deleteAddList.add(getSyncDeleteTask(localData));
                    }
                    else if (ADD.equals(localData.getStatus()))
                    {
                        if ("1".equals(localData.getType()))
                        {
                            addList.add(getSyncAddTask(localData));
                        }
                        else
                        {
                            list.add(getSyncUploadTask(localData));
                        }
                    }
                    else if (UPDATE.equals(localData.getStatus()))
                    {
                        if ("1".equals(localData.getType()))
                        {
                            addList.add(getSyncAddTask(localData));
                        }
                        else
                        {

                            deleteAddList.add(getSyncDeleteTask(localData));
                            list.add(getSyncUploadTask(localData));
                        }
                    }
                }
            }

            // Lock checks are sent after all lists are built; their last reply starts the sync on
            // the server.
            getNeedCheckFileLockList();
        }

        return list;
    }

    /**
     * Resolves conflicts by HomeCloudData.syscRules: "0" the later mtime wins, ties going to the
     * local side since only a strictly later server time wins; "1" the local side wins; "2" the
     * server side wins. A local win deletes or overwrites on the server, a server win deletes or
     * replaces the local copy. The type comes from the server entry; types other than "0" and "1"
     * queue nothing.
     */
    private void addTaskAsPrinciples(List<TaskFileData> list, SyncFileData hccData, SyncFileData localData)
    {
        if ((ADD.equals(hccData.getStatus()) && ADD.equals(localData.getStatus()))
                || (ADD.equals(hccData.getStatus()) && UPDATE.equals(localData.getStatus()))
                || (UPDATE.equals(hccData.getStatus()) && ADD.equals(localData.getStatus()))
                || (UPDATE.equals(hccData.getStatus()) && UPDATE.equals(localData.getStatus())))
        {
            switch (Integer.parseInt(HomeCloudData.syscRules))
            {
                case 0:
                    // Example: both files updated, server mtime 5000 against local 4000: the local
                    // copy is deleted and the server file downloaded. With 5000 against 5000 the
                    // server file is deleted and the local one uploaded.
                    if (Long.parseLong(hccData.getMtime()) > Long.parseLong(localData.getMtime()))
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            // The delete is listed before the add, so doLocalSyncTaskList removes
                            // the folder and then recreates it.
                            localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                            localSyncTaskList.add(getLocalAddTask(localData.getFilepath()));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                            list.add(getSyncDownloadTask(hccData));
                        }
                    }
                    else
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            deleteAddList.add(getSyncDeleteTask(hccData));
                            addList.add(getSyncAddTask(localData));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            deleteAddList.add(getSyncDeleteTask(hccData));
                            list.add(getSyncUploadTask(localData));
                        }
                    }
                    break;

                case 1:

                    if ("1".equals(hccData.getType()))
                    {
                        deleteAddList.add(getSyncDeleteTask(hccData));
                        addList.add(getSyncAddTask(localData));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        deleteAddList.add(getSyncDeleteTask(hccData));
                        list.add(getSyncUploadTask(localData));
                    }
                    break;

                case 2:

                    if ("1".equals(hccData.getType()))
                    {
                        localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                        localSyncTaskList.add(getLocalAddTask(localData.getFilepath()));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                        list.add(getSyncDownloadTask(hccData));
                    }
                    break;

                default:

                    break;
            }
        }
        else if ((ADD.equals(hccData.getStatus()) && DEL.equals(localData.getStatus()))
                || (UPDATE.equals(hccData.getStatus()) && DEL.equals(localData.getStatus())))
        {
            switch (Integer.parseInt(HomeCloudData.syscRules))
            {
                case 0:
                    // For a locally deleted entry the local mtime is the one stored at the last
                    // sync, so a server change made after that sync wins and restores the entry.
                    if (Long.parseLong(hccData.getMtime()) > Long.parseLong(localData.getMtime()))
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            localSyncTaskList.add(getLocalAddTask(localData.getFilepath()));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            list.add(getSyncDownloadTask(hccData));
                        }
                    }
                    else
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            deleteAddList.add(getSyncDeleteTask(hccData));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            deleteAddList.add(getSyncDeleteTask(hccData));
                        }
                    }
                    break;

                case 1:

                    if ("1".equals(hccData.getType()))
                    {
                        deleteAddList.add(getSyncDeleteTask(hccData));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        deleteAddList.add(getSyncDeleteTask(hccData));
                    }
                    break;

                case 2:

                    if ("1".equals(hccData.getType()))
                    {
                        localSyncTaskList.add(getLocalAddTask(localData.getFilepath()));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        list.add(getSyncDownloadTask(hccData));
                    }
                    break;

                default:

                    break;
            }
        }
        else if ((DEL.equals(hccData.getStatus()) && ADD.equals(localData.getStatus()))
                || (DEL.equals(hccData.getStatus()) && UPDATE.equals(localData.getStatus())))
        {
            switch (Integer.parseInt(HomeCloudData.syscRules))
            {
                case 0:
                    // Here the server deleted and the local side changed: a later server time
                    // removes the local copy, otherwise the local entry is sent back to the
                    // server.
                    if (Long.parseLong(hccData.getMtime()) > Long.parseLong(localData.getMtime()))
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                        }
                    }
                    else
                    {
                        if ("1".equals(hccData.getType()))
                        {
                            addList.add(getSyncAddTask(localData));
                        }
                        else if ("0".equals(hccData.getType()))
                        {
                            list.add(getSyncUploadTask(localData));
                        }
                    }
                    break;

                case 1:

                    if ("1".equals(hccData.getType()))
                    {
                        addList.add(getSyncAddTask(localData));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        list.add(getSyncUploadTask(localData));
                    }
                    break;

                case 2:
                    if ("1".equals(hccData.getType()))
                    {
                        localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                    }
                    else if ("0".equals(hccData.getType()))
                    {
                        localSyncTaskList.add(getLocalDeleteTask(localData.getFilepath()));
                    }
                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Builds a flag-5 download row from a server entry: the name is the text after the last
     * separator, a missing, "null" or empty size becomes 0, and the uri is separator + server sync
     * folder + relative path. Any exception is printed and the partly filled object is still
     * returned. No source path is set, so addDownLoad starts the task with two arguments.
     */
    private TaskFileData getSyncDownloadTask(SyncFileData data)
    {
        TaskFileData taskData = new TaskFileData();
        try
        {
            String fileName = data.getFilepath().substring(data.getFilepath().lastIndexOf(File.separator) + 1);
            taskData.setFileName(fileName);
            taskData.setFileSize(Long.parseLong(data.getSize() == null || data.getSize().equals("null") || "".equals(data.getSize()) ? "0"
                    : data.getSize()));
            taskData.setFlag(5);
            taskData.setPause("1");
            taskData.setTransmissionSize(0);
            taskData.setUri(File.separator + ((BeaconApplication) TaskService.this.getApplication()).getHccSyncFolder() + File.separator
                    + data.getFilepath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return taskData;
    }

    /**
     * Builds a flag-4 upload row: uri in the server sync folder and source in the local sync
     * folder, both followed by the same relative path. The size is parsed as is.
     */
    private TaskFileData getSyncUploadTask(SyncFileData data)
    {
        TaskFileData taskData = new TaskFileData();

        String filePath = data.getFilepath();
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);

        taskData.setFileName(fileName);
        taskData.setFileSize(Long.parseLong(data.getSize()));
        taskData.setFlag(4);
        taskData.setPause("1");
        taskData.setTransmissionSize(0);
        taskData.setUri(((BeaconApplication) this.getApplication()).getHccSyncFolder() + File.separator + filePath);
        taskData.setSrc(((BeaconApplication) this.getApplication()).getSyncFolder() + File.separator + filePath);
        return taskData;
    }

    /**
     * Copy of path, type and mtime with status del; doDeleteAddList sends a folder or a file
     * delete according to the type.
     */
    private SyncFileData getSyncDeleteTask(SyncFileData data)
    {
        SyncFileData taskData = new SyncFileData();
        taskData.setFilepath(data.getFilepath());
        taskData.setType(data.getType());
        taskData.setStatus(DEL);
        taskData.setMtime(data.getMtime());
        return taskData;
    }

    /**
     * Copy with status add; every caller uses it for entries whose checked type is "1", and
     * doAddList creates each as a server folder.
     */
    private SyncFileData getSyncAddTask(SyncFileData data)
    {
        SyncFileData taskData = new SyncFileData();
        taskData.setFilepath(data.getFilepath());
        taskData.setType(data.getType());
        taskData.setStatus(ADD);
        taskData.setMtime(data.getMtime());

        return taskData;
    }

    /**
     * Local job holding only a path and status; doLocalSyncTaskList resolves it under the sync
     * folder and deletes it recursively.
     */
    private SyncFileData getLocalDeleteTask(String filePath)
    {
        SyncFileData data = new SyncFileData();
        data.setFilepath(FileTools.getSyncPath(this, filePath, 1));
        data.setStatus(DEL);
        return data;
    }

    /**
     * Local job that makes doLocalSyncTaskList create the folder with mkdirs.
     */
    private SyncFileData getLocalAddTask(String filePath)
    {
        SyncFileData data = new SyncFileData();
        data.setFilepath(FileTools.getSyncPath(this, filePath, 1));
        data.setStatus(ADD);
        return data;
    }

    // rows: local status, columns: server status (none, add, update, del, lock)
    private int getSyncAction(String localAction, String hccAcion)
    {
        // Rows are the local status and columns the server status, both in the order none, add,
        // update, del, lock. Example: local add against server update gives UPDATA_PRINCIPLES;
        // local none against server del gives DELETE_LOCAL; local update against server lock gives
        // UPLOAD_FAIL.
        int[][] roles = {
                {
                        NO_ACTION, DOWNLOAD, DOWNLOAD, DELETE_LOCAL, NO_ACTION
                },
                {
                        UPLOAD, UPDATA_PRINCIPLES, UPDATA_PRINCIPLES, UPDATA_PRINCIPLES, NO_ACTION
                },
                {
                        UPLOAD, UPDATA_PRINCIPLES, UPDATA_PRINCIPLES, UPDATA_PRINCIPLES, UPLOAD_FAIL
                },
                {
                        DELETE_HCC, UPDATA_PRINCIPLES, UPDATA_PRINCIPLES, NO_ACTION, DELETE_FAIL
                },
                {
                        NO_ACTION, NO_ACTION, DOWNLOAD_FAIL, DELETE_FAIL, NO_ACTION
                }
        };

        HashMap<String, Integer> actionMap = new HashMap<String, Integer>();
        actionMap.put(NONE, 0);
        actionMap.put(ADD, 1);
        actionMap.put(UPDATE, 2);
        actionMap.put(DEL, 3);
        actionMap.put(LOCK, 4);

        // An unknown status on either side gives -1, which no case of the callers' switches
        // matches.
        if (actionMap.containsKey(localAction) && actionMap.containsKey(hccAcion))
        {
            return roles[actionMap.get(localAction)][actionMap.get(hccAcion)];
        }
        else
        {
            return -1;
        }
    }

    /**
     * True only when file resolves strictly below folder. Canonical paths resolve "..", so
     * "sync/../x" falls outside; the separator suffix rejects a sibling such as "/data/sync2" for
     * "/data/sync"; the length check rejects the folder itself. An IOException counts as outside.
     */
    private boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Runs the local folder jobs in list order under the sync root: add creates missing folders,
     * del deletes existing paths recursively, and paths resolving outside the root are skipped. A
     * failed mkdirs stops the run and returns false, so startSync ends the sync with error 2;
     * deletion results are not checked.
     */
    private boolean doLocalSyncTaskList()
    {
        File syncRoot = new File(((BeaconApplication) this.getApplication()).getSyncFolder());
        for (SyncFileData data : localSyncTaskList)
        {
            File file = new File(((BeaconApplication) this.getApplication()).getSyncFolder() + File.separator + data.getFilepath());
            if (!isInsideFolder(syncRoot, file))
            {
                Log.e("jdoe", "skip sync path " + data.getFilepath());
                continue;
            }
            if (ADD.equals(data.getStatus()))
            {
                if (!file.exists())
                {
                    if (!file.mkdirs())
                    {
                        Log.e("jdoe", "create dir " + file.getPath() + " fail!!!");
                        return false;
                    }
                }
            }
            else if (DEL.equals(data.getStatus()))
            {
                if (file.exists())
                {
                    FileTools.deleteAllFile(file.getAbsolutePath());
                }
            }
        }
        return true;
    }

    /**
     * Index of the first upload (flag 4) in syncList, or -1 when there is none.
     */
    private int findSyncUpload()
    {
        int result = -1;

        for (int i = 0; i < syncList.size(); i++)
        {
            if (syncList.get(i).getFlag() == 4)
            {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Starts one phase of the transfer queue, 5 for downloads or 4 for uploads, one item at a
     * time; later items come from the finish methods. In phase 5 a download starts only when the
     * head of syncList is one; otherwise the server delete and folder phase follows. In phase 4
     * the first upload anywhere in the list starts, and with none the sync is closed with
     * syncDirDone. Without Wi-Fi the sync waits in state 4.
     */
    private void startSyncDownLoadOrUpLoad(int flag)
    {
        if (syncList != null && syncList.size() > 0)
        {
            if (WifyReceiver.getWifyStatus(this))
            {
                if (syncList.get(0).getFlag() == 5 && flag == 5)
                {
                    addDownLoad(syncList.get(0));
                    sendSyncSatuts(2, -1);
                }
                else if (syncList.get(0).getFlag() == 4 && flag == 4)
                {
                    addUpLoad(syncList.get(0));
                    sendSyncSatuts(2, -1);
                }
                else
                {
                    if (flag == 4)
                    {
                        int index = findSyncUpload();
                        if (index != -1)
                        {
                            addUpLoad(syncList.get(index));
                            sendSyncSatuts(2, -1);
                        }
                        else
                        {
                            if (getSyncWriteFail() != 1)
                            {
                                syncTask = HC_Action.getInstance().syncDirDone(deviceID, this);
                            }
                            else
                            {
                                sendSyncSatuts(0, 0);
                            }
                        }
                    }
                    else
                    {
                        doDeleteAddList();
                    }
                }
            }
            else
            {
                waitWify(2);
            }
        }
        else
        {
            if (flag == 5)
            {
                doDeleteAddList();
            }
            else if (flag == 4)
            {
                if (getSyncWriteFail() != 1)
                {
                    syncTask = HC_Action.getInstance().syncDirDone(deviceID, this);
                }
                else
                {
                    sendSyncSatuts(0, 0);
                }
            }
        }
    }

    /**
     * Sends every server deletion at once with one shared counting listener, whose last reply
     * moves on to doAddList. With no deletions it goes straight to folder creation, or to uploads
     * when there is nothing to create.
     */
    private void doDeleteAddList()
    {
        HCCDeleteAndAdd listener = new HCCDeleteAndAdd();
        if (deleteAddList != null && deleteAddList.size() > 0)
        {
            for (SyncFileData data : deleteAddList)
            {
                // Every entry here carries del, since each is built by getSyncDeleteTask; the type
                // picks a folder or a file delete.
                if (DEL.equals(data.getStatus()))
                {
                    if ("1".equals(data.getType()))
                    {
                        syncTask = HC_Action.getInstance().dirDelete(
                                ((BeaconApplication) this.getApplication()).getHccSyncFolder() + File.separator + data.getFilepath(),
                                listener);
                    }
                    else if ("0".equals(data.getType()))
                    {
                        syncTask = HC_Action.getInstance().fileDelete(
                                ((BeaconApplication) this.getApplication()).getHccSyncFolder() + File.separator + data.getFilepath(),
                                listener);
                    }
                }
            }
        }
        else
        {
            if (addList != null && addList.size() > 0)
            {
                doAddList();
            }
            else
            {
                startSyncDownLoadOrUpLoad(4);
            }
        }
    }

    /**
     * Sends every folder creation at once with a new counting listener; with nothing to create the
     * upload phase starts directly.
     */
    private void doAddList()
    {
        HCCDeleteAndAdd listener = new HCCDeleteAndAdd();
        if (addList != null && addList.size() > 0)
        {
            for (SyncFileData data : addList)
            {
                if (ADD.equals(data.getStatus()))
                {
                    syncTask = HC_Action.getInstance().dirAdd(
                            ((BeaconApplication) this.getApplication()).getHccSyncFolder() + File.separator + data.getFilepath(),
                            listener);
                }
            }
        }
        else
        {
            startSyncDownLoadOrUpLoad(4);
        }
    }

    /**
     * Clears the write-fail flag, runs the local folder jobs and then begins with downloads; a
     * local failure ends the sync with status 0 and error 2.
     */
    private void startSync()
    {
        setSyncWriteFail(0);
        if (doLocalSyncTaskList())
        {
            startSyncDownLoadOrUpLoad(5);
        }
        else
        {
            sendSyncSatuts(0, 2);
        }
    }

    /**
     * 1000 * 5 * 60 = 300,000 ms, five minutes between polling checks under rule "0".
     */
    private static final int syncDelay = 1000 * 5 * 60;

    /**
     * Custom broadcast action shared by the alarm PendingIntent and the receiver's filter.
     */
    private static final String RECEIVER_ACTION = "com.lenovo.homecloud.asynctask.syncalarmreceiver";

    /**
     * Receives the alarm broadcast while registered and starts a sync check, which does nothing
     * unless sync is idle. The alarm is one-shot; sendSyncSatuts sets the next one when a sync
     * reports state 0.
     */
    class SyncAlarmBroadReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (RECEIVER_ACTION.equals(intent.getAction()))
            {
                syncDirCheck();
            }
        }
    }

    /**
     * Replaces the pending sync alarm: the same action and request code 0 yield the same
     * PendingIntent, so cancel removes the earlier alarm. Rules "1" and "2" pass 1 and 0 to
     * getTimeByHourOrDay; other rules leave no alarm. RTC_WAKEUP wakes the device when it fires.
     */
    private void setSyncAlarm()
    {
        Intent intent = new Intent(RECEIVER_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        am.cancel(pi);
        if ("1".equals(HomeCloudData.syscTime))
        {
            am.set(AlarmManager.RTC_WAKEUP, FileTools.getTimeByHourOrDay(this, 1), pi);
        }
        else if ("2".equals(HomeCloudData.syscTime))
        {
            am.set(AlarmManager.RTC_WAKEUP, FileTools.getTimeByHourOrDay(this, 0), pi);
        }
    }

    private SyncAlarmBroadReceiver syncAlarmReceiver = new SyncAlarmBroadReceiver();

    /**
     * Registered at runtime from the service; syncRuleChange, destroy and onDestroy unregister it.
     */
    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter(RECEIVER_ACTION);

        this.registerReceiver(syncAlarmReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; only
     * syncRuleChange catches it.
     */
    private void unRegisterReceiver()
    {
        this.unregisterReceiver(syncAlarmReceiver);
    }

}
