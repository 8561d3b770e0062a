/*
 * Asks ListMatchesInStateService for 20 LARGE-sized matches without a loading message. setStates
 * adds the "s" argument and belongs before the task runs.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

public class GetMatchesTask extends WebRequestTask {
		
	public GetMatchesTask(Context context, FirstBaseActivity.ResponseType responseType) {
		super(context, responseType);
		setUrlStubService("/ListMatchesInStateService");
		setLoadingMessage(null);
		
		addArg("size", "LARGE");
		addArg("n", "20");
		
	}
	
	public void setStates(String states) {
		addArg("s", states);
	}

	
}
