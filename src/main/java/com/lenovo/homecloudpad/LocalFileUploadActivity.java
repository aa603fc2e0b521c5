/*
 * Lets the user browse external storage in a grid, select files and folders, choose a cloud
 * destination folder, and queue the selection as upload tasks. onCreate registers two broadcast
 * receivers and lists the storage root, then reads the stored destination from the settings
 * provider and asks the cloud to create a default folder. Tapping the destination icon or the
 * upload button sends a request whose answer onComplete routes by api code, either to a folder
 * picker whose result (request 20) is written back to the provider, or to fileUpload. fileUpload
 * builds task records on a worker thread and hands them to the task service through mHandler
 * before finishing. parentFile, fileListData and isSelectAll are shared by the click handlers, the
 * receivers and back navigation.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.FolderOperate;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own HC_Action callback, so every request started with `this` returns through
 * onPreExecute and onComplete below, told apart only by the api number.
 */
public class LocalFileUploadActivity extends ScreenManager implements View.OnClickListener, HC_Action.AsyCallBackListener {
	public static final int SELECT_ALL = 0;
	public static final int UN_SELECT_ALL = 1;
	private ImageButton mLeftButton;
	private Button mRightButton;
	private TextView mTitle;
	private Button mFileUpload;
	private ImageView mSelectPathImageView;
	private TextView mUploadToDescription;
	private TextView upLoadPath;	
	private FileListAdapter fileAdapter;	
	private GridView fileListView;	// 文件列表
	private File parentFile;// 父路径
	/**
	 * Evaluated at field initialization, before onCreate; rootPath and parentFile are derived from
	 * it only when the card is mounted.
	 */
	private String localFolder = Environment.getExternalStorageDirectory().getPath();	// 内存卡路径
	private String rootPath;	// 要显示的列表根路径
	private List<FileListAdatperData> fileListData;	// 文件列表对象
	private UpdataListBroadCast updataListReceiver;	// 上传完成后，更新列表监听
	private BroadcastReceiver receiver; // 全选广播
	/**
	 * True after the right button selected everything; reset to false on entering or leaving a
	 * folder, and overwritten by the select-all broadcast.
	 */
	private boolean isSelectAll;
	private final int NAME_ASC = 0;
	/**
	 * Destination exactly as stored in the provider; empty until checkInit finds a row, and passed
	 * through FileTools.getPublicPath before any server request or task uri is built from it.
	 */
	private String mUploadToAddress= "";	
	private ArrayList<String> selectedPath;
	/**
	 * Holds only the most recent request, so the dialog's cancel listener and onDestroy can cancel
	 * only that one.
	 */
	private 	HttpAsyncTask mTask;
	public static final String mFileUploadDefaltAddress ="Public/Document";
	private CallBackWithCreatDefaultPath callBackCheckDefault;
	private CircleProgressDialog mDialog;
	/**
	 * Both the destination icon and the upload button send the same listing request; only the icon
	 * sets this flag, so the api 18 branch of onComplete opens the picker instead of uploading,
	 * then clears it.
	 */
	private boolean selectPathFlag = false;;		// 选择上传目录标志，防止网络请求，返回命令时和上次命令执行机制一样
	/**
	 * Filled by the worker thread in fileUpload and read by mHandler only after that thread has
	 * posted its message.
	 */
	private List<TaskFileData> uploadFileLIst =new ArrayList<TaskFileData>();
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread; the message content is
	 * ignored and any message submits every collected task, dismisses the dialog and closes the
	 * screen.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			for (TaskFileData data : uploadFileLIst) {
				HomeCloudData.taskService.addUpLoad(data);
			}
			if(mDialog != null && mDialog.isShowing())  mDialog.dismiss();
			finish();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_file_upload_layout);
		// initData must run first: it fills fileListData, which setFileAdapter in initView hands
		// to the adapter and which the click handlers read.
		initData();
		initView();
	}
	
	private void initView() {
		mLeftButton = (ImageButton) findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(this);
		mRightButton = (Button) findViewById(R.id.right_button);
		mRightButton.setOnClickListener(this);
		
		mTitle = (TextView) findViewById(R.id.title);
		mFileUpload = (Button) findViewById(R.id.file_upload);
		mFileUpload.setOnClickListener(this);
		mSelectPathImageView = (ImageView ) findViewById(R.id.file_logo);
		mUploadToDescription =(TextView ) findViewById(R.id.upload_to_description);
		upLoadPath = (TextView) findViewById(R.id.upload_to_address);
		// The upload button starts disabled and greyed until a selection count becomes non-zero.
		mFileUpload.setEnabled(false);
		mFileUpload.setTextColor(getResources().getColor(
				R.color.video_list));
		mDialog = CircleProgressDialog.getInstance(this, true);
		mDialog.setMessage(getResources().getString(R.string.loading_data));
		// Cancelling the progress dialog also cancels mTask if it is still running.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				//请求取消
				if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
					mTask.cancel(true);
				}
			}
		});
		// Needs upLoadPath and mUploadToDescription, so it must follow their lookup.
		checkInit();
		mSelectPathImageView.setOnClickListener(this);
		// 设置文件列表adapter
		setFileAdapter();
		// 	条目点击事件
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes fileListData, the same list the current adapter was built from,
				// because both are replaced together in setFileAdapter.
				File clickFile = fileListData.get(position).getFile();	// 获取点击的list
				Log.i("llx", "当前路径为" + fileListData.get(position).getPath());
				Log.i("llx", "点击的list为" + clickFile.getPath());
				// 判断点击的list是否是文件夹类型，并且是可读类型
				if (clickFile.isDirectory() && clickFile.canRead()) {
					for (FileListAdatperData f : fileListData) {
						f.setSelected(false);		// 选中状态设置为false
					}
					// Title, select-all label, flag and upload button are reset so the new folder
					// starts with nothing selected.
					mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
					mRightButton.setText(getResources().getString(R.string.file_list_selectall));
					isSelectAll = false;
					mFileUpload.setClickable(false);
					mFileUpload.setEnabled(false);
					mFileUpload.setTextColor(getResources().getColor(R.color.video_list));
					parentFile = clickFile;
					// 更新列表, 设置列表adapter
					fileListData = getFileList(getApplicationContext(), parentFile, 0, 0);
					setFileAdapter();
				}
			}
		});				
	}
	
	/**
	 * 读取保存的上传路径，在云端创建默认上传目录，并显示上传位置
	 */
	@SuppressWarnings("deprecation")
	public void checkInit(){
		ContentResolver contentResolver= this.getContentResolver();
			// Looks up the settings row for the current user and device; if several rows match,
			// the loop keeps the last file_position, and if none match, mUploadToAddress keeps its
			// previous value.
			Cursor c=contentResolver.query(HomeCloud.SettingTableData.CONTENT_URI, new String[]{"file_position", "syscTime"}, "username=? and deviceUuid=?",
					new String[]{HomeCloudData.getUserName(),((BeaconApplication)getApplicationContext()).getDeviceId_2()}, null);
		    if(c!=null && c.getCount() > 0){
		    	while(c.moveToNext()){
		    		mUploadToAddress =c.getString(c.getColumnIndex("file_position"));
					Log.i("llx","取得文件上传的路径为" +mUploadToAddress);
		    	}
		    }
		    if(c!=null) c.close();
			// The callback's methods are all empty and the task is not kept in mTask, so this
			// request shows no progress, handles no answer and is never cancelled.
			callBackCheckDefault = new CallBackWithCreatDefaultPath();
		    HC_Action.getInstance().dirAdd(mFileUploadDefaltAddress, callBackCheckDefault);	// 	在云端创建 默认的上传位置（文档）

		    // Runs at once with the stored value and does not wait for the dirAdd answer.
		    uploadDescription(mUploadToAddress);
	}
	/**
	 * 判断选择好的上传路径
	 * @param mUploadToAddress
	 */
	private void uploadDescription(String mUploadToAddress) {
		// Null, empty and the literal text "null" all show the prompt, and mUploadToDescription is
		// left as it was; for example "Private/Photos" takes the next branch with the private
		// label.
		if(mUploadToAddress == null ||mUploadToAddress.equals("") || mUploadToAddress.equals("null")){
			upLoadPath.setText(getResources().getString(R.string.pls_select_upload_address));		
		}else if(mUploadToAddress.startsWith("Private")){
			mUploadToDescription.setText(getResources().getString(R.string.only_userself_can_access));
			upLoadPath.setText((getResources().getString(R.string.upload_to))
					+ getResources().getString(R.string.private_file_btn) + mUploadToAddress );	
			Log.i("llx", "文字说明上传到" + (getResources().getString(R.string.upload_to))
					+ getResources().getString(R.string.private_file_btn) + mUploadToAddress);
		}
		else if(!FileTools.getPublicPath(mUploadToAddress).startsWith("Private")){
			mUploadToDescription.setText(getResources().getString(R.string.all_users_can_access));
			String showUploadAddress = mUploadToAddress;
			if(mUploadToAddress.contains("|"))
			{
				showUploadAddress=mUploadToAddress.replace("|", "");	
			}
			upLoadPath.setText((getResources().getString(R.string.upload_to))
					+ getResources().getString(R.string.public_file_btn) + showUploadAddress );
			Log.i("llx", "文字说明上传到" + (getResources().getString(R.string.upload_to))
					+ getResources().getString(R.string.private_file_btn) + showUploadAddress);
		}else{
			// Reached only when the raw value does not start with "Private" but its getPublicPath
			// form does; it is shown as stored, without a label.
			upLoadPath.setText(mUploadToAddress);
		}
		
	}
	/**
	 * 更新数据库中上传路径
	 */
	public void upDatePath(String path) 
	{
		ContentResolver cr = this.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("file_position", path);
		// Only updates; when no row matches the user and device, updateCount is 0 and nothing is
		// persisted, although the in-memory mUploadToAddress has already changed.
		int updateCount = cr.update(HomeCloud.SettingTableData.CONTENT_URI, values, "username=? and deviceUuid=?", new String[]{HomeCloudData.getUserName(),((BeaconApplication)getApplicationContext()).getDeviceId_2()});
		Log.i("llx", "更新的数据条数为： "+updateCount + "path:"+path);		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 20 is the picker started from onComplete; a cancelled pick leaves the current
		// destination untouched.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 20:
				//获取路径，更新数据库
				mUploadToAddress = data.getStringExtra("path");
				upDatePath(mUploadToAddress);
				uploadDescription(mUploadToAddress);
			    break;
			    
			default:	
				break;
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	private void initData() {
		selectedPath = new ArrayList<String>();
		// 注册广播上传完成后，更新列表
		IntentFilter filter = new IntentFilter("localfile_list_updata");
		updataListReceiver = new UpdataListBroadCast();
		// Both receivers are registered here and unregistered in onDestroy after a null check.
		registerReceiver(updataListReceiver, filter);
		// 注册广播
		receiver = new SelectAllReciever();
		IntentFilter selectFilter = new IntentFilter("com.lenovo.homecloud.PrivateFileActivity");
		registerReceiver(receiver, selectFilter);
		// 判断SD卡状态
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// rootPath is fixed here; back navigation compares parentFile against it to decide
			// between going up and finishing.
			parentFile = new File(localFolder);
			rootPath = parentFile.getPath();
			File file = new File(parentFile.getPath());
			// Creates the root folder only when it is missing.
			if (!file.exists()) {
				file.mkdir();
			}
			// 获取文件列表
			fileListData  = getFileList(this, parentFile, 0, 0);
			
		} else {
			// Without a mounted card the screen shows a toast and closes with the slide-out
			// animation.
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
		case R.id.right_button:	// 全选
			// i counts items selected in this pass and stays 0 when deselecting; with five items
			// and isSelectAll false, all five become selected, the title reads "(5)" and upload is
			// enabled, while a second press clears them and disables upload.
			int i = 0;
			for (FileListAdatperData f : fileListData) {
				if (isSelectAll) {
					f.setSelected(false);
				} else {
					f.setSelected(true);
					i++;
				}				
			}
			// Toggled only after the loop, because the loop must read the old value.
			isSelectAll = !isSelectAll;
			if (i == 0) {
				mRightButton.setText(getResources().getString(R.string.file_list_selectall));
				mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
				mFileUpload.setClickable(false);
				mFileUpload.setEnabled(false);
				mFileUpload.setTextColor(getResources().getColor(
						R.color.video_list));
			} else {
				mRightButton.setText(getResources().getString(R.string.file_list_cancelall));
				mTitle.setText(getResources().getString(R.string.file_list_hasSelect) + "(" + i + ")");
				mFileUpload.setClickable(true);
				mFileUpload.setEnabled(true);
				mFileUpload.setTextColor(getResources().getColor(R.color.common_button_text_color));
			} 
			// The adapter holds the same list objects, so a data-changed notice is enough to
			// redraw the new flags.
			fileAdapter.notifyDataSetChanged();
			break;
		
		case R.id.file_logo: //选择上传位置的文件夹		
			// With no stored destination the default folder is created first and its api 24 answer
			// opens the picker; otherwise the stored folder is listed so its api 18 answer
			// decides.
			if(mDialog!=null && !mDialog.isShowing()) mDialog.show();
			if(mUploadToAddress == null|| mUploadToAddress.equals("") ){
				mTask  = HC_Action.getInstance().dirAdd(mFileUploadDefaltAddress, LocalFileUploadActivity.this);
			}else{
				selectPathFlag = true;
				mTask = HC_Action.getInstance().fileListGet(FileTools.getPublicPath(mUploadToAddress),LocalFileUploadActivity.this);
			}
             break;
             
		case R.id.file_upload: //上传到指定的位置
			if(mDialog!=null && !mDialog.isShowing()) mDialog.show();
			// Same listing request but without selectPathFlag, so a successful api 18 answer leads
			// to fileUpload.
			mTask = HC_Action.getInstance().fileListGet(FileTools.getPublicPath(mUploadToAddress),LocalFileUploadActivity.this);
			break;
		default:					
			break;
		}
	}
	/**上传文件 ， 文件放到后台任务去执行*/
	private void fileUpload() {
		// The dialog shown here stays up until mHandler dismisses it.
		if(mDialog!=null && !mDialog.isShowing()) mDialog.show();
		selectedPath.clear();
		Thread thread= new Thread(){

			@Override
			public void run() {
				for (FileListAdatperData f : fileListData) {
					if (f.isSelected()) {
						if(f.isFolder()){
							// A selected folder is expanded by FolderOperate into task records for
							// its contents, all added in one step.
							FolderOperate folderOperate = new FolderOperate(f.getFile().getPath(),FileTools.getPublicPath(mUploadToAddress));
							folderOperate.uploadFolder();
							uploadFileLIst.addAll(folderOperate.getTaskFileDatas());
						}else{
							// A selected file becomes one record: flag 2, pause "1", nothing
							// transferred, and uri equal to the public destination plus the
							// separator plus the name, e.g. "/x" and "a.txt" give "/x/a.txt".
							TaskFileData data= new TaskFileData();
							data.setFileName(f.getFileName());
							// getFileLength holds String.valueOf(f.length()) from getFileList, so
							// it always parses.
							data.setFileSize(Long.parseLong(f.getFileLength()));
							data.setFlag(2);
					        data.setPause("1"); //暂停
					        data.setTransmissionSize(0L);
					        data.setUri(FileTools.getPublicPath(mUploadToAddress)+File.separator+f.getFileName());
					        data.setSrc(f.getPath());
					        uploadFileLIst.add(data);
						}
					}
					selectedPath.add(f.getFile().getPath());
				}
				// Posted after the loop, so the handler sees the complete task list.
				mHandler.sendEmptyMessage(0);
			}
		
		};
		thread.start();
	}
	
	@Override
	protected void onResume() {
		// Also runs right after onCreate and after the picker returns, so the stored path is
		// re-read and another default-folder request is sent each time.
		checkInit();
		super.onResume();
	}
	
	/**
	 * 返回时的操作
	 */
	public void back() {
		// An open drawer is closed first; otherwise the list moves up one folder until rootPath is
		// reached (compared ignoring case), and only then does the screen close.
		if(mSlidingDrawer!= null && mSlidingDrawer.isOpened()){
			mSlidingDrawer.close();
		}else if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {	 
			mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
			mRightButton.setText(getResources().getString(R.string.file_list_selectall));
			parentFile = parentFile.getParentFile();
			fileListData = getFileList(getApplicationContext(), parentFile, 0, 0);
			isSelectAll = false;
			mFileUpload.setClickable(false);
			mFileUpload.setEnabled(false);
			mFileUpload.setTextColor(getResources().getColor(R.color.video_list));
			setFileAdapter();
		} else {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mSlidingDrawer!= null && mSlidingDrawer.isOpened()){
				mSlidingDrawer.close();
			}else if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {	// 不在根路径时返回上一级
				mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
				mRightButton.setText(getResources().getString(R.string.file_list_selectall));
				parentFile = parentFile.getParentFile();
				fileListData = getFileList(getApplicationContext(), parentFile, 0, 0);
				isSelectAll = false;
				mFileUpload.setClickable(false);
				mFileUpload.setEnabled(false);
				mFileUpload.setTextColor(getResources().getColor(R.color.video_list));
				setFileAdapter();
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Receivers, dialog and the most recent request are released before the activity goes
		// away.
		if(updataListReceiver != null) unregisterReceiver(updataListReceiver);
		if(receiver != null) unregisterReceiver(receiver);
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		if(mTask!= null && mTask.getStatus() == AsyncTask.Status.RUNNING){
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * 获取文件列表
	 */
	private List<FileListAdatperData> getFileList(Context context, File path, int order, int direction) {
		// 获取列表
		File[] files = path.listFiles();
		List<FileListAdatperData> fileList = new ArrayList<FileListAdatperData>();
		if (files != null) {
			for (File f : files) {
				FileListAdatperData data = new FileListAdatperData();
				data.setFileName(f.getName());
				data.setFileSize(FileTools.sizeFormat(f.length()));
				data.setFileLength(String.valueOf(f.length()));
				data.setFolder(f.isDirectory());
				data.setFileTime(FileTools.getLocalTime(f.lastModified()));
				data.setmTime(FileTools.getLocalTime(f.lastModified()));
				data.setLogoDrawable(FileTools.getLogoDrawable(this, f));
				data.setPath(f.getAbsolutePath());
				data.setFile(f);
				data.setMask("0");
				// Hidden entries, whose names start with ".", are built but left out of the list.
				if(!data.getFileName().startsWith("."))
				   fileList.add(data);
			}
			// Sorting happens only when listing succeeded; an empty result is returned unsorted.
			FileTools.sortList(this, fileList);	// 排序
		}
		return fileList;
	}

	private void setFileAdapter() {
		// Builds a new adapter over the current fileListData; it is called after every replacement
		// of that list so taps and the grid index the same data.
		fileListView = (GridView) findViewById(R.id.local_file_list);
		fileAdapter = new FileListAdapter(this, fileListData, true, true, false);
		fileListView.setAdapter(fileAdapter);
	}
	
	/**
	 * Handles the select-all broadcast: the extra sets isSelectAll and the button label, then the
	 * selected items in fileListData are recounted to set the title and the upload button.
	 */
	class SelectAllReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lenovo.homecloud.PrivateFileActivity".equals(intent.getAction())) {	// 全选广播请求
				isSelectAll = intent.getBooleanExtra("isSelectAll", false);
				if (isSelectAll) {	// 页面全选 
					mRightButton.setText(context.getResources().getString(R.string.file_list_cancelall));
				} else {
					mRightButton.setText(context.getResources().getString(R.string.file_list_selectall));
				}
				// The count comes from each item's own flag, not from the extra, so the title
				// reflects what is really selected.
				int i = 0;
				for (FileListAdatperData f : fileListData) {
					if (f.isSelected()) {
						if(f.isFolder()){

						}
						if(!"0".equals(f.getMask()) && !"".equals(f.getMask()) && !"9".equals(f.getMask())){
						}
						i++;
					}
				}
				
				if (i == 0) {
					mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
					mFileUpload.setClickable(false);
					mFileUpload.setEnabled(false);
					mFileUpload.setTextColor(getResources().getColor(R.color.video_list));
				} else {
					mTitle.setText(getResources().getString(R.string.file_list_hasSelect)
							+ "(" + i + ")");
					mFileUpload.setClickable(true);
					mFileUpload.setEnabled(true);
					mFileUpload.setTextColor(getResources().getColor(R.color.common_button_text_color));
				}
			}
		}
	}
	
	/**
	 * Reloads the folder currently shown in parentFile when the refresh broadcast arrives.
	 */
	class UpdataListBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("localfile_list_updata".equals(intent.getAction())) {
				fileListData = getFileList(getApplicationContext(), parentFile, 0, 0);
				setFileAdapter();
			}
		}
	}

	@Override
	public void onPreExecute(int api) {
		// Creates a new progress dialog only when none is showing, replacing mDialog.
		if(mDialog == null || !mDialog.isShowing()){
			mDialog = CircleProgressDialog.show(this, getResources().getText(R.string.proccess_wait));
		}
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// A -1 response code dismisses the dialog and shows the network error toast for any api.
		if(responseCode == -1){
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		}else{
			switch(api){
			case 18:
				// Both of these answers lead to a default-folder request whose answer arrives
				// later as api 24, so the dialog stays up meanwhile.
				if("9998".equals(responseBody)){
					//不存在，则去创建默认文件夹
					mTask = HC_Action.getInstance().dirAdd(mFileUploadDefaltAddress, LocalFileUploadActivity.this);
				}else if("9999".equals(responseBody)){
					mTask = HC_Action.getInstance().dirAdd(mFileUploadDefaltAddress, LocalFileUploadActivity.this);
				}else{
					//存在， 选择路径时跳转到文件选择界面（CopyOrMoveActivity），否则开始上传
					if(selectPathFlag){
						selectPathFlag = false;
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent.putExtra("path", mUploadToAddress);
						intent.setClass(LocalFileUploadActivity.this, CopyOrMoveActivity.class);
						// The picker's result comes back to onActivityResult as request 20.
						startActivityForResult(intent, 20);
						if(mDialog != null && mDialog.isShowing()){
							mDialog.dismiss();
					    }
					}else{
						fileUpload();
					}	
				}
				
			    break;
			case 24:
				if("0000".equals(responseBody)){
					//文件夹创建成功，直接跳转到文件选择界面（CopyOrMoveActivity）					
					//1、更新数据库中的上传路径
					// The stored path is "|" plus the separator plus the default address, so
					// "|/Public/Document"; uploadDescription strips the "|" and shows
					// "/Public/Document" with the public label.
					mUploadToAddress = "|"+File.separator+ mFileUploadDefaltAddress;
					upDatePath(mUploadToAddress);
					//2、跳转到CopyOrMoveActivity
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.putExtra("path", mUploadToAddress);
					intent.setClass(LocalFileUploadActivity.this, CopyOrMoveActivity.class);
					startActivityForResult(intent, 20);
					Toast.makeText(LocalFileUploadActivity.this, getResources().getString(R.string.file_list_newsuc), Toast.LENGTH_SHORT).show();
				}else if("9997".equals(responseBody)){
					Toast.makeText(LocalFileUploadActivity.this, getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();
				}else if("9998".equals(responseBody)){
					Toast.makeText(LocalFileUploadActivity.this, getResources().getString(R.string.odm_error_folder_already_exist), Toast.LENGTH_SHORT).show();
				}else if("9999".equals(responseBody)){
					Toast.makeText(LocalFileUploadActivity.this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				}		
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
			    }
				break;
			}
		}
	}

	@Override
	public void onCancelled(int api) {
		
	}
	/*
	 * 去创建默认的上传文件夹路径
	 */
	private class CallBackWithCreatDefaultPath implements HC_Action.AsyCallBackListener{

		@Override
		public void onPreExecute(int api) {
						
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody) {
		     					
		}

		@Override
		public void onCancelled(int api) {
			
		}
		
	}
}
