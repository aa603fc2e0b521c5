/*
 * Displays the user agreement text, chosen by the device locale and loaded from a bundled asset
 * file. The text view is found once in onCreateView, and onResume refills it each time the
 * fragment resumes, so a locale change shows up on return. The static lookup maps the locale
 * string to an asset name, and getFromAssets reads that asset in full and decodes it as UTF-8.
 */
package com.lenovo.homecloudpad;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class SettingHCCUserAgreementFragment extends Fragment implements View.OnClickListener{

	private WebView mWebView;
	private TextView mLenovoUserAgreement;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_hcc_user_agreement, null);
		initView(mView);
		return mView;
	}
	
	private void initView(View view) {
		mLenovoUserAgreement = (TextView)view.findViewById(R.id.setting_lenovo_user_agreement);
	}

	@Override
	public void onResume() {
		mLenovoUserAgreement.setText(getLenovoUserAgreement(getActivity()));
		super.onResume();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		

		default:
			break;
		}

	}
	

	/**
	 * 
	 * @desc returns the user agreement text according to the locale's language.
	 *
	 * @param context
	 * @return
	 */
	public static String getLenovoUserAgreement(Context context) {
		Locale _Locale = context.getResources().getConfiguration().locale;
		// Locale.toString() gives language_COUNTRY, e.g. "zh_CN" or "zh_TW", maybe followed by a
		// script. "zh_CN" picks 2051.txt; any other "zh_" value picks 1028.txt. A bare "zh" with no
		// country matches no branch and gets the default 1033.txt.
		String Country_Lenguage = _Locale.toString();
		String mUserAgreementString = "";
		if (Country_Lenguage.startsWith("zh_")) {
			if (Country_Lenguage.startsWith("zh_CN")) {
				mUserAgreementString = getFromAssets(context, "2051.txt");
			} else {
				mUserAgreementString = getFromAssets(context, "1028.txt");
			}
		} else if (Country_Lenguage.startsWith("en_")) {
			mUserAgreementString = getFromAssets(context, "1033.txt");
		} else if (Country_Lenguage.startsWith("de_")) {
			mUserAgreementString = getFromAssets(context, "1031.txt");
		} else if (Country_Lenguage.startsWith("fr_")) {
			mUserAgreementString = getFromAssets(context, "1036.txt");
		} else if (Country_Lenguage.startsWith("ru_")) {
			mUserAgreementString = getFromAssets(context, "1049.txt");
		} else if (Country_Lenguage.startsWith("es_")) {
			mUserAgreementString = getFromAssets(context, "3082.txt");
		} else if (Country_Lenguage.startsWith("cs")) {
			mUserAgreementString = getFromAssets(context, "1029.txt");
		}else{
			mUserAgreementString = getFromAssets(context, "1033.txt");
		}
		return mUserAgreementString;
	}

	public static final String ENCODING = "UTF-8";
	/**
	 * 读取assets中的文件
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	public static String getFromAssets(Context context,String filename)
	{
	    // This stays empty if opening or reading fails, because result is set only after the read
	    // loop completes. Callers therefore get an empty string, never partial text, for a missing
	    // or unreadable asset.
	    String result = "";
	    InputStream in = null;
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    // The asset is copied in chunks of up to 1024 bytes; read returns -1 at end of stream,
	    // which ends the loop.
	    byte[] buffer = new byte[1024];
	    try
	    {
			in = context.getResources().getAssets().open(filename);
		    while (true) {
				int length = in.read(buffer);
				if(length==-1)break;
				outStream.write(buffer, 0, length);
			}
			// Decoding runs only after the whole asset is buffered, so a multi-byte UTF-8
			// character split across two chunks still decodes correctly.
			result = EncodingUtils.getString(outStream.toByteArray(), ENCODING);
	    }
	    catch (IOException e)
	    {
	    }
	    finally{
	    	// Each stream is closed in its own try, so a failure closing one does not skip closing
	    	// the other.
	    	if(outStream != null ){
	    		try {
	    			outStream.close();
				} catch (Exception e) {
				}
	    	}
	    	if(in != null ){
	    		try {
					in.close();
				} catch (Exception e) {
				}
	    	}
	    }
	    return result;
	}

}
