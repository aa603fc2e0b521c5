/*
 * Abstract scroll view for pages that must implement resume and teardown callbacks.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.widget.ScrollView;

public abstract class ScrollViewPage extends ScrollView {

	public ScrollViewPage(Context context) {
		super(context);
	}
	
	public abstract void onResume();

	public abstract void onDestory();
}
