/*
 * Hosts two swipeable pages, a media-share page and a data-manager page, in a ViewPager, and keeps
 * the tab buttons and the title bar in step with whichever page is selected. At creation it loads
 * preferences and may show an upgrade notice. It then either shows a transport-settings dialog on
 * first login, or binds the task service and starts the socket and play services at once; the
 * dialog path does the same setup only once it is dismissed. While started, it binds a music
 * playback service and listens for play-state and metadata broadcasts, handing both to the
 * media-share page. The task button stays disabled until the task service connects, a pending-task
 * badge is refreshed on each resume, and the upload button toggles a four-entry popup menu.
 */
package com.lenovo.homecloudpad;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.asynctask.TaskService;
import com.lenovo.homecloudpad.content.MediaMenuData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.InitTransportDialog;
import com.lenovo.homecloudpad.dialog.PictureDetailsDialog;
import com.lenovo.homecloudpad.network.SocketClient;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.twonky.TwonkyInit;
import com.lenovo.homecloudpad.upgrade.UpdateManager;
import com.lenovo.homecloudpad.utils.TaskDBUtil;
import com.lenovo.homecloudpad.view.DataManagerPage;
import com.lenovo.homecloudpad.view.MediaMenu;
import com.lenovo.homecloudpad.view.MediaSharePage;
import com.lenovo.homecloudpad.view.Page;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ScreenManager implements ServiceConnection {

    private String TAG = MainActivity.class.getSimpleName();

    /**
     * These are passed to UpLoadActivity through Intent.setFlags to choose the media type; as flag
     * values, UPLOAD_PICTURE (0) clears every flag, while the other two set bit 0 or bit 1.
     */
    public static final int UPLOAD_PICTURE = 0;

    public static final int UPLOAD_VIDEO = 1;

    public static final int UPLOAD_MUSIC = 2;

    private ImageButton mMediaShare;

    private ImageButton mDataManager;

    private ViewPager mPager;

    /**
     * Index 0 must stay a MediaSharePage and index 1 a DataManagerPage, because many methods cast
     * index 0 to MediaSharePage or address pages by these positions.
     */
    private List<Page> mPageList;

    /**
     * Obtained from MusicUtils.bindToService in onStart and handed back in onStop, so the music
     * binding lasts only while the activity is started.
     */
    private MusicUtils.ServiceToken mToken;

    private IMusicPlaybackService mService = null;

    private TextView taskNumBtn;

    private TwonkyInit mTwonkyInit;

    private ImageButton mUpLoadBtn;

    /**
     * msg.what carries the task count itself rather than a message type; for example, 0 hides the
     * badge, 7 shows it on the single-digit background and 12 on the wider one.
     */
    private Handler taskNumHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            taskNumBtn.setText(String.valueOf(msg.what));
            if (msg.what != 0) {
                taskNumBtn.setVisibility(View.VISIBLE);
                if (msg.what < 10) {
                    taskNumBtn.setBackgroundResource(R.drawable.task_icon_single);
                } else {
                    taskNumBtn.setBackgroundResource(R.drawable.task_icon_mutibg);
                }
            } else {
                taskNumBtn.setVisibility(View.INVISIBLE);
            }
        }

    };

    /**
     * Separate from the activity's own ServiceConnection, which serves the music service; this one
     * publishes the task service globally through HomeCloudData.taskService.
     */
    public ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            HomeCloudData.taskService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only if the bound binder is a TaskService.MyBinder, which means the
            // service runs in this process.
            HomeCloudData.taskService = ((TaskService.MyBinder) service).getServcie();
            HomeCloudData.taskService.myOnBind();
            // Re-enables the task button that initView disabled, so TaskActivity can open only
            // after the service is available.
            mRightButton.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitleBar(getString(R.string.media_share_title), R.drawable.top_setting_button_selector,
                R.drawable.top_task_button_selector);

        // Preferences have to be loaded before initView, which reads and saves the guide flags.
        HomeCloudPreferences.load(getApplicationContext());
        initData();
        initView();
    }

    private RelativeLayout mGuideMediaV;

    private RelativeLayout mGuideFileV;

    private static final int WEBSOCKET_PORT = 9475;

    /**
     * Connects the socket client and starts the message service.
     * 
     * @param serverIp
     * @param port
     */
    private void StartSocketClient(String serverIp, int port) {
        // Connects the shared socket client first and then starts the message service through an
        // implicit action intent.
        SocketClient.getInstans(this).connect(serverIp, port);

        this.startService(new Intent("com.lenovo.homecloud.network.MessageService"));
    }

    @Override
    protected void onResume() {
        // The count query runs on the main thread when the posted runnable is handled, and the
        // result returns as the message's what value for the badge.
        taskNumHandler.post(new Runnable() {
            @Override
            public void run() {
                int num = TaskDBUtil.getDownLoadAndUploadTaskNum(MainActivity.this);
                taskNumHandler.sendEmptyMessage(num);
            }
        });
        super.onResume();
    }

    /**
     * Used on first login: binding the task service and starting the network services are deferred
     * to the dialog's dismiss callback, repeating what initView does on other launches.
     */
    public void showTransportSettingDialog() {
        InitTransportDialog dialog = new InitTransportDialog(MainActivity.this);
        dialog.showDialog(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                bindTaskService();

                // Socket and play services are started only when the net type is not 0; onDestroy
                // checks the same condition before tearing them down.
                if (((BeaconApplication) getApplication()).getNetType() != 0) {
                    StartSocketClient(WSClient.getIp(), WEBSOCKET_PORT);
                    startService(new Intent(MainActivity.this, PlayFileService.class));
                }
            }
        });
    }

    /**
     * The dialog is shown first, and then it is given a click listener whose only action is to
     * dismiss it.
     */
    public void showPictureDilog() {
        final PictureDetailsDialog dialog = new PictureDetailsDialog(MainActivity.this);
        dialog.show();
        dialog.showDialog(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
    }

    @Override
    protected void onStart() {
        mToken = MusicUtils.bindToService(this, this);
        IntentFilter f = new IntentFilter();
        f.addAction("homecloud.music.playstatechanged");
        f.addAction("homecloud.music.metachanged");
        // Registered here and unregistered in onStop, so page 0 receives status updates only while
        // the activity is started; the filter is passed as a copy of f.
        registerReceiver(mStatusListener, new IntentFilter(f));
        // Only the page currently shown is started here.
        mPageList.get(mPager.getCurrentItem()).onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService(mToken);
        // Page 0 is stopped no matter which page is currently shown.
        mPageList.get(0).onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // If a file token is still held, an unlock task is run with that token and the stored file
        // path.
        if (HomeCloudPreferences.getFileToken() != null) {
            new FileManageActivity.UnlockAsyncTask(HomeCloudPreferences.getFileToken(),
                    HomeCloudPreferences.getFilePath(), null).execute();
        }

        if (((BeaconApplication) getApplication()).getNetType() != 0) {
            SocketClient.getInstans(this).closeSocket();
            stopService(new Intent("com.lenovo.homecloud.network.MessageService"));
            stopService(new Intent(this, PlayFileService.class));
        }
        // Guarded by mTaskServiceBound, so unbindService, which throws for a connection that was
        // never bound, is skipped, for example when the first-login dialog was never dismissed.
        unbindTaskService();
        for (Page p : mPageList) {
            p.onDestroy();
        }
        // Every page is destroyed first, and then the helper created in initData is released.
        mTwonkyInit.onRelease();
        super.onDestroy();
    }

    private void initData() {
        // Clears the current server UUID so each new launch of this screen starts without one.
        HomeCloudData.setCurServerUuid(null);
        mTwonkyInit = new TwonkyInit(getApplicationContext(), false);
        if (((BeaconApplication) getApplication()).getApkUrl() != null) {
            UpdateManager manager = new UpdateManager(MainActivity.this);
            String url = ((BeaconApplication) getApplication()).getApkUrl();
            // The file name is the part after the last '/', e.g. "a/b/app.apk" gives "app.apk"; if
            // there is no '/', lastIndexOf returns -1 and the whole URL is used.
            manager.setVersionInfo(url.substring(url.lastIndexOf("/") + 1), url);
            manager.showNoticeDialog();
            ((BeaconApplication) getApplication()).setApkUrl(null);
        }
    }

    private boolean mTaskServiceBound = false;

    /**
     * The flag is set as soon as the bind is requested, and unbindTaskService relies on it.
     */
    private void bindTaskService() {
        bindService(HomeCloudData.taskIntent, conn, Context.BIND_AUTO_CREATE);
        mTaskServiceBound = true;
    }

    private void unbindTaskService() {
        if (mTaskServiceBound) {
            mTaskServiceBound = false;
            unbindService(conn);
        }
    }

    private void initView() {
        initTabView();
        initViewPager();

        taskNumBtn = (TextView) findViewById(R.id.task_num);
        // On page 0 the title shows a drop-down icon, and tapping it opens the device list;
        // onPageSelected removes this on page 1 and restores it on page 0.
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.home_drop_down_icon, 0);
        mTitle.setOnClickListener(this);
        mPlayControl.addHccData();

        // Stays disabled until conn.onServiceConnected runs.
        mRightButton.setEnabled(false);
        // The "first_login" extra chooses between deferred setup through the dialog and immediate
        // setup.
        if (getIntent().getBooleanExtra("first_login", false)) {
            showTransportSettingDialog();
        } else {
            bindTaskService();
            System.out.println(WSClient.getIp());

            if (((BeaconApplication) getApplication()).getNetType() != 0) {
                StartSocketClient(WSClient.getIp(), WEBSOCKET_PORT);
                startService(new Intent(this, PlayFileService.class));
            }
        }
        mGuideMediaV = (RelativeLayout) findViewById(R.id.guide_share_page);
        mGuideFileV = (RelativeLayout) findViewById(R.id.guide_file_manager);
        // The guide is shown only once: its flag is cleared and saved the first time it appears.
        if (HomeCloudPreferences.isGuideVisible("guide_media_share")) {
            mGuideMediaV.setVisibility(View.VISIBLE);
            HomeCloudPreferences.setGuideVisible("guide_media_share", false);
            HomeCloudPreferences.save();
        }
        // Tapping either guide overlay hides it through the shared onClick handler.
        mGuideMediaV.setOnClickListener(this);
        mGuideFileV.setOnClickListener(this);
        mUpLoadBtn = (ImageButton) findViewById(R.id.file_upload_button);
        mUpLoadBtn.setOnClickListener(this);

    }

    private void initTabView() {
        mMediaShare = (ImageButton) findViewById(R.id.media_share);
        mDataManager = (ImageButton) findViewById(R.id.data_manager);
        mMediaShare.setSelected(true);
        mMediaShare.setOnClickListener(this);
        mDataManager.setOnClickListener(this);
    }

    private void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.view_pager);

        mPageList = new ArrayList<Page>();
        mPageList.add(new MediaSharePage(this));
        mPageList.add(new DataManagerPage(this));
        // Only the media-share page receives the title view.
        mPageList.get(0).setTitleView(mTitle);

        mPager.setAdapter(new HomePagerAdapter(mPageList));
        mPager.setOnPageChangeListener(new HomeOnPageChangeListener());
    }

    /**
     * The Page objects are themselves the views, so instantiateItem adds the page and returns it
     * as its key, isViewFromObject compares by identity, and destroyItem only detaches the view
     * without recreating pages.
     */
    public class HomePagerAdapter extends PagerAdapter {

        public List<Page> mListViews;

        public HomePagerAdapter(List<Page> pageList) {
            mListViews = pageList;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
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
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved, and restoreState ignores what it
            // receives.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    public class HomeOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Keeps the tabs and title in step with a swipe or setCurrentItem and starts the selected
         * page; page 1 also shows the file-manager guide once and removes the title's icon and
         * click handler, so tapping the title does nothing there.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    mMediaShare.setSelected(true);
                    mDataManager.setSelected(false);
                    mTitle.setText(R.string.media_share_title);
                    mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.home_drop_down_icon, 0);
                    mTitle.setOnClickListener(MainActivity.this);
                    mPageList.get(0).onStart();
                    break;
                case 1:
                    if (HomeCloudPreferences
                            .isGuideVisible("guide_file_manger")) {
                        mGuideFileV.setVisibility(View.VISIBLE);
                        HomeCloudPreferences.setGuideVisible(
                                "guide_file_manger", false);
                        HomeCloudPreferences.save();
                    }
                    mMediaShare.setSelected(false);
                    mDataManager.setSelected(true);
                    mTitle.setText(R.string.file_manage_title);
                    mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mTitle.setOnClickListener(null);
                    mPageList.get(1).onStart();
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // One handler serves the title, both tabs, both guides, the two title-bar buttons and the
        // upload button.
        switch (v.getId()) {
            case R.id.title: {
                ((MediaSharePage) mPageList.get(0)).showDeviceList();
                break;
            }
            // The tab resumes its page and then selects it; when the item actually changes,
            // ViewPager also calls onPageSelected, which starts the page.
            case R.id.media_share: {
                mMediaShare.setSelected(true);
                mDataManager.setSelected(false);
                mPageList.get(0).onResume();
                mPager.setCurrentItem(0);
                break;
            }
            case R.id.data_manager: {
                mMediaShare.setSelected(false);
                mDataManager.setSelected(true);
                mPageList.get(1).onResume();
                mPager.setCurrentItem(1);
                break;
            }
            case R.id.guide_share_page:
            case R.id.guide_file_manager: {
                v.setVisibility(View.GONE);
                break;
            }
            case R.id.right_button: {
                startActivity(new Intent(this, TaskActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            }
            case R.id.left_button: {
                Intent intent = new Intent(this, SettingFragmentActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.file_upload_button:
                showMenu(v);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open sliding drawer is closed first; only when it is closed or absent does back ask
        // whether to quit.
        if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
            mSlidingDrawer.animateClose();
        } else {
            showQuitDialog();
        }
    }

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions trigger the same status refresh on page 0.
            if (action.equals("homecloud.music.metachanged")) {
                ((MediaSharePage) mPageList.get(0)).updateStatus();

            } else if (action.equals("homecloud.music.playstatechanged")) {
                ((MediaSharePage) mPageList.get(0)).updateStatus();
            }
        }
    };

    /**
     * Callback for the music binding made in onStart: the AIDL proxy is stored and passed to page
     * 0, and null is passed again on disconnect.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMusicPlaybackService.Stub.asInterface(service);
        ((MediaSharePage) mPageList.get(0)).setService(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        ((MediaSharePage) mPageList.get(0)).setService(mService);
    }

    private void showMenu(View v) {
        // The upload button toggles the popup: a tap while it is showing closes it, and otherwise
        // the menu is built if needed and dropped below the button.
        if (menuWindow != null && menuWindow.isShowing()) {
            menuWindow.dismiss();
        } else {
            initMenu();
            menuWindow.showAsDropDown(v);
        }
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values, e.g.
        // 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5 px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Positions follow the order initMenu adds entries: 0 video, 1 picture, 2 music, 3 local file,
     * which opens LocalFileUploadActivity without flags; the popup is dismissed after any click.
     */
    AdapterView.OnItemClickListener mMenuListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            switch (position) {
                case 0:
                    intent = new Intent(MainActivity.this, UpLoadActivity.class);
                    intent.setFlags(UPLOAD_VIDEO);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                case 1:
                    intent = new Intent(MainActivity.this, UpLoadActivity.class);
                    intent.setFlags(UPLOAD_PICTURE);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                case 2:
                    intent = new Intent(MainActivity.this, UpLoadActivity.class);
                    intent.setFlags(UPLOAD_MUSIC);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                case 3:
                    intent = new Intent(MainActivity.this, LocalFileUploadActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
            }
            menuWindow.dismiss();
        }
    };

    private PopupWindow menuWindow = null;

    private MediaMenu menuView = null;

    private void initMenu() {

        // The popup and its menu view are built only once and then reused by every later showMenu
        // call.
        if (menuWindow == null) {
            ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();

            MediaMenuData menuDataVideo = new MediaMenuData();
            menuDataVideo.setTextID(R.string.upload_video);
            menuList.add(menuDataVideo);
            MediaMenuData menuDataPicture = new MediaMenuData();
            menuDataPicture.setTextID(R.string.upload_pictrue);
            menuList.add(menuDataPicture);
            MediaMenuData menuDataMusic = new MediaMenuData();
            menuDataMusic.setTextID(R.string.upload_music);
            menuList.add(menuDataMusic);
            MediaMenuData menuDataFile = new MediaMenuData();
            menuDataFile.setTextID(R.string.upload_file);
            menuList.add(menuDataFile);
            menuView = new MediaMenu(this, menuList, mMenuListener);
            menuWindow = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // A focusable popup that is outside-touchable and has a background closes when the
            // user touches outside it.
            menuWindow.setFocusable(true);
            menuWindow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.top_menu_popup_bg));
            menuWindow.setOutsideTouchable(true);
        }
    }

}
