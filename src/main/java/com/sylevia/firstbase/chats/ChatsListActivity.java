/*
 * Shows the user's established chat matches as a list with a live expiry countdown per row.
 * getMatchData starts a GetMatchesTask, whose handleSuccess parses the JSON reply, stores each
 * profile, caches its photo and sorts the list. It then passes a result code through
 * publishProgress to onProgressUpdate, which shows the list, an empty screen, a password dialog or
 * an error toast. Each row owns an UpdateRunnable that reposts itself on the shared timerHandler
 * every second until onDestroy removes all posts. When there are no matches, the first
 * NoMatchesScreenType whose evaluate passes decides which empty screen is shown.
 */
package com.sylevia.firstbase.chats;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.AbstractFirstBaseListActivity;
import com.sylevia.firstbase.EditFullProfileActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The refresh button sends its clicks here through onClick, and getMatchData is the entry point
 * that the base list activity and the refresh path use to load data.
 */
public class ChatsListActivity extends AbstractFirstBaseListActivity implements OnClickListener {

    /**
     * Static and shared by showProgressBox and the chat button, so each new dialog replaces the
     * reference and only the most recent one can be dismissed through it.
     */
    public static ProgressDialog mWaitDialog;
    private View importPanel;
    private Button refreshButton;
    /**
     * Holds the request in flight so that getMatchData can cancel it before starting another.
     */
    private GetMatchesTask task;

    /**
     * Stored as the row view's tag, so a row can be rebound to another match without repeating
     * findViewById.
     */
    private class ViewHolder {

        TextView username;

        ImageView photo;

        TextView expires_at;

        TextView chat_count;

        Button chat_button;

        ImageView favoriteHeart;

        /**
         * One countdown per row view; getView points it at whatever match the row currently shows
         * instead of creating a second runnable.
         */
        UpdateRunnable updateTimer;

    }

    /**
     * Each run lowers the match's remaining time, redraws the expiry text and posts itself again
     * one second later, so it loops until turnOffTimer or onDestroy removes it.
     */
    private class UpdateRunnable implements Runnable {
        ViewHolder holder;

        NowMatchModel match;

        UpdateRunnable(ViewHolder holder, NowMatchModel match) {
            this.holder = holder;
            this.match = match;
        }

        @Override
        public void run() {
            // The match model itself is changed, so the lowered time left stays with the match
            // when its row is rebound or the list is re-sorted.
            match.decrementTimeLeft();
            setExpiredText(holder, match);
            // Reposting from inside run keeps the one-second cycle going; while run executes no
            // other post of this runnable is pending, so there is still at most one.
            timerHandler.postDelayed(this, 1000L);
        }

    }

    public class ChatsListAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by setConnections, so this may be the task's own list or a sorted
         * copy rather than the list created here.
         */
        private List<NowMatchModel> matches = new ArrayList<NowMatchModel>();

        /**
         * Keyed by list position; when the ListView passes a null convertView, the row built
         * earlier for that position, with its holder and runnable, is handed back instead of being
         * inflated again.
         */
        Map<Integer, View> mapMatchesToStashedView = new HashMap<Integer, View>();

        public List<NowMatchModel> getMatches() {
            return matches;
        }

        /**
         * Keeps the given list object itself, so later clear or addConnections calls change that
         * same list.
         */
        public void setConnections(List<NowMatchModel> matches) {
            this.matches = matches;
        }

        public synchronized void resetConnections() {
            this.matches.clear();
        }

        public synchronized void addConnections(List<NowMatchModel> newConnections) {
            this.matches.addAll(newConnections);
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public Object getItem(int position) {
            return matches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids follow the current order rather than the
            // match.
            return position;
        }

        public void clear() {
            matches.clear();
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is the value of Adapter.IGNORE_ITEM_VIEW_TYPE, so the ListView does not recycle
            // these rows, and getView mostly receives a null convertView and relies on the
            // position stash.
            return -1;
        }

        /**
         * Builds a fresh dialog owned by this activity and puts it in the static mWaitDialog,
         * replacing any dialog reference already held there.
         */
        public void showProgressBox(final Context mContext, final String msg) {
            mWaitDialog = new ProgressDialog(ChatsListActivity.this);
            mWaitDialog.setMessage(msg);
            mWaitDialog.setOwnerActivity(ChatsListActivity.this);
            mWaitDialog.show();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NowMatchModel match = matches.get(position);
            ViewHolder holder;
            // There are three ways to get a row: a passed-in convertView, the view stashed for
            // this position, or a new inflation that is then stashed under the position.
            if (convertView == null) {
                // Reuse the view stashed for this position, if any
                if (!mapMatchesToStashedView.containsKey(position)) {
                    convertView = mInflater.inflate(R.layout.chats_list_item, null);
                    holder = new ViewHolder();
                    holder.photo = ((ImageView) convertView.findViewById(R.id.match_picture));
                    holder.favoriteHeart = ((ImageView) convertView.findViewById(R.id.favorite_heart));
                    holder.username = ((TextView) convertView.findViewById(R.id.username));
                    holder.expires_at = ((TextView) convertView.findViewById(R.id.expires_at));
                    holder.chat_count = (TextView) convertView.findViewById(R.id.chat_count);
                    holder.chat_button = (Button) convertView.findViewById(R.id.chat_button);
                    // The runnable starts out bound to the first match shown at this position; the
                    // lines after the branch re-point it on every bind.
                    holder.updateTimer = new UpdateRunnable(holder, match);
                    convertView.setTag(holder);
                    mapMatchesToStashedView.put(position, convertView);
                } else {
                    convertView = mapMatchesToStashedView.get(position);
                    holder = (ViewHolder) convertView.getTag();
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder may come from a stashed or passed-in view last bound to another match, so
            // the countdown is re-aimed before anything is drawn.
            holder.updateTimer.holder = holder;
            holder.updateTimer.match = match;

            holder.username.setText(match.getProfile()
                    .getUsername());
            if (match.getProfile().getFavorited()) {
                holder.favoriteHeart.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the heart's space, so names line up whether or
                // not a profile is favorited.
                holder.favoriteHeart.setVisibility(View.INVISIBLE);
            }

            MyLogger.debug(getLogTag(), "Setting count view for user " + match
                    .getProfile().getNormalizedUserID() + " to control " + holder.chat_count.hashCode());
            // The row's count view is handed to the application object with this user's id, and
            // the returned number sets the label; zero or less leaves it empty. onPause clears
            // these registrations.
            int count = mApp.setUnreadCountViewForUser(match
                            .getProfile().getNormalizedUserID(),
                    holder.chat_count);
            if (count > 0) {
                holder.chat_count
                        .setText("Unread chats : " + count);
            } else {
                holder.chat_count.setText("");
            }
            // Without a photo URI a silhouette is used: a gender of "MALE" in any case gets the
            // male image, and every other value gets the female one.
            if (match.getProfile().getPhotoURI() != null) {
                mApp.photoCache.populateImageViewFromUri(
                        match.getProfile().getPhotoURI(),
                        holder.photo);
            } else {
                if (match.getProfile().getGender().equalsIgnoreCase("MALE")) {
                    holder.photo.setImageResource(R.drawable.silhouette_male);
                } else {
                    holder.photo.setImageResource(R.drawable.silhouette_female);
                }
            }

            // Opens the chat for this row's match. A progress dialog is shown, and a worker thread
            // checks the XMPP connection; if it is null, unauthenticated or disconnected, it
            // reauthenticates and logs in before starting ChatActivity with enableSend and the
            // match.
            holder.chat_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connect to Chat.
                    mWaitDialog = new ProgressDialog(ChatsListActivity.this);
                    mWaitDialog.setMessage("Connecting to Chat Server...");
                    mWaitDialog.setOwnerActivity(ChatsListActivity.this);
                    mWaitDialog.show();
                    // The connection check and login run on a separate thread rather than in the
                    // click callback.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ChatsListActivity.this, ChatActivity.class);
                            if (mApp.connection == null ||
                                    !mApp.connection.isAuthenticated() ||
                                    !mApp.connection.isConnected()) {
                                // Reauthentication runs first, but only the result of loginToXMPP
                                // decides between the reconnect dialog and opening the chat.
                                mApp.reauthAndLoginToXMPPSafe(ChatsListActivity.this);
                                if (!mApp.loginToXMPP(ChatsListActivity.this, 0)) {
                                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                                        mWaitDialog.dismiss();
                                    }
                                    mApp.showReconnectDialog(ChatsListActivity.this);
                                } else {
                                    if (mWaitDialog != null && mWaitDialog.isShowing()) {
                                        mWaitDialog.dismiss();
                                    }
                                    intent.putExtra("enableSend", true);
                                    intent.putExtra("match", match);
                                    startActivity(intent);
                                }
                            } else {
                                mWaitDialog.dismiss();
                                intent.putExtra("enableSend", true);
                                intent.putExtra("match", match);
                                startActivity(intent);
                            }
                        }
                    };
                    t.start();

                }
            });
            // A tap on the photo opens the match's profile screen, the same target as a tap on the
            // whole list item.
            holder.photo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatsListActivity.this, ViewChatMatchActivity.class);
                    intent.putExtra("match", match);
                    startActivity(intent);
                }
            });


            // The text is drawn at once, so the row is correct before the first timer tick one
            // second later.
            setExpiredText(holder, match);
            // turnOnTimer removes any pending post of this runnable first, so binding the same row
            // again does not make its countdown run twice as fast.
            turnOnTimer(holder.updateTimer);

            return convertView;
        }
    }

    /**
     * handleSuccess and handleError run the parsing and retry logic and report through the codes
     * below, which onProgressUpdate turns into screen changes.
     */
    private class GetMatchesTask extends AbstractWebRequestTask {

        private static final int SHOW_BAD_PHOTO = 0;

        private static final int SUCCESS = 1;

        private static final int SHOW_PASSWORD_DIALOG = 2;

        private static final int ERROR = 3;

        /**
         * Filled by handleSuccess and given to the adapter by reference on SUCCESS, so the adapter
         * then works on this list.
         */
        protected List<NowMatchModel> matches = new ArrayList<NowMatchModel>();

        /**
         * Counts entries whose workflowStatus is "established" in any case; on SUCCESS with a
         * non-empty list it becomes the springboard's chat callout count.
         */
        private int liveCount = 0;

        public GetMatchesTask(String serviceName, Map<String, String> params) {
            super(serviceName, params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case SHOW_BAD_PHOTO:
                    try {
                        mApp.showBadPhotoDialog((Activity) mContext);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case SUCCESS:
                    // An empty result shows the empty screen chosen in handleSuccess through
                    // mNoMatchesScreen, and leaves the callout count unchanged.
                    if (matches.size() == 0) {
                        setEmptyView();
                    } else {
                        setShowContentView();
                        chatsListAdapter.setConnections(matches);
                        chatsListAdapter.notifyDataSetChanged();
                        SpringboardActivity.mChatsCalloutCount = liveCount;
                        SpringboardActivity.updateCalloutResultsInUi(mContext);
                    }

                    break;
                case SHOW_PASSWORD_DIALOG:
                    setEmptyView();
                    Utils.showPasswordDialog((Activity) mContext);
                    break;
                case ERROR:
                    // The empty screen replaces the view only while still loading, so a failed
                    // refresh keeps a list that is already shown.
                    if (mState == LOADING) {
                        setEmptyView();
                    }
                    // The toast appears only when this window has focus, so a failure that
                    // finishes after the user has left this screen shows nothing.
                    if (hasWindowFocus()) {
                        Toast.makeText(mContext, "There was an error getting your chats",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        @Override
        protected void handleSuccess(String response) {

            try {
                boolean returnedMatches = true;

                JSONObject jsonObject = new JSONObject(response);
                // A false flag only queues the bad-photo dialog; parsing continues. A missing key
                // throws JSONException, which ends the parse before SUCCESS is published.
                if (!jsonObject.getBoolean("ctl_hasValidPhoto")) {
                    publishProgress(SHOW_BAD_PHOTO);
                }

                jsonObject = new JSONObject(response);
                JSONArray jArray = jsonObject.getJSONArray("matches");
                if (new JSONObject(response).getJSONArray("matches").length() == 0) {
                    returnedMatches = false;
                }

                // Picks the empty screen from counts.EXPIRED. For example, the constants are tried
                // in order EditProfile, EditPreferences, MatchHistory, and if only the last one's
                // evaluate passes for that count, MatchHistory is chosen.
                if (!returnedMatches) {
                    mNoMatchesScreen = null;
                    int expiredConnections = jsonObject.getJSONObject("counts")
                            .getInt("EXPIRED");

                    for (NoMatchesScreenType s : NoMatchesScreenType.values()) {
                        if (s.evaluate(mContext, expiredConnections)) {
                            mNoMatchesScreen = s;
                            break;
                        }
                    }

                    // If no constant's condition holds, EditPreferences is used.
                    if (mNoMatchesScreen == null) {
                        mNoMatchesScreen = NoMatchesScreenType.EditPreferences;
                    }
                } else {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json = jArray.getJSONObject(i);
                        MyLogger.debug(ChatsListActivity.this.getLogTag(), "Handling entry:\n" + jArray.getString(i));
                        NowMatchModel n = new NowMatchModel(json);
                        // Example: three entries with statuses "ESTABLISHED", "established" and
                        // "expired" give liveCount 2. A missing workflowStatus throws, and the
                        // whole parse stops.
                        if (json.getString("workflowStatus").equalsIgnoreCase("established")) {
                            liveCount += 1;
                        }
                        matches.add(n);
                        // Each profile is saved and its photo cache is filled before the list is
                        // shown, so rows can load the photo through the cache.
                        ProfileFacade.commit((Activity) mContext, n.getProfile());
                        mApp.photoCache.cachePhoto(n.getProfile().getPhotoURI());
                    }
                }
                // The sort also runs on an empty list, so SUCCESS is published in both branches.
                Collections.sort(matches, NowMatchModel.EXPIRATION_SORT_COMPARATOR);
                publishProgress(SUCCESS);
            } catch (JSONException e) {
                // On a parse failure nothing is published, so none of the onProgressUpdate
                // branches runs and the screen stays as it was.
                e.printStackTrace();
            }

        }

        @Override
        protected void handleError(String response, int responseCode) {
            // For a 400 reply whose errorCode is 1404 or 1406, a successful reauthentication
            // starts a new getMatchData, which cancels the request held in task; otherwise the
            // password dialog is shown. Every other status, code or unreadable body ends in ERROR.
            if (responseCode == 400) {
                try {
                    int code = new JSONObject(response).getInt("errorCode");
                    if ((code == 1404)
                            || (code == 1406)) {
                        if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
                            MyLogger.info(ChatsListActivity.this.getLogTag(), "reauthenticated");
                            ChatsListActivity.this.getMatchData();
                            return;
                        }
                        MyLogger.info(ChatsListActivity.this.getLogTag(), "showing bad password dialog");
                        publishProgress(SHOW_PASSWORD_DIALOG);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            publishProgress(ERROR);

        }

    }

    ChatsListAdapter chatsListAdapter;

    /**
     * These request codes are matched in onActivityResult to decide when this screen finishes.
     */
    private static final int EDIT_PREF_OR_PROF_RESULT = 0;

    private static final int MATCH_HISTORY_RESULT = 1;

    /**
     * Updated by handleSuccess whenever the reply has no matches, and read by setEmptyView().
     */
    private NoMatchesScreenType mNoMatchesScreen = NoMatchesScreenType.EditPreferences;

    int tryNumber = 0;

    private JSONObject response;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper, and every row
     * countdown runs there.
     */
    Handler timerHandler = new Handler();

    protected void setExpiredText(ViewHolder holder, NowMatchModel match) {
        holder.expires_at
                .setText(Utils.expiryStringFromTimeLeft(match.getTimeLeftInMillis()));
    }

    /**
     * Removing before posting keeps at most one pending post per runnable.
     */
    protected void turnOnTimer(UpdateRunnable updateTimer) {
        if (timerHandler != null) {
            turnOffTimer(updateTimer);
            timerHandler.postDelayed(updateTimer, 1000L);
        }
    }

    protected void turnOffTimer(UpdateRunnable updateTimer) {
        timerHandler.removeCallbacks(updateTimer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chats_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on cacheViewHandles having set refreshButton during super.onCreate; without that
        // this line throws.
        refreshButton.setOnClickListener(this);

        chatsListAdapter = new ChatsListAdapter();
        setListAdapter(chatsListAdapter);
        this.getListView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View childView,
                                    int position, long id) {
                Intent intent = new Intent(mContext, ViewChatMatchActivity.class);
                intent.putExtra("match", (NowMatchModel) chatsListAdapter.getItem(position));
                startActivity(intent);
            }
        });

        addView();
        FlurryAgent.onPageView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdowns have changed the time left while the screen was away, so sortMatches
        // reorders the adapter's current list on return.
        sortMatches(chatsListAdapter.getMatches());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the unread-count views registered in getView while this screen is not visible.
        mApp.clearUnreadCountViewsByUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rows' countdowns repost themselves each second until removed here
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setEmptyView() {
        setEmptyView(mNoMatchesScreen);
    }

    /**
     * Shows the chosen empty screen, hides the list, header and loading views, and sets NO_MATCHES
     * so that a later ERROR no longer switches views.
     */
    public void setEmptyView(NoMatchesScreenType noMatchesScreen) {
        addView("Empty");
        noMatchesScreen.showNoChatsScreen(this, importPanel, response);

        mEmptyProgress.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
        findViewById(R.id.loading_container).setVisibility(View.GONE);
        findViewById(R.id.no_match_image).setVisibility(View.VISIBLE);
        this.getListView().setVisibility(View.GONE);
        findViewById(R.id.list_header).setVisibility(View.GONE);
        mState = NO_MATCHES;
    }

    @Override
    protected void setShowContentView() {
        super.setShowContentView();
        addView("List");
    }

    /**
     * Builds the ListMatchesInStateService request for established matches in JSON. A missing
     * token or user id in the preferences is sent as the literal string "NULL".
     */
    @Override
    public void getMatchData() {
        StringBuilder builder = new StringBuilder("https://");
        builder.append(getString(R.string.api_server));
        builder.append("/ListMatchesInStateService");
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
        Map<String, String> args = new HashMap<String, String>();
        args.put("s", "ESTABLISHED");
        args.put("size", "LARGE");
        args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
        args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
        args.put("aid", mApp.APP_API_ID);
        args.put("rf", "JSON");

        // Cancelling first means only the newest request feeds the adapter.
        if (task != null) {
            task.cancel(true);
        }

        task = new GetMatchesTask(builder.toString(), args);
        task.execute();
    }

    /**
     * Copies the adapter's list, sorts the copy and installs it, so the list the adapter held
     * before, such as the task's, is not reordered in place.
     */
    protected void sortMatches(List<NowMatchModel> connections) {
        List<NowMatchModel> sortedCopy = new ArrayList<NowMatchModel>(chatsListAdapter.getMatches()
                .size());
        sortedCopy.addAll(chatsListAdapter.getMatches());
        Collections.sort(sortedCopy, NowMatchModel.EXPIRATION_SORT_COMPARATOR);
        chatsListAdapter.setConnections(sortedCopy);
        chatsListAdapter.notifyDataSetChanged();
    }

    /**
     * Each constant supplies its stub ids, its display condition and its button action;
     * handleSuccess relies on the declaration order because the first constant whose condition
     * passes wins.
     */
    enum NoMatchesScreenType {

        EditProfile {
            @Override
            public void showNoChatsScreen(final Activity context, View importPanel,
                                          JSONObject response) {
                ((AbstractFirstBaseListActivity) context).addView("Empty_EditProf");
                Button button = (Button) inflateViewStubOrGetView(context)
                        .findViewById(R.id.no_chats_edit_profile);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AbstractFirstBaseListActivity) context).addClick("Empty_EditProf");
                        Intent intent = new Intent(context,
                                EditFullProfileActivity.class);
                        intent.putExtra("profile", true);
                        SharedPreferences prefs = context.getSharedPreferences(
                                "profile", Context.MODE_PRIVATE);
                        // The stored profile preferences are sent to the editor as one JSON
                        // string.
                        intent.putExtra("json", new JSONObject(prefs.getAll())
                                .toString());
                        // A RESULT_OK return with this code finishes the chats screen in
                        // onActivityResult.
                        context.startActivityForResult(intent,
                                EDIT_PREF_OR_PROF_RESULT);
                    }
                });
            }

            @Override
            public int getViewStubId() {
                return R.id.no_chats_viewstub_edit_profile;
            }

            @Override
            public int getInflatedViewStubId() {
                return R.id.no_chats_viewstub_scenario_one;
            }

            @Override
            public boolean evaluate(Context context, int expiredConnections) {
                return (Utils.shouldSeeNoChatsEditProfile(context, expiredConnections));
            }
        },
        EditPreferences {
            @Override
            public void showNoChatsScreen(final Activity context, View importPanel,
                                          JSONObject response) {
                ((AbstractFirstBaseListActivity) context).addView("Empty_EditPrefs");
                Button button = (Button) inflateViewStubOrGetView(context)
                        .findViewById(R.id.no_chats_edit_preferences);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AbstractFirstBaseListActivity) context).addClick("Empty_EditPrefs");
                        Intent intent = new Intent(context,
                                EditFullProfileActivity.class);
                        SharedPreferences prefs = context.getSharedPreferences(
                                "profile", Context.MODE_PRIVATE);
                        intent.putExtra("json", new JSONObject(prefs.getAll())
                                .toString());
                        // The preferences flag, instead of the profile flag, is what separates
                        // this editor launch from EditProfile's.
                        intent.putExtra("preferences", true);
                        context.startActivityForResult(intent,
                                EDIT_PREF_OR_PROF_RESULT);
                    }
                });
            }

            @Override
            public int getViewStubId() {
                return R.id.no_chats_viewstub_edit_preferences;
            }

            @Override
            public int getInflatedViewStubId() {
                return R.id.no_chats_viewstub_scenario_onehalf;
            }

            @Override
            public boolean evaluate(Context context, int expiredConnections) {
                return (Utils.shouldSeeNoChatsEditPreferences(context,
                        expiredConnections));
            }
        },

        MatchHistory {
            @Override
            public void showNoChatsScreen(final Activity context, View importPanel,
                                          JSONObject response) {
                ((AbstractFirstBaseListActivity) context).addView("Empty_MatchHistory");
                Button button = (Button) inflateViewStubOrGetView(context)
                        .findViewById(R.id.no_chats_match_history);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AbstractFirstBaseListActivity) context).addClick("Empty_MatchHistory");
                        Intent intent = new Intent(context,
                                ConnectionsPagerActivity.class);
                        // Any return with this code finishes the chats screen, whatever the result
                        // code.
                        context.startActivityForResult(intent,
                                MATCH_HISTORY_RESULT);
                    }
                });
            }

            @Override
            public int getViewStubId() {
                return R.id.no_chats_viewstub_match_history;
            }

            @Override
            public int getInflatedViewStubId() {
                return R.id.no_chats_viewstub_scenario_two;
            }

            @Override
            public boolean evaluate(Context context, int expiredConnections) {
                return (Utils.shouldSeeNoChatsMatchHistory(expiredConnections));
            }
        };

        public abstract void showNoChatsScreen(Activity context, View importPanel,
                                               JSONObject response);

        public abstract int getViewStubId();

        public abstract int getInflatedViewStubId();

        public abstract boolean evaluate(Context context, int expiredConnections);

        /**
         * The first call finds the ViewStub and inflates it, which takes the stub out of the
         * layout; later calls no longer find the stub id and use the view found under
         * getInflatedViewStubId.
         */
        public View inflateViewStubOrGetView(Activity context) {
            View importPanel;
            if (context.findViewById(getViewStubId()) != null) {
                importPanel = ((ViewStub) context.findViewById(getViewStubId()))
                        .inflate();
            } else {
                importPanel = context.findViewById(getInflatedViewStubId());
            }

            return importPanel;
        }

    }

    @Override
    public void onClick(View view) {
        // Only the refresh button is handled: the loading view is shown before the reload starts.
        switch (view.getId()) {
            case R.id.refresh:
                setLoadingView();
                refresh();
                break;
        }
    }

    @Override
    protected void cacheViewHandles() {
        super.cacheViewHandles();
        refreshButton = (Button) this.findViewById(R.id.refresh);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After editing the profile or preferences, the screen finishes only on RESULT_OK; after
        // match history it always finishes.
        switch (requestCode) {
            case EDIT_PREF_OR_PROF_RESULT:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case MATCH_HISTORY_RESULT:
                finish();
                break;
        }
    }

}
