/*
 * Stand-in for the tablet's media provider (the platform's MediaStore, which Robolectric lacks): content://media
 * lists the emulated external storage's pictures, videos and songs (by file extension) with the columns the app
 * reads (_id, _data, _size, title, mime_type, width, height, duration, artist, album, album_id); the pictures'
 * "width> ? AND height> ?" selection is applied, and a delete by title removes the file. While the storage is not
 * mounted a query gives no cursor. Register with register().
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "_data", "_size", "title", "mime_type", "width", "height",
			"duration", "artist", "album", "album_id" };

	public static void register() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		String kind = kind(uri);
		MatrixCursor c = new MatrixCursor(COLUMNS);
		long id = 0;
		for (File f : files(Environment.getExternalStorageDirectory(), new ArrayList<File>())) {
			id++;
			String type = type(f);
			if (type == null || !type.startsWith(kind)) {
				continue;
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (kind.equals("image")) {
				BitmapFactory.decodeFile(f.getPath(), o);
				if (selection != null && selection.contains("width") && !(o.outWidth > Integer.parseInt(args[0]) && o.outHeight > Integer.parseInt(args[1]))) {
					continue;
				}
			}
			String name = f.getName();
			c.addRow(new Object[] { id, f.getPath(), f.length(), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
					type, o.outWidth, o.outHeight, 0L, "<unknown>", f.getParentFile().getName(), 0L });
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = 0;
		for (File f : files(Environment.getExternalStorageDirectory(), new ArrayList<File>())) {
			String name = f.getName().split("\\.")[0], type = type(f);
			if (type != null && type.startsWith(kind(uri)) && args != null && name.equals(args[0]) && f.delete()) {
				n++;
			}
		}
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	private static String kind(Uri uri) {
		String p = uri.getPath();
		return p.contains("/images/") ? "image" : p.contains("/video/") ? "video" : "audio";
	}

	private static String type(File f) {
		String n = f.getName(), ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		int i = Arrays.asList("jpg", "jpeg", "png", "gif", "mp4", "3gp", "mp3", "m4a", "ogg", "wav").indexOf(ext);
		return i < 0 ? null : new String[] { "image/jpeg", "image/jpeg", "image/png", "image/gif", "video/mp4", "video/3gpp",
				"audio/mpeg", "audio/mp4", "audio/ogg", "audio/x-wav" }[i];
	}

	private static List<File> files(File dir, List<File> out) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				files(f, out);
			} else {
				out.add(f);
			}
		}
		return out;
	}
}
