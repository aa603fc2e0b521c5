/*
 * Landing page with four entry tiles: public files, private files, local synced files and local
 * downloads. Each tile opens its activity with a right-to-left slide. The public and private tiles
 * open the same FileManageActivity and differ only in the flags value, 1 or 2, set on the intent.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lenovo.homecloudpad.FileManageActivity;
import com.lenovo.homecloudpad.LocalFileListActivity;
import com.lenovo.homecloudpad.LocalUserSyncFileActivity;
import com.lenovo.homecloudpad.R;

public class DataManagerPage extends Page implements View.OnClickListener{

	public static final int   UPLOAD_PICTURE = 0;
	public static final int   UPLOAD_VIDEO   = 1;
	public static final int   UPLOAD_MUSIC   = 2;
	
	private RelativeLayout    publicFileBtn;
	private RelativeLayout    privateFileBtn;
	private Button            upLoadPictureBtn;
	private Button            upLoadVideoBtn;
	private Button            upLoadMusicBtn;
	
    private RelativeLayout    mLocalUserSyncFile;
    //本地下载
    private RelativeLayout mLoaclDownload;
    
	private Context           context;
	public DataManagerPage(Context context) {
		super(context);
		this.context = context;
		// Both constructors inflate the layout and bind listeners here, so the page is usable
		// whether built in code or from XML.
		init();
	}
	
	public DataManagerPage(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		init();
	}

	private void init() {
		// Inflating with this as root attaches the layout directly; the tiles can then be looked
		// up on myView or on the page itself.
		View myView = LayoutInflater.from(context).inflate(R.layout.filemanage_view, this);
		publicFileBtn = (RelativeLayout) myView.findViewById(R.id.public_file_btn);
		privateFileBtn = (RelativeLayout) myView.findViewById(R.id.private_file_btn);
		publicFileBtn.setOnClickListener(this);
		privateFileBtn.setOnClickListener(this);

		//本地同步文件
		mLocalUserSyncFile = (RelativeLayout) findViewById(R.id.local_user_sync_file_btn);
        mLocalUserSyncFile.setOnClickListener(this);

        //本地下载文件
        mLoaclDownload = (RelativeLayout) findViewById(R.id.loacl_download_btn);
        mLoaclDownload.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	  switch (v.getId()) {
        case R.id.public_file_btn:
            Intent publicIntent = new Intent(context, FileManageActivity.class);
            publicIntent.setFlags(1);
            context.startActivity(publicIntent);
            ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            break;
        case R.id.private_file_btn:
            Intent privateIntent = new Intent(context, FileManageActivity.class);
            privateIntent.setFlags(2);
            context.startActivity(privateIntent);
            ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            break;
        case R.id.local_user_sync_file_btn:
            Intent intent = new Intent(context, LocalUserSyncFileActivity.class);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            break;
        case R.id.loacl_download_btn:
            Intent mIntent = new Intent(context, LocalFileListActivity.class);
            // The local download screen is opened with flags value 3.
            mIntent.setFlags(3);
            context.startActivity(mIntent);
            ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            break;
        default:
            break;
        }
		
	}
}
