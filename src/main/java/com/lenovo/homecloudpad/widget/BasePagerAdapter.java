package com.lenovo.homecloudpad.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.lenovo.homecloudpad.content.MediaDataM;

import java.util.List;

/**
 * Pager adapter over a list of media items, one page each; subclasses make the pages.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    protected final Context mContext;
    protected final List<MediaDataM> mResources;

    public BasePagerAdapter(Context context, List<MediaDataM> resources) {
        mContext = context;
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
