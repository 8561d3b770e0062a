/*
 * Shows an inbox match on the shared match-viewing screen, adding only a Flurry page-view event
 * after the base setup runs.
 */
package com.sylevia.firstbase.inbox;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractViewMatchActivity;

public class ViewInboxMatchActivity extends AbstractViewMatchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
	}
}
