/*
 * Checks the order of LimitedAsyncTask's callbacks for a background step that publishes progress,
 * cancels itself, publishes again and returns a value.
 */
package com.lenovo.homecloudpad.asynctask;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LimitedAsyncTaskTest {

    /**
     * A failed transfer publishes -1 and then cancels its task (DownLoad, UpLoad): the failure
     * still reaches onProgressUpdate, and onCancelled runs instead of onPostExecute.
     */
    @Test
    public void progressBeforeCancelIsDeliveredThenOnCancelled() throws Exception {
        final List<String> calls = new ArrayList<String>();
        LimitedAsyncTask<String, Float, String> task = new LimitedAsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... params) {
                publishProgress(-1f, 45f);
                cancel(true);
                // Published after cancel(true); the expected list shows it never reaches
                // onProgressUpdate.
                publishProgress(50f, 1f);
                return params[0];
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                calls.add("progress " + values[0] + " " + values[1]);
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add("post " + result);
            }

            @Override
            protected void onCancelled() {
                calls.add("cancelled");
            }
        };
        task.execute("|/Photo/a.jpg");
        // doInBackground runs on another thread, so each round sleeps 5 ms and drains the main
        // looper to run posted callbacks, up to 200 rounds.
        for (int i = 0; i < 200 && task.getStatus() != LimitedAsyncTask.Status.FINISHED; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // The exact list: the first progress, then cancelled, with no second progress and no post.
        assertEquals("[progress -1.0 45.0, cancelled]", calls.toString());
    }
}
