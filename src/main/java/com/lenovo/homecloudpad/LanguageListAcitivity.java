/*
 * Lists the languages returned by a Supported_Language property request and sends the chosen id
 * back as the Language property. initView creates one progress dialog that is shared by loading
 * and saving, then starts the request with this activity as the listener. onPreExecute shows the
 * dialog. onComplete handles the reply by api number and then dismisses the dialog. A "0000" reply
 * for api 2 opens InitializeTabActivity on tab 0 and closes this screen.
 */
package com.lenovo.homecloudpad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.LanguageData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageListAcitivity extends ScreenManager implements HC_Action.AsyCallBackListener{
	
	private ListView languageListView;
	
	private LanguageAdpter mLanguageAdpter;
	
	private HttpAsyncTask mTask;
	
	private CircleProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.language_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		initTitleBar(getString(R.string.welcome_to_hcc), R.drawable.back_button_selector, 0);
		initView();
	}
	
	private void initView() {
		TextView prompt = (TextView) findViewById(R.id.please_select);
		// The prompt and the list both take half the screen width reported by BeaconApplication;
		// the list copies the prompt's width so the two line up.
		prompt.getLayoutParams().width = ((BeaconApplication) getApplication()).getScreenWidth() / 2;
		languageListView = (ListView) findViewById(R.id.language_listView);
		languageListView.getLayoutParams().width = prompt.getLayoutParams().width;
		// The adapter starts with an empty list so the ListView has an adapter before any reply
		// arrives; onComplete fills it later.
		mLanguageAdpter = new LanguageAdpter(this, new ArrayList<LanguageData>());
		languageListView.setAdapter(mLanguageAdpter);
		languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("setting", "position:  " + position);
				// While the new language is being set, the dialog cannot be cancelled, and its
				// loading message is replaced with the wait message.
				mDialog.setCancelable(false);
				mDialog.setMessage(getString(R.string.proccess_wait));
				// Sends the id of the tapped entry; the result comes back through onComplete on
				// this listener.
				HC_Action.getInstance().propertySet("Language", ((LanguageData) mLanguageAdpter.getItem(position)).getId(), LanguageListAcitivity.this);
				
			}
		});
		
		mDialog = CircleProgressDialog.getInstance(this);
		mDialog.setMessage(getString(R.string.loading_data));
		// During loading the dialog can be cancelled, and cancelling stops the request task if it
		// is still running.
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
				}
			}
		});
		
		// The request body is a JSON array of property names, here ["Supported_Language"].
		JSONArray array = new JSONArray();
		array.put("Supported_Language");
		mTask = HC_Action.getInstance().propertyGet(array.toString(), this);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog and cancels a running task before the activity is torn down, so the
		// dialog does not outlive the activity.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	@Override
	public void onCancelled(int api) {
		
	}
	
	private String tempData() {
		JSONObject object = new JSONObject();
		try {
			object.put("property", "Supported_Language");
			JSONArray array = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("id", "en");
			obj.put("name", "English");
			array.put(obj);
			obj = new JSONObject();
			obj.put("id", "ja");
			obj.put("name", "Japanese");
			array.put(obj);
			obj = new JSONObject();
			obj.put("id", "cn");
			obj.put("name", "简体中文");
			array.put(obj);
			
			object.put("value", array);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object.toString();
	}

	@Override
	public void onPreExecute(int api) {
		// Shows the shared dialog only if it is not already visible.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// With responseCode 0, a body equal to one of the four-digit codes shows the matching
		// error toast. Any nonzero responseCode shows the network error instead.
		String showMsg = responseBody;
		switch (api) {
		case 1:
			if (responseCode == 0) {
				if ("9998".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_property_format_not_correct), Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				} else {
					// For api 1, any other body is parsed as a JSON object. Each entry of
					// Supported_Language becomes a LanguageData, and id and name are set only when
					// present. A body without that key yields an empty list, and malformed JSON
					// shows the network error toast.
					try {
						ArrayList<LanguageData> list = new ArrayList<LanguageData>();
						JSONObject object = new JSONObject(responseBody);
						if (object.has("Supported_Language")) {
							JSONArray array = object.getJSONArray("Supported_Language");
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								LanguageData data = new LanguageData();
								if (obj.has("id")) {
									data.setId(obj.getString("id"));
								}
								if (obj.has("name")) {
									data.setLanguageName(obj.getString("name"));
								}
								
								list.add(data);
							}
						}
						// setData does not redraw the list, so notifyDataSetChanged must follow
						// it.
						mLanguageAdpter.setData(list);
						mLanguageAdpter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			if (responseCode == 0) {
				if ("9997".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_group_name_not_exist), Toast.LENGTH_SHORT).show();
				} else if ("9998".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_action_format_not_correct), Toast.LENGTH_SHORT).show();
				} else if ("9999".equals(showMsg)) {
					Toast.makeText(getApplicationContext(), getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
				} else if ("0000".equals(showMsg)) {
					Intent intent = new Intent(this, InitializeTabActivity.class);
					intent.putExtra("tabIndex", 0);
					startActivity(intent);
					finish();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
		// Runs for every api value, including unknown ones, so the dialog closes whenever a reply
		// is handled.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
	}
}
