/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

import android.os.Handler;
import android.os.Looper;

import com.pv.twonky.mediacontrol.impl.Renderer;
import com.pv.twonky.mediacontrol.impl.Server;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

/**
 * Controls one renderer (impl.Renderer) and its queue. A queue cursor (goQueueItemIndex) names the item
 * metadata is read from; items are added after it. Asynchronous forms run at once and report to their
 * listener on the main thread.
 */
public class RendererContext {
	private Renderer mRenderer;
	private int mQueueIndex = -1;
	private PlayMode mModes = PlayMode.NORMAL;

	RendererContext() {}

	private MediaControlResult result(MediaControlResult r) {
		MediaControlResult.setLastResult(r);
		return r;
	}

	/** The renderer, or null with DEVICE_GONE when it is gone. */
	private Renderer renderer() {
		if (mRenderer == null || Renderer.find(mRenderer.udn) == null) { result(MediaControlResult.DEVICE_GONE); return null; }
		return mRenderer;
	}

	public boolean goBookmark(Bookmark renderer) {
		Renderer r = renderer == null ? null : Renderer.find(renderer.toString());
		if (r != null) { mRenderer = r; mQueueIndex = -1; }
		return result(r == null ? MediaControlResult.DEVICE_GONE : MediaControlResult.SUCCESS) == MediaControlResult.SUCCESS;
	}

	public Bookmark getBookmark() { return mRenderer == null ? null : Bookmark.toBookmark(mRenderer.udn); }

	public String extractMetadata(String key, int index) { return mRenderer == null ? null : mRenderer.metadata().getValue(key, index); }

	public boolean isRendererOnline() { return result(renderer() == null ? MediaControlResult.DEVICE_GONE : MediaControlResult.SUCCESS) == MediaControlResult.SUCCESS; }

	public boolean wakeUpRenderer() { return isRendererOnline(); }

	public String getProtocolInfo() { return mRenderer == null ? null : mRenderer.protocolInfo(); }

	/** These renderers need no activation. */
	public String getActivationUrl() { return "result=ok"; }

	public boolean canPlay(String protocolInfo) { return mRenderer != null && mRenderer.canPlay(protocolInfo); }

	public int getQueueItemCount() { Renderer r = renderer(); return r == null ? 0 : r.queueSize(); }

	public boolean goQueueItemIndex(int index) {
		Renderer r = renderer();
		if (r == null) return false;
		boolean ok = index >= 0 && index < r.queueSize();
		if (ok) mQueueIndex = index;
		result(ok ? MediaControlResult.SUCCESS : MediaControlResult.INVALID_PARAM);
		return ok;
	}

	public String extractQueueItemMetadata(String key, int index) {
		Renderer r = renderer();
		MediaObjectMetadata m = r == null ? null : r.item(mQueueIndex);
		return m == null ? null : m.getValue(key, index);
	}

	private MediaControlResult add(MediaObjectMetadata item) {
		Renderer r = renderer();
		if (r == null) return MediaControlResult.DEVICE_GONE;
		int at = Math.min(mQueueIndex + 1, r.queueSize());
		MediaControlResult res = result(r.add(at, item));
		if (res == MediaControlResult.SUCCESS) mQueueIndex = at;
		return res;
	}

	/** Adds the item a bookmark names, read from its server. */
	public MediaControlResult addToQueue(Bookmark item) {
		Server s = item == null ? null : Server.find(item.udn());
		if (s == null || item.id() == null || !s.exists(item.id())) return result(MediaControlResult.INVALID_PARAM);
		if (s.isContainer(item.id())) return result(MediaControlResult.NO_SUPPORTED_OBJECTS);
		return add(s.metadata(item.id()));
	}

	/** Adds an item given by its DIDL-Lite metadata and the URL to play (its first resource). */
	public MediaControlResult addToQueue(String metadata, String url) {
		Metadata m = Metadata.parse(metadata);
		MediaObjectMetadata item = m instanceof MediaObjectMetadata ? (MediaObjectMetadata) m : new MediaItemMetadata();
		MediaResource first = item.getResources().get("0");
		if (first == null || !url.equals(first.getUrl()))
			item.addResource(0, url, first == null ? "*" : first.getMimeType(), first == null ? 0 : first.getNumBytes(),
					first == null ? 0 : first.getDuration(), 0, 0);
		return add(item);
	}

	public MediaControlResult clearQueue() {
		Renderer r = renderer();
		mQueueIndex = -1;
		return r == null ? MediaControlResult.DEVICE_GONE : result(r.clear());
	}

	public void setPlayModes(PlayMode mode) { mModes = mode; }

	public PlayMode getPlayModes() { return mModes; }

	/** Plays from the queue cursor (the first item when none). */
	public MediaControlResult play(PlayMode modes) {
		Renderer r = renderer();
		return r == null ? MediaControlResult.DEVICE_GONE : result(r.play(Math.max(0, mQueueIndex), modes));
	}

	public MediaControlResult stop() { Renderer r = renderer(); return r == null ? MediaControlResult.DEVICE_GONE : result(r.stop()); }

	public MediaControlResult skipNext() { Renderer r = renderer(); return r == null ? MediaControlResult.DEVICE_GONE : result(r.skip(1)); }

	public MediaControlResult skipPrevious() { Renderer r = renderer(); return r == null ? MediaControlResult.DEVICE_GONE : result(r.skip(-1)); }

	public int getPlayIndex() { Renderer r = renderer(); return r == null ? -1 : r.playIndex(); }

	public RendererState getState() { Renderer r = renderer(); return r == null ? null : r.state(); }

	public int getVolumePercent() { Renderer r = renderer(); return r == null ? 0 : r.volume(); }

	public MediaControlResult setVolumePercent(int percent) { Renderer r = renderer(); return r == null ? MediaControlResult.DEVICE_GONE : result(r.setVolume(percent)); }

	public boolean isMuted() { Renderer r = renderer(); return r != null && r.muted(); }

	public MediaControlResult setMuted(boolean muted) { Renderer r = renderer(); return r == null ? MediaControlResult.DEVICE_GONE : result(r.setMuted(muted)); }

	/** Reports a result to the listener on the main thread, unless the operation was cancelled. */
	private <T> AsyncOperation async(final MediaControlResult r, final AsyncListener<T> l, final T value) {
		final AsyncOperation op = new AsyncOperation();
		if (l != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { if (!op.mCancelled) l.onAsyncResult(op, r, value); }
		});
		return op;
	}

	public AsyncOperation playFromPositionAsync(int index, PlayMode modes, AsyncListener<Object> l, int timeoutMs) {
		Renderer r = renderer();
		return async(r == null ? MediaControlResult.DEVICE_GONE : r.play(index, modes), l, null);
	}

	public AsyncOperation pauseAsync(AsyncListener<Object> l, int timeoutMs) {
		Renderer r = renderer();
		return async(r == null ? MediaControlResult.DEVICE_GONE : r.pause(), l, null);
	}

	public AsyncOperation resumeAsync(AsyncListener<Object> l, int timeoutMs) {
		Renderer r = renderer();
		return async(r == null ? MediaControlResult.DEVICE_GONE : r.resume(), l, null);
	}

	public AsyncOperation seekMillisAsync(long ms, AsyncListener<Object> l, int timeoutMs) {
		Renderer r = renderer();
		return async(r == null ? MediaControlResult.DEVICE_GONE : r.seek(ms), l, null);
	}

	public AsyncOperation skipNextAsync(AsyncListener<Object> l, int timeoutMs) { return async(skipNext(), l, null); }

	public AsyncOperation skipPreviousAsync(AsyncListener<Object> l, int timeoutMs) { return async(skipPrevious(), l, null); }

	public AsyncOperation setVolumePercentAsync(int percent, AsyncListener<Object> l, int timeoutMs) { return async(setVolumePercent(percent), l, null); }

	public void addRendererStatusListener(RendererStatusAdapter l) { Renderer.watch(this, l); }

	public void removeAllRendererStatusListeners() { Renderer.unwatch(this, RendererStatusAdapter.class); }

	public void addQueueStatusListener(QueueStatusListener l) { Renderer.watch(this, l); }

	public void removeAllQueueStatusListeners() { Renderer.unwatch(this, QueueStatusListener.class); }

	/** Reports each public renderer to this context's status listeners. */
	public void fireKnownDevices() {
		for (Renderer r : Renderer.all()) if (r.isPublic) Renderer.discovered(r, true, this);
	}

	/** "NMCRescan" reports the renderers again. */
	public void ioCtl(String command) {
		if ("NMCRescan".equals(command)) fireKnownDevices();
	}

	public void close() {
		removeAllRendererStatusListeners();
		removeAllQueueStatusListeners();
		mRenderer = null;
	}
}
