/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

public interface MediaControlStatusListener {
	void onRunStateChanged(MediaControl.RunState state);
	void onNetworkConfigurationChanged();
	void onRestartPending(String reason);
	void onCriticalError(String errorId);
}
