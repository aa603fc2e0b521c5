/*
 * Callbacks for MediaLoading.start: processing runs on a background thread, and onCompletion runs
 * afterwards on the handler's thread.
 */
package com.lenovo.homecloudpad.view;

public interface MediaLoadingListener {
    public void processing();

    public void onCompletion();
}
