/*
 * Builds one year's row for the time-album page: a year title, a vertical line image and a
 * four-column grid of albums sized so every album row is shown without scrolling. The constructor
 * works out the item height from the screen width and several dimensions, creates the adapter with
 * the play listener and row index, then initView inflates the layout and sets the line and grid
 * heights from the album count. The owner adds getLayout() to its container, attaches the item
 * click listener, and calls destroy when the row is discarded.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.PictureAlbumAdapter;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.PictureTimeLine;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;

public class PictureTimeLineView {
    private Context mContext;
    private RelativeLayout mLayout;
    private ImageView mLine;
    private TextView mTitleTextView;
    private GridView mGridView;
    private PictureAlbumAdapter mAdapter;

    private static final int NUM_COLUMNS = 4;

    private int mItemHeight;

    private int mMargin;
    private PictureTimeLine mData;

    public PictureTimeLineView(Context context, PictureTimeLine data,
            ImageFetcher imageFetcher,
            View.OnClickListener playClickListener, int requestCode) {

        mContext = context;
        mData = data;
        Resources res = mContext.getResources();
        int width = ((BeaconApplication) mContext.getApplicationContext())
                .getScreenWidth();
        int margin = res
                .getDimensionPixelSize(R.dimen.common_media_horizontalSpacing);
        int lineWidth = res
                .getDimensionPixelSize(R.dimen.media_time_line_line_width);
        int dotMargin = res
                .getDimensionPixelSize(R.dimen.media_time_line_dot_margin);
        int lineMargin = res
                .getDimensionPixelSize(R.dimen.media_time_line_grid_marginL);
        mItemHeight = (width - margin * (NUM_COLUMNS + 1) - lineWidth
                - dotMargin * 2 - lineMargin * 2)
                / NUM_COLUMNS
                + res.getDimensionPixelSize(R.dimen.media_time_line_bg_shadow);
        mAdapter = new PictureAlbumAdapter(context, mData.getmAlbumList(),
                imageFetcher, mItemHeight, playClickListener, requestCode);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (RelativeLayout) inflater.inflate(
                R.layout.picture_time_line_layout, null);
        mLine = (ImageView) mLayout.findViewById(R.id.time_line_line);
        mTitleTextView = (TextView) mLayout.findViewById(R.id.time_line_title);
        mTitleTextView.setText(mData.getYear());
        mGridView = (GridView) mLayout.findViewById(R.id.time_line_grid);
        mGridView.setAdapter(mAdapter);
        mGridView.setNumColumns(NUM_COLUMNS);

        // getLineHeight also sets mMargin, so it must run before the next line reads it.
        int lineHeight = getLineHeight();
        // The line is one top margin taller than the grid.
        mLine.getLayoutParams().height = mMargin + lineHeight;
        mGridView.getLayoutParams().height = lineHeight;
    }

    public RelativeLayout getLayout() {
        return mLayout;
    }

    private int getLineHeight() {
        int count = mData.getmAlbumList().size();
        mMargin = mContext.getResources().getDimensionPixelSize(
                R.dimen.media_time_line_grid_marginT);
        // The row count is the album count divided by four, rounded up, and each row takes one
        // item height plus one top margin. Example: 6 albums gives 6 / 4 + 1 = 2 rows, 8 albums
        // gives 8 / 4 = 2 rows, and 0 albums gives height 0.
        return count % NUM_COLUMNS == 0 ? (mItemHeight + mMargin) * count
                / NUM_COLUMNS : (mItemHeight + mMargin)
                * (count / NUM_COLUMNS + 1);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    /**
     * Drops every reference, so the object must not be used afterwards; getLayout would return
     * null and setOnItemClickListener would throw.
     */
    public void destroy() {
        mContext = null;
        mLayout = null;
        mLine = null;
        mTitleTextView = null ;
        mGridView = null;
        mAdapter = null;
        mData = null;
    }
}
