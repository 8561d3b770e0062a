/*
 * Shows a now-connection's match pages in the viewmatches layout; addConnectionView adds nothing
 * here.
 */
package com.sylevia.firstbase.connections;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.viewmatch.AbstractViewMatchPagerActivity;

public class ViewNowConnectionActivity extends AbstractViewMatchPagerActivity {

	@Override
	protected void addConnectionView() {
		// this activity doesn't allow disconnection
	}

	@Override
	public int getViewId() {
		return R.layout.viewmatches;
	}


}
