/*
 * Holds constants shared across the app: folder paths under external storage, broadcast actions
 * and intent extra keys, activity request codes, task message codes, renderer actions and states,
 * setting values, MIME type strings and record key names. The only code is three getters that
 * return the upload folder names. Folder paths are built once, when the class is first loaded.
 */
package com.lenovo.homecloudpad.content;

import android.os.Environment;

import java.net.URI;

public class Constant {
	public static final String ADMIN = "admin";
	/*Folders in sdcard root of device for hcc*/
    public static final String BEACON_ROOT = Environment.getExternalStorageDirectory().getPath() + "/Beacon";   
	public static final String LOCAL_DOWNLOAD_FOLDER = BEACON_ROOT + "/download";
	public static final String PRIVATE = "Private";
 
    public static final String SYNC_FOLDER_ROOT = BEACON_ROOT + "/Auto Sync";
	
    public static final String SHARE_CACHE_FOLDER = BEACON_ROOT + "/share_cache";
    
    public static final String LOG_FOLDER = BEACON_ROOT + "/Log";
    

	/**
	 * Unlike the other folders this one ends with "/", so a file name can be appended directly.
	 */
	public final static String WEBDAV_FOLDER = BEACON_ROOT+"/webdav/";
	/**
	 * Not final, so other code can replace it at run time, and every later reader sees the new
	 * value.
	 */
	public static URI WEBDAV_URI = URI.create("http://10.1.14.102/hcc/");
	public final static String WEBDAV_USERNAME = "";
	public final static String WEBDAV_PASSWORD = "";
    
    
    /**
     * These four action strings are not final and can be reassigned, unlike most strings in this
     * class.
     */
    public static String MEDIA_MUSIC_REFRESH_ACTION = "media.music.refresh.action";
    public static String MEDIA_VIDEO_REFRESH_ACTION = "media.video.refresh.action";
    public static String MEDIA_PICTURE_REFRESH_ACTION = "media.picture.refresh.action";
    public static String MEDIA_DATA_REFRESH_ACTION = "media.data.refresh.action";
    /**
     * Each getter reads its private field only when called, so declaring the fields after the
     * getters changes nothing.
     */
    public static String getUploadM(){
    	return UPLOAD_M;
    }
    public static String getUploadV(){
    	return UPLOAD_V;
    }
    public static String getUploadP(){
    	return UPLOAD_P;
    }
    /**
     * Private, so other classes reach these names only through the three getters above.
     */
    private static final String UPLOAD_M = "Music";
    private static final String UPLOAD_V = "Video";
    private static final String UPLOAD_P = "Photo";


	public static final int PAGE_SIZE = 50;
	
	/**
	 * Play targets numbered 0 to 3, with background play as 0.
	 */
	public static final int DEFAULT_PLAY_BACKGROUND = 0;
	public static final int DEFAULT_PLAY_TO_MUSIC = 1;
	public static final int DEFAULT_PLAY_TO_VIDEO = 2;
	public static final int DEFAULT_PLAY_TO_PICTURE = 3;
	
	/**
	 * Operation values 1 to 3; INTENT_FLAG_FILE_PATH is an extra key string, not one of these
	 * values.
	 */
	public static final int INTENT_FLAG_COPY = 1;
	public static final int INTENT_FLAG_MOVE = 2;
	public static final int INTENT_FLAG_LOCALDOWNLOAD = 3;
	public static final String INTENT_FLAG_FILE_PATH = "intent_flag_file_path";
	
	
	/**
	 * Bitmap size 320 by 240; the height field is spelled HEITH, so search for that spelling.
	 */
	public static final int BITMAP_WIDTH = 320;
	public static final int BITMAP_HEITH = 240;
	public static final int THREADPOOL_SIZE = 5;
	//intetn
    public static final int TASK_FILE_DOWNLOAD_FINISH_FIAG = 0X01;
    /**
     * Message codes 0x01 to 0x09 are all distinct, so one handler can switch on them together.
     */
    public static final int TASK_FILE_DOWNLOAD_PROGRESS_FLAG = 0X02;
    public static final int TASK_FILE_UPLOAD_FINISH_FIAG = 0X03;
    public static final int TASK_FILE_UPLOAD_PROGRESS_FLAG = 0X04;
    public static final int TASK_FILE_BACKUP_PROGRESS_FLAG = 0X05;
    public static final int TASK_FILE_BACKUP_FINISH_FIAG = 0X06;
    public static final int TASK_FILE_SYNC_UPLOAD_FINISHH_FLAG = 0X07;
    public static final int TASK_FILE_SYNC_DOWNLOAD_FINISH_FLAG = 0X08;
    public static final int TASK_FILE_SYNC_PROGRESS_FLAG = 0X09;
    /**
     * Task kinds reuse the message values: 0x03 to 0x06 equal the upload finish, upload progress,
     * backup progress and backup finish codes, so a value can only be read knowing which set it
     * belongs to. 3 and 4 also match the literal flag values the upload loop tests for backup and
     * sync counters.
     */
    public static final int TASK_BACKUP_FLAG = 0X03;
    public static final int TASK_SYNC_UPLOAD_FLAG = 0X04;
    public static final int TASK_SYNC_DOWNLOAD_FLAG = 0X05;
    public static final int TASK_SHARE_DOWNLOAD_FLAG = 0X06;
    public static final int TASK_SHARE_FINISH_FLAG = 0X0A;
    /**
     * Page numbers 1 to 4 for the download, upload, USB and BT task pages.
     */
    public static final int TASK_DOWNLOAD_PAGE_FLAG = 1;
    public static final int TASK_UPLOAD_PAGE_FLAG = 2;
    public static final int TASK_USB_PAGE_FLAG = 3;
    public static final int TASK_BT_PAGE_FLAG = 4;
	
    /**
     * Intent extra keys for transferred size, progress and URI.
     */
    public static final String TASK_FILE_TRAN_FLAG = "task_file_tran_flag";
    public static final String TASK_FILE_PROGRESS_FLAG = "task_file_progress_flag";
    public static final String TASK_FILE_URI_FLAG = "task_file_uri_flag";
    /**
     * The sync and backup actions extend the download action string with a suffix, so all three
     * are distinct and a filter on one does not match the others.
     */
    public static final String TASK_DOWNLOAD_RECEIVER = "com.lenovo.homecloud.TaskDownLoadProgressReceiver";
    public static final String SYNC_RECEIVER = "com.lenovo.homecloud.TaskDownLoadProgressReceiver.Sync";
    public static final String BACKUP_RECEIVER = "com.lenovo.homecloud.TaskDownLoadProgressReceiver.BackUp";
    public static final String TASK_SERVICE = "com.lenovo.homecloud.asynctask.TaskService";
	
	public static final String FIRST_LOGIN = "first_login";
	public static final String BOOKMARK = "bookmark";
	public static final String USER_NAME = "userName";
	public static final String TITLE = "title";
	//网络
	public final static String ACTION_UPDATE_NETWORK_STATE = "android.net.conn.CONNECTIVITY_CHANGE";
	
	//设置
	public final static String HW_ADDR = "hwaddr";
	public final static String DEVNAME = "devName";
	public final static String ACCOUNT = "account";
	/**
	 * Passwords shorter than five characters fall below this limit.
	 */
	public static final int ACCOUNT_PASSWORD_MIN_LENGTH = 5;                 //密码最短长度限制
	public final static int REQUEST_CODE_APPLICATION_INTRODUCTION = 24;       //应用介绍
	public final static int REQUEST_CODE_NEWNAME = 1;    //新增文件夹
	public final static int REQUEST_CODE_COPYORMOVE = 2;  //复制或移动
	public final static int REQUEST_CODE_RENAME = 3;   //重新命名
	/**
	 * Request codes are not unique: RENAME and SETTING_PERMISSION are both 3, and the login codes
	 * 1 and 2 equal NEWNAME and COPYORMOVE, so a result handler should only compare codes that its
	 * own screen starts.
	 */
	public final static int REQUEST_CODE_SETTING_PERMISSION = 3;     //权限
	public final static int REQUEST_CODE_SETTING_MOFIFYEMAIL = 4;    //修改邮箱
	public final static int REQUEST_CODE_SETTING_MODIFYOTHEREMAIL = 5; //修改他人邮箱
	public final static int REQUEST_CODE_SETTING_MODIFYOTHERPERMISSION = 6;  //修改他人权限
	public final static int REQUEST_CODE_SETTING_MODIFYOTHERPPASSWORD = 7;   //修改他人密码
	public final static int REQUEST_CODE_SETTING_HCCNAME = 8;           //修改盒子名称
	public static final int REQUEST_CODE_SETTING_HCCNAME_MAIN=16;        //主设置界面盒子名称
	public final static int REQUEST_CODE_SETTING_HCCLENOVOID = 9;       //修改盒子绑定联想ID
	public final static int REQUEST_CODE_SETTING_DEFAULT_MUSIC_NAME = 10;  //默认音乐目录         
	public final static int REQUEST_CODE_SETTING_DEFAULT_VIDEO_NAME = 11;  //默认视频目录  
	public final static int REQUEST_CODE_SETTING_DEFAULT_PICTURE_NAME = 12;  //默认相片目录  
	public final static int REQUEST_CODE_SETTING_ADD_ACCOUNT = 13;    //新增账户
	public final static int REQUEST_CODE_SETTING_DELETE_ACCOUNT = 14;  //删除账户
	public final static int REQUEST_CODE_RESUAME_ACCOUNT_FLAG=15;        //恢复账户
	public final static int REQUEST_CODE_SETTING_MEDIA_SHARE=18;       //媒体共享openservice 
	//登录
    public final static int REQUEST_CODE_LENOVO_ID_LOGIN=1;              //联想ID的请求码
    public final static int REQUEST_CODE_LOCAL_LOGIN=2;                  //本地登录的请求码
    
    /**
     * Upload position codes 20 to 23 sit just below APPLICATION_INTRODUCTION at 24.
     */
    public final static int REQUEST_CODE_FILE_UPLOAD_POSITION=20;                 //文件上传位置
    public final static int REQUEST_CODE_PICTURE_UPLOAD_POSITION=21;                 //相册上传位置
    public final static int REQUEST_CODE_MUSIC_UPLOAD_POSITION=22;                 //音乐上传位置
    public final static int REQUEST_CODE_VIDEO_UPLOAD_POSITION=23;                 //视频上传位置
    
	//load
    public final static int GET_DEFAULT_RENDENER_MARK = 1;
    /**
     * 1001 lies well above the other request codes, which reach at most 24.
     */
    public final static int WEBDAV_REQUEST_CODE_OPEN_FILE_LOCK = 1001;      //webdav打开文件

	public final static String MEDIA_MARK  = "mediamark";
	public final static String RENDERER_DATA = "renderer_data";
	public final static String WINDOW_STYLE = "window_style";
	/**
	 * Window style 0 is light and 1 is dark.
	 */
	public final static int WINDOW_STYLE_LIGHT = 0;
	public final static int WINDOW_STYLE_DARK = 1;

	//给RendererService的各种Action类
	public final static String ACTION_RENDERER_PLAYER_RESET    = "action_renderer_player_reset";
	/**
	 * Each renderer action string is its constant's name in lower case, as are the
	 * media-to-renderer actions and intent keys that follow.
	 */
	public final static String ACTION_RENDERER_VOLUME_CHANGE   = "action_renderer_volume_change";
	public final static String ACTION_RENDERER_STATE_PLAY = "action_renderer_state_play";
	public final static String ACTION_RENDERER_STATE_PAUSE= "action_renderer_state_pause";
	public final static String ACTION_RENDERER_URL_CHANGE = "action_renderer_url_change";
	public final static String ACTION_RENDERER_SEEK_MILLIS= "action_renderer_seek_millis";
	public final static String ACTION_RENDERER_SET_ITEM = "action_renderer_set_item";
	
	/**
	 * State change actions for playing, paused, transitioning, stopped and seek position.
	 */
	public final static String ACTION_MEDIA_TO_RENDERER_PLAYING = "action_media_to_renderer_playing";
	public final static String ACTION_MEDIA_TO_RENDERER_PAUSED_PLAYBACK = "action_media_to_renderer_paused_playback";
	public final static String ACTION_MEDIA_TO_RENDERER_TRANSITIONING= "action_media_to_renderer_transitioning";
	public final static String ACTION_MEDIA_TO_RENDERER_STOPED= "action_media_to_renderer_stoped";
	public final static String ACTION_MEDIA_TO_RENDERER_SEEK_MILLIS= "action_media_to_renderer_seek_millis";
	
	public final static String ACTION_ADD_PLAY_TO = "action_add_play_to";//增加了 playto 的item
	
	public final static String ACTION_UPDATE_RENDERER_STATE = "action_update_renderer_state";
	
	/**
	 * Intent extra keys for the URL, seek position, duration, media type and seekable flag.
	 */
	public final static String ACTION_INTENT_RENDERER_URL  = "action_intent_renderer_url";
	public final static String ACTION_INTENT_RENDERER_SEEK_MILLIS = "action_intent_renderer_seek_millis";
	public final static String ACTION_INTENT_RENDERER_DURATION = "action_intent_renderer_duration";
	public final static String ACTION_INTENT_RENDERER_MEDIA_TYPE = "action_intent_renderer_media_type";
	public final static String ACTION_INTENT_RENDERER_SEEKABLE = "action_intent_renderer_seekable";

	public final static String RENDERER_STATE = "renderer_state";
	
	/**
	 * States are numbered from 1, so 0 matches none of them.
	 */
	public final static int RENDERER_STATE_PLAY = 1;
	public final static int RENDERER_STATE_PAUSE = 2;
	public final static int RENDERER_STATE_NO_MEDIA = 3;
	
    /* 媒体表数据 begin */
	public final static String NO_SUPPORTED_OBJECTS = "no_supported_objects";
	public final static String BACKUP_STATUS = "backup_status";
	public final static String SYNC_STATUS = "sync_status";
	/**
	 * The value is spelled "sync_erroe", so matching must use this constant rather than a retyped
	 * string.
	 */
	public final static String SYNC_ERROR = "sync_erroe";
	public final static String LOCALFILE_LIST_UPDATA = "localfile_list_updata";
	
	//媒体界面传递的标志，标识媒体的来源是媒体播放器还是正常界面
	public final static String MEDIA_FROM_IS_RENDERER = "media_from_is_renderer";
	
	
	public static final String MEDIA_TYPE = "media_type";
	/**
	 * Only one media source value, 1, is defined here.
	 */
	public static final int MEDIA_FROM_BACKGROUND = 1;
	
	//显示在手机上的，从网络侧传来的媒体
	public static final String MEDIA_PLAY_LIST = "media_play_list";
	public static final String MEDIA_PLAY_POSITION = "media_play_position";
	public final static String MEDIA_STATUS = "media_status";
	
	public final static String RENDERER_DEVICE_DEFAULT_BOOKMARK = "renderer_device_default_bookmark";
	public final static String RENDERER_DEVICE_DEFAULT_NAME = "renderer_device_default_name";
	public final static String RENDERER_DEVICE_SCREEN_BG = "renderer_device_screen_bg";
	
	//默认值
	public final static String SYSC_TIME_REAL_TIME = "0";
	/**
	 * Schedule and rule choices are the strings "0" to "2", so compare them with equals, not ==.
	 */
	public final static String SYSC_TIME_EVERY_DAY = "1";
	public final static String SYSC_TIME_EVERY_HOUR = "2";
	public final static String SYSC_RULE_MODIFY_TIME__PRIORITY = "0";
	public final static String SYSC_RULE_CLIENT_PRIORITY = "1";
	public final static String SYSC_RULE_HCC_PRIORITY = "2";
	/**
	 * OFF is "1" and ON is "0", so code should use the names rather than assume "1" means on.
	 */
	public final static String TRANSMISSION_DATA_IN_WIFI_OFF = "1";
	public final static String TRANSMISSION_DATA_IN_WIFI_ON = "0";
	

	// MediaBean传递的isvideo的vactorsvalue值
	public final static String MEDIATYPE_VIDEO_ACTORS = ".,video/actors";
	/**
	 * Matched as whole strings, including the leading ".," characters.
	 */
	public final static String MEDIA_TYPE_VIDEO = ".,video/all";
	public final static String MEDIA_TYPE_PICTURE = ".,picture/all";
	
    /* 媒体表数据 end */
	
	
	//类型对应
	public final static String MINE_TYPE_IMG = "image";
	/**
	 * IMG, VIDEO and AUDIO hold only a top-level type with no "/", which suits prefix checks on a
	 * MIME type; the rest are full type/subtype strings.
	 */
	public final static String MINE_TYPE_VIDEO = "video";
	public final static String MINE_TYPE_AUDIO = "audio";
	public final static String MINE_TYPE_OGG = "application/ogg";
	public final static String MINE_TYPE_X_OGG = "application/x-ogg";
	public final static String MINE_TYPE_PDF = "application/pdf";
	public final static String MINE_TYPE_RTF = "application/rtf";
	public final static String MINE_TYPE_CHM = "application/x-chm";
	public final static String MINE_TYPE_WORD = "application/msword";
	public final static String MINE_TYPE_EXCEL = "application/vnd.ms-excel";
	public final static String MINE_TYPE_TEXT = "text/plain";
    public final static String MINE_TYPE_PPT = "application/vnd.ms-powerpoint";
	
    //同步表数据名
    public final static String DEVICE_NAME = "device_name";
    /**
     * Key names for sync records; MEDIA_METADATA and FROMTYPE use values that differ from their
     * constant names, "metadata" and "fromType".
     */
    public final static String ARTIST_NAME = "artist_name";
    public final static String MEDIA_URL = "media_url";
    public final static String MEDIA_METADATA= "metadata";
    public final static String FROMTYPE= "fromType";
}
