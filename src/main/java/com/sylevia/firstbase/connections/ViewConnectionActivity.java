/*
 * Shows a connection's match pages in the viewmatches layout, with the grid button hidden and no
 * connection view added.
 */
package com.sylevia.firstbase.connections;

import android.view.View;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.viewmatch.AbstractViewMatchPagerActivity;

public class ViewConnectionActivity extends AbstractViewMatchPagerActivity implements
		View.OnClickListener {

	@Override
	public void cacheViewHandles() {
		// The superclass must cache its views first, or the grid button lookup finds nothing.
		super.cacheViewHandles();
		(findViewById(R.id.grid_button)).setVisibility(View.GONE);
	}

 	@Override
	protected void addConnectionView() {
		// this activity doesn't allow disconnection or viewing matches grid
	}

	@Override
	public int getViewId() {
		return R.layout.viewmatches;
	}
}
