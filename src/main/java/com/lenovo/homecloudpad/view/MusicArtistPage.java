/*
 * Shows artist entries as a five-column grid page, loading them through GetMediaData.getAlbumList
 * for the page's bookmark and appending each returned batch to mDataList, which the adapter and
 * both click listeners read by position. Tapping a cell opens MusicListActivity for that entry;
 * tapping its play button either toggles pause and play on the bound service when the entry's name
 * equals mCurrentPlayArtist, or fetches all its tracks and starts shuffle playback. The broadcast
 * receiver only sets mNeedRefresh, so the reload waits for the next onResume, while onStop cancels
 * a running fetch and onDestroy unregisters the receiver and releases the image loader.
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
import com.lenovo.homecloudpad.NLog;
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

public class MusicArtistPage extends MediaPageGrid {
    private static final String TAG = "ArtistListPage";
    private Context mContext;
    private ImageLoadConfig mImageLoadConfig;
    private ImageLoad mImageLoad;
    private GetMediaDataAsyncTask task;
    /**
     * Artist name compared with MediaAlbumData.getName() to pick the cell that shows the play
     * state; while null, no cell matches.
     */
    private String mCurrentPlayArtist = null;
    private static final int NUM_COLUMNS = 5;
    /**
     * Every batch from setDataList is appended here; only the onResume refresh path clears it
     * before reloading.
     */
    private ArrayList<MediaAlbumData> mDataList = new ArrayList<MediaAlbumData>();
    private PlayControl mPlayControl;
    /**
     * Last play state read from the service, written in getView and after a toggle; updatePlayInfo
     * compares it with the live state to decide on a redraw.
     */
    private boolean currentPlaying;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only marks the page stale; the reload itself happens in the next onResume.
            if(Constant.MEDIA_MUSIC_REFRESH_ACTION.equals(intent.getAction())) {
            	mNeedRefresh=true;
            }
        }
    };

    /**
     * Runs the grid and receiver setup in initView but not initData, so no adapter or image loader
     * is created on this path.
     */
    public MusicArtistPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public MusicArtistPage(Context context, Bookmark bookmark) {
        super(context, bookmark);
        mContext = context;
        initView();
        initData();
    }

    /**
     * Also keeps the PlayControl that onActivityResult uses; mContext is assigned after initView
     * and initData, which reach the context only through getContext().
     */
    public MusicArtistPage(Context context, Bookmark bookmark,PlayControl playControl) {
        super(context, bookmark);
        initView();
        initData();
        mContext = context;
        mPlayControl = playControl;
    }
    @Override
	public void onResume() {
		// Both the base page data and mDataList are cleared first because setDataList appends
		// rather than replaces.
		if(mNeedRefresh){
			clearPageData();
			mDataList.clear();
			refreshList();
		}
		super.onResume();
	}
	@Override
	public void onStop() {
		// task holds whichever fetch was started last, the artist list or a play-all track fetch;
		// only one still running is cancelled, and null means nothing was fetched yet.
		if(task!=null){
			if(task.getStatus()==AsyncTask.Status.RUNNING){
				task.cancel(true);
			}
			
		}
		super.onStop();
	}

	private void initData() {
        // Shared loader instance initialised with this context's config; onDestroy destroys it.
        mImageLoadConfig = ImageLoadConfig.getInstance(getContext());
        mImageLoad = ImageLoad.getInstance();
        mImageLoad.init(mImageLoadConfig);

        // The adapter attaches mOnClickListener to every cell's play button.
        mAdapter = new ArtistListAdapter(mOnClickListener);
        mGridView.setAdapter(mAdapter); 
    }
    
    protected void initView() {
        super.initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.MEDIA_MUSIC_REFRESH_ACTION);
        // Registered on each initView call; onDestroy is the only place it is unregistered.
        getContext().registerReceiver(mBroadcastReceiver, intentFilter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setNumColumns(NUM_COLUMNS);
    }
    
    @Override
	void refreshList() {
        boolean isNet = HomeCloudData.isNetRequest(getContext());
        // The task is kept so onStop can cancel it; results arrive through the base page's
        // mListener and then setDataList.
        task = GetMediaData.getInstance().getAlbumList(mListener, mBookmark, -1, isNet);   
	}

	@Override
	ArrayList<? extends Object> setDataList(
			ArrayList<? extends Object> dataList) {
		// The cast relies on the album-list fetch delivering MediaAlbumData items; two batches of
		// 20 leave 40 entries, and the same list object is returned each time.
		mDataList.addAll((Collection<? extends MediaAlbumData>) dataList);
		return mDataList;
	}
	@Override
	public void onDestroy() {
	     // The null check lets a repeated onDestroy skip destroying the loader a second time.
	     getContext().unregisterReceiver(mBroadcastReceiver);
	     if (mImageLoad != null) {
	            mImageLoad.destroy();
	            mImageLoad = null;
	            mImageLoadConfig = null;
	        }
		super.onDestroy();
	}
	@Override
	CharSequence getCountString(int num) {
		return getContext().getString(R.string.artist_count, num);
	}
	
    public void updatePlayInfo(String url) {
    	// The hosting context must be a MusicTabActivity with its service bound; the service calls
    	// can throw RemoteException, which is only printed.
    	MusicTabActivity musicActivity = (MusicTabActivity)mContext;
    	try {
    		// Redraws when no artist was recorded, the artist changed, or the service state
    		// differs from currentPlaying; same artist but paused after playing still redraws.
    		// currentPlaying itself is refreshed later in getView.
    		if(mCurrentPlayArtist==null||!mCurrentPlayArtist.equals(url)||currentPlaying!=musicActivity.getService().isPlaying()){
        		mCurrentPlayArtist=url;
    			if(mAdapter!=null){
    				mAdapter.notifyDataSetChanged();
    			}
    		}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

    }
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
			boolean isNet = HomeCloudData.isNetRequest(getContext());//netflag
			Bookmark tempBookmark;
			String albumName;
			// Network entries are opened by their object ID, local ones by their stored bookmark
			// string; either way the entry name goes out as artist_name.
			if(isNet){
				 MediaAlbumData albumM = mDataList.get(position);
				tempBookmark = Bookmark.toBookmark(albumM.getObjID());
				
				albumName = albumM.getName();
			}else{
				 tempBookmark = Bookmark.toBookmark(mDataList.get(position).getBookmark());
				 albumName= mDataList.get(position).getName();
			}
			
			Intent intent = new Intent(getContext(),MusicListActivity.class);
			Bundle b = new Bundle();
			// The target activity reads the Bookmark back as a Serializable extra under this key.
			b.putSerializable("bookmark", tempBookmark);
			intent.putExtras(b);
			intent.putExtra("artist_name", albumName);
			getContext().startActivity(intent);
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	// getView stores the position and the state label as tags, so this listener works for
        	// any recycled cell.
        	final int position = (Integer) v.getTag(R.id.tag_position);
        	final TextView playing = (TextView) v.getTag(R.id.tag_play);
            // Ignores a position tag that no longer fits after mDataList shrank.
            if(position<mDataList.size()){
            	// Entries with getInternet() equal to 1 are not played; they only show a toast.
            	if (mDataList.get(position).getInternet() == 1) {
   				 	Toast.makeText(getContext()
                			.getApplicationContext(), R.string.internet_music_player_no_support,
                			Toast.LENGTH_SHORT).show();
   			 }else if(mCurrentPlayArtist!=null&&mCurrentPlayArtist.equals(mDataList.get(position).getName())){
       			 // The artist already playing toggles pause and play in place and updates the icon
       			 // and label directly, without a grid redraw.
       			 MusicTabActivity musicActivity = (MusicTabActivity)mContext;
       			 try {
       				 if(musicActivity.getService().isPlaying()){
       					 musicActivity.getService().pause();
       					((ImageButton)(v)).setImageResource(R.drawable.music_shuffle_selector);
       					playing.setText(R.string.home_music_pause);
       				 }else{
       					musicActivity.getService().play();
       					((ImageButton)(v)).setImageResource(R.drawable.music_shuffle_playing_selector);
       					playing.setText(R.string.state_playing);
       				}
       				// Read back from the service so updatePlayInfo later compares against the real
       				// state.
       				currentPlaying = musicActivity.getService().isPlaying();
       			} catch (RemoteException e) {
       				e.printStackTrace();
       			}
       		 }else {
                    // Any other artist: all its tracks are fetched by bookmark and playback starts
                    // in mPlayListener once they arrive; replacing task makes onStop cancel this
                    // fetch instead.
                    String bookmark = mDataList.get(position).getBookmark();
                    boolean isNet = HomeCloudData.isNetRequest(getContext());//netflag
                    task = GetMediaData.getInstance().
                            getMediaAll(mPlayListener, Bookmark.toBookmark(bookmark), -1, isNet);
                }
            }
        }
    };
    
    MediaDataCallback mPlayListener = new MediaDataCallback() {
        @Override
        public void onPostExecute(ArrayList<? extends Object> dataList, GetMediaDataResult.DataResult result,
                int startIndex) {
            NLog.d(TAG, "result is called ");
            if (result == GetMediaDataResult.DataResult.SUCCESS) {
                if (dataList != null) {
                    // The cast relies on getMediaAll delivering MediaDataM items; they are copied
                    // into an array for playShuffleAll, starting at index 0.
                    ArrayList<MediaDataM> list = (ArrayList<MediaDataM>) dataList;
                    MediaDataM[] mediaDataArray = new MediaDataM[list.size()];
                    list.toArray(mediaDataArray);
                    MusicUtils.playShuffleAll(getContext(), mediaDataArray, 0);
                }
            } else {
                // A non-success result is only logged and nothing plays.
                Log.e(TAG, "onPostExecute result error=" + result.name());
            }
        }

        @Override
        public void onCancelled() {
            NLog.d(TAG, "onCancelled");
        }

		@Override
		public void onPreExecute() {
		}
    };
    
    /**
     * Reads the outer mDataList directly, so list changes appear only after notifyDataSetChanged.
     */
    public class ArtistListAdapter extends BaseAdapter implements OnClickListener {
        private LayoutInflater mInflater;
        private View.OnClickListener mOnClickListener;

        public ArtistListAdapter(View.OnClickListener onClickListener) {
            mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mOnClickListener = onClickListener;
        }

        public void setData(ArrayList<MediaAlbumData> list) {
            // Replaces the outer list reference itself, which the click listeners also read.
            mDataList = list;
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
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.artist_item, parent,
                        false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.artist_name);
                holder.musicNum = (TextView) convertView.findViewById(R.id.music_number);
                holder.coverBg= (ImageView) convertView.findViewById(R.id.album_cover);
                holder.playType = (ImageButton) convertView
                        .findViewById(R.id.play_type);
                holder.playing = (TextView)convertView.findViewById(R.id.play_state);
                
                // Screen width minus six spacings, split over five columns: a 1280-pixel screen
                // with 10-pixel spacing gives (1280 - 60) / 5 = 244.
                int width = (((BeaconApplication)getContext().getApplicationContext()).getScreenWidth()-6*getContext().getResources().getDimensionPixelSize(R.dimen.common_media_horizontalSpacing))/5;
                // cover square plus the two text lines with their paddings
                int height = holder.name.getLineHeight() + width + holder.name.getPaddingTop()
                        + holder.name.getPaddingBottom() + holder.musicNum.getLineHeight()
                        + holder.musicNum.getPaddingTop() + holder.musicNum.getPaddingBottom();
                // Only the height is forced, computed once per inflated view and kept when the
                // view is recycled.
                convertView.getLayoutParams().height=height;
               
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Rebound on every call because a recycled view may now show a different position.
            holder.playType.setTag(R.id.tag_position, position);
            final MediaAlbumData item = getItem(position);
            // A null name shows the unknown-artist text and can never match mCurrentPlayArtist.
            if(item.getName()==null){
            	holder.name.setText(R.string.unknown_artist);
            }else {
            	 holder.name.setText(item.getName());
			}
            holder.musicNum.setText(getContext().getResources().getString(R.string.music_number, item.getNum()));
            // Without a URL the default cover is shown; with one the loader shows the default at
            // start and on cancel, and a failure leaves the view as it is.
            if (item.getCoverUrl() == null) {
            	holder.coverBg.setImageResource(R.drawable.music_artist_default_cover);
            	
            } else {
            	final ViewHolder holdInner = holder;
                mImageLoad.displayImage(item.getCoverUrl(),
                		holder.coverBg, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStart() {
                            	holdInner.coverBg
                                                .setImageResource(R.drawable.music_artist_default_cover);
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
                                    holdInner.coverBg
                                                .setImageResource(R.drawable.music_artist_default_cover);
                            }
                        });
            }
            
            // Only play type 0 updates the play button and label; other types keep what the
            // recycled view last showed.
            switch(item.getPlayType()){
            case 0:
            	// For the matching artist the label is shown and the service is asked for its
            	// state, which also updates currentPlaying.
            	if(mCurrentPlayArtist!=null&&mCurrentPlayArtist.equals(item.getName())){
            		holder.playing.setVisibility(View.VISIBLE);
                	MusicTabActivity musicActivity = (MusicTabActivity)mContext;
        			 try {
        				currentPlaying = musicActivity.getService().isPlaying();
        				if(currentPlaying){
        					holder.playType.setImageResource(R.drawable.music_shuffle_playing_selector);
        					holder.playing.setText(R.string.state_playing);
        				}else {
        					holder		.playType.setImageResource(R.drawable.music_shuffle_selector);
        					holder.playing.setText(R.string.home_music_pause);
            			}
    				} catch (RemoteException e) {
    					e.printStackTrace();
    				}
            	}else {
                        holder		.playType.setImageResource(R.drawable.music_shuffle_selector);
                      holder.playing.setVisibility(View.INVISIBLE);
				}
            	break;
            }
            // The label rides along as a tag so mOnClickListener can update it without a redraw.
            holder.playType.setTag(R.id.tag_play, holder.playing);
            holder.playType.setOnClickListener(mOnClickListener);
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            TextView musicNum;
            ImageView coverBg;
            ImageButton playType;
            TextView playing;
        }

        @Override
        public void onClick(View v) {
            // Only menu_button is handled, toggling the LinearLayout stored under tag_menu_bar
            // between visible and gone.
            switch (v.getId()) {
                case R.id.menu_button: {
                    LinearLayout menuBar = (LinearLayout) v
                            .getTag(R.id.tag_menu_bar);
                    if (menuBar.getVisibility() == View.VISIBLE) {
                        menuBar.setVisibility(View.GONE);
                    } else {
                        menuBar.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Request code 1 with RESULT_OK hands the returned playlist and bookmark to
        // mPlayControl.playTo for the default music target; any other result is only logged.
        switch (reqCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    ArrayList<String> playList = data.getStringArrayListExtra("media_play_list");
                    String bookmark = data.getStringExtra("bookmark");
                    mPlayControl.playTo(bookmark,playList,getContext(), Constant.DEFAULT_PLAY_TO_MUSIC);
                } else {
                    Log.e(TAG, "get default rendener mark error!!!");
                }
                break;
            default:
                break;
        }
    }
}
