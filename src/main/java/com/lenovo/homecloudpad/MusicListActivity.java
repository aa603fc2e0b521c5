/*
 * Shows the songs under one bookmark from the launching intent, titled with an artist name, in a
 * window sized to part of the screen. A MusicAllPage list is built in onCreate and added below the
 * title. A play-all button asks GetMediaData for every item under the bookmark and, through
 * mPlayListener, hands their bookmarks to the inherited PlayControl. While started, the activity
 * is bound to the music service and listens for play-state and metadata broadcasts, passing the
 * reported path to the list. A result for request code 1 plays either a list or a single item on
 * the renderer it names.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataAsyncTask;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.view.MediaLoading;
import com.lenovo.homecloudpad.view.MusicAllPage;
import com.lenovo.homecloudpad.view.PlayControl;
import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;

public class MusicListActivity extends ScreenManager implements ServiceConnection {
    private static final String TAG = "MusicListActivity";
    public static final String TITLE = "title";
  
    private String mTitleName = null;
    private Bookmark mBookmark;
    private Context mContext;
    private TextView mTitle;
    private MediaLoading mLoadLayout;
    /**
     * Holds the last task started by the play-all button; each click replaces it.
     */
    private GetMediaDataAsyncTask task;
    MusicAllPage mSongListPage;

    /**
     * Play-all handler: rebuilds a Bookmark from mBookmark's string form and starts a fetch of all
     * media under it. The network source is used when HomeCloudData says so, and results arrive in
     * mPlayListener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isNet = HomeCloudData.isNetRequest(mContext);
            task = GetMediaData.getInstance().getMediaAll(mPlayListener, Bookmark.toBookmark(mBookmark.toString()), -1, isNet);
        }
    };
    
    MediaDataCallback mPlayListener = new MediaDataCallback() {
        
        @Override
        public void onPreExecute() {
            
        }
        
        // On SUCCESS with a non-null list, gathers each item's bookmark string in list order and
        // passes them to playTo with a null renderer mark. A null list on SUCCESS does nothing,
        // and any other result is only logged.
        @Override
        public void onPostExecute(ArrayList<? extends Object> result, GetMediaDataResult.DataResult rst, int showType) {
            NLog.d(TAG, "result is called ");
            if(rst == GetMediaDataResult.DataResult.SUCCESS){
                if (result != null) {
                    ArrayList<MediaDataM> musicData = (ArrayList<MediaDataM>)result;
                    ArrayList<String> datas = new ArrayList<String>();
                    for(MediaDataM item : musicData){
                        datas.add(item.getBookmark());
                    }
                    mPlayControl.playTo(null, datas, mContext, 1);
                }
            }else{
                Log.e(TAG, "onPostExecute result error=" + rst.name());
            }
        }
        
        @Override
        public void onCancelled() {
            NLog.d(TAG, "onCancelled");
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_artist_music );
        mContext = this;
        // initData must run before initView, which reads mTitleName for the title and mBookmark
        // for the song list.
        initData();
        initView();
    }
    
    private void initData() {
        mTitleName = getIntent().getStringExtra("artist_name");
        // Requires the launching intent to carry extras holding a Serializable Bookmark under
        // "bookmark".
        mBookmark = (Bookmark) getIntent().getExtras().getSerializable("bookmark");
    }
    
    private void initView(){
        // mSlidingDrawer, mHandleView and mPlayControl are fields of the ScreenManager base,
        // filled here from this layout.
        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
        mHandleView = (ImageView) findViewById(R.id.handle_image);
        mPlayControl = (PlayControl) findViewById(R.id.content);
        // Integer division happens before multiplying: a 1001-pixel height gives 1001/5=200, then
        // 800; a 1080-pixel width gives 1080/4=270, then 810.
        getWindow().getAttributes().height = ((BeaconApplication)getApplication()).getScreenHeight()/5*4;
        getWindow().getAttributes().width = ((BeaconApplication)getApplication()).getScreenWidth()/4*3;

        mTitle = (TextView)findViewById(R.id.title_area);
        mTitle.setText(mTitleName);

        mSongListPage = new MusicAllPage(mContext, mBookmark, mPlayControl, true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list sits below the title view and is inserted as the root view's second child, at
        // index 1, rather than appended.
        lp.addRule(RelativeLayout.BELOW, R.id.title_area);
        mSongListPage.setLayoutParams(lp);
        ((RelativeLayout)getRootView(this)).addView(mSongListPage, 1, lp);
        
        ImageButton playtoAll = (ImageButton)findViewById(R.id.play_to_button);
        playtoAll.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onResume() {
        // Passes resume on to the song list before the base class resumes.
        if(null != mSongListPage)mSongListPage.onResume();
        super.onResume();
    }

    private MusicUtils.ServiceToken mToken;

    @Override
    protected void onStart() {
        // The binding and the receiver registered here are undone in onStop, so status updates
        // reach the list only between onStart and onStop.
        mToken = MusicUtils.bindToService(this, this);

        // Register for Service status updates
        IntentFilter f = new IntentFilter();
        f.addAction("homecloud.music.playstatechanged");
        f.addAction("homecloud.music.metachanged");
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        super.onStart();
    }


    @Override
    protected void onStop() {
        unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService(mToken);
        super.onStop();
    }
    
    /**
     * path may be null when a broadcast lacks the "path" extra; it is passed on unchanged.
     */
    private void updatePlayInfo(String path) {
        mSongListPage.updatePlayInfo(path);
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getStringExtra("path");
            
            // Both actions take the same route and refresh the list with the reported path.
            if (action.equals("homecloud.music.metachanged")) {
                updatePlayInfo(path);
            } else if (action.equals("homecloud.music.playstatechanged")) {
                updatePlayInfo(path);
            }
        }
    };
    
    @Override   
     protected void onActivityResult(int requestCode, int resultCode, final Intent data){   
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Request code 1 carries a renderer mark under "bookmark" plus either a media list or
            // a single "mediamark"; other request codes are ignored.
            case 1:{
                // A non-empty "media_play_list" takes precedence over the single "mediamark".
                if(RESULT_OK == resultCode){
                    String mediaMark = data.getStringExtra("mediamark");
                    // Unlike the play-all path, which passes a null renderer, this uses the
                    // renderer chosen by the returning activity.
                    String rendenerMark = data.getStringExtra("bookmark");
                    
                    ArrayList<String> datas = data.getStringArrayListExtra("media_play_list");
                    if(datas != null && datas.size() != 0){
                        mPlayControl.playTo(rendenerMark, datas, mContext, 1);
                    }else{
                        mPlayControl.playTo(rendenerMark, mediaMark, mContext, 1);
                    }
                }else{
                    Log.e(TAG, "get default rendener mark error!!!");
                }
            }
            break;
            default:
            break;
        }
     }
    
    /**
     * The binding is held only for its lifetime; the binder is not stored here.
     */
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
    }
}
