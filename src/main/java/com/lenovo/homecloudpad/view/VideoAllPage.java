/*
 * Shows every video from the bookmark's media source as a four-column grid inside a Page. A list
 * query appends its results to mDataList, and the adapter, click handlers and delete handler all
 * share that list. Tapping a tile starts the video player with the whole list. Each tile's menu
 * button opens a popup that can play to a renderer, queue a download, share or delete the item.
 * Download, share and delete first look up the item's physical path on the server, and mOprator
 * records the pending action so the shared callback knows which follow-up to run.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.MusicUtils;
import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.VideoPlayActivity;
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
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.lenovo.homecloudpad.utils.FileTools;
import com.pv.twonky.mediacontrol.Bookmark;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Page subclass whose lifecycle hooks drive the work: onResume loads the list, onStop cancels the
 * query, onActivityResult plays to a renderer and onDestroy cleans up.
 */
public class VideoAllPage extends Page {

	private final String TAG = "VideoAllPage";

	/** GridView */
	private GridView mGridView;
	private ImageView mEmptyV;
	protected MediaLoading mLoadLayout;

	/**
	 * Backing list for the grid. The list query appends to it, and the item click, menu actions
	 * and delete paths all index into it by grid position, so it must match what the adapter
	 * shows.
	 */
	private ArrayList<MediaDataM> mDataList = new ArrayList<MediaDataM>();

	/**
	 * Sets both the grid's column count and the tile width calculation in getView, so changing it
	 * also resizes the tiles.
	 */
	private static final int NUM_COLUMNS = 4;
	private Bookmark mBookmark;
	public PlayControl mPlayControl;

	/**
	 * Media and renderer marks read from the activity result and passed straight to playTo.
	 */
	private String mMediaMark, mRendenerMark;

	/**
	 * Latest list query, kept so onStop can cancel it while it is running.
	 */
	private GetMediaDataAsyncTask task;

	private videoAllAdapter mAdapter;

	private ImageFetcher mImageFetcher;

	/**
	 * Optional callback told when a non-empty list arrives; it stays null when one of the shorter
	 * constructors is used.
	 */
	protected PageProccesFinish mDataGetFinish;

	/**
	 * The fields must be assigned before initView runs, because initView reads mImageFetcher.
	 */
	public VideoAllPage(Context context, Bookmark bookmark, PlayControl playControl, ImageFetcher imageFetcher,
			PageProccesFinish Finish) {
		super(context);
		mBookmark = bookmark;
		mPlayControl = playControl;
		mImageFetcher = imageFetcher;
		mDataGetFinish = Finish;
		initView();
	}

	public VideoAllPage(Context context, Bookmark bookmark, PlayControl playControl, ImageFetcher imageFetcher) {
		super(context);
		mBookmark = bookmark;
		mPlayControl = playControl;
		mImageFetcher = imageFetcher;
		initView();
	}

	/**
	 * Layout-inflation constructor; it leaves the bookmark, play control and image fetcher null.
	 */
	public VideoAllPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public VideoAllPage(Context context) {
		super(context);
		initView();
	}

	@Override
	public void onResume() {
		NLog.e(TAG, "onResume");
		// The list is cleared before the request because the query result is appended with addAll;
		// without the clear, every tile would appear twice.
		if (mNeedRefresh) {
			NLog.e(TAG, "mNeedRefresh");
			mDataList.clear();
			refreshList();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Only a running query is cancelled; a task that is pending or already finished is left
		// alone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or a missing intent leaves the previous marks untouched and plays
		// nothing.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			return;
		}
		mMediaMark = data.getStringExtra("mediamark");
		mRendenerMark = data.getStringExtra("bookmark");
		mPlayControl.playTo(mRendenerMark, mMediaMark, getContext(), Constant.DEFAULT_PLAY_TO_VIDEO);
	}

	@Override
	protected void initView() {
		super.initView();
		if (mImageFetcher != null) {
			mImageFetcher.setLoadingImage(R.drawable.video_default);
		}
		// The adapter is created before the layout is inflated, and the grid gets its columns,
		// adapter and click listener once, here.
		mAdapter = new videoAllAdapter();
		inflate(getContext(), R.layout.picture_grid, this);
		mGridView = (GridView) findViewById(R.id.picture_grid);
		mEmptyV = (ImageView) findViewById(R.id.picture_grid_empty);
		mLoadLayout = (MediaLoading) findViewById(R.id.loading_layout);

		mGridView.setNumColumns(NUM_COLUMNS);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}

	public void refreshList() {
		boolean isNet = HomeCloudData.isNetRequest(getContext());
		// Starts the asynchronous query; results return through mListener.
		// HomeCloudData.isNetRequest decides the network flag passed with it.
		task = GetMediaData.getInstance().getMediaAll(mListener, mBookmark, -1, isNet);
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The checks run in order: internet items are refused, then a null URL, then the
			// no_supported_objects value. Testing for null first keeps equalsIgnoreCase from
			// throwing.
			if (mDataList.get(position).getInternet() == 1) {
				Toast.makeText(getContext().getApplicationContext(), R.string.internet_video_player_no_support,
						Toast.LENGTH_SHORT).show();
			} else if (mDataList.get(position).getUrl() == null) {
				Toast.makeText(getContext().getApplicationContext(), R.string.media_url_null, Toast.LENGTH_SHORT).show();
			} else if (mDataList.get(position).getUrl().equalsIgnoreCase("no_supported_objects")) {
				Toast.makeText(getContext().getApplicationContext(), R.string.play_to_no_supported_objects,
						Toast.LENGTH_SHORT).show();
			} else {
				// The player receives the whole list plus the tapped index, so it can move between
				// neighbouring items.
				Intent i = new Intent(getContext(), VideoPlayActivity.class);
				i.putExtra("media_play_position", position);
				i.putParcelableArrayListExtra("media_play_list", mDataList);
				getContext().startActivity(i);
				// Any exception while building the log text is swallowed, so it cannot affect the
				// player that has already started.
				try {
					NLog.e(TAG, "video " + mDataList.get(position).getTitle() + " url:"
							+ mDataList.get(position).getUrl());
				} catch (Exception e) {

				}
			}
		}
	};

	/**
	 * Reads mDataList directly and also serves as the click listener for each tile's menu button
	 * and info area.
	 */
	private class videoAllAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;

		public videoAllAdapter() {
			super();
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New views are inflated, given a ViewHolder and sized once; recycled views reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.video_name);
				holder.cover = (ImageView) convertView.findViewById(R.id.video_cover);
				holder.duration = (TextView) convertView.findViewById(R.id.video_duration);
				holder.size = (TextView) convertView.findViewById(R.id.video_size);
				holder.menu = (ImageButton) convertView.findViewById(R.id.menu_button);
				holder.info_area = (RelativeLayout) convertView.findViewById(R.id.info_area);
				// Tile width shares the screen among the columns after removing five spacings. For
				// example, a 1280-pixel screen with 16-pixel spacing gives (1280 - 80) / 4 = 300.
				int width = (((BeaconApplication) getContext().getApplicationContext()).getScreenWidth() - getContext()
						.getResources().getDimensionPixelSize(R.dimen.common_media_horizontalSpacing)
						* (NUM_COLUMNS + 1))
						/ NUM_COLUMNS;
				int bottomHeight = holder.name.getLineHeight() + holder.name.getPaddingTop()
						+ holder.name.getPaddingBottom() + holder.duration.getLineHeight()
						+ holder.duration.getPaddingTop() + holder.duration.getPaddingBottom();
				// Height is a 4:3 cover area plus the text rows: a 300-pixel width gives 225 for
				// the cover, then bottomHeight adds the name and duration lines with their
				// padding.
				int height = width * 3 / 4 + bottomHeight;
				convertView.getLayoutParams().height = height;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MediaDataM data = this.getItem(position);
			holder.name.setText(data.getTitle());

			// The duration is divided by 1000 before formatting, so a value of 125000 is passed as
			// 125.
			String durString = MusicUtils.makeTimeString(getContext(), data.getDuration() / 1000);
			holder.duration.setText(durString);

			// A zero size hides the label. Visibility is set on every call because recycled views
			// keep their previous state.
			if (data.getSize() == 0) {
				holder.size.setVisibility(View.GONE);
			} else {
				holder.size.setVisibility(View.VISIBLE);
				holder.size.setText(CommonUtil.getSize(data.getSize()));
			}

			// Items without a thumbnail get the default drawable directly, which also replaces any
			// cover left on a recycled view. The loading listener's callbacks do nothing.
			if (data.getThumbnail() != null) {
				mImageFetcher.setLoadingImage(R.drawable.video_default);
				mImageFetcher.loadImage(data.getThumbnail(), holder.cover, new ImageLoadingListener() {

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

			// The position is stored on the button because this one adapter handles clicks for
			// every tile and must know which item was tapped.
			holder.menu.setTag(R.id.tag_position, Integer.valueOf(position));
			holder.menu.setOnClickListener(this);
			// Because info_area has a click listener, it consumes its own taps, so they land in
			// the default branch below and do not reach the grid's item click.
			holder.info_area.setOnClickListener(this);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_button:
				// Records which item the menu belongs to; mMenuListener reads it when an entry is
				// picked.
				mLastClickPosition = (Integer) v.getTag(R.id.tag_position);
				showMenu(v);
				break;
			default:
				break;
			}

		}

		private class ViewHolder {
			TextView name;
			ImageView cover;
			TextView duration;
			TextView size;
			ImageButton menu;
			RelativeLayout info_area;
		}

	}

	/**
	 * Static handler that holds the page only weakly, so delayed messages do not keep a destroyed
	 * page alive.
	 */
	private static class RefreshHandler extends Handler {
		private final WeakReference<VideoAllPage> mSelf;

		public RefreshHandler(VideoAllPage self) {
			mSelf = new WeakReference<VideoAllPage>(self);
		}

		@Override
		public void handleMessage(Message msg) {

			if (mSelf.get() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// Poll until the page has been flagged for refresh, at most ten times
				if (msg.arg1 < 10 && !mSelf.get().mNeedRefresh) {
					// After a delete the first message carries arg1 1. It is re-posted every 500
					// ms with arg1 2 up to 10, so the item is removed after about five seconds at
					// most, even if the flag never becomes true.
					sendMessageDelayed(obtainMessage(0, msg.arg1 + 1, 0), 500);
				} else {
					// Removes the entry at mPosition, the index captured when delete was chosen,
					// not the most recent menu position.
					mSelf.get().mDataList.remove(mSelf.get().mPosition);
					mSelf.get().mAdapter.notifyDataSetChanged();
					Toast.makeText(mSelf.get().getContext().getApplicationContext(), R.string.file_list_deletesuc,
							Toast.LENGTH_SHORT).show();
					if (mSelf.get().mDialog != null && mSelf.get().mDialog.isShowing()) {
						mSelf.get().mDialog.dismiss();
					}
				}
				break;
			}
		}
	}

	private RefreshHandler mHandler = new RefreshHandler(this);

	private PopupWindow menuWindow = null;

	private View menuView = null;

	/**
	 * mLastClickPosition follows the latest menu tap, mPosition keeps it for share and delete, and
	 * mOprator holds the menu string id of the pending server action.
	 */
	private int mLastClickPosition, mPosition, mOprator;
	/**
	 * Progress dialog shared by the path lookup, delete and share steps; each branch that ends a
	 * request dismisses it.
	 */
	private CircleProgressDialog mDialog;

	private void showMenu(View v) {
		// Tapping a menu button while the popup is open only closes it; the next tap opens it
		// again, anchored below the tapped button.
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			initMenu();
			menuWindow.showAsDropDown(v);
		}
	}

	private void initMenu() {
		// The popup is built once and then reused. The order in which entries are added sets the
		// indices 0 to 3 that mMenuListener switches on, so any reordering here must be matched
		// there.
		if (menuWindow == null) {
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();

			MediaMenuData menuDataPlayTo = new MediaMenuData();
			menuDataPlayTo.setImageID(R.drawable.menu_list_play_to);
			menuDataPlayTo.setTextID(R.string.menu_list_play_to);
			menuList.add(menuDataPlayTo);

			MediaMenuData menuDataDownload = new MediaMenuData();
			menuDataDownload.setImageID(R.drawable.menu_list_download);
			menuDataDownload.setTextID(R.string.menu_list_download);
			menuList.add(menuDataDownload);

			MediaMenuData menuDataShare = new MediaMenuData();
			menuDataShare.setImageID(R.drawable.menu_list_share);
			menuDataShare.setTextID(R.string.menu_list_share);
			menuList.add(menuDataShare);

			MediaMenuData menuDataDel = new MediaMenuData();
			menuDataDel.setImageID(R.drawable.menu_list_delete);
			menuDataDel.setTextID(R.string.menu_list_delete);
			menuList.add(menuDataDel);

			menuView = new MediaMenu(getContext(), menuList, mMenuListener);
			// Width wraps the content and height is fixed at 245 pixels. Making the popup
			// focusable and outside-touchable, with a background, lets a tap outside close it.
			menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, 245);

			menuWindow.setFocusable(true);
			menuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu_popup_bg));
			menuWindow.setOutsideTouchable(true);
		}
	}

	AdapterView.OnItemClickListener mMenuListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			switch (arg2) {
			case 0:
				String mediaMark = mAdapter.getItem(mLastClickPosition).getBookmark();
				// Play to passes a null renderer, whereas onActivityResult passes the renderer
				// mark it received.
				mPlayControl.playTo(null, mediaMark, getContext(), Constant.DEFAULT_PLAY_TO_VIDEO);
				break;
			case 1:
				// Download, share and delete are offered only when the current server id equals
				// the value from getHccUuid; otherwise a not-supported toast is shown.
				if (HomeCloudData.getCurServerUuid() != null
						&& HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						mOprator = R.string.menu_list_download;
						MediaDataM video = mDataList.get(mLastClickPosition);
						// The size is sent as a decimal string. The reply arrives in
						// mAsyCallBackListener, which sees mOprator and queues a download.
						HC_Action.getInstance().mediaPhysicalPathGet(video.getObjectId(),
								String.valueOf(video.getSize()), mAsyCallBackListener);
					} else {
						Toast.makeText(getContext().getApplicationContext(), R.string.task_no_sdcard,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getContext().getApplicationContext(), R.string.media_download_no_support,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (HomeCloudData.getCurServerUuid() != null
						&& HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						mOprator = R.string.menu_list_share;
						mPosition = mLastClickPosition;
						MediaDataM video = mDataList.get(mPosition);
						// Bytes are converted to MiB: a 60,000,000-byte file is about 57.2 and is
						// refused, while anything up to 50 goes on to the path lookup.
						if (video.getSize() / (1024.0 * 1024.0) > 50) {
							showCanNotShareDialog();
						} else {
							HC_Action.getInstance().mediaPhysicalPathGet(video.getObjectId(),
									String.valueOf(video.getSize()), mAsyCallBackListener);
						}
					} else {
						Toast.makeText(getContext().getApplicationContext(), R.string.task_no_sdcard,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getContext().getApplicationContext(), R.string.media_share_no_support,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				if (HomeCloudData.getCurServerUuid() != null
						&& HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid())) {
					mPosition = mLastClickPosition;
					// Delete waits for the user's confirmation in showDelDialog before making any
					// server call.
					showDelDialog(mPosition);
				} else {
					Toast.makeText(getContext().getApplicationContext(), R.string.media_delete_no_support,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// The popup closes after every choice, including the ones that were refused.
			menuWindow.dismiss();
		}
	};

	HC_Action.AsyCallBackWithPathListener mAsyCallBackListener = new HC_Action.AsyCallBackWithPathListener() {
		@Override
		public void onPreExecute(int api) {
			// If a progress dialog is already showing, a new request reuses it instead of opening
			// a second one.
			if (mDialog == null || !mDialog.isShowing()) {
				mDialog = CircleProgressDialog.show(getContext(), getContext().getText(R.string.proccess_wait));
			}
		}

		@Override
		public void onCancelled(int api) {

		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody) {

		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody, String path) {
			switch (api) {
			case 61: // media physical path lookup
				// responseBody holds the file location and the path argument holds its size as a
				// decimal string. That is why path is parsed with Long.parseLong below and passed
				// to checkFile as the size.
				if (responseCode == 0 && !TextUtils.isEmpty(responseBody) && path != null) {
					if (mOprator == R.string.menu_list_download) {
						TaskFileData taskData = new TaskFileData();
						// The file name is the text after the last slash, so /media/v/clip.mp4
						// gives clip.mp4; with no slash, the whole body is kept.
						taskData.setFileName(responseBody.substring(responseBody.lastIndexOf("/") + 1));
						taskData.setFileSize(Long.parseLong(path));
						taskData.setFlag(1);
						taskData.setPause("1");
						taskData.setTransmissionSize(0l);
						taskData.setUri(responseBody);
						HomeCloudData.taskService.addDownLoad(taskData);
						Toast.makeText(getContext().getApplicationContext(), R.string.task_add_download,
								Toast.LENGTH_SHORT).show();
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else if (mOprator == R.string.menu_list_delete) {
						// The flag is cleared before the delete request, so after a successful
						// delete a true flag can only come from a change made after this point.
						mNeedRefresh = false;
						// The location is converted with FileTools.getPublicPath before deletion;
						// the reply comes back to this same listener under the file-delete case.
						HC_Action.getInstance().fileDelete(FileTools.getPublicPath(responseBody), mAsyCallBackListener);
					} else if (mOprator == R.string.menu_list_share) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						checkFile(responseBody, path);
					}
				} else if (responseCode == -1) {
					Toast.makeText(getContext().getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT)
							.show();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} else if (TextUtils.isEmpty(responseBody) || TextUtils.isEmpty(path)) {
					Toast.makeText(getContext().getApplicationContext(), R.string.directory_not_exist,
							Toast.LENGTH_SHORT).show();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				break;
			case 20: // file delete
				// On 0000 a refresh broadcast is sent first. The entry is then removed at once if
				// mNeedRefresh is already set; otherwise the handler polls, starting with arg1 1
				// after 500 ms.
				if ("0000".equals(responseBody)) {
					Intent intent = new Intent(Constant.MEDIA_VIDEO_REFRESH_ACTION);
					getContext().sendBroadcast(intent);
					if (mNeedRefresh) {
						mDataList.remove(mPosition);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getContext().getApplicationContext(), R.string.file_list_deletesuc,
								Toast.LENGTH_SHORT).show();
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(0, 1, 0), 500);
					}
				} else if ("9999".equals(responseBody)) {
					Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_access_deny,
							Toast.LENGTH_SHORT).show();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} else if ("9998".equals(responseBody)) {
					Toast.makeText(getContext().getApplicationContext(), R.string.file_list_nofile, Toast.LENGTH_SHORT)
							.show();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} else if ("9997".equals(responseBody)) {
					Toast.makeText(getContext().getApplicationContext(), R.string.file_list_not_file,
							Toast.LENGTH_SHORT).show();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} else {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * Receives the list query's callbacks. The spinner appears only when the grid is empty, so a
	 * refresh does not cover tiles already shown.
	 */
	MediaDataCallback mListener = new MediaDataCallback() {

		@Override
		public void onPreExecute() {
			if (mAdapter.getCount() == 0) {
				mLoadLayout.startLoading();
			}
		}

		@Override
		public void onPostExecute(ArrayList<? extends Object> list, GetMediaDataResult.DataResult result, int taskCode) {

			Log.d(TAG, "result is called ");
			if (result == GetMediaDataResult.DataResult.SUCCESS) {
				if (list != null) {
					addServerStatusListener();
					Log.d(TAG, "list = " + list.toString());
					// Results are appended, so callers must clear mDataList first, as onResume
					// does. The server status listener is added on every successful non-null
					// result.
					mDataList.addAll((ArrayList<MediaDataM>) list);
					// An empty result shows the no-video image; only a non-empty result notifies
					// mDataGetFinish, and only when one was supplied.
					if (mDataList.isEmpty()) {
						mAdapter.notifyDataSetChanged();
						setListEmptyImageID(R.drawable.no_video);
					} else {
						mAdapter.notifyDataSetChanged();
						if (mDataGetFinish != null)
							mDataGetFinish.onPageProccesFinish(null);
					}
				}
				// The flag is cleared on any success, even for a null list. On failure it is left
				// unchanged, so if it was set, the next onResume tries again.
				mNeedRefresh = false;
			} else {
				Log.e(TAG, "onPostExecute result error=" + result.name());
			}
			// The spinner is stopped after both success and failure.
			mLoadLayout.stopLoading();
		}

		@Override
		public void onCancelled() {
			Log.d(TAG, "onCancelled");
		}
	};

	@Override
	public void onDestroy() {
		// Releases the server listener, any pending poll messages and any share receiver that is
		// still registered.
		removeServerStatusListener();
		mHandler.removeMessages(0);
		unregisterShareReceiver();
		super.onDestroy();
	}

	private ShareProgressReceiver mShareProgressReceiver;
	private ShareCircleProgressDialog mShareDialog;

	/**
	 * A copy already in the share cache is shared at once. Otherwise, files over 10 MiB, and any
	 * file when the network is not Wi-Fi, need confirmation first; 8,388,608 bytes is 8 MiB and
	 * downloads directly on Wi-Fi.
	 */
	private void checkFile(String path, String size) {
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		File f = new File(Constant.SHARE_CACHE_FOLDER + File.separator + fileName);
		if (f.exists()) {
			share("", Constant.SHARE_CACHE_FOLDER + File.separator + fileName);
		} else {
			if (Long.parseLong(size) / (1024.0 * 1024.0) > 10) {
				showInternetShareDialog(fileName, path, size);
			} else if (((BeaconApplication) getContext().getApplicationContext()).getNetType() == ConnectivityManager.TYPE_WIFI) {
				fileDownload(fileName, path, size);
			} else {
				showInternetShareDialog(fileName, path, size);
			}
		}
	}

	private void fileDownload(String fileName, final String path, String size) {
		// Cancelling the progress dialog removes the share download task and stops listening for
		// its broadcasts.
		mShareDialog = ShareCircleProgressDialog.show(getContext(),
				getContext().getString(R.string.share_progress_info, "0%"), true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						HomeCloudData.taskService.delDownLoad(path, Constant.TASK_SHARE_DOWNLOAD_FLAG, false);
						unregisterShareReceiver();
					}
				});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
		// Any earlier receiver is released first, so only one is registered at a time and this
		// field always holds the one to unregister.
		unregisterShareReceiver();
		mShareProgressReceiver = new ShareProgressReceiver();
		// The receiver is registered before the task is added so early progress broadcasts are not
		// missed. It is unregistered on the finish broadcast or when the dialog is cancelled.
		getContext().registerReceiver(mShareProgressReceiver, filter);
		TaskFileData taskData = new TaskFileData();
		taskData.setFileName(fileName);
		taskData.setFileSize(Long.parseLong(size));
		// This flag is the same value the cancel handler passes to delDownLoad to remove the task.
		taskData.setFlag(Constant.TASK_SHARE_DOWNLOAD_FLAG);
		taskData.setPause("1");
		taskData.setTransmissionSize(0l);
		taskData.setUri(path);
		HomeCloudData.taskService.addDownLoad(taskData);
	}

	/**
	 * Only the confirm click starts fileDownload.
	 */
	public void showInternetShareDialog(final String fileName, final String path, final String size) {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getContext(), R.string.init_alert,
				R.string.share_in_internet_info);
		dialog.showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				fileDownload(fileName, path, size);
			}
		});
	}

	private class ShareProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver".equals(action)) {
				switch (intent.getIntExtra("flag", -1)) {
				case 6: // progress update
					String downLoadProgress = intent.getStringExtra("task_file_progress_flag");
					// The progress text is cut at its last dot before the percent sign is added,
					// so 42.5 is shown as 42%.
					mShareDialog.setMessage(getResources().getString(R.string.share_progress_info, downLoadProgress.substring(0, downLoadProgress.lastIndexOf(".")) + "%"));
					break;
				case Constant.TASK_SHARE_FINISH_FLAG: // download finished
					if (mShareDialog != null && mShareDialog.isShowing()) {
						mShareDialog.dismiss();
					}
					unregisterShareReceiver();
					String filePath = intent.getStringExtra("filePath");
					// The finished file is shared only if sharing is still the pending action and
					// its path resolves inside the share cache folder.
					if (mOprator == R.string.menu_list_share && isInShareCacheFolder(filePath)) {
						share("", filePath);
					}
					break;
				}
			}
		}
	}

	/**
	 * The null check and the reset turn repeated calls into no-ops, which lets cancel, finish,
	 * fileDownload and onDestroy all call it.
	 */
	private void unregisterShareReceiver() {
		if (mShareProgressReceiver != null) {
			getContext().unregisterReceiver(mShareProgressReceiver);
			mShareProgressReceiver = null;
		}
	}

	private boolean isInShareCacheFolder(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		try {
			// Both paths are made canonical, which resolves dot segments and links, then compared
			// with a trailing separator so a sibling named share2 does not match a base named
			// share. Any IOException counts as outside the folder.
			String base = new File(Constant.SHARE_CACHE_FOLDER).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void share(String shareContent, String videoPath) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		if (null != videoPath && !videoPath.equals("")) {
			File f = new File(videoPath);
			if (null != f && f.exists() && f.isFile()) {
				intent.setType("video/*");
				Uri uri = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		} else {
			intent.setType("text/plain");
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.menu_list_share));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The send intent is wrapped in a chooser titled with the share string.
		getContext().startActivity(
				Intent.createChooser(intent, getContext().getString(R.string.menu_list_share)));
	}

	/**
	 * Shown for files over the 50 MiB share limit; its single button only dismisses it.
	 */
	public void showCanNotShareDialog() {
		final NotifyDialog dialog = new NotifyDialog(getContext(), R.string.init_alert, R.string.can_not_share,
				R.string.i_see);
		dialog.showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Setting mOprator to delete makes the path lookup reply issue fileDelete. The item comes from
	 * pos, the index captured when the menu entry was picked.
	 */
	public void showDelDialog(final int pos) {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(getContext(), R.string.menu_list_delete,
				R.string.delete_video);
		dialog.showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mOprator = R.string.menu_list_delete;
				MediaDataM video = mDataList.get(pos);
				HC_Action.getInstance().mediaPhysicalPathGet(video.getObjectId(), String.valueOf(video.getSize()),
						mAsyCallBackListener);
			}
		});
	}

	/**
	 * Sets the image shown when the grid is empty; the list callback uses it for an empty result.
	 */
	public void setListEmptyImageID(int resID) {
		mEmptyV.setImageResource(resID);
	}

}
