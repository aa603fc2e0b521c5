/*
 * Inflates the footer once at construction with its loading row visible. add attaches the footer
 * to a ListView and remembers that list. remove sends message 0 so that the handler detaches the
 * footer on its own thread. upStart and completion only toggle the loading row while the footer
 * stays attached.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lenovo.homecloudpad.MediaListFooterViewI;
import com.lenovo.homecloudpad.R;

/**
 * Loading footer for a ListView. add() records the list and attaches list_footer to it.
 * Removal goes through UIHandler.
 */
public class MediaListFooterView implements View.OnClickListener {

    private LinearLayout loading;

    private FrameLayout list_footer;

    private Context mContext;

    private ListView mListView;

    private MediaListFooterViewI mlistener = null;

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates this object;
     * message 0 removes the footer from the remembered list.
     */
    Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mListView.removeFooterView(list_footer);
                    break;
            }
        }
    };

    public MediaListFooterView(Context context) {
        mContext = context;
        initFootView();
    }

    public MediaListFooterView(Context context, MediaListFooterViewI listener) {
        mContext = context;
        mlistener = listener;
        initFootView();
    }

    private void initFootView() {
        list_footer = (FrameLayout)LayoutInflater.from(mContext).inflate(
                R.layout.media_list_foot_view, null);
        loading = (LinearLayout)list_footer.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

    }

    public void remove() {

        // remove does nothing if add was never called or if the remembered list has no footers.
        if (null == mListView || mListView.getFooterViewsCount() <= 0) {
            return;
        }
        UIHandler.sendEmptyMessage(0);

    }

    public void add(ListView listView) {
        // The footer is attached only when no list is remembered yet or the remembered list has no
        // footers. For example, add(A) followed by add(B) leaves the footer on A and ignores B.
        if (null == mListView || mListView.getFooterViewsCount() == 0) {
            mListView = listView;
            mListView.addFooterView(list_footer);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                return;
        }
    }

    public void upStart() {
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading row but keeps the footer in the list; use remove to detach it.
     */
    public void completion() {
        loading.setVisibility(View.GONE);
    }

}
