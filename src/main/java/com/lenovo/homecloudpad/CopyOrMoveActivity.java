/*
 * Lets the user pick a public or private destination for a move, copy or upload, and titles the
 * screen to match. The mode comes from the launching intent's flags (1 move, 2 copy, 3 upload).
 * Tapping either row starts FileManageActivity with the dir and src extras and a flag code for
 * mode and target: 3 or 4 for public move or copy, 5 or 6 for private, and 20 for upload with a
 * path extra. The result FileManageActivity returns is passed on to this activity's caller, which
 * then finishes.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CopyOrMoveActivity extends ScreenManager {

	private RelativeLayout publicBtn;
	private RelativeLayout privateBtn;
	private MyOnclickListener listener;
	private int flag;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_move_layout);
		
		initData();
		initView();
		
		
	}

	private void initData(){
		
		listener = new MyOnclickListener(); 
		
		// The mode is read from getFlags, not from an extra, so it must equal 1, 2 or 3 exactly.
		// Any other value sets no title and leaves the click intents with no mode flag.
		flag = this.getIntent().getFlags();
		if(flag == 1){
			
			initTitleBar(getResources().getString(R.string.file_list_menu_moveto), R.drawable.back_button_selector, 0);
		}else if(flag == 2){
			
			initTitleBar(getResources().getString(R.string.file_list_menu_copyto), R.drawable.back_button_selector, 0);
		}else if(flag == 3){
			
			initTitleBar(getResources().getString(R.string.file_list_uploadto), R.drawable.back_button_selector, 0);
			// Upload mode opens FileManageActivity at once with request code 20, passing on the
			// caller's path extra, before the destination rows are set up.
			Intent it = new Intent(this,FileManageActivity.class);   
			it.putExtra("path", getIntent().getStringExtra("path"));
			it.setFlags(20);
			startActivityForResult(it, 20);
			
		}
		
	}
	
	private void initView(){
		
		publicBtn = (RelativeLayout) findViewById(R.id.public_list);
		privateBtn = (RelativeLayout) findViewById(R.id.private_list);
		
		
		publicBtn.setOnClickListener(listener);    
		privateBtn.setOnClickListener(listener);
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			setResult(RESULT_CANCELED);
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			
			break;

		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.left_button:
			
			setResult(RESULT_CANCELED);
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			
			break;

		default:
			break;
		}
		
		// Runs for every click, including after the back button has already finished the activity.
		super.onClick(v);
	}
	
	

	class MyOnclickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent it = new Intent(CopyOrMoveActivity.this,FileManageActivity.class);       
			
			//目的地址
			it.putExtra("dir", getIntent().getStringExtra("dir"));
			//源地址
			it.putExtra("src", getIntent().getStringExtra("src"));
			switch (v.getId()) {
			
			
			case R.id.public_list:    //to 公共文件夹 
				
				if(flag == 1){   //移动
					
					it.setFlags(3);
				}else if(flag == 2){   //复制
					
					it.setFlags(4);
				}else if(flag == 3){   //上传到共有目录
					it.putExtra("path", "publicFile");
					it.setFlags(20);
					
				}
				break;
				
			case R.id.private_list:      //to 私有文件夹
				if(flag == 1){  //移动
					
					it.setFlags(5);
				}else if(flag == 2){  //复制
					
					it.setFlags(6);
				}else if(flag == 3){   //上传到私有目录
					
					it.putExtra("path", "privateFile");
					it.setFlags(20);
				}
				break;

			default:
				break;
			}
			
			startActivityForResult(it, 0); 
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
		
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 carries the chosen upload path in data and is reported as RESULT_OK with
		// that intent. Any other code is passed on without data.
		if(resultCode==20){
			String p=data.getStringExtra("path");
			Log.i("CopyOrMove", "得到上传路径为:"+p);
			setResult(RESULT_OK, data);
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}else{
			setResult(resultCode);
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}
	
}
