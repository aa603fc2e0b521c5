/*
 * Shows the settings menu for the left pane and opens the matching detail page in the
 * R.id.fragment pane. As soon as the fragment is created it starts a user-property request through
 * HC_Action. When onComplete gets an api 9 reply carrying a JSON "group", the group is stored and
 * an adapter is built from the admin or the user string array. At the same time showData fills
 * tagList, so a row position maps to a view-id tag. A click records mCurrentPositon, swaps the
 * detail fragment chosen by that tag, and redraws the list so SettingAdapter moves the highlight.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingFragment extends ListFragment implements HC_Action.AsyCallBackListener{
    /**
     * Index of the highlighted row, read by SettingAdapter.getView; starting at 0 highlights the
     * first row before any click.
     */
    private int mCurrentPositon = 0;
    /**
     * Parallel to the adapter rows: entry i is the view-id tag for row i. It stays null until
     * showData runs, and showDetails indexes it, so a reply must have been handled before a click.
     */
    private ArrayList<Integer> tagList;
	/**
	 * Kept so the request can be cancelled from the dialog's cancel listener or from onDestroy.
	 */
	private HttpAsyncTask mTask;
	private CircleProgressDialog mDialog;
	/**
	 * Set through setHandler by the host activity; when mShowFlag is true, a handled reply sends
	 * message 0 to it.
	 */
	private Handler mHandler;
    private boolean mShowFlag = false;

    /**
     * Must be called before the reply arrives; the host activity calls it before committing the
     * transaction that adds this fragment.
     */
    public void setHandler(Handler handler, boolean flag) {
        mHandler = handler;
        mShowFlag = flag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_fragment, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs here, before any view exists, so the network request starts as soon as the
        // fragment is created.
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView() {
    	
        // Cancelling the dialog stops the task only while it is RUNNING; a finished or pending
        // task is left alone.
        mDialog = CircleProgressDialog.getInstance(getActivity(), true);
        mDialog.setMessage(getString(R.string.loading_data));
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
            
        });
        // This fragment is passed as the listener, so the reply comes back through onComplete.
        mTask = HC_Action.getInstance().userPropertyGet(HomeCloudData.getUserName(), this);

    }

    @Override
    public void onStart() {
        // Set the listview to highlight the selected list item
        // (We do this during onStart because at that point the listview is
        // available.)
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // A reply after the screen is gone would find no activity.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPreExecute(int api) {

    }

    SettingAdapter settingAdapter;
    
    /**
     * For "admin", tag_beacon_setting goes in at index 1, giving 8 tags; any other group gives 7.
     * For example, position 1 opens beacon settings for an admin but the default play device page
     * for a user. The order has to match the string array the adapter shows, because one position
     * indexes both.
     */
    private void showData(String group){
    	
    	tagList = new ArrayList<Integer>();
    	tagList.add(R.id.tag_account_manager);
    	if(group.equals("admin")){
    		tagList.add(R.id.tag_beacon_setting);
    	}
    	
    	tagList.add(R.id.tag_default_play_device);
    	tagList.add(R.id.tag_photo_backup);
    	tagList.add(R.id.tag_auto_sync);
    	tagList.add(R.id.tag_wifi_setting);
    	tagList.add(R.id.tag_upgrade);
    	tagList.add(R.id.tag_about);
    	
    	// Prints the first four tag ids to standard output; the list always holds at least 7
    	// entries, so these indexes exist.
    	System.out.println(tagList.get(0));
    	System.out.println(tagList.get(1));
    	System.out.println(tagList.get(2));
    	System.out.println(tagList.get(3));
    }

    @Override
    public void onComplete(int api, int responseCode, String responseBody) {
        // A code of -1 only shows a network-error toast; any other code goes on to per-api
        // handling.
        if (responseCode == -1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else {
            switch (api) {
            case 9:
                // The body is compared case-insensitively with three code strings. Each one shows
                // its own error toast and leaves the list without an adapter.
                if (responseBody.equalsIgnoreCase("9997")) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            this.getString(R.string.odm_error_property_format_not_correct),
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (responseBody.equalsIgnoreCase("9998")) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            this.getString(R.string.odm_error_user_not_exist), Toast.LENGTH_SHORT)
                            .show();
                } else if (responseBody.equalsIgnoreCase("9999")) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            this.getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT)
                            .show();
                } else {
                	 try {

                		 // Any other body is parsed as JSON. If there is no "group" key, no list
                		 // is built, and any parse exception is printed and swallowed.
                		 JSONObject jsonobject = new JSONObject(responseBody);
                		 if(jsonobject.has("group")){
                			 HomeCloudData.setGroup(jsonobject.getString("group"));
                			 // Only an exact "admin" gets the admin list; every other group value,
                			 // including an empty one, gets the user list.
                			 if(HomeCloudData.getGroup().equals("admin")){
         				    	settingAdapter = new SettingAdapter(getActivity(),
         				                getActivity().getResources().getStringArray(R.array.setting_list));
         				        setListAdapter(settingAdapter);
         				    	showData("admin");
                			 }else{
        				    	settingAdapter = new SettingAdapter(getActivity(),
        				                getActivity().getResources().getStringArray(R.array.setting_list_user));
        				        setListAdapter(settingAdapter);
        				    	showData("user");
                			 }
                		 }

                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                    // Sent even if parsing failed, as long as the body was not one of the three
                    // code strings.
                    if (mShowFlag) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
                break;
            default:
                break;
            }
        }
        // Runs after every reply, including network errors and api values other than 9.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onCancelled(int api) {

    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);
        // showDetails updates mCurrentPositon first, so the refresh that follows redraws the
        // highlight on the clicked row.
        showDetails(position);

        ((SettingAdapter) parent.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Looks up the tag at the index and replaces the R.id.fragment pane with a new detail
     * fragment. No back-stack entry is added, so Back in the host activity finishes it instead of
     * returning to the previous page. A tag that matches no case changes nothing.
     */
    void showDetails(int index) {
    	
    	System.out.println(tagList.get(0));
    	System.out.println(tagList.get(1));
    	System.out.println(tagList.get(2));
    	System.out.println(tagList.get(3));
        // Stored before the switch so the adapter's highlight follows the opened page.
        mCurrentPositon = index;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
		switch (tagList.get(mCurrentPositon)) {
		case R.id.tag_account_manager:
		    SettingAccountFragment accountFragment = new SettingAccountFragment();
		    ft.replace(R.id.fragment, accountFragment);
		    ft.commit();
		    break;
		case R.id.tag_beacon_setting:
		    SettingHCCSettingFragment settingHCCSettingFragment = new SettingHCCSettingFragment();
		    ft.replace(R.id.fragment, settingHCCSettingFragment);
		    ft.commit();
		    break;
		case R.id.tag_default_play_device:
			SettingHCCDefaultBroadcastFragment settingHCCDefaultBroadcastFragment = new SettingHCCDefaultBroadcastFragment();
		    ft.replace(R.id.fragment, settingHCCDefaultBroadcastFragment);
		    ft.commit();
		    break;
		case R.id.tag_photo_backup:
			SettingHCCAlbumBackupFragment settingHCCAlbumBackupFragment = new SettingHCCAlbumBackupFragment();
		    ft.replace(R.id.fragment, settingHCCAlbumBackupFragment);
		    ft.commit();
		    break;
		case R.id.tag_auto_sync:
			SettingHCCSyscFolderFragment settingHCCSyscFolderFragment = new SettingHCCSyscFolderFragment();
		    ft.replace(R.id.fragment, settingHCCSyscFolderFragment);
		    ft.commit();
		    break;
		case R.id.tag_wifi_setting:
			SettingHCCTransmissionFragment settingHCCTransmissionFragment = new SettingHCCTransmissionFragment();
		    ft.replace(R.id.fragment, settingHCCTransmissionFragment);
		    ft.commit();
		    break;
		case R.id.tag_upgrade:
			SettingHCCCheckForUpdateFragment settingHCCCheckForUpdateFragment = new SettingHCCCheckForUpdateFragment();
		    ft.replace(R.id.fragment, settingHCCCheckForUpdateFragment);
		    ft.commit();
		    break;
		case R.id.tag_about:
			SettingHCCAboutFragment settingHCCAboutFragment = new SettingHCCAboutFragment();
		    ft.replace(R.id.fragment, settingHCCAboutFragment);
		    ft.commit();
		    break;
		default:
			break;
		}
    }

    /**
     * Shows one string per row; its highlight depends on the outer fragment's mCurrentPositon
     * rather than on ListView selection.
     */
    private class SettingAdapter extends BaseAdapter {
        private String[] mSettingList;
        private Context context;

        public SettingAdapter(Context context, String[] settingList) {
            this.context = context;
            mSettingList = settingList;
        }

        @Override
        public int getCount() {
            return mSettingList.length;
        }

        @Override
        public Object getItem(int position) {
            return mSettingList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycles convertView: the TextView is looked up once and cached in the view's tag
            // through Holder.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_item,
                        parent, false);
                holder.settingItem = (TextView) convertView.findViewById(R.id.setting_item);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Both branches set the background and text colour on every bind, because a recycled
            // view may still carry the old row's highlight.
            if (mCurrentPositon == position) {
                convertView.setBackgroundResource(R.drawable.set_up_left_item_bg_center_pressed);
                holder.settingItem.setTextColor(Color.WHITE);
            } else {
                convertView.setBackgroundResource(R.drawable.set_up_left_item_bg_center_selector);
                holder.settingItem.setTextColor(getActivity().getResources().getColorStateList(R.color.left_list_item_text_color));
            }
            holder.settingItem.setText((String) getItem(position));
            return convertView;
        }

        class Holder {
            TextView settingItem;
        }
    }

}
