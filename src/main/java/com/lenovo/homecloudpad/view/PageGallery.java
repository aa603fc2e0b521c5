/*
 * Horizontal device gallery with a row of page-indicator dots below it. setGalleryData builds the
 * adapter over the device list and wires click and selection listeners. It then picks an initial
 * selection and draws one dot per page of mItemCntScreen items. Each selection change recomputes
 * the page and recolours the dots through pagecountChanged. refleshOrientationView repeats the
 * page count and dot layout after a configuration change and needs setGalleryData to have run
 * first.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.HCCDeviceData;

import java.util.ArrayList;

public class PageGallery extends LinearLayout {
    private CustomGallery mCustomGallery;
    private GalleryAdapter mAdapter;
    /**
     * Items shown per screen; it sets the page size for the dots and the selection thresholds.
     */
    private int mItemCntScreen;
    public static class GalleryItem{
        public int id;
        public String name;
        public Drawable drawable;
    }
    /**
     * Adapter to show the device list for the gallery view.
     */
    private final class GalleryAdapter extends BaseAdapter {

        protected LayoutInflater mInflater;
        protected ArrayList<HCCDeviceData> mItems;
        class ViewCache {
            public ImageView icon;
            public TextView name;
            public TextView netType;
        }
        /**
         * Holds the caller's list reference directly, so changes the caller makes show up after
         * notifyDataSetChanged.
         */
        public GalleryAdapter( ArrayList<HCCDeviceData> items) {
            mInflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
            mItems = items;
        }
        /**
         * Reuses convertView when given and inflates hcc_device_item otherwise; positions at or
         * beyond the item count throw.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount()) {
                throw new IllegalStateException("list do not have any element at position " +
                        position);
            }
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.hcc_device_item, parent, false);
            } else {
                view = convertView;
            }
            bindView(view, getItem(position), position);
            return view;
        }
        
        /**
         * Looks the child views up again on every bind, because the ViewCache is not stored in the
         * tag; the tag holds the device object instead.
         */
        private void bindView(final View convertView, final Object value, int position) {

            final ViewCache viewCache;
            viewCache = new ViewCache();
            viewCache.icon = (ImageView) convertView.findViewById(R.id.device_icon);
            viewCache.name = (TextView) convertView.findViewById(R.id.device_name);
            viewCache.netType = (TextView) convertView.findViewById(R.id.device_net_type);

            final HCCDeviceData device = (HCCDeviceData)value;
            
            viewCache.name.setText(device.getName());
            // The device's net type indexes the device_net_type string array, so it must lie
            // within that array's bounds.
            viewCache.netType.setText(getResources().getStringArray(R.array.device_net_type)[device.getNetType()]);
            convertView.setTag(value);
        }
        public int getCount() {
            return mItems.size();
        }
        /**
         * Wraps the position by the list size: for example, position 5 with 3 devices gives index
         * 2.
         */
        public Object getItem(int position) {

            int positionTemp = position%mItems.size();
            return mItems.get(positionTemp);
        }
        public long getItemId(int position) {
            return position;
        }
        
        public int getitemCount() {
            return mItems.size();
        }
    };
    
    public PageGallery(Context context) {
        super(context);
        init();
    }

    public PageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private LinearLayout mPageLayout;
    /**
     * Adds the gallery first and the dot row second, so the dots sit below it. The count per
     * screen is set last, before any data arrives.
     */
    private void init(){
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        mCustomGallery = new CustomGallery(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mCustomGallery.setLayoutParams(layoutParams);
        mCustomGallery.setGravity(Gravity.CENTER_HORIZONTAL);
        mCustomGallery.setSpacing(0);
        this.addView(mCustomGallery);
        // The inflated layout becomes the container for the dot ImageViews; setPagecount clears it
        // before adding dots.
        mPageLayout = (LinearLayout)inflate(getContext(), R.layout.custom_gallery_page,null);
        this.addView(mPageLayout);
        setItemCountScreen(getContext().getResources().getConfiguration().orientation);
    }
    /**
     * Sets 3 whatever configuration value is passed.
     */
    private void setItemCountScreen(int Configurationtype) {
        mItemCntScreen = 3;
    }
    /**
     * With 3 per screen the half threshold is 1. More than 3 items selects the requested index,
     * and 2 or 3 items select position 1, the middle of the screen.
     */
    private void setSelection(final int index){
        if (mAdapter.getCount() > mItemCntScreen/2)
        {
            if(mAdapter.getitemCount() > mItemCntScreen)
            {
                mCustomGallery.setSelection(index);
            }
            else
            {
                mCustomGallery.setSelection(mItemCntScreen/2);
            }
        }
        else if(mAdapter.getCount() == 2)
        {
            mCustomGallery.setSelection(1);
        }
        else if(mAdapter.getCount() < index )
        {
            mCustomGallery.setSelection(0);
        }
    }
    
    //创建分页View
    private void setPagecount(int TotalCount,int PageIndex){
    	// Rebuilds all dots from scratch: TotalCount 3 with PageIndex 0 gives one selected dot
    	// followed by two default ones, each padded on the right by the content margin.
    	mPageLayout.removeAllViews();
    	mPageLayout.setOrientation(LinearLayout.HORIZONTAL);
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	int pageRight = getContext().getResources().getDimensionPixelSize(R.dimen.common_content_margin);
    	for(int i=0;i<TotalCount; i++)
    	{
			ImageView mPoint = new ImageView(getContext());
			mPoint.setLayoutParams(layoutParams);
			mPoint.setPadding(0, 0, pageRight, 0);
			if( i == PageIndex){
				mPoint.setImageResource(R.drawable.page_point_selected);
			}else{
				mPoint.setImageResource(R.drawable.page_point_default);
			}
			mPageLayout.addView(mPoint, i);
		}
    }
    /**
     * Recolours the existing dots in place; it expects every child to be one of the ImageViews
     * added by setPagecount.
     */
    protected void pagecountChanged(int PageIndex){
    	LinearLayout mPageGroup = mPageLayout;
    	if (mPageGroup!=null && mPageGroup.getChildCount() != 0) {
			for (int i  = 0; i< mPageGroup.getChildCount(); i++) {
				if (i==PageIndex) {
					((ImageView)mPageLayout.getChildAt(i)).setImageResource(R.drawable.page_point_selected);
				}else {
					((ImageView)mPageLayout.getChildAt(i)).setImageResource(R.drawable.page_point_default);
				}
			}
		}
    }
    
    /**
     * Must follow setGalleryData, since it uses mAdapter. The highlighted dot comes from the
     * gallery's selected position divided by the count per screen.
     */
    public void refleshOrientationView(int Configurationtype) {
        setItemCountScreen(Configurationtype);
        mAdapter.notifyDataSetChanged();
        int pageNum;
        // Rounds the page count up: 7 items give 7/3 + 1 = 3 pages, and 6 items give 2. With 0
        // items the result is 0, so the row is shown with no dots.
        if (mAdapter.getitemCount()%mItemCntScreen > 0) {
            pageNum = mAdapter.getitemCount()/mItemCntScreen + 1;
        }
        else {
            pageNum = mAdapter.getitemCount()/mItemCntScreen;
        }
        if (pageNum == 1) {
        	mPageLayout.setVisibility(View.INVISIBLE);
		}else {
            mPageLayout.setVisibility(View.VISIBLE);
            setPagecount(pageNum, mCustomGallery.getSelectedItemPosition()/mItemCntScreen);
        }
    }
    /**
     * Replaces any previous adapter. The listeners are installed before setAdapter so that the
     * first selection event already updates the dots.
     */
    public void setGalleryData(ArrayList<HCCDeviceData> items,AdapterView.OnItemClickListener listener) {

        mAdapter = new GalleryAdapter(items);
        mCustomGallery.setOnItemClickListener(listener );
        mCustomGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Evaluated left to right as (position % count) / 3. For example, position 7 with
            	// 5 items gives 2 / 3 = page 0, and position 4 gives page 1.
            	int pageNum = position % mAdapter.getitemCount()/mItemCntScreen;
            	if(pageNum < 0){
            		pageNum = 0;
            	}
				pagecountChanged(pageNum);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        mCustomGallery.setAdapter(mAdapter);
        // Only sets a selection when there is at least one device.
        if(mAdapter.getitemCount()>0)
          {
          setSelection(1);
          }

        // Same rounding as refleshOrientationView. The dots start at page 0, and a single page
        // hides the row without removing its space.
        int pageNum;
        if (mAdapter.getitemCount()%mItemCntScreen > 0) {
            pageNum = mAdapter.getitemCount()/mItemCntScreen + 1;
        }
        else {
            pageNum = mAdapter.getitemCount()/mItemCntScreen;
        }
        if (pageNum == 1) {
        	mPageLayout.setVisibility(View.INVISIBLE);
		}else {
            mPageLayout.setVisibility(View.VISIBLE);
            setPagecount(pageNum, 0);
        }
    }
}
