package com.lenovo.homecloudpad.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths, times, sizes and types of files, and the local file operations.
 * A list path is "|" for the public root, "|/Top/sub" below it, "Private/&lt;user&gt;/..." in the
 * private tree and null for the private root; the box takes it without the leading "|/".
 */
public class FileTools {

	private static final String TAG = "FileTools";
	private static final String SEP = "|";
	// the box's mtime, as getLocalTime gives it
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SHOW_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	// Private/<user>/Auto_Sync, the box's sync folder, with or without a leading "/"
	private static final String HCC_SYNC_FOLDER = "^/?Private/[^/]+/Auto_Sync(/|$)";

	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "wmv", "mov", "flv",
			"rm", "rmvb", "mpg", "mpeg", "ts", "m4v", "asf", "webm");
	private static final List<String> PICTURE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "wma", "aac", "flac", "ogg", "m4a",
			"ape", "amr", "mid", "midi");

	private static final ExecutorService LOCAL_FILE_EXECUTOR = Executors.newSingleThreadExecutor();

	/** Sources left in the running local copy and move; the caller sets them first. */
	public static int copyCount;
	public static int moveCount;

	/**
	 * @return the path the box takes for a list path: "|/Photo/a" gives "Photo/a"; "|", null and
	 *         private paths come back as they are
	 */
	public static String getPublicPath(String path) {
		if (path == null || SEP.equals(path) || !path.startsWith(SEP)) {
			return path;
		}
		return path.startsWith(SEP + "/") ? path.substring(2) : path.substring(1);
	}

	/**
	 * @return the title of a folder: the tree's name at a root, else the folder's own name
	 */
	public static String getTitle(Context context, String path) {
		if (path == null || path.matches("Private/[^/]+/?")) {
			return context.getString(R.string.private_file_btn);
		}
		if (SEP.equals(path)) {
			return context.getString(R.string.public_file_btn);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Folders first, then by name, case ignored.
	 */
	public static void sortList(Context context, List<FileListAdatperData> list) {
		Collections.sort(list, new Comparator<FileListAdatperData>() {
			@Override
			public int compare(FileListAdatperData a, FileListAdatperData b) {
				if (a.isFolder() != b.isFolder()) {
					return a.isFolder() ? -1 : 1;
				}
				return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getFileName()),
						String.valueOf(b.getFileName()));
			}
		});
	}

	/**
	 * @return an mtime as shown, to the minute; text of another form as it is
	 */
	public static String getTime(String time) {
		if (time == null) {
			return "";
		}
		try {
			return new SimpleDateFormat(SHOW_TIME_FORMAT, Locale.US).format(new SimpleDateFormat(TIME_FORMAT,
					Locale.US).parse(time));
		} catch (ParseException e) {
			return time;
		}
	}

	public static String getLocalTime(long time) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(time));
	}

	/**
	 * @return the box's mtime as epoch milliseconds, "0" when it can't be read
	 */
	public static String getLongTime(String time) {
		if (time == null) {
			return "0";
		}
		if (time.matches("\\d+")) {
			return time;
		}
		try {
			return String.valueOf(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime());
		} catch (ParseException e) {
			return "0";
		}
	}

	/**
	 * @return the time in GMT, as fileTouch and dirTouch take it
	 */
	public static String getGMTDateStr(long time) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	public static String sizeFormat(long size) {
		return CommonUtil.getSize(size);
	}

	private static String extension(String name) {
		return name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	}

	/**
	 * @return 'p' picture, 'v' video, 'm' music, 'e' anything else
	 */
	public static char getType(String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') == -1) {
			return 'e';
		}
		switch (getFileType(extension(fileName))) {
		case 0:
			return 'v';
		case 1:
			return 'p';
		case 2:
			return 'm';
		default:
			return 'e';
		}
	}

	/**
	 * @return 0 video, 1 image, 2 audio, 3 anything else
	 */
	public static int getFileType(String extension) {
		String ext = extension == null ? "" : extension.toLowerCase(Locale.US);
		if (VIDEO.contains(ext)) {
			return 0;
		}
		if (PICTURE.contains(ext)) {
			return 1;
		}
		return MUSIC.contains(ext) ? 2 : 3;
	}

	@SuppressWarnings("deprecation")
	public static Drawable getLogoDrawable(Context context, File file) {
		int id = R.drawable.file;
		if (file.isDirectory()) {
			id = R.drawable.folder;
		} else if (getType(file.getName()) == 'p') {
			id = R.drawable.photo_file;
		} else if (getType(file.getName()) == 'v') {
			id = R.drawable.video_file;
		} else if (getType(file.getName()) == 'm') {
			id = R.drawable.music_file;
		}
		return context.getResources().getDrawable(id);
	}

	/**
	 * @return the album's cover from the media store, else the default cover when allowDefault,
	 *         else null
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		Bitmap bitmap = null;
		if (albumId >= 0) {
			Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e(TAG, "no artwork for song " + songId);
			} finally {
				close(in);
			}
		}
		if (bitmap == null && allowDefault) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_album_default_cover);
		}
		return bitmap;
	}

	/**
	 * @return free bytes of the external storage
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailaleSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * @return the size of the external storage, formatted
	 */
	@SuppressWarnings("deprecation")
	public static String getAllSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return sizeFormat((long) stat.getBlockCount() * stat.getBlockSize());
	}

	/**
	 * @return when the next sync is due: in a day for 1, in an hour for 0
	 */
	public static long getTimeByHourOrDay(Context context, int day) {
		return System.currentTimeMillis() + (day == 1 ? 24L : 1L) * 60 * 60 * 1000;
	}

	/**
	 * @param kind 1: a path on the box, under Private/&lt;user&gt;/Auto_Sync; 0: a local path,
	 *            under Constant.SYNC_FOLDER_ROOT/&lt;box&gt;/&lt;user&gt;
	 * @return the path relative to the sync folder; a relative path comes back as it is
	 */
	public static String getSyncPath(Context context, String path, int kind) {
		if (kind == 1) {
			return path.replaceFirst(HCC_SYNC_FOLDER, "");
		}
		return path.replaceFirst("^" + java.util.regex.Pattern.quote(Constant.SYNC_FOLDER_ROOT) + "/[^/]+/[^/]+/", "");
	}

	/**
	 * Tells the user and returns false when the name holds a character that file names can't.
	 */
	public static boolean checkFileName(Context context, String name, boolean isDir) {
		if (name.matches(".*[\\\\/:*?\"<>|].*")) {
			Toast.makeText(context, isDir ? R.string.folder_name_invalid : R.string.file_name_invalid,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * @return true when destFolder is srcFolder or lies below it
	 */
	public static boolean isSubFolder(String srcFolder, String destFolder) {
		return destFolder.equals(srcFolder) || destFolder.startsWith(srcFolder + "/");
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static void deleteDirectory(String path) {
		deleteAllFile(path);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void deleteAllFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFile(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * Empties the cache of files downloaded to share.
	 */
	public static void deleteShareFile() {
		File[] files = new File(Constant.SHARE_CACHE_FOLDER).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteAllFile(file.getPath());
			}
		}
	}

	public static void writeLogToSD(byte[] data) {
		File folder = new File(Constant.LOG_FOLDER);
		folder.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
					.format(new Date()) + ".log"));
			out.write(data);
		} catch (IOException e) {
			Log.e(TAG, "writeLogToSD: " + e);
		} finally {
			close(out);
		}
	}

	/**
	 * Copies the file or folder into destDir in the background; after the last of copyCount
	 * sources the dialog goes and the local file lists reload.
	 */
	public static void copyFile(Context context, String srcPath, String destDir, CircleProgressDialog dialog) {
		transfer(context, srcPath, destDir, dialog, false);
	}

	/**
	 * As copyFile, for moveCount sources, and the sources go.
	 */
	public static void moveFile(Context context, String srcPath, String destDir, CircleProgressDialog dialog) {
		transfer(context, srcPath, destDir, dialog, true);
	}

	/**
	 * Deletes the file or folder and reloads the local file lists.
	 */
	public static void removeFile(Context context, File file) {
		deleteAllFile(file.getPath());
		context.sendBroadcast(new Intent(Constant.LOCALFILE_LIST_UPDATA));
	}

	private static void transfer(final Context context, final String srcPath, final String destDir,
			final CircleProgressDialog dialog, final boolean move) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		LOCAL_FILE_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File src = new File(srcPath);
				File dest = new File(destDir, src.getName());
				int error = 0;
				// nothing to do in its own folder, and a folder can't go into itself
				if (!isSubFolder(src.getPath(), dest.getPath())) {
					boolean existed = dest.exists();
					try {
						if (!move || !src.renameTo(dest)) {
							copy(src, dest);
							if (move) {
								deleteAllFile(srcPath);
							}
						}
					} catch (IOException e) {
						Log.e(TAG, (move ? "move " : "copy ") + srcPath + ": " + e);
						if (!existed) {
							deleteAllFile(dest.getPath());
						}
						error = move ? R.string.file_list_movefail : R.string.file_list_copyfail;
					}
				}
				final int failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure != 0) {
							Toast.makeText(context, failure, Toast.LENGTH_LONG).show();
						}
						int left = move ? --moveCount : --copyCount;
						if (left <= 0) {
							dialog.dismiss();
							context.sendBroadcast(new Intent(Constant.LOCALFILE_LIST_UPDATA));
						}
					}
				});
			}
		});
	}

	private static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(dest, child.getName()));
				}
			}
			return;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
