/*
 * Base class for the app's screens. onCreate sets the layout from getViewId, caches the header
 * button and wires it to return to the springboard; onResume closes a leftover wait dialog and
 * finishes screens that need a login when the stored credentials are missing. It also supplies the
 * shared options menu (logout, upgrade, share, settings, help, home) and stats helpers that prefix
 * event names with the concrete class's simple name. A failed URL call can trigger
 * reauthentication, and the upgrade path opens one of two billing screens under request code 9999,
 * whose result onActivityResult handles.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.billing.BillingWebActivity;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;
import com.sylevia.firstbase.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFirstBaseActivity extends FragmentActivity implements FirstBaseActivity {
	/**
	 * Set in the field initializer so subclasses and anonymous listeners can use the activity
	 * itself as their Context.
	 */
	protected Context mContext = this;
	/**
	 * Static, so every instance shares it; each onCreate reassigns it from getApplication().
	 */
	protected static FirstBaseApplication mApp;
	protected Handler mGuiThread;
	public ProgressDialog mWaitDialog;
	/**
	 * Subclasses can set this to false to keep the wait dialog showing when the screen resumes.
	 */
	protected boolean dismissDialogOnResume = true;
	
	private Button homeLink;
	
	protected abstract int getViewId();
	protected abstract boolean needToBeLoggedIn();

	/**
	 * A subclass overriding this should call super; otherwise homeLink stays null and
	 * setUpResponseHandlers attaches no listener.
	 */
	protected void cacheViewHandles() {
		homeLink = (Button) findViewById(R.id.header_button);
	}

	protected void setUpResponseHandlers() {
		// The null check lets layouts without a header_button skip the home link.
		if (homeLink != null)
			homeLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SpringboardActivity.class);
					// CLEAR_TOP brings an existing springboard forward and finishes the activities
					// above it; the action string marks this header path, since the menu's home
					// item sends no action.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setAction("com.firstbase.CLEAR_TOP");
					startActivity(intent);
				}
			});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		
		mGuiThread = new Handler();
		mApp = (FirstBaseApplication) getApplication();

		
		// Order matters: the layout must exist before cacheViewHandles looks up views, and handles
		// must be cached before listeners are attached.
		setContentView();
		cacheViewHandles();
		setUpResponseHandlers();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (dismissDialogOnResume) {
			MyLogger.debug(getLogTag(), "^^^ checking whether wait dialog needs to be dismissed");
			if (mWaitDialog != null && mWaitDialog.isShowing()) {
				MyLogger.debug(getLogTag(), "^^^ dismissing wait dialog");
				mWaitDialog.dismiss();
			}
		}
		
		// Checked on every resume, so a logout made on another screen closes this one when it
		// comes back to the front.
		if (needToBeLoggedIn() && !isLoggedIn()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses only when finishing; a screen that is merely paused keeps its dialog, which
		// onResume may then dismiss.
		if (isFinishing() && mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The logout item is hidden on every screen whose menu has it.
		if (menu.findItem(R.id.menu_logout) != null) 
			menu.findItem(R.id.menu_logout).setVisible(false);
		// Any exception, such as a menu without menu_upgrade making findItem return null, is
		// swallowed so the view stat is still recorded.
		try {
			boolean premium = Utils.isUserPremium(mContext);		
			menu.findItem(R.id.menu_upgrade).setVisible(!premium ? true : false);
		} catch (Exception e) {
			
		}
		// Recorded with the class prefix, e.g. "SettingsActivity_ContextMenu_VIEW".
		addStat("ContextMenu_VIEW");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_logout:
			MyLogger.debug(this.getLogTag(), "Received logout request");
			if (isLoggedIn()) {
				// Credentials are cleared before logout; when hosted inside a parent activity the
				// parent is finished so the whole container closes. If no one is logged in, the
				// item does nothing but still counts as handled.
				mApp.setAuthTokenAndAccountInfoFlag(null, null, true, true, true);
				mApp.logout();
				
				if (isChild()) {
					getParent().finish();
				} else {
					finish();
				}
				
				startActivity(new Intent(this, FirstBaseStart.class));
			}
			break;
		case R.id.menu_upgrade:
			addRawStat("ContextMenu_Upgrade_CLICK");
			// No matched user; origin "menu" marks where the upgrade began.
			startUpgradePath(null, "menu", false);
			break;
		case R.id.menu_invite:
			addRawStat("ContextMenu_Share_CLICK");
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("text/plain");
			mail.putExtra(Intent.EXTRA_SUBJECT, "Come join me on SyleVia: the mobile matchmaker!");
			mail.putExtra(Intent.EXTRA_TEXT,
					"Come join me on SyleVia: the mobile matchmaker! \n\nSyleVia is the #1 app in making introductions to great people nearby.  Wherever you go, whatever you're doing, they'll find the exact right person for you and introduce you to each other. \n\nDownload SyleVia on Android: http://bitly.com/meetmoiandroid \n \nDownload SyleVia on iPhone: http://bit.ly/MeetMoiiPhone");
			startActivity(Intent.createChooser(mail, "Choose an e-mail client:"));
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menu_help:
			addRawStat("ContextMenu_Help_CLICK");
			Intent intent = new Intent(this, HelpActivity.class).putExtra("internalPage", R.raw.help);
			startActivity(intent);
			break;
		case R.id.menu_home:
			addRawStat("ContextMenu_Home_CLICK");
			Intent homeIntent = new Intent(this, SpringboardActivity.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		default:
			handled = false;
		}
		
		return handled;
	}
	
	protected void setContentView() {
		setContentView(getViewId());
	}

	protected boolean isLoggedIn() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		
		// Logged in means both keys exist in the private preferences file; their values are not
		// checked.
		return prefs.contains(getString(R.string.auth_token)) && prefs.contains(getString(R.string.user_id));
	}
	
	@Override
	public String getLogTag() {
		return getClass().getSimpleName();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9999 is the request code startUpgradePath uses; per the inline note, result code 1 means
		// the user is already premium. Any other result is ignored.
		if (requestCode == 9999 && resultCode == 1) { //user is already premium
			Utils.setUserPremium(mContext, true);
			Toast.makeText(mContext, "You're already a Premium Member! Enjoy!", Toast.LENGTH_LONG).show();
		}
	}
	
	public String getClassName() {
		return this.getClass().getSimpleName();
	}
	
	public void addRawStat(String statName) {
		StatsHelper.addStat(this, statName);
	}
	
	/**
	 * Records both the name and the name with "_UNIQUE" appended.
	 */
	public void addRawStatWithUnique(String statName) {
		addRawStat(statName);
		StatsHelper.addStat(this, statName + "_UNIQUE");
	}
	
	/**
	 * Unlike addRawStat, this prefixes the class name: addStat("X") in SettingsActivity records
	 * "SettingsActivity_X".
	 */
	public void addStat(String statName) {
		StatsHelper.addStat(this, getClassName() + "_" + statName);
	}
	
	/**
	 * Adds a view stat for secondary pages on a given activity such as MATCH for UserProfileEditActivity
	 * Will be rendered as UserProfileEditActivity_MATCH_VIEW
	 * 
	 * @param statName
	 */
	public void addView(String statName) {
		StatsHelper.addStat(this, getClassName() + "_" + statName + "_VIEW");
	}
	public void addView() {
		StatsHelper.addStat(this, getClassName() + "_VIEW");
	}
	public void addViewWithUnique() {
		addView();
		StatsHelper.addStat(this, getClassName() + "_VIEW_UNIQUE");
	}
	
	/**
	 * Adds a click stat for buttons on a given page
	 * ex. addClick("ADJDEF") => MyActivity_ADJDEF_CLICK
	 * @param statName
	 */
	public void addClick(String statName) {
		StatsHelper.addStat(this, getClassName() + "_" + statName + "_CLICK");
	}

	public void showDialogForUrlCall(String message) {
		// A single dialog is created lazily and reused, with only its message changing;
		// hideDialogForUrlCall or onResume closes it.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(mContext);
			mWaitDialog.setIndeterminate(true);
		}

		mWaitDialog.setMessage(message);
		mWaitDialog.show();
	}

	public void hideDialogForUrlCall() {
		if (mWaitDialog != null && mWaitDialog.isShowing())
			mWaitDialog.dismiss();
	}
	
	@Override
	public void handleUrlSuccess(String response, ResponseType responseType) {
	}

	@Override
	public void handleUrlError(String error, int statusCode, ResponseType responseType) {
		reauthenticate(error, statusCode);
	}
	
	private void reauthenticate(String error, int statusCode) {
		// Acts only on status 400 with a JSON body whose errorCode is 1404 or 1406; other errors
		// are ignored, and a non-JSON body or a missing errorCode ends in the JSONException catch.
		if (statusCode == 400) {
			try {
				JSONObject errorData = new JSONObject(error);
				int errorCode = errorData.getInt("errorCode");
				
				if (errorCode == 1404 || errorCode == 1406) {
					
					//if we have enough info here to reauth, do it
					if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
						MyLogger.info(getLogTag(), "reauthenticating...");
					} else { //otherwise show password dialog
						MyLogger.info(getLogTag(), "showing bad password dialog");
						// The cast holds because mContext is this activity.
						Utils.showPasswordDialog((Activity) mContext);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startUpgradePath(ProfileModel otherUser, String origin, boolean resubscribe) {
		Intent intent = new Intent();

		// Both branches use request code 9999, so onActivityResult sees the result of either
		// billing screen.
		if (Utils.shouldSeeCreditCard(mContext)) {
			intent.setClass(mContext, BillingWebActivity.class);
			intent.putExtra("iuid", otherUser != null ? otherUser.getUserID() : null);
			intent.putExtra("origin", origin);
			startActivityForResult(intent, 9999);
		} else {
			intent.setClass(mContext, BillingActivity.class);
			SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);

			// Stored in milliseconds; the default of 0 makes the difference far beyond the
			// two-hour window, so no purchase is pending. Example: a purchase stored 30 minutes
			// ago gives 1,800,000 < 7,200,000, so the dialog shows instead of billing.
			long pendingPurchaseTime = prefs.getLong("pendingPurchase", 0);
			boolean hasPendingPurchase = Math.abs(System.currentTimeMillis() - pendingPurchaseTime) < 7200000 ? true : false;
			if (hasPendingPurchase) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				dialogBuilder.setTitle("Pending Upgrade");
				dialogBuilder.setMessage("Your upgrade request is still being processed through Google. We'll let you know as soon as everything completes.");
				dialogBuilder.setPositiveButton("OK", null);
				dialogBuilder.show();
			} else {
				// otherUser may be null here when the upgrade starts from the menu.
				intent.putExtra("match", otherUser);
				intent.putExtra("origin", origin);
				intent.putExtra("resubscribe", resubscribe);
				startActivityForResult(intent, 9999);
			}
		}
	}
}
