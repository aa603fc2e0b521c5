/*
 * Shows the entries of one local directory in a grid and lets the user walk down into folders and
 * back up to a fixed root, with the mode taken from the launching intent's flags: 1 and 2 start at
 * external storage and copy or move the paths passed in the intent into the folder on screen, 3
 * starts at a download folder. A long press turns on multi-select; taps toggle items and broadcast
 * whether all are selected, and the activity's own SelectedAllReceiver rebuilds selectedPath, the
 * title and the enabled state of the copy, move and delete buttons from that. Copy and move from
 * multi-select start another instance of this activity in mode 1 or 2 carrying selectedPath. A
 * "localfile_list_updata" broadcast reloads the folder on screen.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileListActivity extends ScreenManager implements
		View.OnClickListener {

	private GridView fileListView = null;

	/**
	 * Directory whose entries are on screen; item clicks, Back and the reload receiver all rebuild
	 * fileListData from it.
	 */
	private File parentFile;

	/**
	 * Entries of parentFile, replaced wholesale on each navigation; positions from the grid index
	 * straight into it.
	 */
	private List<FileListAdatperData> fileListData;

	/**
	 * Set by a long press and reset after every item click, so only the click that directly
	 * follows a long press skips the selection toggle.
	 */
	private boolean isLongItemClicked;

	private FileListAdapter fileAdapter;

	private LinearLayout menuLinearLayout;

	private Button mutiDelete;
	private Button mutiCopy;
	private Button mutiMove;

	private final int NAME_ASC = 0;

	private BroadcastReceiver receiver;

	/**
	 * The launching intent's flags: 1 copy, 2 move, 3 browse the download folder; it picks the
	 * root, the adapter options and the label of startOpraBtn.
	 */
	private int actionFlag;

	// copy or move file orginal path;
	private ArrayList<String> fromFilePath;

	/**
	 * Runs the copy or move into parentFile; shown only in modes 1 and 2.
	 */
	private Button startOpraBtn;

	/**
	 * True while multi-select is on; item clicks toggle selection instead of opening folders.
	 */
	private boolean isMutiFile;
	private Button cancelBtn;
	/**
	 * Shared between the right-button handler, which flips it, and SelectedAllReceiver, which
	 * overwrites it from the broadcast extra.
	 */
	private boolean isSelectAll;

	/**
	 * Paths picked in multi-select; read by the copy, move and delete actions.
	 */
	private ArrayList<String> selectedPath;
	private UpdataListBroadCast updataListReceiver;
	private CircleProgressDialog mDialog;

	private ImageView cancelSep;

	/**
	 * Path of the starting folder; Back climbs parent by parent until parentFile matches it, then
	 * closes the activity.
	 */
	private String rootPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_file_list_layout);
		initTitleBar(getString(R.string.media_share_title),
				R.drawable.back_button_selector, 0);
		initData();
		init();
	}

	/**
	 * Reads the mode and source paths from the intent, registers both receivers and loads the root
	 * folder, or closes with a toast when external storage is not mounted.
	 */
	private void initData() {
		isMutiFile = false;
		selectedPath = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(
				"localfile_list_updata");
		updataListReceiver = new UpdataListBroadCast();
		// Both receivers are registered on every path through this method, so the two unregister
		// calls in onDestroy each have one to remove.
		LocalFileListActivity.this.registerReceiver(updataListReceiver, filter);
		
		actionFlag = getIntent().getFlags();
		fromFilePath = getIntent().getStringArrayListExtra(
				"intent_flag_file_path");

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			switch (actionFlag) {
			case 1:
			case 2:
				parentFile = new File(Environment.getExternalStorageDirectory()
						.getPath());
				break;
			case 3:
				parentFile = new File(Constant.LOCAL_DOWNLOAD_FOLDER);
				break;
			}
			// The starting folder becomes the limit Back will climb to.
			rootPath = parentFile.getPath();
			
			File file = new File(parentFile.getPath());
			if (!file.exists()) {
				// mkdir creates only the last path segment, so the parent folders must already
				// exist.
				file.mkdir();
			}
			fileListData = getFileList(
					LocalFileListActivity.this, parentFile,
					0, NAME_ASC);
		} else {
			Toast.makeText(LocalFileListActivity.this,
					getResources().getString(R.string.task_local_sdcard_error),
					Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
		registerBroadCase();
	}

	/**
	 * Builds a new adapter over the current fileListData and swaps it into the grid; the last
	 * constructor argument is true only in mode 3. A nonzero animationID plays that animation on
	 * the grid, 0 plays none.
	 */
	private void setFileAdapter(int animationID) {
		fileListView = (GridView) findViewById(R.id.local_file_list);
		switch (actionFlag) {
			case 1:
			case 2:
				fileAdapter = new FileListAdapter(LocalFileListActivity.this,
						fileListData, false, true, false);
				break;
			case 3:
				fileAdapter = new FileListAdapter(LocalFileListActivity.this,
						fileListData, false, true, true);
				break;
		}
		fileListView.setAdapter(fileAdapter);
		if (animationID != 0) {
			Animation anim = AnimationUtils.loadAnimation(this, animationID);
			fileListView.startAnimation(anim);
		}
	}

	/**
	 * Sets up the buttons for the mode, loads the first listing and wires item clicks and long
	 * presses; it needs initData to have set actionFlag and fileListData first.
	 */
	private void init() {
		startOpraBtn = (Button) findViewById(R.id.start_operation);
		startOpraBtn.setOnClickListener(this);
		switch (actionFlag) {
			case 1:
				startOpraBtn.setText(getResources()
						.getString(R.string.start_copy));
				startOpraBtn.setVisibility(View.VISIBLE);
				break;
			case 2:
				startOpraBtn
						.setText(getResources().getString(R.string.start_move));
				startOpraBtn.setVisibility(View.VISIBLE);
				break;
			case 3:
				startOpraBtn.setVisibility(View.GONE);
				break;
		}
		mutiCopy = (Button) findViewById(R.id.muti_copyto);
		mutiMove = (Button) findViewById(R.id.muti_moveto);
		mutiDelete = (Button) findViewById(R.id.muti_delete);
		cancelSep = (ImageView) findViewById(R.id.cancel_separator);
		cancelBtn = (Button) findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(this);

		mRightButton.setOnClickListener(this);

		mutiCopy.setOnClickListener(this);
		mutiMove.setOnClickListener(this);
		mutiDelete.setOnClickListener(this);

		menuLinearLayout = (LinearLayout) findViewById(R.id.menu);
		mTitle.setText(getResources().getString(
				R.string.task_local_download_folder));

		setFileAdapter(0);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				File clickFile = fileListData.get(position).getFile();
				// In multi-select, a tap toggles the item and reports the new all-selected state
				// by broadcast instead of changing the UI directly.
				if (isMutiFile && !isLongItemClicked) {
					fileListData.get(position).setSelected(
							!fileListData.get(position).isSelected());
					fileAdapter.notifyDataSetChanged();

					// This local shadows the field; the field changes only when
					// SelectedAllReceiver handles the broadcast sent below.
					boolean isSelectAll = true;
					for (FileListAdatperData f : fileListData) {
						if (!f.isSelected()) {
							isSelectAll = false;
							break;
						}
					}
					Intent intent = new Intent("com.lenovo.homecloud.PrivateFileActivity");
					intent.putExtra("isSelectAll", isSelectAll);
					LocalFileListActivity.this.sendBroadcast(intent);

				} else if (clickFile.isDirectory()) {
					// Unreadable folders are ignored, leaving the current listing as it is.
					if (clickFile.canRead()) {
						parentFile = clickFile;
						fileListData = getFileList(
								LocalFileListActivity.this, parentFile,
								0, NAME_ASC);
						setFileAdapter(R.anim.right_in);
					}
				}
				isLongItemClicked = false;
			}
		});

		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the next item click as part of this long press so it does not toggle the
				// item.
				isLongItemClicked = true;
				if (!isMutiFile) {
					// Entering multi-select starts from an empty selection.
					selectedPath.clear();
					isSelectAll = false;
					isMutiFile = true;
					fileAdapter.setMutiFile(isMutiFile);
					mRightButton.setBackgroundResource(R.drawable.selectall_selector);
					mRightButton.setText(getResources().getString(R.string.file_list_selectall));
					mutiFileList();
					// The adapter may have an item menu open; it is closed so it does not stay
					// visible during selection.
					if (fileAdapter.getMenuData() != null) {
						if (fileAdapter.getMenuData().isShowMenu()) {
							fileAdapter.getMenuData().setShowMenu(false);
							fileAdapter.notifyDataSetChanged();
						}
					}
				}
				return false;
			}
		});
		
		mDialog = CircleProgressDialog.getInstance(LocalFileListActivity.this);
	}

	private void registerBroadCase() {
		receiver = new SelectedAllReceiver();
		IntentFilter filter = new IntentFilter(
				"com.lenovo.homecloud.PrivateFileActivity");
		LocalFileListActivity.this.registerReceiver(receiver, filter);
	}

	private void unRegisterBroadCast() {
		LocalFileListActivity.this.unregisterReceiver(receiver);
	}

	/**
	 * Switches the title, bottom menu and title-bar buttons between multi-select and normal
	 * browsing, based on isMutiFile; callers set the flag first.
	 */
	private void mutiFileList() {

		if (isMutiFile) {
			mTitle.setText(getResources().getString(R.string.file_list_pleaseSelect));
			menuLinearLayout.setVisibility(View.VISIBLE);
			// With nothing selected yet, the three actions start inactive and greyed;
			// SelectedAllReceiver enables them once an item is picked.
			mutiCopy.setClickable(false);
			mutiDelete.setClickable(false);
			mutiMove.setClickable(false);

			mutiCopy.setTextColor(getResources().getColor(R.color.video_list));
			mutiDelete.setTextColor(getResources().getColor(R.color.video_list));
			mutiMove.setTextColor(getResources().getColor(R.color.video_list));

			mLeftButton.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelSep.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setBackgroundResource(R.drawable.selectall_selector);
			mRightButton.setText(getResources().getString(R.string.file_list_selectall));
		} else {
			mTitle.setText(getResources().getString(
					R.string.task_local_download_folder));
			mLeftButton.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
			menuLinearLayout.setVisibility(View.GONE);
			mRightButton.setBackgroundResource(R.drawable.menu_newfile_selector);
			mRightButton.setText(null);
			mLeftSeparator.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Lists the children of path in the order listFiles returns them; sort and sortOder do not
	 * affect the result. A null listing, for example from an unreadable folder, gives an empty
	 * list.
	 */
	private List<FileListAdatperData> getFileList(Context context, File path,
			int sort, int sortOder) {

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
				data.setLogoDrawable(FileTools.getLogoDrawable(
						LocalFileListActivity.this, f));
				data.setFile(f);
				fileList.add(data);
			}
		}
		return fileList;
	}

	/**
	 * Back leaves multi-select first, then climbs one folder while above rootPath, and only at the
	 * root closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (isMutiFile) {
					for (FileListAdatperData f : fileListData) {
						f.setSelected(false);
					}
					isMutiFile = false;
					mutiFileList();
					fileAdapter.setMutiFile(isMutiFile);
				} else if (!parentFile.getPath().equalsIgnoreCase(rootPath)) {
					// Matching uses equalsIgnoreCase on the full path, so a folder counts as the
					// root only when its path equals rootPath apart from letter case.
					parentFile = parentFile.getParentFile();
					fileListData = getFileList(
							LocalFileListActivity.this, parentFile,
							0, NAME_ASC);
					setFileAdapter(R.anim.left_in);
				} else {
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}
				break;
	
			default:
				break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_button:
				for (FileListAdatperData f : fileListData) {
					f.setSelected(false);
				}
				isMutiFile = false;
				mutiFileList();
				fileAdapter.setMutiFile(isMutiFile);
				break;
			case R.id.right_button:
				// i counts items selected by this press; hasFolder is not set in this branch, so
				// any selection here enables the three actions.
				int i = 0;
				boolean hasFolder = false;
				if (isMutiFile) {
					selectedPath.clear();
					for (FileListAdatperData f : fileListData) {
						// Toggles all at once: with 4 items and isSelectAll false, all 4 paths are
						// added and i becomes 4; pressed again, all are cleared, i stays 0 and
						// selectedPath is empty.
						if (isSelectAll) {
							f.setSelected(false);
						} else {
							selectedPath.add(f.getFile().getPath());
							f.setSelected(true);
							i++;
						}
	
					}
					isSelectAll = !isSelectAll;
	
					if (i == 0) {
						mRightButton.setText(getResources().getString(
								R.string.file_list_selectall));
						mTitle.setText(getResources().getString(
								R.string.file_list_pleaseSelect));
						mutiCopy.setClickable(false);
						mutiDelete.setClickable(false);
						mutiMove.setClickable(false);
	
						mutiCopy.setTextColor(getResources().getColor(
								R.color.video_list));
						mutiDelete.setTextColor(getResources().getColor(
								R.color.video_list));
						mutiMove.setTextColor(getResources().getColor(
								R.color.video_list));
					} else {
						mRightButton.setText(getResources().getString(
								R.string.file_list_cancelall));
	
						if (!hasFolder) {
							// Here the too-many message depends on the folder's item count, since
							// every item was just selected.
							if (fileListData.size() >= FileManageActivity.TOO_MORE_SELECTED) {
								mTitle.setText(getResources().getString(
										R.string.file_list_too_more_selected));
							} else {
								mTitle.setText(getResources().getString(
										R.string.file_list_hasSelect)
										+ i);
	
							}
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
					}
				}
	
				// Outside multi-select this button only refreshes the grid.
				fileAdapter.notifyDataSetChanged();
				break;
			case R.id.left_button:
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			case R.id.muti_moveto:
				// The button is made inactive at once and stays so until a later selection enables
				// it again.
				v.setClickable(false);
				Intent moveIntent = new Intent(this, LocalFileListActivity.class);
				moveIntent.setFlags(2);
				moveIntent.putStringArrayListExtra(
						"intent_flag_file_path", selectedPath);
				startActivity(moveIntent);
	
				// Selection is cleared and multi-select left right away, but selectedPath is kept
				// for the new activity.
				for (FileListAdatperData f : fileListData) {
					f.setSelected(false);
				}
				isMutiFile = false;
				mutiFileList();
				fileAdapter.setMutiFile(isMutiFile);
				break;
			case R.id.muti_copyto:
				v.setClickable(false);
				Intent copyIntent = new Intent(this, LocalFileListActivity.class);
				copyIntent.setFlags(1);
				copyIntent.putStringArrayListExtra(
						"intent_flag_file_path", selectedPath);
				startActivity(copyIntent);
	
				for (FileListAdatperData f : fileListData) {
					f.setSelected(false);
				}
				isMutiFile = false;
				mutiFileList();
				fileAdapter.setMutiFile(isMutiFile);
				break;
			case R.id.muti_delete:
				final ConfirmAlertDialog dialogDelete = new ConfirmAlertDialog(
						this, R.string.menu_list_delete,
						R.string.file_list_delete_confirm);
				// The listener reads selectedPath when the user confirms, not when the dialog is
				// shown; the selection below is cleared in the meantime while selectedPath is
				// kept.
				dialogDelete.showDialog(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						for (String path : selectedPath) {
							FileTools.removeFile(LocalFileListActivity.this,
									new File(path));
						}
						dialogDelete.dismiss();
					}
				});
				for (FileListAdatperData f : fileListData) {
					f.setSelected(false);
				}
				isMutiFile = false;
				mutiFileList();
				fileAdapter.setMutiFile(isMutiFile);
				break;
			case R.id.start_operation:
				if (actionFlag == 1) {
					// The total is stored in FileTools before the loop: with 3 source paths,
					// copyCount becomes 3 and copyFile runs three times, each into parentFile with
					// the same progress dialog.
					FileTools.copyCount = fromFilePath.size();
					mDialog.setMessage(getApplicationContext().getResources().getString(R.string.copying));
					for (String path : fromFilePath) {
						FileTools.copyFile(LocalFileListActivity.this, path,
								parentFile.getPath(),mDialog);
					}
				} else if (actionFlag == 2) {
					FileTools.moveCount = fromFilePath.size();
					mDialog.setMessage(getApplicationContext().getResources().getString(R.string.moving));
					for (String path : fromFilePath) {
						FileTools.moveFile(LocalFileListActivity.this, path,
								parentFile.getPath(), mDialog);
					}
				}
				break;
		}

	}

	/**
	 * Handles the all-selected broadcast from item taps: sets isSelectAll and the right-button
	 * label, then rebuilds selectedPath from the items' selected flags and updates the title and
	 * action buttons.
	 */
	class SelectedAllReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lenovo.homecloud.PrivateFileActivity".equals(intent.getAction())) {
				isSelectAll = intent.getBooleanExtra("isSelectAll", false);
				if (isSelectAll) {
					mRightButton.setText(context.getResources().getString(
							R.string.file_list_cancelall));
				} else {
					mRightButton.setText(context.getResources().getString(
							R.string.file_list_selectall));
				}
	
				int i = 0;
				boolean hasFolder = false;
				// rebuild the selection from the current item states
				selectedPath.clear();
				for (FileListAdatperData f : fileListData) {
					if (f.isSelected()) {
						// Paths are built from parentFile and the entry name, so they point into
						// the folder currently shown.
						selectedPath.add(parentFile.getPath() + File.separator
								+ f.getFileName());
						if (f.isFolder()) {
							hasFolder = true;
						}
						i++;
	
					}
				}
	
				if (i == 0) {
					mTitle.setText(context.getResources().getString(
							R.string.file_list_pleaseSelect));
					mutiCopy.setClickable(false);
					mutiDelete.setClickable(false);
					mutiMove.setClickable(false);
					mutiCopy.setTextColor(getResources().getColor(
							R.color.video_list));
					mutiDelete.setTextColor(getResources().getColor(
							R.color.video_list));
					mutiMove.setTextColor(getResources().getColor(
							R.color.video_list));
				} else {
					// When any selected item is a folder, the title and action buttons keep their
					// previous state.
					if (!hasFolder) {
						// Unlike the right-button handler, this compares the number of selected
						// items with the limit.
						if (i >= FileManageActivity.TOO_MORE_SELECTED) {
							mTitle.setText(getResources().getString(
									R.string.file_list_too_more_selected));
						} else {
							mTitle.setText(context.getResources().getString(
									R.string.file_list_hasSelect)
									+ i);
						}
	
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
				}
			}
	
		}
	}

	/**
	 * Reloads parentFile and redraws the grid with the right-in animation when told the listing
	 * changed.
	 */
	class UpdataListBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("localfile_list_updata".equals(intent.getAction())) {
				fileListData = getFileList(LocalFileListActivity.this, parentFile,
						0, NAME_ASC);
				setFileAdapter(R.anim.right_in);
			}
		}

	}

	class Holder {
		ImageView fileLogo;
		TextView fileName;
	}

	/**
	 * Removes both receivers that initData registered before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(updataListReceiver);
		unRegisterBroadCast();
		super.onDestroy();
	}

}
