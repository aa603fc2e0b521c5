/*
 * Shows music albums in a four-column grid, loads them on demand and starts or toggles their
 * playback. refreshList requests the album list, and setDataList appends the results to mDataList,
 * which MusicAlbumAdapter renders. Tapping a cell opens MusicListActivity for that album. Its play
 * button either toggles the service of the hosting MusicTabActivity for the album currently
 * playing, or fetches all of the album's tracks and shuffles them. A refresh broadcast sets
 * mNeedRefresh, and the next onResume reloads the list. updatePlayInfo marks the playing album and
 * redraws the grid when the name or the play state changes.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.MusicListActivity;
import com.lenovo.homecloudpad.MusicTabActivity;
import com.lenovo.homecloudpad.MusicUtils;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;
import java.util.Collection;

public class MusicAlbumPage extends MediaPageGrid {
	private static final int NUM_COLUMNS = 4;
	/**
	 * Cast to MusicTabActivity whenever the playback service is needed, so the play paths require
	 * that activity as context.
	 */
	private Context mContext;
	/**
	 * Shared by the album-list request and the track fetch, so starting one replaces the reference
	 * to the other; onStop cancels whichever is running.
	 */
	private GetMediaDataAsyncTask task;
	private PlayControl mPlayControl;
	protected static final String TAG = "MusicAlbumPage";
	private ImageLoad mImageLoad;
	private ImageLoadConfig mImageLoadConfig;
	/**
	 * Compared with item names to decide which cell shows the playing state; only updatePlayInfo
	 * assigns it.
	 */
	private String mCurrentPlayAlbum = null;
	/**
	 * Play state as last read from the service; updatePlayInfo compares it with the live state to
	 * decide whether to redraw.
	 */
	private boolean currentPlaying;
	
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,
				long id) {
			Bookmark mBookmark  ;
			String artistName;
			// In network mode the bookmark is built from the object ID, otherwise from the stored
			// bookmark string.
			if(HomeCloudData.isNetRequest(getContext())){
				MediaAlbumData mediaData =  mDataList.get(position);
				mBookmark = Bookmark.toBookmark(mediaData.getObjID());
				artistName = mediaData.getName();
			}else{
				mBookmark = Bookmark.toBookmark(mDataList.get(position).getBookmark());
				artistName = mDataList.get(position).getName();
			}
			
			Intent intent = new Intent(getContext(), MusicListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("bookmark", mBookmark);
			intent.putExtras(bundle);
			intent.putExtra("artist_name", artistName);
			getContext().startActivity(intent);
		}

	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both tags are set in getView on every bind, so they match the cell's current
			// position.
			int position = (int) v.getTag(R.id.tag_position);
			final TextView playing = (TextView) v.getTag(R.id.tag_play);
			// Ignores taps on positions that no longer exist after the list shrank.
			if(position<mDataList.size()){
				// Items flagged as internet music cannot be played here; the user gets a toast.
				if(mDataList.get(position).getInternet()== 1){
					Toast.makeText(getContext().getApplicationContext(), R.string.internet_music_player_no_support, Toast.LENGTH_SHORT).show();
					return;
				}else if(mCurrentPlayAlbum!=null&&mCurrentPlayAlbum.equals(mDataList.get(position).getName())){
					//service local play or pause
					MusicTabActivity actModel = ((MusicTabActivity) mContext);
					// For the album already playing, this toggles the service and updates the icon
					// and label directly; currentPlaying is then synced so a later updatePlayInfo
					// with the same album does not redraw needlessly.
					try {
						if (actModel.getService().isPlaying()) {
							actModel.getService().pause();
							((ImageButton)v).setImageResource(R.drawable.music_shuffle_selector);
							playing.setText(R.string.home_music_pause);
						} else {
							actModel.getService().play();
							((ImageButton)v).setImageResource(R.drawable.music_shuffle_playing_selector);
							playing.setText(R.string.state_playing);
						}
						currentPlaying = actModel.getService().isPlaying();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return;
				}
				// For any other album, all of its tracks are fetched and the result goes to
				// mPlayListener, which starts shuffled playback.
				final String bookmark = mDataList.get(position)
						.getBookmark();

				boolean isNet = HomeCloudData.isNetRequest(getContext());

				task = GetMediaData.getInstance().getMediaAll(mPlayListener,
						Bookmark.toBookmark(bookmark), -1, isNet);
			}
		}
	};
	
	MediaDataCallback mPlayListener = new MediaDataCallback() {

		@Override
		public void onPreExecute() {
			
		}

		@Override
		public void onPostExecute(
				ArrayList<? extends Object> result, GetMediaDataResult.DataResult dataResult,
				int devID) {
			// On success, a non-null list is copied to an array and shuffled from index 0; a null
			// list does nothing, and any other result is only logged.
			if (dataResult == GetMediaDataResult.DataResult.SUCCESS) {
				if (result != null) {
					@SuppressWarnings("unchecked")
					final ArrayList<MediaDataM> musicData = (ArrayList<MediaDataM>) result;
					final MediaDataM[] datas =new MediaDataM[musicData.size()];  
		    		musicData.toArray(datas);
		    		MusicUtils.playShuffleAll(getContext(), datas, 0);
				}
			}else{
				Log.e(TAG, "onPostExecute result error="+dataResult.name());
			}
		}

		@Override
		public void onCancelled() {
			
		}
	
	};
 

	public MusicAlbumPage(Context context, Bookmark bookmark, PlayControl ctrl) {
		super(context, bookmark);
		mContext = context;
		this.mPlayControl = ctrl;
		// initView registers the refresh receiver and sets up the grid, then initData attaches the
		// adapter.
		initView();
		initData();
	}
	
	public MusicAlbumPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
		initData();
	}
	
	@Override
	public void onResume() {
		// Reloads only after a refresh broadcast; the list is cleared first because setDataList
		// appends.
		if (mNeedRefresh) {
			clearPageData();
			mDataList.clear();
			refreshList();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		super.onStop();
	}

	private void initData() {
		mImageLoadConfig = ImageLoadConfig.getInstance(getContext());
		mImageLoad = ImageLoad.getInstance();		
		// The shared loader is initialized here and destroyed in onDestroy.
		mImageLoad.init(mImageLoadConfig);
		mAdapter = new MusicAlbumAdapter(mOnClickListener);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Accumulates albums across setDataList calls and is emptied only by a refresh in onResume.
	 */
	private ArrayList<MediaAlbumData> mDataList = new ArrayList<MediaAlbumData>();

	public class MusicAlbumAdapter extends BaseAdapter implements
			View.OnClickListener {
		private LayoutInflater mInflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public void setData(ArrayList<MediaAlbumData> arrayList) {
			mDataList = arrayList;
		}

		public MusicAlbumAdapter(View.OnClickListener listener) {
			mOnClickListener = listener;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public MediaAlbumData getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				// 通过LayoutInflater实例化布局
				convertView = mInflater
						.inflate(R.layout.music_album_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.artist_name);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.artist_cover);
				holder.musicNum = (TextView) convertView
						.findViewById(R.id.music_number);
				holder.coverBg = (ImageView) convertView
						.findViewById(R.id.album_cover);
				holder.playType = (ImageButton) convertView.findViewById(R.id.play_type);
				holder.playing = (TextView) convertView.findViewById(R.id.play_state);
				BeaconApplication application = (BeaconApplication) getContext().getApplicationContext();
				int dw = application.getScreenWidth();
				int gapWidth = getContext().getResources().getDimensionPixelSize(R.dimen.common_media_horizontalSpacing);
				// Splits the screen width among four columns with five gaps; for a 1280 px screen
				// and a 16 px gap, (1280 - 80) / 4 = 300 px.
				int width = (dw - gapWidth*(NUM_COLUMNS+1))/NUM_COLUMNS;
				// Cell height is the cover width plus one line each of name and count text with
				// their paddings, minus a cover padding; it is only computed for newly inflated
				// cells.
				int height = width + holder.name.getLineHeight() + holder.name.getPaddingTop()+holder.name.getPaddingBottom()
						+ holder.musicNum.getLineHeight() + holder.musicNum.getPaddingTop()+holder.musicNum.getPaddingBottom()
						- getResources().getDimensionPixelSize(R.dimen.media_music_vover_padding_R);
				convertView.getLayoutParams().height = height;
				// 将设置好的布局保存起来
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset on every bind because recycled views move between positions.
			holder.playType.setTag(R.id.tag_position, position);
			MediaAlbumData item = getItem(position);
			if (item.getName() == null) {
				holder.name.setText(R.string.unknown_album);
			} else {
				holder.name.setText(item.getName());
			}

			String musicNum = getContext().getResources().getString(
					R.string.music_number, item.getNum());
			holder.musicNum.setText(musicNum);

			// Without a cover URL the default cover is shown; with one, the default appears while
			// loading and on cancel, and a failure leaves the view as it was.
			if (item.getCoverUrl() == null) {
				holder.coverBg.setImageResource(R.drawable.music_album_default_cover);
			} else {
				final ViewHolder holderLocal = holder;
				mImageLoad.displayImage(
						item.getCoverUrl(),
						holder.coverBg, new ImageLoadingListener() {

							@Override
							public void onLoadingStart() {
								holderLocal.coverBg
										.setImageResource(R.drawable.music_album_default_cover);
							}

							@Override
							public void onLoadingFailed(
									FailDisplayReason failReason) {
							}

							@Override
							public void onLoadingComplete(Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled() {
								holderLocal.coverBg
										.setImageResource(R.drawable.music_album_default_cover);
							}
						});
			}
			
			// Only play type 0 updates the play button and label.
			switch (item.getPlayType()) {
				case 0:
					// The current album shows the label, with icon and text following the live
					// service state, and refreshes currentPlaying as a side effect.
					if(mCurrentPlayAlbum!=null&&mCurrentPlayAlbum.equals(item.getName())){
						holder.playing.setVisibility(View.VISIBLE);
						MusicTabActivity actModel = ((MusicTabActivity) mContext);
						try {
							currentPlaying = actModel.getService().isPlaying();
							if (currentPlaying) {
								holder.playType.setImageResource(R.drawable.music_shuffle_playing_selector);
								holder.playing.setText(R.string.state_playing);
							} else {
								holder.playType.setImageResource(R.drawable.music_shuffle_selector);
								holder.playing.setText(R.string.home_music_pause);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}else{
						holder.playType.setImageResource(R.drawable.music_shuffle_selector);
						holder.playing.setVisibility(View.INVISIBLE);
					}
					
				break;
			}
			
			// Attaching the label lets the click handler change its text without looking it up.
			holder.playType.setTag(R.id.tag_play, holder.playing);
			holder.playType.setOnClickListener(mOnClickListener);
			
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			ImageView cover;
			TextView musicNum;
			ImageView coverBg;
			ImageButton playType;
			TextView playing;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_button:
				LinearLayout barLayout = (LinearLayout) v
						.getTag(R.id.tag_menu_bar);
				// Toggles between VISIBLE and GONE the menu bar that was stored in the button's
				// tag.
				if (barLayout.getVisibility()==View.VISIBLE) {
					barLayout.setVisibility(View.GONE);
				} else {
					barLayout.setVisibility(View.VISIBLE);
				}
				break;

		}
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the refresh action sets the flag, and the reload waits for the next onResume.
			if (Constant.MEDIA_MUSIC_REFRESH_ACTION.equals(intent.getAction())) {
				mNeedRefresh = true;
			}
		}

	};

	@Override
	protected void initView() {
		super.initView();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.MEDIA_MUSIC_REFRESH_ACTION);
		// Registered here and unregistered in onDestroy, so each page must be destroyed exactly
		// once.
		getContext().registerReceiver(mBroadcastReceiver, filter);
		mGridView.setOnItemClickListener(mClickListener);
		mGridView.setNumColumns(NUM_COLUMNS);
	}

	@Override
	void refreshList() {
		boolean isNet = HomeCloudData.isNetRequest(getContext());
		// Requests the albums under mBookmark; the result goes to the inherited mListener.
		task = GetMediaData.getInstance().getAlbumList(mListener, mBookmark,
				-1, isNet);
	}

	@Override
	ArrayList<? extends Object> setDataList(ArrayList<? extends Object> data) {
		// Appends rather than replaces, and returns the same list instance.
		mDataList.addAll((Collection<? extends MediaAlbumData>) data);

		return mDataList;
	}

	@Override
	public void onDestroy() {
		getContext().unregisterReceiver(mBroadcastReceiver);
		if (mImageLoad != null) {
			mImageLoad.destroy();
			mImageLoad = null;
			mImageLoadConfig = null;
		}
		super.onDestroy();
	}

	@Override
	CharSequence getCountString(int count) {
		return getContext().getString(R.string.album_count, count);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// For request 1, a successful result passes the returned play list and renderer
			// bookmark to mPlayControl.playTo; anything else is only logged.
			case 1:
				if (Activity.RESULT_OK == resultCode) {
					ArrayList<String> listData = data
							.getStringArrayListExtra("media_play_list");
					String RendenerMark = data.getStringExtra("bookmark");
					mPlayControl.playTo(RendenerMark, listData, getContext(),
							1);
				} else {
					Log.e(TAG, "get default rendener mark error!!!");
				}
				break;
		}
	}
	
	public void updatePlayInfo(String albumName){
		
		MusicTabActivity actModel = ((MusicTabActivity) mContext);
		try {
			// Redraws when no album was set, the album changed, or the service state differs from
			// currentPlaying; for example, if the same album is paused while currentPlaying is
			// true, the grid redraws and getView syncs currentPlaying.
			if (mCurrentPlayAlbum==null||!mCurrentPlayAlbum.equals(albumName)||currentPlaying!=actModel.getService().isPlaying()) {
				mCurrentPlayAlbum = albumName;
				if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
