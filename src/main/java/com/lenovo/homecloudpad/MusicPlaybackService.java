/*
 * Holds the queue, the index of the current track and a single MediaPlayer, which openTrack
 * replaces for each track and prepares asynchronously. The binder's methods, called in-process by
 * bound screens, read and change this state directly. mPlaying records whether playback is wanted,
 * and onPrepared acts on it once the player is ready. Completion and errors both move to the next
 * index, so unplayable tracks are skipped one by one until the queue ends.
 */
package com.lenovo.homecloudpad;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.homecloudpad.content.MediaDataM;

/**
 * Plays a queue of music items from their URLs with MediaPlayer, one after the other, and stops
 * after the last. Each new track is announced with homecloud.music.metachanged, each change of
 * playing or paused with homecloud.music.playstatechanged; both carry the current track's "path"
 * (its URL), "artist" and "album".
 */
public class MusicPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MusicPlaybackService";
    public static final String PLAYSTATE_CHANGED = "homecloud.music.playstatechanged";
    public static final String META_CHANGED = "homecloud.music.metachanged";

    /**
     * Null before the first track and after release; a new instance is made for each track.
     */
    private MediaPlayer mPlayer;
    /**
     * Empty rather than null, so current() and getQueue() need no null check.
     */
    private MediaDataM[] mQueue = new MediaDataM[0];
    /**
     * -1 until something is opened; stays on the last track when openTrack runs past the end.
     */
    private int mPos = -1;
    /**
     * True only between onPrepared and the next release; calls that drive the player check it
     * first.
     */
    private boolean mPrepared;
    /**
     * Can be true before the player is prepared, which is why onPrepared starts playback.
     */
    private boolean mPlaying;

    private final IMusicPlaybackService.Stub mBinder = new IMusicPlaybackService.Stub() {
        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public void play() {
            // Nothing to play before the first open or after onDestroy.
            if (mPlayer == null) {
                return;
            }
            mPlaying = true;
            // An unprepared player is started later from onPrepared, since MediaPlayer.start is an
            // illegal call while preparing.
            if (mPrepared) {
                mPlayer.start();
            }
            notifyChange(PLAYSTATE_CHANGED);
        }

        @Override
        public void pause() {
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }

        @Override
        public String getPath() {
            MediaDataM current = current();
            return current == null ? null : current.getUrl();
        }

        @Override
        public String getTrackName() {
            MediaDataM current = current();
            return current == null ? null : current.getTitle();
        }

        @Override
        public void open(MediaDataM[] list, int position) {
            // The array is copied, so later changes to the caller's array don't alter the queue.
            mQueue = list.clone();
            openTrack(position);
        }

        @Override
        public void setQueuePosition(int position) {
            openTrack(position);
        }

        @Override
        public MediaDataM[] getQueue() {
            return mQueue;
        }

        @Override
        public int getQueuePosition() {
            return mPos;
        }

        @Override
        public long position() {
            // 0 before preparation, when the player has no position to give.
            return mPrepared ? mPlayer.getCurrentPosition() : 0;
        }

        @Override
        public long duration() {
            if (mPrepared) {
                return mPlayer.getDuration();
            }
            MediaDataM current = current();
            // Until prepared, the duration stored with the item is reported.
            return current == null ? 0 : current.getDuration();
        }

        @Override
        public void seek(long position) {
            if (mPrepared) {
                // Seeks made while the track is loading are dropped.
                mPlayer.seekTo((int) position);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releasing, emptying the queue and then announcing it lets screens still listening show
        // an empty player.
        release();
        mQueue = new MediaDataM[0];
        mPos = -1;
        mPlaying = false;
        notifyChange(PLAYSTATE_CHANGED);
        super.onDestroy();
    }

    private MediaDataM current() {
        // Null for -1 and for any index outside the queue.
        return mPos >= 0 && mPos < mQueue.length ? mQueue[mPos] : null;
    }

    /**
     * Loads and plays the track at position. Past the end of the queue the last track stays
     * loaded and playing stops.
     */
    private void openTrack(int position) {
        // Out of range covers -1 (previous at the first track) and the index after the last
        // (completion); mPos keeps the old track.
        if (position < 0 || position >= mQueue.length) {
            mPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            return;
        }
        // The old player is released before the new one is made, so only one is ever held.
        release();
        mPos = position;
        // Set before preparing so onPrepared starts playback.
        mPlaying = true;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        // Sent after mPos moves, so the extras describe the new track.
        notifyChange(META_CHANGED);
        try {
            mPlayer.setDataSource(mQueue[position].getUrl());
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "can't play " + mQueue[position].getUrl(), e);
            // Skips to the next index on failure; the recursion ends at the end of the queue.
            openTrack(position + 1);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Reset even with no player, so a stale flag never carries over to the next one.
        mPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // A pause during loading leaves mPlaying false, so the track is prepared but not started.
        if (mPlaying) {
            mp.start();
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        openTrack(mPos + 1);
    }

    /** A track that can't be played is skipped. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "," + extra + " playing " + mQueue[mPos].getUrl());
        openTrack(mPos + 1);
        // True marks the error handled, so MediaPlayer doesn't also call onCompletion and skip a
        // second track.
        return true;
    }

    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        MediaDataM current = current();
        // With no current track the broadcast carries no extras.
        if (current != null) {
            intent.putExtra("path", current.getUrl());
            intent.putExtra("artist", current.getAuthor());
            intent.putExtra("album", current.getAlbum());
        }
        sendBroadcast(intent);
    }
}
