/*
 * Lets the user type a folder name and asks the home cloud server to create that folder, then
 * returns the typed name to the caller. onCreate runs initData, which reads the "path" extra and
 * builds a progress dialog whose key listener cancels the running task, and then initView, which
 * wires the input field and buttons. While the user types, the text watcher trims the name to 254
 * bytes and enables the create button only when the name is not empty. A click sends dirAdd or
 * publicDirAdd, and replies come back through onComplete by callback id. Some of those replies
 * start a follow-up request, so a single creation can run through several callbacks.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.FileTools;

public class NewFileActivity extends ScreenManager implements HC_Action.AsyCallBackListener
{
	private Button createFile, cancelBtn;
	private EditText newName;
	private String path, newFolder;
	private HttpAsyncTask task;
	private CircleProgressDialog dialog;
	private CheckBox publicMediaShare;
	/**
	 * Last non-zero edit start and count reported by the text watcher; start is where textLength
	 * puts the cursor back after trimming.
	 */
	private int start = 0, count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_file_layout);
		initData();
		initView();
	}

	private void initData()
	{
		dialog = CircleProgressDialog.getInstance(this);
		dialog.setMessage(getResources().getString(R.string.proccess_wait));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (task != null)
					task.cancel(true);
				return false;
			}
		});
		path = getIntent().getStringExtra("path");
	}

	private void initView()
	{
		newName = (EditText) findViewById(R.id.new_name);
		createFile = (Button) findViewById(R.id.rename);
		publicMediaShare = (CheckBox) findViewById(R.id.public_media_share_checkbox);
		// The public media share checkbox is shown only when the incoming path is exactly "|".
		if (path.equals("|"))
		{
			publicMediaShare.setVisibility(View.VISIBLE);
		} else
		{
			publicMediaShare.setVisibility(View.GONE);
		}
		cancelBtn = (Button) findViewById(R.id.dialog_button1);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideSoftKeyboard();
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		newName.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{
				Log.e("jdoe", s + "start:" + start + "  count:" + count
						+ "   before:" + before);
				// Calls reporting start 0 leave the stored values as they were. textLength's own
				// setText reports start 0, so without this the position of the user's edit would
				// be lost before the cursor is restored.
				NewFileActivity.this.start = start == 0 ? NewFileActivity.this.start
						: start;
				NewFileActivity.this.count = start == 0 ? NewFileActivity.this.count
						: count;
				// Moves the cursor to the end of the text just inserted, for example to 6 after
				// one character is typed at position 5.
				if (count > 0)
					newName.setSelection(start + count);
				check(textLength(s.toString(), newName, start, count));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		createFile.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty name does nothing here; check keeps the button disabled in that case
				// anyway.
				if (newName.getText().toString().equals(""))
				{
				} else
				{
					if (FileTools
							.checkFileName(NewFileActivity.this, newName
									.getText().toString(), true))
					{
						hideSoftKeyboard();
						dialog.show();
						// A public path other than "|" means the folder goes inside it, so the
						// server gets "publicPath/name" through dirAdd. Otherwise only the bare
						// name is sent through publicDirAdd.
						if (FileTools.getPublicPath(path) != null
								&& !"|".equals(FileTools.getPublicPath(path)))
						{
							newFolder = FileTools.getPublicPath(path) + "/"
									+ newName.getText().toString();
							task = HC_Action.getInstance().dirAdd(newFolder,
									NewFileActivity.this);
						} else
						{
							newFolder = newName.getText().toString();
							task = HC_Action.getInstance().publicDirAdd(
									newFolder, NewFileActivity.this);
						}
					}
				}
			}
		});
		// Starts disabled because the field is empty until the first edit reaches check.
		createFile.setEnabled(false);
	}

	/**
	 * Gets the trimmed name from textLength; an empty name disables the button and dims its text,
	 * any other name enables it.
	 */
	private void check(String arg)
	{
		if ("".equals(arg))
		{
			createFile.setEnabled(false);
			createFile.setTextColor(getResources().getColor(
					R.color.video_list));
		} else
		{
			createFile.setTextColor(getResources().getColor(
					R.color.common_button_text_color));
			createFile.setEnabled(true);
		}

	}

	// Drops characters at the edit position until the name fits in 254 bytes
	private String textLength(String s, EditText edittext, int start,
			int count)
	{
		// Recurses while the name is longer than 254 bytes and the edit inserted text, removing
		// the one character at start each time. A 250-byte name with 10 ASCII characters pasted at
		// index 3 gives 260 bytes, so the character at index 3 is removed six times to reach 254.
		// Bytes come from the default charset, so a multi-byte character counts as more than one.
		int length = s.getBytes().length;
		if (length > 254 && count > 0)
		{
			StringBuffer buf = new StringBuffer(s);
			s = textLength(buf.delete(start, start + 1).toString(), edittext,
					start, count);
		} else
		{
			// Writes the trimmed text back only when the field itself is still too long. That
			// setText fires the watcher again, with start 0 and a name that already fits, so the
			// recursion stops.
			if (edittext.getText().toString().getBytes().length > 254)
			{
				edittext.setText(s);
				edittext.setSelection(Math.min(this.start, s.length()));
			}
			Log.e("jdoe", s);
		}
		return s;
	}

	@Override
	public void onPreExecute(int callbackId)
	{
		// Chained requests started from onComplete pass through here, so the dialog that
		// onComplete dismisses is shown again for the next request.
		if (null != dialog && !dialog.isShowing())
		{
			dialog.show();
		}
	}

	@Override
	public void onComplete(int callbackId, int statusCode, String responseString)
	{
		// A null reply is treated as a timeout: it shows a toast, closes the dialog and skips
		// every callback branch.
		if (responseString == null)
		{
			Toast.makeText(this, R.string.file_list_timeout, Toast.LENGTH_SHORT).show();
			if (null != dialog && dialog.isShowing())
			{
				dialog.dismiss();
			}
			return;
		}
		switch (callbackId)
		{
			case 24:
				if (responseString.equals("0000"))
				{
					Toast.makeText(this, getResources().getString(R.string.file_list_newsuc), Toast.LENGTH_SHORT).show();
					Intent returnFolder = new Intent();
					// The result extra holds only the typed name, not the full server path.
					returnFolder.putExtra("newFolder", newName.getText().toString());
					setResult(RESULT_OK, returnFolder);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}else if("9997".equals(responseString)){
					Toast.makeText(this, getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();
				}else if("9998".equals(responseString)){
					Toast.makeText(this, getResources().getString(R.string.odm_error_folder_already_exist), Toast.LENGTH_SHORT).show();
				}else if("9999".equals(responseString)){
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 66:
				if (responseString.equals("0000"))
				{
					Toast.makeText(this, getResources().getString(R.string.file_list_newsuc), Toast.LENGTH_SHORT).show();
					Intent returnFolder = new Intent();
					returnFolder.putExtra("newFolder", newName.getText().toString());
					setResult(RESULT_OK, returnFolder);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}else if(responseString.equals("9998")){
					Toast.makeText(this, getResources().getString(R.string.odm_error_property_format_not_correct), Toast.LENGTH_SHORT).show();
				}else if(responseString.equals("9999")){
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 67:
				// Any reply other than empty, 9996, 9997 or 9998 is taken as a list. The entry
				// ",+A|/" plus newFolder is rewritten to ",-A|/" plus newFolder, and the whole
				// list is sent back with dirTypeSet. The three listed codes end the chain without
				// a message.
				if (!"".equals(responseString) && !"9996".equals(responseString)
						&& !"9997".equals(responseString) && !"9998".equals(responseString))
				{
					String add = ",+A|/" + newFolder;
					String publicfilelist = responseString
							.replace(add, ",-A|/" + newFolder);
					task = HC_Action.getInstance().dirTypeSet(publicfilelist,
							this);
				} else if ("9996".equals(responseString))
				{

				} else if ("9997".equals(responseString))
				{

				} else if ("9998".equals(responseString))
				{

				}
				break;
			case 72:
				if (responseString.equals("0000"))
				{
					// When the share checkbox is ticked, success closes the screen. Otherwise the
					// flow goes on with dirTypeGet, whose reply is handled under another callback
					// id.
					if (publicMediaShare.isChecked())
					{
						Toast.makeText(this, getResources().getString(R.string.file_list_newsuc), Toast.LENGTH_SHORT).show();
						Intent returnFolder = new Intent();
						returnFolder.putExtra("newFolder", newName.getText().toString());
						setResult(RESULT_OK, returnFolder);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					} else
					{
						task = HC_Action.getInstance().dirTypeGet("", this);
					}
				} else if ("9996".equals(responseString))
				{
					Toast.makeText(this, getResources().getString(R.string.folder_name_length_exceeds_256b), Toast.LENGTH_SHORT).show();
				} else if ("9997".equals(responseString))
				{
					Toast.makeText(this, getResources().getString(R.string.odm_error_folder_format_not_correct), Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(responseString))
				{
					Toast.makeText(this, getResources().getString(R.string.odm_error_folder_already_exist), Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(responseString))
				{
					Toast.makeText(this, getResources().getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
		// Runs after every branch, including the ones that have just started a new task;
		// onPreExecute shows the dialog again for that task.
		if (null != dialog && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	@Override
	public void onCancelled(int callbackId)
	{
		// Only callback 24 closes the dialog when the task is cancelled.
		switch (callbackId)
		{
			case 24:
				if (null != dialog && dialog.isShowing())
				{
					dialog.dismiss();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		hideSoftKeyboard();
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Handles the back key on key-up as well as in onBackPressed. Both paths return
				// RESULT_CANCELED with the same slide-out animation, but this one does not hide
				// the keyboard.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			default:
				break;
		}
		return false;
	}

	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while the name field has focus.
		if (newName.isFocused())
		{
			imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
		}
	}
}
