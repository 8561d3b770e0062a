/*
 * Shows browsable matches in the shared match pager using the viewmatches layout. It adds no
 * connection view, and it hides the grid button after the base class has cached its view handles.
 */
package com.sylevia.firstbase.browsing;

import android.view.View;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.viewmatch.AbstractViewMatchPagerActivity;

public class ViewBrowsableMatchActivity extends AbstractViewMatchPagerActivity implements View.OnClickListener {
	@Override
	public int getViewId() {
		return R.layout.viewmatches;
	}

	@Override
	protected void addConnectionView() {
		// No connection view on the browse screen
	}
	
	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		View gridButton = findViewById(R.id.grid_button);
		gridButton.setVisibility(View.GONE);
	}
}
