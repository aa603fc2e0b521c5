package com.lenovo.homecloudpad.utils;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtility {

	/**
	 * Makes the list as tall as all its rows (rowHeight each) and the dividers between them, so it
	 * shows whole inside a ScrollView.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, float rowHeight) {
		ListAdapter adapter = listView.getAdapter();
		int count = adapter.getCount();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = (int) (rowHeight * count) + listView.getDividerHeight() * Math.max(count - 1, 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}
}
