/*
 * Binds a list of renderer device maps to the rows of a device picker. Each row shows the device's
 * name, plus a mark when its bookmark matches the current selection. Callers replace the data list
 * through setData and the selected bookmark through setCheckBox, then call notifyDataSetChanged so
 * that getView reads both again.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.twonky.ListUI;

import java.util.List;
import java.util.Map;

public class SettingHCCBroadcastDeviceAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String, Object>> mDataList = null;
    private String mCurBookmark;
    private int mBgColorFlag;
    private LayoutInflater mInflater;

    public SettingHCCBroadcastDeviceAdapter(Context context,
            List<Map<String, Object>> mListData, int bgColorFlag, String bookmark) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurBookmark = bookmark;
        mDataList = mListData;
        mBgColorFlag = bgColorFlag;
    }

    public void setData(List<Map<String, Object>> mListData) {
        mDataList = mListData;
    }

    public void setCheckBox(String bookmark) {
        mCurBookmark = bookmark;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any device data
        // arrives.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so a row can be identified only by its position or by its map's
        // Bookmark entry.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        ViewHolder viewHolder;
        // Each row is inflated once and its child views are cached in a ViewHolder set as the tag,
        // so a recycled row reuses that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.setting_default_broadcast_device_item, viewgroup, false);
            viewHolder = new ViewHolder();
            viewHolder.device_name = (TextView) convertView.findViewById(R.id.broadcast_device_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.broadcast_device_image);
            viewHolder.label =  (ImageView) convertView.findViewById(R.id.broadcast_device_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> data = getItem(position);
        String deviceName = (String) data.get("Name");
        // Bookmark is read through toString, so each map needs a non-null Bookmark entry or this
        // line throws.
        String deviceBookmark = data.get("Bookmark").toString();
        ListUI.StockIcon stockIcon = (ListUI.StockIcon) data.get("Icon0");

        viewHolder.device_name.setText(deviceName);

        // Mark the currently selected device
        if (null != mCurBookmark
                && mCurBookmark.equalsIgnoreCase(deviceBookmark)) {
            // Reached when a selection exists and equals this row's bookmark ignoring case, so a
            // row bookmark "ABC" matches a selected "abc".
            viewHolder.label.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows may still show an old mark, so the mark is reset on every bind.
            // INVISIBLE rather than GONE keeps its space, so the names stay aligned.
            viewHolder.label.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView device_name;
        ImageView image;
        ImageView label;
    }

}
