/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** A started asynchronous operation; once cancelled its listener is not called. */
public class AsyncOperation {
	volatile boolean mCancelled;

	public void cancel() { mCancelled = true; }
}
