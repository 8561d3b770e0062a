/*
 * Sends a wink through SendMessageService as a GET carrying the SEND action and type Wink, with
 * the recipient added by setToUserID before execute.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

/**
 * AsyncTask for sending a wink
 * 
 *
 */
public class SendWinkTask extends WebRequestTask {

	public SendWinkTask(Context context, FirstBaseActivity.ResponseType response) {
		super(context, response);
		setUrlStubService("/SendMessageService");
		setLoadingMessage("Sending wink...");
		
		addArg("a", FirstBaseActivity.ActionType.SEND.toString());
		addArg("type", "Wink");
	}

	public void setToUserID(String toUserID) {
		addArg("to", toUserID);
	}
}
