/*
 * Listener for TwonkyAsyncTask's start, cancellation and finished results.
 */
package com.lenovo.homecloudpad.twonky;

import com.pv.twonky.mediacontrol.MediaControlResult;

public interface TwonkyCallback {
    void onCancelled();
    void onPostExecute(MediaControlResult mediaResult, TwonkyResult twonkyResult);
    void onPreExecute();
}
