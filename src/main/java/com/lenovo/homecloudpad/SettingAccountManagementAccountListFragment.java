/*
 * Shows the accounts fetched from the server and lets the user open one or add a new one. Creating
 * the view starts the list request through HC_Action.userListGet. The request reports back through
 * onPreExecute, which shows a progress dialog, and onComplete, which parses the JSON array into
 * AccountData items and binds them to the list. Tapping a row swaps in the account-info fragment.
 * The add button opens the add-account screen, and an OK result for request code 13 loads the list
 * again.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.content.AccountData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingAccountManagementAccountListFragment extends ListFragment implements HC_Action.AsyCallBackListener, View.OnClickListener {
    private boolean addAccountFlag = true;
    /**
     * Built fresh on each successful load; onListItemClick indexes it by row position, so it must
     * hold the same items as the adapter.
     */
    public List<AccountData> list;
    /**
     * Latest list request; it is cancelled from onDestroy or when the user cancels the progress
     * dialog.
     */
    private HttpAsyncTask mTask;
    private ListView accountListView;
    
    protected Context context;
    protected SettingAcountAdapter mSettingAcountAdapter;
    private TextView mAddAccount;
    
    private CircleProgressDialog mDialog;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.setting_account_management_other_account, null);
		
		initView(mView);
		
		return mView;
	}
	
	@Override
	public void onResume() {
		
		if (addAccountFlag) {
			addAccountFlag = false;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		// Stops a request still in flight so it does not run past the fragment's destruction.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	private void initView(View view) {

		mAddAccount = (TextView)view.findViewById(R.id.setting_add_account);
		
		mAddAccount.setOnClickListener(this);
		
		mDialog = CircleProgressDialog.getInstance(getActivity(), true);
        mDialog.setMessage(getString(R.string.loading_data));
        // Cancelling the loading dialog also cancels the running request rather than only hiding
        // the spinner.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
        });
        
        // load the account list from the server
        mTask = HC_Action.getInstance().userListGet(this);
        
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		SettingAcountOtherAcountInfoFragment settingAcountOtherAcountInfoFragment = new SettingAcountOtherAcountInfoFragment();
		
		Bundle bu = new Bundle();
		// The tapped account goes to the info fragment as a Parcelable under the key "account".
		bu.putParcelable("account", list.get(position));
		
		settingAcountOtherAcountInfoFragment.setArguments(bu);
		
		ft.replace(R.id.fragment, settingAcountOtherAcountInfoFragment);
		// Putting the transaction on the back stack makes Back return to this list instead of
		// leaving the activity.
		ft.addToBackStack(null);
		ft.commit();
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.setting_add_account:
            	intent.setClass(getActivity(), SettingAccountAddAccountActivity.class);
				// Request code 13 is matched in onActivityResult to reload the list after an
				// account is added.
				startActivityForResult(intent, 13);
                break;
            default:
                break;
        }
		
	}

	@Override
	public void onPreExecute(int api) {
		// The dialog may already be up when a reload starts, so it is only shown when hidden.
		if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		// A response code of -1 is treated as a network failure; only a toast is shown and the
		// list is left unchanged.
		if (responseCode == -1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else {
            	switch (api) {
    			case 11:
    				// A body of "9999" means access was denied; any other body is parsed as a JSON
    				// array of account objects.
    				if (responseBody.equalsIgnoreCase("9999")) {
    					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.odm_error_access_deny),
    							Toast.LENGTH_SHORT).show();
    				} else {
    					try {
    						JSONArray jsonArray = new JSONArray(responseBody);
    						// A new list replaces the old one, so a reload shows the current
    						// server state instead of appending duplicates.
    						list = new ArrayList<AccountData>();
    						for (int i=0; i< jsonArray.length(); i++)
    						{
    							JSONObject jsonobject = jsonArray.getJSONObject(i);
    							AccountData accountData = new AccountData();
    							
    							// Keys missing from an entry leave that AccountData field unset
    							// rather than failing the parse.
    							if (jsonobject.has("username")) {
    								accountData.setUsername(jsonobject.getString("username"));
    							}
    							if (jsonobject.has("active")) {
    								accountData.setActive(jsonobject.getString("active"));
    							}
    							if (jsonobject.has("group")) {
    								accountData.setGroup(jsonobject.getString("group"));
    							}
    							if (jsonobject.has("email")) {
    								accountData.setEmail(jsonobject.getString("email"));
    							}
    							
    							list.add(accountData);
    						}
    						mSettingAcountAdapter = new SettingAcountAdapter(getActivity(), list);
    						setListAdapter(mSettingAcountAdapter);
    						mSettingAcountAdapter.notifyDataSetChanged();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				break;
    			default:
    				break;
    		}
        }
        
        // Runs on every path, including errors, so the spinner never stays up after a response.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
	}

	@Override
	public void onCancelled(int api) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled: code 13 reloads the list, while code 14 only sets the flag.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 13:
				addAccountFlag = true;
				mTask = HC_Action.getInstance().userListGet(this);
				break;
			case 14:
				addAccountFlag = true;
				break;
			default:
				break;
			}
		}
	}

}
