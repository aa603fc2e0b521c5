/*
 * Every gesture edits one Matrix and then calls apply, which clamps the picture to the view,
 * updates the edge flags and hands the matrix to the view. fit runs on a new bitmap and on each
 * size change, and sets mFitScale, the lowest zoom and the base of the zoom cap.
 */
package com.lenovo.homecloudpad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture that fits the view and can be pinched up to four times that size and dragged. Its
 * matrix is used once the caller sets ScaleType.MATRIX. A double tap fits it again, a single tap
 * clicks. onLeftSide/onRightSide tell GalleryViewPager which edge of the picture is in view.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    public boolean onLeftSide = true;
    public boolean onRightSide = true;
    private final Matrix mMatrix = new Matrix();
    private final PointF mLast = new PointF();
    private float mFitScale = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mTapDetector;

    public TouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = scale();
                // E.g. fit 0.5, scale 1.8, factor 1.5: 2.7 is capped at 2.0, so the matrix scales
                // by 2.0/1.8 about the focus.
                float target = Math.max(mFitScale, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only once a second tap can no longer come, so a double tap does not
                // also click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fit();
                return true;
            }
        });
    }

    /** True while the picture is not zoomed in, so a drag belongs to the pager. */
    public boolean pagerCanScroll() {
        // The 1% slack lets a scale left a little above fit after pinching back still count as not
        // zoomed.
        return scale() <= mFitScale * 1.01f;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        int index = 0;
        // No drag while pinching; a move shifts by the gap from the last point, then apply clamps
        // it.
        if (action == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
            apply();
        } else if (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) {
            // When the first finger lifts, the next point comes from the remaining one, so mLast
            // follows it and the picture does not jump.
            index = 1;
        }
        mLast.set(event.getX(index), event.getY(index));
        return true;
    }

    private float scale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Whole picture centred in the view. */
    private void fit() {
        Drawable d = getDrawable();
        // Before layout or with no picture there is nothing to fit.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        // The smaller ratio fits both sides: 2000x1000 in 800x800 gives 0.4.
        mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(mFitScale, mFitScale);
        apply();
    }

    /** Keeps the picture centred where smaller than the view and over its edges where larger. */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        float dx = shift(r.left, r.right, getWidth());
        float dy = shift(r.top, r.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
        // One pixel of slack absorbs float error at the edges.
        onLeftSide = r.left + dx >= -1;
        onRightSide = r.right + dx <= getWidth() + 1;
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // Picture smaller than the view: centre it; a span of 400 starting at 50 in 800 moves
            // by 150 to start at 200.
            return (size - (end - start)) / 2 - start;
        }
        // Picture larger than the view: a gap at the start or end is closed, otherwise there is no
        // shift.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
