/*
 * A popup menu panel. It inflates one of two layouts, chosen by isFileUpload, and fills the
 * menu_list ListView inside it from a list of MediaMenuData through MenuListAdapter. Item clicks
 * go straight to the caller's listener. Each row shows the item's icon left of its text. In
 * centered mode, row text is centered, and items with no text have their icon padded toward the
 * middle of the row.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.MediaMenuData;

import java.util.ArrayList;
import java.util.List;

public class MediaMenu extends LinearLayout {

    private FrameLayout.LayoutParams DEFAULT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);

    private Context mContext;

    private ListView mMenuListView;

    private AdapterView.OnItemClickListener mOnItemClickListener = null;

    private ArrayList<MediaMenuData> mMenuList = null;

    private boolean isTextCenter = false;

    /**
     * Gravity is applied only when a row view is first inflated, so rows created before this call
     * keep their old gravity. The icon-only padding is recomputed on every bind.
     */
    public void setTextCenter(boolean textCenter) {
        isTextCenter = textCenter;
    }

    /**
     * This constructor inflates nothing and leaves the list view unset.
     */
    public MediaMenu(Context context) {
        super(context);
    }

    public MediaMenu(Context context, ArrayList<MediaMenuData> menuList,
            AdapterView.OnItemClickListener listener) {
        this(context, null, menuList, listener, false);
    }

    public MediaMenu(Context context, ArrayList<MediaMenuData> menuList,
            AdapterView.OnItemClickListener listener, boolean isFileUpload) {
        this(context, null, menuList, listener, isFileUpload);
    }

    public MediaMenu(Context context, AttributeSet attrs, ArrayList<MediaMenuData> menuList,
            AdapterView.OnItemClickListener listener, boolean isFileUpload) {
        super(context, attrs);
        mContext = context;
        mOnItemClickListener = listener;
        mMenuList = menuList;

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isFileUpload) {
            li.inflate(R.layout.file_upload_menu_panel, this, true);
        } else {
            li.inflate(R.layout.media_menu_panel, this, true);
        }

        // The panel wraps its content and centers itself when its parent is a FrameLayout.
        this.setLayoutParams(DEFAULT_PARAMS);
        initViews();
    }

    private void initViews() {
        ArrayAdapter<MediaMenuData> mAdapter = new MenuListAdapter(mContext,
                R.layout.media_menu_list_item, mMenuList);
        mMenuListView = (ListView)findViewById(R.id.menu_list);
        mMenuListView.setAdapter(mAdapter);
        // The caller's listener receives clicks directly, with positions matching indexes in
        // mMenuList.
        mMenuListView.setOnItemClickListener(mOnItemClickListener);
    }

    public class MenuListAdapter extends ArrayAdapter<MediaMenuData> {

        private int resourceId;

        private LayoutInflater mLayoutInflater;

        public MenuListAdapter(Context context, int textViewResourceId, List<MediaMenuData> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            mLayoutInflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MediaMenuData menuData = getItem(position);
            View view;
            final ViewHolder currHolder;
            if (convertView == null) {
                view = mLayoutInflater.inflate(resourceId, parent, false);
                currHolder = new ViewHolder();
                currHolder.text = (TextView)view.findViewById(R.id.textView);
                // The original paddings are captured once per row so that each bind can restore
                // them. The icon-only case overwrites them, and a recycled row may next display a
                // text item.
                currHolder.padLeft = currHolder.text.getPaddingLeft();
                currHolder.padTop = currHolder.text.getPaddingTop();
                currHolder.padRight = currHolder.text.getPaddingRight();
                currHolder.padBottom = currHolder.text.getPaddingBottom();
                if (isTextCenter) {
                    currHolder.text.setGravity(Gravity.CENTER);
                }
                view.setTag(currHolder);
            } else {
                view = convertView;
                currHolder = (ViewHolder)view.getTag();
            }

            // An image id of 0 means no left drawable is set.
            currHolder.text.setCompoundDrawablesWithIntrinsicBounds(menuData.getImageID(), 0, 0, 0);
            currHolder.text.setPadding(currHolder.padLeft, currHolder.padTop,
                    currHolder.padRight, currHolder.padBottom);
            // A text id of 0 clears the text. In centered mode, the row then pads the icon toward
            // the middle.
            if (menuData.getTextID() != 0) {
                currHolder.text.setText(menuData.getTextID());
            } else {
                currHolder.text.setText("");
                if (isTextCenter && 0 != menuData.getImageID()) {
                    Drawable drawable = getContext().getResources().getDrawable(
                            menuData.getImageID());
                    int drawbleWidth = drawable.getIntrinsicWidth();
                    int parentWidth = parent.getWidth();
                    // For example, a 400 px wide parent and a 48 px icon give a left padding of
                    // 176, with the other three paddings set to 0.
                    int textLeft = (parentWidth - drawbleWidth) / 2;
                    currHolder.text.setPadding(textLeft, 0, 0, 0);
                }
            }

            return view;
        }

        /**
         * Cached per row view through setTag: the text view plus the paddings it had when
         * inflated.
         */
        private class ViewHolder {
            TextView text;

            int padLeft, padTop, padRight, padBottom;
        }
    }
}
