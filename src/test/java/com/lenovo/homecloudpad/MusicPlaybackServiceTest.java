/*
 * Drives the music playback service the way screens do, through MusicUtils, against a real service
 * instance whose binder Robolectric hands back to bindService, with ShadowMediaPlayer supplying
 * track durations. The setup binds once per test and records every playstatechanged and
 * metachanged broadcast in arrival order. Tests then advance the main looper's clock to move
 * playback forward, and check the service's state through its AIDL proxy. Timing depends on song,
 * which gives each playable entry its duration and a 10 ms preparation delay, so the elapsed times
 * in the tests are chosen around those values.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lenovo.homecloudpad.content.MediaDataM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The music queue as the pages drive it through MusicUtils, and what the service broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackServiceTest {
    /**
     * Filled by the receiver registered in bind, in delivery order; last reads its final entry.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private IMusicPlaybackService service;
    private Activity activity;
    private MusicUtils.ServiceToken token;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly so that its binder can be registered; the Application
        // shadow then returns that binder to any bindService for this component name, so
        // MusicUtils reaches it without a real process.
        MusicPlaybackService real = Robolectric.buildService(MusicPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlaybackService.class), real.onBind(null));
        IntentFilter filter = new IntentFilter("homecloud.music.playstatechanged");
        filter.addAction("homecloud.music.metachanged");
        // Listens for both actions the service broadcasts and appends each intent, so tests can
        // check the most recent one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        token = MusicUtils.bindToService(activity, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Until this callback runs, service is null.
                service = IMusicPlaybackService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // Robolectric posts the connection callback to the main looper, and idling here runs it,
        // so service is set before any test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void unbind() {
        // Releases the MusicUtils binding made in bind; the third test also calls this itself
        // before acting.
        MusicUtils.unbindFromService(token);
    }

    /**
     * Builds a queue entry whose URL is unique per name. A positive duration registers media info
     * for that URL (that duration, 10 ms preparation delay), while zero registers nothing and
     * leaves the source unknown to ShadowMediaPlayer.
     */
    private static MediaDataM song(String name, int durationMs) {
        MediaDataM m = new MediaDataM();
        m.setTitle(name);
        m.setUrl("http://127.0.0.1:18100/" + name + ".mp3");
        m.setAuthor("artist " + name);
        m.setAlbum("album " + name);
        if (durationMs > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getUrl()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        }
        return m;
    }

    private Intent last() {
        // Idles first so that broadcasts still queued on the main looper are delivered; if none
        // has been recorded, get(-1) throws.
        ShadowLooper.idleMainLooper();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void playsTheQueueInOrderSkipsWhatCannotPlayAndStopsAfterTheLast() throws Exception {
        MediaDataM[] list = {song("a", 2000), song("broken", 0), song("c", 3000)};
        // Starts at index 0; playAll also starts the service, which the next assertion checks
        // through the activity's shadow.
        MusicUtils.playAll(activity, list, 0);
        assertEquals(MusicPlaybackService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent meta = last();
        assertEquals("homecloud.music.metachanged", meta.getAction());
        assertEquals(list[0].getUrl(), meta.getStringExtra("path"));
        assertEquals("artist a", meta.getStringExtra("artist"));
        assertEquals("album a", meta.getStringExtra("album"));

        // a prepares in 10 ms, so after 1010 ms it has played about 1000 ms, which is checked with
        // a 50 ms tolerance.
        ShadowLooper.idleMainLooper(1010, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals("a", service.getTrackName());
        assertEquals(1000, MusicUtils.getPosition(), 50);

        // a ends; "broken" has no playable source and is passed over
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // By now 2110 ms have passed, beyond a's 2000 ms plus its preparation, so the queue has
        // moved on; both path and the latest metachanged name c.
        assertEquals(list[2].getUrl(), service.getPath());
        assertEquals(list[2].getUrl(), last().getStringExtra("path"));
        assertTrue(service.isPlaying());

        // c needs 3000 ms plus 10 ms of preparation, and 3100 ms is past that; with no entry after
        // c, playback stops while path still names the last track.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertFalse(service.isPlaying());
        assertEquals("homecloud.music.playstatechanged", last().getAction());
        assertEquals(list[2].getUrl(), service.getPath());
    }

    @Test
    public void pauseResumeAndJumpWithinTheQueue() throws Exception {
        MediaDataM[] list = {song("x", 60000), song("y", 60000)};
        MusicUtils.playAll(activity, list, 0);
        // Five seconds into x, well within its 60 s, so the pause acts mid-track.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);

        service.pause();
        assertFalse(service.isPlaying());
        assertEquals("homecloud.music.playstatechanged", last().getAction());
        // The position read while paused must not move across the next 2000 ms of clock.
        long at = MusicUtils.getPosition();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(at, MusicUtils.getPosition());

        service.play();
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // After resuming for 2000 ms, the position must have grown past the paused value.
        assertTrue(MusicUtils.getPosition() > at);

        // Jumps to queue index 1 without rebuilding the queue; the service then reports y and
        // broadcasts its path.
        MusicUtils.play(activity, 1);
        assertEquals("y", service.getTrackName());
        assertEquals(list[1].getUrl(), last().getStringExtra("path"));
    }

    @Test
    public void nothingIsPlayedOnceTheLastScreenHasUnbound() throws Exception {
        // Runs the teardown early; the proxy obtained in bind is kept, so the service can still be
        // queried afterwards.
        unbind();
        // With no screen bound, playAll must leave the service untouched: no path and position 0.
        MusicUtils.playAll(activity, new MediaDataM[] {song("z", 1000)}, 0);
        assertNull(service.getPath());
        assertEquals(0, MusicUtils.getPosition());
    }

    @Test
    public void makeTimeString() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("0:00", MusicUtils.makeTimeString(c, 0));
        assertEquals("1:05", MusicUtils.makeTimeString(c, 65));
        assertEquals("1:02:05", MusicUtils.makeTimeString(c, 3725));
    }
}
