/*
 * Runs a three-step setup wizard over AccountSettingPage, SettingWifiPage and LenovoIdPage, hosted
 * in a ViewPager that only code can move. A step advances when its page reports completion through
 * onPageProccesFinish or when the skip/next button is tapped. Both paths go through selectPage,
 * which stops the old page, resumes the new one and refreshes the title and indicator dots.
 * mCurrentTab holds the active step and also routes onResume and onActivityResult to that page.
 * The last step ends with a login through AccountLogin.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.view.AccountSettingPage;
import com.lenovo.homecloudpad.view.LenovoIdPage;
import com.lenovo.homecloudpad.view.Page;
import com.lenovo.homecloudpad.view.PageProccesFinish;
import com.lenovo.homecloudpad.view.SettingWifiPage;

import java.util.ArrayList;
import java.util.List;

public class InitializeTabActivity extends ScreenManager implements
		PageProccesFinish {

	public static final String TAB_INDEX = "tabIndex";

	private ViewPager mPager;

	private int mCurrentTab = 0;

	private TextView mTitle;
	private ImageButton mBackButton;
	private TextView mSkipButton;
	private List<ImageView> mPagePointList;
	private List<Page> mPageList;
	private String mEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialize);

		// The starting step comes from the TAB_INDEX extra and defaults to 0. It must be 0 to 2,
		// since it indexes both the page list and the title array.
		mCurrentTab = this.getIntent().getIntExtra(TAB_INDEX, 0);
		HomeCloudData.setUserName("admin");
		HomeCloudData.setAccessId("11111111111111111111111111111111");

		initView();
	}

	@Override
	protected void onResume() {
		// mPageList is built in onCreate, so the active page already exists when this runs.
		mPageList.get(mCurrentTab).onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mPageList.get(mCurrentTab).onPause();
		super.onDestroy();
	}

	private void initView() {
		mBackButton = (ImageButton) findViewById(R.id.back_button);
		mSkipButton = (TextView) findViewById(R.id.skip_button);
		mTitle = (TextView) findViewById(R.id.title);
		mBackButton.setOnClickListener(this);
		mSkipButton.setOnClickListener(this);

		mPagePointList = new ArrayList<ImageView>();
		mPagePointList.add((ImageView) findViewById(R.id.page1));
		mPagePointList.add((ImageView) findViewById(R.id.page2));
		mPagePointList.add((ImageView) findViewById(R.id.page3));

		// The title array is indexed by step, so it needs an entry for each of the three steps.
		mTitle.setText(getResources().getTextArray(
				R.array.initialize_page_title)[mCurrentTab]);
		initViewPager();
	}

	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.view_pager);
		mPageList = new ArrayList<Page>();
		mPageList.add(new AccountSettingPage(this, this));
		mPageList.add(new SettingWifiPage(this, 1, this));
		mPageList.add(new LenovoIdPage(this, this));
		mPager.setAdapter(new HomePagerAdapter(mPageList));
		mPager.setCurrentItem(mCurrentTab);
		setPagePoint(mCurrentTab);
		// Pages are switched only programmatically, so swiping is blocked
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Dots before the step show as finished, the step itself as selected, and later ones as
	 * default; for example, index 1 gives finished, selected, default.
	 */
	private void setPagePoint(int index) {
		int len = mPagePointList.size();
		for (int i = 0; i < len; i++) {
			if (i == index) {
				mPagePointList.get(i).setImageResource(
						R.drawable.initialize_page_point_selected);
			} else if (i < index) {
				mPagePointList.get(i).setImageResource(
						R.drawable.initialize_page_point_finished);
			} else {
				mPagePointList.get(i).setImageResource(
						R.drawable.initialize_page_point_default);
			}
		}
		// Step 0 hides the button but keeps its layout space; step 1 labels it next and step 2
		// finish.
		switch (mCurrentTab) {
		case 0:
			mSkipButton.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mSkipButton.setVisibility(View.VISIBLE);
			mSkipButton.setText(R.string.setting_wifi_next_button);
			break;
		case 2:
			mSkipButton.setVisibility(View.VISIBLE);
			mSkipButton.setText(R.string.finish);
			break;
		}
	}

	@Override
	public void onPageProccesFinish(final String result) {
		switch (mCurrentTab) {
		case 0:
			// The first page's result is kept as the email for the Lenovo ID page.
			mEmail = result;
			selectPage(1);
			break;
		case 1:
			HC_Action.getInstance().initStepFinishedSet("wifi", null);
			// selectPage runs before the cast, so mCurrentTab is already 2 and the cast targets
			// LenovoIdPage rather than the Wi-Fi page.
			selectPage(1);
			((LenovoIdPage) mPageList.get(mCurrentTab)).setEmail(mEmail);
			break;
		case 2:
			// The last step logs in as "admin" with the stored password.
			AccountLogin accountLogin = new AccountLogin(
					InitializeTabActivity.this, "admin",
					HomeCloudData.getPassword(), true);
			accountLogin.login();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Back moves one page at a time and leaves the wizard only from step 0, using the
			// reverse slide animation.
			if (mCurrentTab > 0) {
				selectPage(-1);
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		case R.id.skip_button:
			switch (mCurrentTab) {
			case 0:
				// The button is invisible on step 0, so nothing is done here.
				break;
			case 1:
				// Skipping Wi-Fi reports that step finished, exactly as completing the page does.
				HC_Action.getInstance().initStepFinishedSet("wifi", null);
				selectPage(1);
				((LenovoIdPage) mPageList.get(mCurrentTab)).setEmail(mEmail);
				break;
			case 2:
				// Skipping the ID step needs confirmation. On confirm, the step is marked finished
				// and login proceeds as if the page had completed.
				final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,
						R.string.init_alert, R.string.lenovo_id_skip_confirm,
						R.string.confirm, R.string.cancel);
				dialog.showDialog(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						HC_Action.getInstance().initStepFinishedSet(
								"lenovo_id", null);
						AccountLogin accountLogin = new AccountLogin(
								InitializeTabActivity.this,
								"admin",
								HomeCloudData.getPassword(), true);
						accountLogin.login();
					}
				});
				break;
			}
			break;
		}
	}

	/**
	 * The old page must be stopped before mCurrentTab changes. There is no bounds check, so
	 * callers only step back from above 0 and forward from 0 or 1. Example: from 1 with offset 1,
	 * page 1 stops, page 2 resumes, and the title and dots move to index 2.
	 */
	private void selectPage(int offset) {
		mPageList.get(mCurrentTab).onStop();
		mCurrentTab += offset;
		mTitle.setText(getResources().getTextArray(
				R.array.initialize_page_title)[mCurrentTab]);
		mPageList.get(mCurrentTab).onResume();
		mPager.setCurrentItem(mCurrentTab);
		setPagePoint(mCurrentTab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results reach only the page shown now, so a page waiting for a result must still be the
		// current step.
		mPageList.get(mCurrentTab).onActivityResult(requestCode, resultCode,
				data);
	}

	/**
	 * Page objects are added to the pager as views themselves and serve as their own keys,
	 * compared by identity.
	 */
	public class HomePagerAdapter extends PagerAdapter {

		public List<Page> mListViews;

		public HomePagerAdapter(List<Page> mListViews) {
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
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
