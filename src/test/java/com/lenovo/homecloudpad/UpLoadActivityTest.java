package com.lenovo.homecloudpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lenovo.homecloudpad.asynctask.TaskService;
import com.lenovo.homecloudpad.asynctask.TaskServiceTest;
import com.lenovo.homecloudpad.data.HomeCloudData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import media.MediaStoreProvider;

/** Uploading the tablet's pictures from the upload screen's page of pictures not yet on the box, and its music pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UpLoadActivityTest {
	private static final File DATA = new File("target/box-media-upload");
	private AppHost host;
	private ServiceController<TaskService> controller;

	@Before
	public void start() throws Exception {
		TaskServiceTest.delete(DATA);
		new File(DATA, "Photo").mkdirs();
		host = AppHost.startSignedIn(DATA);
		MediaStoreProvider.register();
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
	public void uploadsAPictureNotYetOnTheBox() throws Exception {
		File pic = openWithPicture("beach.png");
		GridView grid = (GridView) host.find("picture_grid");
		grid.performItemClick(null, 0, 0);
		host.click("picture_upload");
		host.runFor(1000);
		// with no folder stored yet the first press settles on the box's Photo folder
		host.click("picture_upload");
		File up = new File(DATA, "Photo/beach.png");
		host.until(() -> up.length() == pic.length());
		assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(up.toPath()));
	}

	@Test
	public void uploadStartsAfterTheFolderPickFoundNoFolder() throws Exception {
		File pic = openWithPicture("sea.png");
		((GridView) host.find("picture_grid")).performItemClick(null, 0, 0);
		// with no folder stored yet the folder icon settles on the box's Photo folder and opens no picker
		host.click("file_logo");
		host.runFor(1000);
		host.click("picture_upload");
		File up = new File(DATA, "Photo/sea.png");
		host.until(() -> up.length() == pic.length());
	}

	@Test
	public void theUploadButtonTakesATapAfterSelectAll() throws Exception {
		File pic = openWithPicture("hill.png");
		host.click("tab2");
		GridView grid = (GridView) host.find("picture_grid");
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		host.click("right_button");
		tap(host.find("picture_upload"));
		host.runFor(1000);
		tap(host.find("picture_upload"));
		File up = new File(DATA, "Photo/hill.png");
		host.until(() -> up.length() == pic.length());
	}

	@Test
	public void theSecondMusicPageShowsEachSongsAlbum() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "Music/Road/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] { 1 });
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(UpLoadActivity.class,
				new Intent(host.app, UpLoadActivity.class).setFlags(MainActivity.UPLOAD_MUSIC)).setup(), null, -1));
		host.until(() -> host.find("view_pager") != null && ((ViewGroup) host.find("view_pager")).getChildCount() == 2);
		host.click("tab2");
		host.runFor(1000);
		ViewGroup pager = (ViewGroup) host.find("view_pager");
		View second = pager.getChildAt(pager.getChildAt(0).getLeft() > 0 ? 0 : 1);
		assertEquals("Road", ((TextView) second.findViewById(R.id.video_album)).getText().toString());
	}

	/** With the storage away the media store gives no list, and the video page still opens, empty. */
	@Test
	public void theVideoPageOpensWhileTheStorageIsAway() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(UpLoadActivity.class,
				new Intent(host.app, UpLoadActivity.class).setFlags(MainActivity.UPLOAD_VIDEO)).setup(), null, -1));
		host.until(() -> host.find("view_pager") != null && ((ViewGroup) host.find("view_pager")).getChildCount() == 2);
	}

	/** The camera's one picture, with the pictures upload page open on it. */
	private File openWithPicture(String name) throws Exception {
		File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		pic.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(pic)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.screens.add(new AppHost.Screen(Robolectric.buildActivity(UpLoadActivity.class,
				new Intent(host.app, UpLoadActivity.class).setFlags(0)).setup(), null, -1));
		host.until(() -> host.find("picture_grid") != null && ((GridView) host.find("picture_grid")).getCount() == 1);
		return pic;
	}

	/** A finger's tap, which unlike performClick does nothing on a view that is not clickable. */
	private void tap(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		host.runFor(100);
	}
}
