package com.lenovo.homecloudpad.asynctask;

import android.os.AsyncTask;

/**
 * The base of the project's request tasks: android.os.AsyncTask as it is, so callers compare
 * getStatus() with AsyncTask.Status.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
