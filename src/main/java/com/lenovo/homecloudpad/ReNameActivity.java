/*
 * Lets the user rename one file or folder, whose current name, path and folder flag arrive as the
 * intent extras "rename", "path" and "dir". Input is validated and byte-limited while typing, then
 * sent through HC_Action's dirSet or fileSet while a progress dialog is shown. The task reports
 * back through the AsyCallBackListener methods: onComplete maps the result code for api 26 or 42
 * to a toast, and onCancelled only dismisses the dialog. Only a "0000" result closes the screen
 * with RESULT_OK; every other outcome leaves it open for another try.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;

public class ReNameActivity extends ScreenManager implements HC_Action.AsyCallBackListener {
	private EditText newName;
	private Button reNameBtn;
	private Button cencleBtn;
	private String fileName;
	private String path;
	private boolean dir;
	private HttpAsyncTask task;
	/**
	 * Caret position saved from the last typing event that did not start at offset 0; textLength
	 * restores the caret to it after trimming the text.
	 */
	private int start;
	/**
	 * Length of the last insertion, saved under the same begin-is-zero rule as start.
	 */
	private int count;
	/**
	 * Created on each rename attempt, so it stays null until the first one and the callbacks check
	 * it before dismissing.
	 */
	CircleProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rename_activity_layout);
		initData();
		initView();
	}
	
	//初始化数据
	private void initData(){
		fileName=getIntent().getStringExtra("rename");
		path=getIntent().getStringExtra("path");
		dir=getIntent().getBooleanExtra("dir", false);
	}
	
	//初始化视图
	private void initView(){
		newName=(EditText) findViewById(R.id.new_name);
		// The text is set before the TextWatcher is attached, so this does not enable the rename
		// button; it stays disabled until the user edits the name.
		newName.setText(fileName);
		newName.setSelection(fileName.length());
		reNameBtn=(Button) findViewById(R.id.rename);
		reNameBtn.setEnabled(false);
		cencleBtn=(Button) findViewById(R.id.dialog_button1);
		cencleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		reNameBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String value=newName.getText().toString();
				String rest = "";
				// for files the part before the first dot and the rest, without dots, are validated
				if(!dir){
					// For example, "a.b.txt" is checked as "a" and "btxt", and ".hidden" becomes ""
					// and is ignored.
					final int i = value.indexOf(".");
					if (i != -1) {
						rest = value.substring(i + 1).replace(".", "");
						value = value.substring(0, i);
					}
				}
				if("".equals(value)) {
					return;
				}
				if(!FileTools.checkFileName(ReNameActivity.this, value,dir)) {
					return;
				}				
				if(!"".equals(rest) && !FileTools.checkFileName(ReNameActivity.this, rest,dir)) {
					return;
				}
				// Reached only when every non-empty part passed FileTools.checkFileName.
				dialog=CircleProgressDialog.getInstance(ReNameActivity.this);
				dialog.setMessage(getResources().getString(R.string.proccess_wait));
				// Any key event on the dialog cancels the running task; returning false lets the
				// dialog still handle the key itself, for example back dismissing it.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
						if(task != null){
							task.cancel(true);
						}
						return false;
					}
				});
				dialog.show();
				if(dir){
					// The full text is sent, extension included.
					task=HC_Action.getInstance().dirSet(FileTools.getPublicPath(path), newName.getText().toString(), ReNameActivity.this);
				}else{
					// The server receives the full text, not the dot-stripped parts that were
					// validated above.
					task=HC_Action.getInstance().fileSet(FileTools.getPublicPath(path), newName.getText().toString(), ReNameActivity.this);
				}
				
			}
		});
		
		newName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int begin, int before, int count) {
				// Puts the caret right after newly inserted text.
				if(count > 0){
					newName.setSelection(begin + count);
				}
				// A replace-all from setText, as done in textLength, reports begin 0, so 0 keeps
				// the caret saved earlier instead of overwriting it.
				ReNameActivity.this.start = (begin == 0 ? ReNameActivity.this.start : begin);
				ReNameActivity.this.count = (begin == 0 ? ReNameActivity.this.count : count);
				textLength(s.toString(), newName, begin, count);
				// An empty field disables the button and greys its text, so an empty name can
				// never be submitted.
				if(s.toString() == null || s.toString().equals("")){
					reNameBtn.setEnabled(false);
					reNameBtn.setTextColor(getResources().getColor(R.color.video_list));
				}else{
					reNameBtn.setEnabled(true);
					reNameBtn.setTextColor(getResources().getColor(R.color.common_button_text_color));
				}		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	// keeps the name within 254 bytes by dropping the characters just typed
	private String textLength(String s,EditText editview,int begin,int count){
		byte[] bs=s.getBytes();
		int i=bs.length;
		// count > 0 limits trimming to insertions; deletions never trigger it.
		if(i>254 && count > 0){
			StringBuffer sb = new StringBuffer(s);
			sb.delete(begin, begin + 1);
			s = sb.toString();
			s = textLength(s, editview,begin, count);
		}else if(editview.getText().toString().getBytes().length > 254){
			editview.setText(s);
			editview.setSelection(Math.min(start, s.length()));
		}
		return s;
	}
	@Override
	public void onPreExecute(int api) {
		
	}

	@Override
	public void onComplete(int api, int responseCode, String result) {
		// A null result is treated as a timeout whatever the api.
		if(result == null) {
			Toast.makeText(this, R.string.file_list_timeout, Toast.LENGTH_SHORT).show();
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();	
			}	
			return;
		}
		switch (api) {
		case 26:
			if("0000".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_modiftysuc), Toast.LENGTH_SHORT).show();
				// The caller gets its own intent back, with the original extras.
				setResult(RESULT_OK,getIntent());
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}else if("9992".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();	
			}else if("9993".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_dir_space_only), Toast.LENGTH_SHORT).show();	
			}else if("9994".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_cannot_modify_share_folder), Toast.LENGTH_SHORT).show();
			}else if("9995".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_cannot_modify_system_folder), Toast.LENGTH_SHORT).show();			
			}else if("9996".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_folder_name_exist), Toast.LENGTH_SHORT).show();
			}else if("9997".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_not_dir), Toast.LENGTH_SHORT).show();	
			}else if("9998".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_fileexist), Toast.LENGTH_SHORT).show();
			}else if("9999".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
			}
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();	
			}
			break;
		case 42:
			if("0000".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_modiftysuc), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK,getIntent());
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}else
			if("9994".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();	
			}else if("9995".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_list_file_space_only), Toast.LENGTH_SHORT).show();		
			}else if("9996".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_new_file_name_exist), Toast.LENGTH_SHORT).show();	
			} else if("9997".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_not_a_regular_file), Toast.LENGTH_SHORT).show();	
			}else if("9998".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();	
			}else if("9999".equals(result)){
				Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
			}	
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();	
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		hideSoftKeyboard();
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	@Override
	public void onCancelled(int api) {
		switch (api) {
		case 42:
		case 26:
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			break;
		default:
			break;
		}
	}
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while the name field has focus.
		if(newName.isFocused()) {
			imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
		}
	}
}
