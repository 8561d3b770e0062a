/*
 * Final registration interstitial. After a successful profile save it stores the profile locally,
 * sends two completion signals, sets needInfo to false and closes. The back key sends the whole
 * task to the background instead of leaving this screen.
 */
package com.sylevia.firstbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class RegAboutMeActivity extends BaseProfileInterstitial {

	@Override
	protected void handleSaveSuccess() {
	    profile.saveToPreferences(activity);
        
        // ADHEDGE REG CALL
        makeAdHedgeRegCall();
        
        // TAPJOY MAGIC
        try {
			// Any exception from the reporting library is swallowed so the save still completes.
			TapjoyConnect tapJoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			if (tapJoyConnect != null) {
				tapJoyConnect.actionComplete("YOUR_TAPJOY_ACTION_ID");
			}
        } catch (Exception e) {}
        
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		// Recorded only after a successful save, right before the screen closes.
		prefs.edit().putBoolean("needInfo", false).commit();
		
        Toast toast = Toast.makeText(mContext, R.string.profile_info_saved,
                Toast.LENGTH_SHORT);
        toast.show();
        finish();
	}
	
	@Override
	protected void setHeaderCopy() {
		headerCopy.setText("Let's wrap this up. We just need a few more details and we'll be ready to introduce you to someone nearby.");
	}
	
	@Override
	protected String getProgressDialogMessage() {
		return "This is great, let's get started.";
	}
	
	private void makeAdHedgeRegCall() {
		// Fire-and-forget: the request runs off the main thread and nothing waits for its result.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
				String transactionID = prefs.getString("transaction_id", null);
				// Sends the request only when a transaction_id is stored. The response stream is
				// opened and closed unread, and any failure is ignored.
				if (transactionID != null) {
					String adHedgeUrl = "http://adhedge.go2jump.org/SP1M?transaction_id=" + transactionID;
					try {
						URL regCall = new URL(adHedgeUrl);
						BufferedReader in = new BufferedReader(new InputStreamReader(regCall.openStream()));
						in.close();
					} catch (Exception e) {
					}
				}
				return null;
			}
		}.execute();
		
	}
	
	@Override
	public void saveUserProfile() {
		// Forwards to the base overload with true.
		saveUserProfile(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:
    			// Back moves the whole task to the background instead of finishing this activity,
    			// and reports the key as handled.
    			moveTaskToBack(true);
    			handled = true;
                break;
            default:
            	handled = super.onKeyDown(keyCode, event);
                break;
            }
		return handled; 
	}

}
