/*
 * Tests the media page of MainActivity against a BoxHost serving a media folder that is rebuilt on
 * disk before each test, plus a second media server set up through system properties over another
 * folder. start() writes the files, starts the box and points HomeCloudData and WSClient at it.
 * Audio and video files are small files whose content is their own path, and pictures are 64x48
 * bitmaps. Each test opens the main screen with openPage, clicks into a music, picture or video
 * list, and compares adapter entries with URLs built by urls(List), advancing time with
 * host.runFor. stop() resets the net type and the current server uuid so that the next test starts
 * from the same state.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.mediaData.GetMediaData;
import com.lenovo.homecloudpad.mediaData.GetMediaDataResult;
import com.lenovo.homecloudpad.mediaData.MediaDataCallback;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.view.MediaSharePage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import box.BoxHost;

/**
 * The media jobs from the main screen's media page (view.MediaSharePage, page 0 of MainActivity), against the box
 * stand-in and its media folder, and a second DLNA server over a folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = AppHost.BindShadow.class)
public class MediaTest {
	/**
	 * Both roots sit under one parent, so deleteAll(folder.getParentFile()) in start() wipes both
	 * trees at once.
	 */
	private final File folder = new File("target/media-test/box"), other = new File("target/media-test/pc");
	private AppHost host;
	private Activity main;
	private MediaSharePage page;

	@Before
	public void start() throws Exception {
		// Clears files left by earlier tests, such as the song that aBoxSongIsDownloadedAndDeleted
		// deletes and the Album files the other-server picture test adds.
		deleteAll(folder.getParentFile());
		put(folder, "Music/Ann/First/one.mp3");
		put(folder, "Music/Ann/First/two.mp3");
		put(folder, "Music/Bob/Live/three.mp3");
		picture(folder, "Photos/Home/cat.png");
		picture(folder, "Photos/Trip/sea.png");
		put(folder, "Video/Clips/walk.mp4");
		// Private/admin holds a song the music list must not show: the test below expects exactly
		// the three songs under Music.
		put(folder, "Private/admin/Mine/secret.mp3");
		put(other, "Docs/Songs/song.mp3");
		put(other, "Docs/notes.mp4");
		// Lists one extra server, with id "pc", and gives its name and folder.
		// theBoxServerComesFirstAndSelected expects it second, named "PC".
		System.setProperty("twonky.servers", "pc");
		System.setProperty("twonky.server.pc.name", "PC");
		System.setProperty("twonky.server.pc.folder", other.getPath());
		Properties p = new Properties();
		p.setProperty("box.data", folder.getPath());
		host = new AppHost();
		AppHost.current = host;
		host.box = new BoxHost(p);
		host.box.start();
		// Points the app at the box's udn, host and ports. Port 9000 matches the URLs that
		// urls(List) builds.
		HomeCloudData.setHccUuid(host.box.state.udn);
		WSClient.setIp(BoxHost.HOST);
		WSClient.setPort(80);
		WSClient.setTwonkyPort(9000);
		// A plain Activity supplies a context for starting MainActivity and for reaching the
		// BeaconApplication.
		main = Robolectric.buildActivity(Activity.class).setup().get();
		app().setScreenWidth(1280);
		app().setScreenHeight(800);
	}

	private BeaconApplication app() {
		return (BeaconApplication) main.getApplication();
	}

	/** The main screen, and its media page. */
	private void openPage() throws Exception {
		main.startActivity(new Intent(main, MainActivity.class));
		host.runFor(500);
		page = find(host.top().getWindow().getDecorView(), MediaSharePage.class);
	}

	/**
	 * Depth-first search in child order that returns the first view of the given type, or null if
	 * there is none.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@After
	public void stop() throws Exception {
		// host is still null if writing the files failed before it was assigned, and then there is
		// nothing to stop.
		if (host == null) {
			return;
		}
		try {
			host.stop();
		} finally {
			// The finally block stops the box and resets global state even if host.stop() throws.
			// setNetType(1) undoes the setNetType(0) of the net-mode test.
			host.box.stop();
			HomeCloudData.setCurServerUuid(null);
			app().setNetType(1);
		}
	}

	@Test
	public void theBoxServerComesFirstAndSelected() throws Exception {
		openPage();
		page.showDeviceList();
		host.runFor(300);
		Adapter servers = popupList(R.id.device_select_list).getAdapter();
		// Two entries: the box, then the server set up through system properties.
		assertEquals(2, servers.getCount());
		assertEquals(host.box.state.udn, ((Map<?, ?>) servers.getItem(0)).get("Bookmark").toString());
		assertEquals(main.getString(R.string.media_share_title), ((Map<?, ?>) servers.getItem(0)).get("Name"));
		assertEquals("PC", ((Map<?, ?>) servers.getItem(1)).get("Name"));
		// Opening the list leaves the box as the current server.
		assertEquals(host.box.state.udn, HomeCloudData.getCurServerUuid());
	}

	@Test
	public void musicListsTheSongsArtistsAndAlbumsAndPlaysOnTheTablet() throws Exception {
		openPage();
		page.findViewById(R.id.music_area).performClick();
		host.runFor(1500);
		ListView list = (ListView) host.find("music_list");
		List<String> songs = Arrays.asList("Music/Ann/First/one.mp3", "Music/Ann/First/two.mp3", "Music/Bob/Live/three.mp3");
		// The songs must come back in file order: one, two, three.
		assertEquals(urls(songs), urls(list.getAdapter()));
		for (String u : urls(songs)) {
			// Each URL is registered with a 60000 ms duration and no preparation delay so that the
			// shadow player can prepare it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Robolectric's unbindService calls onServiceDisconnected, which Android doesn't: the main screen's unbinding
		// has dropped MusicUtils' service, so the test binds as a screen would.
		final IMusicPlaybackService[] service = new IMusicPlaybackService[1];
		MusicUtils.bindToService(host.top(), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = IMusicPlaybackService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		});
		host.runFor(100);
		// Taps row 1, which is two.mp3.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.runFor(500);
		// Only the playing row shows its play icon.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.play_icon).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.play_icon).getVisibility());
		assertTrue(service[0].isPlaying());
		assertEquals(urls(songs).get(1), service[0].getPath());
		// put() writes each path as the file's content, so matching the fetched bytes with the
		// file shows the box served that exact file.
		assertEquals(text(folder, songs.get(1)), fetch(service[0].getPath()));
		((ViewPager) host.find("view_pager")).setCurrentItem(1);
		host.runFor(1000);
		// Worked counts: Ann has one.mp3 and two.mp3, which gives "2 songs". Bob has three.mp3,
		// which gives "1 songs". Together they make "2 artists".
		assertTrue(host.texts().containsAll(Arrays.asList("2 artists", "Ann", "2 songs", "Bob", "1 songs")));
		((ViewPager) host.find("view_pager")).setCurrentItem(2);
		host.runFor(1000);
		assertTrue(host.texts().containsAll(Arrays.asList("2 albums", "First", "Live")));
		// After the list closes, the page's player bar must follow the service: pausing shows the
		// pause text, and the operator button resumes playback.
		host.top().finish();
		host.runFor(300);
		service[0].pause();
		host.runFor(100);
		assertEquals("two", ((TextView) page.findViewById(R.id.music_name)).getText().toString());
		assertEquals(main.getString(R.string.home_music_pause), ((TextView) page.findViewById(R.id.music_status)).getText().toString());
		page.findViewById(R.id.music_operator_button).performClick();
		host.runFor(100);
		assertTrue(service[0].isPlaying());
		assertEquals(main.getString(R.string.home_music_play), ((TextView) page.findViewById(R.id.music_status)).getText().toString());
	}

	@Test
	public void picturesListAllAlbumsAndDatesAndTheViewerShowsDetailsAndSlides() throws Exception {
		openPage();
		page.findViewById(R.id.picture_cover).performClick();
		host.runFor(1500);
		GridView grid = grid();
		List<String> pictures = urls(grid.getAdapter());
		// Two pictures are expected. containsAll is used because their order is not checked.
		assertEquals(2, pictures.size());
		assertTrue(pictures.containsAll(urls(Arrays.asList("Photos/Home/cat.png", "Photos/Trip/sea.png"))));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.runFor(1000);
		assertEquals("PicturePlayActivity", host.top().getLocalClassName());
		host.find("right_button").performClick();
		ListView menu = popupList(R.id.menu_list);
		// Menu item 3 opens the picture-info dialog.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		host.runFor(200);
		// The title is the file name without ".png". For example ".../Photos/Home/cat.png" gives
		// "cat".
		String title = pictures.get(0).substring(pictures.get(0).lastIndexOf('/') + 1).replace(".png", "");
		assertEquals(main.getString(R.string.pic_info_title, title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pic_info_title)).getText().toString());
		// 64 is the width picture() gives every bitmap.
		assertEquals(main.getString(R.string.pic_info_width, 64), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pic_info_width)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		host.find("search_button").performClick();
		host.runFor(200);
		assertTrue(host.find("auto_display").isShown());
		host.top().finish();
		host.runFor(300);
		((ViewPager) host.find("view_pager")).setCurrentItem(1);
		host.runFor(1000);
		assertTrue(host.texts().containsAll(Arrays.asList("Home", "Trip")));
		((ViewPager) host.find("view_pager")).setCurrentItem(2);
		host.runFor(1000);
		// The dates tab groups by the file's modification time. The year, the "yyyy-MM" month and
		// the count "2" are expected, since both pictures are written in the same run.
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date(new File(folder, "Photos/Home/cat.png").lastModified()));
		assertTrue(host.texts().containsAll(Arrays.asList(month.substring(0, 4), month, "2")));
	}

	@Test
	public void videoListsTheClipsAndAlbumsAndPlaysTheTappedOne() throws Exception {
		openPage();
		page.findViewById(R.id.video_cover).performClick();
		host.runFor(1500);
		GridView grid = grid();
		assertEquals(urls(Arrays.asList("Video/Clips/walk.mp4")), urls(grid.getAdapter()));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.runFor(500);
		Uri clip = Uri.parse(urls(Arrays.asList("Video/Clips/walk.mp4")).get(0));
		// The clip is registered with the player before the surface callbacks run, so it is known
		// when the player is given the clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		SurfaceView surface = (SurfaceView) host.find("surfaceView");
		// The test itself calls each callback registered on the fake surface holder, with the
		// view's holder, to announce that the surface exists.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		host.runFor(300);
		// The screen's player is read from its private field mMediaPlayer by reflection.
		MediaPlayer player = ReflectionHelpers.getField(host.top(), "mMediaPlayer");
		assertEquals(DataSource.toDataSource(main, clip), shadowOf(player).getDataSource());
		host.top().finish();
		host.runFor(300);
		((ViewPager) host.find("view_pager")).setCurrentItem(1);
		host.runFor(1000);
		assertTrue(host.texts().containsAll(Arrays.asList("Clips", "1")));
	}

	/** The second server, chosen in the server popup: its top folders on the media page. */
	private ListView otherServerFolders() throws Exception {
		openPage();
		page.showDeviceList();
		host.runFor(300);
		ListView servers = popupList(R.id.device_select_list);
		// Row 1 of the server popup is the second server, "PC".
		servers.performItemClick(servers.getChildAt(1), 1, 1);
		host.runFor(1000);
		// That server's entries show in the music_list inside other_dms_layout.
		return (ListView) page.findViewById(R.id.other_dms_layout).findViewById(R.id.music_list);
	}

	@Test
	public void anotherServerIsBrowsedFolderByFolder() throws Exception {
		ListView folders = otherServerFolders();
		// Only the folder Docs sits at the other folder's top level.
		assertEquals(Arrays.asList("Docs"), titles(folders.getAdapter()));
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		host.runFor(1000);
		assertEquals("MediaListForOtherDmsActivity", host.top().getLocalClassName());
		ListView items = (ListView) host.find("music_list");
		// Docs holds the folder Songs and the file notes.mp4, and the titles carry no extension.
		assertEquals(Arrays.asList("Songs", "notes"), titles(items.getAdapter()));
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.runFor(1000);
		// Opening Songs replaces the content of the same ListView, which now shows only song.
		assertEquals(Arrays.asList("song"), titles(items.getAdapter()));
	}

	@Test
	public void picturesOfAnotherServerOpenInTheViewerWithoutAFormatToastUnlessItsTypeIsRefused() throws Exception {
		picture(other, "Album/a.png");
		picture(other, "Album/b.jpg");
		// c.tif is written by put(), so its bytes are text, not an image.
		put(other, "Album/c.tif");
		ListView folders = otherServerFolders();
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		host.runFor(1000);
		ListView items = (ListView) host.find("music_list");
		assertEquals(Arrays.asList("a", "b", "c"), titles(items.getAdapter()));
		String refused = main.getString(R.string.format_not_support);
		// The toast is checked as not yet shown before each tap, and as shown after the loop, so
		// it can only come from the third item, c.tif. All three still open the viewer.
		for (int i = 0; i < 3; i++) {
			assertFalse(ShadowToast.showedToast(refused));
			items.performItemClick(items.getChildAt(i), i, i);
			host.runFor(1000);
			assertEquals("PicturePlayActivity", host.top().getLocalClassName());
			host.top().finish();
			host.runFor(300);
		}
		assertTrue(ShadowToast.showedToast(refused));
	}

	@Test
	public void aBoxSongIsDownloadedAndDeleted() throws Exception {
		openPage();
		page.findViewById(R.id.music_area).performClick();
		host.runFor(1500);
		ListView list = (ListView) host.find("music_list");
		// Row 2 is three.mp3, and menu item 0 starts its download.
		list.getChildAt(2).findViewById(R.id.menu_button).performClick();
		ListView menu = popupList(R.id.menu_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		host.runFor(1000);
		// The transfer service (bound by the main screen) holds the download: the box's path, the name and size.
		try (Cursor c = main.getContentResolver().query(HomeCloud.TaskDownLoadTableData.CONTENT_URI, null, "task_flag = 1", null, null)) {
			assertTrue(c.moveToFirst());
			// The stored path is relative to the box folder and starts with a slash.
			assertEquals("/Music/Bob/Live/three.mp3", c.getString(c.getColumnIndex("file_path")));
			assertEquals("three.mp3", c.getString(c.getColumnIndex("file_name")));
			assertEquals(new File(folder, "Music/Bob/Live/three.mp3").length(), c.getLong(c.getColumnIndex("file_size")));
		}
		list.getChildAt(0).findViewById(R.id.menu_button).performClick();
		menu = popupList(R.id.menu_list);
		// Menu item 2 on row 0 (one.mp3) asks to delete it, and dialog_button2 confirms. Six
		// seconds are allowed for the box to delete the file and the list to refresh.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
		host.runFor(6000);
		assertFalse(new File(folder, "Music/Ann/First/one.mp3").exists());
		assertEquals(urls(Arrays.asList("Music/Ann/First/two.mp3", "Music/Bob/Live/three.mp3")), urls(list.getAdapter()));
	}

	@Test
	public void netModeListsTheBoxMediaThroughItsMediaList() throws Exception {
		// Net type 0 makes the page fetch through the box's media list. stop() sets the type back
		// to 1.
		app().setNetType(0);
		openPage();
		assertEquals(host.box.state.udn, HomeCloudData.getCurServerUuid());
		assertTrue(HomeCloudData.isNetRequest(main));
		page.findViewById(R.id.music_area).performClick();
		host.runFor(1500);
		Adapter songs = ((ListView) host.find("music_list")).getAdapter();
		assertEquals(Arrays.asList("one", "two", "three"), titles(songs));
		assertTrue(host.texts().contains(main.getString(R.string.music_count, 3)));
		assertEquals(urls(Arrays.asList("Music/Ann/First/one.mp3", "Music/Ann/First/two.mp3", "Music/Bob/Live/three.mp3")), urls(songs));
		// Entries fetched this way are marked with getInternet() equal to 1.
		assertEquals(1, ((MediaDataM) songs.getItem(0)).getInternet());
		host.top().finish();
		host.runFor(300);
		page.findViewById(R.id.picture_cover).performClick();
		host.runFor(1500);
		MediaDataM cat = (MediaDataM) grid().getAdapter().getItem(0);
		// The size, 64x48, comes from picture().
		assertEquals(64 + "x" + 48, cat.getWidth() + "x" + cat.getHeight());
		((ViewPager) host.find("view_pager")).setCurrentItem(1);
		host.runFor(1000);
		assertTrue(host.texts().containsAll(Arrays.asList("Home", "Trip")));
		((ViewPager) host.find("view_pager")).setCurrentItem(2);
		host.runFor(1500);
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date(new File(folder, "Photos/Home/cat.png").lastModified()));
		assertTrue(host.texts().contains(month));
		// In this mode no year-wide "yyyy-ALL" entry is listed next to the month.
		assertFalse(host.texts().contains(month.substring(0, 4) + "-ALL"));
		// The month's play button plays that month's pictures: with no renderer chosen yet, the renderer list is asked for them.
		find(host.find("picture_container"), GridView.class).getChildAt(0).findViewById(R.id.play_to_button).performClick();
		// Polls up to 60 times, sleeping 50 ms of real time and advancing the main looper 50 ms
		// each round, about 3 s in all. It stops as soon as an activity start is queued.
		for (int i = 0; i < 60 && shadowOf(main.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		Intent picker = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(SettingHCCBroadcastDeviceListActivity.class.getName(), picker.getComponent().getClassName());
		// The month holds both pictures, so the list passed on has two entries.
		assertEquals(2, picker.getStringArrayListExtra("media_play_list").size());
	}

	@Test
	public void aListWithoutABookmarkEndsInAnErrorResult() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		MediaDataCallback callback = new MediaDataCallback() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(ArrayList<? extends Object> list, GetMediaDataResult.DataResult result, int count) {
				results.add(list);
				results.add(result);
			}

			@Override
			public void onCancelled() {
			}
		};
		// Asks for a list with a null bookmark.
		GetMediaData.getInstance().getMediaAll(callback, null, -1, false);
		host.runFor(300);
		// The callback must get a null list with UNKNOWN_ERROR. Arrays.asList(null, ...) compares
		// both values in the order they were added.
		assertEquals(Arrays.asList(null, GetMediaDataResult.DataResult.UNKNOWN_ERROR), results);
	}

	/** The list of the popup window shown last. */
	private ListView popupList(int id) {
		// Reads the most recently shown popup, so call it only after the click that opens the
		// popup wanted.
		return (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The grid of the tab page on screen. */
	private GridView grid() {
		ViewPager pager = (ViewPager) host.find("view_pager");
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			// The page on screen is the pager child whose left edge equals the pager's scrollX.
			// Returns null if no such page holds picture_grid.
			if (v.getLeft() == pager.getScrollX() && v.findViewById(R.id.picture_grid) != null) {
				return (GridView) v.findViewById(R.id.picture_grid);
			}
		}
		return null;
	}

	private static List<String> urls(List<String> paths) {
		List<String> l = new ArrayList<String>();
		for (String p : paths) {
			l.add("http://" + BoxHost.HOST + ":9000/" + p);
		}
		return l;
	}

	private static List<String> urls(Adapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			l.add(((MediaDataM) a.getItem(i)).getUrl());
		}
		return l;
	}

	private static List<String> titles(Adapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			l.add(((MediaDataM) a.getItem(i)).getTitle());
		}
		return l;
	}

	private static String fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	private static String text(File root, String path) throws IOException {
		return new String(Files.readAllBytes(new File(root, path).toPath()));
	}

	private static void put(File root, String path) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The content is the path itself, so every file differs and fetch or text comparisons
			// can tell which file was served.
			out.write(path.getBytes());
		}
	}

	private static void picture(File root, String path) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Every picture is a 64x48 bitmap, saved as PNG for ".png" paths and as JPEG
			// otherwise, at quality 100.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(
					path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private static void deleteAll(File f) {
		// Children are deleted first so that each directory is empty when it is deleted. A missing
		// path gives null from listFiles, and delete then returns false without throwing.
		File[] fs = f.listFiles();
		if (fs != null) {
			for (File c : fs) {
				deleteAll(c);
			}
		}
		f.delete();
	}
}
