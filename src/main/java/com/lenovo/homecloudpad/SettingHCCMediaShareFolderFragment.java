/*
 * Hosts a MediaShareFolderPage as the fragment's whole view, created in onCreateView with this
 * fragment as its PageProccesFinish listener. It forwards onResume, onStop and activity results to
 * that page. The finish callback is empty, so completion of the page causes nothing here.
 */
package com.lenovo.homecloudpad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.homecloudpad.view.MediaShareFolderPage;
import com.lenovo.homecloudpad.view.PageProccesFinish;

public class SettingHCCMediaShareFolderFragment extends Fragment implements
		PageProccesFinish {
	private MediaShareFolderPage mMediaShareView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mMediaShareView = new MediaShareFolderPage(getActivity(), this, 1);

		return mMediaShareView;
	}

	@Override
	public void onResume() {
		// The page is notified before the superclass call. This relies on onCreateView having
		// already built mMediaShareView.
		mMediaShareView.onResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		mMediaShareView.onStop();
		super.onStop();
	}

	@Override
	public void onPageProccesFinish(String result) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mMediaShareView.onActivityResult(requestCode, resultCode, data);

	}

}
