/*
 * A contract for screens that make web requests: they receive results through handleUrlSuccess or
 * handleUrlError, tagged with a ResponseType, and show or hide a progress dialog.
 */
package com.sylevia.firstbase;

public interface FirstBaseActivity {
	static final int LOADING = 0;
	static final int NO_MATCHES = 1;
	static final int SHOW_CONTENT = 2;
	
	enum ActionType {
		SEND,
		DRAFT,
		DISCARD
	};
	
	/**
	 * One constant per request kind, so a single activity can tell apart several requests of its
	 * own.
	 */
	enum ResponseType {
		SendWink, 
		FavoriteUser, 
		BlockUser, 
		AddConnectionView, 
		BlockNowUser, 
		UnblockNowUser, 
		SaveProfile, 
		Login,
		ListPictures,
		UpdateLocation,
		GetMatches,
		
	}
	
	public void handleUrlError(final String response, int responseCode, final ResponseType responseType);
	public void handleUrlSuccess(final String response, ResponseType responseType);
	public void showDialogForUrlCall(final String message);
	public void hideDialogForUrlCall();
	public String getLogTag();
}
