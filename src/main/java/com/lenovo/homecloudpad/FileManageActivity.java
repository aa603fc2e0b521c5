/*
 * Browses folders on a remote file server, runs multi-select actions on the entries and opens
 * files through WebDAV. The intent's flags value picks the mode: browsing (1, 2, 7–11), choosing a
 * move target (3, 5), a copy target (4, 6) or an upload target (20). Requests go out through
 * HC_Action, and replies come back to onComplete of this class or of CallBackWithPath. Those
 * handlers parse JSON listings into fileListData, count per-item results and reload the current
 * folder once a batch is complete. The field path tracks the open folder: it moves before a
 * listing is answered and is stepped back if that listing fails or is aborted. Opening an editable
 * file locks it with Sardine, downloads it, hands it to an app, then uploads it and releases the
 * lock on return.
 */
package com.lenovo.homecloudpad;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.FolderOperate;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.utils.FileTools;
import com.pv.util.Log;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;
import de.aflx.sardine.impl.io.ConsumingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.utils.FileUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests started with this activity as listener report to onPreExecute, onComplete and
 * onCancelled here; batch copy and delete requests use CallBackWithPath instead, which also
 * receives the item's path. mTitle, the left and right title buttons, mLeftSeparator and
 * mSlidingDrawer are not declared in this class and come from ScreenManager.
 */
public class FileManageActivity extends ScreenManager implements HC_Action.AsyCallBackListener {
   
    /**
     * Action of the broadcast SelectedAllReceiver listens for; each arrival makes it recompute the
     * select-all label, the title and the six action buttons from the current selection.
     */
    public static final String BORAD_CAST_FILELIST_ACTION = "com.lenovo.homecloud.PrivateFileActivity";
    
    /**
     * Boolean extra on that broadcast; its value becomes isSelectAll and picks the right button's
     * label, false when the extra is absent.
     */
    public static final String IS_SELECTED_ALL = "isSelectAll";
    
    /**
     * Threshold for the title: a count at or above it shows the fixed too-many text instead of the
     * number, so 99 shows the fixed text and 98 shows "(98)".
     */
    public static final int TOO_MORE_SELECTED = 99;
    
    /**
     * Marker LockAsyncTask returns when the test GET fails, letting onPostExecute tell an
     * unreachable server apart from a lock that was refused.
     */
    private static final String LINK_ERROR = "link_error";
    
    /**
     * Marker PutAsyncTask returns on an unlock failure, a local-file failure or an upload failure;
     * only this value makes onPostExecute show the upload-failed toast.
     */
    private static final String UPLOAD_ERROR = "unload_error";

    private View mSearchButton;
    
    private GridView fileListView;

    private Button startBtn;

    private Button closeBtn;

    private Button mutiReanme;

    private Button mutiDownload;

    private Button mutiShare;

    private Button mutiCopy;

    private Button mutiMove;

    private Button mutiDelete;

    private ImageButton mSettingBtn;
    
    private LinearLayout menuLinearLayout;
    
    /**
     * Bar holding the start and cancel buttons. It is shown in the target-picking modes 3–6 and 20
     * once a folder listing is open, and hidden at the public top level and after a folder-only
     * list.
     */
    LinearLayout startLayout;

    /**
     * Shared progress dialog for listings and batch requests. closeDialog dismisses it together
     * with the adapter's dialog, and the key listener set in onCreate makes its back key cancel
     * running requests.
     */
    private CircleProgressDialog dialog;

    private FileListAdapter adapter;

    /**
     * Open folder. null marks the private top level and "|" the public one; below those it gains
     * "/" plus a name when a folder is entered and loses its last segment going back. Entry paths
     * in fileListData are built from it, so it must already name the folder a listing belongs to
     * when that listing arrives.
     */
    private String path;

    private List<FileListAdatperData> fileListData;

    /**
     * Set when a folder tap has moved path into the child before its listing came back; the dialog
     * back key uses it to step path back, and every api 18 or 44 reply clears it.
     */
    private boolean itemClick = false;

    /**
     * Source paths from the "src" extra in modes 3–6, split on SEP; index i matches index i of
     * isFolder.
     */
    private List<String> src;

    /**
     * Queue of paths still waiting for a share-cancel request; only the head is sent, and each api
     * 71 reply removes it and sends the next.
     */
    private List<String> mSelectList;

    /**
     * Per-source markers from the "dir" extra, "1" for a folder and any other value for a file, in
     * the same order as src.
     */
    private List<String> isFolder;

    /**
     * Listener for batch copy and delete requests; unlike this activity it also receives the path
     * each reply is about.
     */
    private CallBackWithPath callBack;

    /**
     * Requests of the running batch. For copies and moves its size is the total the success and
     * failure counters must reach; delete replies remove one entry each; the dialog back key
     * cancels every entry and clears it.
     */
    private List<HttpAsyncTask> taskList;

    /**
     * Copy or move items that failed in the running batch; reset with copyMoveSucNum each time the
     * start button is pressed.
     */
    private int copyMoveFailNum;

    /**
     * Copy or move items that finished; in move modes an item is counted only when the delete that
     * follows its copy replies "0000".
     */
    private int copyMoveSucNum;

    /**
     * Entries selected when a batch delete was confirmed; deleteSucNum plus deleteFailNum reaching
     * this number ends the batch.
     */
    private int allSelectNum;

    private int deleteSucNum;

    private int deleteFailNum;

    private TextView moveOrCopyTextView;
    
    private Button cancelBtn;
    
    private ImageView cancelSep;

    private ImageView noFileView;

    /**
     * True while the grid is in multi-select mode; every change is passed on to the adapter
     * through setMutiFile.
     */
    private boolean isMutiFile;

    /**
     * Separator of the "src" and "dir" extras and, on its own, the path value of the public top
     * level.
     */
    private final String SEP = "|";

    /**
     * Name of the last folder tapped; the dialog back key appends it to path again when itemClick
     * is false, and it stays null until a first tap.
     */
    private String fileName;

    private BroadcastReceiver receiver;

    /**
     * Whether everything is selected; the right button toggles it and each select-all broadcast
     * overwrites it.
     */
    private boolean isSelectAll;

    /**
     * Latest HC_Action request; the dialog back key cancels it while its status is RUNNING.
     */
    private HttpAsyncTask task;
    
    private boolean isLongItemClicked = false;
    
    /**
     * Set by SelectedAllReceiver when a selected folder has mask "2"; reset whenever multi-select
     * starts on a long press.
     */
    boolean hasShareFolder = false;
    
    /**
     * Download tasks built on the worker thread of muti_download; mHandler hands them to the task
     * service on the main thread and then empties the list.
     */
    private List<TaskFileData> downloadFileLIst = new ArrayList<TaskFileData>();
    
    /**
     * Share replies still expected; every api 30 reply lowers it, and only a "0000" reply that
     * brings it to zero leaves multi-select and reloads the folder.
     */
    private int mShareCount;
    
    private RelativeLayout mGuideLayout;
    
    // For WebDAV
    private Sardine mSardine;

    /**
     * Progress dialog of the WebDAV tasks. GetAsyncTask can take over the one LockAsyncTask
     * opened, and it is set to null whenever dismissed so a later task knows it must open a new
     * one.
     */
    private CircleProgressDialog mWebDAVDialog;
    
    /**
     * Lock token of the file being opened, or null when no lock is held; PutAsyncTask,
     * UnlockAsyncTask and the failure paths of GetAsyncTask release it.
     */
    private String mToken;
    
    /**
     * Full WebDAV URL of the file being opened: mWebDAVRootUrl followed by the encoded path from
     * getWebDAVUrl.
     */
    private String mWebDAVUrl;
    
    /**
     * Local folder the opened file is downloaded to and edited in; getLocalWebDAVFile refuses
     * names that resolve outside it.
     */
    private String mWebDAVLocalDir;
    
    /**
     * Scheme, host and port of the WebDAV server, chosen in initData; it carries no path.
     */
    private String mWebDAVRootUrl;
    
    /**
     * List entry of the file being opened; the WebDAV tasks read its file name and MIME type from
     * it.
     */
    private FileListAdatperData mData;
    
    /**
     * Set when a text or office file has been handed to a viewer; the next onResume starts
     * PutAsyncTask, whose onPostExecute clears it.
     */
    private boolean mSaveFlag;
    
    /**
     * Last-modified time of the local copy when the viewer started; PutAsyncTask uploads only when
     * the time has changed since.
     */
    private long mFileTime;
    
    /**
     * Uri an image editor returned through request 1001; when set, PutAsyncTask uploads the file
     * at its path in place of the local copy.
     */
    private Uri mImageOthterSaveUri;
    
    /**
     * Returns the latest request, which may already have finished or been cancelled.
     */
    public HttpAsyncTask getTask() {
        return task;
    }
    
    /**
     * Picks the title from the flags value, builds the progress dialog whose back key aborts
     * current work, then loads data and views. initData must follow the dialog setup because it
     * shows the dialog, and init must follow initData because it hides the start bar by the path
     * initData set; init must also run before any reply is handled, since onComplete uses adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privatefileactivity_layout);

        // Only the values listed here call initTitleBar; any other flags value sets no title from
        // this chain.
        if (getIntent().getFlags() == 1) {
            initTitleBar(getString(R.string.public_file_btn), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 2) {
            initTitleBar(getString(R.string.private_file_btn), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 3
                || getIntent().getFlags() == 5) {
            initTitleBar(getString(R.string.file_list_menu_moveto), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 4
                || getIntent().getFlags() == 6) {
            initTitleBar(getString(R.string.file_list_menu_copyto), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 7) {
            initTitleBar(getString(R.string.file_list_p), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 8) {
            initTitleBar(getString(R.string.file_list_m), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 9) {
            initTitleBar(getString(R.string.video), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 10) {
            initTitleBar(getString(R.string.public_file_btn), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 11) {
            initTitleBar(getString(R.string.private_file_btn), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        } else if (getIntent().getFlags() == 20) {
            initTitleBar(getString(R.string.file_list_uploadto), R.drawable.back_button_selector, R.drawable.menu_newfile_selector);
        }
        dialog = CircleProgressDialog.getInstance(FileManageActivity.this);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.proccess_wait));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Acts on the key release only, so one press runs this once. Running requests are
                // cancelled, both dialogs dismissed, and then path is put back where it stood
                // before the interrupted navigation.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.e("jdoe", "dialog back");
                    // Only a request still RUNNING is cancelled; a finished one is left as it is.
                    if (task != null
                            && task.getStatus() == AsyncTask.Status.RUNNING) {
                        Log.e("jdoe", "cancel  " + path);
                        task.cancel(true);
                    }
                    if (adapter != null && adapter.getDialog() != null
                            && adapter.getDialog().isShowing()) {
                        adapter.getDialog().dismiss();
                    }
                    if (FileManageActivity.this.dialog != null
                            && FileManageActivity.this.dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Each batch request is cancelled and the list cleared, so the next batch
                    // starts with an empty taskList and its size totals only the new requests.
                    if (taskList != null && taskList.size() > 0) {
                        for (HttpAsyncTask task : taskList) {
                            task.cancel(true);
                        }
                        taskList.clear();
                    }
                    // fileName stays null until a folder has been tapped, so before that path is
                    // left alone. After a tap whose listing was still pending, the child segment
                    // is cut: "|/Public/a" becomes "|/Public". Otherwise the remembered folder
                    // name is appended again.
                    if (fileName != null) {
                        if (itemClick) {
                            if (path.lastIndexOf(File.separator) != -1) {
                                path = path.substring(0, path
                                        .lastIndexOf(File.separator));
                            }
                        } else {
                            path += File.separator + fileName;
                        }
                    }
                    itemClick = false;
                    // The empty image follows the adapter's current count, which may still be the
                    // previous folder's entries.
                    if (adapter != null && adapter.getCount() == 0) {
                        noFileView.setVisibility(View.VISIBLE);
                    } else {
                        noFileView.setVisibility(View.GONE);
                    }
                }
                // Every key is reported as handled, so the dialog's own back handling never runs
                // and dismissal happens only through the code above.
                return true;
            }

        });
        initData();
        init();
        registerBroadCase();
    }

    /**
     * When a text or office file was handed to a viewer, coming back here uploads the local copy
     * if it changed and releases the lock; PutAsyncTask resets mSaveFlag so this happens once per
     * opened file.
     */
    @Override
    protected void onResume() {
    	NLog.e("rroe", "onResume");
        if (mSaveFlag) {
            new PutAsyncTask().execute();
        }
		super.onResume();
	}

	/**
	 * Registers SelectedAllReceiver for BORAD_CAST_FILELIST_ACTION; unRegisterBroadCast in
	 * onDestroy undoes it, and unregisterReceiver throws if the registration never happened.
	 */
	private void registerBroadCase() {
        receiver = new SelectedAllReceiver();
        IntentFilter filter = new IntentFilter(BORAD_CAST_FILELIST_ACTION);
        registerReceiver(receiver, filter);
    }

    private void unRegisterBroadCast() {
        unregisterReceiver(receiver);
    }

    /**
     * 初始化数据
     */
    private void initData() {
    	// Preferences are loaded first because unlock() reads the saved token and path from them.
    	HomeCloudPreferences.load(this);
    	unlock();
        // For WebDAV
        if (((BeaconApplication) getApplication()).getWebdavport() != -1) {
            mWebDAVRootUrl = "http://" + WSClient.getIp() + ":" + ((BeaconApplication) getApplication()).getWebdavport();
        } else {
            mWebDAVRootUrl = "https://" + WSClient.getIp() + ":" + ((BeaconApplication) getApplication()).getWebdavsslport();
        }
        mWebDAVLocalDir = Constant.WEBDAV_FOLDER;
        // For WebDAV end.
        taskList = new ArrayList<HttpAsyncTask>();
        // fileListData is the list object the adapter is built on in init, so later it is cleared
        // and refilled in place, never replaced.
        fileListData = new ArrayList<FileListAdatperData>();
        mSelectList = new ArrayList<String>();
        isMutiFile = false;
        callBack = new CallBackWithPath();
        // The dialog stays up until the first listing reply or a cancel closes it; it is not shown
        // once the activity is finishing.
        if (dialog != null && !dialog.isShowing()) {
            if(!this.isFinishing()){
                dialog.show();
            }
        }
        // Starts the first listing. Modes 1, 3 and 4 open the public top level with path "|"; 2, 5
        // and 6 open the private top level and leave path null; 7–9 open a folder from Constant;
        // 10, 11 and 20 take the folder from the "path" extra. On the call from onCreate path is
        // still null, so the null branch of each pair is the one taken.
        switch (getIntent().getFlags()) {
            case 1:
            case 3:
            case 4:
                if (path == null) {
                    task = HC_Action.getInstance().publicDirListGet(this);
                    path = "|";
                } else {
                    task = HC_Action.getInstance().fileListGet(
                            FileTools.getPublicPath(path), this);
                }
                break;
            case 2:
            case 5:
            case 6:
                if (path == null) {
                    task = HC_Action.getInstance().privateDirListGet(this);
                } else {
                    task = HC_Action.getInstance().fileListGet(
                            FileTools.getPublicPath(path), this);
                }
                break;
            // The "|" plus separator prefix is added, so a folder named U from Constant gives path
            // "|/U"; back() finishes there instead of going above it.
            case 7:
                task = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(Constant.getUploadP()), this);
                path = "|" + File.separator + Constant.getUploadP();
                break;
            case 8:
                task = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(Constant.getUploadM()), this);
                path = "|" + File.separator + Constant.getUploadM();
                break;
            case 9:
                task = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(Constant.getUploadV()), this);
                path = "|" + File.separator + Constant.getUploadV();
                break;
            // Mode 10 receives a path without the public prefix and adds "|" and a separator; mode
            // 11 uses the extra exactly as given.
            case 10:
                path = "|" + File.separator
                        + getIntent().getStringExtra("path");
                task = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(path), this);
                break;
            case 11:
                path = getIntent().getStringExtra("path");
                task = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(path), this);
                break;
            // Mode 20 accepts the literal values "publicFile" and "privateFile" for the two top
            // levels, set up as in modes 1 and 2; any other value is listed as a folder path. A
            // missing extra makes path.equals throw NullPointerException.
            case 20:
                path = getIntent().getStringExtra("path");
                if (path.equals("publicFile")) {
                    task = HC_Action.getInstance().publicDirListGet(this);
                    path = "|";
                } else if (path.equals("privateFile")) {
                    task = HC_Action.getInstance().privateDirListGet(this);
                    path = null;
                } else {
                    task = HC_Action.getInstance().fileListGet(
                            FileTools.getPublicPath(path), this);
                }
                break;
        }
    }

    /**
     * Releases a lock left by an earlier LockAsyncTask, which saved the token together with the
     * locked URL. The release is tried only when that URL's host is the server now in use; for
     * another host nothing happens and the saved lock stays. A saved path that is not a URL throws
     * MalformedURLException, which is only printed.
     */
    private void unlock() {    	
    	if (HomeCloudPreferences.getFileToken() != null) {
    		try {
                if (WSClient.getIp().equals(
                		new URL(HomeCloudPreferences.getFilePath()).getHost())) {
                    new UnlockAsyncTask(HomeCloudPreferences.getFileToken(), 
                    		HomeCloudPreferences.getFilePath(), null).execute();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Splits str at each occurrence of spret and returns the pieces in order. Text after the last
	 * separator is not returned: "a|b|" gives [a, b] and "a|b" gives [a]; a string without the
	 * separator comes back whole as one item. Each match is skipped by one character, so spret
	 * must be a single character, and str must not be null because new StringBuffer(null) throws.
	 */
	private List<String> getAll(String str, String spret) {
        List<String> all = new ArrayList<String>();
        StringBuffer sbf = new StringBuffer(str);
        if (sbf.indexOf(spret) != -1) {
            int i;
            while (true) {
                i = sbf.indexOf(spret);
                if (i == -1) {
                    break;
                }
                String temp = sbf.substring(0, i);
                sbf.delete(0, i + 1);
                all.add(temp);
            }
        } else {
            all.add(sbf.toString());
        }
        return all;
    }

    /**
     * Binds the views and their listeners, then sets the adapter and the visible bars for the mode
     * in the flags value. Modes 1, 2, 10 and 11 browse with the drawer; 3–6 pick a move or copy
     * target and read the sources from the extras; 7–9 browse a fixed folder; 20 picks an upload
     * target.
     */
    private void init() {
        mSearchButton = findViewById(R.id.search_button);
        menuLinearLayout = (LinearLayout) findViewById(R.id.menu);
        fileListView = (GridView) findViewById(R.id.file_list);
        startBtn = (Button) findViewById(R.id.start);
        closeBtn = (Button) findViewById(R.id.btn_cancel);
        startLayout = (LinearLayout)findViewById(R.id.start_linear);
        startBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        mutiReanme = (Button) findViewById(R.id.muti_rename);
        mutiDownload = (Button) findViewById(R.id.muti_download);
        mutiShare = (Button) findViewById(R.id.muti_share);
        mutiCopy = (Button) findViewById(R.id.muti_copyto);
        mutiMove = (Button) findViewById(R.id.muti_moveto);
        mutiDelete = (Button) findViewById(R.id.muti_delete);
        mSettingBtn = (ImageButton) findViewById(R.id.setting_button);
        mGuideLayout = (RelativeLayout) findViewById(R.id.guide_file_private);
        mSettingBtn.setOnClickListener(this);
        mutiReanme.setOnClickListener(this);
        mutiDownload.setOnClickListener(this);
        mutiShare.setOnClickListener(this);
        mutiCopy.setOnClickListener(this);
        mutiMove.setOnClickListener(this);
        mutiDelete.setOnClickListener(this);
        noFileView = (ImageView) findViewById(R.id.nofile);
        moveOrCopyTextView = (TextView) findViewById(R.id.move_or_copy);
        cancelBtn = (Button) findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(this);
        cancelSep = (ImageView) findViewById(R.id.cancel_separator);
        switch (getIntent().getFlags()) {
            case 1:
            case 2:
            case 10:
            case 11:
                adapter = new FileListAdapter(this,
                        fileListData, isMutiFile, false, true);
                startLayout.setVisibility(View.GONE);
                mSlidingDrawer.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 5:
                // src and isFolder come from the "src" and "dir" extras split on SEP; a missing
                // extra makes getAll throw.
                src = getAll(getIntent().getStringExtra("src"), SEP);
                adapter = new FileListAdapter(this,
                        fileListData, false, false, false);
                adapter.setIsMoveOrCopy(true);
                startLayout.setVisibility(View.VISIBLE);
                startBtn.setText(getResources().getString(R.string.start_move));
                isFolder = getAll(getIntent().getStringExtra("dir"), SEP);
                mSlidingDrawer.setVisibility(View.GONE);
                showSelected();
                moveOrCopyTextView.setVisibility(View.VISIBLE);
                moveOrCopyTextView.setText(getResources().getString(
                        R.string.file_list_menu_moveto));
                mTitle.setTextSize(getResources().getDimensionPixelSize(
                        R.dimen.common_textsize_type16));
                // At the public top level "|" there is no folder open to move into, so the bar is
                // hidden; the next folder listing shows it again. In modes 5 and 6 path is still
                // null at this point, so the bar shows.
                if(SEP.equals(path)){
                    startLayout.setVisibility(View.GONE);
                }else{
                    startLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
            case 6:
                src = getAll(getIntent().getStringExtra("src"), SEP);
                adapter = new FileListAdapter(this,
                        fileListData, false, false, false);
                adapter.setIsMoveOrCopy(true);
                startLayout.setVisibility(View.VISIBLE);
                startBtn.setText(getResources().getString(R.string.start_copy));
                isFolder = getAll(getIntent().getStringExtra("dir"), SEP);
                showSelected();
                mSlidingDrawer.setVisibility(View.GONE);
                moveOrCopyTextView.setVisibility(View.VISIBLE);
                moveOrCopyTextView.setText(getResources().getString(
                        R.string.file_list_menu_copyto));
                mTitle.setTextSize(getResources().getDimensionPixelSize(
                        R.dimen.common_textsize_type16));
                if (SEP.equals(path)) {
                    startLayout.setVisibility(View.GONE);
                } else {
                    startLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 8:
            case 7:
            case 9:
                adapter = new FileListAdapter(this,
                        fileListData, isMutiFile, false, true);
                // Modes 7–9 keep the start bar's layout but hide the start button itself.
                startBtn.setVisibility(View.GONE);
                mSlidingDrawer.setVisibility(View.VISIBLE);
                break;
            case 20:
                // Mode 20 keeps the start bar visible with the confirm text; pressing it returns
                // path to the caller with result code 20.
                adapter = new FileListAdapter(this,
                        fileListData, false, false, false);
                showSelected();
                startLayout.setVisibility(View.VISIBLE);
                startBtn.setText(getResources().getString(R.string.confirm));
                mSlidingDrawer.setVisibility(View.GONE);
                moveOrCopyTextView.setVisibility(View.VISIBLE);
                moveOrCopyTextView.setText(getResources().getString(
                        R.string.file_list_uploadto));
                mTitle.setTextSize(getResources().getDimensionPixelSize(
                        R.dimen.common_textsize_type16));
                break;
        }
        
        fileListView.setAdapter(adapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    final int position, long id) {
                // Taps act only outside multi-select mode. A folder tap moves path into the child
                // before asking for its listing, and itemClick records that so a failed or aborted
                // listing can step back.
                if (!adapter.getMutiFile()) {
                    if (fileListData.get(position).isFolder()) {
                        if (dialog != null && !dialog.isShowing()) {
                            if (!FileManageActivity.this.isFinishing()) {
                                dialog.show();
                            }
                        }
                        path = fileListData.get(position).getPath();
                        Log.e("jdoe", path);
                        fileName = fileListData.get(position).getFileName();
                        itemClick = true;
                        task = HC_Action.getInstance().fileListGet(
                                FileTools.getPublicPath(path),
                                FileManageActivity.this);
                    } else {
                        // A file tap opens the file. Net type 0 refuses with a toast; otherwise
                        // the WebDAV client is created on first use with the stored user name and
                        // password, and the entry's MIME type picks how the file is opened.
                        if (!adapter.getMutiFile()) {
                            if (((BeaconApplication)getApplication()).getNetType() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.internet_file_open_no_support,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // mSardine is set to null when LockAsyncTask's reachability test
                                // fails, so the next tap builds a new client.
                                if (mSardine == null) {
                                    mSardine = SardineFactory.begin(HomeCloudData.getUserName(),
                                            HomeCloudData.getPassword());
                                }
                                mData = fileListData.get(position);
                                // Example: for an entry path "|/Public/a b.txt" the URL becomes
                                // mWebDAVRootUrl + "/Public/a%20b.txt".
                                mWebDAVUrl = mWebDAVRootUrl + getWebDAVUrl(mData.getPath());
                                // For audio, video
                                if (mData.getMimetype().contains("audio")
                                        || mData.getMimetype().contains("video")) {
                                    openMediaFile(mData.getMimetype());
                                } else if ("application/ogg".equalsIgnoreCase(mData.getMimetype()) || 
                                        "application/x-ogg".equalsIgnoreCase(mData.getMimetype()) ||
                                        "application/rtf".equalsIgnoreCase(mData.getMimetype())) {
                                    // These three types are offered with "application" replaced by
                                    // "audio", so "application/ogg" goes to players as
                                    // "audio/ogg".
                                    openMediaFile(mData.getMimetype().replaceAll("application", "audio"));
                                }else if (mData.getMimetype().contains("text/plain")
                                        || mData.getMimetype().contains("image")
                                        || "application/msword".equals(mData.getMimetype())
                                        || "application/vnd.ms-excel".equals(mData.getMimetype())
                                        || "application/vnd.ms-powerpoint".equals(mData.getMimetype())) { // For text, image
                                    // Text, image and the three office types are locked before
                                    // download because changes to them are uploaded afterwards;
                                    // LockAsyncTask starts GetAsyncTask when it is done.
                                    new LockAsyncTask().execute();
                                } else {
                                    // Any other type is downloaded and opened without a lock, and
                                    // nothing is uploaded later.
                                    new GetAsyncTask().execute();
                                }
                            }
                        }
                    }
                }
            }
        });
        
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // A long press enters multi-select, except in the move and copy target modes 3–6
                // or when selection is already on. A menu row the adapter had open is closed so it
                // does not stay over the selection. Returning false leaves the event marked as not
                // handled.
                if (!isMutiFile && (getIntent().getFlags() != 3)
                        && (getIntent().getFlags() != 4)
                        && (getIntent().getFlags() != 5)
                        && (getIntent().getFlags() != 6)) {
                    isMutiFile = true;
                    isSelectAll = false;
                    adapter.setMutiFile(isMutiFile);
                    mRightButton.setBackgroundResource(R.drawable.selectall_selector);
                    mRightButton.setText(getResources().getString(
                            R.string.file_list_selectall));
                    showSelected();
                    mRightButton.setVisibility(View.VISIBLE);
                    // mutiFileList switches the title and menu into selection mode with every
                    // action disabled until something is selected.
                    mutiFileList();
                    
                    //将显示菜单键的item恢复成不显示
                    if(adapter.getMenuData()!=null){
                        if(adapter.getMenuData().isShowMenu()){
                            adapter.getMenuData().setShowMenu(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    
                    hasShareFolder = false;
                }
                return false;
            }
            
        });

        mSearchButton.setOnClickListener(this);
        // In mode 1 showSetting decides whether the settings button shows, from the title and
        // whether path is "|".
        if (getIntent().getFlags() == 1) {
        	showSetting();
        }
    }
    
    /**
     * Turns an entry path into a slash-rooted server path: a leading "|" is dropped and a "/"
     * added if missing, so "|/Public/x.mp3" and "|Public/x.mp3" both become "/Public/x.mp3".
     */
    private String getSmbFilePath(String path) {
        String tmpPath = path;
        if (tmpPath.startsWith("|")) {
            tmpPath = tmpPath.substring(1);
        }
        
        if (!tmpPath.startsWith("/")) {
            tmpPath = "/" + tmpPath;
        }
        
        return tmpPath;
    }
    
    /**
     * Normalises like getSmbFilePath and then percent-encodes the path. URLEncoder produces form
     * encoding, so its "+" for a space is turned into "%20" and its "%2F" back into "/". Example:
     * "|/Public/a b+c.txt" becomes "/Public/a%20b%2Bc.txt"; the literal plus was already "%2B" and
     * the space fix leaves it alone.
     */
    private String getWebDAVUrl(String path) {
        String tmpPath = path;
        if (tmpPath.startsWith("|")) {
            tmpPath = tmpPath.substring(1);
        }
        
        if (!tmpPath.startsWith("/")) {
            tmpPath = "/" + tmpPath;
        }
        
        try {
            tmpPath = URLEncoder.encode(tmpPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    
        tmpPath = tmpPath.replaceAll("\\+", "%20");
        tmpPath = tmpPath.replaceAll("%2F", "/");
        
        return tmpPath;
    }
    
    /**
     * Maps a file name to a file inside mWebDAVLocalDir. Both paths are made canonical, which
     * resolves ".." and symbolic links, and the result must start with the folder path plus a
     * separator; "../x" resolves outside and throws IOException. The name is appended to the
     * folder string as is, with no separator inserted.
     */
    private File getLocalWebDAVFile(String name) throws IOException {
        File base = new File(mWebDAVLocalDir).getCanonicalFile();
        File file = new File(mWebDAVLocalDir + name).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps a sibling folder with the same prefix from passing: with
        // base "/d/dav", "/d/dav2/x" starts with "/d/dav" but not with "/d/dav/".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private void openMediaFile(String mimetype) {
        try {
            
            // Unlike getWebDAVUrl, slashes stay encoded here: host H and "|/Public/a.mp3" give
            // "H%2FPublic%2Fa.mp3" after "/smb=".
            String playUrl = URLEncoder.encode(WSClient.getIp() + getSmbFilePath(mData.getPath()), "UTF-8");
            String httpReq = "http://" + FileUtil.ip + ":" + FileUtil.port + "/smb=";
            playUrl = httpReq + playUrl;
            Uri uri = Uri.parse(playUrl);
            
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, mimetype);
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_open_file, Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.webdav_file_open_fail, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.webdav_file_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies isMutiFile to the title bar and menu. In selection mode the action menu replaces the
     * drawer, all six actions are disabled and greyed until a selection handler enables them, and
     * the cancel button replaces the back button. Leaving it restores the folder title, the
     * new-file icon on the right button and the drawer.
     */
    @SuppressWarnings("deprecation")
    private void mutiFileList() {
        if (isMutiFile) {
        	setTitleAndSetting(getResources().getString(R.string.file_list_pleaseSelect));
            menuLinearLayout.setVisibility(View.VISIBLE);
            mSlidingDrawer.setVisibility(View.GONE);
            mutiCopy.setClickable(false);
            mutiDelete.setClickable(false);
            mutiDownload.setClickable(false);
            mutiMove.setClickable(false);
            mutiReanme.setClickable(false);
            mutiShare.setClickable(false);
            mutiCopy.setTextColor(getResources().getColor(
                    R.color.video_list));
            mutiDelete.setTextColor(getResources().getColor(
                    R.color.video_list));
            mutiDownload.setTextColor(getResources().getColor(
                    R.color.video_list));
            mutiMove.setTextColor(getResources().getColor(
                    R.color.video_list));
            mutiReanme.setTextColor(getResources().getColor(
                    R.color.video_list));
            mutiShare.setTextColor(getResources().getColor(R.color.video_list));
            // The share label is reset because the selection handlers may have switched it to the
            // cancel-share text.
            mutiShare.setText(getResources().getString(
                    R.string.file_list_menu_share));
            mLeftButton.setVisibility(View.GONE);
            mLeftSeparator.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelSep.setVisibility(View.VISIBLE);
            showSetting();
        } else {
            if (!SEP.equals(path)) {
                showSetting();
            }
            setTitleAndSetting(FileTools.getTitle(this, path));
            mLeftButton.setVisibility(View.VISIBLE);
    	    mLeftSeparator.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
            cancelSep.setVisibility(View.GONE);
            menuLinearLayout.setVisibility(View.GONE);
            mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
            mRightButton.setText(null);
            mSlidingDrawer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Goes one step back. An open drawer is closed first and nothing else happens. A null path,
     * the private top level, finishes. While the dialog is showing a request is pending and the
     * key is ignored. Otherwise path loses its last segment and the parent is listed, or the
     * screen finishes when it would leave the folder it was opened for.
     */
    private void back() {
        if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
            mSlidingDrawer.close();
            return;
        }

        if (path == null) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {// 回退目录
            if (dialog != null && !dialog.isShowing() && path != null) {
                Log.e("jdoe", "back");
                StringBuffer pathBuf = new StringBuffer(path);
                // A path one segment below "Private", such as "Private/abc", finishes: its last
                // "/" is at index 7, the length of "Private". "Private/abc/def" has its last "/"
                // at 11 and goes up to "Private/abc" instead.
                String str = "Private";
                if (path.lastIndexOf(File.separator) == str.length()
                        && path.length() > str.length()
                        && path.substring(0, str.length()).equals(str)) {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                } else if (path.indexOf(File.separator) != -1) {
                    // Modes 7–9 were opened on one fixed folder, so backing out of that folder
                    // itself finishes rather than listing its parent.
                    if ((Constant.getUploadM().equals(FileTools.getPublicPath(path))
                            || Constant.getUploadV().equals(FileTools.getPublicPath(path))
                            || Constant.getUploadP().equals(FileTools.getPublicPath(path)))
                            && (getIntent().getFlags() == 7
                                || getIntent().getFlags() == 8 || getIntent()
                                .getFlags() == 9)) {
                        finish();
                        overridePendingTransition(R.anim.left_in,
                                R.anim.right_out);
                    } else {
                        // Example: "|/Public/a" becomes "|/Public", which still holds a separator
                        // and is listed; "|/Public" becomes "|", which holds none and counts as
                        // the top level.
                        path = pathBuf.substring(0, pathBuf
                                .lastIndexOf(File.separator));
                        if (path.indexOf(File.separator) == -1) {
                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }
                            // At the top level the mode picks the public or the private folder
                            // list; modes 7–9 finish instead, and any other flags value does
                            // nothing further.
                            switch (getIntent().getFlags()) {
                                case 10:
                                case 1:
                                case 3:
                                case 4:
                                case 20:
                                    task = HC_Action.getInstance().publicDirListGet(
                                            this);
                                    break;
                                case 2:
                                case 11:
                                case 5:
                                case 6:
                                    task = HC_Action.getInstance()
                                            .privateDirListGet(this);
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    finish();
                                    overridePendingTransition(R.anim.left_in,
                                            R.anim.right_out);
                                    break;
                            }
                        } else {
                            if (dialog != null && !dialog.isShowing()) {
                                if(!this.isFinishing()){
                                    dialog.show();
                                }
                            }
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                        }
                    }
                } else {
                    // A path without any separator, such as "|", is already a top level, so back
                    // finishes the screen.
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            }
        }
    }
    
    /**
     * In selection mode the key only clears every selection and returns to browsing; outside it,
     * it goes up a folder through back().
     */
    @Override
    public void onBackPressed() {
        if(isMutiFile){
            for (FileListAdatperData f : fileListData) {
                f.setSelected(false);
            }
            isMutiFile = false;
            mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
            mRightButton.setText(null);
            mutiFileList();
            adapter.setMutiFile(isMutiFile);
        }else{
            back();
        }
    }
    
    /**
     * Same reset as the back key in selection mode and a no-op outside it; mHandler calls it once
     * downloads are queued.
     */
    private void closeMuti(){
        if(isMutiFile){
            for (FileListAdatperData f : fileListData) {
                f.setSelected(false);
            }
            isMutiFile = false;
            mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
            mRightButton.setText(null);
            mutiFileList();
            adapter.setMutiFile(isMutiFile);
        }
    }
    
    /**
     * Finishes with RESULT_OK; called when every item of a move or copy batch succeeded.
     */
    private void finishForSuc(){
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Finishes with result code 1; used by the start bar's cancel button.
     */
    private void cancelForSuc() {
        setResult(1);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Dispatches every clickable view of this screen: title bar buttons, search, the six
     * multi-select actions, the start bar, the guide overlay and settings. Actions read the
     * selection from the isSelected flags of fileListData, not from a separate list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                // Cancel drops every selection and goes back to browsing.
                for (FileListAdatperData f : fileListData) {
                    f.setSelected(false);
                }
                isMutiFile = false;
                mutiFileList();
                showSetting();
                adapter.setMutiFile(isMutiFile);
                break;
            case R.id.right_button:
                // In selection mode the right button toggles select-all over every entry of the
                // folder. The loop sets the flags and gathers what the buttons depend on: folders
                // and files present, a folder whose mask is none of "0", "2" and "9" (hasDef), any
                // mask "1" (hasSync), and whether every mask is "2" (allShare).
                if (isMutiFile) {
                    boolean hasFolder = false;
                    boolean hasFile = false;
                    boolean hasDef = false;
                    boolean allShare = true;
                    boolean hasSync = false;
                    int num = 0;
                    for (FileListAdatperData f : fileListData) {
                        if (isSelectAll) {
                            f.setSelected(false);
                        } else {
                            f.setSelected(true);
                            num++;
                        }

                        if (f.isFolder()) {
                            hasFolder = true;
                        } else {
                            hasFile = true;
                        }

                        if (f.isFolder() && !"0".equals(f.getMask())
                                && !"2".equals(f.getMask())
                                && !"9".equals(f.getMask())) {
                            hasDef = true;
                        }
                        
                        if ("1".equals(f.getMask())) {
                            hasSync = true;
                        }
                        
                        if (!"2".equals(f.getMask())) {
                            allShare = false;
                        }
                    }
                    // isSelectAll flips after the loop, so the loop saw the old value: it selected
                    // everything when the value was false and cleared everything when it was true.
                    isSelectAll = !isSelectAll;
                    if (isSelectAll) {
                        mRightButton.setText(getResources().getString(
                                R.string.file_list_cancelall));
                        mutiCopy.setClickable(true);
                        mutiDelete.setClickable(true);
                        mutiDownload.setClickable(true);
                        mutiMove.setClickable(true);
                        mutiCopy.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                        mutiDelete.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                        mutiMove.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                        mutiDownload.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                        // Download stays enabled with folders in the selection; muti_download
                        // expands folders through FolderOperate.
                        if (!hasFolder) {
                            mutiDownload.setClickable(true);
                            mutiDownload.setTextColor(getResources().getColor(
                                    R.color.common_button_text_color));
                        }
                        // Share is offered only when the selection holds folders alone; any plain
                        // file greys it out.
                        if (hasFile) {
                            mutiShare.setText(getResources().getString(
                                    R.string.file_list_menu_share));
                            mutiShare.setClickable(false);
                            mutiShare.setTextColor(getResources().getColor(
                                    R.color.video_list));
                        } else {
                            // In mode 1 the action is cancel-share, and enabled, only inside
                            // "Public/share/" plus the user name; the length test together with
                            // the prefix test is an exact match. At the public top level the path
                            // is taken as "|", so the match fails.
                            String shareFolder = "Public/share/" + HomeCloudData.getUserName();
                            String filePath;
                            if (FileTools.getPublicPath(path) == null) {
                                filePath = SEP;
                            } else {
                                filePath = FileTools.getPublicPath(path);
                            }
                            if (getIntent().getFlags() == 1) {
                                if (filePath.length() == shareFolder.length()
                                        && filePath.substring(0, shareFolder.length()).equals(shareFolder)) {
                                    mutiShare.setText(getResources().getString(
                                            R.string.file_list_cancel_share));
                                    mutiShare.setClickable(true);
                                    mutiShare.setTextColor(getResources()
                                            .getColor(R.color.common_button_text_color));
                                } else {
                                    mutiShare.setText(getResources().getString(
                                            R.string.file_list_menu_share));
                                    mutiShare.setClickable(false);
                                    mutiShare.setTextColor(getResources().getColor(
                                            R.color.video_list));
                                }
                            } else if (getIntent().getFlags() == 2) {
                                // In mode 2 any mask "1" entry blocks sharing, a selection made
                                // only of mask "2" entries turns the action into cancel-share, and
                                // any other mix can be shared.
                                mutiShare.setText(getResources().getString(
                                        R.string.file_list_menu_share));
                                if (hasSync) {
                                    mutiShare.setClickable(false);
                                    mutiShare.setTextColor(getResources().getColor(
                                            R.color.video_list));
                                } else if (allShare) {
                                    mutiShare.setText(getResources().getString(
                                            R.string.file_list_cancel_share));
                                    mutiShare.setClickable(true);
                                    mutiShare.setTextColor(getResources()
                                            .getColor(R.color.common_button_text_color));
                                } else {
                                    mutiShare.setClickable(true);
                                    mutiShare.setTextColor(getResources().getColor(
                                            R.color.common_button_text_color));
                                }
                            }
                        }
                        // Here num counts every entry of the folder, so rename is enabled only
                        // when the folder holds exactly one entry and it is not a hasDef folder.
                        if (num == 1 && !hasDef) {
                            mutiReanme.setClickable(true);
                            mutiReanme.setTextColor(getResources().getColor(
                                    R.color.common_button_text_color));
                        } else {
                            mutiReanme.setClickable(false);
                            mutiReanme.setTextColor(getResources().getColor(
                                    R.color.video_list));
                        }
                        // A hasDef folder blocks rename, move and delete whatever else is
                        // selected.
                        if (hasDef) {
                            mutiReanme.setClickable(false);
                            mutiReanme.setTextColor(getResources().getColor(
                                    R.color.video_list));
                            mutiMove.setClickable(false);
                            mutiMove.setTextColor(getResources().getColor(
                                    R.color.video_list));
                            mutiDelete.setClickable(false);
                            mutiDelete.setTextColor(getResources().getColor(
                                    R.color.video_list));
                        }
                        // Every entry is selected here, so the title shows the folder size, or the
                        // fixed text at 99 entries or more.
                        if (fileListData.size() >= TOO_MORE_SELECTED) {
                        	setTitleAndSetting(getResources().getString(
                                    R.string.file_list_too_more_selected));
                        } else {
                        	setTitleAndSetting(getResources().getString(
                                    R.string.file_list_hasSelect)
                                    + "(" + fileListData.size() + ")");
                        }
                    } else {
                        // Clearing everything greys all six actions again and asks for a
                        // selection.
                        mRightButton.setText(getResources().getString(
                                R.string.file_list_selectall));
                        mutiCopy.setClickable(false);
                        mutiDelete.setClickable(false);
                        mutiDownload.setClickable(false);
                        mutiMove.setClickable(false);
                        mutiReanme.setClickable(false);
                        mutiShare.setClickable(false);
                        mutiCopy.setTextColor(getResources().getColor(
                                R.color.video_list));
                        mutiDelete.setTextColor(getResources().getColor(
                                R.color.video_list));
                        mutiDownload.setTextColor(getResources().getColor(
                                R.color.video_list));
                        mutiMove.setTextColor(getResources().getColor(
                                R.color.video_list));
                        mutiReanme.setTextColor(getResources().getColor(
                                R.color.video_list));
                        mutiShare.setTextColor(getResources().getColor(
                                R.color.video_list));
                        setTitleAndSetting(getResources().getString(
                                R.string.file_list_pleaseSelect));
                    }
                    // Redraws the grid so the changed selection marks show.
                    adapter.notifyDataSetChanged();
                } else {
                    // Outside selection mode the right button creates a folder inside the current
                    // one, answered through request 1. At the private top level path is null and
                    // only a toast appears.
                    if (path != null) {
                        Intent newFileIntent = new Intent(FileManageActivity.this, NewFileActivity.class);
                        newFileIntent.putExtra("path", path);
                        startActivityForResult(newFileIntent, 1);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        
                    } else {
                        Toast.makeText(FileManageActivity.this,
                                getResources()
                                        .getString(R.string.file_list_pathisnull),
                                Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.left_button:
                // Same as the back key, and settings and search are recomputed first when leaving
                // selection mode.
                if (isMutiFile) {
                    showSetting();
                    for (FileListAdatperData f : fileListData) {
                        f.setSelected(false);
                    }
                    isMutiFile = false;
                    mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                    mRightButton.setText(null);
                    mutiFileList();
                    adapter.setMutiFile(isMutiFile);
                } else {
                    back();
                }

                break;
            case R.id.search_button:
                // Search starts from the current folder and keeps the mode by passing the same
                // flags value.
                Intent searchIntent = new Intent(FileManageActivity.this,FileSearchList.class);
                searchIntent.putExtra("path", path);
                searchIntent.setFlags(getIntent().getFlags());
                startActivity(searchIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.muti_rename:
                // Starts ReNameActivity with request 3 for each selected entry; rename is enabled
                // only with a single selection, so one screen opens.
                for (FileListAdatperData file : fileListData) {
                    if (file.isSelected()) {
                        Intent reNameIntent = new Intent(
                                FileManageActivity.this,
                                ReNameActivity.class);
                        reNameIntent.putExtra("rename", file.getFileName());
                        reNameIntent.putExtra("path", file.getPath());
                        reNameIntent.putExtra("dir", file.isFolder());
                        startActivityForResult(reNameIntent, 3);
                        overridePendingTransition(R.anim.right_in,
                                R.anim.left_out);
                    }
                }
                break;
            case R.id.muti_download:
                // Downloads are queued only with external storage mounted. Tasks are built on a
                // worker thread, because folders are expanded there through
                // FolderOperate.downloadFolder, and mHandler is signalled once the list is ready.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    dialog.show();
                    new Thread() {
                        public void run() {
                            for (FileListAdatperData data : fileListData) {
                                if (data.isSelected()) {
                                    // A folder adds every task FolderOperate collects for it,
                                    // given the folder's public path and
                                    // Constant.LOCAL_DOWNLOAD_FOLDER.
                                    if (data.isFolder()) {
                                        FolderOperate folderOperate = new FolderOperate(
                                                FileTools.getPublicPath(data
                                                        .getPath()),
                                                Constant.LOCAL_DOWNLOAD_FOLDER);
                                        folderOperate.downloadFolder();
                                        downloadFileLIst
                                                .addAll(folderOperate
                                                        .getTaskFileDatas());
                                    } else {
                                        TaskFileData taskData = new TaskFileData();
                                        taskData.setFileName(data.getFileName());
                                        // The listing's size string must be a decimal number;
                                        // otherwise Long.parseLong throws NumberFormatException,
                                        // which ends the thread before mHandler is signalled.
                                        taskData.setFileSize(Long.parseLong(data
                                                .getFileSize()));
                                        // A file task starts with flag 1, pause "1" and zero bytes
                                        // transferred, and carries the entry path as its uri.
                                        taskData.setFlag(1);
                                        taskData
                                                .setPause("1");
                                        taskData.setTransmissionSize(0l);
                                        taskData.setUri(data.getPath());
                                        downloadFileLIst.add(taskData);
                                    }
                                }
                            }

                            // The message moves the remaining work to the main thread, after every
                            // task has been added to downloadFileLIst.
                            mHandler.sendEmptyMessage(0);
                        }
                    }.start();
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.task_no_sdcard),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.muti_share:
                // The button's current label picks the action, because the selection handlers
                // switch it between share and cancel-share.
                if (getString(R.string.file_list_menu_share).equalsIgnoreCase(
                        mutiShare.getText().toString())) {
                    mShareCount = 0;
                    for (FileListAdatperData data : fileListData) {
                        // Each selected entry not already at mask "2" gets its own share request
                        // and all go out at once; mShareCount counts the replies still expected.
                        if (data.isSelected()
                                && !"2".equalsIgnoreCase(data.getMask())) {
                            mShareCount++;
                            if (dialog != null&& !dialog.isShowing()) {
                                dialog.show();
                            }
                            // The name sent is the path below the user's private folder:
                            // lastIndexOf searches backwards from the index just past "Private/"
                            // plus the user name. For user abc and "Private/abc/docs/x" the search
                            // starts at index 11, finds the "/" there, and "docs/x" is sent.
                            task = HC_Action.getInstance().publicDirSet(
                                    FileTools.getPublicPath(data.getPath()).substring(
                                    FileTools.getPublicPath(data.getPath()).lastIndexOf(
                                            File.separator,
                                            ("Private/" + HomeCloudData
                                                    .getUserName()).length())
                                            + 1), "1",
                                    FileManageActivity.this);
                        }
                    }
                } else {
                    // Cancel-share runs one folder at a time: selected mask "2" paths are queued
                    // in mSelectList and only the head is sent now; each api 71 reply sends the
                    // next. Only the last path segment goes out. The queue must not be empty, as
                    // get(0) throws.
                    mSelectList.clear();
                    for (FileListAdatperData data : fileListData) {
                        if (data.isSelected() && "2".equalsIgnoreCase(data.getMask())) {
                            mSelectList.add(data.getPath());
                        }
                    }
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                    task = HC_Action.getInstance().publicDirSetCancel(
                            FileTools.getPublicPath(mSelectList.get(0))
                                    .substring(FileTools.getPublicPath(
                                                    mSelectList.get(0))
                                                    .lastIndexOf(File.separator) + 1),
                                                    "0", FileManageActivity.this);
                }
                break;
            case R.id.muti_moveto:
                // Move and copy pass the selection to CopyOrMoveActivity as two strings built in
                // the same order: public paths each followed by SEP, and "1" or "0" for folder or
                // file, each followed by SEP. Two items give "A|B|" and "1|0|".
                String movePath = "";
                String moveDir = "";
                for (FileListAdatperData data : fileListData) {
                    if (data.isSelected()) {
                        movePath += FileTools.getPublicPath(data.getPath()) + SEP;
                        if (data.isFolder()) {
                            moveDir += "1" + SEP;
                        } else {
                            moveDir += "0" + SEP;
                        }
                    }
                }
                Intent moveIntent = new Intent(FileManageActivity.this, CopyOrMoveActivity.class);
                // Flag 1 asks CopyOrMoveActivity for a move and flag 2 for a copy; both reply
                // through request 2.
                moveIntent.setFlags(1);
                moveIntent.putExtra("dir", moveDir);
                moveIntent.putExtra("src", movePath);
                startActivityForResult(moveIntent, 2);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.muti_copyto:
                String copyPath = "";
                String copyDir = "";
                for (FileListAdatperData data : fileListData) {
                    if (data.isSelected()) {
                        copyPath += FileTools.getPublicPath(data.getPath()) + SEP;
                        if (data.isFolder()) {
                            copyDir += "1" + SEP;
                        } else {
                            copyDir += "0" + SEP;
                        }
                    }
                }
                Intent copyIntent = new Intent(
                        FileManageActivity.this,
                        CopyOrMoveActivity.class);
                copyIntent.setFlags(2);
                copyIntent.putExtra("dir", copyDir);
                copyIntent.putExtra("src", copyPath);
                startActivityForResult(copyIntent, 2);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.muti_delete:
                // allSelectNum is fixed here, before confirmation, and both delete counters reset;
                // CallBackWithPath ends the batch when they add up to it.
                int count = 0;
                for (FileListAdatperData data : fileListData) {
                    if (data.isSelected()) {
                        count++;
                    }
                }
                allSelectNum = count;
                deleteSucNum = 0;
                deleteFailNum = 0;
                final ConfirmAlertDialog confirmAlertDialog =
                		new ConfirmAlertDialog(this, getResources().getString(R.string.menu_list_delete), String.format(getResources().getString(
                                R.string.file_list_mutidelete_confirm), String.valueOf(count)));
                confirmAlertDialog.showDialog(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// On confirm, selection mode is left first, then each selected entry gets
						// one delete request through callBack and is deselected. taskList is
						// cleared so it holds only this batch.
						isMutiFile = false;
						mutiFileList();
						adapter.setMutiFile(isMutiFile);
						confirmAlertDialog.dismiss();
						taskList.clear();
						for (FileListAdatperData data : fileListData) {
							if (data.isSelected()) {
								if (dialog != null && !dialog.isShowing()) {
									dialog.show();
								}
								if (data.isFolder()) {
									taskList.add(HC_Action.getInstance()
											.dirDelete(
													FileTools.getPublicPath(data.getPath()), 
													callBack));
								} else {
									taskList.add(HC_Action.getInstance()
											.fileDelete(
													FileTools.getPublicPath(data.getPath()), 
													callBack));
								}
								data.setSelected(false);
							}
						}
					}
                	
                }, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						confirmAlertDialog.dismiss();
					}
                });
                break;
            case R.id.btn_cancel:
                cancelForSuc();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
            // Confirms the open folder as target. Mode 20 returns path with result code 20. The
            // move and copy modes start one copy per source into the open folder, keeping the
            // source's last segment as the name; in modes 3 and 5 CallBackWithPath then deletes
            // the path each successful copy reply carries.
            case R.id.start:
                if (dialog != null && !dialog.isShowing() && !FileManageActivity.this.isFinishing()) {
                    dialog.show();
                }
                // Counters and taskList are reset so the totals checked in the reply handlers
                // cover only this batch.
                taskList.clear();
                copyMoveFailNum = 0;
                copyMoveSucNum = 0;
                if (getIntent().getFlags() == 20) {
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    setResult(20, intent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                } else {// 移动或复制文件
                    // src and isFolder are walked together by index, so both extras must list the
                    // same number of items.
                    for (int i = 0; i < src.size(); i++) {
                        if ("1".equals(isFolder.get(i))) {
                            // A folder may not go into itself or below itself: the toast is shown
                            // and the loop stops, while requests already started for earlier
                            // sources keep running.
                            if (FileTools.isSubFolder(src.get(i), FileTools
                                    .getPublicPath(path))) {
                                Toast.makeText(
                                        FileManageActivity.this,
                                        getResources().getString(
                                                R.string.file_list_same_src),
                                        Toast.LENGTH_SHORT).show();
                                closeDialog();
                                break;
                            } else {
                                // Example: source "Public/a/docs" gives the target <public path of
                                // the open folder>/docs.
                                taskList.add(HC_Action.getInstance().dirCopy(
                                        src.get(i),
                                        FileTools.getPublicPath(path)
                                                + File.separator
                                                + src.get(i).substring(
                                                        src.get(i)
                                                                .lastIndexOf(
                                                                        File.separator)
                                                                + 1), callBack));
                            }
                        } else {
                            // A file copy needs an open folder; at the private top level path is
                            // null and that source gets only a toast.
                            if (path != null) {
                                taskList.add(HC_Action.getInstance().fileCopy(
                                        src.get(i),
                                        FileTools.getPublicPath(path)
                                                + File.separator
                                                + src.get(i).substring(
                                                        src.get(i)
                                                                .lastIndexOf(
                                                                        File.separator)
                                                                + 1), callBack));
                            } else {
                                dialog.dismiss();
                                Toast.makeText(
                                        FileManageActivity.this,
                                        getResources().getString(
                                                R.string.file_list_pathisnull),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            // Tapping the guide overlay hides it; the listing handler shows it once.
            case R.id.guide_file_private:
                mGuideLayout.setVisibility(View.GONE);
                break;
            case R.id.setting_button:
            	// Settings opens with the "showshare" extra.
            	Intent guideIntent = new Intent(this, SettingFragmentActivity.class);
            	guideIntent.putExtra("showshare", "showshare");
            	startActivity(guideIntent);
            	break;
        }
    }

    /**
     * Runs on the main thread, as the Handler is created with the activity, after the download
     * worker has filled downloadFileLIst. Each task goes to HomeCloudData.taskService, the list is
     * emptied for the next download, and the dialog and selection mode close; the message content
     * is not read.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            for (TaskFileData data : downloadFileLIst) {
                HomeCloudData.taskService.addDownLoad(data);
            }
            downloadFileLIst.clear();

            closeDialog();
            Toast.makeText(
                    FileManageActivity.this,
                    getResources()
                            .getString(R.string.task_add_download),
                    Toast.LENGTH_SHORT).show();
            closeMuti();
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the new-folder screen, 2 the move or copy screen, 3 rename and 1001 the
        // image editor. For 1, 2 and 3 any result other than RESULT_OK returns at once, skipping
        // showSetting and the super call.
        switch (requestCode) {
            case 1:
                hideSettingButton();
                if (resultCode == RESULT_OK) {
                    if (dialog != null && !dialog.isShowing()
                            && resultCode == 1) {
                        dialog.show();
                    }
                    // When FileTools.getPublicPath gives null the public top list is reloaded;
                    // otherwise path moves into the folder named by the "newFolder" extra and that
                    // folder is listed. An empty name leaves path and the list as they were.
                    if (FileTools.getPublicPath(path) == null) {
                        task = HC_Action.getInstance().publicDirListGet(this);
                    } else {
                        String newFolder = data.getStringExtra("newFolder");
                        if (!"".equals(newFolder)) {
                            path += File.separator + newFolder;
                            task = HC_Action
                                    .getInstance()
                                    .fileListGet(
                                            FileTools.getPublicPath(path),
                                            this);
                        }
                    }
                } else {
                    return;
                }
                break;
            case 2:
            case 3:
                // After a move, copy or rename, selection mode is left and the open folder is
                // listed again, or the public top list when path is "|".
                if (resultCode == RESULT_OK) {
                    if (isMutiFile) {
                        for (FileListAdatperData f : fileListData) {
                            f.setSelected(false);
                        }
                        isMutiFile = false;
                        mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                        mRightButton.setText(null);
                        mutiFileList();
                        adapter.setMutiFile(isMutiFile);
                    }
                    if (dialog != null && !dialog.isShowing()
                            && resultCode == 1) {
                        dialog.show();
                    }
                    if (SEP.equals(path)) {
                        task = HC_Action.getInstance().publicDirListGet(this);
                    } else {
                        task = HC_Action.getInstance().fileListGet(
                                FileTools.getPublicPath(path), this);
                    }
                } else {
                    return;
                }
                break;
        }
        // Runs for every request code; only 1001 acts.
        switch (requestCode) {
            case 1001:
                // Acts only with a lock held and an image type. A returned Uri means the editor
                // saved elsewhere, and PutAsyncTask uploads that file; without one the lock is
                // released and nothing is uploaded.
                if (mToken != null) {
                    if (mData.getMimetype().contains("image")) {
                        if (data != null && data.getData() != null) {
                            mImageOthterSaveUri = data.getData();
                            new PutAsyncTask().execute();
                        } else {
                            new UnlockAsyncTask(mToken, mWebDAVUrl, mSardine).execute();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Search and settings visibility are recomputed after any of these screens returns.
        showSetting();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismisses the activity's dialog, unless the activity is finishing, and the adapter's own
     * dialog; both can be up during one request.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing() && this != null && !FileManageActivity.this.isFinishing()) {
            dialog.dismiss();
        }
        if (adapter.getDialog() != null && adapter.getDialog().isShowing()) {
            adapter.getDialog().dismiss();
        }
    }

    /**
     * The dialog is dismissed before the window goes away, and the receiver registered in onCreate
     * is unregistered; the adapter's image loading is stopped through destoryLoadImage.
     */
    @Override
    protected void onDestroy() {
    	NLog.e("rroe", "onDestroy");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        unRegisterBroadCast();
        if (adapter != null) {
            adapter.destoryLoadImage();
        }
        super.onDestroy();
    }

    /**
     * Recomputes the title and the six action buttons from the entries currently selected whenever
     * a BORAD_CAST_FILELIST_ACTION broadcast arrives. It counts only selected entries, unlike the
     * select-all branch of onClick, and runs on the main thread so it can touch the views
     * directly.
     */
    class SelectedAllReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BORAD_CAST_FILELIST_ACTION.equals(intent.getAction())) {
                isSelectAll = intent.getBooleanExtra(IS_SELECTED_ALL, false);
                if (isSelectAll) {
                    mRightButton.setText(context.getResources().getString(
                            R.string.file_list_cancelall));
                } else {
                    mRightButton.setText(context.getResources().getString(
                            R.string.file_list_selectall));
                }

                // The same flags as in onClick, gathered over selected entries only;
                // hasShareFolder is also recomputed from scratch.
                int num = 0;
                boolean hasFolder = false;
                boolean hasFile = false;
                boolean hasDef = false;
                boolean allShare = true;
                boolean hasSync = false;
                hasShareFolder = false;
                for (FileListAdatperData f : fileListData) {

                    if (f.isSelected()) {

                        if (f.isFolder()) {
                            if("2".equals(f.getMask())){
                                hasShareFolder = true;
                            }
                        } else {
                            hasFile = true;
                        }

                        if (f.isFolder()
                                && !"0".equals(f
                                        .getMask())
                                && !"2".equals(f
                                        .getMask())
                                && !"9".equals(f
                                        .getMask())) {
                            hasDef = true;
                        }
                        
                        if ("1".equals(f.getMask())) {
                            hasSync = true;
                        }

                        if (!"2".equals(f.getMask())) {
                            allShare = false;
                        }
                        num++;
                    }
                }
                // Nothing selected: the title asks for a selection and all six actions are
                // disabled.
                if (num == 0) {
                	setTitleAndSetting(context.getResources().getString(
                            R.string.file_list_pleaseSelect));
                    mutiCopy.setClickable(false);
                    mutiDelete.setClickable(false);
                    mutiDownload.setClickable(false);
                    mutiMove.setClickable(false);
                    mutiReanme.setClickable(false);
                    mutiShare.setClickable(false);

                    mutiCopy.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiDelete.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiDownload.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiMove.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiReanme.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiShare.setTextColor(getResources().getColor(
                            R.color.video_list));
                } else {
                    // The title shows the selected count, or the fixed text once 99 or more
                    // entries are selected.
                    if (num >= TOO_MORE_SELECTED) {
                    	setTitleAndSetting(context.getResources().getString(
                                R.string.file_list_too_more_selected));
                    } else {
                    	setTitleAndSetting(context.getResources().getString(
                                R.string.file_list_hasSelect)
                                + "(" + num + ")");
                    }
                    mutiCopy.setClickable(true);
                    mutiDelete.setClickable(true);
                    mutiDownload.setClickable(true);
                    mutiMove.setClickable(true);
                    mutiCopy.setTextColor(getResources().getColor(
                            R.color.common_button_text_color));
                    mutiDelete.setTextColor(getResources().getColor(
                            R.color.common_button_text_color));
                    mutiMove.setTextColor(getResources().getColor(
                            R.color.common_button_text_color));
                    mutiDownload.setTextColor(getResources().getColor(
                            R.color.common_button_text_color));
                    // Rename needs exactly one selected entry that is not a hasDef folder.
                    if (num == 1 && !hasDef) {
                        mutiReanme.setClickable(true);
                        mutiReanme.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                    } else {
                        mutiReanme.setClickable(false);
                        mutiReanme.setTextColor(getResources().getColor(
                                R.color.video_list));
                    }
                    if (hasFolder) {
                        mutiDownload.setClickable(false);
                        mutiDownload.setTextColor(getResources().getColor(
                                R.color.video_list));
                    } else {
                        mutiDownload.setClickable(true);
                        mutiDownload.setTextColor(getResources().getColor(
                                R.color.common_button_text_color));
                    }
                    // Share follows the same rules as the select-all branch: plain files block it,
                    // mode 1 allows cancel-share only in the user's share folder, and mode 2
                    // weighs hasSync and allShare.
                    if (hasFile) {
                        mutiShare.setClickable(false);
                        mutiShare.setTextColor(getResources().getColor(
                                R.color.video_list));
                    } else {
                        String shareFolder = "Public/share/" + HomeCloudData.getUserName();
                        String filePath;
                        if (FileTools.getPublicPath(path) == null) {
                            filePath = SEP;
                        } else {
                            filePath = FileTools.getPublicPath(path);
                        }
                        if (getIntent().getFlags() == 1) {
                            if (filePath.length() == shareFolder.length()
                                    && filePath.substring(0, shareFolder.length()).equals(shareFolder)) {
                                mutiShare.setText(getResources().getString(
                                        R.string.file_list_cancel_share));
                                mutiShare.setClickable(true);
                                mutiShare.setTextColor(getResources().getColor(
                                        R.color.common_button_text_color));
                            } else {
                                mutiShare.setText(getResources().getString(
                                        R.string.file_list_menu_share));
                                mutiShare.setClickable(false);
                                mutiShare.setTextColor(getResources().getColor(
                                        R.color.video_list));
                            }
                        } else if (getIntent().getFlags() == 2) {
                            if (hasSync) {
                                mutiShare.setText(getResources().getString(
                                        R.string.file_list_menu_share));
                                mutiShare.setClickable(false);
                                mutiShare.setTextColor(getResources().getColor(
                                        R.color.video_list));
                            } else if (allShare) {
                                mutiShare.setText(getResources().getString(
                                        R.string.file_list_cancel_share));
                                mutiShare.setClickable(true);
                                mutiShare.setTextColor(getResources().getColor(
                                        R.color.common_button_text_color));
                            } else {
                            	mutiShare.setText(getResources().getString(
                                        R.string.file_list_menu_share));
                                mutiShare.setClickable(true);
                                mutiShare.setTextColor(getResources().getColor(
                                        R.color.common_button_text_color));
                            }
                        }
                    }
                }
                // Applied after both branches, so a hasDef folder keeps rename, move and delete
                // disabled whatever else is selected.
                if (hasDef) {
                    mutiReanme.setClickable(false);
                    mutiReanme.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiMove.setClickable(false);
                    mutiMove.setTextColor(getResources().getColor(
                            R.color.video_list));
                    mutiDelete.setClickable(false);
                    mutiDelete.setTextColor(getResources().getColor(
                            R.color.video_list));
                }

            }
        }

    }

    /**
     * Nothing happens when a request starts; the callers show the progress dialog themselves.
     */
    @Override
    public void onPreExecute(int api) {

    }

    /**
     * Receives replies of requests started with this activity as listener. A null result counts as
     * a timeout; otherwise api picks the handler, and result is either a status string such as
     * "0000" or "9999" or a JSON array for listings. The method is synchronized, so two replies
     * never run their handlers at the same time.
     */
    @Override
    public synchronized void onComplete(int api, int responseCode, String result) {

        // On a timeout, listing and action apis empty the grid so the entries of another folder do
        // not stay under the new title.
        if (result == null) {
            Toast.makeText(FileManageActivity.this,
                    R.string.file_list_timeout, Toast.LENGTH_SHORT).show();
            closeDialog();
            switch (api) {
                case 18:
                case 20:
                case 25:
                case 29:
                case 30:
                case 43:
                case 44:
                    fileListData.clear();
                    adapter.notifyDataSetChanged();
                    setTitleAndSetting(FileTools.getTitle(
                            FileManageActivity.this, path));
                    if (adapter.getCount() == 0) {
                        mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                        mRightButton.setText(null);
                        noFileView.setVisibility(View.VISIBLE);
                    } else {
                        noFileView.setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            switch (api) {
                // Listing reply. "9998" and "9999" mean the folder cannot be shown, with the
                // directory_not_exist or access_deny message; path was already moved into it on
                // the tap, so its last segment is removed again.
                case 18:
                	Log.e("jdoe", path);
                    itemClick = false;
                    if ("9998".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(
                                        R.string.directory_not_exist),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                        if (path.lastIndexOf(File.separator) != -1) {
                            if (File.separator.equals(path
                                    .charAt(path.length() - 1))) {
                                path = path.substring(0, path.length() - 1);
                            }
                            // Example: "|/Public/a" becomes "|/Public".
                            path = path.substring(0, path
                                    .lastIndexOf(File.separator));
                        }

                    } else if ("9999".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                        if (path.lastIndexOf(File.separator) != -1) {
                            if (File.separator.equals(path
                                    .charAt(path.length() - 1))) {
                                path = path.substring(0, path.length() - 1);
                            }
                            path = path.substring(0, path
                                    .lastIndexOf(File.separator));
                        }
                    } else {
                        // Every array item needs name, mtime, mask, size, thumburl, mintype and
                        // type; type "dir" marks a folder. Each entry path is the current path
                        // plus "/" plus its name. The list is cleared before parsing, so a
                        // JSONException keeps only the entries parsed before it, unsorted.
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            fileListData.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                FileListAdatperData data = new FileListAdatperData();
                                JSONObject object = jsonArray.getJSONObject(i);
                                String name = object
                                        .getString("name");
                                String mTime = object
                                        .getString("mtime");
                                String mask = object
                                        .getString("mask");
                                String size = object
                                        .getString("size");
                                String thumUrl = object
                                        .getString("thumburl");
                                String mintype = object
                                        .getString("mintype");
                                String type = object
                                        .getString("type");
                                data.setFileName(name);
                                data.setFolder("dir"
                                        .equals(type));
                                data.setMask(mask);
                                data.setmTime(mTime);
                                data.setFileSize(size);
                                data.setFileTime(mTime);
                                data.setThumburl(thumUrl);
                                data.setMimetype(mintype);
                                data.setPath(path + File.separator + name);
                                fileListData.add(data);

                            }
                            FileTools.sortList(this, fileListData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            Log.e("jdoe", "path: " + FileTools.getPublicPath(path));
                        }
                        setTitleAndSetting(FileTools
                                .getTitle(FileManageActivity.this,
                                        path));
                        adapter.notifyDataSetChanged();
                        closeDialog();
                    }
                    // An empty folder shows the empty image and puts the new-file icon back on the
                    // right button, since select-all has nothing to act on.
                    if (adapter.getCount() == 0) {
                        mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                        mRightButton.setText(null);
                        noFileView.setVisibility(View.VISIBLE);
                    } else {
                        noFileView.setVisibility(View.GONE);
                        // The private-folder guide appears once: the preference is set to false
                        // and saved as soon as it is shown.
                        if (getIntent().getFlags() == 2
                                && HomeCloudPreferences.isGuideVisible("guide_file_private")) {
                            mGuideLayout.setVisibility(View.VISIBLE);
                            mGuideLayout.setOnClickListener(this);
                            HomeCloudPreferences.setGuideVisible(
                                    "guide_file_private", false);
                            HomeCloudPreferences.save();
                        }
                    }
                    mRightButton.setVisibility(View.VISIBLE);
                    // The picker modes show the start bar whenever a folder listing arrives; the
                    // api 44 list hides it.
                    if (getIntent().getFlags() == 3
                            || getIntent().getFlags() == 4
                            || getIntent().getFlags() == 5
                            || getIntent().getFlags() == 6
                            || getIntent().getFlags() == 20) {
                        startLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                // Only messages and dialog closing; the list is left unchanged.
                case 19:
                    if ("9996".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_share_data_not_exist),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9997".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_not_belong_user),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9998".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_nofile),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9999".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else {
                        closeDialog();
                    }
                    break;
                // Per-item replies. In modes 3 and 5 they are the deletes sent after each
                // successful copy, so every status goes to the move counters; in other modes each
                // status shows its own toast.
                case 20:
                case 73:
                    if ("9995".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.odm_error_cannot_delete_default_folder),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9996".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources()
                                            .getString(
                                                    R.string.folder_format_not_correct),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9997".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_not_file),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9998".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_nofile),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9999".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.odm_error_access_deny),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("0000".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveSucNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_deletesuc),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // A move batch ends when successes plus failures equal the copies started.
                    // Example: three copies, one fails with "9998" and the other two reply "0000"
                    // to their deletes: 1 + 2 = 3, so the folder is reloaded and movefail shown;
                    // with no failure the screen finishes with RESULT_OK.
                    if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_movefail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_movesuc, Toast.LENGTH_SHORT)
                                        .show();
                                finishForSuc();
                            }
                        }
                    } else {
                        // Outside the move modes each reply drops one taskList entry and the
                        // folder is reloaded once it is empty; with no batch running the reload
                        // happens at once.
                        if (taskList != null && taskList.size() > 0) {
                            taskList.remove(taskList.size() - 1);
                            if (taskList.size() == 0) {
                                // The public top level has its own list request; any other folder
                                // is listed by its public path.
                                if (SEP.equals(path)) {
                                    task = HC_Action.getInstance()
                                            .publicDirListGet(this);
                                } else {
                                    task = HC_Action.getInstance().fileListGet(
                                            FileTools.getPublicPath(path), this);
                                }
                            }
                        } else {
                            if (SEP.equals(path)) {
                                task = HC_Action.getInstance()
                                        .publicDirListGet(this);
                            } else {
                                task = HC_Action.getInstance().fileListGet(
                                        FileTools.getPublicPath(path), this);
                            }
                        }
                    }
                    break;
                // Same counting and reloading as above, with messages for share and default
                // folders and for a target that is not a folder.
                case 25:
                    if ("9995".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.odm_error_cannot_delete_share_folder),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9996".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.odm_error_cannot_delete_default_folder),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9997".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_not_dir),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9998".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_nofile),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("9999".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.odm_error_access_deny),
                                    Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    } else if ("0000".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveSucNum++;
                        } else {
                            Toast.makeText(
                                    FileManageActivity.this,
                                    getResources().getString(
                                            R.string.file_list_deletesuc),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_movefail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_movesuc, Toast.LENGTH_SHORT)
                                        .show();
                                finishForSuc();
                            }
                        }
                    } else {
                        if (taskList != null && taskList.size() > 0) {
                            taskList.remove(taskList.size() - 1);
                            if (taskList.size() == 0) {
                                if (SEP.equals(path)) {
                                    task = HC_Action.getInstance()
                                            .publicDirListGet(this);
                                } else {
                                    task = HC_Action.getInstance().fileListGet(
                                            FileTools.getPublicPath(path), this);
                                }
                            }
                        } else {
                            if (SEP.equals(path)) {
                                task = HC_Action.getInstance()
                                        .publicDirListGet(this);
                            } else {
                                task = HC_Action.getInstance().fileListGet(
                                        FileTools.getPublicPath(path), this);
                            }
                        }
                    }
                    break;
                // Reply naming a folder to open: the first item's foldername loses its last
                // character, so "X/" gives "X", becomes path, and is then listed. A parse failure
                // only closes the dialog.
                case 29:
                    if ("9999".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            JSONObject object = jsonArray.getJSONObject(0);
                            path = object.getString("foldername");
                            if (path != null) {
                                path = path.substring(0, path.length() - 1);
                            }
                            setTitleAndSetting(FileTools.getTitle(
                                    FileManageActivity.this, path));
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                        } catch (JSONException e) {
                            closeDialog();
                        }
                    }
                    if (adapter.getCount() == 0) {
                        noFileView.setVisibility(View.VISIBLE);
                    } else {
                        noFileView.setVisibility(View.GONE);
                    }
                    mRightButton.setVisibility(View.VISIBLE);
                    break;
                case 30:
                    // Every share reply lowers the count, whatever its status.
                    mShareCount--;
                    if ("0000".equals(result)) {
                        Toast.makeText(FileManageActivity.this, getResources().getString(R.string.file_list_sharesuc), Toast.LENGTH_SHORT).show();
                        // The last successful reply leaves selection mode and reloads the folder
                        // so the new masks show.
                        if (mShareCount == 0) {
                            for (FileListAdatperData f : fileListData) {
                                f.setSelected(false);
                            }
                            isMutiFile = false;
                            mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                            mRightButton.setText(null);
                            mutiFileList();
                            adapter.setMutiFile(isMutiFile);
                            if (SEP.equals(path)) {
                                task = HC_Action.getInstance().publicDirListGet(this);
                            } else {
                                task = HC_Action.getInstance().fileListGet(
                                        FileTools.getPublicPath(path), this);
                            }
                        }
                    } else if ("9996".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.file_list_same_folder_name_exist),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9997".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.odm_error_action_format_not_correct),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9998".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.file_list_nofile),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9999".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    }
                    break;
                case 43:
                    if ("9997".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_share_morebig),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9998".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_nofile),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9999".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else {
                        closeDialog();
                    }
                    break;
                case 71:
                    // The head of mSelectList is the folder this reply is for and is removed
                    // before the status is checked, so an error leaves the rest queued but unsent.
                    mSelectList.remove(0);
                    if ("0000".equals(result)) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_sharecanclesuc),
                                Toast.LENGTH_SHORT).show();
                        if (mSelectList.size() > 0) {
                            task = HC_Action.getInstance().publicDirSetCancel(
                                    FileTools.getPublicPath(
                                            mSelectList.get(0)).substring(
                                            FileTools.getPublicPath(
                                                    mSelectList.get(0))
                                                    .lastIndexOf(File.separator) + 1),
                                    "0",
                                    FileManageActivity.this);
                        } else {
                            for (FileListAdatperData f : fileListData) {
                                f.setSelected(false);
                            }
                            isMutiFile = false;
                            mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
                            mRightButton.setText(null);
                            mutiFileList();
                            adapter.setMutiFile(isMutiFile);
                            if (SEP.equals(path)) {
                                task = HC_Action.getInstance()
                                        .publicDirListGet(this);
                            } else {
                                task = HC_Action.getInstance().fileListGet(
                                        FileTools.getPublicPath(path), this);
                            }
                        }
                    } else if ("9997"
                            .equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources()
                                        .getString(
                                                R.string.odm_error_action_format_not_correct),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9998".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.file_list_nofile),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else if ("9999".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    }
                    break;
                // Folder-only list: each item is a folder described by foldername, mtime, mask and
                // permissions, without size or MIME type. Entry paths are built from path as in
                // api 18.
                case 44:
                    itemClick = false;
                    if ("9999".equals(result)) {
                        Toast.makeText(
                                FileManageActivity.this,
                                getResources().getString(
                                        R.string.odm_error_access_deny),
                                Toast.LENGTH_SHORT).show();
                        closeDialog();
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            fileListData.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                FileListAdatperData data = new FileListAdatperData();
                                JSONObject object = jsonArray.getJSONObject(i);
                                String name = object
                                        .getString("foldername");
                                String mTime = object
                                        .getString("mtime");
                                String mask = object
                                        .getString("mask");
                                String permissions = object
                                        .getString("permissions");
                                data.setFileName(name);
                                data.setFolder(true);
                                data.setMask(mask);
                                data.setmTime(mTime);
                                data.setPermission(permissions);
                                data.setFileTime(mTime);
                                data.setPath(path + File.separator + name);
                                fileListData.add(data);
                            }
                            FileTools.sortList(this, fileListData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            Log.e("jdoe", "path: " + FileTools.getPublicPath(path));
                        }
                        setTitleAndSetting(FileTools.getTitle(
                                FileManageActivity.this, path));
                        adapter.notifyDataSetChanged();
                        closeDialog();
                        
                        // After this list the picker modes hide the start bar, so no target can be
                        // confirmed from it.
                        if (getIntent().getFlags() == 3
                                || getIntent().getFlags() == 4
                                || getIntent().getFlags() == 5
                                || getIntent().getFlags() == 6
                                || getIntent().getFlags() == 20) {
                            startLayout.setVisibility(View.GONE);
                        }
                    }
                    if (adapter.getCount() == 0) {
                        noFileView.setVisibility(View.VISIBLE);
                    } else {
                        noFileView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * For apis 18, 29 and 44, a cancel while path holds no separator, such as "|", finishes the
     * screen because nothing would be shown; a null path or a deeper folder keeps the current
     * list. For 20, 25 and 43 only the dialogs close.
     */
    @Override
    public void onCancelled(int api) {
        switch (api) {
            case 18:
            case 29:
            case 44:
                if (path != null && path.indexOf(File.separator) == -1) {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }

                break;
            case 20:
            case 25:
            case 43:
                if (adapter.getDialog() != null
                        && adapter.getDialog().isShowing()) {
                    adapter.getDialog().dismiss();
                }
                if (FileManageActivity.this.dialog != null
                        && FileManageActivity.this.dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }

    }

    /**
     * Listener for the batch copy and delete requests; only the four-argument onComplete does any
     * work. Replies 21 and 27 update the copy counters and 20 and 25 the delete counters, and each
     * batch is judged complete when its counters reach the expected total.
     */
    private class CallBackWithPath implements HC_Action.AsyCallBackWithPathListener {

        @Override
        public void onPreExecute(int api) {

        }

        @Override
        public void onComplete(int api, int responseCode, String result) {

        }

        @Override
        public void onCancelled(int api) {
            // A cancelled copy or delete only closes both dialogs; its counters are left as they
            // are.
            switch (api) {
            case 20:
            case 21:
            case 25:
            case 27:
                if (FileManageActivity.this.dialog != null && FileManageActivity.this.dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (adapter.getDialog() != null && adapter.getDialog().isShowing()) {
                    adapter.getDialog().dismiss();
                }
                break;
            }
        }

        /**
         * The path parameter is the item the reply is about and hides the field of the same name,
         * so the open folder is reached as FileManageActivity.this.path.
         */
        @Override
        public void onComplete(int api, int responseCode, String result, String path) {
            // A null result is a timeout and counts as a failure of its kind; a delete also drops
            // one taskList entry. If this reply completes its batch, the folder is reloaded and a
            // failure toast is shown.
            if (result == null) {
                if (api == 20
                        || api == 25) {
                    deleteFailNum++;
                    if (taskList != null && taskList.size() > 0) {
                        taskList.remove(taskList.size() - 1);
                    }

                } else if (api == 21
                        || api == 27) {
                    copyMoveFailNum++;
                }
                Toast.makeText(FileManageActivity.this,
                        R.string.file_list_timeout, Toast.LENGTH_SHORT).show();
                if (adapter.getDialog() != null
                        && adapter.getDialog().isShowing()) {
                    adapter.getDialog().dismiss();
                }
                if (FileManageActivity.this.dialog != null && FileManageActivity.this.dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The delete batch is complete once its counts reach allSelectNum; the copy batch
                // once its counts reach taskList.size().
                if ((api == 20 || api == 25) && deleteFailNum + deleteSucNum == allSelectNum) {
                    if (SEP.equals(FileManageActivity.this.path)) {
                        task = HC_Action.getInstance().publicDirListGet(FileManageActivity.this);
                    } else {
                        task = HC_Action.getInstance().fileListGet(
                                FileTools.getPublicPath(FileManageActivity.this.path),
                                FileManageActivity.this);
                    }
                    Toast.makeText(FileManageActivity.this,
                            getResources().getString(R.string.file_list_deletefail),
                            Toast.LENGTH_SHORT).show();
                } else if ((api == 21 || api == 27)
                        && copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                    task = HC_Action.getInstance().fileListGet(
                            FileTools.getPublicPath(FileManageActivity.this.path),
                            FileManageActivity.this);
                    if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_movefail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_copyfail),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                switch (api) {
                // Delete replies break out of the switch to the common handling below; copy
                // replies return from inside it.
                case 20:
                    break;
                case 25:
                    break;
                case 21:
                    // A failed file copy is counted and shows its own toast in every mode.
                    if ("9996".equals(result)) {
                        copyMoveFailNum++;
                        Toast.makeText(FileManageActivity.this,
                                R.string.file_list_fileexist,
                                Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (adapter.getDialog() != null
                                && adapter.getDialog().isShowing()) {
                            adapter.getDialog().dismiss();
                        }
                    } else if ("9997"
                            .equals(result)) {
                        copyMoveFailNum++;
                        Toast.makeText(FileManageActivity.this,
                                R.string.file_list_not_dir,
                                Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        } else if (adapter.getDialog() != null
                                && adapter.getDialog().isShowing()) {
                            adapter.getDialog().dismiss();
                        }
                    } else if ("9998"
                            .equals(result)) {
                        copyMoveFailNum++;
                        Toast.makeText(FileManageActivity.this,
                                R.string.file_list_nofile,
                                Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (adapter.getDialog() != null
                                && adapter.getDialog().isShowing()) {
                            adapter.getDialog().dismiss();
                        }
                    } else if ("9999".equals(result)) {
                        copyMoveFailNum++;
                        Toast.makeText(FileManageActivity.this,
                                R.string.odm_error_access_deny,
                                Toast.LENGTH_SHORT).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (adapter.getDialog() != null && adapter.getDialog().isShowing()) {
                            adapter.getDialog().dismiss();
                        }
                    } else if ("0000".equals(result)) {
                        // In the move modes the path this reply carries is then deleted with the
                        // activity as listener, so the move is counted in onComplete when that
                        // delete replies. In the copy modes the success is counted here.
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            task = HC_Action.getInstance().fileDelete(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                        } else {
                            copyMoveSucNum++;
                        }
                    } else {
                        // An unrecognised status is shown as it is and counted nowhere.
                        Toast.makeText(FileManageActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                    // Completion is checked after every reply, failures included.
                    if (getIntent().getFlags() != 3 && getIntent().getFlags() != 5) {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(FileManageActivity.this.path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_copyfail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_copysuc,
                                        Toast.LENGTH_SHORT).show();
                                finishForSuc();
                            }
                        }
                    } else {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(FileManageActivity.this.path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_movefail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_movesuc,
                                        Toast.LENGTH_SHORT).show();
                                finishForSuc();
                            }
                        }
                    }
                    return;
                // Folder copy reply, handled like the file copy above, except that in the move
                // modes failures are counted without a toast and success is followed by dirDelete
                // of the carried path.
                case 27:
                    if ("9996".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(FileManageActivity.this,
                                    R.string.file_list_fileexist,
                                    Toast.LENGTH_SHORT).show();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (adapter.getDialog() != null
                                    && adapter.getDialog().isShowing()) {
                                adapter.getDialog().dismiss();
                            }
                        }
                    } else if ("9997"
                            .equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(FileManageActivity.this,
                                    R.string.file_list_not_file,
                                    Toast.LENGTH_SHORT).show();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (adapter.getDialog() != null
                                    && adapter.getDialog().isShowing()) {
                                adapter.getDialog().dismiss();
                            }
                        }
                    } else if ("9998"
                            .equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(FileManageActivity.this,
                                    R.string.file_list_nofile,
                                    Toast.LENGTH_SHORT).show();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            } else if (adapter.getDialog() != null
                                    && adapter.getDialog().isShowing()) {
                                adapter.getDialog().dismiss();
                            }
                        }
                    } else if ("9999".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            copyMoveFailNum++;
                        } else {
                            Toast.makeText(FileManageActivity.this,
                                    R.string.odm_error_access_deny,
                                    Toast.LENGTH_SHORT).show();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (adapter.getDialog() != null
                                    && adapter.getDialog().isShowing()) {
                                adapter.getDialog().dismiss();
                            }
                        }
                    } else if ("0000".equals(result)) {
                        if (getIntent().getFlags() == 3 || getIntent().getFlags() == 5) {
                            task = HC_Action.getInstance().dirDelete(
                                    FileTools.getPublicPath(path),
                                    FileManageActivity.this);
                        } else {
                            copyMoveSucNum++;
                        }
                    } else {
                        Toast.makeText(FileManageActivity.this, result,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (getIntent().getFlags() != 3 && getIntent().getFlags() != 5) {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(FileManageActivity.this.path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_copyfail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_copysuc,
                                        Toast.LENGTH_SHORT).show();
                                finishForSuc();
                            }
                        }
                    } else {
                        if (copyMoveFailNum + copyMoveSucNum == taskList.size()) {
                            task = HC_Action.getInstance().fileListGet(
                                    FileTools.getPublicPath(FileManageActivity.this.path),
                                    FileManageActivity.this);
                            if (copyMoveFailNum > 0) {
                                Toast.makeText(FileManageActivity.this,
                                        getResources().getString(R.string.file_list_movefail),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FileManageActivity.this,
                                        R.string.file_list_movesuc,
                                        Toast.LENGTH_SHORT).show();
                                finishForSuc();
                            }
                        }
                    }
                    return;
                default:
                    return;
                }

                // common handling for file and directory deletes
                if ("9997".equals(result)) {
                    // Any status other than "0000" counts as a failure; each reply, success or
                    // not, drops one taskList entry, so their order does not matter.
                    deleteFailNum++;
                    closeDialog();
                    if (taskList != null && taskList.size() > 0) {
                        taskList.remove(taskList.size() - 1);
                    }
                } else if ("9998".equals(result)) {
                    deleteFailNum++;
                    if (taskList != null && taskList.size() > 0) {
                        taskList.remove(taskList.size() - 1);
                    }
                    closeDialog();
                } else if (!"0000".equals(result)) {
                    deleteFailNum++;
                    if (taskList != null && taskList.size() > 0) {
                        taskList.remove(taskList.size() - 1);
                    }
                    closeDialog();
                } else {
                    // A "0000" reply closes no dialog; the reload at the end of the batch replaces
                    // the list.
                    deleteSucNum++;
                    if (taskList != null && taskList.size() > 0) {
                        taskList.remove(taskList.size() - 1);
                    }
                }
                // The delete run is over once the success and failure counts reach allSelectNum,
                // the number counted when the delete was confirmed. Example: 4 selected with three
                // "0000" and one "9999" gives 3 + 1 = 4, a reload and the delete-failed toast.
                if (deleteFailNum + deleteSucNum == allSelectNum) {
                    if (SEP.equals(FileManageActivity.this.path)) {
                        task = HC_Action.getInstance().publicDirListGet(FileManageActivity.this);
                    } else {
                        task = HC_Action.getInstance().fileListGet(
                                FileTools.getPublicPath(FileManageActivity.this.path),
                                FileManageActivity.this);
                    }
                    if (deleteFailNum > 0) {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_deletefail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FileManageActivity.this,
                                getResources().getString(R.string.file_list_deletesuc),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
        }
    }

    /**
     * Hides search and settings, for selection mode and the picker modes; setTitleAndSetting
     * leaves them hidden in the picker modes.
     */
    private void showSelected() {
        mSearchButton.setVisibility(View.GONE);
        mSettingBtn.setVisibility(View.GONE);
    }
    
    private void hideSettingButton() {
        mSettingBtn.setVisibility(View.GONE);
    }
    
    private void showSettingButton() {
        mSettingBtn.setVisibility(View.VISIBLE);
    }
    
    /**
     * Search always shows. Settings shows only in mode 1 at the public top level "|" while the
     * title is the public_file_btn text, possibly followed by a newline.
     */
    private void showSetting() {
        mSearchButton.setVisibility(View.VISIBLE);
        
        if (mTitle != null) {
            boolean bPub = getString(R.string.public_file_btn).equals(mTitle.getText().toString());
            bPub = bPub || (getString(R.string.public_file_btn) + "\n").equals(mTitle.getText().toString());
            bPub = bPub && SEP.equals(path);
            
            if (getIntent().getFlags() == 1 && bPub) {
                mSettingBtn.setVisibility(View.VISIBLE);
            } else {
                mSettingBtn.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets the title and, outside the picker modes 3–6 and 20, recomputes search and settings
     * visibility through showSetting.
     */
    private void setTitleAndSetting(String title) {
        mTitle.setText(title);
        
        switch (getIntent().getFlags()) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 20:
            break;
        default:
            showSetting();
            break;
        }
    }
    
    /**
     * First step of opening a file that may be edited: checks that the WebDAV URL answers, takes a
     * lock and saves its token with the URL, then starts GetAsyncTask. Cancelling its dialog
     * cancels the task and releases any lock it already took.
     */
    private class LockAsyncTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected void onPreExecute() {
            mWebDAVDialog = CircleProgressDialog.show(FileManageActivity.this, 
                    getResources().getText(R.string.webdav_get_file), true, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    LockAsyncTask.this.cancel(true);
                    // mToken may still be null after an early cancel; UnlockAsyncTask does nothing
                    // without a token.
                    new UnlockAsyncTask(mToken, mWebDAVUrl, mSardine).execute();
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            
            // A failed test GET drops the client, so the next tap builds a new one with the
            // current credentials.
            if (!testLinkWebDAV(mWebDAVUrl)) {
                mSardine = null;
                return LINK_ERROR;
            }
            
            try {
                mToken = mSardine.lock(mWebDAVUrl);
                // The token and URL are saved so unlock() in initData can release the lock if it
                // is still held when the screen is next created.
                HomeCloudPreferences.setFileToken(mToken);
                HomeCloudPreferences.setFilePath(mWebDAVUrl);
                HomeCloudPreferences.save();
            } catch (IOException e) {
                mToken = null;
                e.printStackTrace();
            }
            
            // Returns null on both a granted and a refused lock; onPostExecute tells them apart by
            // mToken.
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            
            // Unreachable server: a token still held is released against the saved path, the
            // dialog closes and the failure is reported.
            if (LINK_ERROR.equals(result)) {
                if (mToken != null) {
                    new UnlockAsyncTask(mToken, HomeCloudPreferences.getFilePath(), null).execute();
                    mToken = null;
                }
                
                if (mWebDAVDialog != null) {
                    mWebDAVDialog.dismiss();
                    mWebDAVDialog = null;
                }
                
                new NotifyDialog(FileManageActivity.this, getResources().getText(R.string.webdav_file_open_fail),
                        getResources().getText(R.string.webdav_file_connect_fail)).showDialog();
                
            } else if (mToken == null) {
                // Lock refused: the user may still open the file without one, through
                // GetAsyncTask.
                if (mWebDAVDialog != null) {
                    mWebDAVDialog.dismiss();
                    mWebDAVDialog = null;
                }
                
                final ConfirmAlertDialog dialog = new ConfirmAlertDialog(FileManageActivity.this, 
                        getResources().getText(R.string.init_alert),
                        getResources().getText(R.string.data_manager_open_file_prompt),
                        getResources().getText(R.string.open), getResources().getText(R.string.cancel));
                
                dialog.showDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new GetAsyncTask().execute();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });   
            } else {
                // Lock held: the download continues, reusing the lock's progress dialog.
                new GetAsyncTask().execute();
            }
        }
    }
    
    /**
     * Downloads the file at mWebDAVUrl into the local WebDAV folder and opens it. Images go to an
     * editor through request 1001, text and office types to a viewer with mSaveFlag set for the
     * upload on return, and every other type to a viewer only.
     */
    private class GetAsyncTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Local copy written in doInBackground and opened in onPostExecute.
         */
        private File sGetFile;
        
        @Override
        protected void onPreExecute() {
            // PDF and CHM files, and any run without a visible lock dialog, get a new dialog whose
            // cancel only stops the download; otherwise the lock dialog is reused and its cancel
            // also releases the lock.
            if ("application/pdf".equals(mData.getMimetype())
                    || "application/x-chm".equals(mData.getMimetype())
                    || mWebDAVDialog == null
                    || !mWebDAVDialog.isShowing()) {
                mWebDAVDialog = CircleProgressDialog.show(FileManageActivity.this, 
                        getResources().getText(R.string.webdav_get_file), true, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GetAsyncTask.this.cancel(true);
                    }
                });
            } else if (mWebDAVDialog != null && mWebDAVDialog.isShowing()) {
                mWebDAVDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GetAsyncTask.this.cancel(true);
                        new UnlockAsyncTask(mToken, mWebDAVUrl, mSardine).execute();
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            ConsumingInputStream is = null;
            FileOutputStream fos = null;
            
            try {
                // The local file is resolved before the GET, so a name outside the folder fails
                // before anything is read.
                sGetFile = getLocalWebDAVFile(mData.getFileName());
                is = mSardine.get(mWebDAVUrl);
                File dir = new File(mWebDAVLocalDir);
                // mkdir creates only the last folder level, so its parent must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // An existing copy is deleted and recreated, so the new content is written into an
                // empty file.
                if (sGetFile.exists()) {
                    sGetFile.delete();
                    sGetFile.createNewFile();
                }
                fos = new FileOutputStream(sGetFile);
                byte []buffer = new byte[4096];
                int ret;
                // Copies in 4096-byte chunks. After cancel(true) the loop stops, and AsyncTask
                // calls onCancelled instead of onPostExecute, so the partial file is not opened.
                while ((ret = is.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    fos.write(buffer, 0, ret);
                }                
                result =  true;
            } catch (Exception e) {
                e.printStackTrace();
                
                // A failed download releases the lock at once, since no upload will follow.
                if (mToken != null) {
                    try {
                        mSardine.unlock(mWebDAVUrl, mToken);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    mToken = null;
                }
                result = false;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (mWebDAVDialog != null && mWebDAVDialog.isShowing()) {
                mWebDAVDialog.dismiss();
                mWebDAVDialog = null;
            }
            
            // A failed download reports the failure and opens nothing.
            if (!result) {
                new NotifyDialog(FileManageActivity.this, getResources().getText(R.string.webdav_file_open_fail),
                        getResources().getText(R.string.webdav_file_connect_fail)).showDialog();
            } else {
                Intent it = new Intent();
                // Images are offered for editing first; without an editor they are viewed, and
                // with neither the lock is released.
                if (mData.getMimetype().contains("image")) {
                    it.setAction(Intent.ACTION_EDIT);
                } else {
                    it.setAction(Intent.ACTION_VIEW);
                }
                Uri uri = Uri.fromFile(sGetFile);
                it.addCategory(Intent.CATEGORY_DEFAULT);
                it.setDataAndType(uri, mData.getMimetype());
                if (mData.getMimetype().contains("image")) {
                    try {
                        startActivityForResult(it, 1001);
                    } catch (ActivityNotFoundException e) {
                        it.setAction(Intent.ACTION_VIEW);
                        try {
                            startActivityForResult(it, 1001);
                        } catch (ActivityNotFoundException e1) {
                            new UnlockAsyncTask(mToken, mWebDAVUrl, mSardine).execute();
                            Toast.makeText(getApplicationContext(), 
                                    R.string.no_app_open_file, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (mData.getMimetype().contains("text/plain")
                        || "application/msword".equals(mData.getMimetype())
                        || "application/vnd.ms-excel".equals(mData.getMimetype())
                        || "application/vnd.ms-powerpoint".equals(mData.getMimetype())) {
                    try {
                        // The modification time is taken before the viewer starts so PutAsyncTask
                        // can tell whether the file was saved.
                        mFileTime = sGetFile.lastModified();
                        mSaveFlag = true;
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        new UnlockAsyncTask(mToken, mWebDAVUrl, mSardine).execute();
                        Toast.makeText(getApplicationContext(), 
                                R.string.no_app_open_file, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // These types were never locked, so nothing is released or uploaded
                    // afterwards.
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_open_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    /**
     * Completes an edit: releases the lock and clears the saved token, uploads the local copy or
     * the editor's saved image when there is one to send, and deletes the local copy. onResume
     * starts it for text and office files and onActivityResult for images.
     */
    private class PutAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * The local copy from GetAsyncTask, or null when its name fails getLocalWebDAVFile.
         */
        private File modifyFile;
        private File getFile;
        
        @Override
        protected void onPreExecute() {
            
            try {
                modifyFile = getLocalWebDAVFile(mData.getFileName());
            } catch (IOException e) {
                e.printStackTrace();
                modifyFile = null;
                return;
            }
            // The upload dialog appears only when an upload will follow: an image with a returned
            // Uri, or a file whose modification time differs from mFileTime.
            if ((mData.getMimetype().contains("image") && mImageOthterSaveUri != null)
                    || modifyFile.lastModified() != mFileTime) {
                mWebDAVDialog = CircleProgressDialog.show(FileManageActivity.this, 
                        getResources().getText(R.string.webdav_upload_file));
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            
            // The lock is released before the upload; if that fails nothing is uploaded and the
            // error is reported.
            if (mToken != null) {
                try {
                    mSardine.unlock(mWebDAVUrl, mToken);
                    mToken = null;
                    HomeCloudPreferences.setFileToken(null);
                    HomeCloudPreferences.setFilePath("");
                    HomeCloudPreferences.save();
                } catch (IOException e) {
                    e.printStackTrace();
                    return UPLOAD_ERROR;
                }
            }

            // A local-file failure from onPreExecute ends here, after the lock has been released.
            if (modifyFile == null) {
                return UPLOAD_ERROR;
            }

            // Images always take this branch. An image with no returned Uri only has its local
            // copy deleted. For an image with a Uri, the local copy is deleted first and the file
            // at the Uri's path is uploaded in its place. Other files reach here only when
            // their modification time changed.
            if (mData.getMimetype().contains("image")
                    || modifyFile.lastModified() != mFileTime) {
                InputStream input = null;
                try {
                    if (mData.getMimetype().contains("image")) {
                        if (mImageOthterSaveUri != null) {
                            getFile = new File(mImageOthterSaveUri.getPath());
                            modifyFile.delete();
                        } else {
                            getFile = modifyFile;
                            getFile.delete();
                            return result;
                        }
                        
                    } else {
                        getFile = modifyFile;
                    }
                    
                    input = new FileInputStream(getFile);
                    // PUT sends the content to the same URL that was locked and downloaded; the
                    // file is deleted only after the PUT returns.
                    mSardine.put(mWebDAVUrl, input);
                    getFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    return UPLOAD_ERROR;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (modifyFile.lastModified() == mFileTime) {
                // An unchanged file is only deleted locally.
                modifyFile.delete();
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // State is reset whatever the outcome, so the next onResume does not start another
            // upload.
            mImageOthterSaveUri = null;
            mSaveFlag = false;
            if (mWebDAVDialog != null) {
                mWebDAVDialog.dismiss();
                mWebDAVDialog = null;
            }
            if (UPLOAD_ERROR.equals(result)) {
                Toast.makeText(getApplicationContext(), 
                        R.string.webdav_file_upload_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Releases a WebDAV lock in the background and, on success, clears the saved token and path.
     * It is static, so it holds no activity reference and can run from initData for a lock left by
     * an earlier session. A null sardine gets a new client with the stored credentials. Without a
     * token it does nothing; errors are printed and leave the saved token, so a later unlock() can
     * try again.
     */
    public static class UnlockAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String token;
        private Sardine sardine;
        private String path;
        
        public UnlockAsyncTask(String token, String path, Sardine sardine) {
            this.token = token;
            this.path = path;
            this.sardine = sardine;
            if (sardine == null) {
                this.sardine = SardineFactory.begin(HomeCloudData.getUserName(), HomeCloudData.getPassword());
            }
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
        	NLog.e("rroe", "UnlockAsyncTask");
            if (this.token != null) {
                try {
                    if (this.sardine == null) {
                        this.sardine = SardineFactory.begin(HomeCloudData.getUserName(), HomeCloudData.getPassword());
                    }
                    this.sardine.unlock(this.path, this.token);
                    this.token = null;
                    HomeCloudPreferences.setFileToken(null);
                    HomeCloudPreferences.setFilePath("");
                    HomeCloudPreferences.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    
    /**
     * Reachability test: opens a GET on mWebDAVUrl and closes the stream at once. It returns false
     * on any exception or a null stream, true otherwise.
     */
    public boolean testLinkWebDAV(final String path) {
        ConsumingInputStream is = null;
        try {
            is = mSardine.get(mWebDAVUrl);
            if (is == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }
}
