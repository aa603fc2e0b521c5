package com.lenovo.homecloudpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

/** The task screen's download rows: a paused task resumes from its row, another is deleted from its row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TaskActivityTest {
	private static final File DATA = new File("target/box-tasks");
	private AppHost host;
	private ServiceController<TaskService> controller;

	@Before
	public void start() throws Exception {
		TaskServiceTest.delete(DATA);
		TaskServiceTest.delete(new File(Constant.LOCAL_DOWNLOAD_FOLDER));
		host = AppHost.startSignedIn(DATA);
		HomeCloudData.syscTime = "0"; // sync after each sync, the schedule that registers no alarm receiver
		controller = Robolectric.buildService(TaskService.class).create();
		HomeCloudData.taskService = controller.get();
	}

	@After
	public void stop() {
		HomeCloudData.taskService = null;
		host.stop();
		controller.destroy(); // its file observers hold inotify instances
	}

	@Test
	public void resumesOneTaskAndDeletesAnother() throws Exception {
		byte[] a = new byte[260 * 1024], b = new byte[1000];
		new java.util.Random(1).nextBytes(a);
		File box = new File(DATA, "Public");
		box.mkdirs();
		Files.write(new File(box, "a.bin").toPath(), a);
		Files.write(new File(box, "b.bin").toPath(), b);
		// two downloads paused earlier, a.bin with its first part already here
		File tmp = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "a.bin.tmp");
		tmp.getParentFile().mkdirs();
		Files.write(tmp.toPath(), java.util.Arrays.copyOf(a, 100 * 1024));
		TaskDBUtil.insertTable(host.app, paused("Public/a.bin", a.length));
		TaskDBUtil.insertTable(host.app, paused("Public/b.bin", b.length));
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(TaskActivity.class).setup(), null, -1));
		host.runFor(300);
		assertEquals(2, rows().size());
		assertEquals("38", ((TextView) row("a.bin").findViewById(id("has_finish_percent"))).getText().toString().replaceAll("\\D", ""));

		row("a.bin").findViewById(id("pause")).performClick();
		File got = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "a.bin");
		until(() -> got.exists() && rows().size() == 1);
		assertArrayEquals(a, Files.readAllBytes(got.toPath()));

		row("b.bin").findViewById(id("delete")).performClick();
		ShadowDialog.getLatestDialog().findViewById(id("dialog_button2")).performClick();
		until(() -> rows().isEmpty());
		assertEquals(0, TaskDBUtil.queryTable(host.app, 1, null).size());
		assertFalse(new File(Constant.LOCAL_DOWNLOAD_FOLDER, "b.bin").exists());
	}

	private static TaskFileData paused(String uri, long size) {
		TaskFileData data = new TaskFileData();
		data.setFlag(1);
		data.setPause("0");
		data.setStatus("1");
		data.setTransmissionSize(0);
		data.setFileName(uri.substring(uri.lastIndexOf('/') + 1));
		data.setFileSize(size);
		data.setUri(uri);
		return data;
	}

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

	private View row(String name) {
		for (View v : rows()) {
			if (((TaskFileData) v.getTag()).getFileName().equals(name)) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private int id(String name) {
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}

	private void until(BooleanSupplier done) throws InterruptedException {
		for (int t = 0; t < 10000; t += 50) {
			host.runFor(50);
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("not reached; on " + host.top() + " " + host.texts());
	}
}
