/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

public interface AsyncListener<T> {
	void onAsyncResult(AsyncOperation operation, MediaControlResult result, T value);
}
