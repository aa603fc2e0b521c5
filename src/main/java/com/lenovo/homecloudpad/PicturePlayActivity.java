/*
 * Shows the pictures passed in the launching intent as a full-screen swipeable pager, with a
 * slideshow mode, a popup menu (play to, download, share, details, delete) and handling of
 * renderer status broadcasts. initData copies the intent extras into mImages and currentItem, and
 * the pager, the slideshow runnable, the menu handler and the server callback all read and update
 * that shared index. The slideshow is a loop: the Handler posts autoDisplay, which loads into a
 * separate ImageView, and the load listener advances currentItem and reposts the runnable after
 * three seconds until stopAutoPlay removes it. Server operations start with a path lookup (api
 * 61), whose result is dispatched on mOprator to download, share, print or delete; delete and
 * print results come back as api 20 and 23. The share progress receiver is registered from
 * onCreate to onDestroy, the renderer receiver from onStart to onStop.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.MediaMenuData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.dialog.NotifyDialog;
import com.lenovo.homecloudpad.dialog.ShareCircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.cache.StorageOperation;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.uitls.ImageCache;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;
import com.lenovo.homecloudpad.twonky.AndroidRendener;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.view.MediaMenu;
import com.lenovo.homecloudpad.view.PictureLoading;
import com.lenovo.homecloudpad.widget.BasePagerAdapter;
import com.lenovo.homecloudpad.widget.GalleryViewPager;
import com.lenovo.homecloudpad.widget.PlayTouchImageView;
import com.lenovo.homecloudpad.widget.TouchImageView;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PicturePlayActivity extends ScreenManager {
	
	private static final String TAG = "PicturePlayActivity";
	ImageLoadConfig mImageLoadConfig;
	private ImageFetcher mImageFetcher;
	private ViewPager mViewPager;
	private ArrayList<MediaDataM> mImages;
	/**
	 * Index into mImages of the picture in focus, shared by the pager, the slideshow, the menu
	 * actions and playTo; during a slideshow it can run one ahead of the picture on screen (see
	 * mAutoAdvanced).
	 */
	private int currentItem = 0;
	private ImageButton mPlayButton;
	private ImageView mAutoDisplayView;
	private RelativeLayout mTitleArea;
	private boolean isAutoPlay = false;
	/**
	 * Retry counter for failed page loads; one counter serves all pages and is reset to 0 on any
	 * successful load or after the fourth failure in a row.
	 */
	private int reloadCount = 0;
	private autoDisplay mDisplayRunnbale;
	private Handler postTask;
	private ImageLoadingListener mImageListener;
	private PictureLoading mAutoLoading;
	private boolean mFromRenderer;
	private boolean mDeleted;
	/**
	 * True once the slideshow listener has moved currentItem past the picture now displayed, so
	 * stopAutoPlay knows to step back by one.
	 */
	private boolean mAutoAdvanced;
	
	private PopupWindow menuWindow = null;
	private View menuView = null;
	private Dialog mDialog = null;
	/**
	 * Index captured when delete is chosen, used by the api 20 handler to remove that entry from
	 * mImages.
	 */
	private int mPosition;
	/**
	 * Operation code read by the api 61 callback: 1 download, 2 share, 3 print, 5 delete.
	 */
	private int mOprator ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Content view must be set before init, which looks up the pager, title area and buttons
		// by id.
		this.setContentView(R.layout.display_image_pager);
		mDeleted = false;
		initTitleBar("", R.drawable.back_button_selector, R.drawable.top_menu_button_selector);
		mImageLoadConfig = ImageLoadConfig.getInstance(this);
		init();
		// Must run after init, because the play button listener posts mDisplayRunnbale on
		// postTask, both created here.
		initAutoDisplay();
    	
		IntentFilter filter = new IntentFilter();
		// Receives download progress for share tasks; ShareProgressReceiver updates the share
		// dialog and starts the share chooser on completion.
		filter.addAction("com.lenovo.homecloud.TaskDownLoadProgressReceiver");
		mShareProgressReceiver = new ShareProgressReceiver();
		registerReceiver(mShareProgressReceiver,filter);
    	
	}
	@Override
	protected void onResume() {
		super.onResume();
		StorageOperation.getCacheDirectory(this);
		// Undoes setExitTasksEarly(true) from onPause so loads that start again are not dropped.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
    protected void onStart() {
        AndroidRendener.registerBoradcastReceiver(mBroadcastReceiver, this);
        super.onStart();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// A running slideshow would keep reposting itself while hidden, so it is stopped before
		// the fetcher is told to exit early and flush its cache.
		if (isAutoPlay) {
			stopAutoPlay();
		}
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// initData reads getIntent, so the new intent must be stored first or the old play list
		// would be reloaded.
		setIntent(intent);
		initData();
		// The adapter returns POSITION_NONE, so this rebuilds every page from the new list before
		// jumping to the new position.
		mViewPager.getAdapter().notifyDataSetChanged();
		mViewPager.setCurrentItem(currentItem);
	}
	@Override
	protected void onStop() {
		super.onStop();
		AndroidRendener.unRegisterBoradcastReceiver(mBroadcastReceiver, this);
		mImageFetcher.clearCache();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			// The chosen renderer's bookmark comes back as the "bookmark" extra; a null result
			// intent means nothing was chosen and nothing is played.
			String rendenerMark = data.getStringExtra("bookmark");
			playTo(rendenerMark);
		}
	}
	
	private void playTo(String rendenerMark){
		// Uses the item's bookmark when it has one; otherwise it needs both metadata and URL, and
		// with neither nothing is sent.
		MediaDataM currentData = mImages.get(currentItem);
		if(currentData.getBookmark() != null){
			mPlayControl.playTo(rendenerMark, currentData.getBookmark(), this, 3);
		}else if (currentData.getMetadata() != null && currentData.getUrl() != null) {
			mPlayControl.playTo(rendenerMark, currentData.getMetadata(), currentData.getUrl(), currentData.getObjType(), this, 3);
		}
	}

	private void initData(){
		initData(null);
	}
	/**
	 * A null argument means the activity's current intent; mImages, currentItem and mFromRenderer
	 * are replaced wholesale from its extras.
	 */
	private void initData(Intent i){
		Intent intent;
		if(i == null){
			intent = getIntent();
		}else{
			intent = i;
		}
		mFromRenderer = intent.getBooleanExtra("media_from_is_renderer", false);
    	mImages = intent.getParcelableArrayListExtra("media_play_list");
    	currentItem = intent.getIntExtra("media_play_position", 0);
    	NLog.e("jdoe", "MimeType:"+mImages.get(currentItem).getMimeType());
	}
	
	private void init() {	
		initData();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int height = dm.heightPixels;
		int width  = dm.widthPixels;

		// half of the longer screen side
		height = (height>width)?height:width;
		// The decode size is half the longer screen side, e.g. 1280x800 gives 640, whatever the
		// orientation.
		height = height/2;

    	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
                "image");
    	// The in-memory image cache is given a quarter of the app's available memory, per the
    	// fetcher's cache params.
    	cacheParams.setMemCacheSizePercent(0.25f); 
    	mImageFetcher = new ImageFetcher(getApplicationContext(),height);
    	mImageFetcher.addImageCache( cacheParams);
    	mTitleArea = (RelativeLayout) findViewById(R.id.title_area);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new ImagePagerAdapter());
		mViewPager.setCurrentItem(currentItem);
		// Unsupported formats still get a page; the toast only warns, and the fetcher still tries
		// to load it.
		if(!CommonUtil.canPlayImage(mImages.get(currentItem).getMimeType())) {
			Toast.makeText(getApplication(), R.string.format_not_support, Toast.LENGTH_SHORT).show();
		}
		mPlayButton = (ImageButton) findViewById(R.id.search_button);
		mPlayButton.setImageResource(R.drawable.top_play_button_selector);
		mPlayButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (isAutoPlay) {
					stopAutoPlay();
				} else {
					// Entering slideshow hides the pager and chrome and shows mAutoDisplayView;
					// posting with no delay shows the current picture at once, and the renderer
					// side is told playback started.
					mViewPager.setVisibility(View.GONE);
					mRightButton.setVisibility(View.GONE);
					mTitleArea.setVisibility(View.GONE);
					mSlidingDrawer.setVisibility(View.GONE);
					isAutoPlay = true;
					// Cleared here because nothing has been advanced yet; the load listener sets
					// it after the first picture is shown.
					mAutoAdvanced = false;
					mAutoDisplayView.setVisibility(View.VISIBLE);
					postTask.post(mDisplayRunnbale);
					notifyToRenderer("action_media_to_renderer_playing");
				}
			}
		});
		mAutoDisplayView = (ImageView) findViewById(R.id.auto_display);
		// Tapping the slideshow image ends the slideshow and returns to the pager on the picture
		// that was showing.
		mAutoDisplayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isAutoPlay) {
					stopAutoPlay();
				}
			}
		});
		mAutoLoading = (PictureLoading) findViewById(R.id.img_loading_layout);
		mLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isAutoPlay) {
					stopAutoPlay();
				} else {
					// RESULT_OK tells the caller a picture was deleted during this session;
					// otherwise the result stays at its default.
					if(mDeleted){
						setResult(Activity.RESULT_OK);
					}
					finish();
				}
			}
		});
		mRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				currentItem = arg0;
				// arg0 is the newly selected page index, kept in currentItem so menu actions and
				// the slideshow start from it.
				if(!CommonUtil.canPlayImage(mImages.get(arg0).getMimeType())) {
					Toast.makeText(getApplication(), R.string.format_not_support, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	private void initAutoDisplay() {
		mDisplayRunnbale = new autoDisplay();
		postTask = new Handler();
		// One listener shared by every slideshow load; both the failure and success paths advance
		// the index with wrap-around and schedule the next picture 3000 ms later.
		mImageListener = new ImageLoadingListener() {
			
			@Override
			public void onLoadingStart() {
				mAutoLoading.setVisibility(View.VISIBLE);
				mAutoLoading.processLoadAnimation(PictureLoading.PICTURE_LOADING_START);

			}
			
			@Override
			public void onLoadingFailed(FailDisplayReason failReason) {
				mAutoLoading.setVisibility(View.GONE);
				mAutoLoading.processLoadAnimation(PictureLoading.PICTURE_LOADING_STOP);

				// A failed slideshow picture is replaced by a centred placeholder and the show
				// moves on instead of stopping.
				mAutoDisplayView.setScaleType(ScaleType.CENTER);
				mAutoDisplayView.setImageResource(R.drawable.no_photo);
				if (isAutoPlay) {
    				Animation anim = AnimationUtils.loadAnimation(
    						PicturePlayActivity.this, R.anim.fade_in);
    				mAutoDisplayView.setAnimation(anim);
    				anim.start();
    				// Wrap-around: with 5 images, index 4 goes to 0, any lower index goes up by
    				// one.
    				if (currentItem == mImages.size()-1) {
    					currentItem = 0;
    				} else {
    					currentItem++;
    				}
    				mAutoAdvanced = true;
    				postTask.postDelayed(mDisplayRunnbale, 3000);
    			}
			}
			
			@Override
			public void onLoadingCancelled() {
				
			}
			
			@Override
			public void onLoadingComplete(Bitmap bitmap) {
				mAutoLoading.setVisibility(View.GONE);
				mAutoLoading.processLoadAnimation(PictureLoading.PICTURE_LOADING_STOP);
				if (isAutoPlay) {
    				Animation anim = AnimationUtils.loadAnimation(
    						PicturePlayActivity.this, R.anim.fade_in);
    				mAutoDisplayView.setAnimation(anim);
    				anim.start();
    				// Same advance as the failure path, e.g. index 2 of 5 becomes 3, and the next
    				// load follows after three seconds.
    				if (currentItem == mImages.size()-1) {
    					currentItem = 0;
    				} else {
    					currentItem++;
    				}
    				mAutoAdvanced = true;
    				postTask.postDelayed(mDisplayRunnbale, 3000);
    			}
			}
		};
	}
	@Override
	protected void onDestroy() {
		// The renderer is told playback stopped, and the share receiver registered in onCreate is
		// unregistered here, before the image cache is closed.
		mImageLoadConfig = null;
		mDisplayRunnbale = null;
	    notifyToRenderer("action_media_to_renderer_stoped");
	    unregisterReceiver(mShareProgressReceiver);
	    mImageFetcher.closeCache();
		super.onDestroy();
	}
	
	private void stopAutoPlay() {
		// Removing the pending callback ends the reposting loop; a load already in flight may
		// still reach the listener, but with isAutoPlay false it no longer reposts.
		postTask.removeCallbacks(mDisplayRunnbale);
		isAutoPlay = false;
		mViewPager.setVisibility(View.VISIBLE);
		if (mAutoAdvanced) {
		// The listener advances currentItem as soon as a picture is shown, so one is subtracted to
		// land on it: with 5 images, showing index 2 leaves currentItem at 3, which goes back to
		// 2.
		currentItem = currentItem - 1;
		// the slideshow had wrapped around, so the last picture was shown
		if (currentItem < 0) {
			currentItem = mImages.size() - 1;
		}
		}
		mViewPager.setCurrentItem(currentItem );
		mRightButton.setVisibility(View.VISIBLE);
		mAutoDisplayView.setVisibility(View.GONE);
		mTitleArea.setVisibility(View.VISIBLE);
		mSlidingDrawer.setVisibility(View.VISIBLE);
		// Lets the renderer side know the show is paused rather than stopped.
		notifyToRenderer("action_media_to_renderer_paused_playback");
	}

	
	/**
	 * One slideshow step: loads mImages[currentItem] into mAutoDisplayView; the next step is
	 * scheduled by mImageListener, not here.
	 */
	private class autoDisplay implements Runnable {
		@Override
		public void run() {
			if(!CommonUtil.canPlayImage(mImages.get(currentItem).getMimeType())) {
				Toast.makeText(getApplication(), R.string.format_not_support, Toast.LENGTH_SHORT).show();
			}
			mImageFetcher.loadImage(mImages.get(currentItem).getUrl(), mAutoDisplayView, mImageListener);
					
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves the slideshow; only outside it does it close the screen, reporting
		// RESULT_OK if something was deleted.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAutoPlay) {
				stopAutoPlay();
			} else {
				if(mDeleted){
					setResult(Activity.RESULT_OK);
				}
				finish();
			}	
		}
		return false;
	}
	/**
	 * Pages are built from the activity's mImages at the time of each call, so getCount and
	 * instantiateItem follow removals made by the delete handler.
	 */
	private class ImagePagerAdapter extends BasePagerAdapter{

		public ImagePagerAdapter() {
			super(PicturePlayActivity.this.getApplicationContext(), PicturePlayActivity.this.mImages);
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Hands the primary page's touch image view to the GalleryViewPager as its
			// mCurrentView field.
			super.setPrimaryItem(container, position, object);
			((GalleryViewPager)container).mCurrentView = ((PlayTouchImageView)object).getImageView();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			// Reads the live list size, so after a deletion and notifyDataSetChanged the pager
			// shrinks by one.
			return PicturePlayActivity.this.mImages.size();
		}


		@Override
		public Object instantiateItem( View view,  final int position) {

	        // Each page is a PlayTouchImageView wrapping a zoomable image view and a loading
	        // indicator, filling the pager.
	        PlayTouchImageView  iv = new PlayTouchImageView(mContext);
	        final TouchImageView imageView =  iv.getImageView();
	        final PictureLoading progress = iv.getPictureLoading();
	        iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        imageView.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Tapping the picture toggles the title bar and sliding drawer together.
					if (mTitleArea.getVisibility() == View.VISIBLE) {
						mTitleArea.setVisibility(View.GONE );
						mSlidingDrawer.setVisibility(View.GONE );
					} else {
						mTitleArea.setVisibility(View.VISIBLE );
						mSlidingDrawer.setVisibility(View.VISIBLE );
					}}
							
			});
			// Loads the page's URL asynchronously; the listener drives the page's loading
			// indicator and the shared retry counter.
			mImageFetcher.loadImage(PicturePlayActivity.this.mImages.get(position).getUrl(),imageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStart() {
					progress.setVisibility(View.VISIBLE);
					progress.processLoadAnimation(PictureLoading.PICTURE_LOADING_START);
				}
				@Override
				public void onLoadingFailed(FailDisplayReason failReason) {
					switch(failReason) {
						default:
							progress.setVisibility(View.GONE);
							progress.processLoadAnimation(PictureLoading.PICTURE_LOADING_STOP);
							/*
							 * reload image several times
							 */
							if (reloadCount<3) {
								reloadCount = reloadCount + 1;
								mViewPager.getAdapter().notifyDataSetChanged();
							} else {
								reloadCount = 0;
								imageView.setScaleType(ScaleType.CENTER);
								imageView.setImageResource(R.drawable.no_photo);
								imageView.setVisibility(View.VISIBLE);
								mPlayButton.setVisibility(View.VISIBLE);
							}
							break;
					}
				}

				@Override
				public void onLoadingCancelled() {
				}

				@Override
				public void onLoadingComplete(Bitmap bitmap ) {
					// Success resets the shared retry counter and switches to MATRIX scaling so
					// the touch view can pan and zoom.
					reloadCount = 0;
					progress.setVisibility(View.GONE);
					progress.processLoadAnimation(PictureLoading.PICTURE_LOADING_STOP);
					mPlayButton.setVisibility(View.VISIBLE);
					imageView.setScaleType(ScaleType.MATRIX);
					imageView.setVisibility(View.VISIBLE);
				}
			});
			((ViewPager) view).addView(iv, 0);
	        return iv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the view itself, so identity of the
			// view is the test.
			return view.equals(object);
		}
		@Override
		public int getItemPosition(Object object) {
			// Treats every page as changed, so notifyDataSetChanged destroys and recreates all
			// pages; the reload and delete paths rely on this.
			return POSITION_NONE;
		}
	}

    
    OnItemClickListener mMenuListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the row position, matching the order items are added in initMenu: 0 play to,
			// 1 download, 2 share, 3 details, 4 delete.
			switch (arg2) {
			case 0:
				if (mImages.get(currentItem).getInternet()==1) {
					Toast.makeText(getApplicationContext(), 
							R.string.internet_media_play_to_no_support, Toast.LENGTH_SHORT).show();
				}
				ArrayList<String> datas = new ArrayList<String>();
				// Play to sends the whole list as bookmarks; the renderer choice comes back
				// through onActivityResult.
				for(MediaDataM item : mImages){
					datas.add(item.getBookmark());
				}
				mPlayControl.playTo(null, datas, PicturePlayActivity.this, 3);
				break;
			case 1:
				// Download, share and delete are allowed only when the current server UUID equals
				// the HCC UUID; a null current UUID counts as not matching.
				if(HomeCloudData.getCurServerUuid() != null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid()))
				{
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						mOprator = 1;
						MediaDataM data = mImages.get(currentItem);
						// Looks up the file's physical path and size; the result lands in
						// mAsyCallBackListener as api 61, where mOprator 1 queues the download.
						HC_Action.getInstance().mediaPhysicalPathGet(data.getObjectId(), String.valueOf(data.getSize()), mAsyCallBackListener);
					}else{
						Toast.makeText(getApplicationContext(), R.string.task_no_sdcard, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.media_download_no_support, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if(HomeCloudData.getCurServerUuid() != null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid()))
				{
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						mOprator = 2;
						MediaDataM data = mImages.get(currentItem);
						// Size in MiB, e.g. 12,582,912 bytes gives 12.0: above 50 sharing is
						// refused, a cached copy is shared directly, above 10 or off Wi-Fi the
						// user confirms first, otherwise the path lookup starts at once.
						double size = (double)data.getSize()/(1024*1024);
						if(size > 50){
							showCanNotShareDialog();
						}else{
                            // A copy already in the share cache folder, named title plus
                            // extension, is shared without fetching again.
                            File f = new File(Constant.SHARE_CACHE_FOLDER+File.separator+
                                    data.getTitle()+"."+data.getExtension());
							if(f.exists()){
								share("",Constant.SHARE_CACHE_FOLDER+File.separator+
										data.getTitle()+"."+data.getExtension());
							}else {
								if(size > 10){
									showInternetShareDialog(currentItem);
								}else{
									if(((BeaconApplication)getApplicationContext().getApplicationContext()).getNetType() ==
											ConnectivityManager.TYPE_WIFI){
										HC_Action.getInstance().mediaPhysicalPathGet(data.getObjectId(), String.valueOf(data.getSize()), mAsyCallBackListener);
									}else{
										showInternetShareDialog(currentItem);
									}
								}
							}
						}
					}else{
						Toast.makeText(getApplicationContext(), R.string.task_no_sdcard, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.media_share_no_support, Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				showDetails();
                break;
			case 4:
                if(HomeCloudData.getCurServerUuid() != null && HomeCloudData.getCurServerUuid().equals(HomeCloudData.getHccUuid()))
				{
					// The position is saved because the delete result arrives later through api 20
					// and must remove this entry.
					mPosition = currentItem;
					showDelDialog(mPosition);
				}else{
					Toast.makeText(getApplicationContext(), R.string.media_delete_no_support, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			// The popup closes after every choice, including unknown positions.
			menuWindow.dismiss();
		}
	};
	private HC_Action.AsyCallBackWithPathListener mAsyCallBackListener = new HC_Action.AsyCallBackWithPathListener() {

		@Override
		public void onPreExecute(int api) {
			// Avoids stacking a second progress dialog when a chained call, such as delete after
			// the path lookup, starts while one is showing; mDialog is also the field used by the
			// details dialog.
			if (mDialog == null || !mDialog.isShowing()){
				mDialog = CircleProgressDialog.show(PicturePlayActivity.this, getText(R.string.proccess_wait));
			}
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody,
				String path) {
			switch (api) {
			case 61:
				// For api 61 the body is the file's URI and path carries its size as a decimal
				// string, parsed with Long.parseLong.
				if(responseCode == 0 && !TextUtils.isEmpty(responseBody) && path != null){
					if(mOprator == 1){
						TaskFileData taskData = new TaskFileData();
						// The task file name is the text after the last slash, e.g. "/a/b/c.jpg"
						// gives "c.jpg".
						taskData.setFileName(responseBody.substring(responseBody.lastIndexOf("/")+1));
						taskData.setFileSize(Long.parseLong(path));
						taskData.setFlag(1);
						taskData.setPause("1");
						taskData.setTransmissionSize(0);
						taskData.setUri(responseBody);
						HomeCloudData.taskService.addDownLoad(taskData);
						Toast.makeText(getApplicationContext(), R.string.task_add_download, Toast.LENGTH_SHORT).show();
						if (mDialog != null && mDialog.isShowing()){
		        	    	mDialog.dismiss();
		        	    }
					} else if(mOprator == 2){
						TaskFileData taskData = new TaskFileData();
						taskData.setFileName(responseBody.substring(responseBody.lastIndexOf("/")+1));
						taskData.setFileSize(Long.parseLong(path));
						// Flag 6 marks the task as a share download; ShareProgressReceiver matches
						// progress broadcasts with flag 6 to update this dialog.
						taskData.setFlag(6);
						taskData.setPause("1");
						taskData.setTransmissionSize(0);
						taskData.setUri(responseBody);
						HomeCloudData.taskService.addDownLoad(taskData);
						if (mDialog != null && mDialog.isShowing()){
		        	    	mDialog.dismiss();
		        	    }
                        final String uriCancel = responseBody;
						mShareDialog = ShareCircleProgressDialog.show(PicturePlayActivity.this, 
								getString(R.string.share_progress_info, "0%"), true, new OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface arg0) {
										HomeCloudData.taskService.delDownLoad(uriCancel, 6, false);
									}
								});
					}else if (mOprator == 3) {
						HC_Action.getInstance().filePrint(responseBody, this);
					}else if (mOprator == 5 ){
    					// Delete is a second call: the public form of the resolved path is passed
    					// to fileDelete, whose result arrives as api 20.
    					HC_Action.getInstance().fileDelete(FileTools.getPublicPath(responseBody), mAsyCallBackListener);
    				}
				} else if (responseCode == -1){
					Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
					if (mDialog != null && mDialog.isShowing()){
	        	    	mDialog.dismiss();
	        	    }
				} else if (TextUtils.isEmpty(responseBody) || TextUtils.isEmpty(path)) {
					Toast.makeText(getApplicationContext(), R.string.directory_not_exist, Toast.LENGTH_SHORT).show();
					if (mDialog != null && mDialog.isShowing()){
	        	    	mDialog.dismiss();
	        	    }
				}
				break;
			case 23:
				if (mDialog != null && mDialog.isShowing()){
        	    	mDialog.dismiss();
        	    }
				String result = responseBody;
		    	// Print result codes from the server are mapped to messages; any unlisted code is
		    	// reported as a network problem.
		    	if ("0000".equals(result)) {
		            Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.send_suc), Toast.LENGTH_SHORT).show();
		        } else if ("9996".equals(result)) {
			    	Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.format_not_support), Toast.LENGTH_SHORT).show();
			    } else if ("9997".equals(result)) {
			    	Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
			    } else if ("9998".equals(result)) {
			    	Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.run_out_of_paper), Toast.LENGTH_SHORT).show();
			    } else if ("9999".equals(result)) {
			    	Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
			    } else {
			    	Toast.makeText(PicturePlayActivity.this, getResources().getString(R.string.print_net_bad), Toast.LENGTH_SHORT).show();
			    }
				break;
			case 20:
				// "0000" means deleted; removing the last remaining picture closes the screen with
				// RESULT_OK instead of leaving an empty pager.
				if ("0000".equals(responseBody)) {
					mDeleted = true;
					if(mImages.size() <= 1){
						if (mDialog != null && mDialog.isShowing()){
		    		    	mDialog.dismiss();
		    		    }
						setResult(Activity.RESULT_OK);
						finish();
					} else {
					// Removes the saved position and rebuilds all pages, since getItemPosition
					// returns POSITION_NONE.
					mImages.remove(mPosition);
					mViewPager.getAdapter().notifyDataSetChanged();
					
					Toast.makeText(getApplicationContext(), R.string.file_list_deletesuc, Toast.LENGTH_SHORT).show();
					}
				} else if ("9999".equals(responseBody)) {
					Toast.makeText(
							getApplicationContext(),
							R.string.odm_error_access_deny,
							Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(responseBody)) {
					Toast.makeText(
							getApplicationContext(),
							R.string.file_list_nofile,
							Toast.LENGTH_SHORT).show();
				} else if ("9997".equals(responseBody)) {
					Toast.makeText(
							getApplicationContext(),
							R.string.file_list_not_file,
							Toast.LENGTH_SHORT).show();
				}
				// The progress dialog is dismissed after every delete outcome, including unlisted
				// codes.
				if (mDialog != null && mDialog.isShowing()){
        	    	mDialog.dismiss();
        	    }
				break;
			default:
				break;
			}
		}

		@Override
		public void onComplete(int api, int responseCode, String responseBody) {
		}

		@Override
		public void onCancelled(int arg0) {
		}
		
	};
    

	private void showMenu(View v){
		// The menu button toggles: a second press while the popup is open closes it.
		if(menuWindow != null && menuWindow.isShowing()){
			menuWindow.dismiss();
		}else{
			initMenu();
			menuWindow.showAsDropDown(v);
		}
	}
	private void initMenu(){
		// The popup and its items are built once on first use and reused afterwards.
		if(menuWindow == null){
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();
			
			MediaMenuData menuDataPlayTo = new MediaMenuData();
			menuDataPlayTo.setImageID(R.drawable.menu_list_play_to);
			menuDataPlayTo.setTextID(R.string.menu_list_play_to);
			menuList.add(menuDataPlayTo);
			
			MediaMenuData menuDataDownload = new MediaMenuData();
			menuDataDownload.setImageID(R.drawable.menu_list_download);
			menuDataDownload.setTextID(R.string.menu_list_download);
			menuList.add(menuDataDownload);
			
			MediaMenuData menuDataShare = new MediaMenuData();
			menuDataShare.setImageID(R.drawable.menu_list_share);
			menuDataShare.setTextID(R.string.menu_list_share);
			menuList.add(menuDataShare);
			
			MediaMenuData menuDataDetails = new MediaMenuData();
			menuDataDetails.setImageID(R.drawable.menu_list_details);
			menuDataDetails.setTextID(R.string.menu_list_details);
			menuList.add(menuDataDetails);
			
			MediaMenuData menuDataDelete = new MediaMenuData();
			menuDataDelete.setImageID(R.drawable.menu_list_delete);
			menuDataDelete.setTextID(R.string.menu_list_delete);
			menuList.add(menuDataDelete);
	    	
			menuView = new MediaMenu(this, menuList, mMenuListener);
	    	// Focusable plus outside-touchable with a background lets a touch outside close the
	    	// popup.
	    	menuWindow = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


			menuWindow.setFocusable(true);   
			menuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu_popup_bg));
			menuWindow.setOutsideTouchable(true);
		}
	}
	public void showInternetShareDialog(final int pos){
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,  R.string.init_alert, R.string.share_in_internet_info);
		dialog.showDialog(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Sets the share code itself, since this dialog is also reached when the menu path
				// was not the one that set it.
				mOprator = 2;
				MediaDataM data = mImages.get(pos); 
				HC_Action.getInstance().mediaPhysicalPathGet(data.getObjectId(), String.valueOf(data.getSize()), mAsyCallBackListener);
			}
		});
	}
	public void share(String shareContent,String filePath){
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Without a file path the share is plain text only; with an existing regular file it is
		// sent as an image stream.
		if (filePath == null || filePath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(filePath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/*");
				Uri uri = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.menu_list_share));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		// NEW_TASK flag is set on the intent before it is wrapped in the chooser.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getString(R.string.menu_list_share)));
	}
	public void showCanNotShareDialog(){
		final NotifyDialog dialog = new NotifyDialog(this,  R.string.init_alert, R.string.can_not_share, R.string.i_see);
		dialog.showDialog(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	public void showDelDialog(final int pos){
		// Deletion waits for confirmation; the confirm button starts the path lookup with mOprator
		// 5, which chains to fileDelete.
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(this,  R.string.menu_list_delete, R.string.delete_picture);
		dialog.showDialog(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				mOprator = 5;
				MediaDataM data = mImages.get(pos); 
				HC_Action.getInstance().mediaPhysicalPathGet(data.getObjectId(), String.valueOf(data.getSize()), mAsyCallBackListener);
			}
		});
	}
	private void showDetails(){
    	MediaDataM data = mImages.get(currentItem);
    	// The details dialog is held in mDialog, the same field the server callbacks check and
    	// dismiss.
    	mDialog = new Dialog(this,R.style.common_dialog_style);
    	LayoutInflater mInflater = LayoutInflater.from(this);
    	View dialogView = mInflater.inflate(R.layout.picture_details_dialog, null);
    	mDialog.setContentView(dialogView);
    	TextView mDialogTitle = ((TextView) dialogView.findViewById(R.id.picture_details_title));
    	mDialogTitle.setText(R.string.menu_list_details);
    	TextView picInfoTitle =((TextView) dialogView.findViewById(R.id.pic_info_title));
    	picInfoTitle.setText(getString(R.string.pic_info_title, data.getTitle()));
    	TextView picInfoTime = (TextView) dialogView.findViewById(R.id.pic_info_time);
    	picInfoTime.setText(getString(R.string.pic_info_time, data.getDate()));
    	TextView picInfoSize = (TextView) dialogView.findViewById(R.id.pic_info_size);
    	// The byte size is formatted through CommonUtil.getSize before being placed in the string
    	// resource.
    	picInfoSize.setText(getString(R.string.pic_info_size, CommonUtil.getSize(data.getSize())));
    	TextView picInfoHeight = (TextView) dialogView.findViewById(R.id.pic_info_height);
    	picInfoHeight.setText(getString(R.string.pic_info_height, data.getHeight()));
    	TextView picInfoWidth = (TextView) dialogView.findViewById(R.id.pic_info_width);
    	picInfoWidth.setText(getString(R.string.pic_info_width, data.getWidth()));
    	
    	Button shutDown = (Button) dialogView.findViewById(R.id.dialog_button2);
		shutDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null && mDialog.isShowing()){
        	    	mDialog.dismiss();
        	    }
			}
		});
    	mDialog.show();
    }
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            Log.d(TAG, "mBroadcastReceiver action ="+action);
            // Playing and paused states need no change here; stopped or no-media states close the
            // screen.
            if (action.equals(RendererStatus.PAUSED_PLAYBACK.toString())
            		|| action.equals(RendererStatus.PLAYING.toString())) {
            } else if (action.equals(RendererStatus.STOPPED.toString())) {
            	finish();
            } else if (action.equals(RendererStatus.NO_MEDIA_PRESENT.toString())) {
            	finish();
    		} else if (action.equals("action_renderer_player_reset")) {
            } else if (action.equals("action_renderer_url_change")) {
           	// A URL change from the renderer side re-reads the current intent and loads the
           	// current item into the slideshow view.
           	initData();
            mImageFetcher.loadImage(mImages.get(currentItem).getUrl(), mAutoDisplayView, mImageListener);
            }
		}
	};
	
	private ShareProgressReceiver mShareProgressReceiver;
	private ShareCircleProgressDialog mShareDialog;

	class ShareProgressReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.homecloud.TaskDownLoadProgressReceiver".equals(action)) {
				// Flag 6 carries share download progress; flag 10 signals completion with the file
				// path.
				switch (intent.getIntExtra("flag", -1)) {
					//分享
					case 6:
						String downLoadProgress = intent.getStringExtra("task_file_progress_flag");
						if(mShareDialog != null){
	    					// Keeps the text before the last dot and appends "%", e.g. progress
	    					// "42.5" shows as "42%".
	    					mShareDialog.setMessage(getResources().getString(R.string.share_progress_info, 
	    			        		                   downLoadProgress.substring(0, downLoadProgress.lastIndexOf(".")) + "%"));
	    				}
						break;
					case 10:
						if (mShareDialog != null && mShareDialog.isShowing()
								&& !isFinishing()) {
							// The isFinishing check avoids dismissing a dialog while the activity
							// is going away.
							mShareDialog.dismiss();
						}
						String sharePath = intent.getStringExtra("filePath");
						// Sharing starts only when the pending operation is still share and the
						// file resolves inside the share cache folder.
						if(mOprator == 2 && isInShareCacheFolder(sharePath)){
							share(" ", sharePath);
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	private static boolean isInShareCacheFolder(String path) {
		if (TextUtils.isEmpty(path)) {
			return true;
		}
		try {
			// Canonical paths resolve ".." and links before comparing, so "cache/share/../x" does
			// not pass as inside the folder.
			String base = new File(Constant.SHARE_CACHE_FOLDER).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling like "/cache/share2/a.jpg" from matching a
			// base of "/cache/share".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside the folder.
			return false;
		}
	}

	private void notifyToRenderer(String message, long... para) {
        // The message is used as the broadcast action, and the media type extra marks it as an
        // image session.
        Intent interIntent  = new Intent(message);
        interIntent.putExtra("action_intent_renderer_media_type", MediaType.IMAGE.toString());
        sendBroadcast(interIntent);
	}
}
