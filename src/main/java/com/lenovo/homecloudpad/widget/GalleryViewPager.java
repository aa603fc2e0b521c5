/*
 * A ViewPager that passes touch events to its paging logic only when the image held in
 * mCurrentView allows it. Both onTouchEvent and onInterceptTouchEvent apply the same test.
 * handleMotionEvent records the press point in last on ACTION_DOWN and gives the offset from that
 * point on later moves and on the lift. mCurrentView must be assigned from outside before touches
 * arrive.
 */
package com.lenovo.homecloudpad.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
    /**
     * Its pagerCanScroll(), onLeftSide and onRightSide decide whether the pager sees a gesture.
     */
    public TouchImageView mCurrentView;
    PointF last;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null for ACTION_DOWN and for any action other than move or up; otherwise {dx, dy}
     * from the first pointer's press point, e.g. a press at x=300 moved to x=250 gives dx=-50, a
     * leftward drag.
     */
    private float[] handleMotionEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                last = new PointF(ev.getX(0), ev.getY(0));
                return null;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                PointF curr = new PointF(ev.getX(0), ev.getY(0));
                float[] distance = {curr.x - last.x, curr.y - last.y};
                return distance;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consume = false;
        // On ACTION_UP the ViewPager receives the event here whatever the checks below decide, so
        // it can end a drag even when those checks hold the event back.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(ev);
        }

        float[] distance = handleMotionEvent(ev);
        try {
            // A leftward drag (dx<0) passes only when the image reports onRightSide, and a
            // rightward drag only with onLeftSide; with no offset, such as on ACTION_DOWN, either
            // side is enough. Otherwise the event is reported as not consumed.
            if (mCurrentView.pagerCanScroll()) {
                consume = super.onTouchEvent(ev);
            } else if (distance != null && mCurrentView.onRightSide && distance[0] < 0) {
                consume = super.onTouchEvent(ev);
            } else if (distance != null && mCurrentView.onLeftSide && distance[0] > 0) {
                consume = super.onTouchEvent(ev);
            } else if (distance == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                consume = super.onTouchEvent(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return consume;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean consume = false;
        // Same up-event forwarding and side rules as onTouchEvent, applied to interception.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(ev);
        }

        float[] distance = handleMotionEvent(ev);
        try {
            if (mCurrentView.pagerCanScroll()) {
                consume = super.onInterceptTouchEvent(ev);
            } else if (distance != null && mCurrentView.onRightSide && distance[0] < 0) {
                consume = super.onInterceptTouchEvent(ev);
            } else if (distance != null && mCurrentView.onLeftSide && distance[0] > 0) {
                consume = super.onInterceptTouchEvent(ev);
            } else if (distance == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                consume = super.onInterceptTouchEvent(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return consume;
    }

}
