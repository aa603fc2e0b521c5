/*
 * Exercises FileTools' path mapping, file-name checks and local move. The first three tests call
 * static helpers directly and compare strings or toasts. The last test runs two moves that finish
 * in the background and uses the static FileTools.moveCount as a countdown: the test sets it to
 * the number of moves and waits for zero while idling the main looper.
 */
package com.lenovo.homecloudpad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {

    @Test
    public void listPathsBecomeTheBoxPaths() {
        // As asserted, null stays null, a bare "|" is kept, a leading "|/" is dropped, and a path
        // without that prefix comes back unchanged.
        assertNull(FileTools.getPublicPath(null));
        assertEquals("|", FileTools.getPublicPath("|"));
        assertEquals("Music", FileTools.getPublicPath("|/Music"));
        assertEquals("Public/share/u", FileTools.getPublicPath("|/Public/share/u"));
        assertEquals("Private/u/a", FileTools.getPublicPath("Private/u/a"));
    }

    @Test
    public void syncPathsAreRelativeToTheSyncFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // With flag 1, a leading slash, a "Private/u/Auto_Sync/" prefix or no prefix all map to
        // the same relative path; with 0, the prefix stripped is SYNC_FOLDER_ROOT plus "/box/u".
        assertEquals("a/b.txt", FileTools.getSyncPath(context, "/Private/u/Auto_Sync/a/b.txt", 1));
        assertEquals("a/b.txt", FileTools.getSyncPath(context, "Private/u/Auto_Sync/a/b.txt", 1));
        assertEquals("a/b.txt", FileTools.getSyncPath(context, "a/b.txt", 1));
        assertEquals("a/b.txt", FileTools.getSyncPath(context, Constant.SYNC_FOLDER_ROOT + "/box/u/a/b.txt", 0));
    }

    @Test
    public void namesWithReservedCharactersAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the two refused names show a toast, giving a count of 2; the latest comes from the
        // call passing true, and its text starts with the folder wording.
        assertTrue(FileTools.checkFileName(context, "holiday 2013", true));
        assertFalse(FileTools.checkFileName(context, "a:b", false));
        assertFalse(FileTools.checkFileName(context, "a/b", true));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A folder name"));
    }

    @Test
    public void localMoveIntoTheSameTreeIsRefusedAndTheListsReload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(activity.getCacheDir(), "move");
        File src = new File(root, "src");
        File dest = new File(root, "dest");
        src.mkdirs();
        dest.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(src, "a.txt"));
        out.write("abc".getBytes());
        out.close();

        CircleProgressDialog dialog = CircleProgressDialog.getInstance(activity);
        // Set to the number of moves before either starts; each finished move counts it down, and
        // the loop below waits for zero.
        FileTools.moveCount = 2;
        FileTools.moveFile(activity, src.getPath(), dest.getPath(), dialog);
        // The target lies inside its own source tree, so this move is refused, and the first
        // move's result must survive unchanged.
        FileTools.moveFile(activity, dest.getPath(), new File(dest, "src").getPath(), dialog);
        // At most 100 waits of 10 ms, about one second.
        for (int i = 0; i < 100 && FileTools.moveCount > 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertFalse(src.exists());
        // "abc" is 3 bytes, so the length shows the file content moved with its folder.
        assertEquals(3, new File(dest, "src/a.txt").length());
        assertFalse(dialog.isShowing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be the one that makes the local file lists reload.
        assertEquals(Constant.LOCALFILE_LIST_UPDATA, sent.get(sent.size() - 1).getAction());
    }
}
