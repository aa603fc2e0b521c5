/*
 * Supplies grid cells for video albums, each showing a cover image, the album name, an item count
 * and a play button. A cell's height comes from the screen width, the column count and the
 * measured height of the count label. The play button carries its position as a tag, so the single
 * mPlayClickListener can tell which album was tapped. Items that are not MediaAlbumData are
 * returned without being bound, so a recycled cell keeps its old contents. setData only swaps the
 * list reference; it does not call notifyDataSetChanged.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;

import java.util.ArrayList;

public class VideoAlbumAdapter extends BaseAdapter {

    private ArrayList<? extends Object> mDataList;
    private LayoutInflater mInflater;
    private Context mContext;
    private ImageFetcher mImageLoad;
    private int mNumColumns;
    private View.OnClickListener mPlayClickListener;

    public VideoAlbumAdapter(Context context, ArrayList<? extends Object> list, ImageFetcher imageLoader,
            int numLoumns, View.OnClickListener playClickListener) {
        mContext = context;
        mImageLoad = imageLoader;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataList = list;
        mNumColumns = numLoumns;
        mPlayClickListener = playClickListener;

    }

    public void setData(ArrayList<? extends Object> list) {
        mDataList = list;
    }

    private class ViewHolder {
        ImageView thumbnail;
        TextView num;
        TextView name;
        ImageButton playTo;
    }

    @Override
    public int getCount() {

        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {

        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            BeaconApplication application = ((BeaconApplication) mContext.getApplicationContext());
            convertView = mInflater.inflate(R.layout.video_album_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.photo_thumbnail);
            viewHolder.num = (TextView) convertView.findViewById(R.id.photo_number);
            viewHolder.name = (TextView) convertView.findViewById(R.id.photo_album_name);
            viewHolder.playTo = (ImageButton) convertView.findViewById(R.id.play_to_button);
            // Splits the screen width, less the spacing on both sides, evenly across the columns.
            // For example, (1280 − 2·10) / 4 = 315 px wide gives a 3:4 thumbnail of 315·3/4 = 236
            // px; with a 30 px label the cell is 266 px tall.
            int width = (application.getScreenWidth() - mContext.getResources().getDimensionPixelSize(
                    R.dimen.common_media_horizontalSpacing) * 2)
                    / mNumColumns;
            int thumbnailHeight = width * 3 / 4;
            // getHeight() returns 0 until the view has been laid out, so the label is measured here.
            viewHolder.num.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = thumbnailHeight + viewHolder.num.getMeasuredHeight();
            // getLayoutParams is not null here because the row was inflated against parent, which
            // supplies its layout params. The height is set only when a view is first created, and
            // recycled cells keep it.
            convertView.getLayoutParams().height = height;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The position tag is reset on every bind, because a recycled button would otherwise
        // report its old position.
        viewHolder.playTo.setTag(Integer.valueOf(position));
        Object obj = getItem(position);
        if (obj instanceof MediaAlbumData) {
            MediaAlbumData data = (MediaAlbumData) obj;
            // A null cover URL shows the default artwork directly; otherwise the fetcher loads the
            // cover and shows the same artwork as a placeholder. The loading listener's callbacks
            // do nothing.
            if (data.getCoverUrl() == null) {
                viewHolder.thumbnail.setImageResource(R.drawable.video_ablum_default);
            } else {
                // The loading image is set on the shared fetcher, so it applies to every later
                // load through that fetcher.
                mImageLoad.setLoadingImage(R.drawable.video_ablum_default);

                mImageLoad.loadImage(data.getCoverUrl(), viewHolder.thumbnail, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled() {

                    }

                    @Override
                    public void onLoadingComplete(Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingFailed(FailDisplayReason failReason) {

                    }

                    @Override
                    public void onLoadingStart() {

                    }

                });

            }

            viewHolder.name.setText(data.getName());
            viewHolder.num.setText(String.valueOf(data.getNum()));

            // The play button is disabled only when the shown count is exactly "0".
            if (viewHolder.num.getText().equals("0")) {

                viewHolder.playTo.setEnabled(false);
            } else {
                viewHolder.playTo.setEnabled(true);
            }
            viewHolder.playTo.setOnClickListener(mPlayClickListener);

        }
        return convertView;
    }

}
