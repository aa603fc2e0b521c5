/*
 * Backs a list view with the given account list, inflating a row only when none can be recycled
 * and filling in its name and role. The list is held by reference, so changes to it show once the
 * adapter is notified.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.AccountData;

import java.util.List;

/**
 * Rows of the account management list: each account's name and role. As on the account's own page,
 * only the group "admin" shows as administrator.
 */
public class SettingAcountAdapter extends BaseAdapter {

	private Context mContext;
	private List<AccountData> mList;

	/**
	 * The list must not be null: getCount calls size on it.
	 */
	public SettingAcountAdapter(Context context, List<AccountData> list) {
		mContext = context;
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
		// Ids are positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has both its texts overwritten below, so nothing of its old account
		// remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.setting_account_list_item, parent, false);
		}
		// Any group other than exactly "admin", null included, shows as user.
		AccountData account = mList.get(position);
		((TextView) convertView.findViewById(R.id.account_list_name)).setText(account.getUsername());
		((TextView) convertView.findViewById(R.id.account_list_group)).setText(
				"admin".equals(account.getGroup()) ? R.string.administrator : R.string.user);
		return convertView;
	}
}
