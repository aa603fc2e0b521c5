/*
 * An Android screen that searches a remote home-cloud folder for a typed name, shows the matches
 * in a grid and runs operations on a multi-selection of them. Taps on the search button, menu
 * buttons and grid go through onClick and the item listeners, which start requests through
 * HC_Action with this activity as callback. Replies come back in onComplete, which branches on the
 * api number: api 22 replies are parsed into fileListData, which the adapter shares, and share or
 * delete replies re-run the search. Long-press enters multi-select mode, and SelectedAllReceiver
 * enables menu buttons from the current selection. taskList counts the pending delete requests so
 * the search re-runs only after the last reply.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;
import com.pv.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSearchList extends ScreenManager implements HC_Action.AsyCallBackListener {

	/**
	 * Marker for the public root, used to turn a root path into an empty search path.
	 */
	private final String SEP = "|";
	private EditText searchName;
	private LinearLayout menuLinearLayout;
	private HttpAsyncTask task;
	/**
	 * Share and delete requests still in flight; the dialog's back key cancels them all, and api
	 * 20/25 replies count it down.
	 */
	private List<HttpAsyncTask> taskList;
	/**
	 * True while multi-select mode is on; item taps are ignored and the bottom menu is shown.
	 */
	private boolean isMutiFile;
	private ImageButton backBtn;
	private Button searchBtn, mutiDownload, mutiCopy, mutiMove, mutiDelete,
			mutiReanme,mutiShare;
	private CircleProgressDialog dialog;
	/**
	 * Same list object handed to the adapter in initData, so clearing and refilling it, then
	 * calling notifyDataSetChanged, redraws the grid.
	 */
	private List<FileListAdatperData> fileListData;

	private GridView listView;
	private FileListAdapter adapter;
	private String srearchText;

	private TextView resultNum, noResult;// 计算搜索到的结果数

	private ImageView divderView;

	private boolean isSelectAll;

	private BroadcastReceiver receiver;

	private ImageButton rightButton; // 删除搜索文字按钮

	/**
	 * The caller's intent flags, read once in initData and mapped to new flags when a result is
	 * opened.
	 */
	private int intentFlag; // 定义Intent跳转模式

	/**
	 * Search root taken from the "path" extra; set to an empty string for a root folder.
	 */
	private String path;

	public HttpAsyncTask getTask() {
		return task;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_search_list_activity);
		// initData must run first: it creates the adapter that initView attaches to the grid. The
		// receiver is registered last because it updates buttons that initView looks up.
		initData();
		initView();
		registerBroadCase();
	}

	/**
	 * Paired with unRegisterBroadCast in onDestroy, so the receiver only lives while the activity
	 * exists.
	 */
	private void registerBroadCase() {
		receiver = new SelectedAllReceiver();
		IntentFilter filter = new IntentFilter(BORAD_CAST_FILELIST_ACTION);
		registerReceiver(receiver, filter);
	}

	private void unRegisterBroadCast() {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		unRegisterBroadCast();
		super.onDestroy();
	}

	private void initData() {
		intentFlag = getIntent().getFlags();
		taskList = new ArrayList<HttpAsyncTask>();
		isMutiFile = false;
		fileListData = new ArrayList<FileListAdatperData>();
		// The adapter is built on fileListData itself and not on a copy.
		adapter = new FileListAdapter(this, fileListData, false, false, true);
		dialog = CircleProgressDialog.getInstance(this);
		dialog.setCancelable(true);
		dialog.setMessage(getResources().getString(R.string.proccess_wait));
		// The progress dialog doubles as the cancel control for running requests.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back cancels both the current search task and every queued share or delete
					// task, then empties taskList so no stale countdown remains.
					if (task != null) {
						task.cancel(true);
					}
					if (taskList != null && taskList.size() > 0) {
						for (HttpAsyncTask task : taskList) {
							task.cancel(true);
						}
						taskList.clear();
					}
					break;

				default:
					break;
				}

				// Returning false leaves the back key to the dialog's own handling, and the dialog
				// was made cancelable above.
				return false;
			}
		});
		path = getIntent().getStringExtra("path");
		String newPath = FileTools.getPublicPath(path);
		// A root folder ("/" or the public root "|") is stored as an empty path.
		if(File.separator.equals(newPath) || SEP.equals(newPath)){
			path = "";
		}
	}

	private void initView() {
		menuLinearLayout = (LinearLayout) findViewById(R.id.menu);
		mutiDownload = (Button) findViewById(R.id.muti_download);
		mutiCopy = (Button) findViewById(R.id.muti_copyto);
		mutiMove = (Button) findViewById(R.id.muti_moveto);
		mutiDelete = (Button) findViewById(R.id.muti_delete);
		mutiReanme = (Button) findViewById(R.id.muti_rename);
		mutiShare = (Button) findViewById(R.id.muti_share);
		mutiReanme.setOnClickListener(this);
		mutiDownload.setOnClickListener(this);
		mutiShare.setOnClickListener(this);
		mutiCopy.setOnClickListener(this);
		mutiMove.setOnClickListener(this);
		mutiDelete.setOnClickListener(this);
		searchName = (EditText) findViewById(R.id.title_search);
		rightButton = (ImageButton) findViewById(R.id.right_button);
		listView = (GridView) findViewById(R.id.search_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Once a long-press has set isMutiFile, taps only toggle selection and no longer
				// open the entry.
				if (isMutiFile)
					return;
				Intent pIntent = new Intent(FileSearchList.this,
						FileManageActivity.class);
				// Caller flag 1 becomes 10 and flag 2 becomes 11; any other value starts the
				// screen with no flags.
				if (intentFlag == 1) {
					pIntent.setFlags(10);
				} else if (intentFlag == 2) {
					pIntent.setFlags(11);
				}
				pIntent.putExtra(
						"path",
						FileTools.getPublicPath(fileListData
								.get(position).getPath()));
				startActivity(pIntent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		backBtn = (ImageButton) findViewById(R.id.left_button);
		searchBtn = (Button) findViewById(R.id.file_search);
		listView.setAdapter(adapter);
		searchBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		resultNum = (TextView) findViewById(R.id.result_num);
		noResult = (TextView) findViewById(R.id.no_result);
		divderView = (ImageView) findViewById(R.id.title_divder);

		searchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear-text button is shown only while the field holds text.
				if (!s.toString().equals("")) {
					rightButton.setVisibility(View.VISIBLE);
				} else {
					rightButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isMutiFile) {
					FileListAdatperData fileDataMenu = null;
					// Entering the mode also closes any item's open menu, so the menu and the
					// selection checkboxes are not shown together.
					adapter.setMutiFile(true);
					isMutiFile = true;
					mutiFileList();
					if (adapter.getMenuData() != null
							&& adapter.getMenuData().isShowMenu()) {
						fileDataMenu = adapter.getMenuData();
						fileDataMenu.setShowMenu(false);
						adapter.notifyDataSetChanged();
					}

				}
				// The long-press is reported as not consumed.
				return false;
			}
		});
	}

	private void mutiFileList() {
		// On entry, copy, delete, download and move start unclickable until the selection
		// broadcast enables them; rename and share keep their current state.
		if (isMutiFile) {
			menuLinearLayout.setVisibility(View.VISIBLE);
			mutiCopy.setClickable(false);
			mutiDelete.setClickable(false);
			mutiDownload.setClickable(false);
			mutiMove.setClickable(false);
		} else {
			menuLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Request code 2 comes from the copy or move and 3 from the rename started in onClick. RESULT_OK
	 * re-runs the search.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 1 needs the result code 1 and no dialog already showing. With no public path it
		// lists the public root; otherwise it re-searches unless the returned "newFolder" extra is
		// empty.
		case 1:
			String newFolder;
			if ((dialog != null && !dialog.isShowing()) && resultCode == 1) {
				dialog.show();
				if (FileTools.getPublicPath(path) == null) {
					task = HC_Action.getInstance().publicDirListGet(this);
				} else {
					newFolder = data.getStringExtra("newFolder");
					if (!"".equals(newFolder)) {
						task = HC_Action.getInstance().fileSearch(
								FileTools.getPublicPath(path),
								searchName.getText().toString(), this);
					}
				}

			}
			break;
		case 2:
		case 3:
			if ((dialog != null && !dialog.isShowing()) && resultCode == RESULT_OK) {
				dialog.show();
				task = HC_Action.getInstance().fileSearch(
						FileTools.getPublicPath(path),
						searchName.getText().toString(), this);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Clearing the text also hides this button through the TextWatcher.
		case R.id.right_button:
			searchName.setText("");
			break;
		case R.id.left_button:
			// In multi-select mode the back button clears every selection and leaves the mode
			// instead of closing the screen.
			if (isMutiFile) {
				for (FileListAdatperData f : fileListData) {
					f.setSelected(false);
				}
				isMutiFile = false;
				mutiFileList();
				adapter.setMutiFile(isMutiFile);
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		case R.id.muti_rename:
			Intent reNameIntent = null;
			// A rename screen is started for each selected entry; the receiver enables this button
			// only when exactly one entry is selected.
			for (FileListAdatperData file : fileListData) {
				if (file.isSelected()) {
					// A public path with no separator after index 1 is a top-level public entry
					// and cannot be renamed. For example, "|/photos" is refused, while
					// "|/photos/a.jpg" finds "/" at index 8 and goes on.
					if (file.getPath().charAt(0) == '|'
							&& file.getPath()
									.indexOf(File.separator, 2) == -1) {
						Toast.makeText(this, R.string.file_list_nosupport,
								Toast.LENGTH_SHORT).show();
						continue;
					}
					reNameIntent = new Intent(this,
							ReNameActivity.class);
					reNameIntent.putExtra("rename", file.getFileName());
					reNameIntent.putExtra("path", file.getPath());
					// 标记是否为文件夹
					reNameIntent.putExtra("dir", file.isFolder());
					startActivityForResult(reNameIntent, 3);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
			break;
		case R.id.muti_download:
			// Each selected entry becomes a download task, queued paused with zero bytes moved.
			// The receiver disables this button when any folder is selected.
			for (FileListAdatperData data : fileListData) {
				if (!data.isSelected()) {
					continue;
				}
				TaskFileData taskData = new TaskFileData();
				taskData.setFileName(data.getFileName());
				// Long.parseLong throws NumberFormatException if the size string is not a whole
				// number.
				taskData.setFileSize(Long.parseLong(data.getFileSize()));
				taskData.setFlag(1);
				taskData.setPause("1");
				taskData.setTransmissionSize(0L);
				taskData.setUri(data.getPath());
				HomeCloudData.taskService.addDownLoad(taskData);
			}
			Toast.makeText(
					this,
					getResources().getString(R.string.task_add_download),
					Toast.LENGTH_SHORT).show();
			break;

		case R.id.muti_share:
			// The mask picks the call: "2" cancels a share, and any other value shares. Each
			// request is added to taskList so the back key can cancel it.
			for (FileListAdatperData data : fileListData) {
				if (!data.isSelected()) {
					continue;
				}
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				String mask = data.getMask();
				if ("2".equals(mask)) {
					taskList.add(HC_Action.getInstance().fileShareCancel(
							FileTools.getPublicPath(data.getPath()), this));
					continue;
				}
				if ("0".equals(mask)) {
					taskList.add(HC_Action.getInstance().fileShare(
							FileTools.getPublicPath(data.getPath()), this));
					continue;
				}
				taskList.add(HC_Action.getInstance().fileShare(
						FileTools.getPublicPath(data.getPath()), this));
			}
			break;

		case R.id.muti_moveto:
			// Builds two parallel pipe-terminated lists. For example, a selected folder and a
			// selected file give src "p1|p2|" and dir "1|0|".
			String movePath = "";
			String moveDir = "";
			for (FileListAdatperData data : fileListData) {
				if (data.isSelected()) {
					movePath += FileTools.getPublicPath(data
							.getPath()) + "|";
					if (data.isFolder()) {
						moveDir += "1|";
					} else {
						moveDir += "0|";
					}
				}
			}

			intent = new Intent(this, CopyOrMoveActivity.class);
			// Flag 1 asks CopyOrMoveActivity to move and flag 2 to copy; both use request code 2,
			// so RESULT_OK re-runs the search.
			intent.setFlags(1);
			intent.putExtra("dir", moveDir);
			intent.putExtra("src", movePath);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.muti_copyto:
			String copyPath = "";
			String copyDir = "";
			for (FileListAdatperData data : fileListData) {
				if (data.isSelected()) {
					copyPath += FileTools.getPublicPath(data
							.getPath()) + "|";
					if (data.isFolder()) {
						copyDir += "1|";
					} else {
						copyDir += "0|";
					}

				}
			}

			intent = new Intent(this, CopyOrMoveActivity.class);
			intent.setFlags(2);
			intent.putExtra("dir", copyDir);
			intent.putExtra("src", copyPath);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.muti_delete:
			// The count is only used in the confirmation text.
			int count = 0;
			for (FileListAdatperData f : fileListData) {
				if (f.isSelected()) {
					count++;
				}
			}
			final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(
					this, getResources()
							.getString(R.string.menu_list_delete), String
							.format(getResources().getString(
									R.string.file_list_mutidelete_confirm),
									String.valueOf(count)));
			confirmAlertDialog.showDialog(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmAlertDialog.dismiss();
					// Clearing first makes the countdown in onComplete cover only this batch. For
					// example, three selected entries give three tasks, and the search re-runs
					// after the third reply.
					taskList.clear();
					// Folders and files go to different delete calls. The progress dialog is shown
					// once, on the first selected entry.
					for (FileListAdatperData data : fileListData) {
						if (!data.isSelected()) {
							continue;
						}
						data.setSelected(false);
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
						if (data.isFolder()) {
							taskList.add(HC_Action.getInstance().dirDelete(
									FileTools.getPublicPath(data
											.getPath()), FileSearchList.this));
						} else {
							taskList.add(HC_Action.getInstance().fileDelete(
									FileTools.getPublicPath(data
											.getPath()), FileSearchList.this));
						}
						data.setSelected(false);
					}
				}
			});

			// The mode is left as soon as the dialog is shown, before the user answers; the
			// confirm listener reads the selected flags later.
			isMutiFile = false;
			mutiFileList();
			adapter.setMutiFile(isMutiFile);
			break;

		case R.id.file_search:
			// The progress dialog shows even when path is null, in which case no request is sent.
			hideSoftKeyboard();
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			if (path != null) {
				srearchText = searchName.getText().toString();
				String newPath = FileTools.getPublicPath(path);
				// A path that maps to the public-root marker is searched as an empty path, the
				// same way initData treats a root.
				if(newPath.equals(SEP)){
					newPath = "";
				}
				task = HC_Action.getInstance().fileSearch(newPath, srearchText,
						this);
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * Closes both the screen's progress dialog and any dialog the adapter is showing.
	 */
	private void closeDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (adapter.getDialog() != null && adapter.getDialog().isShowing()) {
			adapter.getDialog().dismiss();
		}
	}

	@Override
	public void onPreExecute(int api) {
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// The result count and divider become visible on any reply, including errors.
		resultNum.setVisibility(View.VISIBLE);
		divderView.setVisibility(View.VISIBLE);
		// A null body is reported as a timeout and both dialogs close. A delete reply still counts
		// against the pending-task list.
		if (responseBody == null) {
			Toast.makeText(this, R.string.file_list_timeout, Toast.LENGTH_SHORT)
					.show();
			if (adapter.getDialog() != null && adapter.getDialog().isShowing()) {
				adapter.getDialog().dismiss();
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if ((api == 20 || api == 25) && taskList != null && taskList.size() > 0) {
				taskList.remove(taskList.size() - 1);
				if (taskList.size() == 0) {
					task = HC_Action.getInstance().fileSearch(
							FileTools.getPublicPath(path),
							searchName.getText().toString(), this);
				}
			}
		} else {
			// Error bodies 9997, 9998 and 9999 show a message, close the dialogs and return before
			// any refresh.
			switch (api) {
			// Any other share reply counts as success and re-runs the search. These replies do not
			// count taskList down.
			case 19:
			case 43:
				if ("9997".equals(responseBody)) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.file_list_share_morebig),
							Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				} else if ("9998".equals(responseBody)) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.file_list_nofile),
							Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				}else if("9999".equals(responseBody)){
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				}
				Toast.makeText(this,
						getResources().getString(R.string.file_list_sharesuc),
						Toast.LENGTH_SHORT).show();
				task = HC_Action.getInstance().fileSearch(
						FileTools.getPublicPath(path),
						searchName.getText().toString(), this);
				break;
			// Api 20 turns 9997 into its own message and returns, so the 9997 check under case 25
			// is only reached for api 25.
			case 20:
				if ("9997".equals(responseBody)) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.file_list_not_file),
							Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				}
				// falls through
			case 25:
				if ("9997".equals(responseBody)) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.file_list_not_dir),
							Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				} else if ("9998".equals(responseBody)) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.file_list_nofile),
							Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				}else if("9999".equals(responseBody)){
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
					closeDialog();
					return;
				} else if ("0000".equals(responseBody)) {
					// The "0000" message depends on this screen's own intent flags: 3 or 5 show
					// move success, and anything else shows delete success. Any other body gives
					// no message but still counts down.
					if (getIntent().getFlags() != 3 && getIntent().getFlags() != 5) {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.file_list_deletesuc),
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, R.string.file_list_movesuc, Toast.LENGTH_SHORT).show();
					}
				}
				// refresh the results once the last pending task has answered
				if (taskList != null && taskList.size() > 0) {
					taskList.remove(taskList.size() - 1);
					if (taskList.size() == 0) {
						task = HC_Action.getInstance().fileSearch(
								FileTools.getPublicPath(path),
								searchName.getText().toString(), this);
					}
				} else {
					task = HC_Action.getInstance().fileSearch(
							FileTools.getPublicPath(path),
							searchName.getText().toString(), this);
				}
				break;
			// The progress dialog is closed before anything else. On 9998 or 9999 the method
			// returns before the list is cleared, so the previous results stay on screen.
			case 22:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if ("9998".equals(responseBody)) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.file_list_no_result),
							Toast.LENGTH_SHORT).show();
					return;
				} else if("9999".equals(responseBody)){
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
					return;
				}
				// getString throws JSONException when a key is missing. The list was already
				// cleared, so entries parsed before the bad one stay unsorted, and the count below
				// still shows them.
				try {
					JSONArray jsonArray = new JSONArray(responseBody);
					fileListData.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						FileListAdatperData data = new FileListAdatperData();
						JSONObject object = jsonArray.getJSONObject(i);
						String folderName = object
								.getString("name");
						String mTime = object.getString("mtime");
						String mask = object.getString("mask");
						String size = object.getString("size");
						String thumburl = object
								.getString("thumburl");
						String mimetype = object
								.getString("mintype");
						// This local path shadows the field; the field keeps the search root used
						// when the search re-runs.
						String path = object.getString("path");
						String type = object.getString("type");

						data.setFileName(folderName);
						// The true set here is overwritten two lines later: only type "dir" makes
						// an entry a folder.
						data.setFolder(true);
						// 判断是否显示分享图片显示
						data.setMask(mask);
						data.setmTime(mTime);
						// 判断是否显示缩略图
						data.setThumburl(thumburl);
						data.setMimetype(mimetype);
						data.setFileSize(size);
						// 设置列表当前列表显示文件夹时间
						data.setFileTime(mTime);
						// 显示当前文件类型
						data.setFolder("dir".equals(type));
						// A parent of "/" gives a public-root path. For example, name "docs"
						// becomes "|/docs", while parent "/docs" and name "a.txt" give
						// "/docs/a.txt".
						if(path.equals(File.separator)){
							data.setPath("|/" + folderName);
						} else {
							data.setPath(path + File.separator + folderName);
						}
						fileListData.add(data);
					}
					FileTools.sortList(this, fileListData);
				} catch (JSONException e) {
					Log.e("hcdev", e + "");
				}
				// The count always reflects fileListData after parsing; an empty result also shows
				// the no-result label.
				resultNum.setText(String.format(getResources().getString(
						R.string.file_list_resultnum), fileListData.size()));
				adapter.notifyDataSetChanged();
				if (fileListData.size() == 0) {
					noResult.setVisibility(View.VISIBLE);
				} else {
					noResult.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onCancelled(int api) {
		// Only a cancelled api 22 request closes the progress dialog; other cancellations leave it
		// open.
		switch (api) {
		case 22:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// The system back key always closes the screen, even in multi-select mode, unlike the
		// on-screen back button.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the search field has focus.
		if (searchName.isFocused()) {
			imm.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
		}
	}

	/**
	 * Action and extra key the receiver listens for; its filter is built from the same action.
	 */
	public static final String BORAD_CAST_FILELIST_ACTION = "com.lenovo.homecloud.PrivateFileActivity";
	public static final String IS_SELECTED_ALL = "isSelectAll";

	// 接受Receiver，用于监听是否全选了
	class SelectedAllReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The selection is re-read from fileListData on every broadcast. The "isSelectAll"
			// extra, defaulting to false, is only stored.
			if (BORAD_CAST_FILELIST_ACTION.equals(intent.getAction())) {
				int count = 0;
				isSelectAll = intent.getBooleanExtra(IS_SELECTED_ALL, false);
				boolean hasFolder = false;
				boolean hasFile = false;
				for (FileListAdatperData f : fileListData) {
					if (f.isSelected()) {
						if (f.isFolder()) {
							hasFolder = true;
						} else {
							hasFile = true;
						}
						count++;
					}
				}
				// With nothing selected, all six buttons are turned off and greyed, and the later
				// rules are skipped.
				if (count == 0) {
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

					return;
				} else {
					// Copy, delete and move need only one or more selected entries.
					mutiCopy.setClickable(true);
					mutiDelete.setClickable(true);
					mutiMove.setClickable(true);
					mutiCopy.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
					mutiDelete.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
					mutiMove.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
				}
				// Rename is offered only for exactly one selected entry.
				if (count == 1) {
					mutiReanme.setClickable(true);
					mutiReanme.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
				} else {
					mutiReanme.setClickable(false);
					mutiReanme.setTextColor(getResources().getColor(
							R.color.video_list));
				}
				// Download turns off as soon as any folder is selected.
				if (hasFolder) {
					mutiDownload.setClickable(false);
					mutiDownload.setTextColor(getResources().getColor(
							R.color.video_list));
				} else {
					mutiDownload.setClickable(true);
					mutiDownload.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
				}
				// Share turns off when any file is selected, so it is offered only for a
				// folders-only selection. For example, one selected file enables rename and
				// download but not share.
				if (hasFile) {
					mutiShare.setClickable(false);
					mutiShare.setTextColor(getResources().getColor(
							R.color.video_list));
				} else {
					mutiShare.setClickable(true);
					mutiShare.setTextColor(getResources().getColor(
							R.color.common_button_text_color));
				}
			}
		}

	}

}
