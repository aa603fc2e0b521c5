/*
 * Shows the cover image of the current music as a page inside a ViewPager, with a button that
 * switches the pager to index 1. updateAlbumImage loads the cover through the shared image loader,
 * falling back to a default background with no image when the URL is null or loading fails, and
 * sets the shadow overlay when loading starts, fails or completes. onStop is overridden to do
 * nothing.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadConfig;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;

public class MusicImageView extends Page {
    private ViewPager mSuperViewPager;
    private ImageLoadConfig mImageLoadConfig ;
    private ImageLoad mImageLoad;
    private ImageView mMusicImage;
	private ImageView mMusicImageShadow;

    public MusicImageView(Context context, ViewPager superViewPager) {
        super(context);
        mImageLoadConfig = ImageLoadConfig.getInstance(getContext());
        mImageLoad = ImageLoad.getInstance();
        // The loader is initialised before initView so updateAlbumImage can use it right away.
        mImageLoad.init(mImageLoadConfig);
        mSuperViewPager = superViewPager;
        initView();
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.music_play_image_view,this);
        ImageView pageButton = (ImageView)findViewById(R.id.change_list);
        pageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSuperViewPager != null ) {
                    // Index 1 in the parent pager; the list page's button goes back to index 0.
                    mSuperViewPager.setCurrentItem(1);
                }
            }
        });
        mMusicImage = (ImageView) findViewById(R.id.music_image);
        mMusicImageShadow = (ImageView) findViewById(R.id.music_image_shadow);
        // The base setup runs after the layout is inflated and the image views are found.
        super.initView();
    }

    @Override
    public void onStop(){
    	
    }
    
    public void updateAlbumImage(String albumUrl) {
    	if(albumUrl!=null){
    		  mImageLoad.displayImage(albumUrl,
                      mMusicImage, new ImageLoadingListener() {
                          @Override
                          public void onLoadingStart() {
                        	  mMusicImage
                                      .setBackgroundResource(R.drawable.music_player_default_image);
                        	  // Clearing the image resource lets the default background show
                        	  // through while loading.
                        	  mMusicImage.setImageResource(0);
                        	  mMusicImageShadow.setImageResource(R.drawable.music_player_image_shadow);
                          }

                          @Override
                          public void onLoadingFailed(FailDisplayReason failReason) {
                        	  mMusicImage
                                      .setBackgroundResource(R.drawable.music_player_default_image);
                        	  mMusicImage.setImageResource(0);
                        	  mMusicImageShadow.setImageResource(R.drawable.music_player_image_shadow);
                          }

                          @Override
                          public void onLoadingCancelled() {
                          }

                          @Override
                          public void onLoadingComplete(Bitmap loadedImage) {
                        	  // Only the shadow is set here; the loaded bitmap is handled by
                        	  // displayImage itself.
                        	  mMusicImageShadow.setImageResource(R.drawable.music_player_image_shadow);
                          }
                      });

    	}else {
    		// A null URL shows the default background but leaves the shadow untouched.
    		mMusicImage.setBackgroundResource(R.drawable.music_player_default_image);
    		mMusicImage.setImageResource(0);
		}
      
    }
    
}
