/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** Renderer discovery and state callbacks; all do nothing unless overridden. */
public class RendererStatusAdapter {
	public void onRendererDetected(RendererContext context, Bookmark renderer) {}
	public void onRendererLost(RendererContext context, Bookmark renderer) {}
	public void onRendererOfflineLoaded(RendererContext context, Bookmark renderer) {}
	public void onRendererPlaying(RendererContext context) {}
	public void onRendererPausedPlayback(RendererContext context) {}
	public void onRendererStopped(RendererContext context) {}
	public void onRendererTransitioning(RendererContext context) {}
	public void onRendererNoMediaPresent(RendererContext context) {}
	public void onRendererMuteChanged(RendererContext context) {}
	public void onRendererVolumeChanged(RendererContext context) {}
	public void onRendererAvailableActionsChanged(RendererContext context) {}
	public void onRendererMetadataChanged(RendererContext context) {}
	public void onRendererStatusChanged(RendererContext context) {}
}
