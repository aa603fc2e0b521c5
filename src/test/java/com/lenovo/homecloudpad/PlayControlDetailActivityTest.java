/*
 * Checks that each control on the remote-control detail screen changes the renderer it targets.
 * Setup writes two small media files, each given a 60 s duration. System properties then name one
 * server that serves that folder and one renderer. The test queues both files on the renderer,
 * opens the screen on it, and reads the renderer's state after each tap.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;

import com.lenovo.homecloudpad.content.PlayControlData;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.impl.Renderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** Remote control: each control of the detail screen changes the renderer stand-in as the screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlDetailActivityTest {
	/**
	 * Device UDNs; the same strings go into the system properties and into the bookmarks, so they
	 * have to match.
	 */
	private static final String SERVER = "uuid:playto-server", TV = "uuid:playto-tv";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		for (String n : new String[] { "one.mp3", "two.mp3" }) {
			File f = new File(folder.getRoot(), n);
			// 64 zero bytes are enough for the file to exist; its duration comes from the metadata
			// registered for its path, not from its contents.
			Files.write(f.toPath(), new byte[64]);
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		}
		// The list properties name the ids, and per-id properties give each device's udn and, for
		// the server, the folder it serves.
		System.setProperty("twonky.servers", "pt");
		System.setProperty("twonky.server.pt.udn", SERVER);
		System.setProperty("twonky.server.pt.folder", folder.getRoot().getPath());
		System.setProperty("twonky.renderers", "pdtv");
		System.setProperty("twonky.renderer.pdtv.udn", TV);
	}

	@After
	public void tearDown() {
		System.clearProperty("twonky.servers");
		System.clearProperty("twonky.renderers");
	}

	private void tap(PlayControlDetailActivity a, int id) {
		// Clicks, then runs whatever the click posted to the main looper, so the renderer's state
		// can be read right after.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void controlsDriveTheRenderer() {
		RendererContext c = MediaControl.createRendererContext();
		// Targets the renderer, empties its queue and plays two server items, so the screen opens
		// on a renderer already playing the first of two tracks.
		c.goBookmark(Bookmark.toBookmark(TV));
		c.clearQueue();
		c.addToQueue(Bookmark.toBookmark(SERVER + "::/one.mp3"));
		c.addToQueue(Bookmark.toBookmark(SERVER + "::/two.mp3"));
		c.play(PlayMode.NORMAL);
		PlayControlData data = new PlayControlData();
		data.setBookmark(Bookmark.toBookmark(TV));
		data.setDeviceName("TV");
		Bundle b = new Bundle();
		// The screen takes its renderer from the renderer_data extra; setup runs the activity from
		// create through resume.
		b.putSerializable("renderer_data", data);
		PlayControlDetailActivity a = Robolectric.buildActivity(PlayControlDetailActivity.class, new Intent().putExtras(b)).setup().get();
		Renderer tv = Renderer.find(TV);
		assertTrue(a.findViewById(R.id.media_pause).isEnabled());

		tap(a, R.id.media_pause);
		assertEquals(RendererStatus.PAUSED_PLAYBACK, tv.state().status);
		tap(a, R.id.media_start);
		assertEquals(RendererStatus.PLAYING, tv.state().status);
		// Robolectric's SystemClock.sleep advances the fake clock, so the first track has now been
		// playing for 15 s.
		SystemClock.sleep(15000);
		// Back from 15 s lands on 0:00:05, and forward from there lands on 0:00:15, so each step
		// is 10 s; positions are H:MM:SS strings.
		tap(a, R.id.media_back);
		assertTrue(tv.state().position, tv.state().position.startsWith("0:00:05"));
		tap(a, R.id.media_forward);
		assertTrue(tv.state().position, tv.state().position.startsWith("0:00:15"));
		tap(a, R.id.media_next);
		assertEquals(1, tv.playIndex());
		tap(a, R.id.media_pre);
		assertEquals(0, tv.playIndex());
		SeekBar volume = (SeekBar) a.findViewById(R.id.voice_seekbar);
		// setProgress alone does not end a drag, so the test calls the listener's
		// onStopTrackingTouch itself to deliver the new value.
		volume.setProgress(30);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertEquals(30, tv.volume());
	}
}
