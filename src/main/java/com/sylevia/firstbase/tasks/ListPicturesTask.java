/*
 * Fetches pictures from ListPicturesService without a loading message. It hands the raw response
 * string, plus the code on error, to the ProfileViewLarge given at construction. setMatchID
 * ("iuid") and setSize ("s") go before the task runs.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.ProfileViewLarge;

public class ListPicturesTask extends WebRequestTask {
	
    private ProfileViewLarge profileView;
	
	public ListPicturesTask(Context context, ProfileViewLarge profileView) {
		super(context);
		setUrlStubService("/ListPicturesService");
		setLoadingMessage(null);
		this.profileView = profileView;
	}
	
	public void setMatchID(String profileID) {
		addArg("iuid", profileID);
	}
	
	public void setSize(String size) {
		addArg("s", size);
	}

	@Override
	protected void handleError(String responseString, int responseCode) {
		profileView.handlePhotoError(responseString, responseCode);
	}

	@Override
	protected void handleSuccess(String responseString) {
		profileView.handlePhotoSuccess(responseString);
	}

	
}
