/*
 * Shows one filter option as a layout whose child text view and icon are found by id on first use.
 * setChecked keeps the checked flag and the look in step: the icon is shown with black text when
 * checked, and hidden with grey text when not.
 */
package com.sylevia.firstbase.misc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylevia.firstbase.R;

public class BrowsingFilterCheckbox extends RelativeLayout {

	/**
	 * Starts as true, but the icon and text colour only show this once setChecked has been called.
	 */
	private boolean checked = true;

	public BrowsingFilterCheckbox(Context context) {
		super(context);
	}

	public BrowsingFilterCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrowsingFilterCheckbox(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private ImageView icon;
	private TextView textView;
	private String text;

	public void setText(String text) {
		checkText();
		this.textView.setText(text);
	}

	public String getText() {
		checkText();
		return this.textView.getText().toString();
	}
	
	public void setChecked(boolean checked) {
		checkIcon();
		checkText();
		this.checked = checked;
		if (checked) {
			this.icon.setVisibility(View.VISIBLE);
			this.textView.setTextColor(Color.BLACK);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the text does not move when
			// the option is toggled.
			this.icon.setVisibility(View.INVISIBLE);
			this.textView.setTextColor(Color.GRAY);
		}
	}
	
	public boolean getChecked() {
		return this.checked;
	}
	

	private void checkText() {
		if (this.textView == null) {
			this.textView = (TextView) findViewById(R.id.text);
		}
	}

	private void checkIcon() {
		if (this.icon == null) {
			this.icon = (ImageView) findViewById(R.id.icon);
		}
	}

}
