/*
 * Receives the phases of a media fetch task: start, then either a result with its status and
 * count, or cancellation.
 */
package com.lenovo.homecloudpad.mediaData;

import java.util.ArrayList;

public interface MediaDataCallback {
    void onPreExecute();
    void onPostExecute(ArrayList<? extends Object> list, GetMediaDataResult.DataResult result, int count);
    void onCancelled();
}
