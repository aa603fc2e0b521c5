/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.impl.Renderer;
import com.pv.twonky.metadata.MediaResource;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A renderer the app implements. Once its Registration is enabled it is one of the renderers
 * (impl.Renderer): it appears in renderer discovery when public, and the items of its queue come to
 * setCurrentMediaItem, play and the other callbacks. The subclass reports its changes through
 * mutableState() and stateChanged().
 */
public abstract class LocalRenderer {
	public enum Resource { AUDIO, SCREEN }

	private final Set<Resource> mResources = EnumSet.noneOf(Resource.class);
	private final Set<String> mProtocols = new LinkedHashSet<String>();
	private final MutableState mState = new MutableState();
	private Renderer mDevice;

	public LocalRenderer() { Factory.sCurrent = this; }

	public Set<Resource> resources() { return mResources; }

	/** protocolInfo strings it plays, "http-get:*:<mime>:*". */
	public Set<String> protocols() { return mProtocols; }

	public MutableState mutableState() { return mState; }

	public void stateChanged() {
		Renderer d = mDevice;
		if (d != null) d.changed(getState());
	}

	public boolean canPlay(MediaResource resource) { return Renderer.canPlay(mProtocols, resource.getProtocolInfo()); }

	public LocalRendererState getState() {
		return new LocalRendererState(mState.mStatus, getPositionMillis(), mState.mDuration, mState.mVolume, mState.mMuted);
	}

	public MediaControlResult skipToNext() { return mDevice == null ? MediaControlResult.INVALID_PARAM : mDevice.skip(1); }

	public MediaControlResult skipToPrev() { return mDevice == null ? MediaControlResult.INVALID_PARAM : mDevice.skip(-1); }

	public Registration createRegistration() { return new Registration(); }

	public abstract MediaControlResult setCurrentMediaItem(MediaResource item);
	public abstract MediaControlResult setNextMediaItem(MediaResource item);
	public abstract MediaControlResult play();
	public abstract MediaControlResult setPaused(boolean pause);
	public abstract MediaControlResult stop();
	public abstract MediaControlResult seekMillis(long positionMs);
	public abstract long getPositionMillis();
	public abstract MediaControlResult setMuted(boolean muted);
	public abstract MediaControlResult setVolume(int percent);
	public abstract void onDestroyed();

	/** Publishes the renderer under a name and UDN. */
	public class Registration {
		private String mName = "", mModel = "", mUdn;
		private boolean mPublic;

		public void setFriendlyName(String name) { mName = name; }
		public void setModelName(String model) { mModel = model; }
		public void setModelDescription(String description) {}
		public void setUdn(String udn) { mUdn = udn; }
		public void setPublic(boolean isPublic) { mPublic = isPublic; }

		public void enable() {
			if (mDevice != null) return;
			mDevice = new Renderer(mUdn, mName, mModel, mPublic, LocalRenderer.this);
			Renderer.register(mDevice);
		}

		public void destroy() {
			if (mDevice != null) Renderer.unregister(mDevice);
			mDevice = null;
		}
	}

	public static class Factory {
		static LocalRenderer sCurrent;

		/** Ends the local renderer last created. */
		public static void destroyLocalRenderer() {
			LocalRenderer r = sCurrent;
			sCurrent = null;
			if (r != null) r.onDestroyed();
		}
	}

	/** What the renderer reports: items, status, buffering, duration, volume, mute, available actions. */
	public class MutableState {
		private MediaResource mCurrent, mNext;
		private RendererStatus mStatus = RendererStatus.NO_MEDIA_PRESENT;
		private long mDuration;
		private int mVolume, mBuffer;
		private boolean mMuted, mError;
		private final Set<RendererAction> mActions = EnumSet.noneOf(RendererAction.class);

		public MediaResource getCurrentItem() { return mCurrent; }
		public void setCurrentItem(MediaResource item) { mCurrent = item; }
		public MediaResource getNextItem() { return mNext; }
		public void setNextItem(MediaResource item) { mNext = item; }
		public void setBufferPercent(int percent) { mBuffer = percent; }
		public void setDuration(long ms) { mDuration = ms; }
		public void setStatus(RendererStatus status) { mStatus = status; }
		public void setError(boolean error) { mError = error; }
		public boolean hasError() { return mError; }
		public int getVolume() { return mVolume; }
		public void setVolume(int percent) { mVolume = percent; }
		public boolean isMuted() { return mMuted; }
		public void setMuted(boolean muted) { mMuted = muted; }

		/** Whether seeking (by time, by position) is possible now. */
		public void updateAvailableActions(boolean seekTime, boolean seekPosition) {
			if (seekTime || seekPosition) mActions.add(RendererAction.SEEK); else mActions.remove(RendererAction.SEEK);
		}

		public void addAvailableActions(RendererAction action) { mActions.add(action); }
		public void removeAvailableActions(RendererAction action) { mActions.remove(action); }
	}
}
