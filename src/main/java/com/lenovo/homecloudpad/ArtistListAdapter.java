/*
 * Fills recycled artist rows in a list view from a list of arbitrary objects, keeping each row's
 * child views in a ViewHolder stored as the row's tag. For a MediaAlbumData item, getView sets the
 * name (or an unknown-artist string), a formatted song count and a cover. The cover is either a
 * default drawable or an image that the shared ImageLoad loads asynchronously. Every row's
 * play-type button gets the one click listener passed in by the caller, and carries its row
 * position as a tag so that listener can tell rows apart.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.pictures.download.FailDisplayReason;
import com.lenovo.homecloudpad.pictures.download.ImageLoad;
import com.lenovo.homecloudpad.pictures.download.ImageLoadingListener;

import java.util.ArrayList;

public class ArtistListAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private ArrayList<?> mDataList;
	private View.OnClickListener mOnClickListener;
	private ImageLoad mImageLoad;
	private Context mContext;

	public ArtistListAdapter(Context context, ArrayList<?> resultList, ImageLoad imageLoad, View.OnClickListener onclickListener) {
		mDataList = resultList;
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataList = resultList;
		mImageLoad = imageLoad;
		mOnClickListener = onclickListener;
	}
	
	/**
	 * Replaces only the list reference and does not call notifyDataSetChanged, so the view keeps
	 * showing old rows until observers are notified.
	 */
	public void setData(ArrayList<?> dataList){
		mDataList = dataList;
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
		ViewHolder mHolder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once and kept in a holder. Recycled rows skip the findViewById
		// calls by reading that holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.artist_item, parent, false);
			mHolder = new ViewHolder();
			mHolder.name = (TextView) convertView.findViewById(R.id.artist_name);
			mHolder.cover = (ImageView) convertView.findViewById(R.id.artist_cover);
			mHolder.musicNum = (TextView) convertView.findViewById(R.id.music_number);
			mHolder.coverBg = (ImageView) convertView.findViewById(R.id.album_cover);
			mHolder.playType = (ImageButton) convertView.findViewById(R.id.play_type);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		Object ob = getItem(position);
		// Rows are recycled, so the position is rewritten on every bind. The shared click listener
		// can read it back from the button tag to find which item was tapped.
		mHolder.playType.setTag(position);
		if(ob instanceof MediaAlbumData){
			MediaAlbumData d = (MediaAlbumData)ob;
			if(d.getName() == null)
				mHolder.name.setText(R.string.unknown_artist);
			else
				mHolder.name.setText(d.getName());
			// The count from getNum() is passed as a format argument to the music_number string;
			// for example, 12 is inserted into that string's placeholder.
			mHolder.musicNum.setText(mContext.getResources().getString(R.string.music_number, d.getNum()));
			mHolder.coverBg.setVisibility(View.GONE);
			// Without a URL the default artist drawable is set directly. Otherwise ImageLoad fills
			// cover asynchronously, and none of the listener's callbacks do anything.
			if (d.getUrl() == null) {
				mHolder.cover.setImageResource(R.drawable.music_artist_default_cover);
			}
			else {
				mImageLoad.displayImage(d.getUrl(), mHolder.cover, new ImageLoadingListener() {

					@Override
					public void onLoadingStart() {
						
					}

					@Override
					public void onLoadingFailed(FailDisplayReason failReason) {
						
					}

					@Override
					public void onLoadingComplete(Bitmap loadedImage) {
						
					}

					@Override
					public void onLoadingCancelled() {
						
					}
				});
			}
			// Only play type 0 sets an icon. For other values the button's image is cleared.
			switch (d.getPlayType()) {
			case 0:
				mHolder.playType.setImageResource(R.drawable.music_shuffle_selector);
				break;

			default:
				mHolder.playType.setImageDrawable(null);
				break;
			}
			// Attached again on every bind, so fresh and recycled rows both send clicks to the
			// caller's listener.
			mHolder.playType.setOnClickListener(mOnClickListener);
		}else if(ob instanceof MediaAlbumData){
			mHolder.coverBg.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)mHolder.name.getLayoutParams())
					.addRule(RelativeLayout.RIGHT_OF, R.id.album_cover);
			MediaAlbumData d = (MediaAlbumData)ob;
			if(d.getName() == null)
				mHolder.name.setText(R.string.unknown_album);
			else
				mHolder.name.setText(d.getName());
			String num = mContext.getResources().getString(R.string.music_number, d.getNum());
			mHolder.musicNum.setText(d.getArtName() + "-" + num);
			if (d.getCoverUrl() == null) {
				mHolder.coverBg.setImageResource(R.drawable.music_album_default_cover);
			}
			else {
				mImageLoad.displayImage(d.getCoverUrl(), mHolder.coverBg, new ImageLoadingListener() {

					@Override
					public void onLoadingStart() {
						mHolder.coverBg.setImageResource(R.drawable.music_album_default_cover);
						mHolder.cover.setImageResource(R.drawable.music_album_cover_shadow);
					}

					@Override
					public void onLoadingFailed(FailDisplayReason failReason) {
						
					}

					@Override
					public void onLoadingComplete(Bitmap loadedImage) {
						
					}

					@Override
					public void onLoadingCancelled() {
						mHolder.coverBg.setImageResource(R.drawable.music_album_default_cover);
					}
				});
			}
			switch (d.getPlayType()) {
			case 0:
				mHolder.playType.setImageResource(R.drawable.music_shuffle_selector);
				break;

			default:
				break;
			}
			mHolder.playType.setOnClickListener(mOnClickListener);
		}
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// For a view with id menu_button, the LinearLayout stored in its tag under key
		// tag_menu_bar is switched between VISIBLE and GONE. Clicks on any other id are ignored.
		switch (v.getId()) {
		case R.id.menu_button:
			LinearLayout mLayout = (LinearLayout) v.getTag(R.id.tag_menu_bar);
			if (mLayout.getVisibility() == View.VISIBLE)
				mLayout.setVisibility(View.GONE);
			else
				mLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	private class ViewHolder {
		TextView name;
		ImageView cover, coverBg;
		TextView musicNum;
		ImageButton playType;
	}
	

}
