/*
 * Lists the contents of one folder on a media server and lets the user browse into sub-folders, go
 * back up, and play items or send them on through mPlayControl. Browsing is done by
 * MediaItemSelect on background threads over one ServerContext: it moves the context to the
 * current server and then to the folder bookmark from the intent, reads every entry into
 * MediaDataM rows, and posts messages to UIHandler, which hands the rows to the adapter and
 * toggles the loading view on the main thread. Audio, image and video rows open playback; other
 * rows are browsed into, and back goes to the parent folder while the context level is above 2. A
 * broadcast receiver, registered between onStart and onStop, marks the row whose URL is playing
 * and sets up the right title button. A paged path made of refreshList, getCount and the scroll
 * listener reads 50 entries at a time through a separate context held in mContextS.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.twonky.GetServerContext;
import com.lenovo.homecloudpad.view.MediaLoading;
import com.lenovo.homecloudpad.view.MediaLoadingListener;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;

import java.util.ArrayList;
import java.util.Map;

public class MediaListForOtherDmsActivity extends ScreenManager implements
		ServiceConnection {

	private static final String TAG = "MediaListForOtherDmsActivity";
	private Context mContext;
	private ListView mListView;
	private MediaListForDmsAdapter mAdapter;
	private MediaLoading mLoadLayoutV;
	private ImageView mEmptyV;
	/**
	 * Server context for the paged path; it is set only in mLoadListener.processing and read by
	 * getCount, refreshList and the scroll listener, so it stays null until that runs.
	 */
	private ServerContext mContextS = null;
	private String mTitleName = null;
	/**
	 * Folder to open, parsed from the intent's bookmark extra; MediaItemSelect.run moves to it
	 * after moving to the server.
	 */
	private Bookmark mBookmark = null;
	/**
	 * First server index of the next page; refreshList adds 50 per call, even when the last page
	 * is shorter.
	 */
	protected int mNextOrderId = 0;
	/**
	 * Pages read so far by refreshList; UIHandler uses it to scroll to the first row of the newest
	 * page.
	 */
	private int TOTAL_PAGE = 0;
	/**
	 * refreshDirectory replaces this reference with a new list, so the adapter must be given it
	 * again through setData.
	 */
	private ArrayList<MediaDataM> mDataList = new ArrayList<MediaDataM>();
	/**
	 * Set before a page load starts and cleared by the data-update message, so repeated scroll
	 * events cannot start a second load at the same time.
	 */
	private boolean isLoadingNextScreen = false;
	private MediaItemSelect mMediaItemSelect;
	private ImageLoadConfig mImageLoadConfig;
	private ImageLoad mImageLoad;
	private MusicUtils.ServiceToken mToken;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_list_for_dms);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_title);
		mContext = MediaListForOtherDmsActivity.this;
		initIntentData();
		initView();
	}

	@Override
	protected void onStart() {
		// The binding and the receiver are undone in onStop; the receiver marks the playing row
		// when the music service broadcasts a state change or a track change.
		mToken = MusicUtils.bindToService(this, this);
		IntentFilter f = new IntentFilter();
		f.addAction("homecloud.music.playstatechanged");
		f.addAction("homecloud.music.metachanged");
		registerReceiver(mStatusListener, new IntentFilter(f));
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mStatusListener);
		MusicUtils.unbindFromService(mToken);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; on success the renderer bookmark and the media bookmark
		// from the result are passed to mPlayControl.playTo.
		switch (requestCode) {
		case 1:
			if (Activity.RESULT_OK == resultCode) {
				String mediaMark = data.getStringExtra("mediamark");
				String rendenerMark = data.getStringExtra("bookmark");
				mPlayControl.playTo(rendenerMark, mediaMark, mContext, 2);
			} else {
				Log.e(TAG, "get default rendener mark error!!!");
			}
			break;
		}

	}

	/**
	 * get data pass from last activity.
	 */
	private void initIntentData() {
		mBookmark = Bookmark.toBookmark(getIntent().getStringExtra("bookmark"));
		mTitleName = getIntent().getStringExtra("title");
	}

	/**
	 * 加载界面
	 */
	private void initView() {
		initTitleBar(mTitleName, R.drawable.back_button_selector, 0);
		mImageLoadConfig = ImageLoadConfig.getInstance(mContext);
		mImageLoad = ImageLoad.getInstance();
		mImageLoad.init(mImageLoadConfig);
		mEmptyV = (ImageView) findViewById(R.id.list_empty);
		mListView = (ListView) findViewById(R.id.music_list);
		// mDataList is still empty on first creation, so the empty image shows until the first
		// data-update message arrives.
		if (mDataList.isEmpty()) {
			mEmptyV.setBackgroundResource(R.drawable.no_video);
			mEmptyV.setVisibility(View.VISIBLE);
		} else {
			mEmptyV.setVisibility(View.GONE);
		}
		// The adapter shares this list object, so any later reassignment of mDataList has to be
		// followed by setData.
		mAdapter = new MediaListForDmsAdapter(mContext, mDataList, mImageLoad);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// show lonading
		mLoadLayoutV = (MediaLoading) findViewById(R.id.loading_layout);

		// Runs the first browse on a background thread; its messages to UIHandler show the loading
		// view and then fill the list.
		mMediaItemSelect = new MediaItemSelect();
		new Thread(mMediaItemSelect).start();
	}
	
	MediaLoadingListener mLoadListener = new MediaLoadingListener() {

		@Override
		public void processing() {
			// Gets a server context for mBookmark into mContextS and reads the first page into a
			// new list; onCompletion then asks UIHandler to redraw on the main thread.
			GetServerContext goGetServerMediaItem = GetServerContext
					.getInstance();
			mContextS = goGetServerMediaItem.getServerContext(mBookmark);
			mDataList = refreshList(mContextS);
		}

		@Override
		public void onCompletion() {
			UIHandler.sendEmptyMessage(UIHANDER_DATA_UPDATE);
		}
	};

	/**
	 * Reads one page of up to 50 entries from mNextOrderId into new rows, skipping indices where
	 * goIndex fails. Example: with 120 entries, three calls read 0–49, 50–99 and 100–119, leaving
	 * mNextOrderId at 150 and TOTAL_PAGE at 3. With no server context getCount gives -1, so the
	 * loop runs zero times but both counters still advance.
	 */
	ArrayList<MediaDataM> refreshList(ServerContext context) {
		ArrayList<MediaDataM> datas = new ArrayList<MediaDataM>();
		for (int i = mNextOrderId; i < getCount(mNextOrderId) + mNextOrderId; i++) {
			if (context.goIndex(i)) {
				MediaDataM data = new MediaDataM();
				data.setBookmark(context.getBookmark().toString());
				data.setTitle(context.extractMetadata(
						MediaObjectMetadata.TITLE, 0));
				data.setUrl(context.extractMetadata(MediaResource.RESOURCE_URI,
						0));
				data.setMimeType(context.extractMetadata(
						MediaResource.RESOURCE_MIME_TYPE, 0));
				data.setObjType(context.extractMetadata(
						MediaObjectMetadata.OBJECT_TYPE, 0));
				data.setThumbnail(context.extractMetadata(
						MediaItemMetadata.ALBUM_ART_URI, 0));
				data.setInternet(0);
				datas.add(data);
			}
		}
		TOTAL_PAGE++;
		mNextOrderId += 50;
		return datas;
	}

	/**
	 * 点击列表项：播放媒体或进入目录
	 * 
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// The row position is used as the server context index, so rows must stay in the order
			// of the indices they were read from.
			String type = mDataList.get(pos).getObjType();
			ArrayList<MediaDataM> list = new ArrayList<MediaDataM>();
			list.add(mDataList.get(pos));
			Intent intent;
			switch (ObjectType.fromString(type)) {
			// Audio goes to the music service as a one-item list that starts at index 0; no screen
			// is opened.
			case AUDIO:
				Intent playMusicIntent = new Intent(mContext, MusicPlayActivity.class);
				MediaDataM[] listArray = new MediaDataM[list.size()];
	            list.toArray(listArray);
	            MusicUtils.playAll(mContext, listArray,0);
				return;
			case IMAGE:
				intent = new Intent(mContext, PicturePlayActivity.class);
				break;
			case VIDEO:
				intent = new Intent(mContext, VideoPlayActivity.class);
				break;
			// Any other type, such as a folder or playlist, is browsed into by MediaItemSelect on
			// a background thread.
			default:
				mMediaItemSelect.onListItemClicked(pos, null);
				return;
			}
			intent.putExtra("media_play_position", 0);
			intent.putParcelableArrayListExtra("media_play_list", list);
			startActivity(intent);
		}

	};

	/**
	 * 滑动到列表底部时加载下一页
	 */
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when the list is idle (state 0) or its visible rows reach the
			// end, the last row is on screen, the server has entries past mNextOrderId, and no
			// load is running.
			int counts = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			if ((scrollState == 0 || counts + count >= mAdapter.getCount())
					&& (view.getLastVisiblePosition() == view.getCount() - 1)
					&& mNextOrderId < mContextS.getCount()
					&& !isLoadingNextScreen) {
				// Set on the main thread before the worker starts, so a second scroll event cannot
				// pass the check while this page loads.
				isLoadingNextScreen = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Appends the new page to the current list rather than replacing it.
						mDataList.addAll(refreshList(mContextS));
						UIHandler.sendEmptyMessage(UIHANDER_DATA_UPDATE);
					}
				}).start();
			}
		}
	};

	/**
	 * Handler to send message from refresh list.
	 */
	static final int UIHANDER_DATA_UPDATE = 0;
	static final int UIHANDER_LOADING_START = 1;
	static final int UIHANDER_LOADING_STOP = 2;
	/**
	 * Built on the main thread along with the activity, so the view changes that background
	 * threads ask for run there, in the order they were sent.
	 */
	Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UIHANDER_DATA_UPDATE:
				if (mDataList.isEmpty()) {
					mEmptyV.setBackgroundResource(R.drawable.no_video);
					mEmptyV.setVisibility(View.VISIBLE);
				} else {
					mEmptyV.setVisibility(View.GONE);
				}
				// Scrolls to the first row of the newest page: after the second page TOTAL_PAGE is
				// 2, which selects row 50.
				mListView.setSelection((TOTAL_PAGE - 1)
						* 50);
				mAdapter.setData(mDataList);
				mAdapter.notifyDataSetChanged();
				isLoadingNextScreen = false;
				break;
			case UIHANDER_LOADING_START:
				mLoadLayoutV.startLoading();
				// The list stays hidden until LOADING_STOP; refreshDirectory sends it after the
				// data-update message on success, and on its own on cancel.
				mListView.setVisibility(View.GONE);
				break;
			case UIHANDER_LOADING_STOP:
				mLoadLayoutV.stopLoading();
				mListView.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	/**
	 * set adapter for list item
	 * 
	 */
	class MediaListForDmsAdapter extends BaseAdapter implements
			View.OnClickListener {
		private static final String TAG = "MediaListForDmsAdapter";
		private LayoutInflater mInflater;
		private ArrayList<MediaDataM> mDataList;
		private ImageLoad mImageLoad;
		private Context mContext;
		/**
		 * URL of the track now playing, from the music broadcasts; only the row with the same URL
		 * shows the play icon.
		 */
		private String mCurrentUrl;

		public MediaListForDmsAdapter(Context context,
				ArrayList<MediaDataM> list, ImageLoad imageLoad) {
			this.mContext = context;
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.mDataList = list;
			this.mImageLoad = imageLoad;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		public void setData(ArrayList<MediaDataM> list) {
			mDataList = list;
		}
		
		public void setCurrentUrl(String currentUrl){
			mCurrentUrl = currentUrl;
		}

		@SuppressWarnings("unused")
		public ArrayList<MediaDataM> getData() {
			return mDataList;
		}

		@Override
		public MediaDataM getItem(int pos) {
			return mDataList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0; clicks rely on the position instead.
			return 0;
		}

		/**
		 * get view for each item
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so each branch below sets the cover, button and icon explicitly;
			// leaving one unset would show a value from an earlier row.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.dms_media_list_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				holder.playTo = (ImageButton) convertView.findViewById(R.id.play_to_button);
				holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MediaDataM data = getItem(pos);
			holder.name.setText(data.getTitle());
			// A row with an album-art URI loads it through the shared ImageLoad; the listener
			// callbacks do nothing.
			if (data.getThumbnail() != null) {
				mImageLoad.displayImage(data.getThumbnail(), holder.cover,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStart() {
						
					}
					
					@Override
					public void onLoadingFailed(FailDisplayReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(Bitmap bitmap) {
						
					}
					
					@Override
					public void onLoadingCancelled() {
						
					}
				});
			} else {
				// Without artwork the cover depends on the object type; all container types and
				// unknown types get the folder image.
				switch (ObjectType.fromString(data.getObjType())) {
				case AUDIO:
					holder.cover.setImageResource(R.drawable.music_file);
					break;
				case IMAGE:
					holder.cover.setImageResource(R.drawable.picture_default);
					break;
				case VIDEO:
					holder.cover.setImageResource(R.drawable.video_default);
					break;
				case DIRECTORY:
				case FOLDER:
				case GENRE:
				case PHOTO_ALBUM:
				case MUSIC_ALBUM:
				case MUSIC_ARTIST:
				case PLAYLIST:
				default:
					holder.cover.setImageResource(R.drawable.media_folder);
				}
			}
			// Only audio, video and image rows get the send button; any other row hides it with
			// GONE.
			switch (ObjectType.fromString(data.getObjType())) {
			case AUDIO:
			case VIDEO:
			case IMAGE:
				holder.playTo.setVisibility(View.VISIBLE);
				break;
			default:
				holder.playTo.setVisibility(View.GONE);
				break;
			}
			// The position is stored on the button so the adapter's single onClick can tell which
			// row was pressed.
			holder.playTo.setTag(R.id.tag_position, Integer.valueOf(pos));
			holder.playTo.setOnClickListener(this);
			
			if (mCurrentUrl != null && mCurrentUrl.equals(data.getUrl())) {
				holder.playIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space so that row layouts stay aligned.
				holder.playIcon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.play_to_button:
				// Passes the row's bookmark to mPlayControl.playTo with a null renderer bookmark,
				// while onActivityResult passes one.
				int pos = (Integer) v.getTag(R.id.tag_position);
				String mediaMark = getItem(pos).getBookmark();
				mPlayControl.playTo(null, mediaMark, mContext, 2);
				break;
			}
		}

		private class ViewHolder {
			TextView name;
			ImageView cover;
			ImageButton playTo;
			ImageView playIcon;
		}
	}

	/**
	 * Get the number of items to fetch from the server for the next page.
	 * 
	 * @return item count, or -1 if there is no server context.
	 */
	protected int getCount(int pos) {
		if (mContextS == null) {
			Log.e(TAG, "mServerContext is null!!");
			return -1;
		}
		// Example: with 120 entries, pos 50 gives 50 because 100 is below 120, and pos 100 gives
		// 20. A pos at or past the size gives zero or less, so the loop in refreshList does not
		// run.
		int count = 0;
		int size = mContextS.getCount();
		if (pos + 50 < size) {
			count = 50;
		} else {
			count = size - pos;
		}
		return count;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			Intent intent = new Intent(MediaListForOtherDmsActivity.this,
					MusicPlayActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a music player screen that is already in the task,
			// closing any screens above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.left_button:
			back();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	/**
	 * While loading is shown, back cancels the refresh and closes the screen only at level 2 or
	 * above; a cancelled first load closes it at any level. Otherwise it browses to the parent if
	 * there is one, or else finishes.
	 */
	private void back(){
		if (mLoadLayoutV.getVisibility() == View.VISIBLE) {
			mMediaItemSelect.onProgressCanceled();
			// finish runs only when getParentEnable is false, which means the context level is 2
			// or less; at deeper levels the screen stays open after the cancel.
			if (!mMediaItemSelect.getParentEnable()) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		} else {
			// With no loading shown, levels above 2 load the parent folder in the background; any
			// other level closes the screen.
			if (mMediaItemSelect.getParentEnable()) {
				mMediaItemSelect.onButtonClicked(MediaItemSelect.GO_TO_PARENT);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}
	}

	/**
	 * Owns the browsing ServerContext: run opens the starting folder, and later clicks move into a
	 * folder or to the parent. Each refresh rebuilds mDataList and drives the loading view through
	 * UIHandler.
	 */
	public class MediaItemSelect implements Runnable {

		private static final String TAG = "MediaItemSelect";
		private static final int GO_TO_PARENT = 0;
		private static final int GO_TO_DIRECTORY = 1;
		/**
		 * Cursor into the server's content tree; the click thread and the parent thread lock on
		 * it, so only one of them moves it at a time.
		 */
		private ServerContext context;
		private Bookmark mediaItem;
		/**
		 * Set from the main thread by onProgressCanceled and checked by refreshDirectory after
		 * each row it reads.
		 */
		private boolean refreshCanceled = false;
		boolean canSelectContainer = true;
		/**
		 * With these defaults a clicked item that is not a folder is only selected and logged, and
		 * no playlist is required.
		 */
		boolean canSelectItem = true;
		boolean mustSelectPlaylist = false;
		boolean ratingContentBrowsingEnabled = false;

		public void run() {
			context = MediaControl.createServerContext();
			if (context != null) {
				// Moves to the current server first and then to the folder bookmark; a failed move
				// is logged and the run goes on.
				Bookmark server = Bookmark.toBookmark(HomeCloudData
						.getCurServerUuid());
				// With no current server the last result is set to DEVICE_GONE and nothing is
				// read, so the loading view never appears.
				if (server == null) {
					Log.e(TAG, "server is null");
					MediaControlResult
							.setLastResult(MediaControlResult.DEVICE_GONE);
					return;
				}

				
				boolean success = context.goBookmark(server);
				if (!success)
					Log.e(TAG, "Couldn't navigate to server bookmark.",
							null);
				if(!context.goBookmark(mBookmark))
					Log.e(TAG, "Couldn't navigate to server bookmark.",
							null);
				// Rating content browsing is tried only when it is enabled. A container is entered
				// only when the context is on one. If the refresh is cancelled, the context is
				// closed and the screen finishes, as nothing is left to browse.
				if (ratingContentBrowsingEnabled
						&& !context.enableRatingContentBrowsing())
					Log.e(TAG, "Couldn't enable browsing of Rating Content.",
							null);
				else if (context.isDirectory() && !context.goDirectory())
					Log.e(TAG, "Couldn't navigate to server root.",
							null);
				else if (!refreshDirectory()) {
					onRelease();
					finish();
				}
			} else {
				Log.e(TAG, "Error creating context: "
						+ MediaControlResult.getLastResult());
			}
		}

		protected void onRelease() {
			if (context != null)
				context.close();
		}

		/**
		 * Records the context's current position in mediaItem, which getMediaItemBookmark returns,
		 * and logs its type and title.
		 */
		private void select() {
			mediaItem = context.getBookmark();
			String name = context.extractMetadata(MediaObjectMetadata.TITLE, 0);
			String type = context.extractMetadata(
					MediaObjectMetadata.OBJECT_TYPE, 0);
			String message = "Selected " + type + " " + name + ": " + mediaItem;
			log(message);
		}

		public void onListItemClicked(final int index,
				Map<String, Object> object) {
			new Thread(new Runnable() {
				public void run() {
					// Moves to the clicked index. A folder is entered and read, and if that read
					// is cancelled the context goes back to the clicked entry's bookmark.
					synchronized (context) {
						if (context.goIndex(index)) {
							boolean isDir = context.isDirectory();
							if (mustSelectPlaylist) {
								String objectType = context.extractMetadata(
										MediaObjectMetadata.OBJECT_TYPE, 0);
								if (ObjectType.fromString(objectType) == ObjectType.PLAYLIST) {
									select();
									return;
								}
							} else if (canSelectItem && !isDir) {
								select();
								return;
							}

							if (isDir) {
								Bookmark old = context.getBookmark();
								context.goDirectory();
								if (!refreshDirectory() && old != null)
									context.goBookmark(old);
							}
						}
					}
				}
			}).start();
		}

		public void onButtonClicked(int whichButton) {
			switch (whichButton) {
			case GO_TO_PARENT:
				new Thread(new Runnable() {
					public void run() {
						// Saves the current bookmark so that a cancelled refresh can move the
						// context back from the parent.
						synchronized (context) {
							Bookmark b = context.getBookmark();
							context.goParent();
							if (!refreshDirectory() && b != null)
								context.goBookmark(b);
						}
					}
				}).start();
				break;
			case GO_TO_DIRECTORY:
				// This case runs on the caller's thread: it records the parent as the selection,
				// then returns the context to where it was.
				Bookmark old = context.getBookmark();
				context.goParent();
				select();
				if (old != null)
					context.goBookmark(old);
				break;
			default:
				break;
			}
		}

		public Bookmark getMediaItemBookmark() {
			return mediaItem;
		}

		private boolean refreshDirectory() {
			// Reads every entry of the current folder while the loading view shows. On cancel it
			// returns false and leaves mDataList as it was; cancel is checked only after a row is
			// added. An empty folder gives an empty list, which shows the empty image.
			int count = context.getCount();
			// Cleared here so that a cancel left over from an earlier refresh does not stop this
			// one.
			refreshCanceled = false;
			UIHandler.sendEmptyMessage(UIHANDER_LOADING_START);
			ArrayList<MediaDataM> items = new ArrayList<MediaDataM>();
			for (int i = 0; i < count; i++) {
				if (context.goIndex(i)) {
					MediaDataM data = new MediaDataM();
					if (context.getBookmark() != null) {
						data.setBookmark(context.getBookmark().toString());
					}
					data.setTitle(context.extractMetadata(
							MediaObjectMetadata.TITLE, 0));
					data.setUrl(context.extractMetadata(
							MediaResource.RESOURCE_URI, 0));
					data.setMimeType(context.extractMetadata(
							MediaResource.RESOURCE_MIME_TYPE, 0));
					data.setObjType(context.extractMetadata(
							MediaObjectMetadata.OBJECT_TYPE, 0));
					data.setThumbnail(context.extractMetadata(
							MediaItemMetadata.ALBUM_ART_URI, 0));
					data.setInternet(0);
					items.add(data);
					if (refreshCanceled) {
						UIHandler.sendEmptyMessage(UIHANDER_LOADING_STOP);
						return false;
					}
				}
			}
			// The old list is replaced only after every entry is read; the data-update message
			// goes before LOADING_STOP, so the rows are in place when the list reappears.
			mDataList = items;
			UIHandler.sendEmptyMessage(UIHANDER_DATA_UPDATE);
			UIHandler.sendEmptyMessage(UIHANDER_LOADING_STOP);
			return true;
		}

		public void onProgressCanceled() {
			refreshCanceled = true;
		}

		public boolean getParentEnable() {
			// Level 3 gives true and level 2 gives false; only levels above 2 have a parent to
			// return to.
			return context.getLevel() > 2;
		}

		private void log(String info) {
			if (info != null)
				Log.d(TAG, info);
		}
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Both actions carry the playing path and are handled the same way.
            String path = intent.getStringExtra("path");
            if (action.equals("homecloud.music.metachanged")) {
            	updatePlayInfo(path);
            } else if (action.equals("homecloud.music.playstatechanged")) {
            	updatePlayInfo(path);
            }
        }
    };
    
    /**
     * A null path means nothing is playing: no row shows the icon, and the right title button and
     * separator are hidden. Any other path shows them with the play-info background.
     */
    private void updatePlayInfo(String path){
    	mAdapter.setCurrentUrl(path);
		mAdapter.notifyDataSetChanged();
		if (path != null) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightSeparator.setVisibility(View.VISIBLE);
			mRightButton
					.setBackgroundResource(R.drawable.music_play_info_button_selector);
		} else {
			mRightButton.setVisibility(View.INVISIBLE);
			mRightSeparator.setVisibility(View.INVISIBLE);
		}
    }

	/**
	 * The binding is held only through mToken; both callbacks are empty.
	 */
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		
	}

}
