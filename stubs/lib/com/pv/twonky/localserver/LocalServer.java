/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver;

/** The media server running in this app. */
public interface LocalServer {
	void addLocalServerListener(LocalServerListener l);
	void removeLocalServerListener(LocalServerListener l);
	boolean isRunning();
}
