/*
 * Builds a picker screen for uploading local pictures, videos or audio, with the media kind taken
 * from the starting intent's flags. A background thread reads the matching MediaStore table into a
 * list and makes an unchecked copy of it, then posts to myHandler. The handler runs on the main
 * thread and asks HC_Action for the files already in the matching upload directory, and onComplete
 * receives the reply; when the reply is "9998" it creates that directory and asks again. Only
 * after the list is parsed into hasUpLoadNames does initView build the two ViewPager pages, which
 * share that list, so media loading must finish first, then the request, then the view. A progress
 * dialog covers the wait, and onDestroy unregisters the receiver and recycles thumbnails.
 */
package com.lenovo.homecloudpad;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.UpLoadAudioData;
import com.lenovo.homecloudpad.content.UpLoadImageData;
import com.lenovo.homecloudpad.content.UpLoadVideoData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.uitls.Utils;
import com.lenovo.homecloudpad.utils.FileTools;
import com.lenovo.homecloudpad.view.AudioUpLoadView;
import com.lenovo.homecloudpad.view.ImageUpLoadView;
import com.lenovo.homecloudpad.view.Page;
import com.lenovo.homecloudpad.view.VideoUpLoadView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadActivity extends ScreenManager implements HC_Action.AsyCallBackListener{
    // -----------------------------------------------------------------------
    // Constants

	public static final String RECEIVER_ACTION = "com.lenovo.homecloud.UpLoadActivity.SelectAllReciever";
    /**
     * Values of the "flag" int extra sent with RECEIVER_ACTION; SelectAllReciever sets the right
     * button label from them, and any other value leaves it as it is.
     */
    public static final int SELECT_ALL = 0;
    public static final int UN_SELECT_ALL = 1;

    /**
     * 图片数据
     */
    private List<UpLoadImageData> imageData;
    /**
     * 全部图片数据
     */
    private List<UpLoadImageData> imageDataAll;
    /**
     * 视频数据
     */
    private List<UpLoadVideoData> videoData;
    /**
     * 全部视频数据
     */
    private List<UpLoadVideoData> videoDataAll;
    /**
     * 音频数据
     */
    private List<UpLoadAudioData> audioData;
    /**
     * 全部音频数据
     */
    private List<UpLoadAudioData> audioDataAll;
  //已经上传的文件名
    private List<FileListAdatperData> hasUpLoadNames;
    /**
     * tabView数据
     */
    private List<TextView> tabLineList;

    /**
     * viewPager数据
     */
    private List<Page> pages;
    /**
     * ViewPager
     */
    private ViewPager viewPager;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 左上角返回键
     */
    private ImageButton backBtn;
    /**
     * 右上角随着ViewPager的改变而改变
     */
    private Button rightBtn;
    /**
     * 媒体库地址
     */
    private Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Tab views whose tags 0 and 1 equal the ViewPager positions, which is how curTab matches a
     * tab to the selected page.
     */
    private TextView tab1;
    private TextView tab2;
    
    /**
     * 广播
     */
    private SelectAllReciever receiver;
    /**
     * The intent flags are reused as the media kind and compared against
     * MainActivity.UPLOAD_PICTURE, UPLOAD_VIDEO and UPLOAD_MUSIC; initData, copyList, the handler
     * and onComplete each read or use this to pick a branch.
     */
    private int activityFlag;
    /**
     * 缩略图的宽
     */
    private final int BITMAP_WIDTH = 320;
    /**
     * 缩略图的高度
     */
    private final int BITMAP_HEITH = 240;
    /**
     * Created in onCreate on the main thread, so its messages run there; message 0 starts the file
     * list request, both after media loading and again after a directory is created.
     */
    private Handler myHandler;
    //获取文件转圈圈
    private CircleProgressDialog dialog;
    /**
     * Holds the most recent HC_Action request so the dialog's key listener can cancel it while it
     * is running.
     */
    private HttpAsyncTask task;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_activity_layout);
		// Message 0 is the only one handled. The flags are read again here before one of the three
		// upload directories is requested, with this activity as the callback.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 先获取文件是否属于已上传的文件
					activityFlag = getIntent().getFlags();
					// With a flag that matches no case, no request starts, so onComplete and
					// initView never run for this screen.
					switch (activityFlag) {
					case MainActivity.UPLOAD_PICTURE: // 图片
						task = HC_Action.getInstance().fileListGet(Constant.getUploadP(),UpLoadActivity.this);
						break;
					case MainActivity.UPLOAD_VIDEO: // 视频
						task = HC_Action.getInstance().fileListGet(Constant.getUploadV(),UpLoadActivity.this);
						break;
					case MainActivity.UPLOAD_MUSIC: // 音频
						task = HC_Action.getInstance().fileListGet(Constant.getUploadM(),UpLoadActivity.this);
						break;
					}
				}
			}
		};

		// MediaStore queries and image bound decoding run off the main thread; the message is sent
		// only after initData returns, so the lists exist before the server reply can reach
		// initView.
		new Thread() {
			public void run() {
				initData();
				myHandler.sendEmptyMessage(0);
			}
		}.start();
		//对话框
		dialog = CircleProgressDialog.getInstance(this);
		dialog.setMessage(getResources().getString(R.string.media_loading));
		// Any key event while the dialog is up cancels a running request with interruption,
		// dismisses the dialog and leaves the screen with the slide-out animation.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(task!=null&&task.getStatus()==AsyncTask.Status.RUNNING){
					task.cancel(true);
				}
				closeDialog();
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				return false;
			}
		});
		// The dialog is shown after the loader thread starts, so loading and showing happen in
		// parallel.
		if(dialog!=null&&!dialog.isShowing()){
			dialog.show();
		}
	}
	/**
     * 初始化数据,图片视频音频
     */
    private void initData() {
    	// hasUpLoadNames is created here empty, and onComplete later appends one entry per file
    	// already on the server.
    	hasUpLoadNames = new ArrayList<FileListAdatperData>();
        // 获取MediaStore
        activityFlag = getIntent().getFlags();
        // Only the list for the current kind is filled; the other two stay null, and copyList and
        // onDestroy rely on the same flag or on null checks.
        switch (activityFlag) {
            case MainActivity.UPLOAD_PICTURE:
                imageData = getMediaImage(imageUri);
                break;
            case MainActivity.UPLOAD_VIDEO:
                videoData = getMediaVideo(videoUri);
                break;
            case MainActivity.UPLOAD_MUSIC:
                audioData = getMediaAudio(audioUri);
                break;
        }
        //用于全选时使用
        copyList();
    }
    
    /**
     * Builds a second list of new objects with selection cleared, so the second page has its own
     * checked state. Bitmaps and images are shared references between the two lists, not
     * duplicates.
     */
    private void copyList(){
    	activityFlag = getIntent().getFlags();
        switch (activityFlag) {
            case MainActivity.UPLOAD_PICTURE:
                imageDataAll = new ArrayList<UpLoadImageData>();
                for (UpLoadImageData i : imageData) {
                    UpLoadImageData b = new UpLoadImageData();
                    b.setBitmap(i.getBitmap());
                    b.setChecked(false);
                    b.setFileName(i.getFileName());
                    b.setId(i.getId());
                    b.setSize(i.getSize());
                    b.setSrc(i.getSrc());
                    imageDataAll.add(b);
                }
                break;
            case MainActivity.UPLOAD_VIDEO:
                videoDataAll = new ArrayList<UpLoadVideoData>();
                for (UpLoadVideoData i : videoData) {
                    UpLoadVideoData b = new UpLoadVideoData();
                    b.setId(i.getId());
                    b.setImage(i.getImage());
                    b.setSelected(false);
                    b.setSize(i.getSize());
                    b.setSrc(i.getSrc());
                    b.setVideoLong(i.getVideoLong());
                    b.setVideoName(i.getVideoName());
                    videoDataAll.add(b);
                }
                break;
            case MainActivity.UPLOAD_MUSIC:
                audioDataAll = new ArrayList<UpLoadAudioData>();
                for (UpLoadAudioData i : audioData) {
                    UpLoadAudioData b = new UpLoadAudioData();
                    b.setId(i.getId());
                    b.setImage(i.getImage());
                    b.setAlbum(i.getAlbum());
                    b.setSinger(i.getSinger());
                    b.setSelected(false);
                    b.setSize(i.getSize());
                    b.setSrc(i.getSrc());
                    b.setVideoLong(i.getVideoLong());
                    b.setVideoName(i.getVideoName());
                    audioDataAll.add(b);
                }
                break;
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
    	// The receiver is registered here, so it exists only once the file list reply has arrived;
    	// onDestroy checks for null before unregistering.
    	receiver = new SelectAllReciever();
    	IntentFilter filter = new IntentFilter(RECEIVER_ACTION);
    	registerReceiver(receiver, filter);
    	
    	
        tabLineList = new ArrayList<TextView>();
        tab1 = (TextView) findViewById(R.id.tab1);
        tab2 = (TextView) findViewById(R.id.tab2);
        // Tag values must equal page indices because curTab parses them back with Integer.parseInt
        // and compares them with the selected position.
        tab1.setTag(0);
        tab2.setTag(1);
        tabLineList.add(tab1);
        tabLineList.add(tab2);

        // Tab clicks go to this activity's onClick, which maps each tab id to a page.
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);

        // 初始化ViewPager，并设置监听器
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pages = new ArrayList<Page>();
        
        // The first page gets the loaded list with false and the second gets the unchecked copy
        // with true. Both receive the same hasUpLoadNames list.
        if (this.activityFlag == MainActivity.UPLOAD_PICTURE) {
            pages.add(new ImageUpLoadView(this, imageData,hasUpLoadNames, false));
            pages.add(new ImageUpLoadView(this, imageDataAll, hasUpLoadNames,true));
        } else if (this.activityFlag == MainActivity.UPLOAD_VIDEO) {
            pages.add(new VideoUpLoadView(this, videoData,hasUpLoadNames, false));
            pages.add(new VideoUpLoadView(this, videoDataAll,hasUpLoadNames, true));
        } else if (this.activityFlag == MainActivity.UPLOAD_MUSIC) {
            pages.add(new AudioUpLoadView(this, audioData,hasUpLoadNames, false));
            pages.add(new AudioUpLoadView(this, audioDataAll,hasUpLoadNames,true));
        }

        viewPager.setAdapter(new UpLoadPagerAdapter(pages));
        viewPager.setOnPageChangeListener(new UpLoadPagerOnChangeListener());

        rightBtn = (Button) findViewById(R.id.right_button);
        backBtn = (ImageButton) findViewById(R.id.left_button);
        rightBtn.setText(getResources().getString(R.string.file_list_selectall));
        // Select-all is delegated to the page at the current index. The button label is changed by
        // SelectAllReciever and onPageSelected, not by this listener.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pages.get(viewPager.getCurrentItem()).selectAll();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
    			overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tab ids switch the page, and the click is then passed on to ScreenManager for any
        // other handling.
        switch (v.getId()) {
            case R.id.tab1:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tab2:
                viewPager.setCurrentItem(1);
                break;
        }
        super.onClick(v);
    }

    /**
     * 获取媒体库的图片并插入bean对象中，返回集合
     * 
     * @param mediaStore
     * @return
     */
    @SuppressLint("NewApi")
	private List<UpLoadImageData> getMediaImage(Uri mediaStore) {

        List<UpLoadImageData> bitmaps = new ArrayList<UpLoadImageData>();

        ContentResolver cr = UpLoadActivity.this.getContentResolver();
        Cursor cursor = null;
        // When Utils.hasJellyBeanMR1() is true, the size filter runs inside the query with a
        // strict ">" on the WIDTH and HEIGHT columns. Otherwise every row is read and the filter
        // runs on decoded bounds with ">=". For example, a 320x240 image is dropped by the query
        // but kept by the decoding branch.
        if (Utils.hasJellyBeanMR1()) {
            cursor = cr.query(mediaStore, null, MediaStore.Images.ImageColumns.WIDTH
                    + "> ? AND " + MediaStore.Images.ImageColumns.HEIGHT + "> ?",
                    new String[] {
                            String.valueOf(BITMAP_WIDTH), String.valueOf(BITMAP_HEITH)
                    }, null);
        } else {
            cursor = cr.query(mediaStore, null, null, null, null);
        }

        if (cursor != null) {
            // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
            // never runs and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UpLoadImageData imageData = new UpLoadImageData();
                long thumbNailsId = cursor.getLong(cursor
                        .getColumnIndex("_ID"));
                String src = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String size = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
                String displayName = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
                String mimeType = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));

                // The thumbnail path is read from the same DATA column as src, so it holds the
                // full image path.
                String pathThumbnail = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                Log.i("llx", "获取的缩略图为： " + pathThumbnail);
                // The extension is the text after the last dot: "/sdcard/DCIM/a.jpg" gives "jpg",
                // so the name is TITLE plus ".jpg". A path with no dot gives an index of -1, and
                // the whole path becomes the "type".
                int start = src.lastIndexOf('.');
                String type = src.substring(start + 1);
                if (Utils.hasJellyBeanMR1()) {
                    imageData.setId(thumbNailsId);
                    imageData.setSize(size);
                    imageData.setSrc(src);
                    imageData.setFileName(displayName + "." + type);
                    imageData.setThumbnailPath(pathThumbnail);
                    bitmaps.add(imageData);
                } else {
                    // 只读取图片尺寸，过滤过小的图片
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and
                    // allocates no pixels, so filtering a large library stays cheap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(src, options);
                    if (options.outHeight >= BITMAP_HEITH && options.outWidth >= BITMAP_WIDTH) {
                        imageData.setId(thumbNailsId);
                        imageData.setSize(size);
                        imageData.setSrc(src);
                        imageData.setFileName(displayName + "." + type);
                        imageData.setThumbnailPath(pathThumbnail);
                        bitmaps.add(imageData);
                    }
                }
                cursor.moveToNext();
            }
            // The cursor is closed only on the non-null path, after every row has been read.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // A null cursor gives an empty list here, as in the video and audio methods.
            return bitmaps;
        }

        return bitmaps;
    }

    /**
     * 获取视频
     * 
     * @return
     */
    private List<UpLoadVideoData> getMediaVideo(Uri videoStore) {

        List<UpLoadVideoData> videoDatas = new ArrayList<UpLoadVideoData>();

        ContentResolver cr = UpLoadActivity.this.getContentResolver();
        // Unlike pictures, every video row is taken with no size filter.
        Cursor cursor = cr.query(videoStore, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UpLoadVideoData videoData = new UpLoadVideoData();

                long id = cursor.getLong(cursor.getColumnIndex("_ID"));
                MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND,
                        null);
                String duration = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                String size = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
                String src = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                // The display name is the text after the last path separator, for example
                // "clip.mp4" from "/sdcard/Movies/clip.mp4".
                String videoName = src.substring(src.lastIndexOf(File.separator) + 1);

                // A missing DURATION becomes 0, so parseFloat never sees null and the length shows
                // as "0:00".
                if(duration==null){
                	duration = String.valueOf(0);
                }
                // DURATION is in milliseconds and is turned into fractional minutes. min is the
                // whole part, and the seconds are the fraction times 60, truncated. For example,
                // 90000 ms gives 1.5 minutes, so min is 1 and second is 30, shown as "1:30".
                float temp = Float.parseFloat(duration) / (float) 1000 / (float) 60;
                int min = (int) Math.floor(temp);
                int second = (int) ((temp - min) * 60);
                
                String secondS; 
                // Seconds below 10 get a leading zero, so 1 minute 5 seconds shows as "1:05"
                // rather than "1:5".
                if(second<10){
                	secondS = "0"+String.valueOf(second);
                }else{
                	secondS = String.valueOf(second);
                }
				videoData.setId(id);
				videoData.setVideoName(videoName);
				videoData.setVideoLong(String.valueOf(min)+":"+secondS);
                videoData.setSize(size);
                videoData.setSrc(src);
                videoDatas.add(videoData);

                cursor.moveToNext();
            }
        }else{
        	// A null cursor returns the empty list, as the picture method does.
        	return videoDatas;
        }
        if (cursor != null) {
            cursor.close();
        }
        return videoDatas;
    }

    /**
     * 获取音频
     * 
     * @return
     */
    private List<UpLoadAudioData> getMediaAudio(Uri audioStore) {
        // Audio is read with no filter, and each row uses the same duration formatting as video.
        List<UpLoadAudioData> audios = new ArrayList<UpLoadAudioData>();

        ContentResolver cr = UpLoadActivity.this.getContentResolver();
        Cursor cursor = cr.query(audioStore, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                UpLoadAudioData audioData = new UpLoadAudioData();
                String duration = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                String size = cursor
                        .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));
                String src = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                long id=cursor.getLong(cursor.getColumnIndex("_ID"));
                String singer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
                String audioName = src.substring(src.lastIndexOf(File.separator) + 1);
                // ALBUM_ID and the track id are passed to FileTools.getArtwork to get the image
                // stored on each entry.
                long albumId=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
				if(duration==null){
					duration = String.valueOf(0);
				}
                float temp = Float.parseFloat(duration) / (float) 1000 / (float) 60;

                int min = (int) Math.floor(temp);
                int second = (int) ((temp - min) * 60);
                String secondS;
                if(second<10){
                	secondS = "0"+String.valueOf(second);
                }else{
                	secondS = String.valueOf(second);
                }

                audioData.setVideoName(audioName);
                audioData.setVideoLong(String.valueOf(min)+":"+secondS);
                audioData.setId(id);
                audioData.setSize(size);
                audioData.setSrc(src);
                audioData.setAlbum(album);
                audioData.setSinger(singer);
                audioData.setImage(FileTools.getArtwork(this, id, albumId, true));
                audios.add(audioData);

                cursor.moveToNext();
            }
        } else {
            return audios;
        }

        if (cursor != null) {
            cursor.close();
        }

        return audios;
    }

    /**
     * Only the tab whose tag equals position gets the focus background and the selected text
     * colour; every other tab has its background removed and gets the unselected colour.
     */
    private void curTab(int position) {
        for (TextView v : tabLineList) {
            int tag = Integer.parseInt(String.valueOf(v.getTag()));
            if (tag == position) {
                v.setBackgroundResource(R.drawable.media_center_focus);
                v.setTextColor(this.getResources().getColor(R.color.tab_text_selected_dark));
            } else {
                v.setBackgroundDrawable(null);
                v.setTextColor(this.getResources().getColor(R.color.tab_text_unselected_dark));
            }
        }
    }

    /**
     * The receiver is unregistered first. Bitmaps are then recycled in both the loaded list and
     * its copy, and because the copies share the same bitmap objects, the isRecycled check stops a
     * second recycle of the same bitmap. The pages are told to clean up before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
    	if(receiver!=null){
    		unregisterReceiver(receiver);
    	}
        if (imageData != null && imageData.size() > 0) {
            for (UpLoadImageData g : imageData) {
                if (g.getBitmap() != null && !g.getBitmap().isRecycled()) {
                    g.getBitmap().recycle();
                }
            }
        }
        if(imageDataAll!=null&&imageDataAll.size()>0){
        	for(UpLoadImageData g:imageDataAll){
        		if (g.getBitmap() != null && !g.getBitmap().isRecycled()) {
        			g.getBitmap().recycle();
                    g.setBitmap(null);
                }
        	}
        }
        if (videoData != null && videoData.size() > 0) {
            for (UpLoadVideoData i : videoData) {
                if (i.getImage() != null && !i.getImage().isRecycled()) {
                    i.getImage().recycle();
                }
            }
        }
        if(videoDataAll!=null&&videoDataAll.size()>0){
        	for (UpLoadVideoData i : videoDataAll) {
                if (i.getImage() != null && !i.getImage().isRecycled()) {
                	i.getImage().recycle();
                }
            }
        }
        if (pages != null) {
            for (Page v : pages) {
                v.onDestroy();
            }
        }
        super.onDestroy();
    }

    /**
     * The pages are themselves Views, so each one is both the child added to the ViewPager and the
     * key object returned for it. isViewFromObject therefore compares identity.
     */
    class UpLoadPagerAdapter extends PagerAdapter {

        private List<Page> viewPagerData;

        public UpLoadPagerAdapter(List<Page> viewPageData) {
            this.viewPagerData = viewPageData;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewPagerData.get(position));
        }

        @Override
        public int getCount() {
            return viewPagerData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(viewPagerData.get(position), 0);
            return viewPagerData.get(position);
        }

    }

    /**
     * Each page keeps its own select-all state, so when the page changes the right button label is
     * rebuilt from the newly selected page's isSelectAll, together with the tab highlight.
     */
    class UpLoadPagerOnChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            curTab(position);
            if (!pages.get(position).isSelectAll()) {
                rightBtn.setText(getResources().getString(R.string.file_list_selectall));
            } else {
                rightBtn.setText(getResources().getString(R.string.file_list_cancelall));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * Every result is forwarded to both pages, and each page decides whether the request code
     * concerns it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pages != null) {
            for (Page p : pages) {
                p.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    /**
     * Dismisses only while showing, so the several paths in onComplete that call it more than once
     * do no harm.
     */
    private void closeDialog(){
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}
    
    class SelectAllReciever extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(RECEIVER_ACTION.equals(intent.getAction())){
				// A missing extra reads as -1, which matches neither constant, so the label is
				// left unchanged.
				if(intent.getIntExtra("flag", -1)==SELECT_ALL){
					rightBtn.setText(getResources().getString(R.string.file_list_cancelall));
				}else if(intent.getIntExtra("flag", -1)==UN_SELECT_ALL){
					rightBtn.setText(getResources().getString(R.string.file_list_selectall));
				}
			}
		}
    	
    }
    
	/**
	 * Back leaves with the slide-out animation. True is returned for every key code, so other keys
	 * are consumed here as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		}
		return true;
	}
	@Override
	public void onPreExecute(int api) {
		
	}
	/**
	 * Every server reply arrives here. A null body is treated as a timeout: it shows a toast,
	 * closes the dialog and leaves the screen before any api-specific handling.
	 */
	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		
		if (responseBody == null) {
			Toast.makeText(this,R.string.file_list_timeout, Toast.LENGTH_SHORT).show();
			closeDialog();
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return;
		}
		switch (api) {
		// The file list reply has three outcomes: "9998" starts creating the upload directory,
		// "9999" shows a toast and leaves the screen, and any other body is parsed as a JSON array
		// of entries.
		case 18: // 获取文件列表
			
				if("9998".equals(responseBody)){
					// 目录不存在，先创建目录
						switch (activityFlag) {
					case MainActivity.UPLOAD_PICTURE:
						task = HC_Action.getInstance().dirAdd(Constant.getUploadP(),this);
						break;
					case MainActivity.UPLOAD_VIDEO:
						task = HC_Action.getInstance().dirAdd(Constant.getUploadV(),this);
						break;
					case MainActivity.UPLOAD_MUSIC:
						task = HC_Action.getInstance().dirAdd(Constant.getUploadM(),this);
						break;
					}
				
				
				}else if("9999".equals(responseBody)){
					Toast.makeText(this, getResources().getString(R.string.directory_not_exist), Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}else{
					// Only entries whose "type" is "file" are kept, each with a path of upload
					// directory plus separator plus name. For example,
					// [{"name":"a.jpg","type":"file"},{"name":"x","type":"dir"}] adds one entry,
					// with path Constant.getUploadP() + "/a.jpg" on the picture screen.
					try {
						JSONArray jsonArray = new JSONArray(responseBody);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							String fileName = obj.getString("name");
							String fileType = obj.getString("type");

							if ("file".equals(fileType)) {
								FileListAdatperData bean = new FileListAdatperData();
								bean.setFileName(fileName);
								
								switch (activityFlag) {
								case MainActivity.UPLOAD_PICTURE:
							    bean.setPath(Constant.getUploadP()+File.separator+fileName);
							    break;
								case MainActivity.UPLOAD_VIDEO:
							    bean.setPath(Constant.getUploadV()+File.separator+fileName);
								break;
								case MainActivity.UPLOAD_MUSIC:
							    bean.setPath(Constant.getUploadM()+File.separator+fileName);
								break;
								}

								hasUpLoadNames.add(bean);
							}
						}
					} catch (JSONException e) {
						// A malformed reply is only logged; the entries parsed before the error
						// stay in hasUpLoadNames and the view is still built.
						Log.e("yuxiang",""+e);
					}
				    // This branch is the only place initView is called, so the pages and the
				    // receiver exist only after a parsable file list reply.
				    initView();
					closeDialog();
				}
			closeDialog();
			break;
		case 24: // 创建目录
			// "0000" sends message 0 again, which repeats the file list request for the now
			// existing directory; any other reply closes the dialog and leaves the screen.
			if("0000".equals(responseBody)){
				myHandler.sendEmptyMessage(0);
			}else{
				closeDialog();
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		}
	}
	/**
	 * Nothing is needed on cancel because the dialog's key listener already closes the dialog and
	 * finishes the activity when it cancels the task.
	 */
	@Override
	public void onCancelled(int api) {
		
	}
}
