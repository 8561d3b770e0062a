/*
 * Describes a connections toggle: its view stub ids, its view, and hiding of sibling views.
 */
package com.sylevia.firstbase.connections;

import android.app.Activity;
import android.view.View;

public interface IToggleType {
	int getViewStubId();
	View getView(Activity activity,View convertView);
	int getInflatedViewStubId();
	void hideOtherViews(View container);
}
