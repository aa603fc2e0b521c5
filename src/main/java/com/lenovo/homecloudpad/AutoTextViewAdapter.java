package com.lenovo.homecloudpad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-mail suggestions of an EmailView. The view builds the list itself on every edit and hands
 * it over with setData, so the filter passes that list through unchanged. Each row is indented by
 * the given padding, so the suggestions line up with the input after its label.
 */
public class AutoTextViewAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	private int mPadding;
	private List<String> mList = new ArrayList<String>();

	private Filter mFilter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<String> list = mList;
			results.values = list;
			results.count = list.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	};

	public AutoTextViewAdapter(Context context, int padding) {
		mInflater = LayoutInflater.from(context);
		mPadding = padding;
	}

	/**
	 * Replaces the suggestions; the caller refreshes the drop-down.
	 */
	public void setData(List<String> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.auto_text_view_item, parent, false);
		}
		TextView text = (TextView) convertView;
		text.setPadding(mPadding, 0, 0, 0);
		text.setText(mList.get(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
}
