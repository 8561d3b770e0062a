/*
 * Reports this install to the partner SDKs: on first open it connects Tapjoy and asks Talleria for
 * a connection, and after registration it completes the Tapjoy registration action. Each SDK call
 * is wrapped so its failure is only logged and never reaches the caller. The after-registration
 * report is guarded by a flag in the app's preference file, so it goes out at most once per
 * install. It reuses the Tapjoy instance from the open report, or connects first through
 * connectTapjoy, which yields null on failure.
 */
package com.sylevia.firstbase.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;
import com.talleria.connect.Talleria;
import com.tapjoy.TapjoyConnect;

/**
 * Reports installs and registrations to the affiliate partners (Tapjoy, the Talleria exchange).
 */
public class PartnerUtils {

	private static final String TAG = "PartnerUtils";

	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	public static final String TAPJOY_REG_ACTION_ID = "YOUR_TAPJOY_REG_ACTION_ID";

	/** Pref flag: the after-registration reports went out on this install. */
	private static final String SENT_AFTER_REG = "partnersAfterRegSent";

	/** First open of a new install. */
	public static void sendToPartnersOnOpen(Context context) {
		Context appContext = context.getApplicationContext();
		connectTapjoy(appContext);
		try {
			new Talleria().requestConnection(appContext);
		} catch (Exception e) {
			MyLogger.error(TAG, "Talleria connection failed", e);
		}
	}

	/** First login after registration; runs once per install. */
	public static void sendToPartnersAfterReg(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_file), Context.MODE_PRIVATE);
		if (prefs.getBoolean(SENT_AFTER_REG, false)) {
			return;
		}
		try {
			TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
			if (tapjoy == null) {
				// No instance yet, for example because the open report did not run in this
				// process, so connect now.
				tapjoy = connectTapjoy(context.getApplicationContext());
			}
			if (tapjoy != null) {
				tapjoy.actionComplete(TAPJOY_REG_ACTION_ID);
			}
		} catch (Exception e) {
			MyLogger.error(TAG, "Tapjoy action failed", e);
		}
		// The flag is set even when the action failed or no instance was obtained, so the report
		// is not tried again.
		prefs.edit().putBoolean(SENT_AFTER_REG, true).commit();
	}

	private static TapjoyConnect connectTapjoy(Context appContext) {
		try {
			TapjoyConnect.requestTapjoyConnect(appContext, TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
			return TapjoyConnect.getTapjoyConnectInstance();
		} catch (Exception e) {
			MyLogger.error(TAG, "Tapjoy connection failed", e);
			return null;
		}
	}
}
