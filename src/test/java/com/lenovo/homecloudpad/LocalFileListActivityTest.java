/*
 * Drives the local-file browsers with Robolectric without launching the whole app. Each test
 * writes real files under the emulated storage, builds the screen, adds it to AppHost as the only
 * shown screen and reads the grid's entries back by name. The copy test opens a second browser on
 * top to pick the target folder, and it waits on the screen count to know which browser is
 * showing. Entries are read in sorted order, and selection goes through the grid's long-press
 * listener followed by taps.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.lenovo.homecloudpad.asynctask.TaskServiceTest;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.HCCDeviceData;
import com.lenovo.homecloudpad.data.HomeCloudData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The local folders' browsers. The download folder's: copy a file into a folder picked on a second browser from the storage root, then delete the original. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LocalFileListActivityTest {
	private File dir, keep;
	private AppHost host;

	@Before
	public void start() throws Exception {
		// The download folder is emptied and then given only a.txt, so the first listing is
		// exactly that file.
		dir = new File(Constant.LOCAL_DOWNLOAD_FOLDER);
		keep = new File(Environment.getExternalStorageDirectory(), "keep");
		TaskServiceTest.delete(dir);
		dir.mkdirs();
		keep.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());
		host = new AppHost();
		AppHost.current = host;
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void copiesIntoAFolderAndDeletes() throws Exception {
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(LocalFileListActivity.class,
				new Intent(host.app, LocalFileListActivity.class).setFlags(3)).setup(), null, -1));
		host.runFor(200);
		assertEquals("[a.txt]", names().toString());
		select("a.txt");
		host.click("muti_copyto");
		// Copy-to opens a second browser, and a screen count of 2 shows that it is on top.
		host.until(() -> host.screens.size() == 2);
		open("keep");
		host.click("start_operation");
		File copy = new File(keep, "a.txt");
		host.until(copy::exists);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(copy.toPath()));
		// Copying leaves the original in the download folder.
		assertTrue(new File(dir, "a.txt").exists());

		// left_button closes the picker, and the count falling back to 1 shows the download
		// folder's browser is on top again.
		host.click("left_button");
		host.until(() -> host.screens.size() == 1);
		select("a.txt");
		host.click("muti_delete");
		// Delete asks for confirmation first, and the dialog's second button confirms it.
		ShadowDialog.getLatestDialog().findViewById(host.app.getResources().getIdentifier("dialog_button2", "id",
				host.app.getPackageName())).performClick();
		host.until(() -> !new File(dir, "a.txt").exists());
		// Deleting the original leaves the copy in keep, and the grid then empties once its
		// listing catches up.
		assertTrue(copy.exists());
		host.until(() -> names().isEmpty());
	}

	/** The sync folder's browser lists the folder of this box and user, and opens a folder in it. */
	@Test
	public void browsesTheSyncFolder() throws Exception {
		HCCDeviceData device = new HCCDeviceData();
		device.setName("Home Cloud");
		((BeaconApplication) host.app).setHccDevice(device);
		HomeCloudData.setUserName("admin");
		// The sync folder path is the root, then the device name, then the user name, matching the
		// device and user set just above.
		File root = new File(Constant.SYNC_FOLDER_ROOT + "/Home Cloud/admin");
		TaskServiceTest.delete(root);
		new File(root, "trip").mkdirs();
		Files.write(new File(root, "trip/day1.txt").toPath(), "sun".getBytes());
		// The dot-file is written so the listing can show that hidden entries are left out, since
		// only trip is expected.
		Files.write(new File(root, ".hidden").toPath(), "x".getBytes());
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(LocalUserSyncFileActivity.class).setup(), null, -1));
		host.runFor(200);
		assertEquals("[trip]", names().toString());
		open("trip");
		assertEquals("[day1.txt]", names().toString());
	}

	/** Long-press into multi-select, then tap the entry (the tap that follows the long press only ends it). */
	private void select(String name) throws InterruptedException {
		GridView grid = (GridView) host.find("local_file_list");
		int at = names().indexOf(name);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, 0);
		grid.performItemClick(null, at, 0);
		grid.performItemClick(null, at, 0);
		host.runFor(100);
	}

	private void open(String folder) throws InterruptedException {
		// Waits until the folder is listed, then taps its position to open it.
		host.until(() -> names().contains(folder));
		((GridView) host.find("local_file_list")).performItemClick(null, names().indexOf(folder), 0);
		host.runFor(100);
	}

	/**
	 * Collects the file name of every grid entry and sorts them so the assertions do not depend on
	 * the grid's order; while the grid is not found it returns an empty list.
	 */
	private List<String> names() {
		List<String> out = new ArrayList<String>();
		GridView grid = (GridView) host.find("local_file_list");
		for (int i = 0; grid != null && i < grid.getCount(); i++) {
			out.add(((FileListAdatperData) grid.getItemAtPosition(i)).getFileName());
		}
		java.util.Collections.sort(out);
		return out;
	}
}
