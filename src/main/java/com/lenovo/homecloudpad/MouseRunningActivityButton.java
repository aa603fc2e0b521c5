/*
 * Remote-control screen that turns on-screen arrow, OK, backspace and home buttons, a long press
 * and typed text into key and mouse commands for a device at the IP address passed in the intent.
 * On start it queues a progress dialog and runs a connect thread that opens a UDP socket and posts
 * SUCCESS to the main-thread handler, which then creates the NetWorkControler shared as `sender`.
 * UI events become Message codes sent to MsgHandler, which runs on its own HandlerThread so
 * network sends stay off the UI thread and are dropped while `sender` is null. A TextWatcher diffs
 * the input box against `mLastString` to emit backspaces and new text.
 */
package com.lenovo.homecloudpad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lenovo.homecloudpad.content.MediaMenuData;
import com.lenovo.homecloudpad.controller.MouseCommand;
import com.lenovo.homecloudpad.controller.NetWorkControler;
import com.lenovo.homecloudpad.controller.WM_Application;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.view.KeyboardListenRelativeLayout;
import com.lenovo.homecloudpad.view.KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener;
import com.lenovo.homecloudpad.view.MediaMenu;

import java.util.ArrayList;

public class MouseRunningActivityButton extends ScreenManager implements  OnTouchListener, OnClickListener, OnLongClickListener {
	/**
	 * When true, the next onTextChanged call is ignored; set just before the code itself empties
	 * the input box.
	 */
	private boolean isKeyBroadStart;
	private String mIpAddress; 
	private LinearLayout mGuideV;
	private ImageButton mEnterMoues,mBackspaceMoues;
	private ImageButton mUpMoues,mLeftMoues, mRightMoues,mDownMoues,mOKMoues;
	private ImageButton mChangeMoues;
	NetWorkControler sender;
	int lastX=0;
	int lastY=0;
	long curtime=0;
	public  float touch_for_click_diff = 1.6f;
	public  float touch_for_scroll_diff = 1.2f;
	long last_downtime;
	int keycount=1;
	private EditText input_text;
	private Button pop_keybroad;
	/**
	 * Last text sent to the remote side; the single space " " marks an empty box rather than real
	 * content.
	 */
	private String mLastString=" ";
	private InputMethodManager imm;
	private ProgressDialog pdialog;
	private ConnectThread mConthread;
	private Handler mHandleConnect;
	Handler inputHandler;
	private MsgHandler mMouseHandler;
	private KeyboardListenRelativeLayout mLayout;
	/**
	 * Codes posted from login and ConnectThread to mHandleConnect, handled by process_msg.
	 */
	private final int SUCCESS=1;
	private final int FAIL=2;
	private final int PROGRESS=3;
	/**
	 * Private message code outside the KeyEvent values used here; MsgHandler sends it as the "F4"
	 * key.
	 */
	private static final int HOME = 7777;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 定义自定义标题
		setContentView(R.layout.main_fullmouse_button);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_mouse_titile_button);
		
		// Title, back icon and the title bar setup come from ScreenManager; the device name is
		// passed in by the launching activity.
		initTitleBar(getIntent().getStringExtra("device_name"),R.drawable.back_button_selector,0);

		HomeCloudPreferences.load(this);
		initView();
		// The connect handler must exist before login(), because login posts PROGRESS and the
		// connect thread posts its result to it.
		processHandler();
		mIpAddress = getIntent().getStringExtra("connectIp");
		imm	= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);		
		login();
		
		mGuideV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGuideV.setVisibility(View.GONE);
			}
		});
		
		
	    // Background looper for MsgHandler, so every send to the remote side runs off the UI
	    // thread; onDestroy quits it.
	    HandlerThread t = new HandlerThread("MouseListener");
	    t.start();
	    Looper looper = t.getLooper();
	    mMouseHandler = new MsgHandler(looper);
	    
	    
	  
	}
	
	 private PopupWindow menuWindow = null; // 弹出窗口
	private MediaMenu menuView = null;
	/**
	 * Toggles the popup: a tap while it is showing dismisses it, otherwise it is built once and
	 * shown below the title area at the right edge.
	 */
	private void showMenu(View v){
		if(menuWindow != null && menuWindow.isShowing()){
			menuWindow.dismiss();
		}else{
			initMenu();
			menuWindow.showAtLocation(mChangeMoues, Gravity.RIGHT | Gravity.TOP, dip2px(this, 0), dip2px(this, 60)); 
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding to nearest; at density 1.5, 60 dip
	 * gives 60*1.5+0.5 = 90.5, cast to 90.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Builds the popup only on first use and reuses it afterwards; entry 0 is this button mode and
	 * entry 1 the slide mode.
	 */
	private void initMenu(){
		if(menuWindow == null){
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();
			
			MediaMenuData menuDataButton = new MediaMenuData();
			menuDataButton.setImageID(R.drawable.icon_mouse_button_normal);
			menuList.add(menuDataButton);
			MediaMenuData menuDataSlide = new MediaMenuData();
			menuDataSlide.setImageID(R.drawable.icon_mouse_slide_normal);
			menuList.add(menuDataSlide);
			
			menuView = new MediaMenu(this, menuList, mMenuListener, true);
			menuView.setTextCenter(true);
			
	        menuWindow = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);

	        // Focusable plus outside-touchable lets a tap outside the popup close it.
	        menuWindow.setFocusable(true); 
	        // 设置弹出窗体的背景
	        menuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.file_upload_menu_popup_bg1));
	        menuWindow.setOutsideTouchable(true); 
		}
	}
	OnItemClickListener mMenuListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 (the current mode) only closes the menu; position 1 replaces this
			// activity with the slide-mode one, passing on the same IP and device name.
			switch(position){
			default:		
			break;
			case 1:
			{	
				Intent intent = new Intent(MouseRunningActivityButton.this ,MouseRunningActivity.class);
				intent.putExtra("connectIp", getIntent().getStringExtra("connectIp"));
				intent.putExtra("device_name", getIntent().getStringExtra("device_name"));
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
	        	break;
	        }
			menuWindow.dismiss(); 
		}
		
	};
	
    private void initView()
    {     	
    	// The guide overlay is shown only the first time: the preference flag is cleared and saved
    	// right after showing it, and a tap on it hides it.
    	mGuideV = (LinearLayout)findViewById(R.id.guide);
    	if(HomeCloudPreferences.isGuideVisible("guide_wifi_mouse"))
    	{
    		mGuideV.setVisibility(View.VISIBLE);
    		HomeCloudPreferences.setGuideVisible("guide_wifi_mouse", false);
    		HomeCloudPreferences.save();
    	}
    	mLayout=(KeyboardListenRelativeLayout)findViewById(R.id.keyboardRelativeLayout);
        mLayout.setOnKeyboardStateChangedListener(new onKeyboardStateInter());    	
        
        	    	
    	pop_keybroad = (Button)findViewById(R.id.pop_softbroad);	
    	input_text = (EditText)findViewById(R.id.editText);		
    	
		mEnterMoues=(ImageButton)findViewById(R.id.home_moues);
		mBackspaceMoues=(ImageButton)findViewById(R.id.return_moues);
		
		mUpMoues = (ImageButton)findViewById(R.id.Up_moues);
		mLeftMoues = (ImageButton)findViewById(R.id.Left_moues);
		mRightMoues = (ImageButton)findViewById(R.id.Right_moues);
		mDownMoues = (ImageButton)findViewById(R.id.Down_moues);
		mOKMoues = (ImageButton)findViewById(R.id.OK_moues);
				
    	mChangeMoues = (ImageButton)findViewById(R.id.change_moues);
			
    	mEnterMoues.setOnClickListener(this);
		mBackspaceMoues.setOnClickListener(this);
		mUpMoues.setOnClickListener(this);
		mLeftMoues.setOnClickListener(this);
		mRightMoues.setOnClickListener(this);
		mDownMoues.setOnClickListener(this);
		mOKMoues.setOnClickListener(this);
		 	     
        mChangeMoues.setOnClickListener(this);
        pop_keybroad.setOnClickListener(this);
        
        // Puts the cursor at the end of the text so typed characters append.
        Selection.setSelection(input_text.getText(), input_text.length()); 
        input_text.addTextChangedListener(new TextWatcher() {
		
		// Only onTextChanged does work; each call compares the new box text with mLastString and
		// sends the difference.
		int mTextLength, mLastStringLength,k;
		
		@Override
		public void onTextChanged(CharSequence str, int startposition,
				int arg2, int percount) {
		
			String mText = String.valueOf(str);
			mTextLength = mText.length();
			mLastStringLength = mLastString.length();
			String mStrTemp;
			
			if(isKeyBroadStart==true)
			{
				isKeyBroadStart=false;
				return;
			}

			// An unchanged text, or one that lost two or more characters at once, sends nothing.
			if (mText.equals(mLastString) || mTextLength < mLastStringLength - 1)
				return;
			
			// A single lost character is sent as one backspace; an emptied box resets mLastString
			// to the " " marker.
			if (mTextLength == mLastStringLength - 1) {
				Message msg = new Message();
				msg.what = KeyEvent.KEYCODE_DEL;
				mMouseHandler.sendMessage(msg);
				mLastString = mText;
				if (mTextLength == 0)
					mLastString = " ";
			} else {
				// After the " " marker the whole text is new and is sent as it is.
				if (mLastString.equals(" ") || mTextLength < mLastStringLength) // clear,
					// delete
					// all.
				{
					mStrTemp = mText;// clear
				} else {
					// Otherwise k is the common-prefix length: one backspace per old character
					// past it, then the text after it. E.g. old "abc", new "abd": k = 2, one
					// backspace, then "d"; old "ab", new "abc": k = 2 = old length, no backspace,
					// then "c".
					k = string_compare(mText,
							mLastString);
					if (k != mLastString.length()) {

						for (int i = 0; i < mLastStringLength - k; i++) {
							Message msg = new Message();
							msg.what = KeyEvent.KEYCODE_DEL;
							mMouseHandler.sendMessage(msg);
						}

					}

					mStrTemp = mText.substring(k);
				}

				// Code 16 tells MsgHandler to send msg.obj as a text string.
				Message msg = new Message();
				msg.what = 16;
				msg.obj = mStrTemp;
				mMouseHandler.sendMessage(msg);
				mLastString = str.toString();

				// Past 30 characters the box is emptied as the keyboard button does:
				// isKeyBroadStart swallows the callback that setText fires, and " " marks the
				// empty box, so the next character is sent without a space.
				if (mLastString.length() > 30) {

					mLastString = " ";
					isKeyBroadStart = true;
					input_text.setText("");

					Selection.setSelection(input_text.getText(),
							input_text.length());

				}
			}
		}		
		
		@Override
		public void beforeTextChanged(CharSequence str, int start,
				int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {			
		 
		}
	       });
		input_text.setOnKeyListener(new OnKeyListener(){

			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				 Log.i("keycode","keycode=" + keyCode);
				 // Backspace is forwarded here only when the box is empty, since the watcher sees no
				 // change then. Returning false lets the EditText handle the key too.
				 if(keyCode==KeyEvent.KEYCODE_DEL)
				 {
					 if(event.getAction()==KeyEvent.ACTION_DOWN &&input_text.getText().length()==0)
					{
					  Message msg = new Message();
				 		msg.what=KeyEvent.KEYCODE_DEL;
				 		mMouseHandler.sendMessage(msg);
					}				 
				 }
				 else if(keyCode==KeyEvent.KEYCODE_ENTER)
				 {
                   if(event.getAction()==KeyEvent.ACTION_DOWN)
                   {
                   	Message msg = new Message();
                   	msg.what=KeyEvent.KEYCODE_ENTER;
                   	mMouseHandler.sendMessage(msg);
                   }
				 }
				return false;
			}
			
		});	            
           
    }
    
    /**
     * Reacts to soft keyboard show and hide events reported by the custom root layout.
     */
    private class onKeyboardStateInter implements IOnKeyboardStateChangedListener
    {

		@Override
		public void onKeyboardStateChanged(int stateCode) {
			// Showing the keyboard shows the input box and hides the keyboard button; hiding it
			// does the reverse.
			switch (stateCode) {
			case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
				{  input_text.setBackgroundResource(R.drawable.input_box_bg);
			       input_text.setVisibility(View.VISIBLE);
		       
			       pop_keybroad.setVisibility(View.INVISIBLE);
		        }
				break;
			case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
				{
			        input_text.setBackgroundColor(Color.BLACK);
			        input_text.setVisibility(View.INVISIBLE);
			       
			        pop_keybroad.setVisibility(View.VISIBLE);
			       
		        }
			  break;
		    default:
		    	break;
			}
			

		}
    	
    }
    
    /**
     * Title buttons close the connection and finish; the keyboard button opens an empty input box;
     * the arrow, OK, backspace and home buttons each queue one key message for MsgHandler.
     */
    public void onClick(View v) {
		switch (v.getId()) {        		
        case R.id.right_button:
        	close();
        	break;
        case R.id.left_button:
        	close();
        	break;	
     	case R.id.change_moues: {
			showMenu(v);
		} break;
        	
		case R.id.pop_softbroad: 
		{
			// Set before setText("") so the watcher skips the callback that clearing fires, and
			// mLastString is reset to the empty marker.
			isKeyBroadStart=true;
			input_text.setVisibility(View.VISIBLE);
		    input_text.setFocusable(true);   
	    	input_text.setText("");
			mLastString = " ";
			showsoftkeybroad();
		} break;
		  case R.id.Up_moues:
			  {				
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DPAD_UP;
			 		mMouseHandler.sendMessage(msg);
			  }	              
			  break;
		  case R.id.Left_moues:
			  {
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DPAD_LEFT;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  case R.id.OK_moues:
			  {
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DPAD_CENTER;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  case R.id.Right_moues:
			  {
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DPAD_RIGHT;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  case R.id.Down_moues:
			  {
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DPAD_DOWN;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  case R.id.return_moues:
			  {
				    Message msg = new Message();
			 		msg.what=KeyEvent.KEYCODE_DEL;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  case R.id.home_moues:
			  {
				    Message msg = new Message();
			 		msg.what=HOME;
			 		mMouseHandler.sendMessage(msg);
			  }
			  break;
		  
		default: {
		}
			break;
		}
		
        
	}
	/**
	 * Consumes every touch on views it is attached to without acting on it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		return true;
		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the MouseListener thread; messages still queued there are not sent.
		mMouseHandler.getLooper().quit();
	}

	/**
	 * Back sends a backspace to the remote side instead of leaving the screen; the title buttons
	 * are the way out.
	 */
	@Override
	public void onBackPressed() {

	    Message msg = new Message();
 		msg.what=KeyEvent.KEYCODE_DEL;
 		mMouseHandler.sendMessage(msg);
			   
	}
	 

	/**
	 * A long click sends a mouse right click on a new thread so the network call is not made on
	 * the UI thread; returning true marks the event as handled.
	 */
	@Override
	public boolean onLongClick(View arg0) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sender.send_mouse_right_click();				
			}
		 }).start();
	
		return true;
	}
	

	/**
	 * Toggles the soft keyboard and focuses the input box so keystrokes land in it.
	 */
	private void showsoftkeybroad()
	{
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);	
    	
	    
        input_text.requestFocus();   
    
	}
	/**
	 * Closes the UDP channel and clears `sender` so MsgHandler drops any later messages, then
	 * finishes.
	 */
	private void close()
	{
		if(sender!=null)			
		{
		    sender.udpClose();
			sender=null;
		}
		finish();
	}
	/**
     * 连接服务器
     */
    private void login() {
    	/*
    	 *   对话框
    	 */
    	 Thread pthread = new Thread(new Runnable(){
        	public void run(){
				Message msg = new Message();
				msg.what = PROGRESS;
				//发送消息
				mHandleConnect.sendMessage(msg);
        	}
        });
        // run() executes the runnable on the calling thread, so PROGRESS is queued on
        // mHandleConnect before the connect thread starts and its result message is handled after
        // the dialog is shown.
        pthread.run();    
        
    	/*
    	 *  开启连接线程
    	 */
    	mConthread = new ConnectThread();
		mConthread.start();
    }
    /**
     * Runs on the main thread: SUCCESS creates the controller that MsgHandler sends through, FAIL
     * shows an alert, PROGRESS shows a cancellable loading dialog; pdialog is checked for null
     * before it is dismissed.
     */
    private void process_msg(int cmd){
		switch (cmd) {
		case SUCCESS:{ // 登录成功
			if(pdialog!=null)
				pdialog.dismiss();
			sender=new NetWorkControler(this,mIpAddress);
			// The input box stays hidden until the soft keyboard is shown.
			input_text.setVisibility(View.INVISIBLE);			
			break;
		}
		case FAIL:{ // 登录失败			
			if(pdialog!=null)
				pdialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.service_connect_fail)
					.setMessage(R.string.service_connect_warm).setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									
								}
							}).show();
			break;
		}
		case PROGRESS:{ // 进度条显示
			pdialog = new ProgressDialog(this);
			pdialog.setTitle("");
			pdialog.setMessage(getString(R.string.service_connect_loading));
			pdialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int whichButton) { 
	                dialog.cancel(); 
	            }
	        });
			pdialog.show();
			break;
		}
		}    	
    }
    /**
     * 处理服务器响应消息
     */
    private void processHandler() {
    	// Created on the main thread in onCreate, so process_msg, which touches dialogs and views,
    	// runs there too; other codes are ignored.
    	mHandleConnect = new Handler() {
    		public void handleMessage(Message msg) {
    			int cmd = msg.what;
    			if(cmd == SUCCESS){
    				process_msg(SUCCESS);
    			} else if(cmd == FAIL){
    				process_msg(FAIL);
    			} else if(cmd == PROGRESS){
    				process_msg(PROGRESS);
    			}
    			super.handleMessage(msg);
			}
		};
    }
    /**
     * Opens the UDP socket to the device's command port, then posts the result code to the
     * main-thread handler.
     */
    private class ConnectThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			boolean issuccess=true;
			WM_Application.getInstance().InitUdpSocket(mIpAddress, MouseCommand.UDP_PORT);
			
			if (issuccess) {
				msg.what = SUCCESS;
			} else {
				msg.what = FAIL;
			}
			//发送消息
			mHandleConnect.sendMessage(msg);
		}
	}
   
    /**
     * Returns how many leading characters the two strings share, at most the shorter length;
     * ("abd", "abc") gives 2 and an empty string gives 0.
     */
    public  int string_compare(String str, String compareStr) {
		int max, val = 0;
		if (compareStr.length() > str.length()) {
			max = str.length();
		} else {
			max = compareStr.length();
		}
		if (max > 0) {
			for (val = 0; val < max; val++) {
				if (str.charAt(val) != compareStr.charAt(val))
					break;
			}
		}
		return val;
	}
    
    /**
     * Runs on the MouseListener thread and maps message codes to remote commands; reads `sender`
     * once into a local so a concurrent close() cannot null it mid-call.
     */
    private class MsgHandler extends Handler {
    	public MsgHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		NetWorkControler sender = MouseRunningActivityButton.this.sender;
    		// Messages arriving before the connection succeeds or after close() are discarded.
    		if (sender == null)
    			return;
    		switch (msg.what) {
    		case KeyEvent.KEYCODE_DEL:		//处理按键
    			sender.send_key("BAS");
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT: //处理按键
    			sender.send_key("LF");
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT: //处理按键
    			sender.send_key("RT");
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP: //处理按键
    			sender.send_key("UP");
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN: //处理按键
    			sender.send_key("DW");
    			break;
    		// Enter from the keyboard and the OK button both send "RTN".
    		case KeyEvent.KEYCODE_ENTER:
    		case KeyEvent.KEYCODE_DPAD_CENTER: //处理按键
    			sender.send_key("RTN");
    			break;
    		case HOME: //处理按键
    			sender.send_key("F4");
    			break;
    		// Code 2 carries a mouse move, with the x and y offsets in arg1 and arg2.
    		case 2:			//处理移动
    			sender.send_mouse_mv(msg.arg1, msg.arg2);
    			break;
    		case 16:			//处理输入
    			sender.send_key_strings(msg.obj.toString());
    			break;
    		default: 
    			break;
    		}
    	}
    };
   
}
