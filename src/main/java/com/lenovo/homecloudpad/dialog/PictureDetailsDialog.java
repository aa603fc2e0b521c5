/*
 * Shows a dialog of picture details whose labels are filled with fixed literal text in initView.
 * onCreate sets the layout and then initView, which makes the second button close the dialog.
 * showDialog only rewires that button to run a caller listener before dismissing. It needs the
 * layout that onCreate sets, so call it after the dialog has been created or shown; it does not
 * show the dialog itself.
 */
package com.lenovo.homecloudpad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;

public class PictureDetailsDialog extends Dialog {
    private Context mContext;
    private Dialog mDialog;
    private CharSequence mTitle;
    private CharSequence mCancel;
    private CharSequence mMessageView;
    private TextView tv;

    public PictureDetailsDialog(Context context) {
        this(context, R.style.common_dialog_style);
    }

    public PictureDetailsDialog(Context context,int themeResId) {
        super(context, themeResId);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_details_dialog);
        initView();
    }

    /**
     * Looks up each view by id in the layout set just before in onCreate; a missing id in that
     * layout makes findViewById return null here.
     */
    public void initView() {
        TextView dialogTitle = (TextView) findViewById(R.id.picture_details_title);        
        dialogTitle.setText("详细信息");
        
        TextView pic_title = (TextView) findViewById(R.id.pic_info_title);        
        pic_title.setText("标题:img");
        
        TextView pic_time = (TextView) findViewById(R.id.pic_info_time);        
        pic_time.setText("时间：5555");
        
        TextView pic_size = (TextView) findViewById(R.id.pic_info_size);        
        pic_size.setText("大小：23mb");
        
        TextView pic_height = (TextView) findViewById(R.id.pic_info_height);        
        pic_height.setText("高度：1024");
        
        TextView pic_width = (TextView) findViewById(R.id.pic_info_width);        
        pic_width.setText("宽度：768");
        
        Button shutDown = (Button) findViewById(R.id.dialog_button2);
        shutDown.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
				  PictureDetailsDialog.this.dismiss();
	    	    }
	 	});       
    }
    /**
     * The listener is final because the anonymous wrapper below captures it.
     */
    public void showDialog(final View.OnClickListener mListener){
        Button confirm = (Button) findViewById(R.id.dialog_button2);
        // A view keeps only its latest click listener, so the wrapper set next is what runs. The
        // caller's listener runs first if it is not null, and then the dialog dismisses.
        confirm.setOnClickListener(mListener);
        confirm.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    		  if (mListener != null) {
    		      mListener.onClick(v);
    		  }
    		  PictureDetailsDialog.this.dismiss();
    	    }
        });
	   
    }
   
   
}
