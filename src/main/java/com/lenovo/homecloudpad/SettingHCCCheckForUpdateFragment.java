/*
 * Shows the app's version name and starts CheckUpgradeTask when the check row is tapped. Building
 * the view also sends an HC_Action property request for OS_version, with this fragment as the
 * callback. onPreExecute shows the progress dialog; onComplete reports errors or stores the
 * returned OS_version, then dismisses the dialog. Cancelling the dialog or destroying the fragment
 * cancels the request task while it is still running.
 */
package com.lenovo.homecloudpad;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.upgrade.CheckUpgradeTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingHCCCheckForUpdateFragment extends Fragment implements
        View.OnClickListener, HC_Action.AsyCallBackListener {

    private String OS_version = "";
    private TextView versionInfo;
    private RelativeLayout checkForUpdatesLayout;
    private TextView checkForUpdates;

    private CircleProgressDialog mDialog;
    private boolean mIsCancel = false;
    /**
     * Kept so that the dialog's cancel listener and onDestroy can stop the property request.
     */
    private HttpAsyncTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout attributes of the root element are not
        // applied by a container.
        View mView = inflater
                .inflate(R.layout.setting_check_for_update, null);

        initView(mView);
        return mView;
    }

    private void initView(View view) {
        checkForUpdatesLayout = (RelativeLayout) view.findViewById(R.id.check_for_updates_layout);
        checkForUpdates = (TextView)view.findViewById(R.id.check_for_updates);
        versionInfo = (TextView)view.findViewById(R.id.version_info);
        String ver = getVersion();
        // Fills the version placeholder of the string resource; if the package lookup failed, the
        // version shows as empty.
        versionInfo.setText(getString(R.string.setting_hcc_version_number, ver));
        checkForUpdatesLayout.setOnClickListener(this);

        mDialog = CircleProgressDialog.getInstance(getActivity(), true);
        mDialog.setMessage(getString(R.string.loading_data));
        // When the dialog is cancelled, a request that is still running is interrupted with
        // cancel(true).
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
        });

        // The request body is the JSON array ["OS_version"], naming the single property wanted.
        JSONArray HCCobject = new JSONArray();
        HCCobject.put("OS_version");
        // The request starts as soon as the view is built; its progress and result come back
        // through the listener methods below.
        mTask = HC_Action.getInstance().propertyGet(HCCobject.toString(), this);
    }
    private String getVersion() {
        // Stays empty if the package lookup throws NameNotFoundException.
        String versionName = "";
        try {
            //application版本号
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getApplication().getPackageName(), 0);
            String appName = pi.applicationInfo.loadLabel(getActivity().getPackageManager())
                    .toString();
            versionName = pi.versionName;

            System.out.println("appName:" + appName);
            System.out.println("versionName:" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName ;


    }
    @Override
    public void onDestroy() {
        // Dismissed here so that a dialog still showing is not left attached to the destroyed
        // window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.check_for_updates_layout:
            // Each tap creates a new task instance, because an AsyncTask can be executed only
            // once.
            new CheckUpgradeTask(getActivity(), true).execute();
            break;
        }
    }

    @Override
    public void onPreExecute(int api) {
        // Guarded so that a repeated start callback does not show the dialog twice.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        String showMsg = responseBody;
        // A response code of -1 is treated as a network failure and only shows a toast.
        if (responseCode == -1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT)
                    .show();
        } else {
            switch (api) {
            // Only api 1 is handled; any other api value goes straight to dismissing the dialog.
            case 1:
                // The bodies "9998" and "9999" each get their own error toast instead of being
                // parsed.
                if ("9998".equals(showMsg)) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.odm_error_action_format_not_correct),
                            Toast.LENGTH_SHORT).show();
                } else if ("9999".equals(showMsg)) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.odm_error_access_deny),
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        // If the body lacks the key or is not a JSON object, OS_version stays
                        // unchanged, which is "" if it was never set.
                        if (object.has("OS_version")) {
                            OS_version = object.getString("OS_version");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            }
        }

        // Runs for every outcome, so the dialog also closes after an error.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onCancelled(int api) {

    }
}
