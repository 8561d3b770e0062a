/*
 * Requests an UpdateConnectionService change with no loading dialog; callers fill in the type,
 * action and target user id through the setters before execute.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.util.MyLogger;

/**
 * AsyncTask for updating connections
 * 
 *
 */
public class UpdateConnectionTask extends WebRequestTask {

	public UpdateConnectionTask(Context context, FirstBaseActivity.ResponseType response) {
		super(context, response);
		setUrlStubService("/UpdateConnectionService");
		// A null message makes WebRequestTask.onPreExecute skip the progress dialog.
		setLoadingMessage(null);
	}

	public void setConnectionType(String conn)  { addArg("type", conn); }
	public void setAction(String action) { addArg("a", action); }
	public void setToUserID(String uid) { addArg("iuid", uid); }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		MyLogger.info("Favorite task cancelled");
		MyLogger.info(getStatus().toString());
	}
	
}
