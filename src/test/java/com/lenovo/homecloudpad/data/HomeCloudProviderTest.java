/*
 * Exercises the app's content provider through a ContentResolver: one test inserts, queries,
 * updates and deletes download-task rows and checks each returned count, and the other round-trips
 * a setting, an auto-login and a sync-folder row. Selections name columns directly (task_flag,
 * file_path, user, device, username, deviceUuid, filepath), so they must keep matching the names
 * behind the HomeCloud table constants.
 */
package com.lenovo.homecloudpad.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lenovo.homecloudpad.data.HomeCloud.AutoLoginTableData;
import com.lenovo.homecloudpad.data.HomeCloud.SettingTableData;
import com.lenovo.homecloudpad.data.HomeCloud.SyncFolderTableData;
import com.lenovo.homecloudpad.data.HomeCloud.TaskDownLoadTableData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeCloudProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a task row for user "u" on device "d" with a file path and flag; the transfer size is
     * left unset.
     */
    private ContentValues task(String path, int flag) {
        ContentValues values = new ContentValues();
        values.put(TaskDownLoadTableData.TASK_FILE_URI, path);
        values.put(TaskDownLoadTableData.TASK_Flag, flag);
        values.put(TaskDownLoadTableData.TASK_USER, "u");
        values.put(TaskDownLoadTableData.TASK_DEVICE, "d");
        return values;
    }

    @Test
    public void tasksAreStoredFoundUpdatedAndDeleted() {
        // Three rows with flags 1, 2 and 3; only the first two match the query below.
        resolver.bulkInsert(TaskDownLoadTableData.CONTENT_URI,
                new ContentValues[] { task("|/Photo/a.jpg", 1), task("|/Photo/b.jpg", 2), task("x", 3) });
        // Bound in order to the four placeholders: flag 1 or 2, user u, device d.
        String[] args = { "1", "2", "u", "d" };
        Cursor cursor = resolver.query(TaskDownLoadTableData.CONTENT_URI, null,
                "(task_flag = ? or task_flag = ?) and user = ? and device = ?", args, "_id asc");
        // a.jpg and b.jpg match; x is excluded by its flag 3.
        assertEquals(2, cursor.getCount());
        // The test expects the first row by _id to be a.jpg, the first value of the bulk insert.
        cursor.moveToFirst();
        // sizes are parsed back with Long.parseLong, so an unset one reads "0"
        assertEquals("0", cursor.getString(cursor.getColumnIndex(TaskDownLoadTableData.TASK_FILE_TRANSIZE)));
        assertEquals("|/Photo/a.jpg", cursor.getString(cursor.getColumnIndex(TaskDownLoadTableData.TASK_FILE_URI)));
        cursor.close();

        // Sets the pause flag and a 4096-byte transfer size for b.jpg, matched by path, user,
        // device and flag 2, so exactly one row changes.
        ContentValues paused = new ContentValues();
        paused.put(TaskDownLoadTableData.TASK_PAUSE, "0");
        paused.put(TaskDownLoadTableData.TASK_FILE_TRANSIZE, 4096L);
        assertEquals(1, resolver.update(TaskDownLoadTableData.CONTENT_URI, paused,
                "file_path= ? and user = ? and device = ? and task_flag=?", new String[] { "|/Photo/b.jpg", "u", "d", "2" }));
        // Flag 3 matches only the x row.
        assertEquals(1, resolver.delete(TaskDownLoadTableData.CONTENT_URI, "user = ? and device = ? and task_flag=? ",
                new String[] { "u", "d", "3" }));
        // A null selection removes every remaining row: a.jpg and b.jpg.
        assertEquals(2, resolver.delete(TaskDownLoadTableData.CONTENT_URI, null, null));
    }

    @Test
    public void settingLoginAndSyncRowsRoundTrip() {
        ContentValues setting = new ContentValues();
        setting.put(SettingTableData.USERNAME, "u");
        setting.put(SettingTableData.DEVICE_UUID, "box");
        setting.put(SettingTableData.LAST_PICTURE_UPLOAD_POSITION, "|/Photo");
        resolver.insert(SettingTableData.CONTENT_URI, setting);
        ContentValues moved = new ContentValues();
        moved.put(SettingTableData.LAST_PICTURE_UPLOAD_POSITION, "|/Photo/2013");
        // The setting row is keyed by user and device uuid; the update moves its picture position
        // one folder down.
        assertEquals(1, resolver.update(SettingTableData.CONTENT_URI, moved, "username = ? and deviceUuid = ?",
                new String[] { "u", "box" }));

        ContentValues login = new ContentValues();
        login.put(AutoLoginTableData.USER, "u");
        login.put(AutoLoginTableData.PASSWORD, "secret");
        login.put(AutoLoginTableData.DEVICE_UUID, "box");
        resolver.insert(AutoLoginTableData.CONTENT_URI, login);

        ContentValues sync = new ContentValues();
        sync.put(SyncFolderTableData.FILEPATH, "a/b.txt");
        sync.put(SyncFolderTableData.TYPE, "0");
        sync.put(SyncFolderTableData.LASTMODIFYTIME, "1386000000000");
        resolver.insert(SyncFolderTableData.CONTENT_URI, sync);

        // Reads back only picture_position, so index 0 is the updated value.
        Cursor cursor = resolver.query(SettingTableData.CONTENT_URI, new String[] { "picture_position" },
                "username = ? and deviceUuid = ?", new String[] { "u", "box" }, null);
        cursor.moveToFirst();
        assertEquals("|/Photo/2013", cursor.getString(0));
        cursor.close();
        // The projection order puts password at index 1.
        cursor = resolver.query(AutoLoginTableData.CONTENT_URI, new String[] { "user", "password" }, "deviceUuid = ?",
                new String[] { "box" }, null);
        cursor.moveToFirst();
        assertEquals("secret", cursor.getString(1));
        cursor.close();
        cursor = resolver.query(SyncFolderTableData.CONTENT_URI, null, "filepath = ?", new String[] { "a/b.txt" }, null);
        cursor.moveToFirst();
        // The modify time was stored as a string and is expected back unchanged.
        assertEquals("1386000000000", cursor.getString(cursor.getColumnIndex("lastmodifytime")));
        cursor.close();
    }
}
