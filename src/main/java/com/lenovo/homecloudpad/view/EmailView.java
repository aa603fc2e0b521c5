/*
 * Email input box that, after every edit, rebuilds its drop-down list from a fixed set of domain
 * suffixes and then shows or refreshes that list. The watcher registered by each constructor calls
 * autoAddEmails, which hands the candidates to the AutoTextViewAdapter given through setAdapter.
 * That adapter must therefore be set before the first edit.
 */
package com.lenovo.homecloudpad.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.lenovo.homecloudpad.AutoTextViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 邮件的输入框，当输入@自动补全， 当没有输入@则加上默认的后缀
 *
 */
public class EmailView extends AutoCompleteTextView {
	/**
	 * Candidate suffixes, tried in this order; each already starts with @, so it can be appended
	 * straight after the local part.
	 */
	private final String[] AUTO_EMAILS = { "@vendor.example", "@hotmail.com",
			"@gmail.com" };
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		// Any exception raised here, including one from an adapter that was never set, is caught
		// and printed rather than thrown out of the watcher.
		public void afterTextChanged(Editable editable) {
			try {
				String input = editable.toString();
				autoAddEmails(input);
				// 当输入是可以展开ListPopupWindow
				if (!isPopupShowing()) {
					showDropDown();
				} else {
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public EmailView(Context context) {
		super(context);
		addTextChangedListener(mTextWatcher);
	}

	public EmailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(mTextWatcher);
	}

	public EmailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(mTextWatcher);
	}

	private AutoTextViewAdapter mAdapter;

	public void setAdapter(AutoTextViewAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(mAdapter);
	}

	/**
	 * 当输入@得到输入框中@前的字符串，授取出，再根据@后面输入的字符与AUTO_EMAILS进行匹配
	 * 如果匹配那么就显示将它添加到ListPopupWindow的Adapter中。
	 */
	private void autoAddEmails(String input) {
		System.out.println("input-->" + input);
		List<String> list = new ArrayList<String>();
		// Empty text leaves the list empty, which clears the suggestions.
		if (input.length() > 0) {
			for (int i = 0; i < AUTO_EMAILS.length; i++) {
				String autoEmail;
				if (input.contains("@")) {
					String filter = input.substring(input.indexOf("@") + 1,
							input.length());
					System.out.println("filter-->" + filter);
					if (AUTO_EMAILS[i].contains(filter)) {
						autoEmail = input.substring(0, input.indexOf("@"))
								+ AUTO_EMAILS[i];
						list.add(autoEmail);
					}
				} else {
					autoEmail = input + AUTO_EMAILS[i];
					list.add(autoEmail);
				}
			}
		}
		mAdapter.setData(list);
	}

}
