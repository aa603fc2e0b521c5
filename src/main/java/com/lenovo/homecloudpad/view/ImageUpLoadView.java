/*
 * Page that shows local images in a checkable grid and queues the checked ones for upload to a
 * remote folder. initData copies the given images and drops those whose names appear in
 * hasUpLoadNames unless all is true; initView then wires the grid, the upload button and the path
 * icon. selectedNum tracks the checked count and drives the button label and its enabled state.
 * The destination folder, mUploadToAddress, is read from and written back to the settings provider
 * for the current user and device. Both the path icon and the upload button first request the
 * folder's file list; onComplete then either opens CopyOrMoveActivity with request code 20 to pick
 * a new folder, or continues to the upload.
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
import android.graphics.BitmapFactory;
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
import com.lenovo.homecloudpad.content.UpLoadImageData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.pictures.uitls.Utils;
import com.lenovo.homecloudpad.utils.BitmapCache;
import com.lenovo.homecloudpad.utils.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUpLoadView extends Page implements View.OnClickListener,HC_Action.AsyCallBackListener {
	
	/**
	 * 是否显示选择路径的图标
	 */
	private ImageView mSelectPathImageView;
	
	/**
	 * 描述上传路径是私有还是公布
	 */
	private TextView mUploadToDescription;
	
	/**
	 * 上传的路径的 
	 */
	private String mUploadToAddress = "";
	
	/**
	 * 选择路径的标志
	 */
	private boolean selectPathFlag = false;
	
	/**
	 * Images shown in the grid; the adapter holds this same list, so an item's checked flag set
	 * here is what the grid renders.
	 */
	private List<UpLoadImageData> imageData;

	private Context context;
	private PhotoAdapter adapter;
	private ContentResolver resolver;
	private Cursor cursor;
	private int selectedNum;
	private Button upLoadBtn;
	private List<FileListAdatperData> hasUpLoadNames;
	/**
	 * Maps each file name to its matching already-uploaded entry, filled in initData; when names
	 * repeat, the last match wins.
	 */
	private Map<String,FileListAdatperData> hasUpLoadData;
	private TextView upLoadPath;
	private CircleProgressDialog mDialog;
	private HttpAsyncTask mTask;
	
	/**
	 * When true, already-uploaded images stay in the grid; when false, they are removed from it.
	 */
	private boolean all;
	
	public ImageUpLoadView(Context context,List<UpLoadImageData> data,List<FileListAdatperData> hasUpLoadNames,boolean all) {
		super(context);
		this.context = context;
		this.hasUpLoadNames = hasUpLoadNames;
		this.all = all;
		initData(data);
		initView();
	}
	
	private void initData(List<UpLoadImageData> data) {
		imageData = new ArrayList<UpLoadImageData>();
		hasUpLoadData = new HashMap<String, FileListAdatperData>();
		imageData.addAll(data);
		if(imageData != null){
			List<UpLoadImageData> temp = new ArrayList<UpLoadImageData>();
			// Compares every image with every uploaded entry by exact file name; an image that
			// matches two entries is added to temp twice.
			for(UpLoadImageData data1 : imageData){
				for(FileListAdatperData name : hasUpLoadNames){
					if(data1.getFileName().equals(name.getFileName())){
						temp.add(data1);
						hasUpLoadData.put(data1.getFileName(), name);
					}
				}
			}
			if(!all){//判断是上传全部还是上传未上传的，true为全部，false为未上传的
				// Removal happens after the scan so that imageData is not changed while it is
				// being iterated.
				for(UpLoadImageData d : temp){
					imageData.remove(d);
				}
			}
		}
		adapter = new PhotoAdapter(context, imageData);
		resolver = context.getContentResolver();

		// When Utils.hasJellyBeanMR1() holds, the media query keeps only images wider and taller
		// than 320; otherwise it takes all external images. The cursor stays open until onDestroy.
		if (Utils.hasJellyBeanMR1()) {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.WIDTH + "> ? AND " + MediaStore.Images.Media.HEIGHT + "> ?",
					new String[] { String.valueOf(320), String.valueOf(320) },
					null);
		} else {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
					null, null);
		}
	}
	
	protected void initView() {
		removeAllViews();
		View view = LayoutInflater.from(context).inflate(
				R.layout.picture_upload_view, this);
		GridView gridView = (GridView) view.findViewById(R.id.picture_grid);
		gridView.setAdapter(adapter);
		upLoadBtn = (Button) view.findViewById(R.id.picture_upload);
		mSelectPathImageView = (ImageView)findViewById(R.id.file_logo);
		mUploadToDescription = (TextView)findViewById(R.id.upload_to_description) ;
		mUploadToDescription.setText(context.getResources().getString(R.string.unvisible_to_other_users));
		upLoadPath = (TextView) view.findViewById(R.id.upload_to_address);
		upLoadPath.setText(context.getResources().getString(R.string.upload_to_image));
		
		mDialog = CircleProgressDialog.getInstance(getContext(), true);
		mDialog.setMessage(getResources().getString(R.string.loading_data));
		// Cancelling the progress dialog also cancels the file-list request if it is still
		// running.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if ((mTask != null)
						&& (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mTask.cancel(true);
				}
			}
		});
		
		// Overrides the default labels set just above with the stored destination, when one is
		// saved.
		checkInit();
		
		mSelectPathImageView.setOnClickListener(this);
		if((imageData != null) && (imageData.size() == 0)){
			upLoadBtn.setClickable(false);
			upLoadBtn.setEnabled(false);
		}
		// selectedNum is still 0 at construction, so the button always starts disabled until an
		// image is checked.
		if(selectedNum == 0){
			upLoadBtn.setClickable(false);
			upLoadBtn.setEnabled(false);
		}
		upLoadBtn.setOnClickListener(this);
		upLoadBtn.setVisibility(VISIBLE);
		upLoadBtn.setText(String.format(
				getResources().getString(R.string.file_list_upload), 0));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				itemClicked(position);
			}
		});
		gridView.setOnScrollListener(new MyOnScrollListener());
		super.initView();
	}
	
	/**
	 * Builds the remote path of each checked image under the current destination and requests one
	 * delete per path. All of these deletes share a single DeleteFile callback created with the
	 * number of paths.
	 */
	private void videoUpload(){
		showDialog();
		List<String> deletePath = new ArrayList<String>();
		boolean flag = false;
		for(UpLoadImageData data : imageData){
			if(data.isChecked()){
				flag = true;
				deletePath.add(mUploadToAddress + File.separator + data.getFileName());
			}
		}
		DeleteFile deleteFileCallBack = new DeleteFile(deletePath.size());
		for(String path : deletePath){
			HC_Action.getInstance().fileDelete(path, deleteFileCallBack);
		}
		if(!flag){
			addUpLoadTask();
		}
		uploadDescription(mUploadToAddress);
	}
	
	
	
	/**
	 * 根据上传路径是私有还是公共更新说明文字
	 */
	private void uploadDescription(String mUploadToAddress) {
		// A null or empty destination changes nothing, leaving the default texts set in initView.
		if((mUploadToAddress != null)&&(!mUploadToAddress.equals(""))){
			// Destinations starting with "Private" are labelled as hidden from other users; any
			// other value is treated as public.
			if(mUploadToAddress.startsWith("Private")){
			    mUploadToDescription.setText(
			            context.getResources().getString(R.string.unvisible_to_other_users));
			    
			    upLoadPath.setText(context.getResources().getString(R.string.upload_to)+
			            context.getResources().getString(R.string.private_file_btn)
			            +mUploadToAddress);
			    Log.i("ImageUpLoadView","文字说明上传到"+context.getResources().getString(R.string.upload_to)+
			    		context.getResources().getString(R.string.private_file_btn)+mUploadToAddress);
			}else{
				 mUploadToDescription.setText(
				            context.getResources().getString(R.string.visible_to_other_users));
				 String showUploadAddress;
				 // Every "|", such as the one the fallback path in onComplete starts with, is
				 // stripped only for display; mUploadToAddress keeps it.
				 if(mUploadToAddress.contains("|")){
						showUploadAddress = mUploadToAddress.replace("|", "");
				}else{
					showUploadAddress = mUploadToAddress;
				}
				 
					upLoadPath.setText(context.getResources().getString(R.string.upload_to)+
				            context.getResources().getString(R.string.public_file_btn)
				            +showUploadAddress);
					Log.i("ImageUpLoadView","文字说明上传到"+context.getResources().getString(R.string.upload_to)+
							context.getResources().getString(R.string.private_file_btn)+showUploadAddress);
			    
			 }
			}
	}
	
	
    public void checkInit() {
 	   ContentResolver cr = context.getContentResolver();
 	   Cursor cursor  = cr.query(HomeCloud.SettingTableData.CONTENT_URI, 
 			   new String[]{"picture_position","syscTime"}, 
 			   "username=? and deviceUuid=?", 
 			   new String[]{HomeCloudData.getUserName(),
 			   ((BeaconApplication) context.getApplicationContext()).getDeviceId_2()}, null);
 	   // If several rows match, the loop leaves the last row's value; with no matching row,
 	   // mUploadToAddress stays as it was.
 	   if((cursor != null)&&(cursor.getCount()>0)){
 		   while(cursor.moveToNext()){
 			  mUploadToAddress = cursor.getString(cursor.
 					   getColumnIndex("picture_position"));
 			  Log.i("ImageUpLoadView", "取得图片上传的路径为" + mUploadToAddress);
 		   }
 	   }
 	   if(cursor != null){
 		   cursor.close();
 	   }
 	   uploadDescription(mUploadToAddress);
    }
    
    
    public void upDatePath(String path) {
    	ContentResolver cr = context.getContentResolver();
        ContentValues values   = new ContentValues();
        values.put("picture_position", path);

        // update does not insert, so when no settings row exists for this user and device, the
        // count is 0 and the path is not stored.
        int cu = cr.update(HomeCloud.SettingTableData.CONTENT_URI, 
                values ,"username=? and deviceUuid=?", 
                new String[]{ HomeCloudData.getUserName(),
                ((BeaconApplication) (getContext()).getApplicationContext())
                        .getDeviceId_2() });
        Log.i("ImageUpLoadView", "更新的数据条数为： " + cu + "path:"+path);

    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            
			// Request code 20 is the one onComplete uses to start CopyOrMoveActivity. Its "path"
			// extra becomes the new destination, which is saved and relabels the view.
			case 20: {
					  mUploadToAddress = data.getStringExtra("path");
					  upDatePath(mUploadToAddress);
					  Log.i("ImageUpLoadView", "得到的图片上传路径为"+mUploadToAddress);
					  uploadDescription(mUploadToAddress);
				}
                break;
            default :
            	break;
            }
         }
         super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void itemClicked(int position) {
		// Toggles one image and keeps selectedNum in step with the checked flags.
		imageData.get(position).setChecked(!imageData.get(position).isChecked());
		if (imageData.get(position).isChecked()) {
			selectedNum++;
		} else {
			selectedNum--;
		}
		adapter.notifyDataSetChanged();
		// Counts above 999 are shown with the file_list_upload_more string instead of the number.
		if(selectedNum <= 999 ){
			upLoadBtn
			.setText(String
					.format(getResources().getString(
							R.string.file_list_upload), selectedNum));
		}else{
			upLoadBtn.setText(String
					.format(getResources().getString(
							R.string.file_list_upload),getResources().getString(R.string.file_list_upload_more)));
		}
		Intent intent = new Intent(
				"com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
		// Broadcast flag 0 means every image is now checked and 1 means not. For example, with 3
		// images and 2 checked, checking the third makes selectedNum 3, equal to the size, so flag
		// 0 is sent.
		if (selectedNum == imageData.size()) {
			intent.putExtra("flag", 0);
			isSelectAll = true;
		} else {
			intent.putExtra("flag", 1);
			isSelectAll = false;
		}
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

	public void selectAll() {
		Intent it = new Intent(
				"com.lenovo.homecloud.UpLoadActivity.SelectAllReciever");
		// Acts as a toggle: if every image is checked, it unchecks all and sets selectedNum to 0;
		// otherwise it checks all. For example, 5 images with 2 checked become 5 checked. With an
		// empty list, the first branch runs.
		if (selectedNum == imageData.size()) {
			it.putExtra("flag", 1);
			isSelectAll = false;
			for (UpLoadImageData d : imageData) {
				d.setChecked(false);
				selectedNum = 0;
			}
		} else {
			it.putExtra("flag", 0);
			isSelectAll = true;
			for (UpLoadImageData d : imageData) {
				d.setChecked(true);
				selectedNum = imageData.size();
			}
		}
		if(selectedNum <= 999 ){
			upLoadBtn
			.setText(String
					.format(getResources().getString(
							R.string.file_list_upload), selectedNum));
		}else{
			upLoadBtn.setText(String
					.format(getResources().getString(
							R.string.file_list_upload),getResources().getString(R.string.file_list_upload_more)));
		}
		

		adapter.notifyDataSetChanged();
		getContext().sendBroadcast(it);
		if(selectedNum > 0){
			upLoadBtn.setClickable(true);
			upLoadBtn.setEnabled(true);
			upLoadBtn.setTextColor(getResources().getColor(R.color.common_button_text_color));
		}else{
			upLoadBtn.setClickable(false);
			upLoadBtn.setEnabled(false);
			upLoadBtn.setTextColor(getResources().getColor(R.color.video_list));
		}
		
		super.selectAll();
	}
	
	protected void addUpLoadTask() {
		// data添加数据库
		boolean flag = false;
		// Queues one upload task for each checked image, with a remote uri of destination plus
		// separator plus file name; "Private/Photos" and "a.jpg" give "Private/Photos/a.jpg" where
		// the separator is "/".
		for (UpLoadImageData d : imageData) {
			if (d.isChecked()) {
				flag = true;
				TaskFileData data = new TaskFileData();
				data.setFileName(d.getFileName());
				// getSize must hold a decimal number; otherwise Long.parseLong throws
				// NumberFormatException.
				data.setFileSize(Long.parseLong(d.getSize()));
				data.setFlag(2);
				data.setPause("1");
				data.setTransmissionSize(0L);
				data.setUri(mUploadToAddress + File.separator + d.getFileName());
				data.setSrc(d.getSrc());
				HomeCloudData.taskService.addUpLoad(data);

			}
		}
		// Runs only when something was queued. The dialog closes, a toast confirms, and the host
		// context, which must be an Activity, is finished with a slide animation.
		if (flag) {
			closeDialog();
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.task_add_upload), Toast.LENGTH_SHORT)
					.show();
			((Activity) context).finish();
			((Activity) context).overridePendingTransition(R.anim.left_in,
					R.anim.right_out);
		}
	}
	
	public void onDestroy() {
		// Closes the media cursor opened in initData.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Grid adapter over the same list as imageData; each cell shows a checkbox and a bitmap loaded
	 * through BitmapCache.
	 */
	class PhotoAdapter extends BaseAdapter {

		private Context context;
		private List<UpLoadImageData> imageData;
		BitmapCache cache;

		public PhotoAdapter(Context context, List<UpLoadImageData> list) {
			this.context = context;
			this.imageData = list;
			cache = new BitmapCache();
		}

		@Override
		public int getCount() {
			return imageData.size();
		}

		@Override
		public Object getItem(int position) {
			return imageData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * params[0] is the path the load was started for. The bitmap is set only if the
		 * ImageView's tag still equals it, because a recycled cell may have been rebound to
		 * another image in the meantime.
		 */
		BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {

			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap,
					Object... params) {
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					} else {
						Log.e("ImageUpLoadView", "callback, bmp not match");
					}
				} else {
					Log.e("ImageUpLoadView", "callback, bmp null");
				}
			}
		};

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Holder pattern: views are looked up once per new cell and reused when the grid
			// recycles convertView.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.upload_image_item_view, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.photo);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.is_selected);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.checkBox.setChecked(imageData.get(position).isChecked());
			// Clicking the checkbox goes through itemClicked, the same path as clicking the cell,
			// so the count and the button stay in step.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					itemClicked(position);
				}
			});
			if (imageData != null) {
				String sourcePath = imageData.get(position).getThumbnailPath();  //缩略图路径
				sourcePath = imageData.get(position).getSrc();  //源路径
				// The tag is set before the load starts so the callback can detect a stale cell;
				// the source path, not the thumbnail path, is what gets loaded.
				holder.image.setTag(sourcePath);
				cache.displayBmp(holder.image, "", sourcePath, callback);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(ImageUpLoadView.this.getContext()
						.getResources(), R.drawable.picture_default);
				holder.image.setImageBitmap(bitmap);
			}
			return convertView;

		}
	}

	class Holder {
		ImageView image;
		CheckBox checkBox;
	}

	/**
	 * 滑动时释放内存
	 *
	 */
	class MyOnScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Last visible range reported by onScroll, used when scrolling stops.
		 */
		private int visibleItemCount;
		private int firstVisibleItem;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				//滑动停止，回收不在可见范围内的图片
				for(int i=0;i<imageData.size();i++){
					// Recycles bitmaps outside the visible range; for example, first 10 and count
					// 6 keep indices 10 through 16, one past the last visible cell.
					if((i < firstVisibleItem) || (i > firstVisibleItem + visibleItemCount)){
						Bitmap bitmap = imageData.get(i).getBitmap();
						if(bitmap != null){
							if(!bitmap.isRecycled()){
								bitmap.recycle();
							}
						}
					}
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both buttons fetch the destination's file list first; selectPathFlag tells onComplete
		// whether to open the folder picker or start the upload.
		case R.id.file_logo:
			showSelfDialog();
			selectPathFlag = true;
			mTask = HC_Action.getInstance().fileListGet(
			FileTools.getPublicPath(this.mUploadToAddress), this);
			break;
		case R.id.picture_upload:
			showSelfDialog();
			selectPathFlag = false;
			mTask = HC_Action.getInstance().fileListGet(
			FileTools.getPublicPath(this.mUploadToAddress), this);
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
    public void onCancelled(int api) {
    }
    
	@Override
	public void onPreExecute(int api) {
		// Shows a new progress dialog only if none is already showing; the new one replaces
		// mDialog.
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = CircleProgressDialog.show(getContext(),
					getContext().getResources().getText(R.string.proccess_wait));
		}
	}
    
    @Override
    public void onComplete(int api, int responseCode, String response) {
        // A response code of -1 is handled as no network: the dialog is dismissed and an error
        // toast is shown.
        if (responseCode == -1) {
            // 提示无网络
            dismissShelfDialog();
            android.widget.Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else {
            switch (api) {
            case 18:
            	// For API 18, a response of 9998 or 9999 is treated as the folder not existing.
            	// The destination falls back to "|" plus separator plus Constant.getUploadP(),
            	// which is saved and relabelled.
            	if(("9998".equals(response))||("9999".equals(response))){
                    Toast.makeText(getContext(), 
                    		R.string.content_folde_not_exist,Toast.LENGTH_LONG).show();  
                    mUploadToAddress = "|" +  File.separator + 
            		Constant.getUploadP();
                   upDatePath(mUploadToAddress);
                   uploadDescription(mUploadToAddress);
            	}else{
            		// Opens the folder picker with the current destination; its result comes back
            		// to onActivityResult under request code 20.
            		if(selectPathFlag){
            			//启动选择路径的页面
            			selectPathFlag = false;
        				Intent intent = new Intent();
        				intent.setFlags(3);
        				intent.putExtra("path", mUploadToAddress);
        				intent.setClass(context,  CopyOrMoveActivity.class);
        				((Activity) getContext()).startActivityForResult(intent,
                                20);
            		}else{
            			videoUpload();
            		}
            	}
                
                break;
            }
            // Any response other than -1 dismisses the dialog after the switch, whatever the api.
            dismissShelfDialog();
        }
    }

}
