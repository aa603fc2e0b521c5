/*
 * Shows a settings dialog with two checkboxes tied to the settings row for the current user and
 * device in the HomeCloud settings content provider: automatic album backup and Wi-Fi-only
 * transmission. onCreate inflates the layout, then initView wires the checkbox listeners and calls
 * checkinit, which reads the row and sets both boxes. Each later toggle writes its column back
 * with update() and copies the same value into a static field of HomeCloudData. Both settings are
 * stored as strings, and only "0" shows as checked. showDialog stores the dismiss listener before
 * show(), because the listener is only attached inside onCreate.
 */
package com.lenovo.homecloudpad.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;

/**
 * Listens to its own checkboxes, so the same callback handles both user taps and programmatic
 * setChecked calls.
 */
public class InitTransportDialog extends Dialog implements CompoundButton.OnCheckedChangeListener{
	/**
	 * Set by showDialog and read only in initView, so it must be assigned before the first show()
	 * triggers onCreate.
	 */
	private OnDismissListener mListener;
	private Button mButton;
	private CheckBox mBackupCheckbox;
	private CheckBox mInWiFiCheckbox;
	/**
	 * Raw column values read by checkinit; they stay null when no settings row matches.
	 */
	private String autoBackAlblumInfo;
	private String wifiInfo;

	public InitTransportDialog(Context context) {
        this(context, R.style.common_dialog_style);
	}

	public InitTransportDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_transport_settings_dialog);
        initView();
	}
	
	public void initView(){
		mBackupCheckbox=(CheckBox)findViewById(R.id.automatic_backup_photo_checkbox);
		mBackupCheckbox.setOnCheckedChangeListener(this);
		mInWiFiCheckbox=(CheckBox)findViewById(R.id.transmission_inWiFi_layout_checkbox);
		mInWiFiCheckbox.setOnCheckedChangeListener(this);
        mButton=(Button)findViewById(R.id.dialog_button2);
		// onCreate runs once per dialog, so only the listener present at first creation is
		// attached; a later showDialog call with a new listener is not applied.
		if(mListener!=null){
			setOnDismissListener(mListener);
		}
	    mButton.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
				  InitTransportDialog.this.dismiss();
	    	    }
	 	});
	    // Runs after the listeners are set, so any setChecked that changes a box also fires
	    // onCheckedChanged. For example, a stored "0" checks the backup box, and that writes "0"
	    // back and sets HomeCloudData.autoBackAlblum.
	    checkinit();
   }
	
   public void checkinit(){
	  ContentResolver cr=this.getContext().getContentResolver();
   	  // Selects rows by user name and device id. If several rows match, the loop below keeps the
   	  // values of the last one.
   	  Cursor c=cr.query(HomeCloud.SettingTableData.CONTENT_URI,null,"username=? and deviceUuid=?",new String[] {HomeCloudData.getUserName(),((BeaconApplication)this.getContext().getApplicationContext()).getDeviceId_2()},null);
   	  if(c!=null&&c.getCount()>0){
   	      while(c.moveToNext()){
   	  	  autoBackAlblumInfo = c.getString(c.getColumnIndex("automaticBackupLocalAlbum"));
              wifiInfo = c.getString(c.getColumnIndex("transmissionDataInWiFi"));
   	  	  }
   	  }
   	  // The cursor is closed whether or not it had rows; the values were already copied into
   	  // fields.
   	  if(c!=null) {
   	  	   c.close();
   	  }
   	  //automaticBackupLocalAlbum为1表示不自动备份，为0自动备份
          if("0".equals(autoBackAlblumInfo)){
          	mBackupCheckbox.setChecked(true);
          }else{
          	// Covers "1", any other value, and null from a missing row or column, so an unknown
          	// state shows as unchecked.
          	mBackupCheckbox.setChecked(false);
		  }
		 //transmissionDataInWiFi为0表示wifi下传输，为1表示流量或者wifi下都可传输
   	  if("0".equals(wifiInfo)){
   		    mInWiFiCheckbox.setChecked(true);
   	  }else{    		
           mInWiFiCheckbox.setChecked(false);
   	  }
   }

  
	public void showDialog(OnDismissListener listener) {
		this.mListener = listener;
		this.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ContentResolver cr=this.getContext().getContentResolver();
		// Dispatches on the view id, so a new checkbox needs both a listener in initView and a
		// case here.
		switch(buttonView.getId()){
		  case R.id.automatic_backup_photo_checkbox:
         	        // Reads the box itself rather than isChecked, which gives the same state.
         	        // Checked maps to "0", the stored value for backup on.
         	        if(mBackupCheckbox.isChecked()){
         	        	ContentValues values=new ContentValues();
				values.put("automaticBackupLocalAlbum", "0");
				// Uses the same selection as checkinit. If no row matches, nothing is written, but
				// the static field below still changes.
				cr.update(HomeCloud.SettingTableData.CONTENT_URI, values,"username=? and deviceUuid=?",new String[] {HomeCloudData.getUserName(),((BeaconApplication)this.getContext().getApplicationContext()).getDeviceId_2()});	
				HomeCloudData.autoBackAlblum="0";
         	        }else{
         	        	ContentValues values=new ContentValues();
				values.put("automaticBackupLocalAlbum", "1");	
				cr.update(HomeCloud.SettingTableData.CONTENT_URI, values,"username=? and deviceUuid=?",new String[] {HomeCloudData.getUserName(),((BeaconApplication)this.getContext().getApplicationContext()).getDeviceId_2()});
				HomeCloudData.autoBackAlblum="1";
         	        }
		        break;

			case R.id.transmission_inWiFi_layout_checkbox:
 	             // One ContentValues serves both branches, and the single update after them writes
 	             // whichever value was put.
 	             ContentValues values=new ContentValues();
				if(mInWiFiCheckbox.isChecked()){
		        values.put("transmissionDataInWiFi", "0");	
					HomeCloudData.wifiSetting="0";
				}else{
		        values.put("transmissionDataInWiFi", "1");	
					HomeCloudData.wifiSetting="1";
				}
		        cr.update(HomeCloud.SettingTableData.CONTENT_URI, values,"username=? and deviceUuid=?",new String[] {HomeCloudData.getUserName(),((BeaconApplication)this.getContext().getApplicationContext()).getDeviceId_2()});	
				break;	
	           
			default:
                break;

		}

		
	}
	
}
