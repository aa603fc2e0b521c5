/*
 * Shows the current playlist as a list page inside a ViewPager, with a button that switches the
 * pager to index 0. setData replaces the MediaDataM array shown and updatePlayInfo records the
 * playing URL; both trigger a redraw, and getView marks the row whose URL equals the recorded one
 * with the play icon. Tapping a row passes its position to MusicUtils.play.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.MusicUtils;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.MediaDataM;

public class MusicPlayListView extends Page {
    private ViewPager mSuperViewPager;
    private MediaDataM[] listData;
    private MusicListAdapter mAdapter;
    private String mCurrentUrl;
    public MusicPlayListView(Context context, ViewPager superViewPager) {
        super(context);
        mSuperViewPager =  superViewPager;
        initData();
        initView();
    }
    
    private void initData() {
        // An empty array makes getCount return 0 until setData is called.
        listData = new MediaDataM[0];
        mAdapter = new MusicListAdapter();
    }
    
    public void setData(MediaDataM[] datas) {
        // The array is kept as given; passing null makes getCount throw on the next redraw.
        listData = datas;
        mAdapter.notifyDataSetChanged();
    }
    
    public void updatePlayInfo(String url) {
        // url(null) only reads, so updatePlayInfo(null) keeps the previous URL and just redraws.
        url(url);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Synchronized getter and setter in one: a non-null argument replaces mCurrentUrl, null leaves
     * it, and the current value is returned either way.
     */
    private synchronized String url(String url) {
        if (url != null) {
            mCurrentUrl = url;
        }
       return mCurrentUrl;
    }

    protected void initView() {
        // Inflated straight into this page, so findViewById on this or mView finds the same views.
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.music_play_list,this);
        ImageView pageButton = (ImageView)findViewById(R.id.change_cover);
        pageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSuperViewPager != null ) {
                    mSuperViewPager.setCurrentItem(0);
                }
            }
        });
        ListView listView = (ListView)mView.findViewById(R.id.music_list);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setAdapter(mAdapter);
        super.initView();
    }
    
class MusicListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listData.length;
        }

        @Override
        public Object getItem(int position) {
            return listData[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_list_adapter_view, null);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
                holder.songNameView = (TextView)convertView.findViewById(R.id.song_name);
                holder.albumViwe = (TextView)convertView.findViewById(R.id.album);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            MediaDataM item = (MediaDataM)getItem(position);
            // Rows with a null URL are never marked; url(null) reads the recorded URL without
            // changing it.
            if (item.getUrl() != null && item.getUrl().equals(url(null))) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.INVISIBLE);
            }
            holder.songNameView.setText(item.getTitle());
            holder.albumViwe.setText(item.getAlbum());
            return convertView;
        }
        
        class Holder {
            ImageView playIcon;
            TextView songNameView;
            TextView albumViwe;
        }
        
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int location,
                long id) {
            // The row position is passed unchanged as the index to play.
            MusicUtils.play(getContext(),location);
        }
        
    };
}
