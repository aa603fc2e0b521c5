/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.RendererStatus;

/** A local renderer's state as the engine reads it. */
public class LocalRendererState {
	public final RendererStatus status;
	public final long positionMs, durationMs;
	public final int volume;
	public final boolean muted;

	public LocalRendererState(RendererStatus status, long positionMs, long durationMs, int volume, boolean muted) {
		this.status = status;
		this.positionMs = positionMs;
		this.durationMs = durationMs;
		this.volume = volume;
		this.muted = muted;
	}
}
