/*
 * Each test starts a signed-in AppHost over DATA and a TaskService built by Robolectric, handed to
 * the screens through the static HomeCloudData.taskService. Files written under DATA/Public are
 * picked in the file list with FileManageActivityTest's helpers and sent with muti_download. The
 * tests then watch the task table (TaskDBUtil.queryTable with 1), the .tmp and final files in the
 * local download folder, and the task screen's rows. @After clears the static reference, then
 * stops the host and destroys the service.
 */
package com.lenovo.homecloudpad;

import static com.lenovo.homecloudpad.FileManageActivityTest.names;
import static com.lenovo.homecloudpad.FileManageActivityTest.show;
import static com.lenovo.homecloudpad.FileManageActivityTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lenovo.homecloudpad.asynctask.TaskService;
import com.lenovo.homecloudpad.asynctask.TaskServiceTest;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.utils.TaskDBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The task screen's download rows, for downloads started from the file list: one is paused from its row (its
 * file stops growing) and resumed to an identical file, another is deleted from its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TaskActivityTest {
	/**
	 * Root of the box's data; files put under DATA/Public appear in the box's Public folder.
	 */
	private static final File DATA = new File("target/box-tasks");
	private AppHost host;
	private ServiceController<TaskService> controller;

	@Before
	public void start() throws Exception {
		// Both folders are emptied so files or .tmp leftovers from an earlier run cannot make a
		// download resume or let an exists() wait pass early.
		TaskServiceTest.delete(DATA);
		TaskServiceTest.delete(new File(Constant.LOCAL_DOWNLOAD_FOLDER));
		host = AppHost.startSignedIn(DATA);
		HomeCloudData.syscTime = "0"; // sync after each sync, the schedule that registers no alarm receiver
		// The service is only created, not bound; screens reach it through the static field set on
		// the next line.
		controller = Robolectric.buildService(TaskService.class).create();
		HomeCloudData.taskService = controller.get();
	}

	@After
	public void stop() {
		// Cleared before the teardown so nothing that runs afterwards reaches a destroyed service
		// through the static field.
		HomeCloudData.taskService = null;
		host.stop();
		controller.destroy(); // its file observers hold inotify instances
	}

	@Test
	public void pausesResumesAndDeletesDownloadsFromTheirRows() throws Exception {
		// 3 << 20 is 3 MiB and 16 << 20 is 16 MiB, so at 1 MB/s a needs about 3 s and b about 16
		// s; a gets seeded random bytes so the final comparison shows the resumed bytes landed at
		// the right offsets.
		byte[] a = new byte[3 << 20], b = new byte[16 << 20]; // b is deleted before it could finish, even on a busy machine
		new java.util.Random(1).nextBytes(a);
		File box = new File(DATA, "Public");
		box.mkdirs();
		Files.write(new File(box, "a.bin").toPath(), a);
		Files.write(new File(box, "b.bin").toPath(), b);
		host.box.state.rate = 1 << 20; // the box streams a download at 1 MB/s
		// both downloaded from the public file list's multi-select, as a user starts them
		show(host, 1);
		host.until(() -> names(host, "file_list").contains("Public"));
		((GridView) host.find("file_list")).performItemClick(null, names(host, "file_list").indexOf("Public"), 0);
		host.until(() -> names(host, "file_list").contains("b.bin"));
		select(host, "file_list", "a.bin");
		select(host, "file_list", "b.bin");
		host.click("muti_download");
		// Both downloads must be in the task table before the task screen is opened, so it has two
		// rows to show.
		host.until(() -> TaskDBUtil.queryTable(host.app, 1, null).size() == 2);
		// The task screen is built and set up directly and pushed onto host.screens, so host.find
		// searches its views.
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(TaskActivity.class).setup(), null, -1));
		File tmp = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "a.bin.tmp");
		// A non-empty a.bin.tmp shows a's transfer has started, so the pause below interrupts a
		// running download.
		host.until(() -> rows().size() == 2 && tmp.length() > 0);

		row("a.bin").findViewById(id("pause")).performClick();
		// 500 ms for the pause to take hold, then the size must stay put for 1000 ms more; being
		// below a.length shows it stopped before finishing.
		host.runFor(500);
		long paused = tmp.length();
		host.runFor(1000);
		assertEquals(paused, tmp.length());
		assertTrue(paused < a.length);

		row("b.bin").findViewById(id("delete")).performClick();
		// dialog_button2 confirms the delete, which must remove both b's row and its b.bin.tmp.
		ShadowDialog.getLatestDialog().findViewById(id("dialog_button2")).performClick();
		host.until(() -> rows().size() == 1);
		assertFalse(new File(Constant.LOCAL_DOWNLOAD_FOLDER, "b.bin.tmp").exists());

		// The same pause button on a paused row resumes it.
		row("a.bin").findViewById(id("pause")).performClick();
		File got = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "a.bin");
		// Waiting for a's row to vanish as well as the file to appear makes sure the finished task
		// is cleared before the table is checked below.
		host.until(() -> got.exists() && rows().isEmpty());
		assertArrayEquals(a, Files.readAllBytes(got.toPath()));
		assertEquals(0, TaskDBUtil.queryTable(host.app, 1, null).size());
		assertFalse(new File(Constant.LOCAL_DOWNLOAD_FOLDER, "b.bin").exists());
	}

	/** A second download from the same file list fetches only what was picked the second time. */
	@Test
	public void aSecondDownloadFetchesOnlyItsOwnPick() throws Exception {
		File box = new File(DATA, "Public");
		box.mkdirs();
		// 64 KiB and 256 KiB of zeros, small enough to finish at the box's default rate.
		Files.write(new File(box, "a.bin").toPath(), new byte[1 << 16]);
		Files.write(new File(box, "b.bin").toPath(), new byte[1 << 18]);
		show(host, 1);
		host.until(() -> names(host, "file_list").contains("Public"));
		((GridView) host.find("file_list")).performItemClick(null, names(host, "file_list").indexOf("Public"), 0);
		host.until(() -> names(host, "file_list").contains("b.bin"));
		select(host, "file_list", "a.bin");
		host.click("muti_download");
		File a = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "a.bin"), b = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "b.bin");
		// a is deleted once its task has finished, so if the second press fetched a again, the
		// check at the end would find it.
		host.until(() -> a.exists() && TaskDBUtil.queryTable(host.app, 1, null).isEmpty());
		assertTrue(a.delete());
		select(host, "file_list", "b.bin");
		host.click("muti_download");
		host.until(() -> b.exists() && TaskDBUtil.queryTable(host.app, 1, null).isEmpty());
		assertFalse(a.exists());
	}

	/**
	 * Only children tagged with a TaskFileData count as rows; while item_container is not yet laid
	 * out the list is empty, so until keeps polling.
	 */
	private List<View> rows() {
		List<View> out = new ArrayList<View>();
		ViewGroup list = (ViewGroup) host.find("item_container");
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() instanceof TaskFileData) {
				out.add(list.getChildAt(i));
			}
		}
		return out;
	}

	/**
	 * Matches by the tag's file name; an absent row fails the test with the name rather than a
	 * null view.
	 */
	private View row(String name) {
		for (View v : rows()) {
			if (((TaskFileData) v.getTag()).getFileName().equals(name)) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Resolves a view id from its name in the app's resources; getIdentifier returns 0 when no
	 * such id exists.
	 */
	private int id(String name) {
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}
}
