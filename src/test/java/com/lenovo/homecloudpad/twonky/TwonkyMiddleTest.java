/*
 * Drives TwonkyMiddle's play-to calls end to end against a media server and a renderer that system
 * properties configure. setUp writes two 64-byte mp3 files under a temporary Music folder and
 * points the server at that folder. Each test passes a callback that stores the task's result in a
 * one-element array, then await runs the main looper until the result appears. tearDown clears
 * every property so the next test starts with none set.
 */
package com.lenovo.homecloudpad.twonky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.impl.Renderer;
import com.pv.twonky.metadata.Metadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Play to a list: the items reach the renderer stand-in's queue and it plays them, as PlayControl.playTo's list variant calls TwonkyMiddle. */
@RunWith(RobolectricTestRunner.class)
public class TwonkyMiddleTest {
	private static final String SERVER = "uuid:playto-server", TV = "uuid:playto-tv";
	/**
	 * Paired by index with the values array in setUp, so a new key needs a value at the same
	 * position; the per-device keys embed the ids "pt" and "pttv" that the two list keys name.
	 */
	private static final String[] KEYS = { "twonky.servers", "twonky.server.pt.udn", "twonky.server.pt.folder", "twonky.renderers",
			"twonky.renderer.pttv.udn", "twonky.renderer.pttv.name" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		new File(folder.getRoot(), "Music").mkdir();
		Files.write(new File(folder.getRoot(), "Music/one.mp3").toPath(), new byte[64]);
		Files.write(new File(folder.getRoot(), "Music/two.mp3").toPath(), new byte[64]);
		String[] values = { "pt", SERVER, folder.getRoot().getPath(), "pttv", TV, "Living room TV" };
		for (int i = 0; i < KEYS.length; i++) System.setProperty(KEYS[i], values[i]);
	}

	@After
	public void tearDown() {
		for (String k : KEYS) System.clearProperty(k);
	}

	/** Runs the task's background part and then its result on the main looper. */
	private TwonkyResult await(final TwonkyResult[] out) throws InterruptedException {
		// Polls at most 500 times at 10 ms, about five seconds, and returns null on timeout, so
		// the caller's r.mResult then throws a NullPointerException instead of failing an
		// assertion.
		for (int i = 0; i < 500 && out[0] == null; i++) {
			Thread.sleep(10);
			// The task's result is posted to the main looper, so it reaches onPostExecute only
			// when the looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return out[0];
	}

	private TwonkyCallback into(final TwonkyResult[] out) {
		return new TwonkyCallback() {
			public void onPreExecute() {}

			// Only the post-execute result is kept; a cancelled task leaves out[0] null until
			// await gives up.
			public void onPostExecute(MediaControlResult result, TwonkyResult obj) { out[0] = obj; }

			public void onCancelled() {}
		};
	}

	@Test
	public void listGoesToTheRenderersQueueAndPlays() throws Exception {
		TwonkyResult[] out = new TwonkyResult[1];
		TwonkyMiddle.getInstance().playToList(into(out), TV,
				new ArrayList<String>(Arrays.asList(SERVER + "::/Music/one.mp3", SERVER + "::/Music/two.mp3")));
		TwonkyResult r = await(out);
		Renderer tv = Renderer.find(TV);
		assertEquals(MediaControlResult.SUCCESS, r.mResult);
		assertEquals("Living room TV", r.mDeviceName);
		assertEquals("AUDIO", r.mMediaType);
		assertEquals("PLAYING", r.mMediaStatus);
		assertEquals(2, tv.queueSize());
		// Titles come out as the file names without the ".mp3" extension, in list order.
		assertEquals("one", tv.item(0).get(Metadata.TITLE));
		assertEquals("two", tv.item(1).get(Metadata.TITLE));
		// Index 0 means playback starts at the first item of the list.
		assertEquals(0, tv.playIndex());
	}

	/** A renderer that is gone answers DEVICE_GONE, on which PlayControl opens the renderer picker again. */
	@Test
	public void goneRendererAnswersDeviceGone() throws Exception {
		TwonkyResult[] out = new TwonkyResult[1];
		// "uuid:switched-off" is not among the configured renderers, so the call cannot reach any
		// device.
		TwonkyMiddle.getInstance().playToForBookmark(into(out), "uuid:switched-off", SERVER + "::/Music/one.mp3");
		TwonkyResult r = await(out);
		assertEquals(MediaControlResult.DEVICE_GONE, r.mResult);
		// The media type is still derived from the item even though the renderer could not be
		// reached.
		assertEquals("AUDIO", r.mMediaType);
	}
}
