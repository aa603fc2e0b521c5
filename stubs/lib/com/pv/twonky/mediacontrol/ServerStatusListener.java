/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

import java.util.Set;

public interface ServerStatusListener {
	void onServerDetected(ServerContext context, Bookmark server);
	void onServerLost(ServerContext context, Bookmark server);
	void onServerOfflineLoaded(ServerContext context, Bookmark server);
	void onServerUpdated(ServerContext context, Bookmark server, Set<Bookmark> addedChildren);
}
