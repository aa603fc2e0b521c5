/*
 * Detail page showing the app's version name, read from PackageManager, with three links. Help and
 * the user agreement each replace the detail pane and add a back-stack entry, so Back in the host
 * activity returns here. Online help builds a VIEW intent for a web page chosen from the current
 * locale.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class SettingHCCAboutFragment extends Fragment implements View.OnClickListener
{
	private TextView mHelp;
	private TextView mOnlineHelp;
	private TextView mUserAgreement;
	private TextView mVersionNumber;

	private ScrollView settingHccAboutScrollview;

	/**
	 * Locale mapping by index: 0 default and English, 1 zh_CN, 2 zh_HK, 3 other Chinese, 4 German,
	 * 5 French, 6 Spanish, 7 Russian, 8 Czech.
	 */
	private String[] onLineHelpAddress = new String[] {
			"http://mobilesupport.vendor.example/us/en/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://support1.vendor.example/vendor/wsi/index.html",
			"http://mobilesupport.vendor.example/HK/zh/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/TW/zh/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/de/de/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/fr/fr/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/es/es/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/ru/ru/products/desktops-and-all-in-ones/beacon-series/beacon",
			"http://mobilesupport.vendor.example/cz/cs/products/desktops-and-all-in-ones/beacon-series/beacon" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent, so layout parameters on the layout's root element are not
		// applied.
		View mView = inflater.inflate(R.layout.setting_hcc_about, null);
		initView(mView);
		return mView;
	}

	private void initView(View view)
	{
		settingHccAboutScrollview = (ScrollView) view
				.findViewById(R.id.setting_hcc_about_scrollview);

		mVersionNumber = (TextView) view
				.findViewById(R.id.setting_hcc_version_number);
		mHelp = (TextView) view.findViewById(R.id.setting_hcc_help);
		mUserAgreement = (TextView) view
				.findViewById(R.id.setting_hcc_user_agreement);

		String ver = getVersion();
		mVersionNumber.setText(getString(R.string.setting_hcc_version_number,
				ver));
		mOnlineHelp = (TextView) view.findViewById(R.id.setting_hcc_online_help);
		mOnlineHelp.setOnClickListener(this);
		mUserAgreement.setOnClickListener(this);
		mHelp.setOnClickListener(this);
	}

	/**
	 * Returns the package's versionName, or the empty string if the package lookup throws
	 * NameNotFoundException; it also prints the app label and version.
	 */
	private String getVersion()
	{
		String versionName = "";
		try
		{
			PackageInfo pkg = getActivity().getPackageManager()
					.getPackageInfo(
							getActivity().getApplication().getPackageName(), 0);
			String appName = pkg.applicationInfo.loadLabel(
					getActivity().getPackageManager()).toString();
			versionName = pkg.versionName;
			System.out.println("appName:" + appName);
			System.out.println("versionName:" + versionName);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_hcc_help:
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				SettingHelpListFragment settingHelpListFragment = new SettingHelpListFragment();
				ft.replace(R.id.fragment, settingHelpListFragment);
				// The back-stack entry lets the activity's onBackPressed pop back to this page.
				ft.addToBackStack(null);
				ft.commit();
				break;
			case R.id.setting_hcc_online_help:
				// Pick the online help page matching the current locale
				Uri uri = Uri.parse(onLineHelpAddress[0]);
				Locale locale = getResources().getConfiguration().locale;
				// Matched by prefix, with Chinese checked first. For example, "zh_TW" matches
				// neither zh_CN nor zh_HK and gets index 3, "de_DE" gets 4, "cs_CZ" gets 8, and
				// "ja_JP" falls through to 0.
				String language = locale.toString();
				if (language.startsWith("zh_"))
				{
					if (language.startsWith("zh_CN"))
					{
						uri= Uri.parse(onLineHelpAddress[1]);
					} else if(language.startsWith("zh_HK"))
					{
						uri= Uri.parse(onLineHelpAddress[2]);
					}else
					{
						uri= Uri.parse(onLineHelpAddress[3]);
					}
				} else if (language.startsWith("en_"))
				{
					uri = Uri.parse(onLineHelpAddress[0]);
				} else if (language.startsWith("de_"))
				{
					uri = Uri.parse(onLineHelpAddress[4]);
				} else if (language.startsWith("fr_"))
				{
					uri = Uri.parse(onLineHelpAddress[5]);
				} else if (language.startsWith("ru_"))
				{
					uri = Uri.parse(onLineHelpAddress[7]);
				}else if (language.startsWith("es_"))
				{
					uri = Uri.parse(onLineHelpAddress[6]);
				}else if (language.startsWith("cs"))
				{
					uri = Uri.parse(onLineHelpAddress[8]);
				}else
				{
					uri = Uri.parse(onLineHelpAddress[0]);
				}
				
				// ACTION_VIEW hands the URI to whichever installed app handles it.
				Intent intentOnlineHelp=new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentOnlineHelp);
				break;
			case R.id.setting_hcc_user_agreement:
				FragmentManager fm1 = getActivity().getSupportFragmentManager();
				FragmentTransaction ft1 = fm1.beginTransaction();
				SettingHCCUserAgreementFragment settingHCCUserAgreementFragment = new SettingHCCUserAgreementFragment();
				ft1.replace(R.id.fragment, settingHCCUserAgreementFragment);
				// Like the help page, this is added to the back stack so Back returns to the About
				// page.
				ft1.addToBackStack(null);
				ft1.commit();
				break;

			default:
				break;
		}
	}
}
