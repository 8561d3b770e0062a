/*
 * Reports the device's coordinates to UpdateLocationService without a loading dialog; setLocation
 * adds lat and lon as decimal strings and setSynchronousCacheUpdate adds sync as true or false.
 */
package com.sylevia.firstbase.tasks;

import android.content.Context;

import com.sylevia.firstbase.FirstBaseActivity;

/**
 * AsyncTask for updating location
 * 
 *
 */
public class UpdateLocationTask extends WebRequestTask {

	public UpdateLocationTask(Context context, FirstBaseActivity.ResponseType response) {
		super(context, response);
		setUrlStubService("/UpdateLocationService");
		setLoadingMessage(null);
	}
	
	public void setLocation(double lat, double lng) {
		addArg("lat", String.valueOf(lat));
		addArg("lon", String.valueOf(lng));
	}
	
	public void setSynchronousCacheUpdate(boolean sync) {
		addArg("sync", String.valueOf(sync));
	}
}
