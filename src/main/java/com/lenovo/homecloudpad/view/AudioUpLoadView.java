/*
 * Shows a checklist of local audio files and turns the checked ones into upload tasks aimed at a
 * server folder that is stored per user and device. The constructor copies the candidate list,
 * matches it by name against files already on the server and, unless all is set, drops those
 * matches before the adapter renders the rest. Row taps and selectAll keep the selected flags,
 * selectedNum, the upload button label and a select-all broadcast in step. The folder icon and the
 * upload button both first request a file list for the target folder; onComplete then resets a
 * missing folder, opens the folder picker, or deletes same-named server files and queues the
 * uploads.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.CopyOrMoveActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.content.UpLoadAudioData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page subclass that also acts as the click listener for its own widgets and as the callback for
 * the HC_Action requests it starts.
 */
public class AudioUpLoadView extends Page implements View.OnClickListener,
        HC_Action.AsyCallBackListener {

    private ListView listView;
    private Button upLoadBtn;
    private VideoAdapter adapter;
    private List<UpLoadAudioData> audioData;
    private Context context;
    private TextView upLoadPath;
    /**
     * Target folder on the server, read from the settings table in checkInit, replaced by the
     * picker result or by the default folder; empty until a stored value is found.
     */
    private String mUploadToAddress = "";
    /**
     * Records which button started the pending file-list request, so onComplete knows whether to
     * open the picker (true) or upload (false).
     */
    private boolean selectPathFlag = false;
    private ImageView mSelectPathImageView;
    private CircleProgressDialog mDialog;
    /**
     * Last request returned by fileListGet, kept so the progress dialog's cancel listener can stop
     * it while it runs.
     */
    private HttpAsyncTask mTask;

    private TextView mUploadToDescription;

    /**
     * Entries already on the server, compared by file name against the local candidates.
     */
    private List<FileListAdatperData> hasUpLoadNames;

    /**
     * Maps a candidate's name to the matching server entry; with duplicate names in hasUpLoadNames
     * the last match wins.
     */
    private Map<String, FileListAdatperData> hasUpLoadData;

    /**
     * Count of rows whose selected flag is set; each toggle and selectAll must update it, because
     * the button label, enablement and broadcast all read it.
     */
    private int selectedNum;

    /**
     * When true, files already on the server stay in the list; when false they are removed in
     * initData.
     */
    private boolean all;

    public AudioUpLoadView(final Context context,
            final List<UpLoadAudioData> data,
            final List<FileListAdatperData> names, boolean all) {
        super(context);
        this.context = context;
        hasUpLoadNames = names;
        this.all = all;
        // initData must run before initView, because initView hands the adapter built there to the
        // ListView.
        initData(data);
        initView();
    }

    private void initData(final List<UpLoadAudioData> data) {
        audioData = new ArrayList<UpLoadAudioData>();
        hasUpLoadData = new HashMap<String, FileListAdatperData>();
        // Works on a copy, so the removals below leave the caller's list untouched.
        audioData.addAll(data);
        // Matches are gathered first and removed afterwards, because removing from audioData while
        // iterating over it would throw ConcurrentModificationException.
        List<UpLoadAudioData> tempList = new ArrayList<UpLoadAudioData>();
        if (audioData != null) {
            for (UpLoadAudioData upLoadData : audioData) {
                for (FileListAdatperData hasUpLoadName : hasUpLoadNames) {
                    if (upLoadData.getVideoName().equals(
                            hasUpLoadName.getFileName())) {
                        tempList.add(upLoadData);
                        hasUpLoadData.put(upLoadData.getVideoName(),
                                hasUpLoadName);
                    }
                }
            }

            if (!all) {
                // Example: candidates a.mp3, b.mp3, c.mp3 with b.mp3 on the server leaves a.mp3
                // and c.mp3 when all is false; hasUpLoadData holds b.mp3 either way.
                for (UpLoadAudioData upLoadData : tempList) {
                    audioData.remove(upLoadData);
                }
            }

        }
        adapter = new VideoAdapter();
    }

    /**
     * Toggles one row's selection and then brings the counter, the button label and state, and the
     * select-all broadcast up to date.
     */
    private void itemChlicked(final int position) {
        audioData.get(position).setSelected(
                !audioData.get(position).isSelected());
        adapter.notifyDataSetChanged();
        if (audioData.get(position).isSelected()) {
            selectedNum++;
        } else {
            selectedNum--;
        }
        // The label shows the exact count up to 999; from 1000 the count is replaced by the
        // file_list_upload_more text, so the button width stays bounded.
        if (selectedNum <= 999) {
            upLoadBtn.setText(String.format(
                    getResources().getString(R.string.file_list_upload),
                    selectedNum));
        } else {
            upLoadBtn.setText(String.format(
                    getResources().getString(R.string.file_list_upload),
                    getResources().getString(R.string.file_list_upload_more)));
        }
        Intent intent = new Intent("com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
        // Flag 0 tells the receiver every row is selected and flag 1 that at least one is not; for
        // example 3 of 3 selected sends 0, and 2 of 3 sends 1.
        if (selectedNum == audioData.size()) {
            intent.putExtra("flag", 0);
            isSelectAll = true;
        } else {
            intent.putExtra("flag", 1);
            isSelectAll = false;
        }
        // With nothing selected the button is disabled and greyed, so an upload can only start
        // with at least one row checked.
        if(selectedNum == 0){
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
            upLoadBtn.setTextColor(getResources().getColor(R.color.video_list));
        }else{
            upLoadBtn.setClickable(true);
            upLoadBtn.setEnabled(true);
            upLoadBtn.setTextColor(getResources().getColor(R.color.common_button_text_color));
        }
        getContext().sendBroadcast(intent);
    }

    @Override
    protected void initView() {
        // Clears any earlier children before inflating the layout into this view, so repeated
        // calls do not stack layouts.
        removeAllViews();
        View view = LayoutInflater.from(context).inflate(
                R.layout.audio_upload_view, this);
        upLoadBtn = (Button) view.findViewById(R.id.music_upload);
        upLoadPath = (TextView) view.findViewById(R.id.upload_to_address);
        mSelectPathImageView = (ImageView) findViewById(R.id.file_logo);
        mUploadToDescription = (TextView) findViewById(R.id.upload_to_description);
        mUploadToDescription.setText(context.getResources().getString(
                R.string.unvisible_to_other_users));
        upLoadPath = (TextView) view.findViewById(R.id.upload_to_address);
        upLoadPath.setText(context.getResources().getString(
                R.string.upload_to_video));

        // Shared progress dialog; cancelling it stops the running file-list request, so its
        // onComplete does not follow.
        mDialog = CircleProgressDialog.getInstance(getContext(), true);
        mDialog.setMessage(getResources().getString(R.string.loading_data));
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mTask
                        && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
        });
        // Loads the saved target folder and refreshes the two labels set just above; without a
        // saved value those default labels stay.
        checkInit();
        mSelectPathImageView.setOnClickListener(this);
        if(null!=audioData&&audioData.size()==0){
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
        }
        // selectedNum is 0 at this point, so the button starts disabled until a row is checked.
        if(selectedNum==0){
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
        }
        upLoadBtn.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.music_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                itemChlicked(position);
            }
        });
        upLoadBtn.setVisibility(VISIBLE);
        // Initial label with a count of 0, matching the starting state of selectedNum.
        upLoadBtn.setText(String.format(getResources().getString(R.string.file_list_upload),0));
        super.initView();
    }

    /**
     * For each selected row builds the server path target folder + separator + name and issues a
     * delete for it, all through one DeleteFile callback created with the number of paths. When no
     * row is selected, addUpLoadTask is called directly; it queues nothing in that case.
     */
    private void videoUpload() {
        showDialog();
        boolean flag = false;
        List<String> deletePath = new ArrayList<String>();
        for (UpLoadAudioData data : audioData) {
            if (data.isSelected()) {
                flag = true;
                // Example: target "|/Music" and name "a.mp3" give "|/Music/a.mp3", the same path
                // addUpLoadTask later uses as the task URI.
                deletePath.add(new StringBuilder(String.valueOf(mUploadToAddress))
                        .append(File.separator).append(data.getVideoName())
                        .toString());
            }

        }
        DeleteFile deleteFileCallBack = new DeleteFile(deletePath.size());
        for (String s : deletePath) {
            HC_Action.getInstance().fileDelete(s, deleteFileCallBack);
        }

        if (!flag) {
            addUpLoadTask();
        }
    }

    /**
     * Reads music_position from the settings row matching the current user name and device id;
     * with several rows the last one read wins, and with none mUploadToAddress keeps its previous
     * value.
     */
    public void checkInit() {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(HomeCloud.SettingTableData.CONTENT_URI,
                new String[] {
                        "music_position", "syscTime"
                }, "username=? and deviceUuid=?", new String[] {
                        HomeCloudData.getUserName(),
                        ((BeaconApplication) context.getApplicationContext())
                                .getDeviceId_2()
                }, null);
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                mUploadToAddress = c.getString(c
                        .getColumnIndex("music_position"));
                Log.i("llx", "取得音乐上传的路径为" + mUploadToAddress);
            }
        }
        if (c != null) {
            c.close();
        }

        uploadDescription(mUploadToAddress);

    }

    /**
     * Labels the target as private when the path starts with "Private", otherwise as public with
     * every "|" removed for display; for example "|/Music" is shown as "/Music". A null or empty
     * path leaves both labels unchanged.
     */
    private void uploadDescription(String mUploadToAddress) {
        if (mUploadToAddress != null && !mUploadToAddress.equals("")) {
            if (mUploadToAddress.startsWith("Private")) {
                mUploadToDescription.setText(context.getResources().getString(
                        R.string.unvisible_to_other_users));
                upLoadPath.setText(context.getResources().getString(
                        R.string.upload_to)
                        + context.getResources().getString(
                                R.string.private_file_btn)
                        + mUploadToAddress);
            } else {
                mUploadToDescription.setText(context.getResources().getString(
                        R.string.visible_to_other_users));
                String showUploadAddress;
                if (mUploadToAddress.contains("|")) {
                    showUploadAddress = mUploadToAddress.replace("|", "");
                } else {
                    showUploadAddress = mUploadToAddress;
                }
                upLoadPath.setText(context.getResources().getString(
                        R.string.upload_to)
                        + context.getResources().getString(R.string.public_file_btn)
                        + showUploadAddress);
                 Log.i(
                 "llx",
                 "文字说明上传到"
                 + context.getResources().getString(R.string.upload_to)
                 + context.getResources().getString(R.string.private_file_btn)
                         + showUploadAddress);

            }
        }
    }

    /**
     * Stores the new target folder in the settings row for the current user and device. update
     * changes only existing matching rows; when there is none the count is 0 and nothing is saved.
     */
    public void upDatePath(String path) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("music_position", path);
        int updateCount = cr.update(HomeCloud.SettingTableData.CONTENT_URI, values,
                "username=? and deviceUuid=?", new String[] {
                        HomeCloudData.getUserName(),
                        ((BeaconApplication) getContext()
                                .getApplicationContext()).getDeviceId_2()
                });
        Log.i("llx", "更新的数据条数为： " + updateCount + "path:" + path);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 20 is the one onComplete passes to startActivityForResult when it
                // opens CopyOrMoveActivity as the folder picker.
                case 20:
                    mUploadToAddress = data.getStringExtra("path");
                    upDatePath(mUploadToAddress);
                    Log.i("llx", "得到的音乐上传路径为" + mUploadToAddress);
                    uploadDescription(mUploadToAddress);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class Holder {
        ImageView logo;

        TextView videoName;

        TextView videoSinger;

        TextView videoAlbum;

        CheckBox check;
    }

    /**
     * Adapter over audioData; positions index that list directly, so any change to it must be
     * followed by notifyDataSetChanged.
     */
    class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return audioData.size();
        }

        @Override
        public Object getItem(final int position) {
            return audioData.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View view,
                final ViewGroup parent) {
            Holder holder;
            View itemView;
            // A new row is inflated only when the ListView has no recycled view; otherwise the
            // cached Holder is reused.
            if (view == null) {
                holder = new Holder();
                itemView = LayoutInflater.from(context).inflate(
                        R.layout.audio_upload_item, null);
                holder.logo = (ImageView) itemView.findViewById(R.id.logo);
                holder.videoName = (TextView) itemView
                        .findViewById(R.id.video_name);
                holder.videoSinger = (TextView) itemView
                        .findViewById(R.id.video_singer);
                holder.videoAlbum = (TextView) itemView
                        .findViewById(R.id.video_album);
                holder.check = (CheckBox) itemView
                        .findViewById(R.id.is_selected);
                itemView.setTag(holder);

            } else {
                holder = (Holder) view.getTag();
                itemView = view;
            }
            // Checked state is set on every call, because a recycled row may still show the state
            // of the row it held before.
            if (audioData.get(position).isSelected()) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
            // When all is false, tapping the checkbox toggles the row the same way as tapping the
            // row; when all is true, no listener is attached and the checkbox is clickable only
            // while the row is selected.
            if (!all) {
                holder.check.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        itemChlicked(position);
                    }
                });
            } else {
                holder.check.setClickable(audioData.get(position).isSelected());
            }
            holder.videoName.setText(audioData.get(position).getVideoName());
            holder.videoAlbum.setText(audioData.get(position).getAlbum());
            holder.videoSinger.setText(audioData.get(position).getSinger());
            holder.logo.setImageBitmap(audioData.get(position).getImage());

            return itemView;
        }

    }

    /**
     * Toggles between selecting every row and clearing every row, decided by whether all rows are
     * selected now. Example: 2 of 3 selected selects all 3 and sends flag 0; 3 of 3 clears them
     * and sends flag 1. An empty list has 0 == 0, so it takes the clearing branch.
     */
    @Override
    public void selectAll() {
        Intent intent = new Intent("com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
        if (selectedNum == audioData.size()) {
            intent.putExtra("flag", 1);
            isSelectAll = false;
            for (UpLoadAudioData data : audioData) {
                data.setSelected(false);
                selectedNum = 0;
            }
        } else {
            intent.putExtra("flag", 0);
            isSelectAll = true;
            for (UpLoadAudioData data : audioData) {
                data.setSelected(true);
                selectedNum =audioData.size();
            }
        }

        if (selectedNum <= 999) {
            upLoadBtn.setText(String.format(
                    getResources().getString(R.string.file_list_upload),
                    selectedNum));
        } else {
            upLoadBtn.setText(String.format(
                    getResources().getString(R.string.file_list_upload),
                    getResources().getString(R.string.file_list_upload_more)));
        }
        if(selectedNum>0){
            upLoadBtn.setClickable(true);
            upLoadBtn.setEnabled(true);
            upLoadBtn.setTextColor(getResources().getColor(R.color.common_button_text_color));
        }else{
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
            upLoadBtn.setTextColor(getResources().getColor(R.color.video_list));
        }
        adapter.notifyDataSetChanged();
        getContext().sendBroadcast(intent);
    }

    @Override
    protected void addUpLoadTask() {
        boolean flag = false;
        for (UpLoadAudioData upData : audioData) {
            if (upData.isSelected()) {
                flag = true;
                TaskFileData data = new TaskFileData();
                data.setFileName(upData.getVideoName());
                // getSize must hold a decimal number; otherwise Long.parseLong throws
                // NumberFormatException.
                data.setFileSize(Long.parseLong(upData.getSize()));
                // 2 marks an upload task
                data.setFlag(2);
                // The task is added with pause "1" and a transmitted size of 0, so its transfer
                // starts from the beginning.
                data.setPause("1");
                data.setTransmissionSize(0L);
                data.setUri(new StringBuilder(String.valueOf(mUploadToAddress))
                        .append(File.separator).append(upData.getVideoName())
                        .toString());
                data.setSrc(upData.getSrc());
                HomeCloudData.taskService.addUpLoad(data);

            }
        }
        if (flag) {
            closeDialog();
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.task_add_upload),
                    Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
            ((Activity) context).overridePendingTransition(R.anim.left_in,
                    R.anim.right_out);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.file_logo:
                showSelfDialog();
                selectPathFlag = true;
                mTask = HC_Action.getInstance().fileListGet(
                        FileTools.getPublicPath(mUploadToAddress),
                        AudioUpLoadView.this);
                break;
            case R.id.music_upload:
                showSelfDialog();
                selectPathFlag = false;
                mTask = HC_Action.getInstance().fileListGet(FileTools.getPublicPath(mUploadToAddress), AudioUpLoadView.this);
                break;
            default:
                break;
        }
    }

    private void showSelfDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void dismissShelfDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute(int api) {
        // Opens a new progress dialog only when none is showing, so the one opened in onClick is
        // not duplicated.
        if (null == mDialog || !mDialog.isShowing()) {
            mDialog = CircleProgressDialog.show(getContext(),
                    getContext().getResources().getText(R.string.proccess_wait));
        }
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        // A response code of -1 is treated as a network failure: the dialog is closed and a toast
        // shown, and no other handling follows.
        if (responseCode == -1) {
            dismissShelfDialog();
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (api) {
                // file list request
                case 18:
                    // Either of these two bodies means the target folder is missing: the target is
                    // reset to "|" + separator + Constant.getUploadM(), saved and shown, and the
                    // user has to press again.
                    if ("9998".equals(responseBody)
                        || "9999".equals(responseBody)) {
                        Toast.makeText(getContext(), R.string.content_folde_not_exist,
                                Toast.LENGTH_LONG).show();
                        mUploadToAddress = "|" + File.separator
                                + Constant.getUploadM();
                        upDatePath(mUploadToAddress);
                        uploadDescription(mUploadToAddress);
                    } else {
                        if (selectPathFlag) {
                            selectPathFlag = false;
                            Intent intent = new Intent();
                            // The picker opens with flags 3 and the current path, and its result
                            // comes back under request code 20 in onActivityResult.
                            intent.setFlags(3);
                            intent.putExtra("path", mUploadToAddress);
                            intent.setClass(context, CopyOrMoveActivity.class);
                            ((Activity) getContext()).startActivityForResult(intent, 20);
                        } else {
                            videoUpload();
                        }
                    }
                    break;
                default:
                    break;

            }
            // Closes the progress dialog in every non-error case, including after the picker has
            // been opened.
            dismissShelfDialog();
        }

    }

    @Override
    public void onCancelled(int api) {

    }

}
