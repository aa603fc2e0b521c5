/*
 * Acts as a local media renderer that does not decode media itself: each accepted item is handed
 * to one of the app's music, video or picture player screens through an activity intent.
 * setCurrentMediaItem picks a playable resource, processCurrentMediaItem sets the starting status,
 * and startPlayer launches the matching screen. After that, control commands become package-scoped
 * broadcasts to that screen. The screen's broadcasts come back through mBroadcastReceiver, which
 * feeds onPrepared, notifyRenderer and setPositionMillis. mDesiredStatus and mCurCatetory are
 * shared across these paths, and the receiver registered in the constructor must be unregistered
 * by onDestroyed.
 */
package com.lenovo.homecloudpad.twonky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lenovo.homecloudpad.MusicPlayActivity;
import com.lenovo.homecloudpad.MusicUtils;
import com.lenovo.homecloudpad.PicturePlayActivity;
import com.lenovo.homecloudpad.VideoPlayActivity;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.LocalRendererState;
import com.pv.twonky.localrenderer.RendererAction;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AndroidRendener extends LocalRenderer {
	
	private final static String  TAG = "AndroidRendener";
	
	private Context mContext;
	
	/**
	 * Handles status reports from the player screen. Each intent carries its media type as a
	 * string extra, and only reports matching the category of the item this renderer last launched
	 * are applied.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, "media to renderer action ="+ intent.getAction());
			String action = intent.getAction();
			String mediaType = intent.getStringExtra("action_intent_renderer_media_type");
			
			// mCurCatetory is null until a player has been started and again after any STOPPED
			// status, so in those periods every report is only logged and ignored.
			if(mCurCatetory != null  && mCurCatetory.toString().equals(mediaType)) {
				if(action.equals("action_media_to_renderer_paused_playback")){
					notifyRenderer(RendererStatus.PAUSED_PLAYBACK,false);
				}else if(action.equals("action_media_to_renderer_playing")){
					notifyRenderer(RendererStatus.PLAYING,false);
				}else if(action.equals("action_media_to_renderer_stoped")){
					notifyRenderer(RendererStatus.STOPPED,false);
				}else if(action.equals("action_media_to_renderer_seek_millis")){
					// The player pushes its position here, and getPositionMillis returns it for
					// video and images; 0 is used if the extra is missing.
					long pos = intent.getLongExtra("action_intent_renderer_seek_millis", 0);
					setPositionMillis(pos);
				}else if(action.equals("action_media_to_renderer_transitioning")) {
					long duration =  intent.getLongExtra("action_intent_renderer_duration", 0);
					long seekable =  intent.getLongExtra("action_intent_renderer_seekable", 0);
					// Any nonzero seekable extra counts as seekable, and a missing extra counts as
					// not seekable; updateAvailableActions uses this value.
					if(seekable == 0) {
						mSeekable = false;
					}else {
						mSeekable = true;
					}
					// The transitioning report is the player's "ready" signal, so this is where
					// the duration reaches the renderer state.
					onPrepared(duration);
				}
			}else {
				Log.d(TAG, "mBroadcastReceiver mediaType ="+ mediaType);
			}
		}
	};
	
	/**
	 * Working value written by getDatas and, for images, overwritten by getBestUrl with the mime
	 * type of the chosen resource before it is copied into the play data.
	 */
	private String mimeType;
	
	private boolean mPrepared;
	private AudioManager mAudioMgr;
	private int mMaxVolume;
	/**
	 * Media type of the item whose player was last launched; it tags outgoing broadcasts and
	 * filters incoming ones, and is cleared by notifyChanged on STOPPED.
	 */
	private MediaType mCurCatetory;
	private String mCurUrl;
	/**
	 * Status the controller last asked for or the player last reported; processCurrentMediaItem
	 * and onPrepared read it to decide whether a new item starts playing or only becomes ready.
	 */
	private RendererStatus mDesiredStatus = RendererStatus.STOPPED;
	private boolean mStartingMonitor = false;
    /**
     * Last known playback position in milliseconds, reset to 0 for each new item and on STOPPED.
     */
    private long mPos;
    private boolean mSeekable;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	/**
	 * Advertises the audio, video and image formats the player screens accept, reads the music
	 * stream's volume range, and starts listening to player reports. Image protocols are added
	 * whatever the two flags say.
	 */
	public AndroidRendener(boolean supportAudio, boolean supportsVideo, Context context, SurfaceHolder holder) {
		super();
		mContext = context;
		mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// A missing audio service or a maximum of 0 leaves mAudioMgr null, which makes the volume
		// and mute setters return FAILED and keeps getRealVolume from dividing by zero.
		if(mAudioMgr != null) {
			mMaxVolume = mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if(mMaxVolume <= 0) {
				mAudioMgr = null;
			}
		}
        if(supportAudio){
            resources().add(Resource.AUDIO);
            protocols().add("http-get:*:audio/x-aac:*");
            protocols().add("http-get:*:audio/aac:*");
            protocols().add("http-get:*:audio/mp3:*");
            protocols().add("http-get:*:audio/mp4:*");
            protocols().add("http-get:*:audio/mpeg:*");
            protocols().add("http-get:*:audio/x-flac:*");
            protocols().add("http-get:*:audio/x-wav:*");
            protocols().add("http-get:*:audio/wav:*");
            protocols().add("http-get:*:audio/x-m4a:*");
            protocols().add("http-get:*:audio/3gpp:*");
            protocols().add("http-get:*:audio/amr:*");
            protocols().add("http-get:*:applications/x-ogg:*");
            protocols().add("http-get:*:application/ogg:*");
            protocols().add("http-get:*:application/rtf:*"); 
        }

        if(supportsVideo){
            resources().add(Resource.SCREEN);
            protocols().add("http-get:*:video/mp4:*");
            protocols().add("http-get:*:video/3gpp:*");
            protocols().add("http-get:*:video/webm:*");
            protocols().add("http-get:*:video/mpeg-ts:*");
        }

        resources().add(Resource.SCREEN);
        protocols().add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM");
        protocols().add("http-get:*:image/bmp:*");
        protocols().add("http-get:*:image/png:*");
        protocols().add("http-get:*:image/jpeg:*");
        protocols().add("http-get:*:image/gif:*");
        
        // Seeds the renderer state with the device's current volume and mute state before any
        // controller reads it.
        refreshVolume();
        // Registration happens in the constructor, so each instance needs a matching onDestroyed
        // to unregister the receiver.
        registerMediaBroadcast();
	}
	
	
	public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

	  /**
	   * Control playback with next item in queue.
	   */
	  @Override
	public MediaControlResult skipToNext() {
		  Log.d(TAG, "skipToNext()");
		return super.skipToNext();
	}

	  /**
	   * Control playback with prev item in queue.
	   */
	  @Override
	public MediaControlResult skipToPrev() {
		  Log.d(TAG, "skipToPrev()");
		return super.skipToPrev();
	}

	  /**
	   * Stops playback, does not modify the queue.
	   */
	  @Override
	public MediaControlResult stop() {
		  Log.d(TAG, "stop()");
		// The player is told to stop first, while mCurCatetory is still set, so the broadcast
		// carries the media type the player filters on.
		notifyToPlayer(RendererStatus.STOPPED.toString());
		// Clearing the current item goes through processCurrentMediaItem with a null URL, which
		// sets NO_MEDIA_PRESENT and resets the desired status to STOPPED.
		return setCurrentMediaItem(null);
	}

	  /**
	   * Cleanup: unregisters the media receiver and tells the player no media is present.
	   */
	  @Override
	synchronized
  	public void onDestroyed() {
		Log.d(TAG, "onDestroyed()");
		// Unregisters the receiver added by registerMediaBroadcast; calling this twice, or without
		// that registration, makes the platform throw.
		mContext.unregisterReceiver(mBroadcastReceiver);
		notifyToPlayer(RendererStatus.NO_MEDIA_PRESENT.toString());
	}
	
	  /**
	   * Sets the current media item to a specific item. Modifies state and return success or an error
	   * code.
	   * 
	   * @param item The resource to use as the current item
	   */
	  @Override
	synchronized
  	public MediaControlResult setCurrentMediaItem(MediaResource item) {
		  Log.d(TAG, "setCurrentMediaItem(" + item + ")");
		// Only a switch from one real item to a different one resets the desired status, so the
		// new item does not auto-play just because the previous one was playing.
		if(mutableState().getCurrentItem() != null && item != null && 
				!mutableState().getCurrentItem().equals(item)) {
			Log.e(TAG, "Url is change");
			mDesiredStatus = RendererStatus.STOPPED;
			getCatetory(item);
		}
	    // The item is stored before any support checks, so an unsupported item still becomes the
	    // current item in the state.
	    mutableState().setCurrentItem(item);
	    String extension = null;
	    if (item != null) {
	    	extension = item.getMediaObjectMetadata().get(MediaItemMetadata.EXTENSION);
	    	// Items whose metadata extension is "kar" are always rejected, whatever resources they
	    	// carry.
	    	if(extension != null && extension.equals("kar")) {
	    		return MediaControlResult.NO_SUPPORTED_OBJECTS;
	    	}
	    	// Replaces the item with a resource that passes canPlay; for images and video this may
	    	// be another resource of the same object.
	    	item = getBestResource(item); 
	    	if (item == null) {
	  	      Log.e(TAG, "NO_SUPPORTED_OBJECTS extension = " + extension);
	  	      return MediaControlResult.NO_SUPPORTED_OBJECTS;
	  	    } 
		}
	    // A null item reaches here with a null URL and clears playback instead of starting a
	    // player.
	    return processCurrentMediaItem(item, (item == null) ? null : item.getUrl());
	}
	
	public synchronized void onPrepared(long duration) {
		Log.d(TAG, "onPrepared()");
		// Called from the receiver when the player reports it is ready; the buffer percent is
		// reset and the reported duration stored.
		mutableState().setBufferPercent(0);
		mutableState().setDuration(duration);
		mPrepared = true;
		// play() is issued when the controller already asked for PLAYING. Otherwise the status
		// becomes TRANSITIONING and listeners are notified.
		if(mDesiredStatus == RendererStatus.PLAYING) {
			play();
		} else {
			mDesiredStatus = RendererStatus.TRANSITIONING;
			notifyChanged(mDesiredStatus, false);
		}
	}
 
	  /**
	   * Seek to a particular place in the stream.
	   * 
	   * @param newPositionMs The new position in milliseconds
	   */
	  @Override
	public MediaControlResult seekMillis(long newPositionMs) {
		  // Seeking is only forwarded to the player; SUCCESS means the broadcast was sent, not
		  // that the position changed.
		  notifyToPlayer("action_renderer_seek_millis",newPositionMs);
		  return MediaControlResult.SUCCESS;
	}

	  /**
	   * Report the current playback position in millis.
	   */
	  @Override
	public long getPositionMillis() {
		// Audio position is read directly from the music utilities on each call; other types rely
		// on the value pushed by the player.
		if(mCurCatetory != null && mCurCatetory.equals(MediaType.AUDIO)){
			setPositionMillis(MusicUtils.getPosition());
		}
		return mPos;
	}
	
	  public void setPositionMillis(long pos) {
		  mPos = pos;
	  }
	
	private void updateAvailableActions() {
	    // Seekability reported by the player is passed for both arguments, so the offered actions
	    // follow that single flag.
	    mutableState().updateAvailableActions(mSeekable, mSeekable);
	}


	@Override
	public LocalRendererState getState() {
		// Re-reading the stream volume here makes the returned state reflect volume changes made
		// outside this renderer since the last call.
		refreshVolume();
		return super.getState();
	}
	  /**
	   * Enable or disable muted state. Changes and returns current state; may return an error if volume
	   * control is inactive.
	   * 
	   * @param muted Whether audio should be muted.
	   */
	  @Override
	public MediaControlResult setMuted(boolean muted) {
		if(mAudioMgr == null) {
			return MediaControlResult.FAILED;
		}
		// When the device already matches the request, only the stored state is refreshed.
		// Otherwise the stream is set to 0 to mute, or to getRealVolume to unmute. While muted the
		// stream reads 0, so that method falls back to the last stored percent.
		if(isActuallyMuted() == muted){
			refreshVolume();
		}else {
			setVolume(muted, getRealVolume());
		}
		return MediaControlResult.SUCCESS;
	}

	  /**
	   * Change the volume level.
	   * 
	   * @param newVolumePercent a percentage value for the volume, clamped to 1-100
	   */
	  @Override
	public MediaControlResult setVolume(int newVolumePercent) {
		  // Out-of-range requests are clamped before the audio check, for example 0 becomes 1 and
		  // 150 becomes 100.
		  if (newVolumePercent <= 0) {
			  newVolumePercent = 1;
		    } else if (newVolumePercent > 100) {
		    	newVolumePercent = 100;
		    }
		if(mAudioMgr == null) {
			return MediaControlResult.FAILED;
		}
		// The current mute state is kept, so a volume change while muted only updates the stored
		// percent and leaves the stream at 0.
		setVolume(isActuallyMuted(), newVolumePercent);
		notifyToPlayer("action_renderer_volume_change");
		return MediaControlResult.SUCCESS;
	}

	private int getRealVolume() {
		// Converts the stream level to a percent rounded up; with a maximum of 15 and a level of
		// 7, (700 + 14) / 15 gives 47.
		int volPercent = (mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 +  mMaxVolume - 1) /  mMaxVolume;
		// A level of 0, meaning muted, falls back to the stored volume so unmuting can restore it.
		return (volPercent > 0) ? volPercent : mutableState().getVolume();
	}

	private boolean isActuallyMuted(){
		return mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}
	
	
	private void setVolume(boolean newMute, int newVolumePercent){
		// Converts a percent to a stream level rounded up; with a maximum of 15 and 47 percent,
		// (705 + 99) / 100 gives 8. This does not exactly invert getRealVolume, which reads level
		// 8 back as 54.
		int volume = (mMaxVolume * newVolumePercent + 99) / 100;
		mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, newMute ? 0 : volume, 0);
		notifyVolume(newMute, newVolumePercent);
	}

	private void refreshVolume(){
		if(mAudioMgr == null) {
			return;
		}
		notifyVolume(isActuallyMuted(), getRealVolume());
	}

	private void notifyVolume(boolean muted, int volume){
		MutableState state = mutableState();
		// Listeners are notified only when volume or mute actually changes, so repeated refreshes
		// from getState stay quiet.
		if(volume != state.getVolume() || muted != state.isMuted()){
			mutableState().setVolume(volume);
			mutableState().setMuted(muted);
			stateChanged();
		}
	}
	

	  /**
	   * Sets the media item that will be played next in the queue after the current item.
	   */
	  @Override
	public MediaControlResult setNextMediaItem(MediaResource item) {
		// True only when the queue switches between having and not having a next item, which is
		// when the NEXT action must be added or removed.
		boolean changed = (item == null) ^ (mutableState().getNextItem() == null);
		mutableState().setNextItem(item);
		if (changed) {
		      if (item == null) {
		        mutableState().removeAvailableActions(RendererAction.NEXT);
		      } else {
		        mutableState().addAvailableActions(RendererAction.NEXT);
		      }
		      stateChanged();
		    }
		return MediaControlResult.SUCCESS;
	}
	

	  /**
	   * Sets the playback state to PLAYING, may result in errors if no media is present but will never
	   * change the actual item.
	   */
	  @Override
	public MediaControlResult play() {
		  // The log tag here differs from TAG, so these messages do not appear under this class's
		  // tag.
		  if (mutableState().getCurrentItem() == null) {
		      Log.e("LocalRenderer-me", "no current item");
		      return MediaControlResult.INVALID_PARAM;
		    }
		  // Recording PLAYING matters if the player is not ready yet, because onPrepared then
		  // calls play() again once the player reports it is ready.
		  mDesiredStatus = RendererStatus.PLAYING;
		  notifyToPlayer(RendererStatus.PLAYING.toString());
		  notifyChanged(mDesiredStatus, false);
		return MediaControlResult.SUCCESS;
	}

	  /**
	   * Pause or unpause the current item. The state of this renderer changes immediately.
	   */
	  @Override
	public MediaControlResult setPaused(boolean pause) {
		  if (!pause) {
		      return play();
		    }
			    if (mutableState().getCurrentItem() == null) {
			      Log.e(TAG, "no current item");
			      return MediaControlResult.INVALID_PARAM;
			    }		    
			    if (mutableState().hasError()) {
			      Log.e(TAG, "cannot pause while in error state");
			      return MediaControlResult.FAILED;
			    }
		  // Only an actual PLAYING desire is downgraded, so a pending STOPPED or TRANSITIONING
		  // desire survives a pause. The reported status still becomes PAUSED_PLAYBACK.
		  if(mDesiredStatus == RendererStatus.PLAYING) {
			  mDesiredStatus = RendererStatus.PAUSED_PLAYBACK;
		  }
	    notifyToPlayer(RendererStatus.PAUSED_PLAYBACK.toString());
		notifyChanged(RendererStatus.PAUSED_PLAYBACK, false);
		return MediaControlResult.SUCCESS;
	}
	  
	  // Polls the playback position until it advances or a minute has passed.
	  private void startPlayStartMonitor() {
		  // The flag is shared with the polling thread; setting it false from elsewhere ends the
		  // loop at its next check.
		  mStartingMonitor = true;
		  final long start = System.currentTimeMillis();
		  Thread t = new Thread() {
		      @Override
		      public void run() {
		    	  while(mStartingMonitor) {
		    		  // The first positive position counts as playback having started, and PLAYING
		    		  // is then published.
		    		  if(getPositionMillis() > 0) {
		    			  mStartingMonitor = false;
		    			  mDesiredStatus  = RendererStatus.PLAYING;
		    			  notifyChanged(mDesiredStatus, false);
		    			  break;
		    		  }
		    		  // Gives up after 60,000 ms without changing the status.
		    		  if(System.currentTimeMillis() - start > 1*60*1000) {
		    			  mStartingMonitor = false;
		    			  break;
		    		  }
		    		    try
		    	    	{
		    	    		// Polls every 500 ms; an interrupt ends the loop without publishing
		    	    		// anything.
		    	    		sleep(500);
		    	   		}
		    	        catch(InterruptedException e)
		    	    	{
		    	        	break;
		    	   		}
		    	  }
		      }
		  };
		  t.start();
	  }
	  
	
	  synchronized
	private MediaControlResult processCurrentMediaItem(MediaResource item, String url) {
	    try {
	    	// Each new item starts unprepared at position 0 until the player reports
	    	// transitioning.
	    	mPrepared = false;
	    	mPos = 0;
	      if (url == null) {
	    	  mDesiredStatus = RendererStatus.STOPPED;
			  mutableState().setStatus(RendererStatus.NO_MEDIA_PRESENT);
	    	  mutableState().setError(false);
	      } else {
	    	  Log.d(TAG, "setDataSource(" + url + ")");
	    	  // A PLAYING desire shows TRANSITIONING until the player is ready. STOPPED and
	    	  // PAUSED_PLAYBACK are published as they are, and a TRANSITIONING desire leaves the
	    	  // status unchanged.
	    	  switch (mDesiredStatus) {
				case PLAYING:
					mutableState().setStatus(RendererStatus.TRANSITIONING);
			    	mutableState().setError(false);
					break;
				case STOPPED:
				case PAUSED_PLAYBACK:
					mutableState().setStatus(mDesiredStatus);
					mutableState().setError(false);
				default:
					break;
				}

	    	// If the player cannot be launched, FAILED is returned before stateChanged, so
	    	// listeners are not told about the status set above.
	    	if(!startPlayer(item, url)) {
	    		return MediaControlResult.FAILED;
	    	}
	      }

	      updateAvailableActions();
	      stateChanged();
	      return MediaControlResult.SUCCESS;
	    } catch (Exception e) {
	      Log.e(TAG, "error setting data source", e);

	      return MediaControlResult.FAILED;
	    }
	  }
	  
	private boolean startPlayer(MediaResource item,  String url){
		if(item == null || url == null)
			return false;
		Log.d(TAG, "startPlayer() url = " + url);
		boolean ret =  true;
		Intent intent = null;
		ArrayList<MediaDataM> datas = null;
		MediaType type = getCatetory(item);
		// Only audio, video and image items have a player screen; any other type leaves datas null
		// and the launch fails.
		switch(type) {
		case AUDIO:
			intent = new Intent(mContext, MusicPlayActivity.class);
			datas = getDatas(item);
			break;
		case VIDEO:
			intent = new Intent(mContext, VideoPlayActivity.class);
			datas = getDatas(item);
			break;
		case IMAGE:
			intent = new Intent(mContext,  PicturePlayActivity.class);
			datas = getDatas(item);
			break;
		default:
			break;
		}
		if(datas != null) {
			// The new-task flag is needed because the context is not guaranteed to be an activity.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			// Each launch passes a one-entry list starting at index 0, so the player sees only
			// this item.
			intent.putExtra("media_play_position", 0);
			intent.putExtra("media_from_is_renderer", true);
			intent.putParcelableArrayListExtra("media_play_list",
					 datas);
			mContext.startActivity(intent);
			// The URL and category are recorded only after a successful launch, so the receiver
			// starts accepting this player's reports from here on.
			mCurUrl = url;
			mCurCatetory = getCatetory(item);
		}else {
			Log.e(TAG, "startPlayer error!!!");
			ret = false;
		}
		return ret;
	}
	  
	  private static MediaType getCatetory(MediaResource item) {
		  return item.getMediaType();
	  }
	  
	  private ArrayList<MediaDataM> getDatas(MediaResource item) {
		  ArrayList<MediaDataM> datas = new ArrayList<MediaDataM>();
		  MediaDataM data =  new MediaDataM();
		  MediaObjectMetadata itemMetaData = item.getMediaObjectMetadata();
		  data.setInternet(0);
		  data.setMetadata(itemMetaData.toXML());
		  // mimeType must be set before getBestUrl, because for images that call may replace it
		  // with the chosen resource's type.
		  mimeType = item.getMimeType();
		  data.setUrl(getBestUrl(itemMetaData, item.getUrl()));
		  // A null result, such as an image with no displayable resource, falls back to the item's
		  // own URL.
		  if(data.getUrl() == null) {
			  data.setUrl(item.getUrl());
		  }
		  data.setMimeType(mimeType);
		  data.setDuration(item.getDuration());
		  data.setDurationStr(item.getDurationStr());
		  if(itemMetaData.getObjectType()!= null )
			  data.setObjType(itemMetaData.getObjectType().toString());
		  data.setTitle(itemMetaData.getName());
		  data.setAlbum(itemMetaData.getAlbum());
		  data.setAuthor(itemMetaData.getArtist());
		  if(itemMetaData.getBookmark() != null)
			  data.setBookmark(itemMetaData.getBookmark().toString());
		  data.setThumbnail(itemMetaData.getAlbumArtUri());
		  data.setObjectId(itemMetaData.getValue(MediaObjectMetadata.OBJECT_ID, 0));
		  data.setSize(item.getNumBytes());
		  // The date is copied only when the metadata has one, leaving the data's own default
		  // otherwise.
		  if(itemMetaData.get(MediaObjectMetadata.DATE) != null) {
			  data.setDate(itemMetaData.get(MediaObjectMetadata.DATE));
		  }
		  data.setWidth(item.getWidth());
		  data.setHeight(item.getHeight());
		  datas.add(data);
		  return datas;
	  }
	  
	  private String getBestUrl(MediaObjectMetadata itemMetaData, String orgUrl) {
		  String bestUrl = null;
		  int size = 0;
		  
		  // Only images get a size-based choice; every other object type keeps the original URL.
		  ObjectType objectType = itemMetaData.getObjectType();
		  switch(objectType) {
		  case IMAGE:
			 Map<String, MediaResource> items = itemMetaData.getResources();
			 Iterator<String> it = items.keySet().iterator();
			 while(it.hasNext()){ 
				 MediaResource item = items.get(it.next());
				 MediaType type = item.getMediaType();
				 if (type == MediaType.IMAGE) {
					 // Picks the displayable image whose width is closest to the screen width.
					 // With a screen of 1280 and widths 640, 1920 and 1024 in that order, 640 is
					 // taken, 1920 ties and is skipped, and 1024 wins. Which resource wins a tie
					 // depends on map iteration order.
					 if (Math.abs(item.getWidth() - HomeCloudData.screenWidth) < 
							 Math.abs(size - HomeCloudData.screenWidth)) {
						 if(CommonUtil.canPlayImage(item.getMimeType())) {
							 size = item.getWidth();
							 bestUrl = item.getUrl();
							 mimeType = item.getMimeType();
						 }
					 }
				 }
			 }
			 break;
		  default:
			  bestUrl = orgUrl;
			  break;
		  }
		  Log.d(TAG, "bestUrl = " +bestUrl);
		  return bestUrl;
	  }

	public MediaResource getBestResource(MediaResource resource){
	    MediaResource bestResource = null;
	    // Audio objects are checked as given, while image and video objects search their metadata
	    // resources. Any other type yields null, which the caller reports as NO_SUPPORTED_OBJECTS.
	    ObjectType objectType = resource.getMediaObjectMetadata().getObjectType();
	    
	    switch(objectType) {
	    case AUDIO:
	    	if(canPlay(resource)){
				bestResource = resource;
			}
	    	break;
	    case IMAGE:
	    case VIDEO:
			Map<String, MediaResource> items = resource.getMediaObjectMetadata().getResources();
			Iterator<String> it = items.keySet().iterator();
			while(it.hasNext()){
				MediaResource item = items.get(it.next());
				MediaType type = item.getMediaType();
				// A resource qualifies when its media type names the same object type. The first
				// one that passes canPlay in map iteration order is chosen, not the best one.
				if(ObjectType.fromString(type.toString()) == objectType){
					if (canPlay(item)) {
						bestResource = item;
						break;
					}
				}
			}
	    	break;
	    default:
	    	break;
	    }
	    return bestResource;
	  }
	
	private void notifyChanged(RendererStatus status, boolean error) {
		Log.d(TAG, "notifyChanged =" + status.toString());
		// On STOPPED the current category, URL and position are cleared, so later reports from the
		// old player are ignored by the receiver.
		if(status == RendererStatus.STOPPED) {
			clearCurData();
		}
		mutableState().setStatus(status);
    	mutableState().setError(error);
    	updateAvailableActions();
    	stateChanged();
	}
	
	private void clearCurData() {
		mCurUrl = null;
		mCurCatetory = null;
		setPositionMillis(0);
	}
	
	  /**
	   * Sends a broadcast whose action is the message itself, such as a status name, limited to
	   * this app's package.
	   */
	  private void notifyToPlayer(String message, long... para) {
		  Log.d(TAG,"sendBroadcast =" + message);
		  Intent intent = new Intent(message);
		  intent.setPackage(mContext.getPackageName());
		  // The media type lets each player screen ignore commands meant for another category.
		  if(mCurCatetory != null) {
			  intent.putExtra("action_intent_renderer_media_type", 
				  mCurCatetory.toString());
		  }
		  // A seek message must be given its position as the first extra argument, or indexing the
		  // array throws.
		  if("action_renderer_seek_millis".equalsIgnoreCase(message)) {
			  intent.putExtra("action_intent_renderer_seek_millis", 
						   para[0]);
		  }
		  mContext.sendBroadcast(intent);
	  }
	  
	  /**
	   * Lets a player screen register for the messages notifyToPlayer sends; the status actions
	   * use the same status strings that are sent as intent actions.
	   */
	  public static void registerBoradcastReceiver(BroadcastReceiver mBroadcastReceiver, Context mContext) {
	    	// 注册广播
	    	IntentFilter myIntentFilter = new IntentFilter();
	    	myIntentFilter.addAction(RendererStatus.PAUSED_PLAYBACK.toString());
	    	myIntentFilter.addAction(RendererStatus.PLAYING.toString());
	    	myIntentFilter.addAction(RendererStatus.STOPPED.toString());
	    	myIntentFilter.addAction(RendererStatus.NO_MEDIA_PRESENT.toString());
	    	myIntentFilter.addAction("action_renderer_seek_millis");
	    	myIntentFilter.addAction("action_renderer_volume_change");
	    	myIntentFilter.addAction("action_renderer_set_item");
	    	myIntentFilter.addAction("action_renderer_player_reset");
	    	myIntentFilter.addAction("action_renderer_url_change");
	    	registerAppReceiver(mContext, mBroadcastReceiver, myIntentFilter);
	    }

	  private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		  // From Android 13 the receiver is registered as not exported, so it accepts broadcasts
		  // only from within this app; older versions use the plain registration.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			  context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		  } else {
			  context.registerReceiver(receiver, filter);
		  }
	  }
	  
	  /**
	   * Counterpart of registerBoradcastReceiver for the player side; the receiver must have been
	   * registered first.
	   */
	  public static void unRegisterBoradcastReceiver(BroadcastReceiver mBroadcastReceiver, Context mContext) {
	      mContext.unregisterReceiver(mBroadcastReceiver); 
	  }
	  
	  /**
	   * Listens for the player reports handled by mBroadcastReceiver; onDestroyed removes this
	   * registration.
	   */
	  private void registerMediaBroadcast() {
		  // 注册广播
	    	IntentFilter myIntentFilter = new IntentFilter();
	    	myIntentFilter.addAction("action_media_to_renderer_paused_playback");
	    	myIntentFilter.addAction("action_media_to_renderer_playing");
	    	myIntentFilter.addAction("action_media_to_renderer_seek_millis");
	    	myIntentFilter.addAction("action_media_to_renderer_stoped");
	    	myIntentFilter.addAction("action_media_to_renderer_transitioning");
	    	registerAppReceiver(mContext, mBroadcastReceiver, myIntentFilter);
	  }
	  
	  /**
	   * Stores the player's reported status as the desired status, so later onPrepared and
	   * setPaused calls act on it, and publishes it without an error flag.
	   */
	  public void notifyRenderer(RendererStatus status, boolean error) {
		  mDesiredStatus = status;
		  notifyChanged(mDesiredStatus, false);
	  }
}
