/*
 * Shows a four-page swipeable introduction and closes with RESULT_OK when the user taps a page's
 * skip text, presses back, or swipes further left on the last page. The touch listener and the
 * page-change listener share two fields. onPageSelected keeps mCurrentTab in step with the pager,
 * and the touch listener records whether the current gesture is moving right to left. Either path
 * can end the activity once it sees a leftward drag on index 3.
 */
package com.lenovo.homecloudpad;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DescriptionTabActivity extends ScreenManager {

	private ViewPager mPager;

	/**
	 * Index of the visible page, 0 to 3. onPageSelected writes it and both swipe checks read it.
	 */
	private int mCurrentTab = 0;

	private List<View> mViewList;
	private List<ImageView> mPagePointList;
	private View mView1;
	private View mView2;
	private View mView3;
	private View mView4;
	private TextView mSkipButtonOne;
	private TextView mSkipButtonTwo;
	private TextView mSkipButtonThree;
	private TextView mSkipButtonFour;

	/**
	 * X of the last ACTION_DOWN; every later move in the gesture is measured against it.
	 */
	private float mLastX = 0;
	/**
	 * True while the current move is more than 40 px left of mLastX. It is reset on every
	 * ACTION_DOWN and on any move that falls back inside that range.
	 */
	private boolean mRightToLeft = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_description);
		initView();
	}

	private void initView() {
		initViewPager();
	}

	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.view_pager_description);

		LayoutInflater inflater = getLayoutInflater();

		// Each page is inflated once with no parent and kept in mViewList, so the adapter attaches
		// and detaches the same instances instead of building new ones.
		mView1 = inflater.inflate(R.layout.description_page_one, null);
		mView2 = inflater.inflate(R.layout.description_page_two, null);
		mView3 = inflater.inflate(R.layout.description_page_three, null);
		mView4 = inflater.inflate(R.layout.description_page_four, null);

		mViewList = new ArrayList<View>();
		mViewList.add(mView1);
		mViewList.add(mView2);
		mViewList.add(mView3);
		mViewList.add(mView4);

		mPager.setAdapter(new PageAdpter(mViewList));
		mPager.setOnPageChangeListener(new DescriptionPageChangeListener());

		// Track whether the current gesture is a right-to-left swipe
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLastX = event.getX();
					mRightToLeft = false;
				} else {
					// Example: after a down at x=300, a move to x=255 is 45 px left and sets the
					// flag, while a move to x=270 is only 30 px left and clears it.
					if (event.getX() < mLastX && (mLastX - event.getX() > 40)) {
						// Close once, when the swipe on the last page first passes 40 px
						if (!mRightToLeft && mCurrentTab == 3) {
							setResult(RESULT_OK);
							finish();
						}
						mRightToLeft = true;
					} else {
						mRightToLeft = false;
					}
				}

				// Returning false leaves the event unconsumed, so the ViewPager still performs the
				// drag itself.
				return false;
			}
		});

		// Each page's skip text has its own id, and all four are routed to onClick below.
		mSkipButtonOne = (TextView) mView1.findViewById(R.id.skip_button);
		mSkipButtonOne.setOnClickListener(this);
		mSkipButtonTwo = (TextView) mView2.findViewById(R.id.skip_button_two);
		mSkipButtonTwo.setOnClickListener(this);
		mSkipButtonThree = (TextView) mView3.findViewById(R.id.skip_button_three);
		mSkipButtonThree.setOnClickListener(this);
		mSkipButtonFour = (TextView) mView4.findViewById(R.id.skip_button_four);
		mSkipButtonFour.setOnClickListener(this);

	}

	private void selectPage(int offset) {
		mCurrentTab += offset;

		mPager.setCurrentItem(mCurrentTab);
		setPagePoint(mCurrentTab);
	}

	private void setPagePoint(int index) {
		int len = mPagePointList.size();
		for (int i = 0; i < len; i++) {
			if (i == index) {
				mPagePointList.get(i).setSelected(true);
			} else {
				mPagePointList.get(i).setSelected(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		// Called right after finish so the exit uses the left_in/right_out animations.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skip_button:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.skip_button_four:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.skip_button_three:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.skip_button_two:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Closes on a drag that starts while the last page is shown, once the touch listener has
	 * already flagged right-to-left movement; the idle and settling states are ignored.
	 */
	public class DescriptionPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {

			case ViewPager.SCROLL_STATE_IDLE:
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:

				// Swiping left past the last page closes the description
				if (mCurrentTab == 3) {
					if (mRightToLeft) {
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps mCurrentTab accurate after a swipe, so the index 3 checks refer to the page
			// actually on screen.
			mCurrentTab = position;
		}

	}

	public class PageAdpter extends PagerAdapter {

		public List<View> mListViews;

		public PageAdpter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
