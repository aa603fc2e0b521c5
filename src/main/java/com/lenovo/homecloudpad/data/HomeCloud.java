package com.lenovo.homecloudpad.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class HomeCloud {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "HomeCloud.db";
	/**
	 * This must match the authority the provider is registered under, or no provider will answer
	 * the CONTENT_URI values built from it.
	 */
	public static final String AUTHORITY = "com.lenovo.homecloud.data.HomeCloud";
	/**
	 * Several nested classes repeat these table names in their own constants, so renaming a table
	 * means changing both places.
	 */
	public static final String UPLOAD_TABLE_NAME = "upload";
	public static final String AUTO_LOGIN_TABLE_NAME = "autologin";
	public static final String SYNC_FOLDER_TABLE_NAME = "synctable";
	public static final String SETTING_TABLE_NAME = "setting";
	public static final String HAS_UPLOAD_TABLE = "hasuploadtable";
	public static final String TASK_DOWNLOAD_TABLE = "taskdownload";
	
	@SuppressWarnings("all")
	public static final class MediaData implements BaseColumns {
		/**
		 * The private constructor keeps this constant holder from being instantiated.
		 */
		private MediaData() {
		}

		public static final String TABLE_NAME = "mediatable";
		public static final String TITLE = "title";
		public static final String ALBUM = "album";
		public static final String MEDIA_TYPE = "mediaType";
		public static final String URL = "url";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		/**
		 * "_id desc" puts the row with the highest id first.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id desc";
		/**
		 * The "vnd.android.cursor.dir" prefix marks a URI that returns a set of rows rather than a
		 * single item.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.mediatable";
	}
	
	@SuppressWarnings("all")
	public static final class SettingTableData implements BaseColumns {
		private SettingTableData() {
		}

		/**
		 * Same value as the outer SETTING_TABLE_NAME.
		 */
		public static final String TABLE_NAME = "setting";
		/**
		 * The string values, not the constant names, are the stored column names, so they have to
		 * stay exactly as written to match existing rows.
		 */
		public static final String BACKUP_TO_PRIVATE_FOLDER = "BacktoPrivateFloder";
		public static final String AUTOMATIC_BACKUP_LOCAL_ALBLUM = "automaticBackupLocalAlbum";
		public static final String DELLOCAL_PIC_AFTERUPLOAD = "delLocalPicAfterUpload";
		public static final String BACKUPFILETYPE = "backupFileType";
		public static final String SYSCTIME = "syscTime";
		public static final String SYSCRULE = "syscRule";
		public static final String TRANSMISSION_DATA_IN_WIFI = "transmissionDataInWiFi";
		public static final String PICTURE_DEFAULT_BROADCAST_To_NAME = "pictureDefaultBroadcastToName";
		public static final String PICTURE_DEFAULT_BROADCAST_To = "pictureDefaultBroadcastTo";
		public static final String VIDEO_DEFAULT_BROADCAST_To_NAME = "videoDefaultBroadcastToName";
		public static final String VIDEO_DEFAULT_BROADCAST_To = "videoDefaultBroadcastTo";
		public static final String MUSIC_DEFAULT_BROADCAST_To_NAME = "musicDefaultBroadcastToName";
		public static final String MUSIC_DEFAULT_BROADCAST_To = "musicDefaultBroadcastTo";
		public static final String USERNAME = "username";
		public static final String DEVICE_UUID = "deviceUuid";
		public static final String LAST_PICTURE_UPLOAD_POSITION = "picture_position";
		public static final String LAST_VIDEO_UPLOAD_POSITION = "video_position";
		public static final String LAST_MUSIC_UPLOAD_POSITION = "music_position";
		public static final String LAST_FILE_UPLOAD_POSITION = "file_position";
		public static final String LAST_SYN_TIME = "last_syn_time";
		public static final String LAST_BACKUP_TIME = "last_backup_time";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String DEFAULT_SORT_ORDER = "_id desc";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.setting";
	}
	
	@SuppressWarnings("all")
	public static final class UploadTableData implements BaseColumns {
		private UploadTableData() {
		}

		public static final String TABLE_NAME = "upload";

		public static final String UPLOAD_SRC_PATH = "uploadSrcPath";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String DEFAULT_SORT_ORDER = "dtstart desc";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.upload";
	}
	
	@SuppressWarnings("all")
	public static final class AutoLoginTableData implements BaseColumns {
		private AutoLoginTableData() {
		}

		public static final String TABLE_NAME = "autologin";

		public static final String USER = "user";
		public static final String PASSWORD = "password";
		/**
		 * Uses the same column name as SettingTableData.DEVICE_UUID, but in a different table.
		 */
		public static final String DEVICE_UUID = "deviceUuid";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String DEFAULT_SORT_ORDER = "_id desc";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.autologin";
	}
	
	@SuppressWarnings("all")
	public static final class SyncFolderTableData implements BaseColumns {
		private SyncFolderTableData() {
		}

		public static final String TABLE_NAME = "synctable";

		public static final String FILEPATH = "filepath";
		public static final String LASTMODIFYTIME = "lastmodifytime";
		public static final String TYPE = "type";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String DEFAULT_SORT_ORDER = "_id desc";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.synctable";
	}
	
	@SuppressWarnings("all")
    public static final class TaskDownLoadTableData implements BaseColumns {
	    private TaskDownLoadTableData() {}
	    /**
	     * Here the table-name constant is TASK_DOWNLOAD_TABLE rather than TABLE_NAME, and
	     * CONTENT_URI below is built from it.
	     */
	    public static final String TASK_DOWNLOAD_TABLE = "taskdownload";
	    
	    /**
	     * Uses the same "user" column name as AutoLoginTableData.USER, but in a separate table.
	     */
	    public static final String TASK_USER = "user";
	    public static final String TASK_FILE_NAME = "file_name";
	    public static final String TASK_FILE_TYPE = "file_type";
	    public static final String TASK_FILE_SIZE = "file_size";
	    public static final String TASK_FILE_TRANSIZE = "tran_size";
	    /**
	     * The constant is named for a URI, but the stored column is "file_path".
	     */
	    public static final String TASK_FILE_URI = "file_path";
	    public static final String TASK_DEVICE = "device";
	    public static final String TASK_STATUS = "status";
	    public static final String TASK_Flag = "task_flag";
	    public static final String TASK_PAUSE = "pause";
	    public static final String TASK_SRC = "src";
	    public static final Uri CONTENT_URI = Uri.parse("content://"
	            + AUTHORITY + "/" + TASK_DOWNLOAD_TABLE);
	    public static final String DEFAULT_SORT_ORDER = "_id desc";
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.HomeCloudProvider.taskdownload";
    }
}
