/*
 * Lists local videos in a grid so the user can pick some and queue them for upload to a remote
 * folder. The constructor copies the supplied videos and, unless all is set, drops those whose
 * names match already-uploaded files; it then builds the grid, where taps toggle selection and
 * keep selectedNum, the upload button and a select-all broadcast in step. The target folder is
 * read from the settings content provider in checkInit and shown through uploadDescription. It
 * changes through the folder picker's activity result, or is reset when the remote listing returns
 * an error body. Both the folder icon and the upload button first list the target folder remotely;
 * onComplete then either opens the picker or calls videoUpload.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.CopyOrMoveActivity;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.content.UpLoadVideoData;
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
 * Acts as the callback for remote requests and as the click listener for the folder icon and
 * upload button; selectPathFlag records which of the two started the current listing so onComplete
 * can choose between opening the picker and uploading.
 */
public class VideoUpLoadView extends Page implements HC_Action.AsyCallBackListener, View.OnClickListener {
    private GridView listView;
    private Button upLoadBtn;
    /**
     * Number of selected entries in videoData, kept in step by itemChlicked and selectAll; zero
     * disables the upload button.
     */
    private int selectedNum;
    /**
     * Working copy of the list given to the constructor; adapter positions index straight into it,
     * so the filtering in initData must finish before the grid is bound.
     */
    private List<UpLoadVideoData> videoData;
    private ContentResolver resolver;
    /**
     * Opened in initData and closed in onDestroy.
     */
    private Cursor cursor;
    private VideoAdapter adapter;


    private CircleProgressDialog mDialog;
    private HttpAsyncTask mTask;
    /**
     * Remote target folder, empty until checkInit finds a stored value; while it is null or empty
     * both clicks in onClick do nothing. A leading "Private" selects the private labels, and "|"
     * characters are stripped only for display.
     */
    private String mUploadToAddress = "";
    private TextView  mUploadToDescription;
    private TextView upLoadPath;
    private ImageView mSelectPathImageView;
    /**
     * True while a listing started by the folder icon is pending, false for one started by the
     * upload button.
     */
    private boolean selectPathFlag  = false;
    /**
     * When true, already-uploaded videos stay in the list and getView attaches no toggle listener
     * to the checkboxes.
     */
    private boolean all;
    private Context  context;
    /**
     * Caches the child views of one grid cell so a recycled cell skips findViewById.
     */
    class Holder{

        private ImageView imageView;
        private TextView videoName;
        private CheckBox checkBox;

    }

    /**
     * Tracks the visible window while scrolling and, once scrolling stops, recycles thumbnails of
     * entries outside it to free bitmap memory; getView loads a new thumbnail on every bind, so
     * entries scrolled back into view get fresh bitmaps.
     */
    class MyOnScrollListener implements AbsListView.OnScrollListener{
        private int firstVisibleItem;
        private int visibleItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == SCROLL_STATE_IDLE){
                // free thumbnails of items that are off screen
                for(int i = 0;i < videoData.size();i++){
                    // Example: with firstVisibleItem 10 and visibleItemCount 6, indexes 10 through
                    // 16 keep their bitmaps and every other index is recycled.
                    if(i < firstVisibleItem || i> firstVisibleItem + visibleItemCount){
                        Bitmap bitmap = videoData.get(i).getImage();
                        // Skips entries with no thumbnail yet and bitmaps already freed by an
                        // earlier idle event.
                        if(bitmap != null && !bitmap.isRecycled()){
                            bitmap.recycle();
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Saved for onScrollStateChanged, which receives no position information itself.
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
        }
    }

    /**
     * Binds videoData entries to grid cells; count and positions follow videoData directly, so it
     * must not change without notifyDataSetChanged.
     */
    class VideoAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return videoData.size();
        }

        @Override
        public Object getItem(int position) {

            return videoData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the id because entries carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {


            Holder holder;
            // A new cell is inflated and tagged with its holder; a recycled cell reuses the tag.
            if(convertView == null ){
                holder = new Holder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.video_upload_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.video_image);
                holder.videoName = (TextView) convertView.findViewById(R.id.video_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.is_selected);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            // Loads the micro thumbnail from MediaStore by video id on the calling thread at every
            // bind, and stores it on the entry so the scroll listener can recycle it later; a null
            // result falls back to the default drawable.
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver,
                    videoData.get(position).getId(), MediaStore.Video.Thumbnails.MICRO_KIND,
                    null);
            videoData.get(position).setImage(bitmap);
            if(bitmap != null){

                holder.imageView.setImageBitmap(bitmap);
            }else{
                holder.imageView.setImageResource(R.drawable.video_default_local);
            }
            // Set on every bind because a recycled cell may still show another position's state.
            holder.checkBox.setChecked(videoData.get(position).isSelected());
            holder.videoName.setText(videoData.get(position).getVideoName());

            // Tapping the checkbox toggles the entry just like tapping the cell; rebinding
            // replaces the listener, so the captured position always matches the current entry.
            if(!all){
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemChlicked(position);

                    }
                });
            }else{
                // In all mode no toggle listener is attached, and the checkbox is clickable only
                // for entries already selected.
                holder.checkBox.setClickable(videoData.get(position).isSelected());
            }



            return convertView;
        }

    }
    /**
     * Maps a video name to the remote entry whose file name equals it; filled in initData.
     */
    private Map<String,FileListAdatperData> hasUpLoadData;
    /**
     * Remote files already present, supplied by the caller and compared to videos by file name
     * only.
     */
    private List<FileListAdatperData> hasUpLoadNames;

    /**
     * Order matters: fields are set before initData, and initData creates the adapter and resolver
     * that initView and getView use.
     */
    public VideoUpLoadView(Context context,List<UpLoadVideoData> data,List<FileListAdatperData> list,boolean all) {
        super(context);
        this.context = context;
        this.hasUpLoadNames = list;
        this.all = all;
        initData(data);
        initView();
    }


    /**
     * Compares every video with every uploaded entry by name and records matches in hasUpLoadData.
     * Example: videos a.mp4 and b.mp4 against an uploaded b.mp4 leave only a.mp4 in the grid
     * unless all is true.
     */
    private void initData(List<UpLoadVideoData> data){
        videoData = new ArrayList<UpLoadVideoData>();
        hasUpLoadData = new HashMap<String, FileListAdatperData>();
        // data must not be null, since addAll throws on a null collection.
        videoData.addAll(data);
        List<UpLoadVideoData> tempList = new ArrayList<UpLoadVideoData>();
        if(videoData != null){
            for (UpLoadVideoData upLoadData : videoData) {
                for (FileListAdatperData hasUpLoadName : hasUpLoadNames) {
                    if(upLoadData.getVideoName().equals(hasUpLoadName.getFileName())){
                        tempList.add(upLoadData);
                        hasUpLoadData.put(upLoadData.getVideoName(), hasUpLoadName);
                    }
                }
            }
            // Removal runs over the separate tempList because removing from videoData while
            // iterating it would throw ConcurrentModificationException.
            if(!all){
                for (UpLoadVideoData upLoadData : tempList) {
                    videoData.remove(upLoadData);
                }
            }
        }

        adapter = new VideoAdapter();
        // getView needs this resolver for thumbnail lookups.
        resolver = context.getContentResolver();
        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, null);
    }

    /**
     * Clears and inflates the layout into this view, then wires the grid, button, folder icon and
     * progress dialog; checkInit must run after mUploadToDescription and upLoadPath are found,
     * because uploadDescription writes to them.
     */
    @Override
    protected void initView(){
        removeAllViews();
        View view = LayoutInflater.from(context).inflate(R.layout.music_upload_view,
                this);
        listView = (GridView) view.findViewById(R.id.music_list);
        listView.setAdapter(adapter);
        upLoadBtn = (Button) view.findViewById(R.id.music_upload);
        mSelectPathImageView  = (ImageView) findViewById(R.id.file_logo);
        mUploadToDescription = (TextView) findViewById(R.id.upload_to_description);
        mUploadToDescription.setText(context.getResources()
				.getString(R.string.unvisible_to_other_users));
        upLoadPath = (TextView) view.findViewById(R.id.upload_to_address);
        upLoadPath.setText(context.getResources().getString(R.string.upload_to_video));

        mDialog = CircleProgressDialog.getInstance(context, true);
        mDialog.setMessage(context.getString(R.string.loading_data));
        // Cancelling this dialog cancels the remote request held in mTask if it is still running.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
        });
        checkInit();
        mSelectPathImageView.setOnClickListener(this);
        // The button stays disabled until something is selected; itemChlicked and selectAll enable
        // it again.
        if (videoData != null && videoData.size() == 0) {
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
        }
        if (selectedNum == 0) {
            upLoadBtn.setClickable(false);
            upLoadBtn.setEnabled(false);
        }
        upLoadBtn.setOnClickListener(this);
        upLoadBtn.setVisibility(View.VISIBLE);

        // The label starts with a count of 0.
        upLoadBtn.setText(String.format(this.getResources().getString(
                R.string.file_list_upload), 0));
        // Cell taps and checkbox taps both go through itemChlicked.
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        itemChlicked(position);

                    }
                });
        listView.setOnScrollListener(new MyOnScrollListener());

        super.initView();
    }

    /**
     * Called from onComplete once the target folder listing succeeds. Each selected video gives a
     * remote path of folder, separator and name, for example "/Movies" and a.mp4 give
     * "/Movies/a.mp4", and one delete request is sent per path, all sharing a DeleteFile callback
     * that is told how many were sent.
     */
    private void videoUpload(){
        showDialog();
        boolean flag = false;
        List<String> deletePath = new ArrayList<String>();
        for (UpLoadVideoData data : videoData) {
            if (data.isSelected()) {
                flag = true;
                deletePath.add(mUploadToAddress + File.separator + data.getVideoName());
            }
        }
        DeleteFile deleteFileCallBack = new DeleteFile(deletePath.size());
        for (String s : deletePath) {
            HC_Action.getInstance().fileDelete(s, deleteFileCallBack);
        }
        if(!flag){
            addUpLoadTask();
        }
        // Refreshes the labels for the current target folder.
        uploadDescription(mUploadToAddress);
    }

    /**
     * Both buttons list the public path of the target folder and differ only in selectPathFlag,
     * which onComplete reads to choose the next step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_logo:
                if (mUploadToAddress != null && !mUploadToAddress.equals("")) {
                    showSelfDialog();
                    selectPathFlag = true;
                    mTask = HC_Action.getInstance().fileListGet(FileTools.getPublicPath(mUploadToAddress), this);
                }
                break;
            case R.id.music_upload:
                if (mUploadToAddress != null && !mUploadToAddress.equals("")) {
                    showSelfDialog();
                    selectPathFlag = false;
                    mTask = HC_Action.getInstance().fileListGet(FileTools.getPublicPath(mUploadToAddress), this);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows a generic wait dialog when none is showing; this replaces mDialog, so the cancel
     * listener set in initView no longer applies to the new instance.
     */
    @Override
    public void onPreExecute(int api) {
        if (mDialog == null ||
                (mDialog != null && !mDialog.isShowing())) {
            mDialog = CircleProgressDialog.show(this.getContext(), this.getContext().getText(R.string.proccess_wait));
        }
    }

    /**
     * A non-zero responseCode only dismisses the dialog, unless the activity is finishing; the
     * cast requires the context to be an Activity.
     */
    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        if (responseCode != 0) {
            if (mDialog != null && mDialog.isShowing() && (!((Activity) this.getContext()).isFinishing())) {
                mDialog.dismiss();
            }
        } else {
            // Only api 18 is handled; other results are ignored.
            switch (api) {
                case 18:
                    dismissShelfDialog();
                    if (!"9998".equals(responseBody) && "9999".equals(responseBody)) {
                        Toast.makeText(this.getContext(), this.getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
                    }
                    // on an error code fall back to the default upload folder
                    if ("9998".equals(responseBody) || "9999".equals(responseBody)) {
                        Toast.makeText(this.getContext(), R.string.content_folde_not_exist, Toast.LENGTH_LONG).show();

                        // Resets the target to "|", the separator and the upload folder name from
                        // Constant, stores it in settings and shows it; uploadDescription strips
                        // the "|", so a folder named X is shown as "/X".
                        mUploadToAddress = "|" + File.separator + Constant.getUploadV();
                        upDatePath(mUploadToAddress);
                        uploadDescription(mUploadToAddress);
                    } else if (selectPathFlag) {
                        selectPathFlag = false;
                        Intent intent = new Intent();
                        intent.setFlags(3);
                        intent.putExtra("path", mUploadToAddress);
                        intent.setClass(context, CopyOrMoveActivity.class);
                        ((Activity) this.getContext()).startActivityForResult(intent, 0x14);
                    } else {
                        // Upload-button path: the target folder listing succeeded, so the upload
                        // proceeds.
                        videoUpload();
                    }

                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onCancelled(int api) {

    }

    /**
     * Reads video_position for the current user and device from the settings provider; if several
     * rows match, the last one wins, and if none match mUploadToAddress keeps its value. The
     * cursor is closed either way before the labels are refreshed.
     */
    public void checkInit() {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(HomeCloud.SettingTableData.CONTENT_URI,
                new String[]{"video_position", "syscTime"}, "username=? and deviceUuid=?", new String[]{HomeCloudData.getUserName(), ((BeaconApplication) context.getApplicationContext()).getDeviceId_2()}, null);
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                mUploadToAddress = c.getString(c.getColumnIndex("video_position"));
				Log.i("llx","取得视频上传的路径为" + mUploadToAddress);
            }
        }
        if (c != null)
            c.close();
        uploadDescription(mUploadToAddress);
    }

    /**
     * The parameter hides the field of the same name. A null or empty path leaves the labels as
     * initView set them. A path starting with "Private" gets the private labels and is shown
     * unchanged; any other path gets the public labels with "|" removed, so "|/Movies" shows as
     * "/Movies".
     */
    private void uploadDescription(String mUploadToAddress) {
        if (mUploadToAddress != null && !mUploadToAddress.equals("")) {

            if (mUploadToAddress.startsWith("Private")) {
                mUploadToDescription.setText(context.getResources()
                        .getString(R.string.unvisible_to_other_users));
                upLoadPath.setText(context
                        .getResources().getString(R.string.upload_to)
                        + context
                        .getResources().getString(
                                R.string.private_file_btn) + mUploadToAddress);
				Log.i("llx","文字说明上传到" + context
						.getResources().getString(R.string.upload_to)
						+ context
						.getResources().getString(
								R.string.private_file_btn) + mUploadToAddress);
            } else {
                mUploadToDescription.setText(context
                        .getResources()
                        .getString(R.string.visible_to_other_users));
                String showUploadAddress;
                if(mUploadToAddress.contains("|")){
                    showUploadAddress =   mUploadToAddress.replace("|", "");
                }else{
                    showUploadAddress =   mUploadToAddress;
                }

                upLoadPath.setText(context
                        .getResources().getString(R.string.upload_to)
                        + context
                        .getResources().getString(
                                R.string.public_file_btn) + showUploadAddress);
				Log.i("llx","文字说明上传到" + context
						.getResources().getString(R.string.upload_to)
						+ context
						.getResources().getString(
								R.string.private_file_btn) + showUploadAddress);
            }
        }

    }

    /**
     * Updates every settings row for the current user and device; when no row matches nothing is
     * inserted, and the logged count is 0.
     */
    public void upDatePath(String path) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("video_position",
                path);
        int updateCount = cr.update(HomeCloud.SettingTableData.CONTENT_URI, values,
                "username=? and deviceUuid=?",
                new String[]{HomeCloudData.getUserName(),
                        ((BeaconApplication) this.getContext()
                                .getApplicationContext()).getDeviceId_2()});
		Log.i("llx","更新的数据条数为： "+updateCount +"path:"+path);
    }

    /**
     * Any result other than RESULT_OK leaves the target unchanged; a missing "path" extra stores
     * null, and uploadDescription then leaves the labels as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0x14:
                    mUploadToAddress = data.getStringExtra("path");
                    upDatePath(mUploadToAddress);
					Log.i("llx","得到的视频上传路径为"+mUploadToAddress);
                    uploadDescription(mUploadToAddress);
                    break;

                default:
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Flips one entry and moves selectedNum by one, then refreshes the grid, button label, button
     * state and select-all broadcast. Example: with 3 videos and 2 selected, tapping the third
     * makes selectedNum 3, equal to the size, so flag 0 is sent and isSelectAll becomes true.
     */
    private void itemChlicked(int position){
        videoData.get(position).setSelected(
                !videoData.get(position).isSelected());

        if (videoData.get(position).isSelected()) {
            selectedNum++;

        } else {
            selectedNum--;

        }
        adapter.notifyDataSetChanged();
        // Counts up to 999 are shown as numbers; above that the "more" string is substituted.
        if (selectedNum <= 999) {
            upLoadBtn.setText(String
                    .format(getResources().getString(
                            R.string.file_list_upload), selectedNum));
        } else {
            upLoadBtn.setText(String
                    .format(getResources().getString(
                            R.string.file_list_upload), getResources()
                            .getString(R.string.file_list_upload_more)));
        }


        Intent intent = new Intent(
                "com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
        // Flag 0 is sent when every entry is selected, flag 1 otherwise.
        if (selectedNum == videoData.size()) {
            intent.putExtra("flag", 0);
            isSelectAll = true;

        } else {
            intent.putExtra("flag", 1);
            isSelectAll = false;
        }

        // With nothing selected the button is disabled and greyed with the video_list colour.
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
    /**
     * Toggles between all and none: if every entry is selected, all are cleared, otherwise all are
     * selected. With an empty list selectedNum 0 equals size 0, so the clear branch runs, flag 1
     * is sent and the button ends up disabled.
     */
    @Override
    public void selectAll() {
        Intent intent = new Intent(
                "com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
        if (selectedNum == videoData.size()) {
            intent.putExtra("flag", 1);
            isSelectAll = false;

            for (UpLoadVideoData data : videoData) {
                data.setSelected(false);
                selectedNum = 0;
            }
        } else {
            intent.putExtra("flag", 0);
            isSelectAll = true;

            for (UpLoadVideoData data : videoData) {
                data.setSelected(true);
                selectedNum = videoData.size();
            }
        }
        // Counts up to 999 are shown as numbers; above that the "more" string is substituted.
        if (selectedNum <= 999) {
            upLoadBtn.setText(String
                    .format(getResources().getString(
                            R.string.file_list_upload), selectedNum));
        } else {
            upLoadBtn.setText(String
                    .format(getResources().getString(
                            R.string.file_list_upload), getResources()
                            .getString(R.string.file_list_upload_more)));
        }
        if (selectedNum > 0) {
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
        super.selectAll();
    }

    /**
     * Builds one upload task per selected video: the size is parsed from the getSize string, which
     * throws NumberFormatException if it is not numeric; flag is 2, pause "1", the transferred
     * size 0, and the remote uri is folder, separator and name. The local source is copied over,
     * and each task is handed to taskService.
     */
    @Override
    protected void addUpLoadTask() {
        boolean flag = false;
        for(UpLoadVideoData upData:videoData){
            if(upData.isSelected()){
                flag = true;
                TaskFileData data = new TaskFileData();
                data.setFileName(upData.getVideoName());
                data.setFileSize(Long.parseLong(upData.getSize()));
                data.setFlag(2);
                data.setPause("1");
                data.setTransmissionSize(0L);
                data.setUri(mUploadToAddress+File.separator + upData.getVideoName());
                data.setSrc(upData.getSrc());
                HomeCloudData.taskService.addUpLoad(data);
            }

        }
        // After at least one task is added, the dialog closes, a toast confirms, and the activity
        // finishes with a slide animation; when none are added the dialog stays up.
        if(flag){
            closeDialog();
            Toast.makeText(context, context.getResources().getString(R.string.task_add_upload), Toast.LENGTH_SHORT).show();
            ((Activity)context).finish();
            ((Activity)context).overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    /**
     * Closes the cursor that initData opened.
     */
    @Override
    public void onDestroy() {
        if(cursor != null){
            cursor.close();
        }
        super.onDestroy();
    }
    /**
     * Checks isShowing first so the dialog is never shown twice.
     */
    private void showSelfDialog() {
        if (mDialog != null && !mDialog.isShowing())
            mDialog.show();
    }

    /**
     * Dismisses only when showing, so calls after the dialog is already closed do nothing.
     */
    private void dismissShelfDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

}
