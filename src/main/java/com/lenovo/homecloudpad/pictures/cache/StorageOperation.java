package com.lenovo.homecloudpad.pictures.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The image disc cache folder and the copy loop that fills it.
 */
public class StorageOperation {

    /**
     * The "images" folder of the app's external cache, or of its internal cache when no external
     * storage is mounted; made if missing.
     */
    public static File getCacheDirectory(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "images");
        dir.mkdirs();
        return dir;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
