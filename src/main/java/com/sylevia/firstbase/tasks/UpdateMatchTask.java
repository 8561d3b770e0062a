/*
 * Sends an UpdateMatchService GET whose action and workflow id come from the setters; calling a
 * setter again replaces the earlier value.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

public class UpdateMatchTask extends WebRequestTask {

	public UpdateMatchTask(Context context, FirstBaseActivity.ResponseType response) {
		super(context, response);
		setUrlStubService("/UpdateMatchService");
	}
	
	public void setAction(String action) {
		addArg("a", action);
	}
	
	public void setWorkflowID(String wid) {
		addArg("wid", wid);
	}
}
