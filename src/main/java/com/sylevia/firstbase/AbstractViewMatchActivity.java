/*
 * Shows a single match's profile, taken from the "match" intent extra, by inflating a ViewMatch
 * into the root layout. Each display records a view statistic and logs a "View" connection both to
 * the server and to the local store. URL responses for wink, favorite and block update the shown
 * profile or notify the user. Messaging is limited to premium users: others go through the upgrade
 * flow, and its result code decides in onActivityResult whether the compose screen opens.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.connections.VisitedPagerItem;
import com.sylevia.firstbase.db.ConnectionFacade;
import com.sylevia.firstbase.db.IProfileModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.inbox.ComposeMessageActivity;
import com.sylevia.firstbase.inbox.MessageModel;
import com.sylevia.firstbase.tasks.UpdateConnectionTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;
import com.sylevia.firstbase.viewmatch.ViewMatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractViewMatchActivity extends AbstractFirstBaseActivity {
  protected static final int LOADING = 0;
  protected static final int NO_MATCHES = 1;
  protected static final int SHOW_CONTENT = 2;
  public static int USER_CHANGED_RESULT_CODE = 1;
  protected ViewMatch viewMatch;
  protected IProfileModel currentlyShownMatch;
  protected TextView username;
  protected String userID;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before displayMatch, which reads currentlyShownMatch set here.
    handleExtras();
    displayMatch();
  }

  protected void displayMatch() {
    if (currentlyShownMatch != null) {
      showMatch(currentlyShownMatch);
    } else {
      MyLogger.info(getLogTag(), "match is null");
    }
  }

  protected void addConnectionView() {
    // Skipped when the profile has no user id, since both the server task and the local commit are
    // keyed by it.
    if (currentlyShownMatch != null && currentlyShownMatch.getProfile().getUserID() != null) {
      UpdateConnectionTask addView = new UpdateConnectionTask(mContext, ResponseType.AddConnectionView);
      addView.setConnectionType("View");
      addView.setAction("ADD");
      addView.setToUserID(currentlyShownMatch.getProfile().getUserID());
      addView.execute();
      // Records the view locally with the current time, independently of whether the server call
      // succeeds.
      ConnectionFacade.commit((Activity) mContext, currentlyShownMatch.getProfile().getUserID(),
              VisitedPagerItem.ToggleType.Viewed, System.currentTimeMillis());
    }
  }

  protected void handleExtras() {
    currentlyShownMatch = (IProfileModel) getIntent().getParcelableExtra("match");
  }

  @Override
  protected void setContentView() {
    LayoutInflater inflater = getLayoutInflater();
    View contentView = inflater.inflate(getViewId(), null);
    setContentView(contentView);
  }

  @Override
  protected int getViewId() {
    return R.layout.viewprofile;
  }

  @Override
  protected boolean needToBeLoggedIn() {
    return false;
  }

  @Override
  public void cacheViewHandles() {
    super.cacheViewHandles();
    username = (TextView) findViewById(R.id.username);
  }

  protected void showMatch(IProfileModel match) {
    // Removes the previous ViewMatch so that showing another match replaces the view instead of
    // stacking a second one.
    if (viewMatch != null) {
      ((LinearLayout) findViewById(R.id.root)).removeView(viewMatch);
    }
    viewMatch = new ViewMatch(this, match);
    ((LinearLayout) findViewById(R.id.root)).addView(viewMatch);
    addView();
    FlurryAgent.onPageView();
    username.setText(match.getProfile().getUsername());
    addConnectionView();
  }

  // ///////////////////////////////////////////////////////////////////////////////
  // URL handlers
  // ///////////////////////////////////////////////////////////////
  @Override
  public void handleUrlSuccess(String jsonResponse, ResponseType response) {
    switch (response) {
      case SendWink:
        handleSendWinkSuccess(jsonResponse);
        break;
      case FavoriteUser:
        handleFavoriteSuccess(jsonResponse);
        break;
      case BlockUser:
        handleBlockSuccess(jsonResponse);
        break;
      default:
        break;
    }
  }

  @Override
  public void handleUrlError(String jsonResponse, int errorCode, ResponseType response) {
    // The parent's error handling runs first. A toast is shown only for a failed wink.
    super.handleUrlError(jsonResponse, errorCode, response);
    switch (response) {
      case SendWink:
        Toast.makeText(mContext, "There was an error sending your message. Try again later.", Toast.LENGTH_LONG).show();
        break;
      default:
        break;
    }
  }

  private void handleFavoriteSuccess(String jsonResponse) {
    try {
      JSONObject object = new JSONObject(jsonResponse);
      // The server's "connected" flag is the new favorite state. If parsing throws, neither the
      // profile nor the store is changed.
      boolean isFavorited = object.getBoolean("connected");
      currentlyShownMatch.getProfile().setFavorited(isFavorited);
      ProfileFacade.commit((Activity) mContext, currentlyShownMatch.getProfile());
    } catch (Exception e) {
    }
  }

  private void handleBlockSuccess(String jsonResponse) {
    try {
      JSONObject object = new JSONObject(jsonResponse);
      boolean isBlocked = object.getBoolean("connected");
      currentlyShownMatch.getProfile().setBlocked(isBlocked);
      ProfileFacade.commit((Activity) mContext, currentlyShownMatch.getProfile());
    } catch (Exception e) {
    }
  }

  private void handleSendWinkSuccess(String jsonResponse) {
    MessageModel resultMessage = null;
    try {
      resultMessage = new MessageModel(new JSONObject(jsonResponse), currentlyShownMatch.getProfile());
    } catch (JSONException e) {
      MyLogger.error(getLogTag(), "Error parsing json response");
    }
    // The user id is added to winkedUsers even when the response failed to parse.
    mApp.winkedUsers.add(currentlyShownMatch.getProfile().getUserID());
    // Only an explicit DRAFT status closes the screen. An unparsable response falls through and is
    // counted and announced as a sent wink.
    if (resultMessage != null && "DRAFT".equalsIgnoreCase(resultMessage.getStatus())) {
      Toast.makeText(mContext, "Draft saved.", Toast.LENGTH_LONG).show();
      finish();
    } else {
      addRawStatWithUnique("WinkSent");
      Toast.makeText(mContext, "Wink successfully sent to " + currentlyShownMatch.getProfile().getUsername() + ".", Toast.LENGTH_LONG)
              .show();
    }
  }

  public void sendMessage() {
    // Non-premium users go to the upgrade flow, and onActivityResult resumes composing if the
    // upgrade returns result code 1 or 2.
    if (Utils.isUserPremium(mContext)) {
      startSendMessage();
    } else {
      startUpgradePath(currentlyShownMatch.getProfile(), "profile", false);
    }
  }

  private void startSendMessage() {
    Intent i = new Intent(mContext, ComposeMessageActivity.class);
    i.putExtra("match", currentlyShownMatch.getProfile());
    startActivity(i);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // This replaces the parent's result handling. Code 1 marks the user premium and then opens
    // compose. Code 2 opens compose without changing the premium flag.
    if (requestCode == 9999) {
      if (resultCode == 1) {
        Utils.setUserPremium(mContext, true);
        startSendMessage();
      } else if (resultCode == 2) {
        startSendMessage();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }
}
