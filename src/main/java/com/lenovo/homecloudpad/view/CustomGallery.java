/*
 * Gallery that stays still when the adapter holds no more items than mItemCntScreen, by ignoring
 * fling and scroll gestures, and that reports an NPE raised in touch handling as a handled event.
 * Before dispatch, each touch event's x is moved right by half of item_width.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class CustomGallery extends Gallery {

    public int mItemCntScreen = 1;
    private int item_width = 0;

    public CustomGallery(final Context context) {
        super(context);
    }

    public CustomGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        boolean bRet = true;
        // With the default mItemCntScreen of 1, one item cannot be flung; getAdapter() must be
        // non-null here.
        if (getAdapter().getCount() > mItemCntScreen) {
            setCallbackDuringFling(true);
            bRet = super.onFling(e1, e2, velocityX, velocityY);
        }
        return bRet;
    }

    SpinnerAdapter mAdapter;

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
            final float distanceX, final float distanceY) {
        boolean bRet = true;
        if (getAdapter().getCount() > mItemCntScreen) {
            setCallbackDuringFling(true);
            bRet = super.onScroll(e1, e2, distanceX, distanceY);
        }
        return bRet;
    }

    public void setItemCntScreen(final int cnt) {
        mItemCntScreen = cnt;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        float x1 = event.getX();
        float y1 = event.getY();
        // item_width / 2 is integer division, so an odd width is rounded down; with item_width at
        // 0 the shift is 0.
        x1 = x1 + item_width / 2;
        event.setLocation(x1, y1);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean value = false;
        try {
            value = super.onTouchEvent(event);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            value = true;
        }
        return value;
    }
}
