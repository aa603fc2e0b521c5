/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver;

public interface LocalServerListener {
	void onLocalServerStarted(LocalServer server);
	void onLocalServerScanCompleted(LocalServer server);
}
