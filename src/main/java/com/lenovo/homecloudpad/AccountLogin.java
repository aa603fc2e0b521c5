/*
 * Runs a cloud login and the setup requests that follow it, then opens either the main screen or
 * the local login screen. login() sends a request through HC_Action. One shared listener receives
 * every reply and tells them apart by businessId. Reply 0 is the login. A "0000" code stores the
 * credentials, sets the application's folders, loads or creates the settings row, and asks for the
 * UDN. Reply 60 then starts three requests at once: 1, 74 and 9. The last of those three to answer
 * starts MainActivity. Every failure opens LoginLocalActivity with the user name and finishes the
 * current activity.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context passed in must be an Activity. Its application context must be a BeaconApplication,
 * because both are cast without checks throughout.
 */
public class AccountLogin {

    private Context mContext;
    private String mUserName;
    private String mPassword;
    /**
     * Sent to MainActivity as the "first_login" extra. initSettingData forces it to true when no
     * settings row existed yet.
     */
    private boolean mFirstLogin;

    /**
     * May be null with the second constructor, so every use checks for null first.
     */
    private CircleProgressDialog mDialog;

    /**
     * Follow-up requests still outstanding, keyed by the businessId their reply carries (1, 74,
     * 9). An empty map after a removal is the signal to start MainActivity.
     */
    private HashMap<Integer, HttpAsyncTask> mTaskMap;
    /**
     * Holds the most recently started request: first the login, then the UDN request. It is
     * cleared when the login reply arrives.
     */
    private HttpAsyncTask mTask;

    /**
     * Takes the shared dialog from CircleProgressDialog.getInstance. mTask stays null until
     * login() is called.
     */
    public AccountLogin(Context context, String userName, String password,
            boolean firstLogin) {
        mContext = context;
        mUserName = userName;
        mPassword = password;
        mFirstLogin = firstLogin;

        mDialog = CircleProgressDialog.getInstance(mContext);

        mTaskMap = new HashMap<Integer, HttpAsyncTask>();
    }

    /**
     * Uses the caller's dialog and task instead of the shared instance. login() still overwrites
     * mTask.
     */
    public AccountLogin(Context context, CircleProgressDialog dialog,
            HttpAsyncTask task, String userName, String password,
            boolean firstLogin) {
        mContext = context;
        mDialog = dialog;
        mTask = task;
        mUserName = userName;
        mPassword = password;
        mFirstLogin = firstLogin;

        mTaskMap = new HashMap<Integer, HttpAsyncTask>();
    }

    /**
     * Starts the chain. The listener's onPreExecute shows the wait dialog, and all further steps
     * run from onComplete.
     */
    public void login() {
        mTask = HC_Action.getInstance().userLogin(mUserName, mPassword,
                mAsyCallBackListener);
    }

    /**
     * Only hides the dialog. It does not touch mTask or mTaskMap, so any replies that arrive later
     * are still handled.
     */
    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * One listener serves every request this class starts. The switch on businessId decides which
     * step a reply belongs to.
     */
    private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

        @Override
        public void onComplete(int businessId, int state, String result) {
            switch (businessId) {
                case 0: // login
                    // The login reply has arrived, so no login request is pending any more.
                    mTask = null;
                    // state == -1 means the request failed.
                    if (state == -1) {
                        // dismiss dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // On a failed request the method returns before parsing. It shows the
                        // network toast, opens LoginLocalActivity with the user name, and finishes
                        // this activity.
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.error_network), Toast.LENGTH_SHORT)
                                .show();
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();
                        return;
                    }

                    // Defaults to "" so that a missing "code" key or a JSON parse failure falls
                    // into the final else branch and is reported as a network error.
                    String code = "";
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        // access_id is stored whenever it is present, even if the code below turns
                        // out to be a failure.
                        if (jsonResult.has("access_id")) {
                            String accessId = jsonResult.getString("access_id");
                            HomeCloudData.setAccessId(accessId);
                        }
                        if (jsonResult.has("code")) {
                            code = jsonResult.getString("code");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // login sucessfully
                    if ("0000".equals(code)) {
                        // Success path. The group is reset to "" here and filled in later only by
                        // the user property reply (case 9).
                        HomeCloudData.setUserName(mUserName);
                        HomeCloudData.setPassword(mPassword);
                        HomeCloudData.setGroup("");
                        ((BeaconApplication) mContext.getApplicationContext())
                                .setHccSyncFolder("Private/" + HomeCloudData.getUserName()
                                        + "/Auto_Sync");
                        ((BeaconApplication) mContext.getApplicationContext())
                                .setSyncFolder(Constant.SYNC_FOLDER_ROOT
                                        + File.separator
                                        + ((BeaconApplication) mContext
                                                .getApplicationContext())
                                                .getHccDevice().getName()
                                                + File.separator + HomeCloudData.getUserName());
                        ((BeaconApplication) mContext.getApplicationContext())
                                        .setFolderPath(HomeCloudData.getUserName());

                        // save the setting data
                        initSettingData();

                        // Records this device as the last one used and saves preferences. Then
                        // udnGet is sent, and its reply comes back as businessId 60.
                        HomeCloudPreferences.setLastDeviceId(((BeaconApplication) mContext
                                .getApplicationContext()).getDeviceId_2());
                        HomeCloudPreferences.save();

                        // get the udn of the device
                        mTask = HC_Action.getInstance().udnGet(mAsyCallBackListener);
                    }
                    else if ("9996".equals(code)) {
                        // dismiss dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            // Code "9996" keeps the stored password; it only switches to the local
                            // login screen and shows the not-initialized toast.
                            mDialog.dismiss();
                        }
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();

                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.odm_error_action_hcc_not_initialize),
                                Toast.LENGTH_SHORT).show();
                    }
                    // login failed this user is not exist
                    else if ("9997".equals(code)) {
                        // dismiss progress dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // Codes "9997", "9998" and "9999" blank the saved password for this device
                        // through deletePassword before returning to local login. "9996" and
                        // unknown codes do not.
                        deletePassword();
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();

                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.odm_error_user_not_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                    // The user is not actived.
                    else if ("9998".equals(code)) {
                        // dismiss progress dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        deletePassword();
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();

                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.odm_error_action_user_not_active),
                                Toast.LENGTH_SHORT).show();
                    }
                    // password error
                    else if ("9999".equals(code)) {
                        // dismiss progress dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        deletePassword();
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();

                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.odm_error_password_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    // login failed connect server error
                    else {
                        // dismiss progress dialog
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // start LoginLocalActivity
                        Intent localIntent = new Intent(mContext, LoginLocalActivity.class);
                        localIntent.putExtra("userName", mUserName);
                        mContext.startActivity(localIntent);
                        ((Activity) mContext).finish();
                        Toast.makeText(mContext.getApplicationContext(),
                                mContext.getString(R.string.error_network), Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Every login branch ends here or returns early. Only "0000" continues the
                    // chain.
                    break;
                case 60: // udn get
                    // "9998" and "9999" are treated as failure here. Any other non-null result has
                    // its newlines removed, so "abc\n" is stored as "abc". The three follow-up
                    // requests are sent whether or not the UDN arrived.
                    if (result != null && !result.equals("9998") && !result.equals("9999")) {
                        result = result.replaceAll("\n", "");
                        HomeCloudData.setHccUuid(result);
                    }
                    // The request names the properties to fetch, serialized as the JSON text
                    // ["webdav_port","webdav_ssl_port"].
                    JSONArray array = new JSONArray();
                    array.put("webdav_port");
                    array.put("webdav_ssl_port");
                    // Each returned task is stored under the same number that its case below
                    // removes. This lets the map track which of the three are still pending.
                    mTaskMap.put(1,
                            HC_Action.getInstance().propertyGet(array.toString(), mAsyCallBackListener));
                    mTaskMap.put(74,
                    		HC_Action.getInstance().renderUdnGet(mAsyCallBackListener));
                    mTaskMap.put(9,
                            HC_Action.getInstance().userPropertyGet(HomeCloudData.getUserName(),
                                    mAsyCallBackListener));
                    break;
                case 1: // property get
                    // The key is removed before the size check, so the last of cases 1, 9 and 74
                    // to finish sees an empty map and calls startMainActivity, even if its own
                    // result failed.
                    mTaskMap.remove(1);
                    if (result != null && !result.equals("9998") && !result.equals("9999")) {
                        // string to json object
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // has() guards each key. A non-numeric value makes getInt throw; that
                            // is caught below, and a port already set stays as it was.
                            if (jsonObject.has("webdav_port")) {
                                ((BeaconApplication) mContext.getApplicationContext())
                                        .setWebdavport(jsonObject
                                                .getInt("webdav_port"));
                            }
                            if (jsonObject.has("webdav_ssl_port")) {
                                ((BeaconApplication) mContext.getApplicationContext())
                                        .setWebdavsslport(jsonObject
                                                .getInt("webdav_ssl_port"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mTaskMap.size() == 0) {
                        startMainActivity();
                    }
                    break;
                case 9: // user property get
                    mTaskMap.remove(9);
                    if (result != null && !result.equals("9998") && !result.equals("9999")) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("group")) {
                                // A missing "group" key leaves the "" set during login.
                                HomeCloudData.setGroup(jsonObject.getString("group"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mTaskMap.size() == 0) {
                        startMainActivity();
                    }
                    break;
                case 74: // render udn get
                    mTaskMap.remove(74);
                    // Both "UDN" and "FriendlyName" are read with getString, which throws
                    // JSONException if a key is missing. If only FriendlyName is missing, the UDN
                    // is set and the name is left unchanged. A failed result instead sets both to
                    // "".
                    if (result != null && !result.equals("9998") && !result.equals("9999")) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            BeaconApplication beaconApplication = (BeaconApplication) mContext
                                    .getApplicationContext();
                            beaconApplication.setRenderUdn(
                                    jsonObject.getString("UDN")
                                    .replaceAll("\n", ""));
                            beaconApplication
                                    .setRenderName(jsonObject.getString("FriendlyName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((BeaconApplication) mContext.getApplicationContext()).setRenderUdn("");
                        ((BeaconApplication) mContext.getApplicationContext()).setRenderName("");
                    }
                    if (mTaskMap.size() == 0) {
                        startMainActivity();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPreExecute(int businessId) {
            // Called once per request, so this guard keeps the dialog from being shown again while
            // it is already up or after the activity has begun finishing.
            if (mDialog != null && !mDialog.isShowing()
                    && !((Activity) mContext).isFinishing()) {
                mDialog.show(mContext.getString(R.string.login_wait));
            }
        }

        // Does nothing. Entries in mTaskMap are removed only in onComplete.
        @Override
        public void onCancelled(int businessId) {
        }
    };

    /**
     * Rewrites the AutoLoginTable row whose deviceUuid is this device's id, keeping the user and
     * setting password to "". If no row matches, nothing changes.
     */
    private void deletePassword() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("deviceUuid",
                ((BeaconApplication) mContext.getApplicationContext()).getDeviceId_2());
        values.put("user", mUserName);
        values.put("password", "");
        cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values, "deviceUuid=?",
                new String[] {
                    ((BeaconApplication) mContext.getApplicationContext()).getDeviceId_2()
                });
    }

    /**
     * Loads the settings for the current user and device into HomeCloudData. If no row exists, it
     * inserts defaults and copies them into HomeCloudData directly. The cursor was opened before
     * the insert, so its count stays 0 and the read loop below is skipped.
     */
    public void initSettingData() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "username=? and deviceUuid=?",
                new String[] {
                        HomeCloudData.getUserName(), ((BeaconApplication) mContext
                                .getApplicationContext()).getDeviceId_2()
                }, null);
        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("username", HomeCloudData.getUserName());
            values.put("deviceUuid", ((BeaconApplication) mContext
                    .getApplicationContext()).getDeviceId_2());
            values.put("transmissionDataInWiFi", "0");
            values.put("automaticBackupLocalAlbum", "1");
            values.put("delLocalPicAfterUpload", "1");
            values.put("BacktoPrivateFloder", "1");
            values.put("backupFileType", "0");
            values.put("syscTime", "0");
            values.put("syscRule", "0");
            // Each position is "|" followed by the separator and a path. On Android the file
            // position becomes "|/Public/Document".
            values.put("picture_position", "|" + File.separator
                    + Constant.getUploadP());
            values.put("music_position", "|" + File.separator
                    + Constant.getUploadM());
            values.put("video_position", "|" + File.separator
                    + Constant.getUploadV());
            values.put("file_position", "|" + File.separator
                    + "Public/Document");

            Log.i("llx", "FindDeviceActivity --" + values);
            cr.insert(HomeCloud.SettingTableData.CONTENT_URI, values);

            HomeCloudData.wifiSetting = "0";
            HomeCloudData.autoBackAlblum = "1";
            HomeCloudData.delLocalPicAfterUpload = "1";
            HomeCloudData.BacktoPrivateFloder = "1";
            HomeCloudData.backupFileType = "0";
            HomeCloudData.syscTime = "0";
            HomeCloudData.syscRules = "0";
            // A missing settings row marks this login as the first one for MainActivity.
            mFirstLogin = true;
        }
        if (c != null) {
            if (c.getCount() > 0) {
                // If several rows match, each pass overwrites the fields, so the last row's values
                // are kept.
                while (c.moveToNext()) {

                    HomeCloudData.wifiSetting = c.getString(c
                            .getColumnIndex("transmissionDataInWiFi"));

                    HomeCloudData.autoBackAlblum = c.getString(c
                            .getColumnIndex("automaticBackupLocalAlbum"));

                    HomeCloudData.delLocalPicAfterUpload = c.getString(c
                            .getColumnIndex("delLocalPicAfterUpload"));

                    HomeCloudData.BacktoPrivateFloder = c.getString(c
                            .getColumnIndex("BacktoPrivateFloder"));

                    HomeCloudData.backupFileType = c.getString(c
                            .getColumnIndex("backupFileType"));

                    HomeCloudData.syscTime = c.getString(c
                            .getColumnIndex("syscTime"));

                    HomeCloudData.syscRules = c.getString(c
                            .getColumnIndex("syscRule"));
                }
            }
            c.close();
        }
    }

    /**
     * Opens MainActivity with CLEAR_TOP and the first_login flag, then finishes this activity.
     * After that it dismisses the dialog, with any exception from dismiss caught and printed.
     */
    private void startMainActivity() {
        // start MainActivity
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("first_login", mFirstLogin);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();

        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called with the application context, after this activity has already been finished.
        TimeoutBroadcastReceiver.getTimeoutTime(mContext.getApplicationContext());
    }
}
