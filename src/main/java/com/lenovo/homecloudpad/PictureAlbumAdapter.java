/*
 * Supplies album tiles to a list or grid, each showing a cover image, a name and an item count.
 * Items are either MediaAlbumData, named by album and using a cover URL, or PictureTimeAlbumData,
 * named by time and using its URL. Rows are recycled through ViewHolder, and images are loaded
 * through the shared ImageFetcher with a placeholder. Every play button shares one click listener.
 * The button's tag carries the row index, or a TimeLinePosition when the adapter sits inside an
 * outer row, so the listener can tell which tile was pressed.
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
import com.lenovo.homecloudpad.content.PictureTimeAlbumData;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;
import com.lenovo.homecloudpad.pictures.uitls.ImageFetcher;

import java.util.ArrayList;
import java.util.Locale;

public class PictureAlbumAdapter extends BaseAdapter
{
	private static final String TAG = "PictureTimeAlbumPage";
	private LayoutInflater mInflater;
	private ImageFetcher mImageFetcher;
	private int mHeight;
	private ArrayList<? extends Object> mDataList;
	private Context mContext;
	private View.OnClickListener mPlayClickListener;
	/**
	 * Index of the outer row this adapter belongs to; -1 comes from the shorter constructor and
	 * means there is no outer row.
	 */
	private int mPosition;

	public PictureAlbumAdapter(Context context, ArrayList<? extends Object> data, ImageFetcher imageLoad, int height, View.OnClickListener playListener, int position)
	{
		this.mContext = context;
		this.mImageFetcher = imageLoad;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mDataList = data;
		this.mHeight = height;
		this.mPlayClickListener = playListener;
		this.mPosition = position;
	}

	public PictureAlbumAdapter(Context context, ArrayList<? extends Object> data, ImageFetcher imageLoad, int height, View.OnClickListener playListener)
	{
		this.mContext = context;
		this.mImageFetcher = imageLoad;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mDataList = data;
		this.mHeight = height;
		this.mPlayClickListener = playListener;
		this.mPosition = -1;
	}

	public void setData(ArrayList<? extends Object> data)
	{
		this.mDataList = data;
	}

	public int getCount()
	{
		return mDataList.size();
	}

	public Object getItem(int position)
	{
		return mDataList.get(position);
	}

	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Object data = getItem(position);
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.photo_album_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.photo_thumbnail);
			holder.num = (TextView) convertView.findViewById(R.id.photo_number);
			holder.name = (TextView) convertView.findViewById(R.id.photo_album_name);
			holder.playTo = (ImageButton) convertView.findViewById(R.id.play_to_button);
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The fixed tile height is applied only when a row view is first inflated; recycled
			// views keep the height they already have.
			convertView.getLayoutParams().height = mHeight;
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// With no outer row the tag is a plain Integer. Otherwise the tag pairs the outer row with
		// this index, for example outer row 2 and tile 5 give TimeLinePosition(2, 5).
		if (mPosition == -1)
		{
			holder.playTo.setTag(Integer.valueOf(position));
		} else
		{
			holder.playTo.setTag(new TimeLinePosition(mPosition, position));
		}
		// The placeholder is set on the shared fetcher before each load, because other adapters
		// using the same fetcher may have set a different one.
		mImageFetcher.setLoadingImage(R.drawable.picture_album_default);
		if (data instanceof MediaAlbumData)
		{
			MediaAlbumData albumData = (MediaAlbumData) data;
			holder.name.setText(albumData.getName());
			// Counts of 10000 or more show the file_list_upload_more string instead of the number.
			if (albumData.getNum() < 10000){
				holder.num.setText(String.valueOf(albumData.getNum()));
			}else{
				holder.num.setText(R.string.file_list_upload_more);
			}
			mImageFetcher.loadImage(albumData.getCoverUrl(), holder.thumbnail, new ImageLoadingListener()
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

		} else if (data instanceof PictureTimeAlbumData)
		{

			PictureTimeAlbumData timeAlbumData = (PictureTimeAlbumData) data;
			holder.name.setText(timeAlbumData.getTime());
			if (timeAlbumData.getNum() < 10000){
				holder.num.setText(String.valueOf(timeAlbumData.getNum()));
			}else{
				holder.num.setText(R.string.file_list_upload_more);
			}
			mImageFetcher.loadImage(timeAlbumData.getUrl(), holder.thumbnail, new ImageLoadingListener()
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
		// The play button is disabled when the count text shown is "0" and enabled otherwise, so a
		// recycled row never keeps a stale state.
		if (holder.num.getText().equals("0")){
			holder.playTo.setEnabled(false);
		}else{
			holder.playTo.setEnabled(true);
		}
		holder.playTo.setOnClickListener(mPlayClickListener);

		return convertView;
	}

	/**
	 * judge is thousands implementation depend on chinese,Japanese,German,
	 * French,Spanish
	 */
	private boolean isThousand(Context context)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Only the language code is compared, so a zh, ja, de, fr or es locale gives false
		// whatever its region; every other language gives true.
		if (language.endsWith("zh") || language.endsWith("ja") || language.endsWith("de") || language.endsWith("fr") || language.endsWith("es"))
			return false;
		else
			return true;
	}

	private class ViewHolder
	{
		ImageView thumbnail;
		TextView num;
		TextView name;
		ImageButton playTo;
	}

	public class TimeLinePosition
	{
		/**
		 * xRow is the outer row index passed in as mPosition, and yRow is the tile's index inside
		 * this adapter.
		 */
		private int xRow;
		private int yRow;

		public TimeLinePosition(int xRow, int yRow)
		{
			this.xRow = xRow;
			this.yRow = yRow;
		}

		public int getxRow()
		{
			return xRow;
		}

		public int getyRow()
		{
			return yRow;
		}
	}

}
