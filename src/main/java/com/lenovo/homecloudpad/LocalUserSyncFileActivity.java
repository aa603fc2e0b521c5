/*
 * Shows a grid browser over a per-device, per-user folder under the sync root on external storage,
 * letting the user open readable subfolders and climb back up to that folder. onCreate runs
 * initData first, which registers a broadcast receiver, resolves the root, creates it if missing
 * and loads the first listing, then initView, which binds the buttons, disk-space labels and item
 * clicks. Item clicks, back navigation, the refresh button and the "localfile_list_updata"
 * broadcast each reload a listing with getFileList and install a new adapter. parentFile holds the
 * current folder and rootPath the level at which back closes the page; the receiver registered in
 * initData is unregistered in onDestroy.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalUserSyncFileActivity extends ScreenManager implements View.OnClickListener {

    private GridView fileListView;
    private List<FileListAdatperData> fileListData;
    private FileListAdapter fileAdapter;
    /**
     * Current folder being listed; item clicks move it down one level and back moves it up one
     * level, but back never moves it above rootPath.
     */
    private File parentFile;
    /**
     * Fixed once in initData; compared case-insensitively with parentFile's path to decide whether
     * back climbs or closes the page.
     */
    private String rootPath;
    private TextView mDiskSpaceInfo;
    private TextView mAvailableSpaceInfo;
    private UpdataListBroadCast updataListReceiver;//注册receiver

    private ImageButton mLeftButton;
    private ImageButton mRightBtn;

    private Animation animation;
    /**
     * Ends with a separator so the device name can be appended directly when the root path is
     * built.
     */
    private String syncFolder=Constant.SYNC_FOLDER_ROOT+File.separator;
    private final int NAME_ASC = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_user_sync_file_list_layout);

        // Must run before initView, because the adapter built there shows the fileListData that
        // initData loads.
        initData();
        initView();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        mLeftButton = (ImageButton) findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(this);
        mRightBtn = (ImageButton) findViewById(R.id.right_button);
        mDiskSpaceInfo = (TextView) findViewById(R.id.disk_info);
        mAvailableSpaceInfo = (TextView) findViewById(R.id.disk_available_info);
        // Needs the two TextViews looked up just above.
        getDiskInfo();
        animation = AnimationUtils.loadAnimation(this, R.anim.task_backup);
        // Three repeats means the refresh icon spins four times in all, restarting from the start
        // each time.
        animation.setRepeatCount(3);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        mRightBtn.setImageDrawable(getResources().getDrawable(R.drawable.photo_backup_selector));//刷新
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                refreshUI();
            }
        });
        // Also assigns fileListView, so it has to come before the item listener is attached below.
        setFileAdapter();
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes fileListData, the same list handed to the current adapter, so
                // the clicked cell and the entry match.
                File clickFile = fileListData.get(position).getFile();
                System.out.println(clickFile.list());
                // Only readable directories open; a click on a plain file or an unreadable folder
                // does nothing.
                if (clickFile.isDirectory()) {
                    if (clickFile.canRead()) {
                        parentFile = clickFile;
                        fileListData = getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
                        setFileAdapter();
                    }
                }
            }
        });
    }


    /**
     * 初始化数据
     */
    private void initData() {
        //增加更新本地文件列表的广播
        IntentFilter filter = new IntentFilter("localfile_list_updata");
        updataListReceiver = new UpdataListBroadCast();
        // Paired with unregisterReceiver in onDestroy; while registered, the broadcast reloads
        // whatever folder is current.
        registerReceiver(updataListReceiver, filter);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Root is built as sync root, then device name, then user name, for example <sync
            // root>/<device>/<user>.
            parentFile = new File(syncFolder+((BeaconApplication)getApplication()).getHccDevice().getName()+File.separator+HomeCloudData.getUserName());
            Log.i("llx",syncFolder+((BeaconApplication)getApplication()).getHccDevice().getName()+File.separator+HomeCloudData.getUserName());
            rootPath = parentFile.getPath();
            File file=new File(parentFile.getPath());
            if (!file.exists()) {
                // mkdir creates only the last level and its result is ignored; if the folder still
                // does not exist, listFiles returns null and the grid starts empty.
                file.mkdir();
            }
            fileListData=getFileList(this, parentFile, NAME_ASC, 0);
        } else {
            // Without mounted storage the page closes with the slide-out transition and parentFile
            // is left unset.
            Toast.makeText(this, getResources().getString(R.string.task_local_sdcard_error), Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                back();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the current folder with a new adapter whether or not it is the root, then refreshes
     * the disk labels.
     */
    private void refreshUI() {
        if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {
            fileListData=getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
            fileListView = (GridView) findViewById(R.id.local_file_list);
            fileAdapter = new FileListAdapter(this, fileListData, false, true,false);
            fileListView.setAdapter(fileAdapter);
            fileAdapter.notifyDataSetChanged();
        } else {
            fileListData=getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
            fileListView = (GridView) findViewById(R.id.local_file_list);
            fileAdapter = new FileListAdapter(this, fileListData, false, true,false);
            fileListView.setAdapter(fileAdapter);
            fileAdapter.notifyDataSetChanged();
        }
        getDiskInfo();
    }
    /**
     * 获取手机或者SD 磁盘的大小与可用大小
     */
    public void getDiskInfo() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A free size of zero or less is shown as a formatted 0 instead of the raw value.
            if (FileTools.getAvailaleSize()>0) {
                mDiskSpaceInfo.setText(getResources().getString(R.string.disk_info, FileTools.getAllSize()));
                mAvailableSpaceInfo.setText(FileTools.sizeFormat(FileTools.getAvailaleSize()));
            } else {
                mDiskSpaceInfo.setText(getResources().getString(R.string.disk_info, FileTools.getAllSize()));
                mAvailableSpaceInfo.setText(FileTools.sizeFormat(0L));
            }
        } else {
            // Storage unmounted while the page is open is handled like in initData: a toast, then
            // the page closes.
            Toast.makeText(this, getResources().getString(R.string.task_local_sdcard_error), Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    /**
     * 返回上一级目录，已在根目录时关闭页面
     */
    public void back() {
        // An open drawer, inherited from ScreenManager as mSlidingDrawer, is closed first and the
        // folder stays as it is.
        if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
            mSlidingDrawer.close();
        } else {

            // Example: from <root>/A/B, back goes to <root>/A, then to <root>, and the next back
            // closes the page.
            if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {
                parentFile = parentFile.getParentFile();
                fileListData = getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
                setFileAdapter();
            } else {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Same steps as back(), but returns true in every branch so the system does not also
            // close the activity.
            case KeyEvent.KEYCODE_BACK:
                if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
                    mSlidingDrawer.close();
                    return true;
                }
                if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {
                    parentFile = parentFile.getParentFile();
                    fileListData = getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
                    setFileAdapter();
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
                return true;
            default:
                break;
        }
        // Returns false for every other key, so the event is reported as not consumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initData.
        unregisterReceiver(updataListReceiver);
        super.onDestroy();
    }

    /**
     * 获取某路径下的文件列表（不含隐藏文件），并排序
     */
    private List<FileListAdatperData> getFileList(Context context, File path, int sortType, int filterType) {

        // listFiles gives null when the path is not a readable directory; the caller then gets an
        // empty list.
        File[] files = path.listFiles();

        List<FileListAdatperData> fileList = new ArrayList<FileListAdatperData>();
        if (files != null) {
            for (File f : files) {
                FileListAdatperData data = new FileListAdatperData();
                data.setFileName(f.getName());
                data.setFileSize(FileTools.sizeFormat(f.length()));
                data.setFolder(f.isDirectory());
                data.setFileTime(FileTools.getLocalTime(f.lastModified()));
                data.setmTime(FileTools.getLocalTime(f.lastModified()));
                data.setLogoDrawable(FileTools.getLogoDrawable(this, f));
                data.setFile(f);
                data.setMask("0");
                // Entries whose names start with a dot are built but dropped here, so hidden files
                // never reach the grid.
                if (!data.getFileName().startsWith(".")) {
                    fileList.add(data);
                }
            }
            // Sorting is done only by FileTools.sortList, and only on the filtered list.
            FileTools.sortList(this, fileList);
            return fileList;
        } else {
            return fileList;
        }
    }


    private void setFileAdapter() {
        // A fresh adapter is built on each call instead of updating the old one, so the grid
        // redraws from the start of the new list.
        fileListView = (GridView) findViewById(R.id.local_file_list);
        fileAdapter = new FileListAdapter(this, fileListData, false, true,false);
        fileListView.setAdapter(fileAdapter);
    }


    class UpdataListBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again so that only this update action reloads the current
            // folder.
            if ("localfile_list_updata".equals(intent.getAction())) {

                fileListData = getFileList(getApplicationContext(), parentFile, NAME_ASC, 0);
                setFileAdapter();
            }
        }
    }
}
