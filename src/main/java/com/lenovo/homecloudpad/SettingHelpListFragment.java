/*
 * Lists help topics from the help_list string array and opens a detail screen for the topic
 * tapped. HelpAdpter draws each title with a background that depends on its position.
 * onListItemClick passes three extras to SettingHelpItemDetailActivity: the tapped title, the
 * detail string at the same index of help_list_detail, and the position.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.util.Log;

public class SettingHelpListFragment extends ListFragment {

	private ListView mHelpListView;

	protected Context	context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_help_list, null);
		initView(mView);
		return mView;
	}
	
	private void initView(View view) {
		HelpAdpter helpAdpter = new HelpAdpter(getActivity(), getResources().getStringArray(R.array.help_list));
		setListAdapter(helpAdpter);
	}
	
	@Override
	 public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.i("setting", "position:  "+position);
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingHelpItemDetailActivity.class);
		// Both arrays are read at the same position, so help_list_detail must keep its details in
		// the same order as help_list and hold at least as many entries. Otherwise this throws
		// ArrayIndexOutOfBoundsException.
		intent.putExtra("title", getResources().getStringArray(R.array.help_list)[position]);
		intent.putExtra("detail", getResources().getStringArray(R.array.help_list_detail)[position]);
		intent.putExtra("position", String.valueOf(position));
		startActivity(intent);
	}

	private class HelpAdpter extends BaseAdapter {
		private String[] mHelpList;
		private Context context;
		public HelpAdpter(Context context, String[] mHelpList) {
			this.context = context;
			this.mHelpList = mHelpList;
		}
		@Override
		public int getCount() {
			return mHelpList.length;
		}
		
		@Override
		public Object getItem(int position) {
			return mHelpList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Rows are recycled: a new row is inflated only when no old view is offered, and the
			// Holder stored as its tag avoids repeated findViewById calls.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(context).inflate(R.layout.setting_hcc_help_list_item, parent, false);
				holder.mHelpName = (TextView) convertView.findViewById(R.id.help_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// The first row gets the top background and the last row the bottom one. With a single
			// item the first test wins, so that item gets the top background. For five items, row
			// 0 is top, row 4 is bottom and rows 1 to 3 are center.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.setting_line_bg_top);
			} else if (position == this.getCount() - 1) {
				convertView
						.setBackgroundResource(R.drawable.setting_line_bg_bottom);
			} else {
				convertView.setBackgroundResource(R.drawable.setting_line_bg_center);
			}
			
			holder.mHelpName.setText((String)getItem(position));
			return convertView;
		}

		class Holder {
			TextView mHelpName;
		}
		
	}

	

}
