/*
 * Base list screen that manages a three-state empty view (loading, no matches, content), loads its
 * data through the subclass's getMatchData, and supplies the shared options menu, analytics
 * counters, a wait dialog for URL calls and the premium upgrade flow. onCreate sets the layout
 * from getLayoutId, creates the single-thread executor and handler, and caches the view handles
 * that the state methods rely on. onResume calls refresh, which shows the loading view and posts
 * getMatchData. The subclass is expected to finish by calling setShowContentView or setEmptyView.
 * startUpgradePath launches a billing screen with request code 9999, and that result is handled in
 * onActivityResult.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.billing.BillingActivity;
import com.sylevia.firstbase.billing.BillingWebActivity;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.StatsHelper;
import com.sylevia.firstbase.util.Utils;

import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFirstBaseListActivity extends ListActivity implements FirstBaseActivity {

  /**
   * Shared by every instance and reassigned from getApplication in each onCreate.
   */
  protected static FirstBaseApplication mApp;
  /**
   * Formats as month/day/year, a comma, then 12-hour time with an AM/PM marker. The instance is
   * static, so every subclass shares the same SimpleDateFormat.
   */
  protected static SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy',' h:mm a");
  protected Context mContext;
  protected LayoutInflater mInflater;
  protected ProgressBar mEmptyProgress;
  protected TextView mEmptyText;
  /**
   * A single-thread executor, so submitted tasks run one at a time in the order they were
   * submitted.
   */
  protected ExecutorService mWebThread;
  protected Handler mHandler;
  protected ProgressDialog mWaitDialog;
  protected Button homeLink;
  /**
   * Holds one of the three constants below and is kept in step by setLoadingView, setEmptyView and
   * setShowContentView.
   */
  protected int mState = LOADING;
  protected static final int LOADING = 0;
  protected static final int NO_MATCHES = 1;
  protected static final int SHOW_CONTENT = 2;
  protected View loadingContainer;
  protected View noMatchContainer;
  protected View listHeader;
  /**
   * Starts true so the first onResume always loads. refresh clears it, and subclasses can set it
   * again to force a full reload on the next resume.
   */
  protected boolean refreshMatchesOnResume = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFormat(PixelFormat.RGBA_8888);
    // Must run before cacheViewHandles, because findViewById only finds views once the layout is
    // set.
    setContentView();
    mWebThread = Executors.newSingleThreadExecutor();
    mContext = this;
    mInflater = LayoutInflater.from(mContext);
    mHandler = new Handler();
    mApp = ((FirstBaseApplication) getApplication());
    cacheViewHandles();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (refreshMatchesOnResume) {
      refresh();
    }
    if (mWaitDialog != null && mWaitDialog.isShowing()) {
      mWaitDialog.dismiss();
    }
  }

  protected final void refresh() {
    // A resume-triggered refresh always shows the loading view. A later refresh that already has
    // content keeps the list visible while new data loads.
    if (mState != SHOW_CONTENT || refreshMatchesOnResume) {
      setLoadingView();
    }
    // Posting defers getMatchData until after the current lifecycle callback returns, so the
    // loading view is laid out before loading starts.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        getMatchData();
      }
    });
    refreshMatchesOnResume = false;
  }

  protected abstract int getLayoutId();

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The logout item is always hidden, even though onOptionsItemSelected still handles it.
    if (menu.findItem(R.id.menu_logout) != null) {
      menu.findItem(R.id.menu_logout).setVisible(false);
    }
    // The upgrade item is shown only to non-premium users. Any exception, such as findItem
    // returning null, leaves the menu unchanged.
    try {
      boolean premium = Utils.isUserPremium(mContext);
      menu.findItem(R.id.menu_upgrade).setVisible(premium ? false : true);
    } catch (Exception e) {
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.menu_logout:
        MyLogger.debug(getLogTag(), "Received logout request");
        // Does nothing unless both the auth token and user id are stored (see isLoggedIn).
        if (isLoggedIn()) {
          mApp.setAuthTokenAndAccountInfoFlag(null, null, true, true, true);
          FirstBaseApplication app = (FirstBaseApplication) getApplication();
          app.logout();
          // When this activity is embedded in a parent, the parent is finished so the whole
          // container closes before the start screen opens.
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
        startUpgradePath(null, "menu", false);
        break;
      case R.id.menu_invite:
        addRawStat("ContextMenu_Share_CLICK");
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");

        String emailTitle = "Come join me on SyleVia: the mobile matchmaker!";
        mail.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        mail.putExtra(
                Intent.EXTRA_TEXT,
                "Come join me on SyleVia: the mobile matchmaker! \n\n"
                        + "SyleVia is the #1 app in making introductions to great people nearby.  Wherever you go, whatever you're doing, "
                        + "they'll find the exact right person for you and introduce you to each other. \n\n"
                        + "Download SyleVia on Android: " + getString(R.string.landing_server) + "android \n \n"
                        + "Download SyleVia on iPhone: " + getString(R.string.landing_server) + "store/iphone");

        startActivity(Intent.createChooser(mail, "Choose an e-mail client:"));
        break;
      case R.id.menu_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        break;
      case R.id.menu_help:
        addRawStat("ContextMenu_Help_CLICK");
        Intent i = new Intent(this, HelpActivity.class).putExtra("internalPage", R.raw.help);
        startActivity(i);
        break;
      case R.id.menu_home:
        addRawStat("ContextMenu_Home_CLICK");
        Intent intent = new Intent(this, SpringboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }

  private void setContentView() {
    setContentView(getLayoutId());
  }

  @Override
  public String getLogTag() {
    return this.getClass().getSimpleName();
  }

  protected boolean isLoggedIn() {
    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
    // Both keys must be present. A stored token without a user id counts as logged out.
    return prefs.contains(getString(R.string.auth_token)) && prefs.contains(getString(R.string.user_id));
  }

  protected abstract void getMatchData();

  /**
   * setEmptyView, setLoadingView and setShowContentView each make exactly one of the three areas
   * visible, and the list header is shown only with content. They dereference the cached handles,
   * so they need cacheViewHandles to have found those views.
   */
  protected void setEmptyView() {
    mEmptyProgress.setVisibility(View.GONE);
    mEmptyText.setVisibility(View.GONE);
    loadingContainer.setVisibility(View.GONE);
    noMatchContainer.setVisibility(View.VISIBLE);
    getListView().setVisibility(View.GONE);
    if (listHeader != null) {
      listHeader.setVisibility(View.GONE);
    }
    mState = NO_MATCHES;
  }

  protected void setLoadingView() {
    mEmptyProgress.setVisibility(View.VISIBLE);
    mEmptyText.setVisibility(View.VISIBLE);
    loadingContainer.setVisibility(View.VISIBLE);
    noMatchContainer.setVisibility(View.GONE);
    getListView().setVisibility(View.GONE);
    if (listHeader != null) {
      listHeader.setVisibility(View.GONE);
    }
    mState = LOADING;
  }

  protected void setShowContentView() {
    mEmptyProgress.setVisibility(View.GONE);
    mEmptyText.setVisibility(View.GONE);
    loadingContainer.setVisibility(View.GONE);
    noMatchContainer.setVisibility(View.GONE);
    getListView().setVisibility(View.VISIBLE);
    if (listHeader != null) {
      listHeader.setVisibility(View.VISIBLE);
    }
    mState = SHOW_CONTENT;
  }

  protected void cacheViewHandles() {
    mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
    mEmptyText = (TextView) findViewById(R.id.emptyText);
    homeLink = (Button) findViewById(R.id.header_button);
    // The header button is optional in the layout. When present, it returns to the springboard and
    // clears the activities above it.
    if (homeLink != null) {
    homeLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(mContext, SpringboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setAction("com.firstbase.CLEAR_TOP");
        startActivity(i);
      }
      });
    }
    loadingContainer = findViewById(R.id.loading_container);
    noMatchContainer = findViewById(R.id.no_match_image);
    listHeader = findViewById(R.id.list_header);
  }

  protected void showWaitingDialog(String message) {
    // The dialog is created once and reused, so later calls only change its message.
    if (mWaitDialog == null) {
      mWaitDialog = new ProgressDialog(mContext);
      mWaitDialog.setIndeterminate(true);
    }
    mWaitDialog.setMessage(message);
    mWaitDialog.show();
  }

  protected void showWaitingDialog() {
    showWaitingDialog("Loading...");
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
    // 9999 is the request code used by startUpgradePath. A result code of 1 marks the user premium
    // locally.
    if (requestCode == 9999) {
      if (resultCode == 1) {
        Utils.setUserPremium(mContext, true);
        Toast.makeText(mContext, "You're already a Premium Member! Enjoy!", Toast.LENGTH_LONG).show();
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////
  // STATISTICS TRACKING
  // ///////////////////////////////////////////////////////////////

  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  /**
   * Records the key exactly as given, with no class-name prefix.
   */
  public void addRawStat(String key) {
    StatsHelper.addStat(this, key);
  }

  /**
   * Records two counters, for example "WinkSent" and "WinkSent_UNIQUE".
   */
  public void addRawStatWithUnique(String key) {
    addRawStat(key);
    StatsHelper.addStat(this, key + "_UNIQUE");
  }
  
  /**
   * The following methods prefix keys with the simple class name. For a class named MatchList,
   * addView("Map") records "MatchList_Map_VIEW" and addClick("Ok") records "MatchList_Ok_CLICK".
   */
  public void addStat(String key) {
    StatsHelper.addStat(this, getClassName() + "_" + key);
  }

  public void addView(String key) {
    StatsHelper.addStat(this, getClassName() + "_" + key + "_VIEW");
  }

  public void addView() {
    StatsHelper.addStat(this, getClassName() + "_VIEW");
  }
  
  public void addClick(String buttonName) {
    StatsHelper.addStat(this, getClassName() + "_" + buttonName + "_CLICK");
  }

  @Override
  public void showDialogForUrlCall(String message) {
    if (mWaitDialog == null) {
      mWaitDialog = new ProgressDialog(mContext);
      mWaitDialog.setIndeterminate(true);
    }
    mWaitDialog.setMessage(message);
    mWaitDialog.show();
  }

  @Override
  public void hideDialogForUrlCall() {
    if (mWaitDialog != null) {
      mWaitDialog.dismiss();
    }
  }

  @Override
  public void handleUrlSuccess(String jsonResponse, ResponseType response) {
  }

  @Override
  public void handleUrlError(String jsonResponse, int errorCode, ResponseType response) {
    // The base error handling only attempts re-authentication. Subclasses add their own handling
    // after calling this.
    reauthenticate(jsonResponse, errorCode);
  }

  private void reauthenticate(String jsonResponse, int errorCode) {
    // Only HTTP 400 responses are inspected. The JSON body's errorCode must be 1404 or 1406. Any
    // other code, or a body without that field, is ignored, and JSON failures are only printed.
    if (errorCode == 400) {
      int apiErrorCode;
      try {
        apiErrorCode = new JSONObject(jsonResponse).getInt("errorCode");
        if (apiErrorCode == 1404 || apiErrorCode == 1406) {
          // A false return means re-authentication could not start, so the user is asked for their
          // password instead.
          if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
            MyLogger.info(getLogTag(), "reauthenticating...");
          } else {
            MyLogger.info(getLogTag(), "showing bad password dialog");            
            Utils.showPasswordDialog((Activity) mContext);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void startUpgradePath(ProfileModel otherUser, String origin, boolean resubscribe) {
    if (Utils.isUserPremium(mContext)) {
      Toast.makeText(this, "You have already upgraded.", Toast.LENGTH_LONG).show();
    } else {
      final Intent intent = new Intent();
      // There are two billing routes. The web route receives the other user's id as "iuid", while
      // the in-app route receives the whole profile as "match".
      if (Utils.shouldSeeCreditCard(mContext)) {
        intent.setClass(mContext, BillingWebActivity.class);
        intent.putExtra("iuid", otherUser == null ? null : otherUser.getUserID());
        intent.putExtra("origin", origin);
        startActivityForResult(intent, 9999);
      } else {
        intent.setClass(mContext, BillingActivity.class);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        long pendingPurchaseTime = prefs.getLong("pendingPurchase", 0);
        // A purchase counts as pending when its stored timestamp is within 2 hours (7,200,000 ms)
        // of now in either direction. When no timestamp is stored, the default 0 gives a huge
        // difference, so there is no pending purchase.
        boolean hasPendingPurchase = Math.abs(System.currentTimeMillis() - pendingPurchaseTime) < (2 * 60 * 60 * 1000);

        if (hasPendingPurchase) {
          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          builder.setTitle("Pending Upgrade");
          builder.setMessage("Your upgrade request is still being processed through Google. We'll let you know as soon as everything completes.");
          builder.setPositiveButton("OK", null);
          builder.show();
        } else {
          intent.putExtra("match", otherUser);
          intent.putExtra("origin", origin);
          intent.putExtra("resubscribe", resubscribe);
          startActivityForResult(intent, 9999);
        }
      }
    }
  }
}
