package com.lenovo.homecloudpad.asynctask;

import android.os.Handler;
import android.os.Looper;

import com.lenovo.homecloudpad.content.Constant;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AsyncTask whose execute() runs on a pool limited to Constant.THREADPOOL_SIZE threads, and
 * whose publishProgress is public, so that the transfer classes (DownLoad, UpLoad) report for the
 * task that runs them. As with android.os.AsyncTask, progress published before cancel() is still
 * delivered, and a cancelled task gets onCancelled() instead of onPostExecute().
 */
public abstract class LimitedAsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final Executor LIMITED_EXECUTOR = Executors.newFixedThreadPool(Constant.THREADPOOL_SIZE);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean invoked = new AtomicBoolean();
	private volatile Status status = Status.PENDING;
	private Params[] params;

	private final FutureTask<Result> future = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() {
			invoked.set(true);
			Result result = null;
			try {
				result = doInBackground(params);
			} catch (RuntimeException e) {
				cancelled.set(true);
				throw e;
			} finally {
				// cancel(true) from inside doInBackground interrupts this pool thread itself
				Thread.interrupted();
				postResult(result);
			}
			return result;
		}
	}) {
		@Override
		protected void done() {
			// cancelled before it ever ran
			if (!invoked.get()) {
				postResult(null);
			}
			try {
				get();
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
			} catch (InterruptedException e) {
				// the task has already completed here
			} catch (CancellationException e) {
				// cancelled tasks have no result to read
			}
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final LimitedAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(LIMITED_EXECUTOR, params);
	}

	public final LimitedAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (status != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		}
		status = Status.RUNNING;
		onPreExecute();
		this.params = params;
		exec.execute(future);
		return this;
	}

	public final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final Status getStatus() {
		return status;
	}

	private void postResult(final Result result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
				status = Status.FINISHED;
			}
		});
	}
}
