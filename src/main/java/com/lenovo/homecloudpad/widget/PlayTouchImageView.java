/*
 * Stacks a full-size TouchImageView and a PictureLoading view in one RelativeLayout, built by init
 * from both constructors and exposed through getters. The image starts GONE, so only the loading
 * view shows until a caller makes the image visible.
 */
package com.lenovo.homecloudpad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lenovo.homecloudpad.view.PictureLoading;

public class PlayTouchImageView extends RelativeLayout {
    protected Context mContext;
    protected TouchImageView mImageView;
    protected ProgressBar mProgressBar;
    protected PictureLoading mPictureLoading;

    public PlayTouchImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PlayTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public PictureLoading getPictureLoading() {
        return mPictureLoading;
    }

    /**
     * Runs during construction, after mContext is set, because it builds the children with that
     * context; subclasses may override it.
     */
    protected void init() {
        mImageView = new TouchImageView(mContext);
        RelativeLayout.LayoutParams match = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(match);
        addView(mImageView);
        mImageView.setVisibility(View.GONE);

        // 加载视图与图片视图共用同一个布局参数对象
        mPictureLoading = new PictureLoading(mContext,null);
        // Because the params object is shared, this rule also applies to the image view added
        // above.
        match.addRule(RelativeLayout.CENTER_VERTICAL);
        mPictureLoading.setLayoutParams(match);
        addView(mPictureLoading);
    }
}
