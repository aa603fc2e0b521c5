/*
 * Tests UpdateManager's download path with a JDK HttpServer on a fixed local port for each test.
 * setVersionInfo gives the file name and URL, showNoticeDialog opens the notice, and clicking its
 * positive button starts the download. The download ends either with an install intent for the
 * saved file or with a failure toast and no file. Each test stops its server in finally, so the
 * port is freed even when an assertion fails.
 */
package com.lenovo.homecloudpad.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Runs the main looper and polls for a started activity at most 400 times at 5 ms; it returns
     * null on timeout, so the caller's install.getAction() then throws.
     */
    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void acceptedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Each byte is the low 8 bits of its index, so index 300 holds 44, and the saved file can
        // be compared exactly.
        final byte[] apk = new byte[100000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18111), 0);
        // The exact length is sent as Content-Length, which lets the client know the total and
        // finish its progress at 100.
        server.createContext("/app/HomeCloud_2.0.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UpdateManager manager = new UpdateManager(activity);
            manager.setVersionInfo("HomeCloud_2.0.apk", "http://127.0.0.1:18111/app/HomeCloud_2.0.apk");
            manager.showNoticeDialog();
            // Right after showNoticeDialog the latest dialog is the notice, whose positive button
            // accepts the update.
            AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the click's posted work, including showing the progress dialog, before the wait
            // begins.
            shadowOf(Looper.getMainLooper()).idle();

            Intent install = awaitStartedActivity(activity);
            File file = new File(Constant.BEACON_ROOT, "HomeCloud_2.0.apk");
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(file.getPath(), install.getData().getPath());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // After the notice, the latest dialog is the download's progress dialog; it must read
            // 100 and be dismissed.
            ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(100, progress.getProgress());
            assertFalse(progress.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadIsReportedAndNothingIsInstalled() throws Exception {
        // No context is registered, so the JDK server answers every request with 404, which makes
        // the download fail.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18112), 0);
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UpdateManager manager = new UpdateManager(activity);
            manager.setVersionInfo("missing.apk", "http://127.0.0.1:18112/missing.apk");
            manager.showNoticeDialog();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits about two seconds at most for the failure toast, running the main looper
            // meanwhile.
            for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(activity.getString(R.string.upgrade_download_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The failed download leaves no file under the requested name.
            assertFalse(new File(Constant.BEACON_ROOT, "missing.apk").exists());
        } finally {
            server.stop(0);
        }
    }
}
