/*
 * Drives the app's own renderer as an outside controller would. After TwonkyInit, a
 * RendererContext bound to the local UUID queues one item from a server configured through
 * twonky.* system properties and plays it; the test reads the started activity, which depends on
 * the file type. Broadcasts from the player then move the renderer's reported status between
 * paused and playing.
 */
package com.lenovo.homecloudpad.twonky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.homecloudpad.MusicPlayActivity;
import com.lenovo.homecloudpad.PicturePlayActivity;
import com.lenovo.homecloudpad.VideoPlayActivity;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app as a renderer: a queue another controller pushes to the tablet's renderer opens the player of its type. */
@RunWith(RobolectricTestRunner.class)
public class AndroidRendenerTest {
	private static final String SERVER = "uuid:playto-server";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// The audio and video files are 64 zero bytes; the picture is copied from a real PNG
		// resource.
		Files.write(new File(folder.getRoot(), "one.mp3").toPath(), new byte[64]);
		Files.write(new File(folder.getRoot(), "clip.mp4").toPath(), new byte[64]);
		Files.copy(Paths.get("src/main/res/drawable/play_control_ok.png"), new File(folder.getRoot(), "photo.png").toPath());
		// Declares one server "pt" with its UDN, the folder it serves and its base URL; item URLs
		// are expected as that base plus "/" and the file name.
		System.setProperty("twonky.servers", "pt");
		System.setProperty("twonky.server.pt.udn", SERVER);
		System.setProperty("twonky.server.pt.folder", folder.getRoot().getPath());
		System.setProperty("twonky.server.pt.url", "http://127.0.0.1:9000/media");
	}

	@After
	public void tearDown() {
		// Only the server list is cleared; the per-server properties stay set.
		System.clearProperty("twonky.servers");
	}

	private Intent push(RendererContext c, String item) {
		// The queue is cleared first, so each push plays just the one item and starts a single
		// activity.
		c.clearQueue();
		c.addToQueue(Bookmark.toBookmark(SERVER + "::/" + item));
		c.play(PlayMode.NORMAL);
		// Idling the main looper runs the posted work that starts the player activity before it is
		// read back.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void pushedItemsOpenTheirPlayerAndFollowItsState() {
		Application app = RuntimeEnvironment.getApplication();
		new TwonkyInit(app, false);
		RendererContext c = MediaControl.createRendererContext();
		// Binding to the local UUID targets the app's own renderer; the test requires this to
		// succeed.
		assertTrue(c.goBookmark(Bookmark.toBookmark(TwonkyInit.getLocalUuid())));

		Intent i = push(c, "photo.png");
		assertEquals(PicturePlayActivity.class.getName(), i.getComponent().getClassName());
		// The intent marks the player as started by the renderer and carries the item in
		// media_play_list.
		assertTrue(i.getBooleanExtra("media_from_is_renderer", false));
		MediaDataM d = i.<MediaDataM>getParcelableArrayListExtra("media_play_list").get(0);
		assertEquals("http://127.0.0.1:9000/media/photo.png", d.getUrl());
		assertEquals(VideoPlayActivity.class.getName(), push(c, "clip.mp4").getComponent().getClassName());
		assertEquals(MusicPlayActivity.class.getName(), push(c, "one.mp3").getComponent().getClassName());

		// the player reports its state; the renderer (and so the controller) follows
		app.sendBroadcast(new Intent("action_media_to_renderer_paused_playback").putExtra("action_intent_renderer_media_type", "AUDIO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RendererStatus.PAUSED_PLAYBACK, c.getState().status);
		app.sendBroadcast(new Intent("action_media_to_renderer_playing").putExtra("action_intent_renderer_media_type", "AUDIO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RendererStatus.PLAYING, c.getState().status);
	}
}
