/*
 * A loading bar placed at the bottom center that plays a frame animation. startLoading and
 * stopLoading toggle the animation and visibility directly on the calling thread. start instead
 * runs the listener's processing on a new background thread, surrounded by LOADING_START and
 * LOADING_STOP messages. The handler then starts the animation, and afterwards calls onCompletion,
 * stops the animation and hides the bar on its own thread.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.homecloudpad.R;

public class MediaLoading extends LinearLayout {

    /**
     * Full width, wrapped height, pinned to the bottom center when the parent is a FrameLayout.
     */
    private FrameLayout.LayoutParams DEFAULT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    private Context mContext;

    private LinearLayout mLoadLayout;

    private String TAG = "MediaLoading";

    private ImageView mLoadView;

    private AnimationDrawable mLoadAnimation;

    private MediaLoadingListener mInterface;

    private static final int LOADING_START = 1;

    private static final int LOADING_STOP = 2;

    /**
     * Bound to the Looper of the constructing thread. On LOADING_STOP, onCompletion runs before
     * the animation stops and the view hides.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADING_START:
                    mLoadAnimation.start();
                    MediaLoading.this.setVisibility(View.VISIBLE);
                    break;
                case LOADING_STOP:
                    mInterface.onCompletion();
                    mLoadAnimation.stop();
                    MediaLoading.this.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * This constructor leaves the listener null, so setListener must be called before start,
     * because both the background thread and LOADING_STOP call the listener.
     */
    public MediaLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public MediaLoading(Context context, MediaLoadingListener listener) {
        this(context, null, listener);
    }

    public MediaLoading(Context context, AttributeSet attrs, MediaLoadingListener listener) {
        super(context, attrs);
        mContext = context;
        mInterface = listener;
        initViews();
    }

    private void initViews() {
        this.setLayoutParams(DEFAULT_PARAMS);
        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.media_loading, this, true);

        mLoadLayout = (LinearLayout)findViewById(R.id.loading_layout);
        mLoadView = (ImageView)findViewById(R.id.loading_image);
        // The loading image's background must be an AnimationDrawable, or this cast throws.
        mLoadAnimation = (AnimationDrawable)mLoadView.getBackground();
        Log.d(TAG, "initViews is ok");
    }

    public void startLoading() {
        mLoadAnimation.start();
        this.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        // stopLoading acts only while the bar is visible, so a second call is a no-op.
        if (this.getVisibility() == View.VISIBLE) {
            mLoadAnimation.stop();
            this.setVisibility(View.GONE);
        }
    }

    public void setListener(MediaLoadingListener listener) {
        mInterface = listener;
    }

    public void start() {

        // Each call spawns a fresh thread, so overlapping calls run processing concurrently.
        MyThread m = new MyThread();

        new Thread(m).start();

    }

    class MyThread implements Runnable {
        public void run() {
            // START is queued before processing begins and STOP only after processing returns.
            // processing itself runs on this background thread, so it must not touch views.
            Message msg = new Message();
            msg.what = LOADING_START;

            mHandler.sendMessage(msg);
            mInterface.processing();

            Message msg1 = new Message();
            msg1.what = LOADING_STOP;

            mHandler.sendMessage(msg1);

        }
    }
}
