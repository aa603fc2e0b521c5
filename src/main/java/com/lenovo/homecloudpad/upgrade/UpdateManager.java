/*
 * setVersionInfo must run before showNoticeDialog, since the download reads the name and URL it
 * stores. Consent opens the progress dialog and starts a DownloadTask. The dialog's cancel path
 * cancels that task, and the task feeds percentages into the dialog. Its result then either starts
 * the installer or shows a failure toast. mDownloadDialog and mTask are replaced on each consent.
 */
package com.lenovo.homecloudpad.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers the newer version that CheckUpgradeTask found; on consent downloads the APK from its URL
 * into the app's folder on storage, showing the progress, and hands it to the package installer.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private Context mContext;
	private String mApkName;
	private String mApkUrl;
	private ProgressDialog mDownloadDialog;
	private DownloadTask mTask;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * apkName is the file name under Constant.BEACON_ROOT; apkUrl is where the bytes come from.
	 */
	public void setVersionInfo(String apkName, String apkUrl) {
		mApkName = apkName;
		mApkUrl = apkUrl;
	}

	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.upgrade_notice_title)
				.setMessage(R.string.upgrade_notice_message)
				.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.upgrade_later, null)
				.show();
	}

	private void showDownloadDialog() {
		mDownloadDialog = new ProgressDialog(mContext);
		mDownloadDialog.setTitle(R.string.upgrade_downloading);
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Percent scale, as the task publishes values from 0 to 100.
		mDownloadDialog.setMax(100);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// The Cancel button and the back key both end here. cancel(false) leaves the thread
		// running, and the read loop stops at its next isCancelled check. AsyncTask then calls
		// onCancelled instead of onPostExecute, so no toast or installer follows.
		mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mTask.cancel(false);
			}
		});
		mDownloadDialog.show();
		mTask = new DownloadTask();
		// Off the serial executor, so the box's requests don't wait behind the download.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Gives the downloaded file, or null when the download failed or was cancelled (the partial
	 * file is then deleted).
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, File> {

		@Override
		protected File doInBackground(Void... params) {
			File apk = new File(Constant.BEACON_ROOT, mApkName);
			try {
				apk.getParentFile().mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
				// This is -1 when the server sends no length; progress is then never published and
				// the bar stays at zero.
				int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out;
				// If the file can't be created, the stream and connection are closed here, as the
				// finally below only covers the copy.
				try {
					out = new FileOutputStream(apk);
				} catch (IOException e) {
					in.close();
					conn.disconnect();
					throw e;
				}
				try {
					byte[] buf = new byte[8192];
					int done = 0;
					int n;
					while (!isCancelled() && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (length > 0) {
							// The long multiply keeps done * 100 from overflowing past about 21
							// MB; 4,096,000 of 8,192,000 bytes gives 50.
							publishProgress((int) (done * 100L / length));
						}
					}
				} finally {
					out.close();
					in.close();
					conn.disconnect();
				}
				if (!isCancelled()) {
					return apk;
				}
			} catch (IOException e) {
				Log.e(TAG, "download of " + mApkUrl + " failed", e);
			}
			// Reached on an IOException or a cancel, so no partial APK is left behind.
			apk.delete();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mDownloadDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File apk) {
			mDownloadDialog.dismiss();
			if (apk == null) {
				Toast.makeText(mContext.getApplicationContext(), R.string.upgrade_download_failed, Toast.LENGTH_SHORT).show();
			} else {
				installApk(apk);
			}
		}
	}
}
