/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver;

/** LocalServerListener whose callbacks do nothing unless overridden. */
public class LocalServerAdapter implements LocalServerListener {
	public void onLocalServerStarted(LocalServer server) {}
	public void onLocalServerScanCompleted(LocalServer server) {}
}
