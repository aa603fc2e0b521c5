/*
 * A task page that lists pending transfer tasks read from the task database, plus folder
 * shortcuts, with its content chosen by pageFlag. Flag 1 shows download tasks and the download
 * folder size; flag 2 shows upload tasks, a photo backup card and a folder sync card. onResume
 * rebuilds everything through initData and then initView, so the lists and the inflated views
 * always match the latest database query. Outside code drives updates through upDateProgress,
 * finishTask, the backup and sync progress methods and the two status-change methods, which read
 * the shared HomeCloudData.taskService for sizes and states.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.FileManageActivity;
import com.lenovo.homecloudpad.LocalFileListActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.WifyReceiver;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.utils.TaskDBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskPage extends ScrollViewPage implements OnClickListener {
	
	private Context context;
	private int pageFlag;
	private List<TaskFileData> taskData;
	/**
	 * Task item views in display order; always kept in step with unFinishViewMap, whose keys are
	 * task URIs, so finishTask can remove an item by URI from both.
	 */
	private List<View> unFinishViewList;
	private HashMap<String,View> unFinishViewMap;
	private LinearLayout parentView;
	private RelativeLayout localDownLoadFolderContainer;
	
	private TextView fileSizeTextView;
	/**
	 * Formatted total size of the local download folder, shown in fileSizeTextView; it is
	 * recomputed whenever a task finishes.
	 */
	private String localDownLoadSize;
	
	private RelativeLayout localPhotoView;
	private RelativeLayout localMusicView;
	private RelativeLayout localVideoView;
	
	private View titleView;
	
	//进度条
	private ProgressBar backUpProgress;
	private TextView backUpFinishPercent;
	//按钮图片
	private ImageButton backUpBtn;
	//备份动画
	private Animation animation;
	private Animation synAnimation;
	//备份文件的各种名字
	private TextView backUpTitle;
	private TextView backUpcontent;
	private TextView backSize;
	
	private ProgressBar synProgress;
	private TextView synFinishPercent;
	private ImageButton synBtn;
	private TextView synTitle;
	private TextView syncontent;
	private TextView synSize;
	private ImageView syncWarm;

	public TaskPage(Context context, int pageFlag) {
		super(context);
		this.context = context;
		this.pageFlag = pageFlag;
	}
	
	/**
	 * Resets the list and map before querying, so a second onResume does not keep views from the
	 * previous build. Flag 1 also refreshes the download folder size; any other flag leaves
	 * taskData empty.
	 */
	private void initData() {
		taskData = new ArrayList<TaskFileData>();
		unFinishViewList = new ArrayList<View>();
		unFinishViewMap = new HashMap<String, View>();
		switch (pageFlag) {
		case 1:
			taskData = TaskDBUtil.queryTable(context, 1,null);
			getLocalDownLoadFileInfo();
			break;
		case 2:
			taskData = TaskDBUtil.queryTable(context, 2,null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sums file lengths of the direct children of the download folder only, with no recursion. If
	 * storage is not mounted it reports 0. If the folder is missing it creates it and reports 0. A
	 * null listFiles result, such as an I/O error, counts as an empty folder.
	 */
	private void getLocalDownLoadFileInfo() {
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); // 获取sd卡
        if (sdCardExist) {
        	long filesSize = 0;
        	File dir = new File(Constant.LOCAL_DOWNLOAD_FOLDER);
        	File existDir = new File(dir.getPath());
        	if(existDir.exists()) {
        		File[] fileList = dir.listFiles();
        		if (fileList == null) {
        			fileList = new File[0];
        		}
        		for(File file : fileList) {
        			filesSize += file.length();
        		}
        		setLocalDownLoadFolderInfo(filesSize);
        	} else {
        		existDir.mkdir();
        		setLocalDownLoadFolderInfo(0);
        	}
        } else {
        	setLocalDownLoadFolderInfo(0);
        }
	}
	
	private void setLocalDownLoadFolderInfo(long filesSize) {
		localDownLoadSize = FileTools.sizeFormat(filesSize);
	}
	
	/**
	 * Clears old children first, because the layout is inflated into this view itself and a
	 * repeated onResume would otherwise stack copies. The title view is built here but only added
	 * to the container by initItem.
	 */
	private void initView() {
	    removeAllViews();
		View root = LayoutInflater.from(context).inflate(R.layout.task_page_view, this);
		parentView = (LinearLayout)root.findViewById(R.id.item_container);
		localDownLoadFolderContainer = (RelativeLayout)root.findViewById(R.id.local_download_folder_container);
		localPhotoView = (RelativeLayout)root.findViewById(R.id.local_photo_folder_container);
		localMusicView = (RelativeLayout)root.findViewById(R.id.local_music_folder_container);
		localVideoView = (RelativeLayout)root.findViewById(R.id.local_video_folder_container);
		
		localDownLoadFolderContainer.setOnClickListener(this);
		localPhotoView.setOnClickListener(this);
		localMusicView.setOnClickListener(this);
		localVideoView.setOnClickListener(this);
		
		fileSizeTextView = (TextView)root.findViewById(R.id.folder_size);
		fileSizeTextView.setText(localDownLoadSize);
		
		switch (pageFlag) {
		case 1:
			titleView = loadItemTitle(getResources().getString(R.string.task_item_title_downloading));
			break;
		case 2:
			titleView = loadItemTitle(getResources().getString(R.string.task_item_title_uploading));
			// The upload page hides the download folder entry and shows the photo, music and video
			// shortcuts instead.
			localDownLoadFolderContainer.setVisibility(View.GONE);
			localPhotoView.setVisibility(View.VISIBLE);
			localMusicView.setVisibility(View.VISIBLE);
			localVideoView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		initItem();
	}
	
	/**
	 * Page 2 always shows its title, backup card and sync card, even with no tasks. Page 1 adds
	 * its title only when at least one task item exists, and finishTask removes it again when the
	 * last item goes.
	 */
	private void initItem() {
		for(TaskFileData data:taskData) {
			View itemView = loadTaskItem(data);
			unFinishViewList.add(itemView);
			unFinishViewMap.put(data.getUri(), itemView);
		}

		if (pageFlag == 2) {
			parentView.addView(titleView);
			parentView.addView(loadPhotoBackView());
			parentView.addView(loadSynView());
		}
		
		if(unFinishViewList.size() > 0) {
			if(pageFlag == 1) {
				parentView.addView(titleView);
			}
			for(View view:unFinishViewList){
				parentView.addView(view);
			}
		}
	}
	
	private View loadItemTitle(String title) {
		View itemTitleView = LayoutInflater.from(context).inflate(R.layout.task_page_list_title, null);
		TextView titleTextView = (TextView)itemTitleView.findViewById(R.id.title);
		titleTextView.setText(title);
		return itemTitleView;
	}
	
	/**
	 * Builds the backup card and sets it to the current service state through backUpStatusChange.
	 * That call needs the button and text fields assigned above, so it must stay after the
	 * findViewById calls.
	 */
	private View loadPhotoBackView() {
		//设置图片动画
		animation = AnimationUtils.loadAnimation(context, R.anim.task_backup);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		
		//开始布局
		final View backUpView = LayoutInflater.from(context).inflate(R.layout.photo_backup_layout, null);
		ImageView backUpLogo = (ImageView)backUpView.findViewById(R.id.backup_photo_logo);
		backUpLogo.setBackgroundResource(R.drawable.photo_back_file);
		
		backUpFinishPercent = (TextView)backUpView.findViewById(R.id.backup_has_finish_percent);
		backUpProgress = (ProgressBar)backUpView.findViewById(R.id.backup_progress);
		// Percent done. For example, 300 of 1200 backed up gives 300*100.0/1200 = 25.
		int persent = (int) (HomeCloudData.taskService.getHasBackSize()*100.0F/HomeCloudData.taskService.getBackSize());
		backUpProgress.setProgress(persent);
		
		backUpBtn = (ImageButton)backUpView.findViewById(R.id.upload_btn);
		backUpTitle = (TextView)backUpView.findViewById(R.id.back_photo_file_name);
		backUpcontent = (TextView)backUpView.findViewById(R.id.back_photo_folder_content);
		backSize = (TextView)backUpView.findViewById(R.id.back_photo_size);
		backUpStatusChange(HomeCloudData.taskService.getBackUpStatus());
		
		// The handler reads the live service status on each click, not a cached one. Status 0
		// starts a check and disables the button until a status change re-enables it; 2 pauses; 3
		// and 4 resume at once if getWifyStatus reports true, otherwise they register a wait with
		// code 1.
		backUpBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch (HomeCloudData.taskService.getBackUpStatus()) {
				case 0:
					v.startAnimation(animation);
					v.setClickable(false);
					HomeCloudData.taskService.checkBackUp();
					break;
				case 2:
					HomeCloudData.taskService.pauseTask(null);
					break;
				case 3:
				case 4:
					if(WifyReceiver.getWifyStatus(context)) {
						HomeCloudData.taskService.continueBackUp();
					} else {
						HomeCloudData.taskService.waitWify(1);
					}
					break;
				default:
					break;
				}
			}
		});
		
		return backUpView;
	}
	
	private View loadSynView() {
		//设置图片动画
		animation = AnimationUtils.loadAnimation(context, R.anim.task_backup);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		synAnimation = animation;
		animation = AnimationUtils.loadAnimation(context, R.anim.task_backup);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		//开始布局
		View synView = LayoutInflater.from(context).inflate(R.layout.syn_page_layout, null);

		synFinishPercent = (TextView)synView.findViewById(R.id.syn_has_finish_percent);
		synProgress = (ProgressBar)synView.findViewById(R.id.syn_progress);
		int persent = (int) (HomeCloudData.taskService.getHasSyncSize()*100.0F/HomeCloudData.taskService.getSyncSize());
		synProgress.setProgress(persent);
		
		synBtn = (ImageButton)synView.findViewById(R.id.syn_btn);
		syncWarm = (ImageView)synView.findViewById(R.id.sync_warn);
		synTitle = (TextView)synView.findViewById(R.id.syn_file_name);
		syncontent = (TextView)synView.findViewById(R.id.syn_folder_content);
		synSize = (TextView)synView.findViewById(R.id.syn_size);
		
		// Applies the current sync state and error code, which also sets which content views are
		// visible.
		synpStatusChange(HomeCloudData.taskService.getSynStatus(), HomeCloudData.taskService.getSyncErroe());
		
		synBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Same flow as the backup button, with waitWify code 2. Status 5 starts a new
			    // directory check just like status 0.
			    switch (HomeCloudData.taskService.getSynStatus()) {
                case 0:
                    v.startAnimation(synAnimation);
                    v.setClickable(false);
                    HomeCloudData.taskService.syncDirCheck();
                    break;
                case 2:
                    HomeCloudData.taskService.pauseSync();
                    break;
                case 3:
                case 4:
                    if(WifyReceiver.getWifyStatus(context)) {
                        HomeCloudData.taskService.continueSync();
                    } else {
                        HomeCloudData.taskService.waitWify(2);
                    }
                    break;
                case 5:
                    v.startAnimation(synAnimation);
                    v.setClickable(false);
                    HomeCloudData.taskService.syncDirCheck();
                    break;
                default:
                    break;
                }
			}
		});
		return synView;
	}
	
	/**
	 * Builds one task row. The TaskFileData goes into the view tag so upDateProgress can later
	 * update the transferred size of the same object.
	 */
	private View loadTaskItem(final TaskFileData data) {
		final View item = LayoutInflater.from(context).inflate(R.layout.task_page_list_view, null);
		//将信息设置到item，方便查询
		item.setTag(data);
		
		final Button pauseBtn = (Button)item.findViewById(R.id.pause);
		final ImageView warnView = (ImageView)item.findViewById(R.id.task_warn);
		ImageView logo= (ImageView)item.findViewById(R.id.logo);
		// FileTools.getType returns a type char for the file name; 'm', 'v' and 'p' get their own
		// icons, anything else gets the generic file icon.
		if(FileTools.getType(data.getFileName()) == 'm') {
			logo.setImageResource(R.drawable.task_music);
		} else if(FileTools.getType(data.getFileName()) == 'v') {
			logo.setImageResource(R.drawable.task_video);
		} else if(FileTools.getType(data.getFileName()) == 'p') {
			logo.setImageResource(R.drawable.task_photo);
		} else {
			logo.setImageResource(R.drawable.task_file);
		}
		
		// A stored status of "0" marks the task as failed with the warning icon. The pause flag
		// "1" shows the stop icon and "0" the start icon; any other value leaves the layout
		// default.
		if("0".equals(data.getStatus())) {
			warnView.setVisibility(View.VISIBLE);
		} else {
			warnView.setVisibility(View.INVISIBLE);
		}
		
		if("1".equals(data.getPause())) {
			pauseBtn.setBackgroundResource(R.drawable.task_icon_stop_selector);
		} else if("0".equals(data.getPause())) {
			pauseBtn.setBackgroundResource(R.drawable.task_icon_start_selector);
		}
		final Button deleteBtn = (Button)item.findViewById(R.id.delete);
		final TextView finishPercent = (TextView)item.findViewById(R.id.has_finish_percent);
		final ProgressBar progressBar = (ProgressBar)item.findViewById(R.id.progress);
		TextView fileInfoTextView = (TextView)item.findViewById(R.id.file_name);
	    String fileInfoStr = data.getFileName();
	    TextView fileSizeView = (TextView)item.findViewById(R.id.file_size);
	    fileSizeView.setText(FileTools.sizeFormat(data.getFileSize()));
	    fileInfoTextView.setText(fileInfoStr);
	    
	    int per = 0;
	    // Downloads measure progress from the partial file <dir>/<name>.tmp. For example, fileSize
	    // 2000 with a 500-byte .tmp gives 500*100/2000 = 25. A missing .tmp counts as 0. Uploads
	    // use the stored transmission size instead.
	    if(pageFlag == 1) {
			//设置下载进度条
			String saveDir = "";
			if(data.getSrc() != null) {
				 saveDir = data.getSrc();
			} else {
				saveDir = Constant.LOCAL_DOWNLOAD_FOLDER;
			}
			File path = new File(saveDir + File.separator + data.getFileName() + ".tmp");
			long tmpTransSize = 0;
			// A zero-length file is shown as complete; this also keeps the division below from
			// dividing by zero.
			if(data.getFileSize() == 0) {
				per = 100;
			} else {
				if (path != null && path.exists()) {
					tmpTransSize = path.length();
				}
				per = (int)(tmpTransSize*100/data.getFileSize());
			}
		} else if (pageFlag == 2){
			if(data.getFileSize() == 0) {
				per = 100;
			} else {
				per = (int) (data.getTransmissionSize()*100/data.getFileSize());
			}
		}
	    finishPercent.setText(String.valueOf(per+"%"));
	    progressBar.setProgress(per);
	    
		// The button is disabled while it runs so repeated taps are ignored. The row is queried
		// again by URI so the decision uses the current database pause and status values, not the
		// ones captured when the row was built.
		pauseBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				List<TaskFileData> list = TaskDBUtil.queryTable(getContext(), pageFlag,data.getUri());
				if(null != list && list.size() > 0) {
					TaskFileData tempData = list.get(0);
					// Pause flag "1" with status "1" means running, so the task is paused. Pause
					// flag "0" re-queues the fresh database row with the download or upload
					// service and clears the warning.
					if("1".equals(tempData.getPause())) {
						if("1".equals(tempData.getStatus())) {
							HomeCloudData.taskService.pauseTask(data);
							pauseBtn.setBackgroundResource(R.drawable.task_icon_start_selector);
						}
					} else if("0".equals(tempData.getPause())) {
						if(pageFlag == 1) {
							HomeCloudData.taskService.addDownLoad(tempData);
						} else if(pageFlag == 2) {
							HomeCloudData.taskService.addUpLoad(tempData);
						}
						pauseBtn.setBackgroundResource(R.drawable.task_icon_stop_selector);
						warnView.setVisibility(View.INVISIBLE);
					}
				}
				v.setEnabled(true);
			}
		});
		
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes only if the task still exists in the database. The deletion runs only
				// after the user confirms in the dialog.
				final List<TaskFileData> list = TaskDBUtil.queryTable(getContext(), pageFlag,data.getUri());
				if(null != list && list.size() > 0) {
				    final ConfirmAlertDialog dialog = new ConfirmAlertDialog(context,
	                        R.string.menu_list_delete, R.string.task_delete_confirm);
				    dialog.showDialog(new OnClickListener(){
				        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            //执行删除任务
                            TaskFileData tempData = list.get(0);
                            if(pageFlag == 1) {
                                // When the task has a non-empty save folder, it is passed on so
                                // the service can find its files there; otherwise the shorter
                                // overload is used.
                                if(tempData.getSrc() != null && !tempData.getSrc().equals("")) {
                                    HomeCloudData.taskService.delDownLoad(tempData.getUri(),
                                            tempData.getFlag(),false,tempData.getSrc());
                                } else {
                                    HomeCloudData.taskService.delDownLoad(tempData.getUri(),
                                            tempData.getFlag(),false);
                                }
                            } else if(pageFlag == 2) {
                                HomeCloudData.taskService.delUpLoad(tempData.getUri(),tempData.getFlag());
                            }
                            finishTask(data.getUri(), false);
                        }
				    });
			    }
			}
		});
		
		return item;
	}
	
	/**
	 * Drops the row for this URI from the screen, the list and the map. The download title is
	 * removed once no rows remain on page 1. The folder size is then recomputed, because a
	 * finished or deleted download changes the folder's contents.
	 */
	public void finishTask(String uri,boolean showMsg) {
		View view = unFinishViewMap.get(uri);
		parentView.removeView(view);
		unFinishViewList.remove(view);
		unFinishViewMap.remove(uri);
		if(unFinishViewList.size() == 0 && pageFlag == 1) {
			parentView.removeView(titleView);
		}
		getLocalDownLoadFileInfo();
		fileSizeTextView.setText(localDownLoadSize);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.local_download_folder_container:
			    Intent localDownLoadListIntent = new Intent(new Intent(context,LocalFileListActivity.class));
			    localDownLoadListIntent.setFlags(3);
			    context.startActivity(localDownLoadListIntent);
				((Activity) context).overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
				break;
			case R.id.local_photo_folder_container:
                Intent photoIntent = new Intent(context,FileManageActivity.class);
                photoIntent.setFlags(7);
                context.startActivity(photoIntent);
                ((Activity) context).overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
				break;
			case R.id.local_music_folder_container:
                Intent musicIntent = new Intent(context,FileManageActivity.class);
                musicIntent.setFlags(8);
                context.startActivity(musicIntent);
                ((Activity) context).overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
				break;
			case R.id.local_video_folder_container:
                Intent videoIntent = new Intent(context,FileManageActivity.class);
                videoIntent.setFlags(9);
                context.startActivity(videoIntent);
                ((Activity) context).overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
				break;
	    }
	}

	@Override
	public void onDestory() {
	}

	@Override
	public void onResume() {
		// The order matters: initData must fill taskData and the size before initView reads them.
		initData();
		initView();
		getLocalDownLoadFileInfo();
		fileSizeTextView.setText(localDownLoadSize);
	}
	
	/**
	 * progress and trans arrive as decimal strings and are cut at the first '.'. For example,
	 * "42.7" becomes "42" and "1024.0" becomes "1024". "NaN" is ignored. A negative value such as
	 * "-1.0" → "-1" marks the row with the warning icon and the start icon. Rows whose URI is not
	 * in the map are skipped.
	 */
	public void upDateProgress(String uri,String progress,String trans) {
		if(unFinishViewMap.containsKey(uri)) {
			View itemView = unFinishViewMap.get(uri);
			TaskFileData data = (TaskFileData) itemView.getTag();
			TextView finishPercent = (TextView)itemView.findViewById(R.id.has_finish_percent);
		    ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progress);
		    int firstPoint = progress.indexOf('.');
		    if(firstPoint == -1) {
		    	firstPoint = progress.length();
		    }
		    String pro = progress.substring(0, firstPoint);
		    int secodePoint = trans.indexOf('.');
		    if(secodePoint == -1) {
		    	secodePoint = trans.length();
		    }
		    String tranStr = trans.substring(0, secodePoint);
		    if(pro.equals("NaN")) {
		    	
		    } else {
		    	//标注出有异常
		    	if(Float.parseFloat(pro) < 0) {
		    		itemView.findViewById(R.id.task_warn).setVisibility(View.VISIBLE);
		    		itemView.findViewById(R.id.pause).setBackgroundResource(R.drawable.task_icon_start_selector);
		    	} else {
		    		itemView.findViewById(R.id.task_warn).setVisibility(View.INVISIBLE);
		    		data.setTransmissionSize(Long.parseLong(tranStr));
		    		progressBar.setProgress(Integer.parseInt(pro));
		    		finishPercent.setText(pro + "%");
		    	}
		    }
		}
	}
	
	/**
	 * An empty backup total counts as 100. Otherwise, for example, 250 of 1000 gives 25. A value
	 * of 0 leaves the bar and text unchanged.
	 */
	public void upDateBackUpProgress() {
		float progress;
		if(HomeCloudData.taskService.getBackSize() == 0) {
			progress = 100;
		} else {
			progress = (float)HomeCloudData.taskService.getHasBackSize()*100/HomeCloudData.taskService.getBackSize();
		}
		if (progress > 0) {
            backUpProgress.setProgress((int) progress);
            backUpFinishPercent.setText(String.valueOf((int)progress + "%"));
        }
	}
	
	public void upDataSyncProgress() {
		float progress;
		if(HomeCloudData.taskService.getSyncSize() == 0) {
			progress = 100;
		} else {
			// Multiplies by 100L before dividing, so the percent is formed from the full product.
			// For example, 333 of 1000 gives 33300/1000 = 33. An empty total counts as 100, and 0
			// leaves the display unchanged.
			progress = HomeCloudData.taskService.getHasSyncSize()*100L/HomeCloudData.taskService.getSyncSize();
		}
		if (progress > 0) {
			synProgress.setProgress((int) progress);
			synFinishPercent.setText(String.valueOf((int)progress+"%"));
		}
	}
	
	/**
	 * Every state first stops the spin and re-enables the button, so only state 1, which restarts
	 * the animation and disables it, leaves the button locked. Each case sets its own mix of
	 * title, content text, size and progress visibility.
	 */
	public void backUpStatusChange(int status) {
		backUpBtn.clearAnimation();
		backUpBtn.setClickable(true);
		switch (status) {
			case 0:
			    backUpBtn.setImageDrawable(getResources().getDrawable(R.drawable.photo_backup_selector));
				backUpTitle.setText(getResources().getString(R.string.photo_has_backup));
				// The idle state shows the last backup time from the database, formatted into the
				// task_last_backup_time string.
				backUpcontent.setText(String.format(context.getResources().getString(
						R.string.task_last_backup_time), TaskDBUtil.getLastBackUpTime(context)));
				backUpProgress.setVisibility(View.GONE);
				backUpFinishPercent.setVisibility(View.GONE);
				backSize.setVisibility(View.GONE);
				backUpcontent.setVisibility(View.VISIBLE);
				break;
			case 1:
				backUpBtn.setImageDrawable(getResources().getDrawable(R.drawable.photo_backup_selector));
				backUpBtn.startAnimation(animation);
				backUpBtn.setClickable(false);
				backUpTitle.setText(getResources().getString(R.string.photo_has_backup));
				backUpcontent.setText(getResources().getString(R.string.task_checking));
				backUpProgress.setVisibility(View.GONE);
                backUpFinishPercent.setVisibility(View.GONE);
                backUpcontent.setVisibility(View.VISIBLE);
				break;
			case 2:
				backUpBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_stop_selector));
				backUpTitle.setText(getResources().getString(R.string.task_backuping));
				backSize.setText(FileTools.sizeFormat(HomeCloudData.taskService.getBackSize()));
				backSize.setVisibility(View.VISIBLE);
				backUpProgress.setVisibility(View.VISIBLE);
				backUpFinishPercent.setVisibility(View.VISIBLE);
				float progress1 = (float)HomeCloudData.taskService.getHasBackSize()*100/HomeCloudData.taskService.getBackSize();
				backUpProgress.setProgress((int)progress1);
				backUpFinishPercent.setText(String.valueOf((int)progress1 + "%"));
				backUpcontent.setVisibility(View.GONE);
				break;
			case 3:
				backUpBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_start_selector));
				backUpTitle.setText(getResources().getString(R.string.task_pause_backing));
				backUpProgress.setVisibility(View.VISIBLE);
				backUpFinishPercent.setVisibility(View.VISIBLE);
				float progress2 = (float)HomeCloudData.taskService.getHasBackSize()*100/HomeCloudData.taskService.getBackSize();
				backUpProgress.setProgress((int)progress2);
				backUpFinishPercent.setText(String.valueOf((int)progress2 + "%"));					
				// Redraws the bar through the shared helper, which also covers a zero total; for a
				// positive percent it writes the same value set just above.
				upDateBackUpProgress();
				backUpcontent.setVisibility(View.GONE);
				break;
			case 4:
				backUpBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_start_selector));
				backUpTitle.setText(getResources().getString(R.string.task_pause_backing));
				backUpcontent.setText(getResources().getString(R.string.task_waiting_wifi));
				backUpProgress.setVisibility(View.GONE);
				backUpFinishPercent.setVisibility(View.GONE);
				backUpcontent.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * error is the service's sync error code. -1 means no error, and 0, 1 and 2 replace the
	 * last-sync text with a specific failure message and show the warning icon. The other states
	 * hide that icon.
	 */
	public void synpStatusChange(int status,int error) {
		synBtn.clearAnimation();
		synBtn.setClickable(true);
		switch (status) {
			case 0:
			    synBtn.setImageDrawable(getResources().getDrawable(R.drawable.photo_backup_selector));
			    synTitle.setText(getResources().getString(R.string.sync_folder));
			    syncontent.setText(String.format(context.getResources().getString(
						R.string.task_last_sync_time), TaskDBUtil.getLastSynTime(context)));
				synProgress.setVisibility(View.GONE);
				synFinishPercent.setVisibility(View.GONE);
				synSize.setVisibility(View.GONE);
	            syncontent.setVisibility(View.VISIBLE);
	            if(error != -1) {
	            	//判断同错误的指情况来设置
	            	syncWarm.setVisibility(View.VISIBLE);
	            	switch (error) {
					case 0:
						syncontent.setText(context.getResources().getString(R.string.sync_readfile_erroe));
						break;
					case 1:
						// Error 1 inserts the service's sync file count into the sync_fail_num
						// message.
						syncontent.setText(String.format(context.getResources().getString(R.string.sync_fail_num), HomeCloudData.taskService.getSyncFileNum()));
						break;
					case 2:
						syncontent.setText(String.format(context.getResources().getString(R.string.sync_fail), TaskDBUtil.getLastSynTime(context)));
						break;
					default:
						break;
					}
	            }
				break;
			case 1:
			    synBtn.setImageDrawable(getResources().getDrawable(R.drawable.photo_backup_selector));
			    synBtn.startAnimation(synAnimation);
			    synBtn.setClickable(false);
			    synTitle.setText(getResources().getString(R.string.sync_folder));
			    syncontent.setText(getResources().getString(R.string.task_checking));
                synProgress.setVisibility(View.GONE);
                synFinishPercent.setVisibility(View.GONE);
                syncontent.setVisibility(View.VISIBLE);
                syncWarm.setVisibility(View.GONE);
				break;
			case 2:
                synBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_stop_selector));
                synTitle.setText(getResources().getString(R.string.task_syning));
                synSize.setText(FileTools.sizeFormat(HomeCloudData.taskService.getSyncSize()));
                synSize.setVisibility(View.VISIBLE);
                synProgress.setVisibility(View.VISIBLE);
                synFinishPercent.setVisibility(View.VISIBLE);
                // The running and paused states both show the total sync size and the current
                // percent. For example, 50 of 200 gives 25%.
                float progress1 = (float)HomeCloudData.taskService.getHasSyncSize()*100/HomeCloudData.taskService.getSyncSize();
                synProgress.setProgress((int)progress1);
                synFinishPercent.setText(String.valueOf((int)progress1 + "%"));
                syncontent.setVisibility(View.GONE);
                syncWarm.setVisibility(View.GONE);
				break;
			case 3:
                synBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_start_selector));
                synTitle.setText(getResources().getString(R.string.task_pause_syn));
                synSize.setText(FileTools.sizeFormat(HomeCloudData.taskService.getSyncSize()));
                synSize.setVisibility(View.VISIBLE);
                synProgress.setVisibility(View.VISIBLE);
                synFinishPercent.setVisibility(View.VISIBLE);
                float progress2 = (float)HomeCloudData.taskService.getHasSyncSize()*100/HomeCloudData.taskService.getSyncSize();
                synProgress.setProgress((int)progress2);
                synFinishPercent.setText(String.valueOf((int)progress2 + "%"));
                syncontent.setVisibility(View.GONE);
                syncWarm.setVisibility(View.GONE);
				break;
			case 4:
                synBtn.setImageDrawable(getResources().getDrawable(R.drawable.task_icon_start_selector));
                synTitle.setText(getResources().getString(R.string.task_pause_syn));
                syncontent.setText(getResources().getString(R.string.task_waiting_wifi));
                synSize.setVisibility(View.GONE);
                synProgress.setVisibility(View.GONE);
                synFinishPercent.setVisibility(View.GONE);
                syncontent.setVisibility(View.VISIBLE);
                syncWarm.setVisibility(View.GONE);
				break;
			}
		}
}
