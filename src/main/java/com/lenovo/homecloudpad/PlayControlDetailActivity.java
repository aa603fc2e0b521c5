/*
 * Remote-control screen for a media renderer: it opens a renderer context from the bookmark
 * carried in the launching intent and shows picture controls or audio/video controls for the
 * current queue item. Renderer and queue listeners, registered only between onResume and onPause,
 * post messages to a handler on the activity's thread. That handler filters out repeated statuses,
 * runs any skip deferred by a click, and redraws text, button states and volume through
 * setViewContent. Clicks disable the controls and send mostly asynchronous commands, and
 * onAsyncResult reports failures with a toast. The fields oldStatus, nextAction and isMediaEnd
 * carry state between the click handler, the handler and the queue listener.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.content.PlayControlData;
import com.pv.twonky.mediacontrol.AsyncListener;
import com.pv.twonky.mediacontrol.AsyncOperation;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.QueueStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererState;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.MediaItemMetadata;

public class PlayControlDetailActivity extends ScreenManager implements AsyncListener<Object>, View.OnClickListener {

    private final static String TAG = "PlayControlDetailActivity";

    private Context mContext;

    private ImageButton mPic_pre, mPic_pause, mPic_start, mPic_next;

    private ImageButton mMedia_back, mMedia_pause, mMedia_start, mMedia_pre,
            mMedia_next, mMedia_forward;

    private TextView mPic_seeing;

    private TextView mMedia_starting;

    private SeekBar mVolumeSeekBar;

    /**
     * Seek step in milliseconds (10 seconds) used by setCurrentPos for the back and forward
     * buttons.
     */
    private static final int SEEK_SKIP = 10000;

    /**
     * Null when the intent carried no bookmark or context creation failed; onCreate, onResume,
     * onPause and the volume listener check for this before using it.
     */
    private RendererContext mContextR;

    /**
     * Message codes that the listener callbacks post to RendererStatusHandler so that UI work
     * happens on the handler's thread.
     */
    private final static int ONRENDERERLOST = 1;
    private final static int ONRENDERERSTOPPED = 2;
    private final static int ONRENDERERPLAYING = 3;
    private final static int ONRENDERERTRANSITIONING = 4;
    private final static int ONRENDERERPAUSEDPLAYBACK = 5;
    private final static int ONRENDERERNOMEDIAPRESENT = 6;
    private final static int ONRENDERERMUTECHANGED = 7;
    private final static int ONASYNCRESULT = 8;
    private final static int ONRENDERERQUEUEPLAYING = 9;
    private final static int ONRENDERERQUEUESTOPED = 10;

    private PlayControlData mData;

    private RendererStatusHandler mRendererHandler;

    /**
     * Skip deferred by onClick while a picture is playing: 0 means none, 1 means skip previous and
     * 2 means skip next. The handler consumes and clears it.
     */
    private int nextAction = 0;

    /**
     * Created with the no-argument Handler constructor in initData during onCreate, so it is bound
     * to the main thread's looper and can touch views.
     */
    class RendererStatusHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "msg.what = " + msg.what);
            // The current state is read again here instead of being taken from the message, so the
            // filter compares what the renderer reports now.
            RendererState state = mContextR.getState();
            // Only a change of renderer status triggers a refresh, so repeated callbacks with the
            // same status are dropped. The async result, queue playing and queue stopped messages
            // always pass this filter because they can arrive without a status change.
            if (oldStatus != state.status || msg.what == ONASYNCRESULT
                    || msg.what == ONRENDERERQUEUEPLAYING || msg.what == ONRENDERERQUEUESTOPED) {
                // Recording the status before the refresh lets the next callback with the same
                // status be dropped by the filter above.
                oldStatus = state.status;

                // run the skip that was deferred until the renderer left the playing state
                switch (nextAction) {
                    case 1:
                        mContextR.skipPrevious();
                        break;
                    case 2:
                        mContextR.skipNext();
                        break;

                }
                // Cleared after any message that passes the filter, whether or not a skip was
                // pending, so a deferred skip runs at most once.
                nextAction = 0;
                // Refreshes the whole screen before the per-message handling below, so the
                // no-media and queue-stopped cases can override what setViewContent set.
                setViewContent();
                switch (msg.what) {
                    case ONRENDERERLOST:

                        break;

                    case ONRENDERERSTOPPED:

                        break;
                    case ONRENDERERPLAYING:
                        break;

                    case ONRENDERERTRANSITIONING:

                        break;
                    case ONRENDERERPAUSEDPLAYBACK:

                        break;
                    case ONRENDERERNOMEDIAPRESENT:
                        // With no media present, both status lines are hidden and emptied, because
                        // setViewContent has no branch that clears them.
                        mPic_seeing.setVisibility(View.GONE);
                        mMedia_starting.setVisibility(View.GONE);
                        mMedia_starting.setText("");
                        mPic_seeing.setText("");
                        break;
                    case ONRENDERERMUTECHANGED:
                        break;
                    case ONASYNCRESULT:
                        break;
                    case ONRENDERERQUEUEPLAYING:
                        break;
                    case ONRENDERERQUEUESTOPED:
                        // At the end of the queue the controls for the type of queue item 0 are
                        // disabled. isMediaEnd was already set by onQueueStopped, so
                        // setViewContent above left the play and pause buttons as they were.
                        setBtEnabled(MediaType.fromString(mContextR.extractQueueItemMetadata(
                                MediaItemMetadata.MEDIA_TYPE, 0)), false);
                        break;
                }
                super.handleMessage(msg);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // initData must run first, because initView reads mData and setBtEnabled reads mContextR.
        initData();

        initView();
        // Without a renderer context (no bookmark or failed creation) the initial refresh is skipped.
        if (mContextR != null) {
            setViewContent();
        }
    }

    @Override
    protected void onResume() {

        if (mContextR != null) {
            // Listeners are attached only while the screen is in the foreground, so no message
            // reaches the handler before onCreate has finished building the views.
            mContextR.addRendererStatusListener(mRendererStatusAdapter);
            mContextR.addQueueStatusListener(mQueuestatuslistener);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mContextR != null) {
            // All listeners are removed, not only the two added in onResume, so each resume starts
            // with exactly this activity's pair.
            mContextR.removeAllRendererStatusListeners();
            mContextR.removeAllQueueStatusListeners();
        }

        super.onPause();
    }

    private void initData() {
        Bundle mBundle = this.getIntent().getExtras();
        // The launching intent must carry a PlayControlData extra under "renderer_data". Missing
        // extras or a missing entry make the next line throw.
        mData = (PlayControlData) mBundle.getSerializable("renderer_data");
        createRenderer(mData.getBookmark());

        mRendererHandler = new RendererStatusHandler();
    }

    private void initView() {
        setContentView(R.layout.play_control_to_detail_activity);

        initTitleBar(mData.getDeviceName(), R.drawable.back_button_selector, 0);
        mPic_pre = (ImageButton) findViewById(R.id.pic_pre);
        mPic_next = (ImageButton) findViewById(R.id.pic_next);
        mPic_start = (ImageButton) findViewById(R.id.pic_start);
        mPic_pause = (ImageButton) findViewById(R.id.pic_pause);

        mMedia_back = (ImageButton) findViewById(R.id.media_back);
        mMedia_forward = (ImageButton) findViewById(R.id.media_forward);
        mMedia_pre = (ImageButton) findViewById(R.id.media_pre);
        mMedia_next = (ImageButton) findViewById(R.id.media_next);
        mMedia_start = (ImageButton) findViewById(R.id.media_start);
        mMedia_pause = (ImageButton) findViewById(R.id.media_pause);

        mVolumeSeekBar = (SeekBar) findViewById(R.id.voice_seekbar);

        mPic_seeing = (TextView) findViewById(R.id.play_to_seeing);
        mMedia_starting = (TextView) findViewById(R.id.play_to_starting);

        mPic_pre.setOnClickListener(this);
        mPic_next.setOnClickListener(this);
        mPic_start.setOnClickListener(this);
        mPic_pause.setOnClickListener(this);
        mMedia_back.setOnClickListener(this);
        mMedia_forward.setOnClickListener(this);
        mMedia_pre.setOnClickListener(this);
        mMedia_next.setOnClickListener(this);
        mMedia_start.setOnClickListener(this);
        mMedia_pause.setOnClickListener(this);

        // Both control sets start disabled and become enabled only when a refresh finds the
        // renderer playing or paused.
        setBtEnabled(MediaType.VIDEO, false);
        setBtEnabled(MediaType.IMAGE, false);

        mVolumeSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    private void setViewContent() {
        try {
            MediaControlException.checkResult("Error navigating to queue item index "
                    + mContextR.getPlayIndex() + ".");
        } catch (MediaControlException e) {
            e.printStackTrace();
        }
        // Moves the context to the renderer's current play index, so the metadata read from item 0
        // below describes the item now playing.
        mContextR.goQueueItemIndex(mContextR.getPlayIndex());

        String name = mContextR.extractQueueItemMetadata(MediaItemMetadata.TITLE, 0);

        RendererState state = mContextR.getState();

        // Stays UNKNOWN when the queue item has no media type. setTextContent, setBtVisibility and
        // setBtEnabled then change nothing for this refresh.
        MediaType mediaType = MediaType.UNKNOWN;
        if (mContextR.extractQueueItemMetadata(MediaItemMetadata.MEDIA_TYPE, 0) != null) {
            mediaType = MediaType.fromString(mContextR.extractQueueItemMetadata(
                    MediaItemMetadata.MEDIA_TYPE, 0));
        }
        if (state != null) {
            Log.d(TAG, "name =" + name + "state is" + state.toString());
            setTextContent(mediaType, name, state.status);
            // PLAYING shows the pause button and enables the controls. PAUSED_PLAYBACK, or STOPPED
            // with a single queued item, shows the start button unless the queue has ended. Any
            // other status, such as transitioning, disables the controls.
            if (RendererStatus.PLAYING == state.status) {
                setBtVisibility(mediaType, true);
                setBtEnabled(mediaType, true);
            } else if ((RendererStatus.PAUSED_PLAYBACK == state.status)
                    || ((RendererStatus.STOPPED == state.status) && (mContextR.getQueueItemCount() == 1))) {
                if (!isMediaEnd) {
                    setBtVisibility(mediaType, false);
                    setBtEnabled(mediaType, true);
                }
            } else {
                setBtEnabled(mediaType, false);
            }
        }
        // Keeps the volume bar in step with the renderer. The change also reaches
        // onProgressChanged, so the listener's stored progress follows it.
        mVolumeSeekBar.setProgress(mContextR.getVolumePercent());
    }

    /**
     * A stopped queue with more than one item shows the stop text. Every other case shows the
     * starting text followed by the title, for example a paused video with queue count 3 still
     * shows starting plus its name.
     */
    private void setTextContent(MediaType mediaType, String name, RendererStatus renderer) {
        if ((RendererStatus.STOPPED == renderer) && (mContextR.getQueueItemCount() > 1)) {
            if (MediaType.IMAGE == mediaType) {
                mPic_seeing.setVisibility(View.VISIBLE);
                mPic_seeing.setText(getString(R.string.play_to_stop));
            } else if ((MediaType.VIDEO == mediaType) || (MediaType.AUDIO == mediaType)) {
                mMedia_starting.setVisibility(View.VISIBLE);
                mMedia_starting.setText(getString(R.string.play_to_stop));
            }
        } else {
            if (MediaType.IMAGE == mediaType) {
                mPic_seeing.setVisibility(View.VISIBLE);
                mPic_seeing.setText(getString(R.string.play_to_starting) + name);
            } else if ((MediaType.VIDEO == mediaType) || (MediaType.AUDIO == mediaType)) {
                mMedia_starting.setVisibility(View.VISIBLE);
                mMedia_starting.setText(getString(R.string.play_to_starting) + name);
            }
        }

    }

    /**
     * Example with queue count 3: at index 0 previous is disabled and next follows isEnable; at
     * index 2 next is disabled; at index 1 both follow isEnable. A count of 1 or a null context
     * disables both skip buttons.
     */
    private void setBtEnabled(MediaType mMediaType, boolean isEnable) {
        if (MediaType.IMAGE == mMediaType) {
            if (mContextR != null && mContextR.getQueueItemCount() > 1) {
                if (mContextR.getPlayIndex() == 0) {
                    mPic_pre.setEnabled(false);
                } else {
                    mPic_pre.setEnabled(isEnable);
                }
                if (mContextR.getPlayIndex() == mContextR.getQueueItemCount() - 1) {
                    mPic_next.setEnabled(false);
                } else {
                    mPic_next.setEnabled(isEnable);
                }
            } else {
                // single picture
                mPic_pre.setEnabled(false);
                mPic_next.setEnabled(false);
            }

            mPic_start.setEnabled(isEnable);
            mPic_pause.setEnabled(isEnable);

        } else if ((MediaType.VIDEO == mMediaType) || (MediaType.AUDIO == mMediaType)) {
            if (mContextR != null && mContextR.getQueueItemCount() > 1) {
                if (mContextR.getPlayIndex() == 0) {
                    mMedia_pre.setEnabled(false);
                } else {
                    mMedia_pre.setEnabled(isEnable);
                }
                if (mContextR.getPlayIndex() == mContextR.getQueueItemCount() - 1) {
                    mMedia_next.setEnabled(false);
                } else {
                    mMedia_next.setEnabled(isEnable);
                }
            } else {
                // single video audio
                mMedia_pre.setEnabled(false);
                mMedia_next.setEnabled(false);
            }

            mMedia_back.setEnabled(isEnable);
            mMedia_forward.setEnabled(isEnable);
            mMedia_start.setEnabled(isEnable);
            mMedia_pause.setEnabled(isEnable);


            // The volume bar belongs to the audio/video set only, so refreshing a picture never
            // enables or disables it.
            mVolumeSeekBar.setEnabled(isEnable);
        }
    }

    /**
     * isPlay true shows the pause button in place of start. Any media type other than image, video
     * or audio leaves both sets untouched.
     */
    private void setBtVisibility(MediaType mMediaType, boolean isPlay) {
        if (MediaType.IMAGE == mMediaType) {
            if (isPlay) {
                mPic_start.setVisibility(View.GONE);
                mPic_pause.setVisibility(View.VISIBLE);

            } else {
                mPic_pause.setVisibility(View.GONE);
                mPic_start.setVisibility(View.VISIBLE);

            }

        } else if ((MediaType.VIDEO == mMediaType) || (MediaType.AUDIO == mMediaType)) {
            if (isPlay) {
                mMedia_start.setVisibility(View.GONE);
                mMedia_pause.setVisibility(View.VISIBLE);
            } else {
                mMedia_pause.setVisibility(View.GONE);
                mMedia_start.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last renderer status accepted by the handler. Resetting it to UNKNOWN forces the next
     * callback through the filter even if the status repeats.
     */
    private RendererStatus oldStatus = RendererStatus.UNKNOWN;

    private void createRenderer(Bookmark bookmark) {
        if (bookmark != null) {
            // Only attempted when a bookmark exists; on failure the last library result is logged
            // and mContextR stays null.
            mContextR = MediaControl.createRendererContext();

            if (mContextR == null) {
                Log.e(TAG, "Error creating context: " + MediaControlResult.getLastResult());

            } else {
                // Points the new context at the renderer named by the bookmark. All later queue,
                // state and volume calls go through this context.
                mContextR.goBookmark(bookmark);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every command button first disables both control sets, so repeated taps cannot stack
        // commands until a status refresh enables them again. The title bar's right button and the
        // two seek buttons are excluded, so seeking can be repeated.
        if (v.getId() != R.id.right_button && v.getId() != R.id.media_back
                && v.getId() != R.id.media_forward) {
            setBtEnabled(MediaType.IMAGE, false);
            setBtEnabled(MediaType.VIDEO, false);
        }

        switch (v.getId()) {
            case R.id.pic_pre:
                // While a picture is playing, the skip is deferred: playback is paused, and the
                // handler performs skipPrevious when the resulting status change arrives.
                if (mContextR.getState().status == RendererStatus.PLAYING) {
                    mPic_start.setVisibility(View.VISIBLE);
                    mPic_pause.setVisibility(View.GONE);
                    pauseAndResume();
                    nextAction = 1;
                } else {
                    mContextR.skipPreviousAsync(this, 5000);
                    setBtEnabled(MediaType.IMAGE, false);

                    // The skip may end in the same status as before, so oldStatus is reset to let
                    // that callback through the handler's filter and refresh the screen.
                    oldStatus = RendererStatus.UNKNOWN;

                }

                break;
            case R.id.pic_start:
                mPic_start.setVisibility(View.GONE);
                mPic_pause.setVisibility(View.VISIBLE);
                pauseAndResume();

                break;
            case R.id.pic_pause:
                mPic_start.setVisibility(View.VISIBLE);
                mPic_pause.setVisibility(View.GONE);
                pauseAndResume();
                break;
            case R.id.pic_next:
                // Same deferral as the previous-picture button, but with nextAction 2 so the
                // handler calls skipNext.
                if (mContextR.getState().status == RendererStatus.PLAYING) {
                    mPic_start.setVisibility(View.VISIBLE);
                    mPic_pause.setVisibility(View.GONE);
                    pauseAndResume();
                    nextAction = 2;
                } else {
                    mContextR.skipNextAsync(this, 5000);
                    setBtEnabled(MediaType.IMAGE, false);

                    oldStatus = RendererStatus.UNKNOWN;

                }

                break;
            case R.id.media_pre:
                // Audio and video skip at once, without pausing first, and report failure through
                // onAsyncResult.
                mContextR.skipPreviousAsync(this, 5000);
                break;
            case R.id.media_back:
                setCurrentPos(false);

                break;
            case R.id.media_start:
                mMedia_start.setVisibility(View.GONE);
                mMedia_pause.setVisibility(View.VISIBLE);
                pauseAndResume();

                break;
            case R.id.media_pause:
                mMedia_pause.setVisibility(View.GONE);
                mMedia_start.setVisibility(View.VISIBLE);
                pauseAndResume();

                break;
            case R.id.media_forward:
                setCurrentPos(true);

                break;
            case R.id.media_next:
                mContextR.skipNextAsync(this, 5000);

                break;
            // Opens MouseRunningActivity for the same device, passing its IP and name taken from
            // mData.
            case R.id.right_button:
                Intent mIntent = new Intent(this, MouseRunningActivity.class);
                mIntent.putExtra("connectIp", mData.getIp());
                mIntent.putExtra("device_name", mData.getDeviceName());
                startActivity(mIntent);
                // falls through to the title bar handling
            default:
                super.onClick(v);
        }
    }

    // set volume
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Holds the latest progress so the volume is sent to the renderer once, when the drag
        // ends, instead of on every step.
        private int mProgress;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mContextR != null) {
                mContextR.setVolumePercent(mProgress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mProgress = progress;
        }
    };

    private boolean isMediaEnd = false;

    /**
     * STOPPED starts playback synchronously with the context's current play modes. PAUSED_PLAYBACK
     * resumes. Any other status, including PLAYING and TRANSITIONING, pauses. Resume and pause
     * report their outcome to onAsyncResult.
     */
    public void pauseAndResume() {
        if (mContextR == null || mContextR.getState() == null) {
            Log.d(TAG, "pauseAndResume mContextR is null!!");
            return;
        }

        Log.d(TAG, "state is" + mContextR.getState().status);
        if (mContextR.getState().status == RendererStatus.STOPPED) {

            mContextR.play(mContextR.getPlayModes());

        } else {
            if (mContextR.getState().status == RendererStatus.PAUSED_PLAYBACK) {
                mContextR.resumeAsync(this, 5000);
            } else {
                mContextR.pauseAsync(this, 5000);
            }
        }
    }

    /**
     * Thin public wrappers over the context. These four and setVolume assume mContextR is
     * non-null.
     */
    public void stop() {
        mContextR.stop();
    }

    public void playNext() {
        mContextR.skipNext();
    }

    public void playPre() {
        mContextR.skipPrevious();
    }

    /**
     * Unlike the seek bar listener, this uses the asynchronous call, so a failure shows the
     * control-failure toast.
     */
    public void setVolume(int vol) {
        mContextR.setVolumePercentAsync(vol, this, 5000);
    }

    /**
     * Example: position 0:01:05.5 gives 65500 ms. Forward gives 75500, clamped to 70000 if the
     * duration is 70000. Back from 4000 gives -6000, clamped to 0. An empty duration parses to 0,
     * which clamps any forward seek to 0.
     */
    public void setCurrentPos(boolean isAdd) {
        long pos;
        long mDuration;
        long position = toInt(mContextR.getState().position);
        mDuration = toInt(mContextR.getState().duration);

        if (isAdd) {
            pos = position + SEEK_SKIP;
            if ((position + SEEK_SKIP) > mDuration) {
                pos = mDuration;
            }
            mContextR.seekMillisAsync(pos, this, 5000);
        } else {
            pos = position - SEEK_SKIP;
            if ((position - SEEK_SKIP) < 0) {
                pos = 0;
            }

            mContextR.seekMillisAsync(pos, this, 5000);
        }
    }

    /**
     * Toggles mute with synchronous calls. The current state is read from the context, not from
     * the UI.
     */
    public void setMute() {
        if (mContextR.isMuted()) {
            mContextR.setMuted(false);
        } else {
            mContextR.setMuted(true);
        }
    }

    /**
     * Converts a time string to an int.
     * 
     * @param positionString Time string, format is [h:m:s](.m)
     * @return Time in milliseconds.
     */
    private static int toInt(String positionString) {
        // Empty or null input returns 0. Example: 1:02:03.5 gives (1*60+2)*60 = 3720 seconds, plus
        // 3.5 is 3723.5, times 1000 is 3723500 ms.
        int position = 0;
        if (!TextUtils.isEmpty(positionString)) {
            try {
                String[] strings = positionString.split(":");
                position = (Integer.parseInt(strings[0]) * 60 + Integer.parseInt(strings[1])) * 60;
                position = (int) ((position + Double.parseDouble(strings[2])) * 1000);

            } catch (Exception e) {
                Log.d(TAG, "Could not parse " + positionString);
            }
        }
        return position;
    }

    @Override
    public void onAsyncResult(AsyncOperation operation, MediaControlResult result, Object data) {
        Log.d(TAG, "onAsyncResult " + operation + "  " + result + "   " + data);
        // Only failures are shown here. A successful command changes the screen through the status
        // callbacks that follow it.
        if (result != MediaControlResult.SUCCESS) {
            Toast.makeText(mContext, getString(R.string.play_to_detail_control_fail),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each status callback that matters obtains a new message and posts it, so the screen is
     * redrawn on the handler's thread rather than inside the callback.
     */
    RendererStatusAdapter mRendererStatusAdapter = new RendererStatusAdapter() {

        private Message msg;

        public void onRendererVolumeChanged(RendererContext context) {

            // Volume changes update the bar directly, without going through the handler or its
            // status filter.
            mVolumeSeekBar.setProgress(context.getVolumePercent());

        };

        public void onRendererDetected(RendererContext context, Bookmark renderer) {
            Log.d(TAG, "onRendererDetected..");

        };

        public void onRendererLost(RendererContext context, Bookmark renderer) {
            // Losing the renderer shows a toast only and posts nothing to the handler.
            Toast.makeText(mContext, getString(R.string.play_to_detail_control_server_lost),
                    Toast.LENGTH_LONG).show();

        };

        public void onRendererStopped(RendererContext context) {

            msg = mRendererHandler.obtainMessage(ONRENDERERSTOPPED);
            mRendererHandler.sendMessage(msg);
            Log.d(TAG, "onRendererStopped..");

        };

        public void onRendererPlaying(RendererContext context) {

            msg = mRendererHandler.obtainMessage(ONRENDERERPLAYING);
            mRendererHandler.sendMessage(msg);
            Log.d(TAG, "onRendererPlaying..");
        };

        public void onRendererTransitioning(RendererContext context) {

            Log.d(TAG, "onRendererTransitioning..");

        };

        public void onRendererPausedPlayback(RendererContext context) {

            Log.d(TAG, "onRendererPausedPlayback..");
            msg = mRendererHandler.obtainMessage(ONRENDERERPAUSEDPLAYBACK);
            mRendererHandler.sendMessage(msg);

        };

        public void onRendererNoMediaPresent(RendererContext context) {
            msg = mRendererHandler.obtainMessage(ONRENDERERNOMEDIAPRESENT);
            mRendererHandler.sendMessage(msg);
        };

        public void onRendererMuteChanged(RendererContext context) {

            Log.d(TAG, "onRendererMuteChanged..");

        };

        public void onRendererAvailableActionsChanged(RendererContext context) {

            Log.d(TAG, "onRendererAvailableActionsChanged..");

        };

        public void onRendererMetadataChanged(RendererContext context) {

            Log.d(TAG, "onRendererMetadataChanged..");

        };

        public void onRendererStatusChanged(RendererContext context) {

            Log.d(TAG, "onRendererStatusChanged..");

        };
    };

    QueueStatusListener mQueuestatuslistener = new QueueStatusListener() {
        private Message msg;

        @Override
        public void onQueueCleared(RendererContext context) {

            Log.d(TAG, "onQueueCleared..");

        }

        @Override
        public void onQueueItemAdded(RendererContext context, int firstItemIndex, int count) {

            Log.d(TAG, "onQueueItemAdded..");

        }

        @Override
        public void onQueueItemMoved(RendererContext context, int oldIndex, int newIndex) {

            Log.d(TAG, "onQueueItemMoved..");

        }

        @Override
        public void onQueueItemRemoved(RendererContext context, int firstIndex, int count) {

            Log.d(TAG, "onQueueItemRemoved.");

        }

        @Override
        public void onQueueOutOfSync(RendererContext context, int newQueueCount) {
            Log.d(TAG, "onQueueOutOfSync..");

        }

        @Override
        public void onQueuePlaying(RendererContext context, int firstItemIndex, int count) {
            // A new queue run clears the end flag, so setViewContent may again switch the start
            // and pause buttons when the renderer is paused or stopped.
            isMediaEnd = false;
            msg = mRendererHandler.obtainMessage(ONRENDERERQUEUEPLAYING);
            mRendererHandler.sendMessage(msg);
            Log.d(TAG, "onQueuePlaying..");

        }

        @Override
        public void onQueueShuffled(RendererContext context, int queueCount) {
            Log.d(TAG, "onQueueShuffled..");
        }

        @Override
        public void onQueueStopped(RendererContext context) {
            // Set before posting, so the refresh triggered by this message already sees the queue
            // as ended and leaves the play and pause buttons as they are.
            isMediaEnd = true;
            msg = mRendererHandler.obtainMessage(ONRENDERERQUEUESTOPED);
            mRendererHandler.sendMessage(msg);
            Log.d(TAG, "onQueueStopped.");

        }

        @Override
        public void onQueueThirdPartyStop(RendererContext context, int errorCode, int queueCount) {

            Log.d(TAG, "onQueueThirdPartyStop..");

        }
    };

}
