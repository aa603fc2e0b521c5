/*
 * Lets the user pick which media types (music, video, picture) apply to one directory entry, then
 * returns the choice as a one-letter code. The caller supplies the current code, the directory
 * list and the index of the entry being edited. Each row toggles the selected flag of its
 * ImageView. Confirm and Back encode the three flags through resultData() and return the code
 * under "retrivesType". When "from" is 1 they first write the code into the list entry and send
 * every entry's type and path through HC_Action.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.homecloudpad.content.MediaDirData;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;

public class SettingHCCAdvancedRetrivesTypeActivity extends ScreenManager
        implements CompoundButton.OnCheckedChangeListener {

	private RelativeLayout retrievesTypeMusicLayout,retrievesTypeVideoLayout,retrievesTypePictureLayout;
	private ImageView retrievesTypeMusicCheckbox,retrievesTypeVideoCheckbox,retrievesTypePictureCheckbox;
	private Button mConfirmButton,mCancelButton;
	private ArrayList<MediaDirData> mFileList;
	/**
	 * Index into mFileList of the entry whose type set() overwrites.
	 */
	private int mPosition;
	/**
	 * 0 picks the "init" layout and skips the server push; any other value uses the normal layout
	 * and pushes on confirm and on Back.
	 */
	private int mFrom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller that omits "from" gets 1, so it also gets the push.
        mFrom = getIntent().getIntExtra("from", 1);

        if(mFrom==0){
        	setContentView(R.layout.setting_hcc_advanced_retrieves_type_init);
        }else{
        	setContentView(R.layout.setting_hcc_advanced_retrieves_type);
        }
        // set() reads this list at mPosition and walks all of it, so both extras must be present
        // whenever mFrom is 1.
        mFileList = getIntent().getParcelableArrayListExtra("list");
        mPosition = getIntent().getIntExtra("position",0);
        initView();
    }

	/**
	 * Only the row layouts and the two buttons get the click listener; the checkbox images just
	 * show state through their selected flag.
	 */
	private void initView() {
		retrievesTypeMusicLayout = (RelativeLayout) findViewById( R.id.retrieves_type_music_layout );
		retrievesTypeMusicCheckbox = (ImageView) findViewById( R.id.retrieves_type_music_checkbox );
		retrievesTypeMusicLayout.setOnClickListener(this);
		retrievesTypeVideoLayout = (RelativeLayout) findViewById( R.id.retrieves_type_video_layout );
		retrievesTypeVideoCheckbox = (ImageView) findViewById( R.id.retrieves_type_video_checkbox );
		retrievesTypeVideoLayout.setOnClickListener(this);
		retrievesTypePictureLayout = (RelativeLayout) findViewById( R.id.retrieves_type_picture_layout );
		retrievesTypePictureCheckbox = (ImageView) findViewById( R.id.retrieves_type_picture_checkbox );
		retrievesTypePictureLayout.setOnClickListener(this);
		mConfirmButton = (Button) findViewById(R.id.retrieves_type_confirm_button);
		mCancelButton = (Button) findViewById(R.id.retrieves_type_cancel_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		String checkType = getIntent().getStringExtra("checkType");
		initDataCheck(checkType);
	}
	
	
	/**
	 * An uppercase letter selects only that type and "A" selects all three. A lowercase letter
	 * selects every type except that one, so "m" gives video and picture. Any other string clears
	 * all three.
	 */
	public void initDataCheck(String check){
		if(check.equals("A")){
			retrievesTypeMusicCheckbox.setSelected(true);
			retrievesTypeVideoCheckbox.setSelected(true);
			retrievesTypePictureCheckbox.setSelected(true);
		}else if(check.equals("P")){
			retrievesTypeMusicCheckbox.setSelected(false);
			retrievesTypeVideoCheckbox.setSelected(false);
			retrievesTypePictureCheckbox.setSelected(true);
		}else if(check.equals("M")){
			retrievesTypeMusicCheckbox.setSelected(true);
			retrievesTypeVideoCheckbox.setSelected(false);
			retrievesTypePictureCheckbox.setSelected(false);
		}else if(check.equals("V")){
			retrievesTypeMusicCheckbox.setSelected(false);
			retrievesTypeVideoCheckbox.setSelected(true);
			retrievesTypePictureCheckbox.setSelected(false);
		}else if(check.equals("m")){
			retrievesTypeMusicCheckbox.setSelected(false);
			retrievesTypeVideoCheckbox.setSelected(true);
			retrievesTypePictureCheckbox.setSelected(true);
		}else if(check.equals("p")){
			retrievesTypeMusicCheckbox.setSelected(true);
			retrievesTypeVideoCheckbox.setSelected(true);
			retrievesTypePictureCheckbox.setSelected(false);
		}else if(check.equals("v")){
			retrievesTypeMusicCheckbox.setSelected(true);
			retrievesTypeVideoCheckbox.setSelected(false);
			retrievesTypePictureCheckbox.setSelected(true);
		}else {
			retrievesTypeMusicCheckbox.setSelected(false);
			retrievesTypeVideoCheckbox.setSelected(false);
			retrievesTypePictureCheckbox.setSelected(false);
		}
	}
	
	/**
	 * Inverse of initDataCheck, so any code it accepts comes back unchanged. For example, music
	 * and picture selected matches the seventh test and gives "v".
	 */
	public String resultData(){
		String checkData;
		if (retrievesTypeMusicCheckbox.isSelected()&&retrievesTypeVideoCheckbox.isSelected()&&retrievesTypePictureCheckbox.isSelected()) {
			checkData="A";
        }else if(!retrievesTypeMusicCheckbox.isSelected()&&!retrievesTypeVideoCheckbox.isSelected()&&retrievesTypePictureCheckbox.isSelected()){
        	checkData="P";
        }else if(retrievesTypeMusicCheckbox.isSelected()&&!retrievesTypeVideoCheckbox.isSelected()&&!retrievesTypePictureCheckbox.isSelected()){
        	checkData="M";
        }else if(!retrievesTypeMusicCheckbox.isSelected()&&retrievesTypeVideoCheckbox.isSelected()&&!retrievesTypePictureCheckbox.isSelected()){
        	checkData="V";
        }else if(!retrievesTypeMusicCheckbox.isSelected()&&retrievesTypeVideoCheckbox.isSelected()&&retrievesTypePictureCheckbox.isSelected()){
        	checkData="m";
        }else if(retrievesTypeMusicCheckbox.isSelected()&&retrievesTypeVideoCheckbox.isSelected()&&!retrievesTypePictureCheckbox.isSelected()){
        	checkData="p";
        }else if(retrievesTypeMusicCheckbox.isSelected()&&!retrievesTypeVideoCheckbox.isSelected()&&retrievesTypePictureCheckbox.isSelected()){
        	checkData="v";
        }else{
			// A single space when nothing is selected. In set() it trims to empty but is not equal
			// to "", so it takes the plain "-" branch.
			checkData=" ";
        }
		return	checkData;
	}
	
	
	/**
	 * Only logs which types are selected; no state changes.
	 */
	public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

		if (retrievesTypeVideoCheckbox.isSelected()) {
			Log.i("setting", "position1:  " );
        }
		
		if (retrievesTypePictureCheckbox.isSelected()) {
			Log.i("setting", "position2:  ");
        }
		if (retrievesTypeMusicCheckbox.isSelected()) {
			Log.i("setting", "position3:  ");
        }
	};
	
	@Override
	public void onClick(View v) {
		// Each row flips its own image's selected flag, so a tap toggles that type.
		switch (v.getId()) {
		case R.id.retrieves_type_music_layout:
			if(retrievesTypeMusicCheckbox.isSelected()){
				retrievesTypeMusicCheckbox.setSelected(false);
			}else{
				retrievesTypeMusicCheckbox.setSelected(true);
			}
			break;
		case R.id.retrieves_type_video_layout:
			if(retrievesTypeVideoCheckbox.isSelected()){
				retrievesTypeVideoCheckbox.setSelected(false);
			}else{
				retrievesTypeVideoCheckbox.setSelected(true);
			}
			break;
		case R.id.retrieves_type_picture_layout:
			if(retrievesTypePictureCheckbox.isSelected()){
				retrievesTypePictureCheckbox.setSelected(false);
			}else{
				retrievesTypePictureCheckbox.setSelected(true);
			}
			break;
		case R.id.retrieves_type_confirm_button:
			// resultData() runs inside set() as well, so the list entry and the returned extra
			// carry the same code.
			if(mFrom==1){
				set();
			}
			Intent intent=new Intent();
			intent.putExtra("retrivesType",resultData());
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Finishes without setResult, so the caller sees RESULT_CANCELED and keeps its old
		// selection.
		case R.id.retrieves_type_cancel_button:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if(mFrom==1){
			set();
		}
		Intent intent=new Intent();
		intent.putExtra("retrivesType",resultData());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Overwrites the edited entry's type, then joins every entry into comma-separated "sign
	 * type|/path" items. For example, {M, music} and {"", x} give "+M|/music,-A|/x".
	 */
	private void set() {
		StringBuilder typeAndPath = new StringBuilder(); 
		mFileList.get(mPosition).setType(resultData());
        	
        	for (MediaDirData dir : mFileList) {
            // "+" only when both the trimmed type and the trimmed path are non-empty.
            if(!TextUtils.isEmpty(dir.getType().trim()) && !TextUtils.isEmpty(dir.getPath().trim())){
            	typeAndPath.append("+").append(dir.getType().trim()+"|/"+dir.getPath()).append(",");
        	}else{
        		// An exactly empty type is sent as "-A"; a blank type such as " " keeps its own
        		// text after "-".
        		if(dir.getType().equals("")){
        			typeAndPath.append("-A").append(dir.getType()+"|/"+dir.getPath()).append(",");
                            }else{
                                typeAndPath.append("-").append(dir.getType()+"|/"+dir.getPath()).append(",");
                            }
        	}
     	} 
        	
        	String param=typeAndPath.toString();
        	
        	// Drops the trailing comma; an empty list leaves param as "".
        	if(param.length()>1){
        		 param = param.substring(0,param.length()-1);
        	}
        HC_Action.getInstance().dirTypeSet(param, null);
    }

}
