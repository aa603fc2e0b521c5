/*
 * Serves the app's SQLite database through a ContentProvider, mapping each request URI to a table
 * by its first path segment. DatabaseHelper creates the tables the first time the database is
 * opened. Each query, insert, update and delete passes the caller's values, selection and
 * arguments straight to SQLiteDatabase, and the provider adds no conditions of its own.
 */
package com.lenovo.homecloudpad.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lenovo.homecloudpad.data.HomeCloud.AutoLoginTableData;
import com.lenovo.homecloudpad.data.HomeCloud.SettingTableData;
import com.lenovo.homecloudpad.data.HomeCloud.SyncFolderTableData;
import com.lenovo.homecloudpad.data.HomeCloud.TaskDownLoadTableData;

/**
 * The app's local database (HomeCloud.db) under HomeCloud.AUTHORITY: content://AUTHORITY/&lt;table&gt;
 * for the tables setting, autologin, synctable and taskdownload.
 */
public class HomeCloudProvider extends ContentProvider {

	/**
	 * Accepted table names; table() rejects any first segment not listed here, so a new table
	 * needs an entry here as well as a CREATE in onCreate.
	 */
	private static final String[] TABLES = { HomeCloud.SETTING_TABLE_NAME, HomeCloud.AUTO_LOGIN_TABLE_NAME,
			HomeCloud.SYNC_FOLDER_TABLE_NAME, HomeCloud.TASK_DOWNLOAD_TABLE };

	private DatabaseHelper mOpenHelper;

	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, HomeCloud.DATABASE_NAME, null, HomeCloud.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when HomeCloud.db does not exist yet; every setting column is TEXT, so
			// numbers and flags stored there come back as strings.
			db.execSQL("CREATE TABLE " + HomeCloud.SETTING_TABLE_NAME + " (" + SettingTableData._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SettingTableData.USERNAME + " TEXT, "
					+ SettingTableData.DEVICE_UUID + " TEXT, " + SettingTableData.TRANSMISSION_DATA_IN_WIFI + " TEXT, "
					+ SettingTableData.AUTOMATIC_BACKUP_LOCAL_ALBLUM + " TEXT, " + SettingTableData.DELLOCAL_PIC_AFTERUPLOAD
					+ " TEXT, " + SettingTableData.BACKUP_TO_PRIVATE_FOLDER + " TEXT, " + SettingTableData.BACKUPFILETYPE
					+ " TEXT, " + SettingTableData.SYSCTIME + " TEXT, " + SettingTableData.SYSCRULE + " TEXT, "
					+ SettingTableData.PICTURE_DEFAULT_BROADCAST_To + " TEXT, "
					+ SettingTableData.PICTURE_DEFAULT_BROADCAST_To_NAME + " TEXT, "
					+ SettingTableData.VIDEO_DEFAULT_BROADCAST_To + " TEXT, " + SettingTableData.VIDEO_DEFAULT_BROADCAST_To_NAME
					+ " TEXT, " + SettingTableData.MUSIC_DEFAULT_BROADCAST_To + " TEXT, "
					+ SettingTableData.MUSIC_DEFAULT_BROADCAST_To_NAME + " TEXT, "
					+ SettingTableData.LAST_PICTURE_UPLOAD_POSITION + " TEXT, " + SettingTableData.LAST_VIDEO_UPLOAD_POSITION
					+ " TEXT, " + SettingTableData.LAST_MUSIC_UPLOAD_POSITION + " TEXT, "
					+ SettingTableData.LAST_FILE_UPLOAD_POSITION + " TEXT, " + SettingTableData.LAST_SYN_TIME + " TEXT, "
					+ SettingTableData.LAST_BACKUP_TIME + " TEXT)");
			db.execSQL("CREATE TABLE " + HomeCloud.AUTO_LOGIN_TABLE_NAME + " (" + AutoLoginTableData._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + AutoLoginTableData.USER + " TEXT, "
					+ AutoLoginTableData.PASSWORD + " TEXT, " + AutoLoginTableData.DEVICE_UUID + " TEXT)");
			db.execSQL("CREATE TABLE " + HomeCloud.SYNC_FOLDER_TABLE_NAME + " (" + SyncFolderTableData._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SyncFolderTableData.FILEPATH + " TEXT, "
					+ SyncFolderTableData.TYPE + " TEXT, " + SyncFolderTableData.LASTMODIFYTIME + " TEXT)");
			// sizes are read back with getString and Long.parseLong, so they are never NULL
			db.execSQL("CREATE TABLE " + HomeCloud.TASK_DOWNLOAD_TABLE + " (" + TaskDownLoadTableData._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TaskDownLoadTableData.TASK_USER + " TEXT, "
					+ TaskDownLoadTableData.TASK_DEVICE + " TEXT, " + TaskDownLoadTableData.TASK_FILE_NAME + " TEXT, "
					+ TaskDownLoadTableData.TASK_FILE_TYPE + " TEXT, " + TaskDownLoadTableData.TASK_FILE_SIZE
					+ " INTEGER NOT NULL DEFAULT 0, " + TaskDownLoadTableData.TASK_FILE_TRANSIZE
					+ " INTEGER NOT NULL DEFAULT 0, " + TaskDownLoadTableData.TASK_FILE_URI + " TEXT, "
					+ TaskDownLoadTableData.TASK_Flag + " INTEGER, " + TaskDownLoadTableData.TASK_PAUSE + " TEXT, "
					+ TaskDownLoadTableData.TASK_STATUS + " TEXT, " + TaskDownLoadTableData.TASK_SRC + " TEXT)");
		}

		/**
		 * Makes no change when DATABASE_VERSION rises, so an existing database keeps the tables it
		 * was created with.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
		// getWritableDatabase call, so this does no disc work.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * @return the table a content URI names
	 */
	private static String table(Uri uri) {
		String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		for (String table : TABLES) {
			if (table.equals(name)) {
				return table;
			}
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always the directory form, for example
		// vnd.android.cursor.dir/vnd.HomeCloudProvider.synctable, even for a URI ending in an id.
		return "vnd.android.cursor.dir/vnd.HomeCloudProvider." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
		// insert returns -1 when the row cannot be added, reported as null; otherwise id 7 on
		// .../taskdownload gives .../taskdownload/7.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection removes every row of the table.
		return mOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}
}
