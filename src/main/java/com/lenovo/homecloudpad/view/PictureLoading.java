/*
 * Loading indicator that inflates the media_loading layout into itself and runs a frame animation
 * while its inner layout is visible. Callers pass PICTURE_LOADING_START or PICTURE_LOADING_STOP to
 * processLoadAnimation, which posts the flag to a Handler; the handler starts or stops the
 * animation and shows or hides the inner layout. The Handler is created with no Looper argument,
 * so it handles messages on the thread that built this view, letting callers on other threads
 * request changes.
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

public class PictureLoading extends LinearLayout {
    public static final int PICTURE_LOADING_START = 1;
    public static final int PICTURE_LOADING_STOP = 2;
    private LinearLayout mLoadLayout;
    private ImageView mLoadView;
    private AnimationDrawable mLoadAnimation;
    private Context mContext;
    /**
     * Anchored to the bottom edge at full width; initViews applies it before inflating.
     */
    private FrameLayout.LayoutParams DEFAULT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    private String TAG = "MediaLoading";

    public PictureLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initViews();
    }

    private void initViews() {
        setLayoutParams(DEFAULT_PARAMS);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_loading, this, true);
        mLoadLayout = (LinearLayout) findViewById(R.id.loading_layout);
        mLoadView = (ImageView) findViewById(R.id.loading_image);
        // Requires the background of loading_image to be an AnimationDrawable, or this cast
        // throws.
        mLoadAnimation = (AnimationDrawable) mLoadView.getBackground();
        Log.d(TAG, "initViews is ok");
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any value other than the two flags is ignored.
            switch (msg.what) {
            case PICTURE_LOADING_START:
                mLoadAnimation.start();
                mLoadLayout.setVisibility(View.VISIBLE);
                break;
            case PICTURE_LOADING_STOP:
                mLoadAnimation.stop();
                mLoadLayout.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Messages queue in the order sent, so a START followed by a STOP leaves the indicator hidden.
     */
    public void processLoadAnimation(int flag) {
        Message message = new Message();
        message.what = flag;
        mHandler.sendMessage(message);
    }

}
