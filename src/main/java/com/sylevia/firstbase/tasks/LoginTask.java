/*
 * Sends the username and password as the "u" and "p" arguments to AuthenticationService, with a
 * loading message set for the wait.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

public class LoginTask extends WebRequestTask {
	
	public LoginTask(Context context, FirstBaseActivity.ResponseType responseType) {
		super(context, responseType, false);
		setUrlStubService("/AuthenticationService");
		setLoadingMessage("Get ready. Your plans are about to change.");
	}
	
	public void setUsername(String username) {
		addArg("u", username);
	}
	
	public void setPassword(String password) {
		addArg("p", password);
	}

}
