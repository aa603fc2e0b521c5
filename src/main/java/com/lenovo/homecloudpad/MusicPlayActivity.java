/*
 * Binds to the music service from onStart to onStop and drives the views from what the service
 * reports. update reads the queue, track and state into the pages and buttons, and mProgress then
 * refreshes the times and seek bar every half second while music plays. A list from the renderer
 * waits in mRendererList until the intent has been read and the service is bound, whichever comes
 * last, and is played once. The service's playback broadcasts trigger update and, when the
 * renderer opened the screen, are passed on to it; the renderer's own broadcasts become service
 * calls.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.twonky.AndroidRendener;
import com.lenovo.homecloudpad.view.MusicImageView;
import com.lenovo.homecloudpad.view.MusicPlayListView;
import com.lenovo.homecloudpad.view.Page;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererStatus;

import java.util.ArrayList;

/**
 * The music player: the current track's cover (page 0) and the queue (page 1), with play/pause,
 * previous, next and a seek bar. Opened without extras it shows what the service plays. Opened by
 * the in-app renderer it plays the renderer's list, obeys the renderer's commands and reports its
 * state back as "AUDIO".
 */
public class MusicPlayActivity extends ScreenManager implements ServiceConnection, View.OnClickListener {
    private static final String TAG = "MusicPlayActivity";
    /**
     * Returned by bindToService in onStart and given back in onStop; null if binding failed, which
     * unbindFromService ignores.
     */
    private MusicUtils.ServiceToken mToken;
    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; every method that
     * calls the service checks it for null first.
     */
    private IMusicPlaybackService mService;
    private MusicImageView mImagePage;
    private MusicPlayListView mListPage;
    private TextView mTitle;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    /**
     * URL of the track whose cover is shown, so the cover is reloaded only when the track changes,
     * not on each play/pause broadcast.
     */
    private String mShownPath;
    /**
     * Read from each intent; it gates both the renderer commands that are obeyed and the states
     * sent back.
     */
    private boolean mFromRenderer;
    /** The renderer's list, played as soon as the service is bound. */
    private ArrayList<MediaDataM> mRendererList;
    /**
     * Index within mRendererList to start from; 0 when the extra is missing.
     */
    private int mRendererPosition;
    /**
     * Runs mProgress on the main thread; its callbacks are removed in onStop and while the user
     * drags the seek bar.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_play_activity);
        mTitle = (TextView) findViewById(R.id.music_title);
        mCurrentTime = (TextView) findViewById(R.id.music_current_time);
        mTotalTime = (TextView) findViewById(R.id.music_total_time);
        mSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
        mPlayButton = (ImageButton) findViewById(R.id.music_play_pause);
        mPrevButton = (ImageButton) findViewById(R.id.music_prev);
        mNextButton = (ImageButton) findViewById(R.id.music_next);
        mPlayButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        mImagePage = new MusicImageView(this, pager);
        mListPage = new MusicPlayListView(this, pager);
        // The array order sets the page numbers: cover at 0, queue at 1.
        pager.setAdapter(new PagesAdapter(new Page[] {mImagePage, mListPage}));
        // Only stores the extras: the service isn't bound yet, so onServiceConnected plays the
        // list later.
        takeIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest launch.
        setIntent(intent);
        takeIntent(intent);
        // The service may already be bound from onStart, so the new list plays at once; if not,
        // onServiceConnected plays it.
        playRendererList();
    }

    private void takeIntent(Intent intent) {
        mFromRenderer = intent.getBooleanExtra("media_from_is_renderer", false);
        // Null when the extra is absent, which leaves playRendererList nothing to do.
        mRendererList = intent.getParcelableArrayListExtra("media_play_list");
        mRendererPosition = intent.getIntExtra("media_play_position", 0);
    }

    private void playRendererList() {
        // Needs both the service and a pending list, so whichever of onNewIntent and
        // onServiceConnected comes second does the playing.
        if (mService != null && mRendererList != null) {
            MusicUtils.playAll(this, mRendererList.toArray(new MediaDataM[mRendererList.size()]), mRendererPosition);
            // Cleared so a later reconnect (each onStart binds again) doesn't restart the same
            // list.
            mRendererList = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MusicUtils keeps its own reference to the service from this binding, and playAll, play
        // and the prev/next buttons use it.
        mToken = MusicUtils.bindToService(this, this);
        IntentFilter f = new IntentFilter();
        f.addAction(MusicPlaybackService.PLAYSTATE_CHANGED);
        f.addAction(MusicPlaybackService.META_CHANGED);
        registerReceiver(mStatusListener, f);
        // Registered even when the renderer didn't open this screen; mRendererListener itself
        // ignores commands then.
        AndroidRendener.registerBoradcastReceiver(mRendererListener, this);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mStatusListener);
        AndroidRendener.unRegisterBoradcastReceiver(mRendererListener, this);
        MusicUtils.unbindFromService(mToken);
        // Cleared here because unbinding doesn't call onServiceDisconnected.
        mService = null;
        // Stops the progress loop, so no mProgress stays queued after the screen stops.
        mHandler.removeCallbacks(mProgress);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMusicPlaybackService.Stub.asInterface(service);
        // Played before update so the first refresh already shows the renderer's queue; the
        // service sets its queue and position before open returns.
        playRendererList();
        update();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /** Shows the queue, the current track and its state as the service has them. */
    private void update() {
        if (mService == null) {
            return;
        }
        try {
            // Queue, position and path are read together; the path is non-null only when pos
            // indexes the queue, which keeps queue[pos] below in range.
            MediaDataM[] queue = mService.getQueue();
            int pos = mService.getQueuePosition();
            String path = mService.getPath();
            mListPage.setData(queue);
            // Lets the queue page mark the row whose URL is playing.
            mListPage.updatePlayInfo(path);
            mTitle.setText(mService.getTrackName());
            // A null path always passes, so an emptied queue clears the cover on every update.
            if (path == null || !path.equals(mShownPath)) {
                mShownPath = path;
                mImagePage.updateAlbumImage(path == null ? null : queue[pos].getThumbnail());
            }
            mPlayButton.setImageResource(mService.isPlaying() ? R.drawable.media_player_pause_selector
                    : R.drawable.media_player_play_selector);
            // Enabled only when a neighbour exists: with 5 tracks at position 4, next is off; with
            // an empty queue pos is -1 and both are off.
            mPrevButton.setEnabled(pos > 0);
            mNextButton.setEnabled(pos < queue.length - 1);
        } catch (RemoteException e) {
            Log.e(TAG, "update", e);
        }
        // Removed before posting, so repeated updates never leave two progress loops running.
        mHandler.removeCallbacks(mProgress);
        mHandler.post(mProgress);
    }

    /** Moves the seek bar and times along while the music plays. */
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (mService == null) {
                return;
            }
            try {
                long pos = mService.position();
                long duration = mService.duration();
                // Times are given in whole seconds: 83500 ms becomes 83, shown as 1:23.
                mCurrentTime.setText(MusicUtils.makeTimeString(MusicPlayActivity.this, pos / 1000));
                mTotalTime.setText(MusicUtils.makeTimeString(MusicPlayActivity.this, duration / 1000));
                // Maps the position onto 0..1000 of the track: 90000 ms of 180000 ms gives 500; a
                // zero duration shows 0.
                mSeekBar.setProgress(duration > 0 ? (int) (pos * 1000 / duration) : 0);
                // Reschedules only while playing; a later play or track change restarts the loop
                // through update.
                if (mService.isPlaying()) {
                    mHandler.postDelayed(this, 500);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "progress", e);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (mService == null) {
            return;
        }
        try {
            switch (v.getId()) {
                case R.id.music_play_pause:
                    if (mService.isPlaying()) {
                        mService.pause();
                    } else {
                        mService.play();
                    }
                    break;
                case R.id.music_prev:
                    // Goes through MusicUtils' service reference; an index before the first makes
                    // the service stop playing instead of wrapping.
                    MusicUtils.play(this, mService.getQueuePosition() - 1);
                    break;
                case R.id.music_next:
                    // Past the last track the service likewise stops playing and keeps the last
                    // track loaded.
                    MusicUtils.play(this, mService.getQueuePosition() + 1);
                    break;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onClick", e);
        }
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the loop so it doesn't move the thumb under the user's finger.
            mHandler.removeCallbacks(mProgress);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mService == null) {
                return;
            }
            try {
                // Inverse of the progress mapping: progress 250 on a 200000 ms track seeks to
                // 50000 ms.
                long pos = mService.duration() * seekBar.getProgress() / 1000;
                mService.seek(pos);
                // Reports the new position; this does nothing unless the renderer opened this
                // screen.
                notifyToRenderer("action_media_to_renderer_seek_millis", pos);
            } catch (RemoteException e) {
                Log.e(TAG, "seek", e);
            }
            // Restarts the progress loop that onStartTrackingTouch stopped.
            update();
        }
    };

    /** The service's news; the renderer hears it as the player's state. */
    private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The views are refreshed for every broadcast, before the renderer report.
            update();
            if (mService == null) {
                return;
            }
            try {
                if (MusicPlaybackService.META_CHANGED.equals(intent.getAction())) {
                    // A new track is reported as transitioning with its duration; until the player
                    // is prepared, the service gives the duration stored with the item.
                    notifyToRenderer("action_media_to_renderer_transitioning", mService.duration());
                } else if (mService.isPlaying()) {
                    notifyToRenderer("action_media_to_renderer_playing");
                } else {
                    notifyToRenderer("action_media_to_renderer_paused_playback");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "status", e);
            }
        }
    };

    /** Commands of the in-app renderer, obeyed only when it opened this screen. */
    private final BroadcastReceiver mRendererListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Commands are ignored unless the renderer opened this screen, although the receiver
            // is registered on every start.
            if (!mFromRenderer || mService == null) {
                return;
            }
            String action = intent.getAction();
            try {
                if (action.equals(RendererStatus.PLAYING.toString())) {
                    mService.play();
                } else if (action.equals(RendererStatus.PAUSED_PLAYBACK.toString())) {
                    mService.pause();
                } else if (action.equals(RendererStatus.STOPPED.toString())
                        || action.equals(RendererStatus.NO_MEDIA_PRESENT.toString())) {
                    // Stop and no-media both pause the music and close the player screen.
                    mService.pause();
                    finish();
                } else if (action.equals("action_renderer_seek_millis")) {
                    // Seeks to 0 ms when the extra is missing.
                    mService.seek(intent.getLongExtra("action_intent_renderer_seek_millis", 0));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "renderer", e);
            }
        }
    };

    /** Only when the renderer opened this screen. Seek and transitioning carry one value. */
    private void notifyToRenderer(String action, long... args) {
        if (!mFromRenderer) {
            return;
        }
        Intent in = new Intent(action);
        // Every report is tagged as audio.
        in.putExtra("action_intent_renderer_media_type", MediaType.AUDIO.toString());
        if ("action_media_to_renderer_seek_millis".equals(action)) {
            // args[0] is read only for these two actions; the other callers pass no values.
            in.putExtra("action_intent_renderer_seek_millis", args[0]);
        } else if ("action_media_to_renderer_transitioning".equals(action)) {
            in.putExtra("action_intent_renderer_duration", args[0]);
            in.putExtra("action_intent_renderer_seekable", 1L);
        }
        sendBroadcast(in);
    }

    /** The two pages, built once; the pager only attaches and detaches them. */
    private static class PagesAdapter extends PagerAdapter {
        /**
         * Page views kept for the activity's life; instantiateItem adds the same instance each
         * time.
         */
        private final Page[] mPages;

        PagesAdapter(Page[] pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPages[position], 0);
            // The page itself is the key object, which isViewFromObject matches by identity.
            return mPages[position];
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
