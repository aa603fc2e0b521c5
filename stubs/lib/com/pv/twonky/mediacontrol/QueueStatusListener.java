/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

public interface QueueStatusListener {
	void onQueueCleared(RendererContext context);
	void onQueueItemAdded(RendererContext context, int firstIndex, int count);
	void onQueueItemMoved(RendererContext context, int oldIndex, int newIndex);
	void onQueueItemRemoved(RendererContext context, int firstIndex, int count);
	void onQueueOutOfSync(RendererContext context, int newCount);
	void onQueuePlaying(RendererContext context, int firstIndex, int count);
	void onQueueShuffled(RendererContext context, int count);
	void onQueueStopped(RendererContext context);
	void onQueueThirdPartyStop(RendererContext context, int errorCode, int count);
}
