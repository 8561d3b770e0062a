/*
 * Sends app-open, registration-page and profile-response events to the Apsalar analytics SDK, and
 * app-open to Flurry as well. Most events carry the user id stored under "uid" in the app's shared
 * preferences, read through getPrefs, and send "N/A" when none is stored. The response events and
 * viewPhotos also carry the other user's id, and the response events a workflow state, both
 * supplied by the caller. Each method wraps its tracking call in a catch-all, so an analytics or
 * JSON failure is dropped and never reaches the calling screen.
 */
package com.sylevia.firstbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApsalarUtils {
	
	private static final String USER_ID = "uid";
	/**
	 * The same map goes to both SDKs, converted to JSON for Apsalar and passed directly to Flurry.
	 * Both calls sit in one try block, so if the Apsalar call throws, the Flurry event is skipped
	 * too.
	 */
	public static final void appOpen(Context ctx) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Map<String, String> apsalarMap = new HashMap<String, String>() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
				}
			};
			Apsalar.eventJSON("AppOpen", Utils.mapToJSON(apsalarMap));
			FlurryAgent.onEvent("AppOpen", apsalarMap);
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void startPageView(Context ctx) {
		try {
			Apsalar.event("StartPageView");
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void regPage1View(Context ctx) {
		try {
			Apsalar.event("RegPage1View");
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void regPage1Success(Context ctx) {
		try {
			Apsalar.event("RegPage1Success");
		} catch (Exception e) { /*Don't track*/ }
	}
	
	public static final void regPage1Error(Context ctx) {
		try {
			Apsalar.event("RegPage1Error");
		} catch (Exception e) { /*Don't track*/ }
	}
	
	public static final void regPage2View(final Context ctx) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			// JSONObject.put throws the checked JSONException. Inside this anonymous subclass's
			// initializer it propagates to the creation expression, where the catch below swallows
			// it.
			Apsalar.eventJSON("RegPage2View", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void regPage2Success(final Context ctx) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("RegPage2Success", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void regPage2Error(final Context ctx) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("RegPage2Error", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}

	
	/**
	 * OTHER_USER_ID and WORKFLOW_STATE are the JSON keys shared by the three response events and
	 * viewPhotos.
	 */
	private static final String OTHER_USER_ID = "iuid";
	private static final String WORKFLOW_STATE = "workflowState";
	/**
	 * iuid and workflowState are put as given, and JSONObject.put with a null value removes the
	 * key, so a null argument leaves that field out of the event.
	 */
	public static final void yesResponse(final Context ctx, final String iuid, final String workflowState) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("yesResponse", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
					put(OTHER_USER_ID, iuid);
					put(WORKFLOW_STATE, workflowState);
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void notNowResponse(final Context ctx, final String iuid, final String workflowState) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("notNowResponse", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
					put(OTHER_USER_ID, iuid);
					put(WORKFLOW_STATE, workflowState);
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}

	public static final void neverResponse(final Context ctx, final String iuid, final String workflowState) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("neverResponse", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
					put(OTHER_USER_ID, iuid);
					put(WORKFLOW_STATE, workflowState);
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}
	
	public static final void viewPhotos(final Context ctx, final String iuid) {
		final SharedPreferences prefs = getPrefs(ctx);
		try {
			Apsalar.eventJSON("viewPhotos", new JSONObject() {
				{
					put(USER_ID, prefs.getString(USER_ID, "N/A"));
					put(OTHER_USER_ID, iuid);
				}
			});
		} catch (Exception e) { /*Don't track*/ }
	}
	
	/**
	 * The file name comes from the pref_file resource, so every event reads the same file.
	 */
	private static final SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences( ctx.getString(R.string.pref_file), Context.MODE_PRIVATE);
	}
}
