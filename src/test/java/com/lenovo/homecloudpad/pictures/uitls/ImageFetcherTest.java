/*
 * Loads pictures through ImageFetcher into ImageViews from a PNG in app storage, a loopback HTTP
 * server, a port that gains a server only after a first failed try, and a missing file. load()
 * starts one request and polls until the listener reports completion or failure. assertShown()
 * then checks the bitmap size, that the view shows the same bitmap, and the disk-cache file named
 * by the URL's hashCode.
 */
package com.lenovo.homecloudpad.pictures.uitls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.homecloudpad.pictures.cache.StorageOperation;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Pictures reach their views through ImageFetcher and the shared ImageLoad. */
@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the listener; they persist across load() calls in one test, so a later load must
     * reset them to wait on its own outcome.
     */
    private Bitmap loaded;
    private FailDisplayReason failed;

    /** A server on this port that answers the path with a 40x30 picture. */
    private static HttpServer serve(int port, String path) throws Exception {
        // Encoded once; each request to the path gets the same 200 response with this body.
        final byte[] body = png(40, 30);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 40x30 RGB image, written as PNG by ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private ImageView load(String url) throws Exception {
        ImageView view = new ImageView(app);
        // A 100x100 view; assertShown expects the bitmap unscaled at 40x30.
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        ImageFetcher fetcher = new ImageFetcher(app, 120);
        // The cache under the "image" subdirectory is where assertShown looks for the saved file.
        fetcher.addImageCache(new ImageCache.ImageCacheParams(app, "image"));
        fetcher.loadImage(url, view, new ImageLoadingListener() {
            public void onLoadingStart() {
            }

            public void onLoadingFailed(FailDisplayReason reason) {
                failed = reason;
            }

            public void onLoadingComplete(Bitmap bitmap) {
                loaded = bitmap;
            }

            public void onLoadingCancelled() {
            }
        });
        // Up to 250 waits of 20 ms (about 5 s), idling the main looper each time so the listener
        // callbacks posted there run.
        for (int i = 0; i < 250 && loaded == null && failed == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    private void assertShown(ImageView view, String url) {
        assertNull(failed);
        assertEquals(40, loaded.getWidth());
        assertEquals(30, loaded.getHeight());
        assertSame(loaded, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The expected cache name is the decimal hashCode of the full URL, inside the image folder
        // of the cache directory.
        File cached = new File(StorageOperation.getCacheDirectory(app), "image/" + url.hashCode());
        assertTrue(cached.length() > 0);
    }

    @Test
    public void loadsAFileUriIntoTheView() throws Exception {
        File file = new File(app.getFilesDir(), "photo.png");
        OutputStream out = new FileOutputStream(file);
        out.write(png(40, 30));
        out.close();
        // The file: URI string is both the request and the cache key.
        String url = file.toURI().toString();
        assertShown(load(url), url);
    }

    @Test
    public void loadsAnHttpUrlIntoTheView() throws Exception {
        HttpServer server = serve(18100, "/art.png");
        try {
            String url = "http://127.0.0.1:18100/art.png";
            assertShown(load(url), url);
        } finally {
            server.stop(0);
        }
    }

    /** A download that could not start is not held as running, so asking again loads the picture. */
    @Test
    public void aPictureWhoseServerWasDownLoadsWhenAskedAgain() throws Exception {
        String url = "http://127.0.0.1:18101/late.png";
        // Nothing listens on 18101 yet, so the first load fails with IO_ERROR.
        load(url);
        assertEquals(FailDisplayReason.IO_ERROR, failed);
        HttpServer server = serve(18101, "/late.png");
        try {
            // Cleared so the wait loop waits for the second load's outcome; loaded is still null
            // from the failed one.
            failed = null;
            assertShown(load(url), url);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingPictureIsReportedAsAnIoError() throws Exception {
        // A file: URI to a file that was never written.
        load(new File(app.getFilesDir(), "none.png").toURI().toString());
        assertEquals(FailDisplayReason.IO_ERROR, failed);
        assertNull(loaded);
    }
}
