/*
 * Signs a user in to a home cloud device from a local login screen and, on success, gathers device
 * and user properties before opening MainActivity. The login button sends the typed credentials
 * through HC_Action with mAsyCallBackListener, whose onComplete switches on the api id. A
 * successful login result stores the credentials, seeds per-user settings and the auto-login row,
 * then calls udnGet. Case 60 starts three further requests tracked in mTaskMap, and whichever
 * answers last opens MainActivity. Case 52 maps a response to an init step and either opens a
 * setup screen through showInitDialog or goes straight to MainActivity.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLocalActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginLocalActivity";
    private RelativeLayout mAccountLayout, mPasswordLayout;
    private ImageView mDropDown;
    private EditText mAccountView, mPasswordView;
    private ImageView mDeletePassword;
    private Button mLoginButton;
    private TextView mFindPassword;

    private ListView mListView;
    private PopupWindow mAccountWindow;
    private HttpAsyncTask mTask;
    private CircleProgressDialog mDialog;

    /**
     * Set by the api 52 branch from getInitStep and read later by the confirm handler in
     * showInitDialog to choose the target screen and tab.
     */
    private int mStep;
    /**
     * Becomes true only when initSettingData has to insert a new settings row, and is forwarded to
     * MainActivity as the "first_login" extra.
     */
    private boolean mFirstLogin = false;
    /**
     * Pending requests keyed by the api id their results arrive under (1, 74 and 9); an empty map
     * after a removal means every pending result has been handled.
     */
    private HashMap<Integer, HttpAsyncTask> mTaskMap;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_local);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
		mTaskMap = new HashMap<Integer, HttpAsyncTask>();
		// Preferences are loaded before any click can occur, so the later setLastDeviceId and save
		// on login success act on the loaded state.
		HomeCloudPreferences.load(LoginLocalActivity.this);
		initView();
	}

	private void initView() {
		
	    mAccountLayout = (RelativeLayout) findViewById(R.id.account_layout);
	    mPasswordLayout = (RelativeLayout) findViewById(R.id.password_layout);
	    mDropDown = (ImageView) findViewById(R.id.drop_down_icon);
	    mAccountView = (EditText) findViewById(R.id.local_account);
	    mPasswordView = (EditText) findViewById(R.id.password_input);
	    mDeletePassword = (ImageView)findViewById(R.id.delete_password);
	    mLoginButton = (Button) findViewById(R.id.login_button);mLoginButton.setOnClickListener(this);
	    mFindPassword = (TextView) findViewById(R.id.find_password);mFindPassword.setOnClickListener(this);
	    
        mDropDown.setOnClickListener(this);
        mDeletePassword.setOnClickListener(this);
        mPasswordView.addTextChangedListener(mTextWatcher);
        mDropDown.setOnClickListener(this);
        
        // A caller may pre-fill the account through the "userName" extra; the cursor is placed
        // after the last character so typing appends to it.
        if (getIntent().getStringExtra("userName") != null) {
        	mAccountView.setText(getIntent().getStringExtra("userName"));
        	mAccountView.setSelection(getIntent().getStringExtra("userName").length());
        }
	}
	
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear-password icon is shown only while the password field holds at least one
            // character, so it disappears again once the field is emptied.
            String ss = s.toString();
            if ((ss != null) && (ss.length() > 0)) {
                mDeletePassword.setVisibility(View.VISIBLE);
            } else {
                mDeletePassword.setVisibility(View.GONE);
            }
        }
    };

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.drop_down_icon:
                showAccountList();
                break;
				
			case R.id.delete_password:
				mPasswordView.setText("");
				break;
			case R.id.find_password:
				// The current account text is passed as "account" so the recovery screen can start
				// with it, and this screen is finished rather than kept on the back stack.
				Intent findPassWord=new Intent(this, UserForgetPasswordActivity.class);
				findPassWord.putExtra("account", mAccountView.getText().toString());
				startActivity(findPassWord);
				finish();
				break;
			case R.id.login_button:
				// Blank fields stop the login before any request is sent; the empty field takes
				// focus and its row shakes so the user sees which one is missing.
				if (mAccountView.getText().toString().equals("")) {
					mAccountView.requestFocus();
					Animation shakeAnim = AnimationUtils
							.loadAnimation(LoginLocalActivity.this, R.anim.shake_x);
					mAccountLayout.startAnimation(shakeAnim);
					break;
				}
				if (mPasswordView.getText().toString().equals("")) {					
					mPasswordView.requestFocus();
					Animation shakeAnim = AnimationUtils
							.loadAnimation(LoginLocalActivity.this, R.anim.shake_x);		
					mPasswordLayout.startAnimation(shakeAnim);
					break;
				}
				
				// Only the returned task is kept here; progress and all results arrive through
				// mAsyCallBackListener.
				mTask = HC_Action.getInstance().userLogin(
						mAccountView.getText().toString(),
						mPasswordView.getText().toString(), mAsyCallBackListener);
				break;
			case R.id.left_button:
				Intent find = new Intent(this, FindDeviceActivity.class);
				startActivity(find);
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not fall through to the default behaviour: it always reopens device discovery
		// and closes this screen.
		Intent find = new Intent(this, FindDeviceActivity.class);
		startActivity(find);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The progress dialog belongs to this activity's window, so it is dismissed before
		// destruction to avoid leaking that window.
		if (mDialog != null && mDialog.isShowing()) {
		    mDialog.dismiss();
		}
		
		super.onDestroy();
	}

	private ArrayList<String> getAccountList() {
	    ArrayList<String> accounts = new ArrayList<String>();
        ContentResolver cr = getContentResolver(); 
        // Only accounts stored for the current device id are listed, one entry per settings row,
        // so the list is empty when no user has set up this device.
        Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "deviceUuid=?", new String[]{((BeaconApplication)getApplication()).getDeviceId_2()}, null); 
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                accounts.add(c.getString(c.getColumnIndex("username")));
            }
        }
        
        if (c != null) {
            c.close();
        }    
        
        return accounts;
	}
	
	/**
	 * Show account drop down list
	 */
	public void showAccountList() {
	    // The popup and its adapter are built only on first use, so the account list is read once
	    // and stays the same for later openings.
	    if (mAccountWindow == null) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View view = inflater.inflate(R.layout.local_account_popup, null);
	        mListView = (ListView) view.findViewById(R.id.account_list);
	        mListView.setItemsCanFocus(false);
	        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
	        
	        TextView promp = (TextView) findViewById(R.id.local_account_prompt);
	        // Row text is indented by the prompt label's measured width plus four text paddings,
	        // so account names line up after the label shown beside the field.
	        int promptWidth = (int) (promp.getPaint().measureText(getString(R.string.account_prompt)) + getResources().getDimensionPixelSize(R.dimen.common_text_padding) * 4);
	        
	        // The popup is as wide as the login panel minus both edit margins and both dialog
	        // paddings; for example 600 − 2×40 − 2×20 = 480 px.
	        int dropDownWindowWidth = getResources().getDimensionPixelSize(R.dimen.login_activity_weigth) - 
	        		                  getResources().getDimensionPixelSize(R.dimen.login_edit_margin_left) * 2 -
	        		                  getResources().getDimensionPixelSize(R.dimen.common_dialog_view_padding) * 2;
            mListView.setAdapter(new AccountSelectAdapter(LoginLocalActivity.this, this.getAccountList(), promptWidth));  
            mAccountWindow = new PopupWindow(view, dropDownWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag holds the account string set in getView; choosing an account also
                    // clears the password, because the old one belongs to the previous account.
                    mAccountView.setText((String) view.getTag());
                    mAccountView.setSelection(mAccountView.getText().length());
                    mPasswordView.setText("");
                    if ((mAccountWindow != null) && (mAccountWindow.isShowing())) {
                        mAccountWindow.dismiss();
                    }

                }
            });
	    }
	    
	    // Background and focusability are set before each showing, which lets the popup take
	    // touches and be dismissed by touching outside it.
	    mAccountWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg_gray_dark));
	    mAccountWindow.showAsDropDown(mAccountLayout);
	    mAccountWindow.update();
	    mAccountWindow.setFocusable(true);
	}
	
	/**
	 * Supplies one row per saved account name, indented by the padding passed in from
	 * showAccountList.
	 */
	public class AccountSelectAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private ArrayList<String> mDataList;  
        private int mPadding;
        
        public AccountSelectAdapter(Context context, ArrayList<String> list, int padding){
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDataList = list;      
            mPadding = padding;
        }
        @Override
        public int getCount() {
            return mDataList.size();
        }
        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
                        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {      
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_item, parent, false);       
            }

            TextView account = (TextView) convertView.findViewById(R.id.account);
            // Padding and text are set on every call, including recycled rows, so a reused view
            // never keeps the previous row's content.
            account.setPadding(mPadding, 0, 0, 0);
                                 
            Object obj = getItem(position);
            account.setText((String) obj);
            // The row's tag carries the account name that the item click listener reads back.
            convertView.setTag((String) obj);
            
            return convertView;    
        }
	}
	
    private HC_Action.AsyCallBackListener mAsyCallBackListener = new HC_Action.AsyCallBackListener() {

        @Override
        public void onPreExecute(int api) {
            // Several requests share this listener, so a dialog is created only when none is
            // showing and the activity is not closing.
            if (((mDialog == null) || (!mDialog.isShowing())) && !isFinishing()) {        
                mDialog = CircleProgressDialog.show(LoginLocalActivity.this, getString(R.string.login_wait));
            }
        }

        @Override
        public void onComplete(int api, int responseCode, String responseBody) {
            NLog.e("LoginLocalActivity", "onComplete: api = "+ api + "; responseCode = " + responseCode);
            switch (api) {
                case 0:
                	// Response code -1 ends the login with a network error toast and no parsing.
                	if (responseCode == -1) {
                	    if ((mDialog != null) && (mDialog.isShowing())) {
                	        mDialog.dismiss();
                	    }
                	    
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                	} else {
                        JSONObject object;
                        String returnCode = "";
                        try {
                            object = new JSONObject(responseBody);                          
                            // access_id is stored whenever present, before the code is checked, so
                            // even a failed login may update it.
                            if (object.has("access_id")) {
                                String accessId = object.getString("access_id");
                                HomeCloudData.setAccessId(accessId);
                            }
                      
                            if (object.has("code")) {
                                returnCode = object.getString("code");
                            }
                          
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A body that fails to parse leaves returnCode empty, which falls to the
                        // final else branch and shows the network error message.
                        if ("0000".equals(returnCode)) {
                            //log in success
                            HomeCloudData.setUserName(mAccountView.getText().toString());
                            HomeCloudData.setPassword(mPasswordView.getText().toString());
                            // The group is cleared on each login; only the api 9 branch may set it
                            // again from the user properties.
                            HomeCloudData.setGroup("");
                            
                            ((BeaconApplication)getApplication()).setHccSyncFolder("Private/"+HomeCloudData.getUserName()+"/Auto_Sync");
                            ((BeaconApplication)getApplication()).setSyncFolder(Constant.SYNC_FOLDER_ROOT+File.separator+((BeaconApplication)getApplication()).getHccDevice().getName()+File.separator+HomeCloudData.getUserName());
                            ((BeaconApplication)getApplication()).setFolderPath(HomeCloudData.getUserName());

                            // Order matters: initSettingData queries by HomeCloudData's user name,
                            // so the name must be stored first, and the next request is sent only
                            // after settings and login info are saved.
                            initSettingData();
                            saveUserInfo();
                            HomeCloudPreferences.setLastDeviceId(((BeaconApplication)getApplication()).getDeviceId_2());
                            HomeCloudPreferences.save();
                            mTask = HC_Action.getInstance().udnGet(mAsyCallBackListener);
                        } else if ("9997".equals(returnCode)) {
                        	if ((mDialog != null) && (mDialog.isShowing())) {
                        	    mDialog.dismiss();
                        	}
                        	
                        	Toast.makeText(getApplicationContext(), getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT).show();
                        } else if ("9998".equals(returnCode)) {
                        	if ((mDialog != null) && (mDialog.isShowing())) {
                        	    mDialog.dismiss();
                        	}
							
							Toast.makeText(getApplicationContext(), getString(R.string.odm_error_action_user_not_active), Toast.LENGTH_SHORT).show();	
                        } else if ("9999".equals(returnCode)) {
							if ((mDialog != null) && (mDialog.isShowing())) {
                        	    mDialog.dismiss();
                        	}
							
							Toast.makeText(getApplicationContext(), getString(R.string.odm_error_password_error), Toast.LENGTH_SHORT).show();
                        } else {
                        	if ((mDialog != null) && (mDialog.isShowing())) {
                        	    mDialog.dismiss();
                        	}
                        	
                        	Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                        }
                	}

                    break;

                case 52:
                	mTask = null;
                	// The dialog is dismissed only after the next screen has been started; when
                	// mStep is below 3 the init dialog is shown on top instead.
                	if (responseCode == 0) {
						mStep = getInitStep(responseBody);
						
						if (mStep < 3) {
							showInitDialog();
						} else {
							Intent intent = new Intent(LoginLocalActivity.this, MainActivity.class);
	        				intent.putExtra("first_login", mFirstLogin);
	        				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		    	startActivity(intent);
	        		    	finish(); 
						}
						
						if ((mDialog != null) && (mDialog.isShowing())) {
                    	    mDialog.dismiss();
                    	}
						
					} else {
						if ((mDialog != null) && (mDialog.isShowing())) {
                    	    mDialog.dismiss();
                    	}
                    	
                    	Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
					}
                	
					break;
					
				case 60:
					// HomeCloud uuid;
                    if (responseBody!=null && !responseBody.equals("9998") && !responseBody.equals("9999")) {
						HomeCloudData.setHccUuid(responseBody.replaceAll("\n", ""));
					} 
					
					JSONArray propertys = new JSONArray();
					propertys.put("webdav_port");
					propertys.put("webdav_ssl_port");
			        // Each task is stored under the api id its result returns with, so the result
			        // branches below can remove exactly their own entry.
			        mTaskMap.put(1,
			                HC_Action.getInstance().propertyGet(propertys.toString(), mAsyCallBackListener));
			        
					mTaskMap.put(74,HC_Action.getInstance().renderUdnGet(mAsyCallBackListener));
					
				    mTaskMap.put(9, 
				            HC_Action.getInstance().userPropertyGet(HomeCloudData.getUserName(), mAsyCallBackListener));
					break;
				case 1:
                    // The entry is removed before the size check even when the body is rejected,
                    // so a failed property request still lets the flow reach MainActivity.
                    mTaskMap.remove(1);
					if(responseBody!=null && !responseBody.equals("9998") && !responseBody.equals("9999")){
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							// Each port is copied only when present; a parse error is logged and
							// skipped without stopping the flow.
							if (jsonObject.has("webdav_port")) {
								((BeaconApplication)getApplication()).setWebdavport(jsonObject.getInt("webdav_port"));
							}
							if (jsonObject.has("webdav_ssl_port")) {
								((BeaconApplication)getApplication()).setWebdavsslport(jsonObject.getInt("webdav_ssl_port"));
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					} 

                    if(mTaskMap.size() == 0){
                        startMainActivity();
                    }

					break;
				case 74:
                    mTaskMap.remove(74);
					// On a missing or rejected body, render UDN and name are reset to empty
					// strings so values from an earlier session are not kept.
					if(responseBody!=null && !responseBody.equals("9998") && !responseBody.equals("9999")){
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							((BeaconApplication)getApplication()).setRenderUdn(jsonObject.getString("UDN").replaceAll("\n", ""));
							((BeaconApplication)getApplication()).setRenderName(jsonObject.getString("FriendlyName"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						((BeaconApplication)getApplication()).setRenderUdn("");
						((BeaconApplication)getApplication()).setRenderName("");
					}
                    if(mTaskMap.size() == 0){
                        startMainActivity();
                    }

					break;
				case 9:
                    // Whichever of api 1, 74 or 9 arrives last sees an empty map and opens
                    // MainActivity; for example, after case 60 adds three keys, the third result
                    // to arrive removes the last one.
                    mTaskMap.remove(9);
					if(responseBody!=null && !responseBody.equals("9998") && !responseBody.equals("9999")){
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							if(jsonObject.has("group")){
								HomeCloudData.setGroup(jsonObject.getString("group"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
                    if(mTaskMap.size() == 0){
                        startMainActivity();
                    }

					break;
				default:
					break;
            }
        }

        @Override
        public void onCancelled(int api) {}

    };
    
    /**
     * Loads the per-user, per-device settings into HomeCloudData, creating a row of defaults the
     * first time this user signs in on this device.
     */
    public void initSettingData() {
        ContentResolver cr = getContentResolver(); 
        // The cursor is read before any insert, so on a first login it stays empty and the
        // defaults come from the assignments below rather than from the table.
        Cursor c = cr.query(HomeCloud.SettingTableData.CONTENT_URI, null, "username=? and deviceUuid=?", new String[]{HomeCloudData.getUserName(), ((BeaconApplication)getApplication()).getDeviceId_2()}, null); 
        if (c.getCount()==0) {
        	ContentValues values = new ContentValues();
        	values.put("username", HomeCloudData.getUserName());
            values.put("deviceUuid", ((BeaconApplication)getApplication()).getDeviceId_2());
        	values.put("transmissionDataInWiFi", "0");
        	values.put("automaticBackupLocalAlbum", "1");
        	values.put("delLocalPicAfterUpload", "1");
        	values.put("BacktoPrivateFloder", "1");
        	values.put("backupFileType", "0");
         	values.put("syscTime", "0");
         	values.put("syscRule", "0");
         	// Each default position is stored with a leading "|" before the separator and the
         	// folder path.
         	values.put("picture_position", "|" + File.separator + Constant.getUploadP());
            values.put("music_position", "|" + File.separator + Constant.getUploadM());
            values.put("video_position", "|" + File.separator + Constant.getUploadV());
            values.put("file_position", "|" + File.separator + "Public/Document");
        	Log.i("dbg", "FindDeviceActivity --"+values);
        	cr.insert(HomeCloud.SettingTableData.CONTENT_URI, values);
        	HomeCloudData.wifiSetting="0";
        	HomeCloudData.autoBackAlblum="1";
        	HomeCloudData.delLocalPicAfterUpload="1";
        	HomeCloudData.BacktoPrivateFloder="1";
        	HomeCloudData.backupFileType="0";
        	HomeCloudData.syscTime="0";
        	HomeCloudData.syscRules="0";
        	mFirstLogin = true;
        }
        
        // If several rows match, each one overwrites the previous, so the last row returned
        // supplies the values.
        if (c != null && c.getCount() > 0)
        {
            while (c.moveToNext()) {
            	HomeCloudData.wifiSetting = c.getString(c.getColumnIndex("transmissionDataInWiFi"));
            	HomeCloudData.autoBackAlblum = c.getString(c.getColumnIndex("automaticBackupLocalAlbum"));
            	HomeCloudData.delLocalPicAfterUpload=c.getString(c.getColumnIndex("delLocalPicAfterUpload"));
            	HomeCloudData.BacktoPrivateFloder=c.getString(c.getColumnIndex("BacktoPrivateFloder"));
            	HomeCloudData.backupFileType=c.getString(c.getColumnIndex("backupFileType"));
            	HomeCloudData.syscTime=c.getString(c.getColumnIndex("syscTime"));
            	HomeCloudData.syscRules=c.getString(c.getColumnIndex("syscRule"));
            }
        }
        
        if (c != null) {
            c.close();
        } 
    }

	/**
	 * Save user login info to database
	 */
    private void saveUserInfo() {
        // Keeps a single auto-login row per device id: the existing row is updated with the latest
        // credentials, otherwise a new row is inserted.
        ContentValues values = new ContentValues();
        values.put("deviceUuid", ((BeaconApplication)getApplication()).getDeviceId_2());
        values.put("user", mAccountView.getText().toString());
        values.put("password", mPasswordView.getText().toString());
        
        ContentResolver cr = getContentResolver(); 
        Cursor c = cr.query(HomeCloud.AutoLoginTableData.CONTENT_URI, null, "deviceUuid=?", new String[]{((BeaconApplication)getApplication()).getDeviceId_2()}, null);  
        // The cursor is used only to test for an existing row, so it is closed before the write in
        // both branches.
        if (c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            cr.insert(HomeCloud.AutoLoginTableData.CONTENT_URI, values); 
        } else { 
            if (c != null) {
                c.close();
            } 
            cr.update(HomeCloud.AutoLoginTableData.CONTENT_URI, values, "deviceUuid=?", new String[]{((BeaconApplication)getApplication()).getDeviceId_2()});
        }
    }

    private void startMainActivity()
    {
		NLog.e("LoginLocalActivity", "++++++++++++++++end++++++++++++++++");
	    Intent intent = new Intent(LoginLocalActivity.this, MainActivity.class);
	    intent.putExtra("first_login", mFirstLogin);
	    // CLEAR_TOP removes activities above an existing MainActivity, and this screen finishes so
	    // back does not return to the login form.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
        if ((mDialog != null) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }
        
        // Called after the dialog is dismissed, with the application context because this activity
        // is already finishing.
        TimeoutBroadcastReceiver.getTimeoutTime(getApplicationContext());
    }

	// Maps the response code to an initialization step; -1 means language setup, 3 means none needed
	private int getInitStep(String responseBody) {
		// Any body not listed below keeps step 3, so the api 52 branch goes straight to
		// MainActivity; for example "9994" gives 1, which is below 3 and shows the init dialog.
		int Step = 3;
		if ("0".equals(responseBody) == true
				|| "9995".equals(responseBody) == true) {
			Step = -1;
		}else if("9996".equals(responseBody) == true){
			Step = 0;
		} else if("9997".equals(responseBody) == true){
			Step = 0;
		}else if("9994".equals(responseBody) == true){
			Step = 1;
		}else if("9998".equals(responseBody) == true){
			Step = 2;
		}else if("9999".equals(responseBody) == true){
			Step = 2;
		}
		return Step;
	}

	/**
	 * Asks whether to start setup; confirming routes by mStep, and cancelling only closes this
	 * screen.
	 */
	public void showInitDialog() {
		final ConfirmAlertDialog dialog = new ConfirmAlertDialog(
				LoginLocalActivity.this, R.string.init_alert,
				R.string.init_info);
		dialog.showDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Step -1 opens language selection; steps 0 to 3 open InitializeTabActivity with
				// mStep as "tabIndex", so "9998" (step 2) opens tab 2.
				switch (mStep) {
				case -1:
					intent.setClass(LoginLocalActivity.this,
							LanguageListAcitivity.class);
					LoginLocalActivity.this.startActivity(intent);
					dialog.dismiss();
					LoginLocalActivity.this.finish();
					break;
				case 0:
				case 1:
				case 2:
				case 3:
					intent.setClass(LoginLocalActivity.this,
							InitializeTabActivity.class);
					intent.putExtra("tabIndex", mStep);
					LoginLocalActivity.this.startActivity(intent);
					dialog.dismiss();
					LoginLocalActivity.this.finish();
					break;
				}

			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling finishes the login screen without opening another activity.
				dialog.dismiss();
				LoginLocalActivity.this.finish();
			}
		});

	}
}
