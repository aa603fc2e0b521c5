/*
 * Binds a list of playback entries to rows and turns a tap on a row's label button into a
 * confirmed delete. getView fills each row from a PlayControlData item and tags the label with the
 * row position. onClick reads that tag and opens a confirmation dialog, and confirming stops the
 * bookmarked renderer and removes the entry. The list is held by reference, so removals change the
 * caller's list too.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.PlayControlData;
import com.lenovo.homecloudpad.dialog.ConfirmAlertDialog;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.RendererContext;

import java.util.ArrayList;

public class PlayControlAdapter extends BaseAdapter implements OnClickListener{

    /**
     * Items that are not PlayControlData still count as rows but are left unbound by getView,
     * while delPlayData casts every item it removes.
     */
    private ArrayList<? extends Object> mDataList;
    private LayoutInflater mInflater;
    private Context mContext;
    public PlayControlAdapter(Context context, ArrayList<? extends Object> list){
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mDataList = list;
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
        final ViewHolder holder;
        // A null convertView means no recycled row exists, so a new one is inflated and its child
        // views are cached in a ViewHolder stored as the view's tag.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.play_control_item, parent, false);
            holder = new ViewHolder();
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.isImage = (ImageView) convertView.findViewById(R.id.image_thumb);
            holder.isVideo = (ImageView) convertView.findViewById(R.id.video_thumb);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.label = (ImageButton) convertView.findViewById(R.id.label);
            holder.label.setOnClickListener(this);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        // A recycled row can show a different position, so the tag is set again on every bind;
        // onClick depends on it to know which item to delete.
        holder.label.setTag(position);
        if(obj instanceof PlayControlData){
            PlayControlData data = (PlayControlData) obj;
            holder.title.setText(data.getDeviceName());
            if(data.isImage() == true){
                holder.isImage.setVisibility(View.VISIBLE);
            }else{
                holder.isImage.setVisibility(View.GONE);
            }
            if(data.isVideo() == true){
                holder.isVideo.setVisibility(View.VISIBLE);
            }else{
                holder.isVideo.setVisibility(View.GONE);
            }
            // The literal is the receiver, so a null style falls into the else branch and shows
            // the close icon with the state text.
            if("hcc".equalsIgnoreCase(data.getDmsStyle())){
                holder.label.setImageResource(R.drawable.arrow_right_selector);
                holder.info.setVisibility(View.GONE);
            }else{
                holder.label.setImageResource(R.drawable.close_button_selector);
                holder.info.setVisibility(View.VISIBLE);
            }
            // States not listed in the switch leave info null.
            String info = null;
            switch (data.getMediaPlayState()){
                case PLAYING:
                case TRANSITIONING:
                    info = mContext.getString(R.string.play_to_starting);
                    break;
                case STOPPED:
                    info = mContext.getString(R.string.play_to_stopped);
                    break;
                case PAUSED_PLAYBACK:
                    info = mContext.getString(R.string.play_to_paused);
                    break;
            }
            holder.info.setText(info);
        }
        holder.label.setOnClickListener(this);
        return convertView;
    }
    private class ViewHolder{
        ImageView isImage;
        ImageView isVideo;
        TextView title;
        TextView info;
        ImageButton label;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.label:
                    // The position was boxed into an Integer by the tag in getView and is unboxed
                    // here.
                    final int pos = (Integer) v.getTag();
                    showDelDialog(pos);
                break;
        }
    }

    /**
     * The position is captured when the dialog opens; confirming dismisses the dialog before
     * running the delete.
     */
    public void showDelDialog(final int pos){
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(mContext, R.string.menu_list_delete, R.string.play_to_dialog_delete);
        dialog.showDialog(new OnClickListener(){
            public void onClick(View v) {
                dialog.dismiss();
                delPlayData(pos);
            }
        });
    }

    // Stops playback on the renderer bookmarked by the item, clears its queue, then drops the item
    private void delPlayData(int pos){
        PlayControlData data = (PlayControlData) getItem(pos);
        // goBookmark must run first so that stop and clearQueue act on this item's renderer; the
        // context is closed before the list is changed.
        RendererContext rContext = MediaControl.createRendererContext();
        rContext.goBookmark(data.getBookmark());
        rContext.stop();
        rContext.clearQueue();
        rContext.close();
        // pos is an int, so remove deletes by index; notifyDataSetChanged then rebinds the rows so
        // the later rows get their shifted position tags.
        mDataList.remove(pos);
        notifyDataSetChanged();
    }
}
