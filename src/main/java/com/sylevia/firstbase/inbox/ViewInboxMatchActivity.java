package com.sylevia.firstbase.inbox;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractViewMatchActivity;

public class ViewInboxMatchActivity extends AbstractViewMatchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the match view only after the base activity's onCreate has run.
		this.addView();
		FlurryAgent.onPageView();
	}
}
