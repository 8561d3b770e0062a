package com.sylevia.firstbase.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper for layouts (EditFullProfileActivity's profile/preferences tabs). Some platform
 * versions throw IllegalArgumentException from ViewFlipper.onDetachedFromWindow when the
 * receiver it unregisters was never registered; that is caught here so leaving the screen
 * does not crash.
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context) {
		super(context);
	}

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
