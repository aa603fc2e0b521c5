/*
 * Checks a remote XML configuration for a newer app version off the UI thread. onPreExecute can
 * show a cancellable progress dialog, and doInBackground downloads and parses the configuration,
 * returning null on an I/O failure. onPostExecute compares the server version with the installed
 * version name; if the server's is newer, it stores that version and its download URL in
 * BeaconApplication and, when prompting, offers the update. With showPrompt false the check runs
 * silently, with no dialog, toasts or notice.
 */
package com.lenovo.homecloudpad.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.BaseAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.xml.XML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpgradeTask extends BaseAsyncTask<Object, Double, Object> {
	
	private Context mContext;
	private boolean mShowPrompt;	
	
	public CheckUpgradeTask(Context context, boolean showPrompt) {
		mContext = context;
		mShowPrompt = showPrompt;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mShowPrompt) {
			loadingDialog = CircleProgressDialog.show(mContext, mContext.getString(R.string.upgrade_searching));
			// Cancelling the dialog cancels the task with interruption, so onCancelled runs
			// instead of onPostExecute.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			loadingDialog.setCancelable(true);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		XML.Doc doc = null;
		HttpURLConnection urlCon = null;
		InputStream inputStream = null;
		try {
			URL url;
			// Uses the "upgrade.url" system property when it is set, and the built-in address
			// otherwise.
			url = new URL(System.getProperty("upgrade.url", "http://upgrade-config.example/cver/upgradeconfig.xml"));
			urlCon = (HttpURLConnection) url.openConnection();
			inputStream = urlCon.getInputStream();
			XML xml = new XML();
			doc = xml.readXML(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed before disconnecting, and both steps run whether or not the
			// fetch succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return doc;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		
		if (mShowPrompt && loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		if (result == null) {
			if (mShowPrompt) {
				Toast.makeText(mContext.getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();;
			}
		} else {
			try {
				XML.Doc doc = (XML.Doc) result;
				// A missing element, an empty match or unparsable version text throws; the catch
				// below reports it as a network error.
				String version = doc.get("ROOT.ANDROID_PAD.Version").get(0).getValue();
				Log.i("llx", "服务器版本为：" + version);
				String curVersion = getVersionName();
				// An update is offered only when the installed version is strictly older; an equal
				// or newer one gets the "latest version" toast.
				if (compareVersion(curVersion, version) < 0) {
					String url = doc.get("ROOT.ANDROID_PAD.URL").get(0).getValue();
					Log.i("llx", "服务器版本为：" + version);
					((BeaconApplication) mContext.getApplicationContext()).setApkVersion(version);
					((BeaconApplication) mContext.getApplicationContext()).setApkUrl(url);
					if (mShowPrompt) {
						UpdateManager manager = new UpdateManager(mContext);
						// The file name is the text after the last separator: ".../beacon-2.1.apk"
						// gives "beacon-2.1.apk".
						manager.setVersionInfo(url.substring(url.lastIndexOf(File.separator) + 1), url);
						manager.showNoticeDialog();
					}
				} else {
					if (mShowPrompt) {
						Toast.makeText(mContext.getApplicationContext(), R.string.upgrade_latest_version, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mShowPrompt) {
					Toast.makeText(mContext.getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 获取软件版本号
	 * @return
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		return packInfo.versionName;
	}
	
	/** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
	private static int compareVersion(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			// Missing trailing parts count as 0, so "1.2" against "1.2.0" gives 0 and "1.2"
			// against "1.2.1" gives -1. A non-numeric part such as "2-beta" throws
			// NumberFormatException, which onPostExecute catches as an error.
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * Set only when prompting and null otherwise, which is why onPostExecute checks it before
	 * dismissing.
	 */
	private CircleProgressDialog loadingDialog;
}
