/*
 * Image view that performs a long click when a finger stays down for the system long-press timeout
 * without drifting more than 20 pixels on either axis from where it touched down. Moving further,
 * lifting or cancelling removes the pending callback.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class MouseTouchView extends ImageView{

	public MouseTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MouseTouchView(Context context) {
		super(context);
	}

	/**
	 * Pixels a finger may drift in x or y and still count as holding still.
	 */
	private static final int TOUCH_SLOP = 20;
	private int mLastMotionX;
	private int mLastMotionY;
	private boolean isMoved;
	private Runnable mLongPressRunnable = new Runnable() {

		@Override
		public void run() {
			performLongClick();
		}
	};
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			isMoved = false;
			// Schedules the long click; later events below cancel it.
			postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// Once movement passes the slop the gesture stays a move until the next down, even if
			// the finger returns.
			if (!isMoved) {
				final int deltaX = mLastMotionX - x;
				final int deltaY = mLastMotionY - y;
				if (Math.abs(deltaX) > TOUCH_SLOP || Math.abs(deltaY) > TOUCH_SLOP) {
					isMoved = true;
					removeCallbacks(mLongPressRunnable);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPressRunnable);
			break;
		}
		// Tracking only watches events; normal dispatch still takes place.
		return super.dispatchTouchEvent(event);
	}	
}
