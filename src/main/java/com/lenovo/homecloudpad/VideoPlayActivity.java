/*
 * Plays a list of videos passed in the launching intent on a SurfaceView with MediaPlayer, with
 * play/pause, previous/next, seek and volume controls, and mirrors its state to a renderer over
 * broadcasts when launched with the renderer flag. Playback is driven by the surface:
 * surfaceCreated builds a player through playVideo, and whichever of onPrepared and
 * onVideoSizeChanged arrives last calls playback. playback sizes the surface, takes audio focus,
 * starts the player and starts the seekRunable loop that feeds the progress bar. doCleanUp resets
 * the shared flags mIsVideoReadyToBePlayed and mIsVideoSizeKnown before every new player, so each
 * video must report both again. A popup menu offers two actions: playing the item on another
 * renderer through PlayControl, or sharing it, which fetches a server path, downloads the file
 * into a cache folder while listening for progress broadcasts and then opens a send chooser.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.MediaMenuData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.dialog.ShareCircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.twonky.AndroidRendener;
import com.lenovo.homecloudpad.twonky.TwonkyInit;
import com.lenovo.homecloudpad.view.MediaMenu;
import com.lenovo.homecloudpad.view.PlayControl;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoPlayActivity extends ScreenManager implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener{

	private static final String TAG = "VideoPlayActivity";
	
	/**
	 * Message code for mMediaplayerHandler; onAudioFocusChange posts it with the focus change
	 * value in arg1.
	 */
	private static final int FOCUSCHANGE = 4;
	
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private MediaPlayer mMediaPlayer;
	private Context mContext = null;
	
	private RelativeLayout mTopBar;
	private LinearLayout mBottomBar;
	
	private ImageButton mBackBT;
	private ImageButton mMenuBT;
	private TextView mTitleV;
	
	private TextView mTimeProcess;
	private TextView mTimesum;
	
	private ImageButton mVoiceBtn;
	private SeekBar mSeekBarProcess;
	private SeekBar mSeekBarVoice;
	private ImageButton mPreviousBT;
	private ImageButton mPlayBT;
	private ImageButton mPauseBT;
	private ImageButton mNextBT;
	private LinearLayout mProgress;
	
	private PowerManager.WakeLock mWakeLock;
	private AudioManager mAudioManager;
	
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Set by onVideoSizeChanged for a non-zero size, just as onPrepared sets the ready flag;
	 * playback starts only once both are true, and doCleanUp clears both.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	
	private ArrayList<MediaDataM> mVideoList = null;
	private MediaDataM mCurrentData;
	/**
	 * Position in mVideoList; onClick and onCompletion change it before calling changePlayVideo,
	 * and updateBt reads it to enable previous and next.
	 */
	private int mCurrentIndex = 0;
	private String mPath;
	
	private boolean mMute = false;
	/**
	 * True when the intent marks playback as coming from the renderer; notifyToRenderer, the seek
	 * listener, seekRunable and mBroadcastReceiver talk to the renderer only when it is set.
	 */
	private boolean mFromRenderer = false;
	/**
	 * Position in milliseconds saved by surfaceDestroyed; startVideoPlayback seeks to it once and
	 * resets it to 0, so 0 means start from wherever the player is.
	 */
	private int mUserStopPos = 0;
	private AndroidRendener mLocalRenderer;
	
    private CircleProgressDialog mDialog;
    private ShareCircleProgressDialog mShareDialog;
	
	/**
	 * Built once by initMenu and reused afterwards; showMenu toggles it.
	 */
	private PopupWindow menuWindow = null;
	private View menuView = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_play_activity);
		mContext = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen stays bright only while the
        // activity is in the foreground.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoPlayActivity");
		initData();
		// initData finishes the activity when the intent carries no list; returning here skips
		// initView, which would read mCurrentData.
		if (mVideoList == null) {
			return;
		}
		initView();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because initData reads getIntent when passed null; changePlayVideo
		// then swaps the player to the new index.
		setIntent(intent);
		initData();
		changePlayVideo(mCurrentIndex);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
	}
	@Override
	protected void onPause() {
		// Released before super to pair with the acquire in onResume, so each resume and pause
		// pair holds the lock once.
		mWakeLock.release();
		super.onPause();
	}
	
	@Override
    protected void onStart() {
        // Renderer status broadcasts are received only between onStart and onStop, matching the
        // unregister in onStop.
        AndroidRendener.registerBoradcastReceiver(this.mBroadcastReceiver, mContext);
        super.onStart();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The "bookmark" extra names the target renderer picked in the started activity; a null
		// data intent means nothing was picked.
		if (data != null) {
			String rendenerMark = data.getStringExtra("bookmark");
			playTo(rendenerMark);
		}
	}
	
	/**
	 * Hands the current item to PlayControl for another renderer, preferring its bookmark and
	 * otherwise using metadata plus URL; with neither, nothing is sent. The menu passes null as
	 * the mark, onActivityResult the chosen renderer's mark.
	 */
	private void playTo(String rendenerMark) {
		if (mCurrentData.getBookmark() != null) {
			mPlayControl.playTo(rendenerMark, mCurrentData.getBookmark(), mContext, 2);
		} else if (mCurrentData.getMetadata() != null && mCurrentData.getUrl() != null) {
			mPlayControl.playTo(rendenerMark, mCurrentData.getMetadata(), mCurrentData.getUrl(), mCurrentData.getObjType(), mContext, 2);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The click runs through onClick to playback(false, true), so the player pauses and the
		// renderer, if any, is told; the seek loop is then removed so it stops posting while the
		// activity is hidden.
		mPauseBT.performClick();
		mSeekHandler.removeCallbacks(seekRunable);
		AndroidRendener.unRegisterBoradcastReceiver(this.mBroadcastReceiver, mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The renderer is told first, then the player is released, the flags are reset and audio
		// focus is given back; the share receiver is unregistered only if fileDownload registered
		// it.
		notifyToRenderer("action_media_to_renderer_stoped");
		this.releaseMediaPlayer();
		this.doCleanUp();
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		unregisterShareProgressReceiver();
	}

	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		// Display metrics change with rotation, so the surface's fixed size is recomputed for the
		// new screen.
		this.setVideoSize();
	}
	
	/**
	 * Reads the list, start index and renderer flag from the given intent, or from getIntent when
	 * null. A missing list finishes the activity and leaves mVideoList as it was; a null URL for
	 * the chosen item also finishes, but the local renderer is still looked up.
	 */
	private void initData(Intent intent) {
		intent = (intent == null) ? getIntent() : intent;
		mCurrentIndex = intent.getIntExtra("media_play_position", 0);
		mFromRenderer = intent.getBooleanExtra("media_from_is_renderer", false);
		ArrayList<MediaDataM> videoList = intent.getParcelableArrayListExtra("media_play_list");
		if (videoList == null) {
			Log.e(TAG, "mVideoList is null !!");
			finish();
			return;
		}
		mVideoList = videoList;
		// The index is taken straight from the extra; with the default 0 the first item plays.
		mCurrentData = mVideoList.get(mCurrentIndex);
		mPath = mCurrentData.getUrl();
		if (mPath == null) {
			Log.e(TAG, "mPath is null !!");
			finish();
		}
		
		mLocalRenderer = (AndroidRendener) TwonkyInit.getLocalRenderer();
	}
	
	private void initData() {
		initData(null);
	}
	
	private void initView() {
		// Kept across onNewIntent calls so the activity holds a single PlayControl.
		if (mPlayControl == null) {
			mPlayControl = new PlayControl(this);
		}
		mPreview = (SurfaceView) this.findViewById(R.id.surfaceView);
		mTopBar = (RelativeLayout) this.findViewById(R.id.top_bar);
		mBottomBar = (LinearLayout) this.findViewById(R.id.bottom_bar);
		mBackBT = (ImageButton) this.findViewById(R.id.back);
		mMenuBT = (ImageButton) this.findViewById(R.id.menu);
		mTitleV = (TextView) this.findViewById(R.id.title);
		mTimeProcess = (TextView) this.findViewById(R.id.time_process);
		mTimesum = (TextView) this.findViewById(R.id.time_sum);
		mVoiceBtn = (ImageButton) this.findViewById(R.id.music_voice);
		mSeekBarProcess = (SeekBar) this.findViewById(R.id.process_seekBar);
		mSeekBarVoice = (SeekBar) this.findViewById(R.id.voice_seekBar);
		mPlayBT = (ImageButton) this.findViewById(R.id.play);
		mPauseBT = (ImageButton) this.findViewById(R.id.pause);
		mNextBT = (ImageButton) this.findViewById(R.id.next);
		mPreviousBT = (ImageButton) this.findViewById(R.id.previous);
		mProgress = (LinearLayout) this.findViewById(R.id.progress);
		
		mPreview.setOnClickListener(this);
		mBackBT.setOnClickListener(this);
		mMenuBT.setOnClickListener(this);
		mPlayBT.setOnClickListener(this);
		mPauseBT.setOnClickListener(this);
		mNextBT.setOnClickListener(this);
		mPreviousBT.setOnClickListener(this);
		mVoiceBtn.setOnClickListener(this);
		mSeekBarProcess.setOnSeekBarChangeListener(mSeekBarProcessChangeListener);
		mSeekBarVoice.setOnSeekBarChangeListener(mSeekBarVoiceChangeListener);
		
		// Sets the enabled state of previous and next from mCurrentIndex and shows the play button
		// before anything plays.
		updateBt(RendererStatus.STOPPED.toString());
		
		mHolder = mPreview.getHolder();
		// Registering the callback is what starts playback: surfaceCreated calls playVideo once
		// the surface exists.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mTitleV.setText(mCurrentData.getTitle());
		mTimeProcess.setText(this.getTimeString(0));
		// Progress is in thousandths of the duration; for a 120000 ms video, progress 250 means
		// 30000 ms.
		mSeekBarProcess.setMax(1000);
		// The volume bar uses the music stream's own steps, so its progress can be passed to
		// setStreamVolume unchanged.
		mSeekBarVoice.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mSeekBarVoice.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume keys are consumed here; every other key goes to the superclass.
		boolean consume = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// By key-up the system has already changed the stream volume, so the bar is resynced
			// from AudioManager and the mute icon follows: it switches to mute when the volume
			// reaches 0 and back when it rises above 0.
			mSeekBarVoice.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			if(!mMute){
				if(mSeekBarVoice.getProgress() == 0){
					mMute = true;
	        		mVoiceBtn.setImageResource(R.drawable.player_voice_mute_btn);
				}
			}else{
				if(mSeekBarVoice.getProgress() > 0){
					mMute = false;
	        		mVoiceBtn.setImageResource(R.drawable.player_voice_btn);
				}
			}
			break;

		default:
			consume = super.onKeyUp(keyCode, event);
			break;
		}

		return consume;
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/** 将毫秒转换为时/分/秒格式 */
	private String getTimeString(long time) {
		// MusicUtils.makeTimeString takes seconds, so the milliseconds are divided by 1000; 90500
		// ms becomes 90 s.
		return MusicUtils.makeTimeString(mContext, time/1000);
	}
	
	/**
	 * Builds a fresh player for mPath on the current surface and prepares it asynchronously;
	 * onPrepared and onVideoSizeChanged continue the flow. Callers release the previous player
	 * first. Any setup exception is only logged, which leaves the screen without playback.
	 */
	private void playVideo() {
		Log.d(TAG, "current mPath =" + mPath);
		// Clears both readiness flags, so only callbacks from this new player decide when playback
		// starts.
		this.doCleanUp();
		try {
			
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mContext, Uri.parse(mPath));
			mMediaPlayer.setDisplay(mHolder);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		NLog.e(TAG, "onBufferingUpdate percent:" + percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo =" + what);
		switch (what) {
		// Shows the spinner while the stream buffers and hides it again when buffering ends.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				NLog.e(TAG, "MEDIA_INFO_BUFFERING_START");
				mProgress.setVisibility(View.VISIBLE);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			NLog.e(TAG, "MEDIA_INFO_BUFFERING_END");
			mProgress.setVisibility(View.GONE);
			break;
		}
		// Returning true marks the info as handled.
		return true;
	}
	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "onCompletion");
		// Moves on to the next item. After the last one, changePlayVideo rejects the index and
		// only logs, so the play button shows and the renderer is told that playback stopped.
		this.doCleanUp();
		mSeekHandler.removeCallbacks(seekRunable);
		changePlayVideo(++mCurrentIndex);
		updateBt(RendererStatus.STOPPED.toString());
		notifyToRenderer("action_media_to_renderer_stoped");
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		Log.e(TAG, "video width(" + width + ") or height(" + height + ")");
		// A zero size is ignored, so the flag stays false and playback waits for a real size.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		// Covers the case where the size arrives after preparation; onPrepared covers the reverse
		// order, so whichever callback arrives last starts playback.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			playback(true, true);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		// The duration sent to the renderer and shown as the total comes from the list item, not
		// from the player; seekRunable later overwrites the item's duration with the player's when
		// that is non-zero.
		notifyToRenderer("action_media_to_renderer_transitioning", mCurrentData.getDuration());
		mTimesum.setText(getTimeString(mCurrentData.getDuration()));
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			playback(true, true);
		} else if (!mIsVideoSizeKnown)
		{
			// The player is prepared but has not reported a non-zero size yet, so playback waits
			// for onVideoSizeChanged to start it.
			Log.d(TAG, "onPrepared: waiting for video size");
		}
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// Pauses the player and saves its position, so startVideoPlayback resumes there once
		// surfaceCreated has built a new player.
		if (mMediaPlayer != null) {
			playback(false, true);
			mUserStopPos = mMediaPlayer.getCurrentPosition();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		// A recreated surface gets a brand-new player rather than reattaching the old one.
		this.releaseMediaPlayer();
		this.playVideo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.surfaceView:
			barVisibility();
			break;
		case R.id.back:
			finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.previous:
			// The index changes before changePlayVideo checks its range; updateBt disables
			// previous at index 0 and next at the last index.
			changePlayVideo(--mCurrentIndex);
			break;
		case R.id.play:
			playback(true, true);
			break;
		case R.id.next:
			changePlayVideo(++mCurrentIndex);
			break;
		case R.id.pause:
			playback(false, true);
			break;
		case R.id.menu:
			showMenu(v);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts or pauses the current player and swaps the play and pause buttons. mBroadcastReceiver
	 * passes isUser false for commands that came from the renderer, so they are not echoed back to
	 * it.
	 */
	private void playback(boolean play, boolean isUser) {
		if (play) {
			this.startVideoPlayback();
			this.updateBt(RendererStatus.PLAYING.toString());
			if (isUser) {
				notifyToRenderer("action_media_to_renderer_playing");
			}
		} else {
			mMediaPlayer.pause();
			this.updateBt(RendererStatus.PAUSED_PLAYBACK.toString());
			if (isUser) {
				notifyToRenderer("action_media_to_renderer_paused_playback");
			}
		}
	}
	
	/**
	 * Switches to the item at index: stops and releases the current player, updates the title,
	 * progress and total time, then builds a new player with playVideo. Out-of-range indices are
	 * only logged; an exception during the switch is printed and the switch stops there.
	 */
	private void changePlayVideo(int index) {
			
			if (index >= 0 && index < mVideoList.size()) {
				try {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.release();
					updateBt(RendererStatus.STOPPED.toString());
					mCurrentData = mVideoList.get(index);
					if(mCurrentData == null){
						Log.e(TAG, "changePlayVideo() mCurrentData is null!!!");
					}else{
						mPath = mCurrentData.getUrl();
						mTitleV.setText(mCurrentData.getTitle());
						mSeekBarProcess.setProgress(0);
						mTimesum.setText(this.getTimeString(mCurrentData.getDuration()));
						playVideo();
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				}else{
					Log.d(TAG, "changePlayVideo index =" + index);
				}
		
				
	}
	private void setVideoSize() {
		WindowManager objWindowsManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics objMetrics = new DisplayMetrics();
		objWindowsManager.getDefaultDisplay().getMetrics(objMetrics);
		int maxwidth = objMetrics.widthPixels;
		int maxheight = objMetrics.heightPixels;
		//设置大小
		if(mHolder != null)
			mHolder.setFixedSize(maxwidth,maxheight);
		// The surface has already been set to full screen, so a zero video size takes the early
		// return below and the surface stays full screen.
		int width = mMediaPlayer.getVideoWidth();
		mVideoWidth = width;
		int height = mMediaPlayer.getVideoHeight();
		mVideoHeight = height;
		Log.e(TAG, "w = " + width + "H =" + height);

		// Fit the video into the screen keeping its aspect ratio, with even dimensions
		int w, h;
		if (width == 0 || height == 0) return;
		// Compares aspect ratios by cross-multiplying; a relatively wider video fills the screen
		// width. Example on a 1280x800 screen with a 640x360 video: 640*800 = 512000 > 360*1280 =
		// 460800, so w = 1280 and h = 360*1280/640 = 720.
		if (width * maxheight > height * maxwidth) {
			// (x + 1) & ~1 rounds an odd value up to the next even one and keeps even values: 601
			// becomes 602, and 600 stays 600.
			w = (maxwidth + 1) & ~1;
			h = ((height * w / width + 1) & ~1);
		} else {
			// A relatively taller video fills the height. Example: a 480x640 video on 1280x800
			// gives 480*800 = 384000, which is not greater than 640*1280 = 819200, so h = 800 and
			// w = 480*800/640 = 600.
			h = (maxheight + 1) & ~1;
			w = ((width * h / height + 1) & ~1);
		}
		if(mHolder != null)
			mHolder.setFixedSize(w, h);

	}
	
	/**
	 * Drops the reference after release, so the null checks in surfaceDestroyed,
	 * mBroadcastReceiver and the seek listener see no player.
	 */
	private void releaseMediaPlayer() {
		Log.d(TAG, "releaseMediaPlayer()");
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	/**
	 * Resetting both flags makes the next player wait for its own onPrepared and
	 * onVideoSizeChanged.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}
	/**
	 * Called only from playback(true, ...). Sizes the surface and requests audio focus, whose
	 * later changes reach mMediaplayerHandler. It then starts the player, first seeking to any
	 * position saved by surfaceDestroyed, and posts the seek loop after 500 ms.
	 */
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		setVideoSize();
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
		// A zero duration means the saved position can't be applied yet, so mUserStopPos is kept
		// for a later start.
		if( (mUserStopPos != 0) && (mMediaPlayer.getDuration() != 0)) {
			mMediaPlayer.seekTo(mUserStopPos);
			mMediaPlayer.start();
			mUserStopPos = 0;
		} else {
			mMediaPlayer.start();
		}
		mSeekHandler.postDelayed(seekRunable, 500L);
	}
	
	/**
	 * The bottom bar's visibility decides, and the top bar follows, so both show or hide together.
	 */
	private void barVisibility(){
		if(mBottomBar.getVisibility() == View.VISIBLE){
			mBottomBar.setVisibility(View.GONE);
			mTopBar.setVisibility(View.GONE);
		}else{
			mBottomBar.setVisibility(View.VISIBLE);
			mTopBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Enables next except on the last index and previous except on index 0, so a one-item list
	 * disables both. The action string picks which of play and pause is visible; any other status
	 * leaves them unchanged.
	 */
	private void updateBt(String action) {
		
		if(mCurrentIndex == mVideoList.size()-1){
			mNextBT.setEnabled(false);
		}else{
			mNextBT.setEnabled(true);
		}
		
		if(mCurrentIndex == 0){
			mPreviousBT.setEnabled(false);
		}else{
			mPreviousBT.setEnabled(true);
		}
		
		if(action.equals(RendererStatus.PAUSED_PLAYBACK.toString())){
			mPlayBT.setVisibility(View.VISIBLE);
			mPauseBT.setVisibility(View.GONE);
		}else if(action.equals(RendererStatus.PLAYING.toString())){
			mPlayBT.setVisibility(View.GONE);
			mPauseBT.setVisibility(View.VISIBLE);
		}else if(action.equals(RendererStatus.STOPPED.toString())){
			mPlayBT.setVisibility(View.VISIBLE);
			mPauseBT.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A tap on menu while the popup is showing dismisses it instead of reopening it.
	 */
	private void showMenu(View parent) {
		if((menuWindow != null) && menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			this.initMenu();
			menuWindow.showAsDropDown(parent);
		}
	}
	
	/**
	 * The order matters: position 0 is share and position 1 is play-to, matching the switch in
	 * mMenuListener.
	 */
	private void initMenu() {
		if(menuWindow == null) {
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();
			MediaMenuData menuDataShare = new MediaMenuData();
			menuDataShare.setImageID(R.drawable.menu_list_share);
			menuDataShare.setTextID(R.string.menu_list_share);
			menuList.add(menuDataShare);
			MediaMenuData menuDataPlayTo = new MediaMenuData();
			menuDataPlayTo.setImageID(R.drawable.menu_list_play_to);
			menuDataPlayTo.setTextID(R.string.menu_list_play_to);
			menuList.add(menuDataPlayTo);
			menuView = new MediaMenu(mContext, menuList, mMenuListener);
			menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Focusable and outside-touchable, with a background set, so touches outside the popup
			// can close it.
			menuWindow.setFocusable(true);
			menuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu_popup_bg));
			menuWindow.setOutsideTouchable(true);
		}
	}
	
	
	// 进度条处理
	SeekBar.OnSeekBarChangeListener mSeekBarProcessChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek; setProgress calls from seekRunable and mBroadcastReceiver have
			// fromUser false, so they don't seek the player again. Example: duration 120000 ms and
			// progress 250 give pos = 30000 ms.
			if (mMediaPlayer != null && fromUser) {
				long pos = mCurrentData.getDuration() * progress / 1000;
				mMediaPlayer.seekTo((int)pos);
				if (mFromRenderer) {
					notifyToRenderer("action_media_to_renderer_seek_millis", pos);
				}
			}
		}
	};
	
	// 音量调节处理
	SeekBar.OnSeekBarChangeListener mSeekBarVoiceChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags change the stream volume; the bar updates made by onKeyUp and
			// mBroadcastReceiver don't reach here. FLAG_PLAY_SOUND plays the feedback tone on each
			// change, and crossing 0 toggles the mute icon.
			if(fromUser) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
				if(!mMute){
					if(progress == 0){
						mMute = true;
						mVoiceBtn.setImageResource(R.drawable.player_voice_mute_btn);
					}
				}else{
					if(progress > 0){
						mMute = false;
						mVoiceBtn.setImageResource(R.drawable.player_voice_btn);
					}
				}
			}
		}
	};
	
//	seekBar进度条同步线程
	Handler mSeekHandler = new Handler();
	/**
	 * Runs every 100 ms once startVideoPlayback has posted it. While playing, it updates the
	 * elapsed time, the progress bar and, for renderer sessions, the local renderer's position;
	 * while paused it only reposts. Any exception ends the loop, because the repost sits inside
	 * the try; onStop, onCompletion and onError also remove it.
	 */
	Runnable seekRunable = new Runnable() {

		@Override
		public void run() {
			
			try {
				if ( mMediaPlayer.isPlaying()) {
					long CurrentPosition = mMediaPlayer.getCurrentPosition();
					mTimeProcess.setText(getTimeString(CurrentPosition));
					// The player's duration is preferred, and 0 falls back to the item's. A
					// non-zero player value replaces the item's, so seeks in the progress listener
					// use it.
					int mMax = mMediaPlayer.getDuration();
					if (mMax == 0) {
						mMax = (int)mCurrentData.getDuration();
					} else {
						mCurrentData.setDuration(mMax);
					}
					// Position in thousandths: 30000 ms of 120000 ms gives 250. If both durations
					// are 0, the division throws and the loop ends.
					mSeekBarProcess.setProgress((int)(CurrentPosition*1000/mMax));
					if (mFromRenderer && mLocalRenderer != null) {
						mLocalRenderer.setPositionMillis(CurrentPosition);
					}
				}
				mSeekHandler.postDelayed(seekRunable, 100L);
			}catch(Exception e){
				
			}
		}
	};
	
	//Popup菜单监听器
	AdapterView.OnItemClickListener mMenuListener = new AdapterView.OnItemClickListener() {

		// Position 0 shares the item and position 1 sends it to another renderer with no preset
		// target; in both cases the popup closes afterwards.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch(position) {
			case 0:
				// Sharing goes on only when the current server uuid equals getHccUuid; otherwise a
				// not-supported toast is shown.
				if (HomeCloudData.getCurServerUuid() != null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid()))
				{
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// Dividing by 1048576 gives MiB, and anything over 50 is refused: 60000000
						// bytes is about 57.2 MiB and shows the can't-share dialog.
						if ((mCurrentData.getSize() / 1048576.0) > 50) {
							showCanNotShareDialog();
						} else {
							// The size is sent as a string; the result comes back through
							// mAsyCallBackListener with api 61.
							HC_Action.getInstance().mediaPhysicalPathGet(mCurrentData.getObjectId(), 
									String.valueOf(mCurrentData.getSize()), mAsyCallBackListener);
						}
					} else
					{
						Toast.makeText(mContext.getApplicationContext(),
								R.string.task_no_sdcard, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.media_share_no_support, Toast.LENGTH_SHORT)
							.show();	
				}
				break;
			case 1:
				playTo(null);
				break;
			}
			menuWindow.dismiss();
		}
		
	};
	
	/**
	 * Receives the path lookup started from the menu: it shows a wait dialog before the request,
	 * and for api 61 it either continues to checkFile or reports the failure.
	 */
	private HC_Action.AsyCallBackWithPathListener mAsyCallBackListener = new HC_Action.AsyCallBackWithPathListener() {

		@Override
		public void onPreExecute(int api) {
			if(mDialog == null || !mDialog.isShowing()) 
				mDialog = CircleProgressDialog.show(VideoPlayActivity.this, getText(R.string.proccess_wait));
			
		}

		@Override
		public void onCancelled(int api) {
			
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody) {
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody,
				String path) {
			switch(api) {
			case 61:
				// Success needs code 0, a non-empty body and a path. The body goes in as
				// checkFile's path argument and the callback's path as its size argument, which
				// fileDownload parses with Long.parseLong.
				if (responseCode == 0 && !TextUtils.isEmpty(responseBody) && path != null)
				{
					if (mDialog != null)
					{
						if (mDialog.isShowing())
						{
							mDialog.dismiss();
						}
					}
					checkFile(responseBody, path);
				} else if (responseCode == -1)
				{
					Toast.makeText(getApplicationContext(),
							R.string.error_network, Toast.LENGTH_SHORT)
							.show();
					if (mDialog != null)
					{
						if (mDialog.isShowing())
						{
							mDialog.dismiss();
						}
					}
				} else if (TextUtils.isEmpty(responseBody) || TextUtils.isEmpty(path))
				{
					Toast.makeText(getApplicationContext(),
							R.string.directory_not_exist, Toast.LENGTH_SHORT)
							.show();
					if (mDialog != null)
					{
						if (mDialog.isShowing())
						{
							mDialog.dismiss();
						}
					}
				}
				break;
			}
		}
		
	};
	
	/**
	 * Set by fileDownload after registering mShareProgressReceiver and cleared before
	 * unregistering, so unregisterReceiver runs at most once per registration.
	 */
	private boolean mShareReceiverRegistered = false;
	
	private void unregisterShareProgressReceiver() {
		if (mShareReceiverRegistered) {
			mShareReceiverRegistered = false;
			unregisterReceiver(mShareProgressReceiver);
		}
	}
	
	/**
	 * Listens to download task broadcasts while a share download runs; flag 10 ends the download
	 * and flag 6 updates the progress text.
	 */
	private BroadcastReceiver mShareProgressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver".equals(action))
			{
				switch (intent.getIntExtra("flag", -1))
				{
				case 10:
					if (mShareDialog != null)
					{
						if (mShareDialog.isShowing())
						{
							mShareDialog.dismiss();
						}
					}
					String sharedFilePath = intent.getStringExtra("filePath");
					// The path arrives in a broadcast, so it is shared only when its canonical
					// form lies inside the share cache folder.
					if (isInShareCacheFolder(sharedFilePath)) {
						share(" ", sharedFilePath);
					} else {
						Log.e(TAG, "share file is outside share cache folder: " + sharedFilePath);
					}
					// A finished download stops listening; the next share registers again.
					unregisterShareProgressReceiver();
					break;
				case 6:
					String downLoadProgress = intent.getStringExtra("task_file_progress_flag");
					if (mShareDialog != null)
					{
						// Drops everything from the last dot before adding "%": "42.57" shows as
						// "42%".
						mShareDialog.setMessage(getResources().getString(R.string.share_progress_info, downLoadProgress.substring(0, downLoadProgress.lastIndexOf(".")) + "%"));
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Applies renderer commands to the local player, but only when a player exists and the
	 * activity was launched from the renderer. Pause and play pass isUser false, so nothing is
	 * echoed back; a stopped or no-media status closes the activity.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMediaPlayer != null && mFromRenderer)
			{
				String action = intent.getAction();
				Log.d(TAG, "mBroadcastReceiver action =" + action);
				if(action.equals(RendererStatus.PAUSED_PLAYBACK.toString())){
					playback(false, false);
				}else if(action.equals(RendererStatus.PLAYING.toString())){
					playback(true, false);
				}else if(action.equals(RendererStatus.STOPPED.toString())){
					finish();
				}else if(action.equals(RendererStatus.NO_MEDIA_PRESENT.toString())){
					finish();
				} else if (action.equals("action_renderer_seek_millis")) {
					// A seek is applied only once the player knows its duration, which is also the
					// divisor for the bar: 30000 ms of 120000 ms sets 250.
					if (mMediaPlayer.getDuration() != 0) {
						long pos = intent.getLongExtra("action_intent_renderer_seek_millis", 0);
						mMediaPlayer.seekTo((int)pos);
						mSeekBarProcess.setProgress((int)(pos * 1000 / mMediaPlayer.getDuration()));
						mTimeProcess.setText(getTimeString(pos));
					}
				} else if (action.equals("action_renderer_volume_change")) {
					mSeekBarVoice.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				} else if (action.equals("action_renderer_player_reset")) {
					mMediaPlayer.reset();
				}
			}
		}
		
		
	};
	
	/**
	 * Focus changes are posted to mMediaplayerHandler instead of being handled here.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            	mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
            }
    };
    
    /**
     * Set when a transient focus loss pauses a prepared player, so that regaining focus resumes
     * playback only in that case.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    
    private Handler mMediaplayerHandler = new Handler() {
        float mCurrentVolume = 1.0f;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOCUSCHANGE:
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            NLog.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                            // A permanent loss closes the activity; onDestroy then releases the
                            // player and abandons focus.
                            finish();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            NLog.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            // isPlaying reports the prepared flag, not whether the player is
                            // actually running.
                            if (isPlaying()) {
                                mPausedByTransientLossOfFocus = true;
                            }
                            // isUser is true here, so a renderer session is told about the pause.
                            playback(false, true);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            NLog.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                            // Resumes only if the earlier transient loss caused the pause and the
                            // player is still not running.
                            if (mPausedByTransientLossOfFocus && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                            	mPausedByTransientLossOfFocus = false;
                                mCurrentVolume = 0.0f;
                                mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                                playback(true, true);
                            }
                            break;
                        default:
                            NLog.e(TAG, "Unknown audio focus change code");
                    }
                    break;
                default:
                    break;
            }
        }
    };
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
	 * separator appended to the base keeps a sibling folder out: for base /a/share, the path
	 * /a/share2/x is rejected. A null path or an IOException gives false.
	 */
	private boolean isInShareCacheFolder(String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			String base = new File(Constant.SHARE_CACHE_FOLDER).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Shares straight from the cache when a file of the same name already exists there. Otherwise
	 * the file is downloaded, at once when getNetType returns 1 and after a confirm dialog for any
	 * other value.
	 */
	private void checkFile(final String path, final String size) {
		// The file name is the text after the last "/"; with no "/", the whole string is used.
		final String fileName = path.substring(path.lastIndexOf("/") + 1);
		File file = new File(Constant.SHARE_CACHE_FOLDER + File.separator + fileName);
		if(file.exists()) {
			share("", 
					Constant.SHARE_CACHE_FOLDER + File.separator + fileName);
		} else {
			if(((BeaconApplication) getApplication()).getNetType() == 1) {
				fileDownload(fileName, path, size);
			} else {
				showInternetShareDialog(fileName, path, size);
			}
		}
	}
	
	/**
	 * Shows a cancellable progress dialog, registers mShareProgressReceiver and queues a download
	 * task for path; cancelling deletes the task and stops listening. The receiver is registered
	 * before the task is added, so early progress broadcasts are not missed.
	 */
	private void fileDownload(String fileName, String path, String size) {
			final String uriCancel = path;
        	mShareDialog = ShareCircleProgressDialog.show(mContext,  getString(R.string.share_progress_info, "0%"), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					HomeCloudData.taskService.delDownLoad(uriCancel, 6, false);
					unregisterShareProgressReceiver();
				}
			});
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
			mContext.registerReceiver(mShareProgressReceiver, filter);
			mShareReceiverRegistered = true;
			TaskFileData taskData = new TaskFileData();
			taskData.setFileName(fileName);
			// size must be a decimal number; otherwise Long.parseLong throws NumberFormatException
			// before the task is added.
			taskData.setFileSize(Long.parseLong(size));
			taskData.setFlag(6);
			taskData.setPause("1");
			taskData.setTransmissionSize(0);
			taskData.setUri(path);
			HomeCloudData.taskService.addDownLoad(taskData);
	}
	
	/**
	 * Asks for confirmation first; only the confirm button starts fileDownload.
	 */
	public void showInternetShareDialog(final String fileName, final String path, final String size) {
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this, R.string.init_alert, R.string.share_in_internet_info);
        dialog.showDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                fileDownload(fileName, path, size);
            }
        });
    }
	
	/**
	 * Opens a chooser to send filePath, or just the title text when the path is null or empty. A
	 * path that is not an existing regular file leaves the intent with no type and no stream.
	 */
	public void share(String title, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (filePath == null || filePath.equals("")) {
			intent.setType("text/plain");
		} else {
			File file = new File(filePath);
			if (file != null && file.exists() && file.isFile()) {
				intent.setType("video/*");
				Uri uri = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_list_share));
		intent.putExtra(Intent.EXTRA_TEXT, title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//启动分享发送的属性
		mContext.startActivity(Intent.createChooser(intent, getString(R.string.menu_list_share)));	
	}
	
	/**
	 * Tells the user the item is too large to share; its single button closes it.
	 */
	public void showCanNotShareDialog() {
        final NotifyDialog dialog = new NotifyDialog(this, R.string.init_alert, R.string.can_not_share, R.string.i_see);
        dialog.showDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        NLog.e(TAG, "onError what= " + what + "extra=" + extra);
        // -38 is ignored and the player is left as it is. Every other code resets the player,
        // shows a message, stops the seek loop and hides the spinner.
        switch (what)
        {
        case -38:
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            mMediaPlayer.reset();
            Toast.makeText(mContext, getResources().getString(R.string.media_error_server_died), Toast.LENGTH_LONG).show();
            mSeekHandler.removeCallbacks(seekRunable);
            mProgress.setVisibility(View.GONE);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            mMediaPlayer.reset();
            Toast.makeText(mContext, getResources().getString(R.string.media_error_unknown), Toast.LENGTH_LONG).show();
            mSeekHandler.removeCallbacks(seekRunable);
            mProgress.setVisibility(View.GONE);
            break;
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            mMediaPlayer.reset();
            Toast.makeText(mContext, getResources().getString(R.string.media_error_not_valid_for_progressive_playback), Toast.LENGTH_LONG).show();
            mSeekHandler.removeCallbacks(seekRunable);
            mProgress.setVisibility(View.GONE);
            break;
        default:
            mMediaPlayer.reset();
            Toast.makeText(mContext, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            mSeekHandler.removeCallbacks(seekRunable);
            mProgress.setVisibility(View.GONE);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion and
        // the list does not advance.
        return true;
    }
    
    /**
     * Broadcasts the action with the media type, but only for renderer sessions. The seek and
     * transitioning actions read args[0], so callers must pass one value for them: millis for
     * seek, duration for transitioning.
     */
    private void notifyToRenderer(String action, long... args) {
		if (mFromRenderer) {
			Log.d(TAG, "notifyToRenderer =" + action);
			Intent in = new Intent (action);
			in.putExtra("action_intent_renderer_media_type", MediaType.VIDEO.toString());
			if ("action_media_to_renderer_seek_millis".equalsIgnoreCase(action)) {
				in.putExtra("action_intent_renderer_seek_millis", args[0]);
			} else if ("action_media_to_renderer_transitioning".equalsIgnoreCase(action)) {
				in.putExtra("action_intent_renderer_duration", args[0]);
				in.putExtra("action_intent_renderer_seekable", 1L);
			}
			mContext.sendBroadcast(in);
		}
	}

	/**
	 * Returns the prepared flag, which stays true from onPrepared until doCleanUp whether or not
	 * the player is paused.
	 */
	public boolean isPlaying() {
		return mIsVideoReadyToBePlayed;
	}
}
