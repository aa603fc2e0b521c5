/*
 * Shows the device's public folders in a list, lets the user pick which media types each folder
 * shares, and sends those choices through HC_Action. Construction inflates the layout and starts
 * the folder-list request, and the shared callback fills mFileList from the JSON reply and builds
 * the adapter. When mFrom is 0 the layout is shown at once; any other value also fetches each
 * folder's current type, which is matched back by path. Tapping a row opens a type picker with
 * request code 18, and its result updates the row saved in mPos. The finish button joins every
 * typed folder into one string and submits it; a "0000" reply calls the PageProccesFinish
 * listener.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.SettingHCCAdvancedRetrivesTypeActivity;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.MediaDirData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.ListViewUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaShareFolderPage extends Page implements View.OnClickListener {
	private CircleProgressDialog mDialog;
	private HttpAsyncTask mTask;
	private ListView mListView;
	private ArrayList<MediaDirData> mFileList;
	/**
	 * Entry mode: 0 shows the layout at once and uses the language-style row backgrounds, 1 hides
	 * the finish button and recolors the prompt, and any nonzero value fetches the folders'
	 * current types.
	 */
	private int mFrom;
	private RelativeLayout mRelativeLayout;
	private TextView mPrompTextView;
	private Button mFinishButton;
	private PageProccesFinish mPageProccesFinish;
	/**
	 * Row last tapped; onActivityResult writes the picked type into this row, so it must still
	 * index the same list when the result arrives.
	 */
	private int mPos;
	
	public MediaShareFolderPage(Context context,PageProccesFinish pageProccesFinish,int from){
		super(context);
		mPageProccesFinish = pageProccesFinish;
		// mFrom must be set before initView, which reads it to hide the finish button.
		mFrom = from;
		initView();
		// Its task is not stored in mTask.
		if(mFrom!=0){
			HC_Action.getInstance().dirTypeGet("", mAsyCallBackListener);
		}else{
			mRelativeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(getContext()).inflate(R.layout.media_share_folder_page, this);
		mRelativeLayout = (RelativeLayout)findViewById(R.id.media_share_folder_layout);
		mPrompTextView = (TextView)findViewById(R.id.prompt_text);
		mListView = (ListView)findViewById(R.id.folder_list);
		mFinishButton = (Button)findViewById(R.id.finish_button);
		mFinishButton.setOnClickListener(this);
		requestDisallowInterceptTouchEvent(true);
		mDialog = CircleProgressDialog.getInstance(getContext());
		mDialog.setCancelable(true);
		mDialog.setMessage(getResources().getString(R.string.proccess_wait));
		// Cancelling the progress dialog stops only the task held in mTask, and only while that
		// task is running.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(mTask !=null && mTask.getStatus() == AsyncTask.Status.RUNNING){
					mTask.cancel(true);
				}
			}
		});
		// Sends the tapped folder's type, the mode, the row and the whole list to the type picker;
		// request code 18 is matched in onActivityResult. The cast needs the page to live in an
		// Activity context.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MediaDirData file = mFileList.get(position);
				mPos = position;
				Log.i("setting","position:  " + position);
				Intent i = new Intent();
				i.setClass(getContext(), SettingHCCAdvancedRetrivesTypeActivity.class);
				i.putExtra("checkType",file.getType());
				i.putExtra("from", mFrom);
				i.putExtra("position", mPos);
				i.putParcelableArrayListExtra("list", mFileList);
				((Activity)getContext()).startActivityForResult(i, 18);
			}
		});
		// Keeps this request's task so the dialog's cancel handler can stop it.
		mTask = HC_Action.getInstance().publicDirListGet(mAsyCallBackListener);
		if(mFrom == 1){
			mPrompTextView.setTextColor(getContext().getResources().getColor(R.color.setting_prompts_style));
			mFinishButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared callback for every request on this page; the api number selects how the reply is
	 * handled and which text the progress dialog shows.
	 */
	private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

		@Override
		public void onPreExecute(int api) {
			// For api 67 and 66, a new dialog with a matching message replaces mDialog when none
			// is showing. Any other api reuses the existing dialog, and the second check shows it
			// if it is still hidden.
			if(mDialog == null || !mDialog.isShowing()){
				if(api == 67){
					mDialog = CircleProgressDialog.show(getContext(), getContext().getText(R.string.loading_data));
				}else if(api == 66){
					mDialog = CircleProgressDialog.show(getContext(), getContext().getText(R.string.proccess_wait));
				}
			}
			if(mDialog != null && !mDialog.isShowing()){
				mDialog.show();
			}			
		}

		@Override
		public void onComplete(int api, int errorCode, String response) {
			// An errorCode of -1 ends handling for every api, after hiding the dialog and showing
			// a network error.
			if(errorCode == -1 ){//处理网络错误信息
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				return ;
			}
			switch(api){
			// Case 44 receives a JSON array of folders. The dialog is not dismissed here; with
			// nonzero mFrom, the type request started below finds it still showing and keeps it.
			case 44:
				if(!"".equals(response)){
					getFileList(response);
					mListView.setAdapter(new FileListAdapter(getContext(), true));
					float height = getResources().getDimension(R.dimen.setting_line_background_height);
					ListViewUtility.setListViewHeightBasedOnChildren(mListView,height);
					// Replaces the listener set in initView with one doing the same work.
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							MediaDirData file = mFileList.get(position);
							mPos = position;
							Log.i("setting","position:  " + position);
							Intent i = new Intent();
							i.setClass(getContext(), SettingHCCAdvancedRetrivesTypeActivity.class);
							i.putExtra("checkType",file.getType());
							i.putExtra("from", mFrom);
							i.putExtra("position", mPos);
							i.putParcelableArrayListExtra("list", mFileList);
							((Activity)getContext()).startActivityForResult(i, 18);
						}
					});
					if(mFrom == 1){
						mPrompTextView.setTextColor(getContext().getResources().getColor(R.color.setting_prompts_style));
						mFinishButton.setVisibility(View.GONE);
					}
					if(mFrom != 0){
						mTask = HC_Action.getInstance().dirTypeGet("", mAsyCallBackListener);
					}else{
						mRelativeLayout.setVisibility(View.VISIBLE);
					}
				}else{
					if(("9996").equals(response)){
						Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();
					}else if(("9997").equals(response)){
						Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();
					}else if(("9998").equals(response)){
						Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.odm_error_folder_already_exist), Toast.LENGTH_SHORT).show();
					}else if(("9999").equals(response)){
						Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
					}
				}

				break;
			// Case 67 receives comma-separated entries such as +P|/Photos. Each folder takes the
			// type letter of the entry whose path matches, or an empty type when none does, which
			// the adapter shows as not shared.
			case 67:
				if(mDialog!=null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				if(response!=null){
					if(response.equals("9999")){
						Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_access_deny, Toast.LENGTH_SHORT).show();
					}else{
						// A null mFileList means no folder list has been parsed yet, so the reply
						// is dropped.
						if(mFileList!=null){
							String[] array = response.split(",");
							for(MediaDirData file:mFileList){
								String type = checkDir(array,file.getPath());
								file.setType(type);
							}
							((FileListAdapter)mListView.getAdapter()).notifyDataSetChanged();
							mRelativeLayout.setVisibility(View.VISIBLE);
							if(mDialog!=null && mDialog.isShowing()){
								mDialog.dismiss();
							}
						}
					}
				}
				break;
			// Case 66 reports the outcome of the submitted type string; 0000 tells the owner the
			// page is done, passing an empty argument.
			case 66:
				if(mDialog!=null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				if(response.equals("0000")){
					if(mPageProccesFinish!=null){
						mPageProccesFinish.onPageProccesFinish("");
					}
				}else if(response.equals("9998")){
					Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_property_format_not_correct, Toast.LENGTH_SHORT).show();
				}else if(response.equals("9999")){
					Toast.makeText(getContext().getApplicationContext(), R.string.odm_error_access_deny, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		@Override
		public void onCancelled(int api) {

		}
	};
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only an OK result with request code 18 is handled: the picked type goes to the row saved
		// in mPos and the list redraws. Any other result leaves the list unchanged.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 18:
				String type = data.getStringExtra("retrivesType");
				mFileList.get(mPos).setType(type);
				((FileListAdapter)mListView.getAdapter()).notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.finish_button:
                // Builds one entry per folder whose type and path are both non-blank, in the same
                // +T|/path form that checkDir parses, each followed by a comma. For example,
                // Photos typed P and Music typed V give +P|/Photos,+V|/Music once the trailing
                // comma is cut; a folder with a blank type is skipped.
                StringBuilder typeAndPath = new StringBuilder();
                for (MediaDirData file : mFileList) {
                    if (!(TextUtils.isEmpty((file.getType()).trim()) || TextUtils.isEmpty((file.getPath()).trim()))) {
                        typeAndPath.append("+").append(file.getType().trim() + "|/" + file.getPath()).append(",");
                    }
                }
                String para = typeAndPath.toString();
                // When no folder qualifies, the string stays empty and is sent as it is.
                if (para.length() > 1) {
                    para = para.substring(0, para.length() - 1);
                }
                mTask = HC_Action.getInstance().dirTypeSet(para, mAsyCallBackListener);
			break;
		}
	}
	
	/**
	 * Rows read mFileList directly, so notifyDataSetChanged is needed after any change to the list
	 * or its types.
	 */
	private class FileListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
		private Context context;
		private boolean isMutiFile;
		public FileListAdapter(Context context, boolean isMutiFile){
			this.context = context;
			this.isMutiFile = isMutiFile;
		}
		@Override
		public int getCount() {
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(context).inflate(R.layout.media_share_folder_item_setting, null);
				holder.fileLogo = (ImageView)convertView.findViewById(R.id.file_logo);
				holder.fileName = (TextView)convertView.findViewById(R.id.folder_name);
				holder.selectedType = (TextView)convertView.findViewById(R.id.folder_selected);
				// The position tag is refreshed on recycled views too, because onCheckedChanged
				// reads it back to find the row.
				holder.selectedType.setTag(position);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
				holder.selectedType.setTag(position);
			}
			// Rows get top, bottom or center backgrounds by position, and a single-row list uses
			// the top one. Mode 0 uses the language selectors and its own text color.
			if(mFrom == 0){
				if(position == 0){
					convertView.setBackgroundResource(R.drawable.language_top_selector);
				}else if(position == getCount()-1){
					convertView.setBackgroundResource(R.drawable.language_bottom_selector);
				}else{
					convertView.setBackgroundResource(R.drawable.language_center_selector);
				}
				int textColor = getContext().getResources().getColor(R.color.initialize_page_list_text);
				holder.fileName.setTextColor(textColor);
				holder.selectedType.setTextColor(textColor);
			}else{
				if(position == 0){
					convertView.setBackgroundResource(R.drawable.list_light_top_selector);
				}else if(position == getCount()-1){
					convertView.setBackgroundResource(R.drawable.list_light_bottom_selector);
				}else{
					convertView.setBackgroundResource(R.drawable.list_light_center_selector);
				}
			}
			MediaDirData file = mFileList.get(position);
			if(isMutiFile){
				file.isSelected();
			}
			holder.fileName.setText(file.getTitle());
			// Type letters map to labels: upper-case A, P, M and V mean all, picture, music and
			// video, and lower-case m, p and v name the two types other than that letter. Any
			// other value, such as the empty type from checkDir, shows not shared; null leaves the
			// label as it was.
			String check = file.getType();
			if(check!=null){
				if(check.equals("A")){
					holder.selectedType.setText(getResources().getString(R.string.all));
				}else if(check.equals("P")){
					holder.selectedType.setText(getResources().getString(R.string.picture));
				}else if(check.equals("M")){
					holder.selectedType.setText(getResources().getString(R.string.music));
				}else if(check.equals("V")){
					holder.selectedType.setText(getResources().getString(R.string.video));
				}else if(check.equals("m")){
					holder.selectedType.setText(getResources().getString(R.string.picture)+","+getResources().getString(R.string.video));
				}else if(check.equals("p")){
					holder.selectedType.setText(getResources().getString(R.string.music)+","+getResources().getString(R.string.video));
				}else if(check.equals("v")){
					holder.selectedType.setText(getResources().getString(R.string.music)+","+getResources().getString(R.string.picture));
				}else{
					holder.selectedType.setText(getResources().getString(R.string.not_shared));
				}
			}
			
			return convertView;
		}
		
		class Holder{
			ImageView fileLogo;
			TextView fileName;
			TextView selectedType;
			ImageView fileLogoSelect;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag set in getView is the row position, so this marks that folder selected and
			// redraws.
			int position = Integer.parseInt(String.valueOf(buttonView.getTag()));
			mFileList.get(position).setSelected(isChecked);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Get file list
	 * @param Json
	 */
	private void getFileList(String Json){
		// A fresh list replaces the old one, and on a JSONException it keeps the folders parsed
		// before the error. Each folder name serves as both title and path, and the path is what
		// checkDir matches.
		mFileList = new ArrayList<MediaDirData>();
		try {
			JSONArray jsonArray = new JSONArray(Json);
			for(int i =0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String name = jsonObject.getString("foldername");
				MediaDirData file = new MediaDirData();
				file.setTitle(name);
				file.setPath(name);
				mFileList.add(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String checkDir(String[] array,String path){
		String type ="";
		// An entry must be longer than three characters: index 0 is + or *, index 1 is the type
		// letter, and the path starts at index 4. For +P|/Photos and path Photos the result is P.
		// The first match wins, and no match returns an empty string.
		for(int i=0;i<array.length;i++){
			if(array[i].length()>3){
				if((array[i].substring(4)).equals(path) && ((array[i].substring(0,1)).equals("+") || (array[i].substring(0,1)).equals("*"))){
					type = array[i].substring(1,2);
					break;
				}
			}
		}
		return type;
	}
}
