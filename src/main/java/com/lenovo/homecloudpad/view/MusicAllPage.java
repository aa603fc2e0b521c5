/*
 * Shows every music item from the current media server as a scrolling list and runs per-item
 * actions. refreshList loads pages through GetMediaData, setDataList appends each page to
 * mDataList, and MusicAllAdapter draws the rows, marking the one whose URL matches mCurrentUrl.
 * Download, share and delete all first ask HC_Action for the file's physical path and then branch
 * in mAsyCallBackListener on mOprator, so mOprator and the row position must be set before that
 * request. Share downloads into the share cache and tracks progress through a broadcast receiver,
 * while a finished delete removes the row at once or through RefreshHandler polling.
 */
package com.lenovo.homecloudpad.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.MusicUtils;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.MediaMenuData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.dialog.ShareCircleProgressDialog;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.utils.FileTools;
import com.pv.twonky.mediacontrol.Bookmark;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class MusicAllPage extends MediaPage
{

	private static final String TAG = "MusicAllPage";

	/**
	 * Load task of the latest refreshList call, kept so onStop can cancel it while it runs.
	 */
	private GetMediaDataAsyncTask task;
	
	private ArrayList<MediaDataM> mDataList = new ArrayList<MediaDataM>();
	
	private ImageLoadConfig mImageLoadConfig;
	
	private ImageLoad mImageLoad;

	/**
	 * URL of the track now playing; a row shows its play icon only when its URL equals this.
	 */
	private String mCurrentUrl;

	private PlayControl mPlayControl;
	
	private CircleProgressDialog mDialog = null;

	private ShareCircleProgressDialog mShareDialog;

	/**
	 * String resource id of the pending menu action (download, share or delete), read by the path
	 * callback and the share receiver to pick a branch.
	 */
	private int mOprator;
	
	private ShareProgressReceiver mShareProgressReceiver;
	
	private boolean mIsPop = false;
	
	/**
	 * Row whose menu button was tapped last; set before the popup opens so the menu listener knows
	 * which item it acts on.
	 */
	private int mLastClickPosition;

	/**
	 * Row copied from mLastClickPosition when share or delete is chosen; a finished delete removes
	 * this index from mDataList.
	 */
	private int mPosition;
	
	public MusicAllPage(Context context) {
		super(context);
		initView();
	}
	
	public MusicAllPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public MusicAllPage(Context context, Bookmark bookMark, PlayControl playControl)
	{
		super(context, bookMark);
		mPlayControl = playControl;
		initView();
	}
	
	/**
	 * mIsPop is assigned before initView because initView reads it to hide the count view and
	 * divider lines.
	 */
	public MusicAllPage(Context context, Bookmark bookMark, PlayControl playControl, boolean isPop)
	{
		super(context, bookMark);
		mPlayControl = playControl;
		mIsPop = isPop;
		initView();
	}
	
	@Override
	public void onResume()
	{
		NLog.e(TAG, "onResume");
		// A pending refresh empties both the base page data and the local list and redraws the
		// empty list before asking for data again, so old rows are not mixed with the new ones.
		if (mNeedRefresh) {
			NLog.e(TAG, "mNeedRefresh");
			clearPageData();
			mDataList.clear();
			mAdapter.notifyDataSetChanged();
			refreshList();
		}
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		// Only a task in RUNNING state is cancelled; cancel(true) keeps AsyncTask from delivering
		// its result to a stopped page.
		if(task !=null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(true);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// Drops queued delete-refresh messages and nulls mHandler, which the delete callback
		// checks before it schedules more polling.
		mHandler.removeMessages(0);
		mHandler = null;
		unregisterShareReceiver();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Once the started activity returns, the remembered media mark is played on the remembered
		// renderer as music.
		mPlayControl.playTo(mRendenerMark, mMediaMark, getContext(),Constant.DEFAULT_PLAY_TO_MUSIC);
	}

	@Override
	protected void initView() {
		super.initView();
		mImageLoadConfig = ImageLoadConfig.getInstance(getContext());
		mImageLoad = ImageLoad.getInstance();
		mImageLoad.init(mImageLoadConfig);
		this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		if (mIsPop) {
			mCountVew.setVisibility(View.GONE);
			mLeftLine.setVisibility(View.GONE);
			mRightLine.setVisibility(View.GONE);
			mListView.setSelector(new ColorDrawable(0));
		}
		mListView.setOnItemClickListener(mOnItemClickListener);
		mAdapter = new MusicAllAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions past the data (such as a footer) are ignored. Internet items are refused;
			// any other row plays the whole loaded list from the tapped index, e.g. 30 rows loaded
			// and row 4 tapped gives playAll an array of 30 starting at 4.
			if (position < mAdapter.getCount()) {
				if (mDataList.get(position).getInternet() == 1) {
					Toast.makeText(getContext().getApplicationContext(), R.string.internet_music_player_no_support,
							Toast.LENGTH_SHORT).show();
				} else {
					ArrayList<MediaDataM> musicData = mDataList;
					MediaDataM[] array = new MediaDataM[musicData.size()];
					musicData.toArray(array);
					MusicUtils.playAll(getContext(), array, position);
				}
			}
		}
	};
	
	@Override
	void refreshList() {
		// Requests the page after mNextOrderId and keeps the returned task so onStop can cancel
		// it.
		boolean isNet = HomeCloudData.isNetRequest(getContext());
		task  = GetMediaData.getInstance().getMediaAll(mListener, mBookmark, mNextOrderId, isNet);
	}

	@Override
	ArrayList<? extends Object> setDataList(ArrayList<? extends Object> result)
	{
		mDataList.addAll((Collection<? extends MediaDataM>) result);
		return mDataList;
	}
	
	/**
	 * Stores the URL, then redraws every row so the play icon moves to the matching row.
	 */
	public void updatePlayInfo(String url)
	{
		url(url);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Synchronized so the URL write is guarded by the page's monitor; the returned value goes
	 * unused by updatePlayInfo.
	 */
	private synchronized String url(String url) {
		mCurrentUrl = url;
		return mCurrentUrl;
	}
	
	/**
	 * Reads mDataList directly and handles both per-row buttons with one click listener, which
	 * finds the row through a position tag.
	 */
	private class MusicAllAdapter extends BaseAdapter implements View.OnClickListener
	{

		private LayoutInflater mInflater;

		private class ViewHolder {
			TextView name;
			TextView album;
			TextView autor;
			ImageView cover;
			ImageButton menu;
			ImageView playIcon;
			ImageButton playTo;
		}
		public MusicAllAdapter() {
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public MediaDataM getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handlers work from positions, not ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
		
			// A new row view is inflated only when there is no recycled one; the holder kept in
			// its tag saves repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.music_item, parent, false);
				holder = new ViewHolder();
				holder.cover= (ImageView) convertView.findViewById(R.id.cover);
				holder.name = (TextView) convertView.findViewById(R.id.music_name);
				holder.menu= (ImageButton) convertView.findViewById(R.id.menu_button);
				holder.autor = (TextView) convertView.findViewById(R.id.music_autor);
				holder.album = (TextView) convertView.findViewById(R.id.music_album);
				holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
				holder.playTo= (ImageButton) convertView.findViewById(R.id.play_to_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MediaDataM data = getItem(position);
			holder.name.setText(data.getTitle());
			holder.autor.setText(data.getAuthor());
			holder.album.setText(data.getAlbum());
			// INVISIBLE rather than GONE keeps the icon's space, so text does not shift; a null
			// mCurrentUrl hides the icon on all rows.
			if ((mCurrentUrl != null) && mCurrentUrl.equals(data.getUrl())) {
				holder.playIcon.setVisibility(ImageView.VISIBLE);
			} else {
				holder.playIcon.setVisibility(ImageView.INVISIBLE);
			}
			// Clears any compound drawables a recycled view may still have on the title.
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Items with a thumbnail load their cover asynchronously through the image loader;
			// others get the default drawable, which also replaces an image left in a recycled
			// view.
			if (data.getThumbnail() != null) {
				mImageLoad.displayImage(data.getThumbnail(), holder.cover,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStart() {
							}

							@Override
							public void onLoadingFailed(FailDisplayReason failReason) {
							}

							@Override
							public void onLoadingCancelled() {
							}

							@Override
							public void onLoadingComplete(Bitmap bitmap) {
							}
						});
			} else {
				holder.cover.setImageResource(R.drawable.video_default);
			}
			holder.playTo.setOnClickListener(this);
			holder.menu.setOnClickListener(this);
			// The position is stored on the buttons because views are recycled; onClick reads it
			// back to find the item now shown in that row.
			holder.playTo.setTag(R.id.tag_position, position);
			holder.menu.setTag(R.id.tag_position, position);
			return convertView;	
		}

		@Override
		public void onClick(View v) {
			
			// Play-to sends the item's bookmark with a null renderer mark. The menu button records
			// its row in mLastClickPosition before opening the popup, since the menu listener
			// reads only that field.
			switch(v.getId())
			{
				case R.id.play_to_button:
					int pos = (Integer) v.getTag(R.id.tag_position);
					String mediaMark = getItem(pos).getBookmark();
					mPlayControl.playTo(null, mediaMark, getContext(),Constant.DEFAULT_PLAY_TO_MUSIC);
					break;
				case R.id.menu_button:
					mLastClickPosition = (Integer) v.getTag(R.id.tag_position);
					showMenu(v);
					break;
			}
		}	
	}
	
	
	/**
	 * The file name is the part after the last "/", e.g. "/a/b/song.mp3" gives "song.mp3". A
	 * cached copy is shared at once. Otherwise size is a byte count: "15728640" is 15.0 MiB, over
	 * 10, so the user is asked first. Smaller files download directly only when getNetType returns
	 * 1; other network types also ask first.
	 */
	private void checkFile(String path, String size){
		String fileName = path.substring(path.lastIndexOf("/")+1);
		File f = new File(Constant.SHARE_CACHE_FOLDER+File.separator+fileName);
		if(f.exists()){
			share("", Constant.SHARE_CACHE_FOLDER+File.separator+fileName);
		}else{
			if(Long.parseLong(size)/(1024.0*1024.0) > 10){
				showInternetShareDialog(fileName, path,size);
			}else{
				int net = ((BeaconApplication)getContext().getApplicationContext()).getNetType();
				if(net == 1){
					fileDownload(fileName,path,size);
				}else{
					showInternetShareDialog(fileName, path,size);
				}
			}
		}
	}
	
	/**
	 * Opens a progress dialog at "0%" whose cancel removes the queued download by URI and stops
	 * listening. Any older receiver is unregistered before the new one is registered, so only one
	 * is registered at a time. The download is queued with the share flag and zero bytes
	 * transferred.
	 */
	private void fileDownload( String fileName, String path, String size) {
		final String uriCancel = path;
		mShareDialog = ShareCircleProgressDialog.show(getContext(), getContext().getString(R.string.share_progress_info, "0%"),
				true, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						HomeCloudData.taskService.delDownLoad(uriCancel, Constant.TASK_SHARE_DOWNLOAD_FLAG, false);
						unregisterShareReceiver();
					}
				});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
		unregisterShareReceiver();
		mShareProgressReceiver = new ShareProgressReceiver();
		getContext().registerReceiver(mShareProgressReceiver, filter);
		TaskFileData fileData = new TaskFileData();
		fileData.setFileName(fileName);
		fileData.setFileSize(Long.parseLong(size));
		fileData.setFlag(Constant.TASK_SHARE_DOWNLOAD_FLAG);
		fileData.setPause("1");
		fileData.setTransmissionSize(0);
		fileData.setUri(path);
		HomeCloudData.taskService.addDownLoad(fileData);
	}
	
	/**
	 * Nulling the field makes a second call a no-op, so cancel, finish and onDestroy can each call
	 * it without unregisterReceiver throwing for a receiver that is not registered.
	 */
	private void unregisterShareReceiver() {
		if (mShareProgressReceiver != null) {
			getContext().unregisterReceiver(mShareProgressReceiver);
			mShareProgressReceiver = null;
		}
	}
	
	/**
	 * Listens for download-task broadcasts while a share download runs: flag 6 carries progress,
	 * the finish flag carries the saved file path.
	 */
	private class ShareProgressReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver".equals(action)) {
				switch(intent.getIntExtra("flag", -1)){
				case 6:
					String downLoadProgress = intent.getStringExtra("task_file_progress_flag");
					if(mShareDialog != null){
						// The progress text is cut at its last ".", e.g. "42.50" is shown as
						// "42%".
						mShareDialog.setMessage(getResources().getString(R.string.share_progress_info, downLoadProgress.substring(0,downLoadProgress.lastIndexOf("."))+"%"));
					}
					break;
				case Constant.TASK_SHARE_FINISH_FLAG:
					if(mShareDialog != null && mShareDialog.isShowing()){
						mShareDialog.dismiss();
					}
					unregisterShareReceiver();
					String filePath = intent.getStringExtra("filePath");
					// The file is shared only if the pending action is still share and its path
					// resolves inside the share cache.
					if(mOprator == R.string.menu_list_share && isInShareCache(filePath)){
						share(" ", filePath);
					}
					break;
				}
			}
		}
		
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. Requiring base
	 * plus separator as prefix rejects the cache folder itself and siblings such as "/x/cache2/f"
	 * when the base is "/x/cache". A null path or an IOException yields false.
	 */
	private static boolean isInShareCache(String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			String base = new File(Constant.SHARE_CACHE_FOLDER).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * A second tap on a menu button closes the open popup instead of reopening it.
	 */
	private void showMenu(View v) {
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			initMenu();
			menuWindow.showAsDropDown(v);
		}
	}
	
	private PopupWindow menuWindow = null;
	private View menuView = null;
	/**
	 * Built once and reused. The entry order download, share, delete gives the indexes 0, 1 and 2
	 * that mMenuListener switches on, so reordering the list requires changing that switch. The
	 * popup height is fixed at 190 pixels.
	 */
	private void initMenu() {
		if(menuWindow == null){
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();
			MediaMenuData downloadData= new MediaMenuData();
			downloadData.setImageID(R.drawable.menu_list_download);
			downloadData.setTextID(R.string.menu_list_download);
			menuList.add(downloadData);
			
			MediaMenuData shareData= new MediaMenuData();
			shareData.setImageID(R.drawable.menu_list_share);
			shareData.setTextID(R.string.menu_list_share);
			menuList.add(shareData);
	
			MediaMenuData delData= new MediaMenuData();
			delData.setImageID(R.drawable.menu_list_delete);
			delData.setTextID(R.string.menu_list_delete);
			menuList.add(delData);
			
			menuView = new MediaMenu(getContext(), menuList, mMenuListener);
			menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, 190);
	        menuWindow.setFocusable(true);
	        menuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu_popup_bg));
	        menuWindow.setOutsideTouchable(true);
		}
	}
	
	AdapterView.OnItemClickListener mMenuListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Each action needs the current server uuid to equal getHccUuid; download and share
			// also need mounted external storage. mOprator is set before the path request because
			// the callback dispatches on it. The popup closes after any choice.
			switch(position){
				case 0:
					if(HomeCloudData.getCurServerUuid() !=null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())){
						if (Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							mOprator = R.string.menu_list_download;
							MediaDataM download = mDataList.get(mLastClickPosition);
							HC_Action.getInstance().mediaPhysicalPathGet(download.getObjectId(), download.getSize()+"",mAsyCallBackListener);
						} else {
							Toast.makeText(getContext().getApplicationContext(), R.string.task_no_sdcard,
														Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getContext().getApplicationContext(), R.string.media_download_no_support,
								Toast.LENGTH_SHORT).show();
					}
					
					break;
				case 1:
					if(HomeCloudData.getCurServerUuid() !=null&&HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())){
						if (Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							mOprator = R.string.menu_list_share;
							mPosition = mLastClickPosition;
							MediaDataM vdata = mDataList.get(mPosition);
							// Size in MiB, e.g. 62914560 bytes gives 60.0, over 50, so the
							// can't-share notice is shown and no request is sent.
							double size = vdata.getSize()/(1024.0*1024.0);
							if(size > 50 ){
								showCanNotShareDialog();
							}else{
								HC_Action.getInstance().mediaPhysicalPathGet(vdata.getObjectId(), vdata.getSize()+"",mAsyCallBackListener);
							}
						}else {
							Toast.makeText(getContext().getApplicationContext(), R.string.task_no_sdcard,
									Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getContext().getApplicationContext(), R.string.media_share_no_support,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if(HomeCloudData.getCurServerUuid() !=null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())){
						mPosition = mLastClickPosition;
						showDelDialog(mPosition);
					}else{
						Toast.makeText(getContext().getApplicationContext(), R.string.media_delete_no_support,
								Toast.LENGTH_SHORT).show();
					}
					
					break;
				default:
					break;
			}
			menuWindow.dismiss();
		}};
		
		/**
		 * Shared by every path and delete request; onPreExecute opens a spinner only if none is
		 * showing, so the path lookup and the following delete use one dialog.
		 */
		private HC_Action.AsyCallBackWithPathListener mAsyCallBackListener = new HC_Action.AsyCallBackWithPathListener() {
			
			@Override
			public void onPreExecute(int api) {
				if ((mDialog == null) || !mDialog.isShowing()) {
					mDialog = CircleProgressDialog.show(getContext(), getContext().getText(
							R.string.proccess_wait));
				}
			}
			
			@Override
			public void onComplete(int api, int responseCode, String responseBody) {
				
			}
			
			@Override
			public void onComplete(int api, int responseCode, String responseBody,String path) {
				// Api 61 returns the server path in responseBody, and the path argument is parsed
				// as the file size. Download queues the file with flag 1. Delete clears
				// mNeedRefresh and chains a fileDelete on the public path, leaving the spinner
				// open. Share closes the spinner and hands off to checkFile. Response code -1
				// means a network error, and an empty body or path means the directory is missing.
				switch (api) {
					case 61:
						if (responseCode == 0 && !TextUtils.isEmpty(responseBody) && (path != null)) {
							if (mOprator == R.string.menu_list_download) {
								TaskFileData fileData = new TaskFileData();
								fileData.setFileName(responseBody.substring(responseBody.lastIndexOf("/") + 1));
								fileData.setFileSize(Long.parseLong(path));
								fileData.setFlag(1);
								fileData.setPause("1");
								fileData.setTransmissionSize(0);
								fileData.setUri(responseBody);
								HomeCloudData.taskService.addDownLoad(fileData);
								Toast.makeText(getContext().getApplicationContext(),
										R.string.task_add_download,
										Toast.LENGTH_SHORT).show();
								if ((mDialog != null) && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							} else if (mOprator == R.string.menu_list_delete) {
								mNeedRefresh = false;
								HC_Action.getInstance().fileDelete(FileTools.getPublicPath(responseBody), mAsyCallBackListener);
							} else if (mOprator == R.string.menu_list_share) {
								if((mDialog != null) && mDialog.isShowing()){
									mDialog.dismiss();
								}
								checkFile(responseBody, path);
							}
						} else if(responseCode == -1){
							Toast.makeText(getContext().getApplicationContext(),
									R.string.error_network, Toast.LENGTH_SHORT)
									.show();
							if ((mDialog != null) && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						} else if (TextUtils.isEmpty(responseBody) || TextUtils.isEmpty(path)) {
							Toast.makeText(getContext().getApplicationContext(),
									R.string.directory_not_exist, Toast.LENGTH_SHORT)
									.show();
							if ((mDialog != null) && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						}
						break;
					// Api 20 is the delete result. "0000" broadcasts the music refresh action.
					// mNeedRefresh was cleared before the delete request, so if it is true again
					// the row is removed now. Otherwise RefreshHandler receives a retry count of 1
					// after 500 ms. Codes 9999, 9998 and 9997 each show their own message; any
					// other body only closes the spinner.
					case 20:
						if ("0000".equals(responseBody)) {
							Intent intent = new Intent(Constant.MEDIA_MUSIC_REFRESH_ACTION);
							getContext().sendBroadcast(intent);
							if (mNeedRefresh) {
								NLog.e(TAG, "mNeedRefresh");
								mDataList.remove(mPosition);
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getContext().getApplicationContext(), R.string.file_list_deletesuc, Toast.LENGTH_SHORT).show();
								if ((mDialog != null) && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							} else if (mHandler != null) {
								mHandler.sendMessageDelayed(mHandler.obtainMessage(0, 1, 0), 500);
							}
						} else if ("9999".equals(responseBody)) {
							Toast.makeText(getContext().getApplicationContext(),
									R.string.odm_error_access_deny,
									Toast.LENGTH_SHORT).show();
							if ((mDialog != null) && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						} else if ("9998".equals(responseBody)) {
							Toast.makeText(getContext().getApplicationContext(),
									R.string.file_list_nofile,
									Toast.LENGTH_SHORT).show();
							if ((mDialog != null) && mDialog.isShowing())
							{
								mDialog.dismiss();
							}
						} else if ("9997".equals(responseBody)) {
							Toast.makeText(getContext().getApplicationContext(),
									R.string.file_list_not_file,
									Toast.LENGTH_SHORT).show();
							if ((mDialog != null) && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						} else if ((mDialog != null) && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						break;
						
				}
			}
			
			@Override
			public void onCancelled(int api) {
				
			}
		};
	/**
	 * On confirmation the dialog closes and the same download path as the direct case runs.
	 */
	public void showInternetShareDialog(final String fileName,final String path,final String size){
		ConfirmAlertDialog dialog = new ConfirmAlertDialog(getContext(), R.string.init_alert, R.string.share_in_internet_info);
		dialog.showDialog(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				fileDownload(fileName, path,size);
			}
		});
	}
	
	/**
	 * An existing regular file is attached as an audio stream via a file Uri. A null or empty path
	 * makes a text/plain share; a non-empty path to a missing file leaves the type unset. NEW_TASK
	 * lets the chooser start even when the view's context is not an Activity.
	 */
	public void share(String shareContent, String videoPath){
		Intent intent=new Intent(Intent.ACTION_SEND);
		if(videoPath != null && !videoPath.equals("")){
			File f=new File(videoPath);
			if(f!=null && f.exists() && f.isFile()){
				intent.setType("audio/*");
				Uri u=Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}else{
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.menu_list_share));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.menu_list_share)));
	}
	
	public void showCanNotShareDialog(){
		NotifyDialog dialog = new NotifyDialog(getContext(),R.string.init_alert,R.string.can_not_share,R.string.i_see);
		dialog.showDialog(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * mOprator is set only after the user confirms, so cancelling leaves the earlier action in
	 * place. The row index is captured when the dialog opens, and the path lookup then routes to
	 * the delete branch.
	 */
	public void showDelDialog(final int pos){
		ConfirmAlertDialog dialog = new ConfirmAlertDialog(getContext(),R.string.menu_list_delete,R.string.delete_audio);
		dialog.showDialog(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
					mOprator = R.string.menu_list_delete;
					MediaDataM video = mDataList.get(pos);
					HC_Action.getInstance().mediaPhysicalPathGet(video.getObjectId(), video.getSize()+"",mAsyCallBackListener);		
			}
		});
	}

	// Polls every 500 ms, up to 10 times, for the refresh flag before removing the deleted item.
	private static class RefreshHandler extends Handler {
		/**
		 * Weak reference so delayed messages still queued do not keep a destroyed page alive.
		 */
		private final WeakReference<MusicAllPage> mSelf;
	
		public RefreshHandler(MusicAllPage self){
			mSelf = new WeakReference<MusicAllPage>(self);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (mSelf.get() != null) {
				switch(msg.what){
					case 0:
						// Trace: the callback posts arg1 = 1 at 0.5 s; while the flag stays false,
						// each check reposts arg1 + 1, so the check with arg1 = 10 at about 5 s
						// removes the row whatever the flag says.
						if ((msg.arg1 < 10) && !mSelf.get().mNeedRefresh) {
							sendMessageDelayed(obtainMessage(0, msg.arg1+1, 0), 500);
						} else{
							NLog.e(TAG, "mHandler");
							// Removes mPosition, so that field must not change between choosing
							// delete and this step.
							mSelf.get().mDataList.remove(mSelf.get().mPosition);
							mSelf.get().mAdapter.notifyDataSetChanged();
							Toast.makeText(mSelf.get().getContext().getApplicationContext(), R.string.file_list_deletesuc, Toast.LENGTH_SHORT).show();
							if ((mSelf.get().mDialog != null) && mSelf.get().mDialog.isShowing()) {
								mSelf.get().mDialog.dismiss();
							}
							
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Created during field initialisation, so the handler uses the looper of the thread that
	 * constructs the page.
	 */
	private RefreshHandler mHandler = new RefreshHandler(this);
}
