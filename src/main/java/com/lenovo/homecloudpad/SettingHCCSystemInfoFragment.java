/*
 * Displays the HCC device's system information: host name, account id, software version, SSL state
 * and a disk usage breakdown by media type. While building the view, it sends one property request
 * listing the wanted keys through HC_Action and keeps the returned task so it can be cancelled.
 * The callbacks drive a progress dialog: onPreExecute shows it, and onComplete parses the JSON
 * reply, fills the text views, sizes the colored usage bars by weight and finally dismisses the
 * dialog and reveals the scroll view. Static and instance helpers turn raw size strings into
 * percentages and human-readable sizes.
 */
package com.lenovo.homecloudpad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingHCCSystemInfoFragment extends Fragment implements HC_Action.AsyCallBackListener ,View.OnClickListener{

	private TextView deviceNameInfo , lenovoIdInfo , softwareVersionInfo , securityInfo , 
				dataPercentageInfo ,musicInfo ,videoInfo ,pictureInfo ,otherInfo ;
	private LinearLayout dataPercentageLayout;
	private ImageView musicPercentage ,videoPercentage ,picturePercentage ,otherPercentage ,residualSpacePercentage ;
	/**
	 * Values parsed from the reply persist across calls; a key missing from a reply keeps its
	 * earlier value, or null.
	 */
	String Lenovo_id ;
	String OS_version;
	String SSLInfo ;
	String musicPer ,videoPer ,picturePer ,othersPer;
	String Hostname ,Disk_Usage ,HDD_size ,HDD_free;
	private ScrollView mSystemInfo;
	private HttpAsyncTask mTask;
	private CircleProgressDialog mDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_system_information, null);
		initView(mView);
		return mView;
	}
	
	private void initView(View v)
	{
		mSystemInfo = (ScrollView)v.findViewById(R.id.setting_hcc_system_info_scrollView);
		deviceNameInfo = (TextView)v.findViewById(R.id.device_name_info);
		lenovoIdInfo = (TextView)v.findViewById(R.id.lenovo_id_info);
		softwareVersionInfo = (TextView)v.findViewById(R.id.software_version_info);
		securityInfo = (TextView)v.findViewById(R.id.security_info);
		dataPercentageInfo = (TextView)v.findViewById(R.id.data_percentage_info);
		dataPercentageLayout = (LinearLayout)v.findViewById(R.id.data_percentage_layout);
		musicPercentage = (ImageView)v.findViewById(R.id.music_percentage);
		videoPercentage = (ImageView)v.findViewById(R.id.video_percentage);
		picturePercentage = (ImageView)v.findViewById(R.id.picture_percentage);
		otherPercentage = (ImageView)v.findViewById(R.id.other_percentage);
		residualSpacePercentage = (ImageView)v.findViewById(R.id.residual_space_percentage);
		
		// Shows zero placeholders until the real sizes arrive in onComplete.
		dataPercentageInfo.setText(getString(R.string.data_percentage_info, 0 , 0));
		musicInfo = (TextView)v.findViewById(R.id.music_info);
		videoInfo = (TextView)v.findViewById(R.id.video_info);
		pictureInfo = (TextView)v.findViewById(R.id.picture_info);
		otherInfo = (TextView)v.findViewById(R.id.other_info);
		
		// The dialog is cancelable; cancelling it stops a running request and still reveals the
		// content, so the screen is not left hidden.
		mDialog = CircleProgressDialog.getInstance(getActivity(), true);
		mDialog.setMessage(getString(R.string.loading_data));
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mTask!=null && mTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					mTask.cancel(true);
					mSystemInfo.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The key names listed here are the same names onComplete looks up in the reply object.
		JSONArray HCCobject = new JSONArray();
		HCCobject.put("Hostname") ;
		HCCobject.put("Lenovo_id");
		HCCobject.put("SW_Ver");
		HCCobject.put("HDD_size");
		HCCobject.put("HDD_free");
		HCCobject.put("Disk_Usage");
		HCCobject.put("SSL");
		// The returned task is kept so the cancel listener and onDestroy can cancel it while it
		// runs.
		mTask = HC_Action.getInstance().propertyGet(HCCobject.toString(), this);
	}
	
    /**
     * A zero width combined with a weight makes the parent LinearLayout divide the row among
     * children in proportion to their weights.
     */
    public ViewGroup.LayoutParams createWeightLayoutParams(Float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
   }	
    
    @Override
    public void onDestroy() {
    	// Dismisses a visible dialog and cancels a still-running request before the fragment goes
    	// away.
    	if(mDialog!=null && mDialog.isShowing())
    		mDialog.dismiss();
    	
    	if(mTask!=null && mTask.getStatus() == AsyncTask.Status.RUNNING)
    		mTask.cancel(true);
    	
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	@Override
	public void onPreExecute(int api) {
		if(mDialog!=null && !mDialog.isShowing()){
			mDialog.show();
		}			
	}

	@Override
	public void onComplete(int api, int responseCode, String responseBody) {
		String showMsg = responseBody;
		if(responseCode == -1)
		{	
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		}else
		{
			switch (api) {
			case 1:
				if("9998".equals(showMsg))
				{
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.odm_error_action_format_not_correct), Toast.LENGTH_SHORT).show();
					break;
				}
				else if("9999".equals(showMsg))
				{
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.odm_error_access_deny), Toast.LENGTH_SHORT).show();
					break;
				}

				// A JSONException anywhere below stops the remaining view updates, but the dialog
				// is still dismissed after the switch.
				try {
					JSONObject object = new JSONObject(responseBody);
							
					if (object.has("Lenovo_id")) {
						Lenovo_id = object.getString("Lenovo_id");
					}
					if (object.has("SW_Ver")) {
						OS_version = object.getString("SW_Ver");
					}
					if (object.has("SSL")) {
						SSLInfo = object.getString("SSL");
					}
					if (object.has("Hostname")) {
						Hostname = object.getString("Hostname");
					}
					if (object.has("HDD_size")) {
						HDD_size = object.getString("HDD_size");
					}
					if (object.has("HDD_free")) {
						HDD_free = object.getString("HDD_free");
					}
					if (object.has("Disk_Usage")) {
						Disk_Usage = object.getString("Disk_Usage");
						// Disk usage entries are ordered: video, music, picture, others
						JSONArray suJsonArray = new JSONArray(Disk_Usage);
						// getJSONObject throws a JSONException when the array has fewer than four
						// entries, which skips all the text updates below.
						JSONObject videoObject = suJsonArray.getJSONObject(0);
						if (videoObject.has("usage")) {
							videoPer = videoObject.getString("usage");
						}
						JSONObject musicObject = suJsonArray.getJSONObject(1);
						if (musicObject.has("usage")) {
							musicPer = musicObject.getString("usage");
						}
						JSONObject pictureObject = suJsonArray.getJSONObject(2);
						if (pictureObject.has("usage")) {
							picturePer = pictureObject.getString("usage");
						}
						JSONObject othersObject = suJsonArray.getJSONObject(3);
						if (othersObject.has("usage")) {
							othersPer = othersObject.getString("usage");
						}
					}
					
			    	deviceNameInfo.setText(Hostname);
					  
					// An absent, empty or literal "null" id shows the unbound message instead.
					if(Lenovo_id == null || Lenovo_id.equals("") || Lenovo_id.equals("null"))
					{
						lenovoIdInfo.setText(getString(R.string.lenovo_id_unbound));
					}else
					{
						lenovoIdInfo.setText(Lenovo_id);
					}
					  
					// Only "1" and "0" change the text; any other non-empty value leaves the
					// layout's text in place.
					if(SSLInfo != null && !"".equals(SSLInfo))
					{
						if (SSLInfo.equals("1")) {
							securityInfo.setText(getString(R.string.ssl_on));
						}
						if (SSLInfo.equals("0")) {
							securityInfo.setText(getString(R.string.ssl_off));
						}
					}
					  
					softwareVersionInfo.setText(OS_version);
  					// HDD_free is multiplied by 1024 before sizeFormat, which treats its argument
  					// as KB; "2048" becomes 2097152 KB and shows as "2.00GB".
  					dataPercentageInfo.setText(getString(R.string.data_percentage_info, convertSize(HDD_size),
  							(HDD_free.equals("") || HDD_free.equals("null")) ? "" : sizeFormat(Long.parseLong(HDD_free)*1024L)));
  				    // Each category line shows its share of the total disk on a new line, followed
  				    // by its size, for example "25.00%" and "256.00M" for usage 256 of 1024.
  				    musicInfo.setText(getString(R.string.music_info, "\n"+convertClassifyPer(musicPer,HDD_size) , 
  						    	convertClassify(musicPer)));
				    videoInfo.setText(getString(R.string.video_info, "\n"+convertClassifyPer(videoPer,HDD_size) , 
						        convertClassify(videoPer)));
				    pictureInfo.setText(getString(R.string.picture_info, "\n"+convertClassifyPer(picturePer,HDD_size) , 
						        convertClassify(picturePer)));
				    // This line is built by concatenation rather than a format argument, with
				    // three spaces between the percent and the size.
				    otherInfo.setText(getString(R.string.other_info)+ "\n" +convertClassifyPer(othersPer,HDD_size)+"   "+convertClassify(othersPer));
				    
				    // Bar widths are proportional to the raw usage numbers themselves. A missing
				    // or non-numeric value throws and is swallowed, so bars not yet updated keep
				    // their layout sizes.
				    try {
				    	musicPercentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 
				    			Float.parseFloat(musicPer)));
				    	videoPercentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 
				    			Float.parseFloat(videoPer)));
				    	picturePercentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 
				    			Float.parseFloat(picturePer)));
				    	otherPercentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 
				    			Float.parseFloat(othersPer)));
				    	// The remaining-space bar takes the total size minus the four categories;
				    	// for a total of 1000 and usages 100, 200, 50 and 50, its weight is 600.
				    	residualSpacePercentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
				    			Float.parseFloat(HDD_size)-Float.parseFloat(musicPer)-Float.parseFloat(videoPer)
				    			-Float.parseFloat(picturePer)-Float.parseFloat(othersPer)));
					} catch (Exception e) {
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
		
		// The scroll view is made visible here only if the dialog was still showing.
		if(mDialog!=null && mDialog.isShowing())
		{
			mDialog.dismiss();
			mSystemInfo.setVisibility(View.VISIBLE);
		}	
	}

	@Override
	public void onCancelled(int api) {
		
	}
	
	/**
	 * Returns a category's share of the total as a percentage string with "%". Empty or "null"
	 * input, or a zero total, gives "0%", and a zero category gives "0.00%".
	 */
	public static String convertClassifyPer(String dataSize,String totleSize) {
		String paintingSize = "0";
		if (!totleSize.equals("")&&!totleSize.equals("null")) {
			if(!dataSize.equals("")&&!dataSize.equals("null"))
			{
		        float tSize = Float.parseFloat(totleSize);
			    float dSize = Float.parseFloat(dataSize);
			    if(dSize == 0)
			    {
			    	paintingSize = "0.00";
			    }else if(tSize == 0 || dSize == 0)
			    {
			    	paintingSize = "0";
			    }else
			    {
				 	float ratio = dSize/tSize;
				 	// The ratio is rounded to four places and then scaled by 100; for 256 of 1024,
				 	// the ratio 0.25 becomes 25.0, which is formatted as "25.00%".
				 	float percent = (Math.round(ratio*10000))/10000.0f*100;
				 	// A tiny non-zero share that rounds to zero is shown as "0.01" so it is not
				 	// displayed as nothing.
				 	if(percent < 0.0001){
				 		paintingSize = "0.01";
				 	}else {
					    BigDecimal bd = new BigDecimal(percent);
					    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					    System.out.println(bd);
					    paintingSize = bd.toString();
				 	}
			    }
			}
		}
		return paintingSize +"%";
	}
	
	/**
	 * Treats the input as megabytes. Values above 1024 are divided by 1024 and suffixed "G"; for
	 * example, 2048 gives "2.00G" and 512 gives "512.00M". Empty or "null" input gives an empty
	 * string.
	 */
	public String convertClassify(String Size) {
		String returnSize = "";
		if (!Size.equals("")&&!Size.equals("null")) {
			  float classifySize = Float.parseFloat(Size);
			  if (classifySize > 1024) {
				    float quotient = classifySize/1024;
					float rounded = (Math.round(quotient*100))/100.0f;
					BigDecimal bd = new BigDecimal(rounded);
				    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					returnSize = bd.toString() + "G";
			  } else {
					BigDecimal bd = new BigDecimal(classifySize);
				    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				    returnSize = bd.toString() + "M";
			}
		  }
		return returnSize;
	}
	/**
	 * Divides the size twice by 1024 and rounds to two places, so 2097152 gives "2.0". Sizes of
	 * 1024 or less, or empty or "null" input, return an empty string.
	 */
	public String convertSize(String Size) {
		String returnSize = "";
		if (!Size.equals("")&&!Size.equals("null")) {
			  float hccSize = Float.parseFloat(Size);
			  if (hccSize > 1024) {
				    float quotient = hccSize/1024/1024;
					float rounded = (Math.round(quotient*100))/100.0f;
				    returnSize = String.valueOf(rounded) ;
				    System.out.println(returnSize);
				    String s = returnSize.substring(0, returnSize.lastIndexOf(".")); 
				    System.out.println(s);
			  } 
		  }
		return returnSize ;
	}
	
	/**
	 * Divides by 1024 twice. If the result exceeds 1, it is shown with "T"; otherwise the size is
	 * divided once and shown with "G". For example, 2097152 gives "2.00T" and 524288 gives
	 * "512.00G".
	 */
	public String convertClassifyHCCFree(String Size){
		String returnSize = "";
		 if (!Size.equals("")&&!Size.equals("null")) {
			 float classifySize = Float.parseFloat(Size);
			 float show = classifySize/1024/1024;
			 if (show > 1) {
				    float quotient = classifySize/1024/1024;
					float rounded = (Math.round(quotient*100))/100.0f;
					BigDecimal bd = new BigDecimal(rounded);
				    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
					returnSize = bd.toString() + "T";
			  } else {
				    float quotient = classifySize/1024;
					float rounded = (Math.round(quotient*100))/100.0f;
					BigDecimal bd = new BigDecimal(rounded);
				    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				    returnSize = bd.toString() + "G";
			}
		  }
		return returnSize;
	}	 
    
    /**
     * Input is in KB. Each step up divides by 1024 while the value is at least 1024, so 1536 gives
     * "1.50MB". Below 1024, the plain number is returned with "KB".
     */
    public static String sizeFormat(long size) {  
    	String s;
        if (size < 1024){
        	s = String.valueOf(size) + "KB";
            return s;
        } 
        else{
        	DecimalFormat df = new DecimalFormat("#0.00");  
			if(size*1.0/1024 < 1024){
				s =  df.format(size*1.0/1024) + "MB";
			}
			else if(size*1.0/1024/1024 < 1024){
				s =  df.format(size*1.0/1024/1024)+ "GB";
			}
			else{
				s =  df.format(size*1.0/1024/1024/1024)+ "TB";
			}
			return s;
		}
	}
    
}
