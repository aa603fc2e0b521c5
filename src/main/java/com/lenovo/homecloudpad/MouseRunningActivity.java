/*
 * Runs a touchpad screen that sends pointer moves, taps, right-clicks, wheel steps and typed text
 * to the host whose IP address arrives in the launching intent. onCreate builds the views and the
 * UI-thread handler, then login shows a progress dialog and starts a thread that calls
 * InitUdpSocket; when that thread reports back, a NetWorkControler is stored in sender, and until
 * then touch input is dropped. Touch and text listeners on the UI thread post small messages to a
 * handler on a background looper, which turns them into sender calls in posting order. Taps,
 * right-clicks and wheel steps are sent from short-lived threads instead. close() shuts the
 * connection, clears sender and finishes the activity.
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
import android.widget.ImageView;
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

public class MouseRunningActivity extends ScreenManager implements OnTouchListener, OnClickListener,
		OnLongClickListener {

	private LinearLayout mGuideV;

	/**
	 * The last touch position is shared by the touchpad and the wheel, and each view resets it on
	 * its own ACTION_DOWN.
	 */
	int lastX = 0;
	int lastY = 0;
	long curtime = 0;

	/**
	 * Largest summed x and y movement, in pixels, that still lets a short touch count as a tap.
	 */
	public float touch_for_click_diff = (float) 1.6;
	public float touch_for_scroll_diff = (float) 1.2;

	private MouseTouchView scroll_image;
	private ImageView wheel_image;
	private Button pop_keybroad;
	private EditText input_text;
	private ProgressDialog pdialog;
	private String mIpAddress;
	private ImageButton mChangeMoues;

	private InputMethodManager imm;

	int keycount = 1;
	/**
	 * One-shot flag: when set, the next onTextChanged call is swallowed so that clearing the box
	 * with setText("") sends nothing to the host.
	 */
	private boolean isKeyBroadStart;
	// 键盘监听器
	private KeyboardListenRelativeLayout mLayout;

	private final int SUCCESS = 1;
	private final int FAIL = 2;
	private final int PROGRESS = 3;
	private Handler mHandleConnect;
	private ConnectThread mConthread;

	NetWorkControler sender;

	Handler inputHandler;
	private MsgHandler mMouseHandler;
	/**
	 * Text already sent from the input box. A single space marks an empty box, so the first typed
	 * character is sent whole rather than diffed.
	 */
	private String mLastString = " ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_fullmouse);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_mouse_titile);
		initTitleBar(getIntent().getStringExtra("device_name"), R.drawable.back_button_selector,
				0);
		HomeCloudPreferences.load(this);

		initView();

		// mHandleConnect must exist before login(), which posts PROGRESS to it straight away.
		processHandler();

		mIpAddress = getIntent().getStringExtra("connectIp");

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		login();

		mGuideV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGuideV.setVisibility(View.GONE);

			}
		});
		// 鼠标监听
		HandlerThread mouseThread = new HandlerThread("MouseListener");
		mouseThread.start();
		Looper mouseThreadLooper = mouseThread.getLooper();
		// Messages are handled one at a time on the "MouseListener" thread, so the delete messages
		// posted before a piece of text always reach the host ahead of it.
		mMouseHandler = new MsgHandler(mouseThreadLooper);
	}

	private PopupWindow menuWindow = null;
	private MediaMenu menuView = null;

	/**
	 * Works as a toggle: a second press dismisses the open popup. The popup is built once and then
	 * reused.
	 */
	private void showMenu(View viewButton) {
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			initMenu();
			menuWindow.showAtLocation(mChangeMoues, Gravity.RIGHT | Gravity.TOP,
					MouseRunningActivity.dip2px(MouseRunningActivity.this, 0),
					MouseRunningActivity.dip2px(MouseRunningActivity.this, 60));
		}
	}

	// dip转换px
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 60 dp at density 2.0
		// gives 120.5, which becomes 120.
		return (int) (dpValue * scale + 0.5f);
	}

	OnItemClickListener mMenuListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 (the slide icon) only dismisses the popup. Position 1 opens the
			// button-style mouse with the same connectIp and device_name extras and finishes this
			// screen.
			switch (position) {
			case 1:
				Intent intent = new Intent(MouseRunningActivity.this,
						MouseRunningActivityButton.class);
				intent.putExtra("connectIp", getIntent().getStringExtra("connectIp"));
				intent.putExtra("device_name", getIntent().getStringExtra("device_name"));
				MouseRunningActivity.this.startActivity(intent);
				MouseRunningActivity.this.finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			}
			menuWindow.dismiss();
		}
	};

	private void initMenu() {
		if (menuWindow == null) {
			ArrayList<MediaMenuData> menuList = new ArrayList<MediaMenuData>();
			MediaMenuData menuDataSlide = new MediaMenuData();
			menuDataSlide.setImageID(R.drawable.icon_mouse_slide_normal);
			menuList.add(menuDataSlide);
			MediaMenuData menuDataButton = new MediaMenuData();
			menuDataButton.setImageID(R.drawable.icon_mouse_button_normal);
			menuList.add(menuDataButton);			
			menuView = new MediaMenu(this, menuList, mMenuListener, true);
			menuView.setTextCenter(true);
			menuWindow = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			menuWindow.setFocusable(true);
			menuWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.file_upload_menu_popup_bg1));// 设置背景
			menuWindow.setOutsideTouchable(true);
		}
	}

	private void initView() {

		mGuideV = (LinearLayout) findViewById(R.id.guide);
		// The guide overlay is shown only once: the flag is cleared and saved right away, and
		// tapping the overlay hides it.
		if (HomeCloudPreferences.isGuideVisible("guide_wifi_mouse")) {
			mGuideV.setVisibility(View.VISIBLE);
			HomeCloudPreferences.setGuideVisible("guide_wifi_mouse", false);
			HomeCloudPreferences.save();
		}

		mLayout = (KeyboardListenRelativeLayout) findViewById(R.id.keyboardRelativeLayout);
		mLayout.setOnKeyboardStateChangedListener(new IOnKeyboardStateChangedListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				switch (state) {
				// Showing the keyboard swaps the keyboard button for the input box, and hiding it
				// swaps them back.
				case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
					input_text.setBackgroundResource(R.drawable.input_box_bg);
					input_text.setVisibility(View.VISIBLE);
					pop_keybroad.setVisibility(View.INVISIBLE);
					break;
				case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
					input_text.setBackgroundColor(Color.BLACK);
					input_text.setVisibility(View.INVISIBLE);
					pop_keybroad.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});

		scroll_image = (MouseTouchView) this.findViewById(R.id.scroll_mouse);
		wheel_image = (ImageView) this.findViewById(R.id.wheel_mouse);
		pop_keybroad = (Button) this.findViewById(R.id.pop_softbroad);
		input_text = (EditText) this.findViewById(R.id.editText);
		mChangeMoues = (ImageButton) this.findViewById(R.id.change_moues);

		mChangeMoues.setOnClickListener(this);
		scroll_image.setOnTouchListener(this);
		scroll_image.setOnLongClickListener(this);
		scroll_image.setOnClickListener(this);

		wheel_image.setOnTouchListener(this);
		pop_keybroad.setOnClickListener(this);

		// Puts the cursor at the end of the box so typing appends.
		Selection.setSelection(input_text.getText(), input_text.length());
		input_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String mText = String.valueOf(s);
				int mTextLength = mText.length();
				int mLastStringLength = mLastString.length();

				// Swallows the callback fired by the setText("") in onClick or in the 30-character
				// reset below.
				if (isKeyBroadStart) {
					isKeyBroadStart = false;
					return;
				}
				// A drop of two or more characters at once is ignored, and mLastString stays
				// unchanged. A drop of exactly one sends a single delete key.
				if (mText.equals(mLastString) || mTextLength < mLastStringLength - 1) {
					return;
				} else if (mTextLength == mLastStringLength - 1) {
					Message msg = new Message();
					msg.what = KeyEvent.KEYCODE_DEL;
					mMouseHandler.sendMessage(msg);
					mLastString = mText;
					if (mTextLength == 0) {
						mLastString = " ";
					}
				} else {
					String input = null;
					if (mLastString.equals(" ") || mTextLength < mLastStringLength) {
						input = mText;
					} else {
						// k is the length of the common prefix. For example, with a previous "abc"
						// and a new "abxy", k is 2, so one delete is sent and then "xy" is sent as
						// text.
						int k = string_compare(mText, mLastString);
						if (k != mLastString.length()) {
							for (int i = 0; i < mLastStringLength - k; i++) {
								Message delmsg = new Message();
								delmsg.what = KeyEvent.KEYCODE_DEL;
								mMouseHandler.sendMessage(delmsg);
							}
						}
						input = mText.substring(k);
					}
					Message msg = new Message();
					msg.what = 16;
					msg.obj = input;
					mMouseHandler.sendMessage(msg);
					mLastString = s.toString();
					// Past 30 characters the buffer is emptied as the keyboard button does:
					// isKeyBroadStart swallows the callback that setText fires, and " " marks
					// the empty box, so the next character is sent without a space.
					if (mLastString.length() > 30) {
						mLastString = " ";
						isKeyBroadStart = true;
						input_text.setText("");
						Selection.setSelection(input_text.getText(), input_text.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		input_text.setOnKeyListener(new android.view.View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i("keycode", "keycode=" + keyCode);
				// Deleting in an empty box fires no text change, so the delete key is forwarded
				// here. Returning false lets the EditText still handle every key.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
						&& input_text.getText().length() == 0) {
					Message msg = new Message();
					msg.what = KeyEvent.KEYCODE_DEL;
					mMouseHandler.sendMessage(msg);
				} else if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					Message msg = new Message();
					msg.what = KeyEvent.KEYCODE_ENTER;
					mMouseHandler.sendMessage(msg);
				}
				return false;
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pop_softbroad:
			// Set before setText("") so that the clear is not taken as the user deleting text.
			isKeyBroadStart = true;
			input_text.setVisibility(View.VISIBLE);
			input_text.setFocusable(true);
			input_text.setText("");
			mLastString = " ";
			showsoftkeybroad();
			break;
		case R.id.right_button:
			close();
			break;
		case R.id.left_button:
			close();
			break;
		case R.id.change_moues:
			showMenu(v);
		// change_moues has no break, so after showing the menu it also reaches super.onClick.
		default:
			super.onClick(v);
		}
	}

	long last_downtime;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int key = event.getAction();

		if (v.getId() == R.id.scroll_mouse) {

			// Until the SUCCESS message creates sender, touches are not consumed and nothing is
			// sent.
			if (sender == null)
				return false;

			switch (key) {
			case MotionEvent.ACTION_DOWN: {
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				last_downtime = System.currentTimeMillis();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int dx = (int) event.getX() - lastX;
				final int dy = (int) event.getY() - lastY;
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				curtime = System.currentTimeMillis();
				// Any drag cancels the pending long press, so moving the finger never becomes a
				// right-click.
				v.cancelLongPress();
				Message msg = new Message();
				msg.what = 0x02;
				msg.arg1 = dx;
				msg.arg2 = dy;
				// The dx and dy deltas from the previous event go in arg1 and arg2. The 0x02
				// message is handled by MsgHandler as a pointer move.
				mMouseHandler.sendMessageDelayed(msg, 10);
				break;
			}
			case MotionEvent.ACTION_UP: {
				curtime = System.currentTimeMillis();
				final long cur_posx = (long) event.getX();
				final long cur_posy = (long) event.getY();
				// A tap needs both conditions: under 150 ms since ACTION_DOWN, and under
				// touch_for_click_diff of movement measured from the last recorded position, which
				// a MOVE event updates.
				if (curtime - last_downtime < 150) {
					if ((Math.abs(cur_posx - lastX) + Math.abs(cur_posy - lastY)) < touch_for_click_diff) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (sender != null)
									sender.send_mouse_click();
							}
						}).start();
					}
				}
				break;
			}
			default:
				break;
			}
		} else if (v.getId() == R.id.wheel_mouse) {

			if (sender == null)
				return false;

			switch (key) {
			case MotionEvent.ACTION_DOWN: {
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int dy = (int) event.getY() - lastY;
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				// Dragging down sends wheel-down with half the pixel delta, so dy 7 gives 3.
				// Dragging up sends wheel-up with no amount. A dy of 0 sends nothing.
				if (dy > 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (sender != null)
								sender.send_mouse_wheel_down(dy / 2);
						}
					}).start();
				}
				if (dy < 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (sender != null)
								sender.send_mouse_wheel_up();
						}
					}).start();
				}
				return false;
			}
			default:
				break;
			}

		} else {
			return true;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the MouseListener thread and drops any messages still queued.
		mMouseHandler.getLooper().quit();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	public boolean onLongClick(View view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (sender != null)
					sender.send_mouse_right_click();
			}
		}).start();
		return true;
	}

	private void showsoftkeybroad() {
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		input_text.requestFocus();

	}

	private void close() {
		if (sender != null) {
			// Clearing sender makes MsgHandler and the pending tap, wheel and right-click threads
			// skip sending once the connection is closed.
			sender.udpClose();
			sender = null;
		}

		finish();
	}

	private void login() {
		Thread loadingThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.what = PROGRESS;
				mHandleConnect.sendMessage(msg);
			}
		});
		// run() executes on the calling UI thread rather than a new one, so PROGRESS is queued
		// before ConnectThread starts and the dialog appears before SUCCESS or FAIL arrives.
		loadingThread.run();
		mConthread = new ConnectThread();
		mConthread.start();
	}

	private class ConnectThread extends Thread {

		public void run() {
			Message msg = new Message();

			boolean issuccess = true;

			// issuccess is never changed, so SUCCESS is posted once InitUdpSocket returns.
			WM_Application.getInstance().InitUdpSocket(mIpAddress, MouseCommand.UDP_PORT);
			if (issuccess) {
				msg.what = SUCCESS;
			} else {
				msg.what = FAIL;
			}
			mHandleConnect.sendMessage(msg);
		}
	}

	private void process_msg(int cmd) {
		if (cmd == SUCCESS) {

			if (pdialog != null) {
				pdialog.dismiss();
			}
			// sender is created only here, which is the point where touch and keyboard input start
			// reaching the host.
			sender = new NetWorkControler(this, mIpAddress);
			input_text.setVisibility(View.INVISIBLE);

		} else if (cmd == FAIL) {

			if (pdialog != null) {
				pdialog.dismiss();
			}
			new AlertDialog.Builder(this).setTitle(R.string.service_connect_fail)
					.setMessage(R.string.service_connect_warm)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

		} else if (cmd == PROGRESS) {

			pdialog = new ProgressDialog(this);
			pdialog.setTitle("");
			pdialog.setMessage(getString(R.string.service_connect_loading));
			// Cancel only closes the dialog. ConnectThread keeps running and can still deliver
			// SUCCESS.
			pdialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			pdialog.show();
		}
	}

	private void processHandler() {

		// The handler is built with no looper argument, so it binds to the thread running
		// onCreate, and the dialogs and views are touched there.
		mHandleConnect = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int cmd = msg.what;
				if (cmd == SUCCESS) {
					process_msg(SUCCESS);
				} else if (cmd == FAIL) {
					process_msg(FAIL);
				} else if (cmd == PROGRESS) {
					process_msg(PROGRESS);
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Returns the index of the first differing character, or the shorter length if one string is a
	 * prefix of the other, e.g. "abcx" against "abd" gives 2 and "ab" against "abc" gives 2.
	 */
	public int string_compare(String source, String target) {
		int target_len = target.length();
		int source_len = source.length();
		int same_len = 0;
		if (target_len > source_len)
			same_len = source_len;
		else
			same_len = target_len;
		for (int i = 0; i < same_len; i++) {
			if (source.charAt(i) != target.charAt(i)) {
				return i;
			}
		}
		return same_len;

	}

	private class MsgHandler extends Handler {
		public MsgHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Reads the field once, so a close() on another thread cannot null it between the
			// check and the send.
			NetWorkControler sender = MouseRunningActivity.this.sender;
			if (sender == null)
				return;
			switch (msg.what) {
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				sender.send_key("RTN");
				break;
			}
			case KeyEvent.KEYCODE_ENTER: {
				sender.send_key("RTN");
				break;
			}
			case KeyEvent.KEYCODE_DEL: {
				sender.send_key("BAS");
				break;
			}
			// typed text
			case 16: {
				sender.send_key_strings(msg.obj.toString());
				break;
			}
			case 0x02: {
				sender.send_mouse_mv(msg.arg1, msg.arg2);
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {
				sender.send_key("UP");
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				sender.send_key("DW");
				break;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				sender.send_key("LF");
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				sender.send_key("RT");
				break;
			}
			}
		}
	}

}
