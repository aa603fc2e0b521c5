/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): a renderer is a device, so each
 * one is a plain stand-in named by Java system properties:
 *   twonky.renderers               ids of the renderers, comma-separated
 *   twonky.renderer.<id>.udn       its UDN (default "uuid:<id>")
 *   twonky.renderer.<id>.name      friendly name (default: the id)
 *   twonky.renderer.<id>.protocols protocolInfo it plays, ';'-separated (default "http-get:*:*:*")
 * It keeps its queue, play mode, state, position, volume and mute, and plays each item for the item's duration
 * on the clock (the main looper's), then moves on as the play mode says. An item of unknown duration (and a
 * picture) plays until it is told otherwise. The app's own local renderers (localrenderer.LocalRenderer)
 * register here too; their queue items go to the LocalRenderer's callbacks instead of the clock. */
package com.pv.twonky.mediacontrol.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.LocalRendererState;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.QueueStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererState;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.RendererMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Renderer {
	private static final Map<String, Renderer> sStandIns = new LinkedHashMap<String, Renderer>();
	private static final List<Renderer> sLocal = new ArrayList<Renderer>();
	/** Pairs of (context, listener), listeners being RendererStatusAdapter or QueueStatusListener. */
	private static final List<Object[]> sWatchers = new ArrayList<Object[]>();

	public final String udn, name, model;
	public final boolean isPublic;
	private final List<String> mProtocols;
	private final LocalRenderer mLocal;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<MediaObjectMetadata> mQueue = new ArrayList<MediaObjectMetadata>();
	private int mPlay = -1, mVolume = 50;
	private boolean mMuted;
	private PlayMode mMode = PlayMode.NORMAL;
	private RendererStatus mStatus = RendererStatus.NO_MEDIA_PRESENT;
	/** Position while not playing; while playing, the clock time the item started at. */
	private long mPos, mStart;
	private final Runnable mEnd = new Runnable() { public void run() { end(); } };

	public Renderer(String udn, String name, String model, boolean isPublic, LocalRenderer local) {
		this.udn = udn;
		this.name = name;
		this.model = model;
		this.isPublic = isPublic;
		mLocal = local;
		mProtocols = new ArrayList<String>();
	}

	private Renderer(String id) {
		this(System.getProperty("twonky.renderer." + id + ".udn", "uuid:" + id), System.getProperty("twonky.renderer." + id + ".name", id),
				"", true, null);
		mProtocols.addAll(Arrays.asList(System.getProperty("twonky.renderer." + id + ".protocols", "http-get:*:*:*").split(";")));
	}

	/** The stand-ins the settings name (each kept with its state, by id) and the registered local renderers. */
	public static synchronized List<Renderer> all() {
		List<Renderer> l = new ArrayList<Renderer>();
		for (String id : System.getProperty("twonky.renderers", "").split(",")) {
			if (id.trim().isEmpty()) continue;
			if (!sStandIns.containsKey(id.trim())) sStandIns.put(id.trim(), new Renderer(id.trim()));
			l.add(sStandIns.get(id.trim()));
		}
		l.addAll(sLocal);
		return l;
	}

	public static Renderer find(String udn) {
		for (Renderer r : all()) if (r.udn.equals(udn)) return r;
		return null;
	}

	public static synchronized void watch(RendererContext c, Object listener) { sWatchers.add(new Object[] { c, listener }); }

	public static synchronized void unwatch(RendererContext c, Class<?> type) {
		for (Object[] w : new ArrayList<Object[]>(sWatchers)) if (w[0] == c && type.isInstance(w[1])) sWatchers.remove(w);
	}

	public static void register(Renderer r) {
		synchronized (Renderer.class) { sLocal.add(r); }
		if (r.isPublic) discovered(r, true, null);
	}

	public static void unregister(Renderer r) {
		synchronized (Renderer.class) { sLocal.remove(r); }
		r.mHandler.removeCallbacks(r.mEnd);
		if (r.isPublic) discovered(r, false, null);
	}

	/** Tells the status listeners of a context (of each for null) of the renderer, found or lost. */
	public static void discovered(Renderer r, boolean found, RendererContext only) {
		for (Object[] w : watchers(null))
			if (w[1] instanceof RendererStatusAdapter && (only == null || w[0] == only)) {
				if (found) ((RendererStatusAdapter) w[1]).onRendererDetected((RendererContext) w[0], Bookmark.toBookmark(r.udn));
				else ((RendererStatusAdapter) w[1]).onRendererLost((RendererContext) w[0], Bookmark.toBookmark(r.udn));
			}
	}

	/** Watchers of a renderer (all of them for null). */
	private static synchronized List<Object[]> watchers(Renderer r) {
		List<Object[]> l = new ArrayList<Object[]>();
		for (Object[] w : sWatchers) {
			Bookmark b = ((RendererContext) w[0]).getBookmark();
			if (r == null || (b != null && b.matches(r.udn))) l.add(w);
		}
		return l;
	}

	private void status(RendererStatus s) {
		mStatus = s;
		for (Object[] w : watchers(this)) {
			if (!(w[1] instanceof RendererStatusAdapter)) continue;
			RendererStatusAdapter a = (RendererStatusAdapter) w[1];
			RendererContext c = (RendererContext) w[0];
			a.onRendererStatusChanged(c);
			switch (s) {
			case PLAYING: a.onRendererPlaying(c); break;
			case PAUSED_PLAYBACK: a.onRendererPausedPlayback(c); break;
			case STOPPED: a.onRendererStopped(c); break;
			case TRANSITIONING: a.onRendererTransitioning(c); break;
			case NO_MEDIA_PRESENT: a.onRendererNoMediaPresent(c); break;
			default: break;
			}
		}
	}

	/** Queue event: 0 added, 1 removed, 2 cleared, 3 playing, 4 stopped; 5 volume and 6 mute go to status listeners. */
	private void event(int what, int index) {
		for (Object[] w : watchers(this)) {
			RendererContext c = (RendererContext) w[0];
			if (w[1] instanceof RendererStatusAdapter && what >= 5) {
				if (what == 5) ((RendererStatusAdapter) w[1]).onRendererVolumeChanged(c);
				else ((RendererStatusAdapter) w[1]).onRendererMuteChanged(c);
			}
			if (!(w[1] instanceof QueueStatusListener)) continue;
			QueueStatusListener q = (QueueStatusListener) w[1];
			if (what == 0) q.onQueueItemAdded(c, index, 1);
			else if (what == 1) q.onQueueItemRemoved(c, index, 1);
			else if (what == 2) q.onQueueCleared(c);
			else if (what == 3) q.onQueuePlaying(c, index, 1);
			else if (what == 4) q.onQueueStopped(c);
		}
	}

	public RendererMetadata metadata() {
		RendererMetadata m = new RendererMetadata();
		m.put(DeviceMetadata.DEVICE_ID, udn);
		m.put(DeviceMetadata.DEVICE_NAME, name);
		m.put(DeviceMetadata.MODEL_NAME, model);
		m.put(DeviceMetadata.IS_LOCAL_DEVICE, String.valueOf(mLocal != null));
		return m;
	}

	public String protocolInfo() {
		StringBuilder b = new StringBuilder();
		for (String p : mLocal != null ? mLocal.protocols() : mProtocols) b.append(b.length() > 0 ? "," : "").append(p);
		return b.toString();
	}

	public boolean canPlay(String protocolInfo) { return canPlay(mLocal != null ? mLocal.protocols() : mProtocols, protocolInfo); }

	/** Whether one of the protocolInfo entries takes this one (protocol and MIME type, '*' for any). */
	public static boolean canPlay(Iterable<String> protocols, String protocolInfo) {
		String[] p = String.valueOf(protocolInfo).split(":");
		for (String mine : protocols) {
			String[] m = mine.split(":");
			if (p.length > 2 && m.length > 2 && (m[0].equals("*") || m[0].equalsIgnoreCase(p[0])) && (m[2].equals("*") || m[2].equalsIgnoreCase(p[2])))
				return true;
		}
		return false;
	}

	public synchronized int queueSize() { return mQueue.size(); }

	public synchronized MediaObjectMetadata item(int index) { return index >= 0 && index < mQueue.size() ? mQueue.get(index) : null; }

	public int playIndex() { return mPlay; }

	/** Inserts an item whose resources this renderer can play. */
	public MediaControlResult add(int index, MediaObjectMetadata item) {
		boolean playable = false;
		for (MediaResource r : item.getResources().values()) playable |= canPlay(r.getProtocolInfo());
		if (!playable) return MediaControlResult.NO_SUPPORTED_OBJECTS;
		synchronized (this) {
			mQueue.add(index, item);
			if (mPlay >= index) mPlay++;
		}
		event(0, index);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult clear() {
		stop();
		synchronized (this) { mQueue.clear(); mPlay = -1; }
		event(2, 0);
		return MediaControlResult.SUCCESS;
	}

	/** Starts the queue item at index. */
	public MediaControlResult play(int index, PlayMode mode) {
		if (mode != null) mMode = mode;
		MediaObjectMetadata item = item(index);
		if (item == null) return MediaControlResult.INVALID_PARAM;
		mHandler.removeCallbacks(mEnd);
		mPlay = index;
		MediaResource res = item.getResources().get("0");
		if (mLocal != null) {
			MediaControlResult r = mLocal.setCurrentMediaItem(res);
			if (r != MediaControlResult.SUCCESS) return r;
			MediaObjectMetadata next = item(index + 1);
			mLocal.setNextMediaItem(next == null ? null : next.getResources().get("0"));
			r = mLocal.play();
			event(3, index);
			return r;
		}
		mPos = 0;
		resume();
		event(3, index);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult pause() {
		if (mLocal != null) return mLocal.setPaused(true);
		if (mStatus != RendererStatus.PLAYING) return MediaControlResult.INVALID_PARAM;
		mHandler.removeCallbacks(mEnd);
		mPos = position();
		status(RendererStatus.PAUSED_PLAYBACK);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult resume() {
		if (mLocal != null) return mLocal.setPaused(false);
		MediaObjectMetadata item = item(mPlay);
		if (item == null) return MediaControlResult.INVALID_PARAM;
		mStart = SystemClock.uptimeMillis() - mPos;
		long d = item.getResources().get("0").getDuration();
		if (d > 0) mHandler.postAtTime(mEnd, mStart + d);
		status(RendererStatus.PLAYING);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult stop() {
		if (mLocal != null) return mLocal.stop();
		mHandler.removeCallbacks(mEnd);
		mPos = 0;
		if (mStatus == RendererStatus.PLAYING || mStatus == RendererStatus.PAUSED_PLAYBACK) {
			status(RendererStatus.STOPPED);
			event(4, mPlay);
		}
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult seek(long ms) {
		if (mLocal != null) return mLocal.seekMillis(ms);
		if (mStatus != RendererStatus.PLAYING && mStatus != RendererStatus.PAUSED_PLAYBACK) return MediaControlResult.INVALID_PARAM;
		mHandler.removeCallbacks(mEnd);
		mPos = Math.max(0, ms);
		if (mStatus == RendererStatus.PLAYING) resume();
		return MediaControlResult.SUCCESS;
	}

	/** Plays the item delta places away in the queue. */
	public MediaControlResult skip(int delta) { return play(mPlay + delta, null); }

	/** The item has played to its end: go on as the play mode says. */
	private void end() {
		if (mMode == PlayMode.REPEAT_ONE) { play(mPlay, null); return; }
		int next = mPlay + 1;
		if (mMode == PlayMode.CONSUME) {
			synchronized (this) { mQueue.remove(mPlay); }
			event(1, mPlay);
			next = mPlay;
		}
		if (next < queueSize()) play(next, null);
		else { mPos = 0; status(RendererStatus.STOPPED); event(4, mPlay); }
	}

	/** A local renderer's state changed: tell the listeners; a play that stopped by itself moves on. */
	public void changed(LocalRendererState s) {
		RendererStatus was = mStatus;
		if (s.muted != mMuted || s.volume != mVolume) { mMuted = s.muted; mVolume = s.volume; event(5, 0); }
		if (s.status != was) status(s.status);
		if (was == RendererStatus.PLAYING && s.status == RendererStatus.STOPPED && mMode != PlayMode.REPEAT_ONE && mPlay + 1 < queueSize())
			play(mPlay + 1, null);
	}

	private long position() { return mStatus == RendererStatus.PLAYING ? SystemClock.uptimeMillis() - mStart : mPos; }

	public RendererState state() {
		if (mLocal != null) { LocalRendererState s = mLocal.getState(); return new RendererState(s.status, s.positionMs, s.durationMs); }
		MediaObjectMetadata item = item(mPlay);
		return new RendererState(mStatus, position(), item == null ? 0 : item.getResources().get("0").getDuration());
	}

	public int volume() { return mLocal != null ? mLocal.mutableState().getVolume() : mVolume; }

	public boolean muted() { return mLocal != null ? mLocal.mutableState().isMuted() : mMuted; }

	public MediaControlResult setVolume(int percent) {
		if (mLocal != null) return mLocal.setVolume(percent);
		mVolume = Math.max(0, Math.min(100, percent));
		event(5, 0);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult setMuted(boolean muted) {
		if (mLocal != null) return mLocal.setMuted(muted);
		mMuted = muted;
		event(6, 0);
		return MediaControlResult.SUCCESS;
	}
}
