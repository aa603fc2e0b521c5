/*
 * Binds a list of LanguageData entries to list rows and shows each language name in a recycled row
 * view. setData only swaps the list reference, so callers must call notifyDataSetChanged
 * afterward.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.LanguageData;

import java.util.ArrayList;

public class LanguageAdpter extends BaseAdapter {

	private ArrayList<LanguageData> mLanguageDataList;
	private Context context;

	public LanguageAdpter(Context context, ArrayList<LanguageData> languageDataList) {
		this.context = context;
		mLanguageDataList = languageDataList;
	}

	@Override
	public int getCount() {
		return mLanguageDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLanguageDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the backing list by reference. The rows are not redrawn until notifyDataSetChanged
	 * is called.
	 */
	public void setData(ArrayList<LanguageData> languageDataList) {
		mLanguageDataList = languageDataList;
	}
	
	public ArrayList<LanguageData> getData() {
		return mLanguageDataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled. A row is inflated and tagged with a new Holder only when convertView
		// is null; otherwise the stored Holder is reused.
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.language_item, parent, false);
			holder.languageName = (TextView) convertView.findViewById(R.id.language);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Position 0 is tested first, so a one-item list gets the top background. With three
		// items, positions 0, 1 and 2 get top, center and bottom.
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.language_top_selector);
		} else if (position == (getCount() - 1)) {
			convertView.setBackgroundResource(R.drawable.language_bottom_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.language_center_selector);
		}
		
		LanguageData lData = mLanguageDataList.get(position);
		holder.languageName.setText(lData.getLanguageName());

		return convertView;

	}

	class Holder {
		TextView languageName;
	}

}
