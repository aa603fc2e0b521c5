/*
 * Supplies a grid of fixed-height picture thumbnails, reusing each cell through a ViewHolder. Only
 * MediaDataM items with a thumbnail URL get an image, loaded through the shared ImageFetcher with
 * the picture_default placeholder. A map from thumbnail URL to Bitmap sits next to the data list,
 * and recycleBitmapCaches releases the map's bitmaps for the items currently in the list.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PictureGridAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ImageFetcher mImageLoad;
	private int mHeight;
	private ArrayList<? extends Object> mDataList;
	private Context mContext;
	/**
	 * Keyed by each item's thumbnail URL; recycleBitmapCaches removes the entries it recycles.
	 */
	private Map<String, Bitmap> mImageCache;

	public PictureGridAdapter(Context context, ArrayList<? extends Object> data, ImageFetcher imageLoad, int height)
	{
		this.mContext = context;
		this.mImageLoad = imageLoad;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mDataList = data;
		mImageCache = new HashMap<String, Bitmap>();
		this.mHeight = height;
	}

	/** Recycles the cached thumbnails of all items and drops them from the cache. */
	public void recycleBitmapCaches()
	{
		// Walks the current data list, not the map, so bitmaps stored under URLs of items no
		// longer in the list stay in the map.
		for (int i = 0; i < getCount(); i++){
			Object obj = getItem(i);
			// Items that are not MediaDataM have no cached thumbnail and are skipped.
			if (!(obj instanceof MediaDataM))
				continue;
			MediaDataM mediaData = (MediaDataM) obj;
			if (mImageCache.containsKey(mediaData.getThumbnail())){
				Bitmap bitmap = mImageCache.get(mediaData.getThumbnail());
				// A key mapped to null stays in the map; only real bitmaps are removed and then
				// recycled.
				if (bitmap != null){
					mImageCache.remove(mediaData.getThumbnail());
					bitmap.recycle();
				}
			}
		}
	}

	public ArrayList<? extends Object> getData()
	{
		return mDataList;
	}

	public void setData(ArrayList<? extends Object> data)
	{
		this.mDataList = data;
	}

	@Override
	public int getCount()
	{
		return mDataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.picture_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.picture_thumbnail);
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The cell height is set once, when the cell is inflated.
			convertView.getLayoutParams().height = mHeight;
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Object obj = getItem(position);
		if (obj instanceof MediaDataM)
		{
			MediaDataM mediaData = (MediaDataM) obj;
			mImageLoad.setLoadingImage(R.drawable.picture_default);
			// Items whose thumbnail URL is null skip the load.
			if (mediaData.getThumbnail() != null)
				mImageLoad.loadImage(mediaData.getThumbnail(), holder.thumbnail, new ImageLoadingListener()
				{
					@Override
					public void onLoadingStart()
					{
					}
					@Override
					public void onLoadingFailed(FailDisplayReason failReason)
					{
					}
					@Override
					public void onLoadingComplete(Bitmap bitmap)
					{
					}
					@Override
					public void onLoadingCancelled()
					{
					}
				});
		}
		return convertView;
	}

	private class ViewHolder
	{
		ImageView thumbnail;
	}

}
