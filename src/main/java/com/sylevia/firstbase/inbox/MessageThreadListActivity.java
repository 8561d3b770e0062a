/*
 * Shows the user's inbox, drafts and sent threads as one paged, filterable list, and lets the user
 * open, check, mark and delete them. getMatchData builds a ListInboxThreadsService request and
 * runs a GetThreadsTask. That task stores the parsed threads per folder in ThreadsAdapter, whose
 * active list is the current folder's threads narrowed by the current message filter and is
 * rebuilt on every notifyDataSetChanged. Scrolling to the bottom appends the next page of ten,
 * counted per folder in pageNumberMap and stopped by hasReachedEnd. Checked threads are kept per
 * folder in checkedThreadIDs and sent by updateThreads, while the markThreadsRead,
 * markThreadsUnread and deleteThreads overrides apply such changes to the cached lists and keep
 * the shared inbox callout count in step.
 */
package com.sylevia.firstbase.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.SpringboardActivity;
import com.sylevia.firstbase.connections.ConnectionsPagerActivity;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the toolbar buttons and as the scroll listener of the list,
 * which drives paging.
 */
public class MessageThreadListActivity extends AbstractInboxListActivity 
		implements View.OnClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Folder indexes. They are the keys of folderTypeParamMap, pageNumberMap, checkedThreadIDs and
	 * the adapter's per-folder lists, and the folder dialog's chosen row index is used directly as
	 * one of them.
	 */
	public static final int INBOX_FOLDER = 0;
	public static final int DRAFTS_FOLDER = 1;
	public static final int SENT_FOLDER = 2;
	
	/**
	 * Message filter indexes, used as keys of messageTypeParamMap; the filter dialog's chosen row
	 * index is taken directly as one of them.
	 */
	private static final int ALL_FILTER = 0;
	private static final int MESSAGES_FILTER = 1;
	private static final int WINKS_FILTER = 2;
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult.
	 */
	private static final int VIEW_PROFILE_REQUEST = 0;
	private static final int VIEW_THREAD_REQUEST = 1;
	private static final int UPGRADE_REQUEST = 9999;
	
	/**
	 * Page size: it is sent as n, multiplied by the page count to get skip, and a response with
	 * fewer threads than this marks the folder's end.
	 */
	private static final int NUM_THREADS_PER_PAGE = 10;
	
	/**
	 * Result codes examined in onActivityResult when the thread screen started with
	 * VIEW_THREAD_REQUEST returns.
	 */
	public static final int RESULT_ERROR = 1;
	public static final int RESULT_DRAFT_SENT = 2;
	public static final int RESULT_INBOX_THREAD_VIEWED = 4;
	public static final int RESULT_PREV_THREAD = 5;
	public static final int RESULT_NEXT_THREAD = 6;
	public static final int RESULT_THREAD_DELETED = 7;
	public static final int RESULT_THREAD_MARKED_UNREAD = 8;
	
	/**
	 * Values sent as the action parameter of UpdateInboxThreadsService; updateThreads also matches
	 * them to pick its progress text.
	 */
	public static final String DELETE_ACTION = "Delete";
	public static final String MARK_READ_ACTION = "MarkRead";
	public static final String MARK_UNREAD_ACTION = "MarkUnread";
	
	/**
	 * Formats thread timestamps as month/day/year, a comma, then twelve-hour time with an AM/PM
	 * marker; this single instance is shared by all rows.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy',' h:mm a");
	/**
	 * Per folder: the dialog name, the value of the f request parameter and the folder button
	 * label.
	 */
	private static HashMap<Integer, FolderInfo> folderTypeParamMap = new HashMap<Integer, FolderInfo>() {{
		put(INBOX_FOLDER, new FolderInfo("Inbox", "INBOX", "Inbox", true));
		put(DRAFTS_FOLDER, new FolderInfo("Drafts", "DRAFTS", "Drafts", true));
		put(SENT_FOLDER, new FolderInfo("Sent", "SENT", "Sent", true));
	}};
	/**
	 * Per filter: the dialog name, a type value and the filter button label. Only the ALL_FILTER
	 * value is ever sent; the others are split at the comma in getFilteredThreads to match thread
	 * types on the device.
	 */
	private static HashMap<Integer, FolderInfo> messageTypeParamMap = new HashMap<Integer, FolderInfo>() {{
		put(ALL_FILTER, new FolderInfo("Messages & Winks", "OfflineMessage,Wink", "All", false));
		put(MESSAGES_FILTER, new FolderInfo("Messages Only", "OfflineMessage", "Messages", false));
		put(WINKS_FILTER, new FolderInfo("Winks Only", "Wink", "Winks", false));
	}};
	
	private View checkboxActionBar;
	private Button composeButton;
	private Button refreshButton;
	private Button markReadButton;
	private Button markUnreadButton;
	private Button deleteButton;
	private Button folderButton;
	private Button filterButton;
	private ProgressBar inlineLoading;
	/**
	 * Set when a fetch is started and cleared only when a successful response is applied; onScroll
	 * starts no page load while it is set.
	 */
	private boolean loadingMore = false;
	/**
	 * The most recent fetch, kept so that a new full reload can cancel it and a page append can
	 * wait until it has finished.
	 */
	private GetThreadsTask task;
	private ThreadsAdapter threadsAdapter;
	private View footer;
	/**
	 * Pages loaded so far per folder. The next page's skip is this value times
	 * NUM_THREADS_PER_PAGE, and zero means the folder has not been loaded yet.
	 */
	private HashMap<Integer, Integer> pageNumberMap = new HashMap<Integer, Integer>() {{
		put(INBOX_FOLDER, 0);
		put(DRAFTS_FOLDER, 0);
		put(SENT_FOLDER, 0);
	}};
	
	/**
	 * The adapter reads the current folder and filter each time it rebuilds its active list, and
	 * setThreads stores into whichever folder is current.
	 */
	private int mCurrentFolder = INBOX_FOLDER;
	private int mCurrentMessageFilter = ALL_FILTER;
	/**
	 * Checked threads per folder, used as a set: only the keys matter and every stored value is
	 * true. Checks made in one folder survive a switch to another.
	 */
	private Map<Integer, Map<ThreadModel, Boolean>> checkedThreadIDs = new Hashtable<Integer, Map<ThreadModel, Boolean>>() {{
		put(INBOX_FOLDER, new Hashtable<ThreadModel, Boolean>());
		put(DRAFTS_FOLDER, new Hashtable<ThreadModel, Boolean>());
		put(SENT_FOLDER, new Hashtable<ThreadModel, Boolean>());
	}};
	
	/**
	 * Looks up the view handles; onCreate needs them before it wires the click listeners and sets
	 * the button labels.
	 */
	protected void cacheViewHandles() {
		super.cacheViewHandles();
		composeButton= (Button) findViewById(R.id.compose);
		refreshButton = (Button) findViewById(R.id.refresh);
		folderButton = (Button) findViewById(R.id.folder_button);
		filterButton = (Button) findViewById(R.id.filter_button);
		checkboxActionBar = findViewById(R.id.checkbox_action_bar);
		markReadButton = (Button) findViewById(R.id.mark_read_button);
		markUnreadButton = (Button) findViewById(R.id.mark_unread_button);
		deleteButton = (Button) findViewById(R.id.delete_button);
		inlineLoading = (ProgressBar) findViewById(R.id.inline_loading);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.message_threads_list;
	}
	
	/**
	 * Sets up the list, footer, adapter and listeners; the first fetch itself is not started here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When launched with a thread extra, the same intent is redirected to MessageListActivity
		// to open that thread, and this activity still goes on to set up the list.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("thread")) {
			Intent i = getIntent();
			i.setClass(mContext, MessageListActivity.class);
			startActivity(i);
		}
		
		setupResponseHandlers();
		
		// A tap on a list row opens the matched profile for that row.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {
				viewProfile(position);
			}
		});
		getListView().setOnCreateContextMenuListener(this);
		registerForContextMenu(getListView());
		
		// The footer holds the loading indicator shown during page loads. Its load-more button is
		// hidden because paging is triggered by scrolling, and false makes the footer
		// unselectable.
		footer = View.inflate(this, R.layout.history_footer, null);
		footer.findViewById(R.id.load_more_button).setVisibility(View.GONE);
		getListView().addFooterView(footer, null, false);
		threadsAdapter = new ThreadsAdapter();
		setListAdapter(threadsAdapter);
		getListView().setOnScrollListener(this);
		// Both labels are the span-styled strings built by FolderInfo.
		filterButton.setText(messageTypeParamMap.get(mCurrentMessageFilter).button);
		folderButton.setText(folderTypeParamMap.get(mCurrentFolder).button);
		addView();
		FlurryAgent.onPageView();
	}

	/**
	 * Reloads the current folder's first page: NUM_THREADS_PER_PAGE threads with no skip,
	 * replacing the cached list.
	 */
	@Override
	protected void getMatchData() {
		getDataForFolder(mCurrentFolder, NUM_THREADS_PER_PAGE, false);
	}
	
	/**
	 * Switches the current folder and reloads its first page.
	 */
	protected void getDataForFolder(Integer folder) {
		mCurrentFolder = folder;
		getMatchData();
	}
	
	/**
	 * Switches the current folder, then requests numMatches threads, appending them to the cached
	 * list when appendMatches is set.
	 */
	protected void getDataForFolder(Integer folder, Integer numMatches, boolean appendMatches) {
		mCurrentFolder = folder;
		getMatchData(numMatches, appendMatches);
	}
	
	/**
	 * Builds the ListInboxThreadsService request from the current folder and the stored auth token
	 * and user id, then starts a GetThreadsTask. The string NULL is sent when no token or user id
	 * is stored.
	 */
	protected void getMatchData(Integer numMatches, boolean appendMatches) {
		StringBuilder urlBuilder = new StringBuilder("https://");
		urlBuilder.append(getString(R.string.api_server));
		urlBuilder.append("/ListInboxThreadsService");
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("f", folderTypeParamMap.get(mCurrentFolder).apiParam);
		// The request always asks for every message type. The message filter is applied on the
		// device by getFilteredThreads, so changing the filter needs no new request.
		args.put("type", messageTypeParamMap.get(ALL_FILTER).apiParam);
		args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		args.put("aid", mApp.APP_API_ID);
		args.put("rf", "JSON");
		
		// With a null count the n parameter is left out of the request.
		if (numMatches != null)
			args.put("n", numMatches.toString());
		
		// Example: with two pages already loaded, skip is 2 * 10 = 20, so the request asks for the
		// ten threads after those already shown.
		if (appendMatches) {
			int pageNumber = pageNumberMap.get(mCurrentFolder);
			args.put("skip", new StringBuilder().append(pageNumber * NUM_THREADS_PER_PAGE).toString());
		}
		
		// A page append never interrupts a running fetch. It starts only once the previous task
		// has finished; while that task is still running, the append request is dropped.
		if (appendMatches && task != null) {
			MyLogger.info(task.getStatus().toString());
			MyLogger.info(new StringBuilder().append(pageNumberMap.get(mCurrentFolder) * NUM_THREADS_PER_PAGE).toString());
			MyLogger.info(new StringBuilder().append(loadingMore).toString());
			MyLogger.info(new StringBuilder().append(task.isCancelled()).toString());
			
			if(task.getStatus() == AsyncTask.Status.FINISHED) {
				loadingMore = true;
				task = new GetThreadsTask(urlBuilder.toString(), args, appendMatches);
				task.execute();
			}
		} else if (task != null) {
			task.cancel(true);
			loadingMore = true;
			task = new GetThreadsTask(urlBuilder.toString(), args, appendMatches);
			task.execute();
		} else {
			loadingMore = true;
			task = new GetThreadsTask(urlBuilder.toString(), args, appendMatches);
			task.execute();
		}       
	}
	
	/**
	 * Applies what happened on a child screen to the cached lists. Returning from either a profile
	 * or a thread clears the inherited refreshMatchesOnResume flag.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case VIEW_PROFILE_REQUEST:
			refreshMatchesOnResume = false;
			break;
		case VIEW_THREAD_REQUEST:
			refreshMatchesOnResume = false;
			if (resultCode == RESULT_ERROR) {
				Toast.makeText(mContext, "There was an error loading the selected message", Toast.LENGTH_LONG).show();
			} else if (resultCode == RESULT_INBOX_THREAD_VIEWED) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("thread")) {
					List<ThreadModel> threads = threadsAdapter.getThreads(mCurrentFolder);
					ThreadModel thread = (ThreadModel) extras.getParcelable("thread");
					int index = threads.indexOf(thread);
					thread.setUnread(false);
					if (index >= 0 && index < threads.size())
						threads.set(index, thread);
					threadsAdapter.setThreads(threads);
					threadsAdapter.notifyDataSetChanged();
					subtractFromCallout();
				}
			} else if (resultCode == RESULT_DRAFT_SENT) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("thread")) {
					List<ThreadModel> threads = threadsAdapter.getThreads(MessageThreadListActivity.DRAFTS_FOLDER);
					ThreadModel thread = (ThreadModel) extras.getParcelable("thread");
					threads.remove(thread);
					if (mCurrentFolder == DRAFTS_FOLDER) {
						threadsAdapter.setThreads(threads);
						threadsAdapter.notifyDataSetChanged();
					}
				}
			} else if (resultCode == RESULT_PREV_THREAD) {
				Bundle extras = data.getExtras();
				int newPosition = extras.getInt("position") - 1;
				List<ThreadModel> currentList = threadsAdapter.getActiveList();
				Intent intent = new Intent(mContext, MessageListActivity.class);
				intent.putExtra("thread", currentList.get(newPosition));
				intent.putExtra("position", newPosition);
				intent.putExtra("total", currentList.size());
				intent.putExtra("folder", mCurrentFolder);
				startActivityForResult(intent, VIEW_THREAD_REQUEST);
			} else if (resultCode == RESULT_NEXT_THREAD) {
				Bundle extras = data.getExtras();
				int newPosition = extras.getInt("position") + 1;
				List<ThreadModel> currentList = threadsAdapter.getActiveList();
				Intent intent = new Intent(mContext, MessageListActivity.class);
				intent.putExtra("thread", currentList.get(newPosition));
				intent.putExtra("position", newPosition);
				intent.putExtra("total", currentList.size());
				intent.putExtra("folder", mCurrentFolder);
				startActivityForResult(intent, VIEW_THREAD_REQUEST);
			} else if (resultCode == RESULT_THREAD_DELETED) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("thread")) {
					List<ThreadModel> threads = threadsAdapter.getThreads(mCurrentFolder);
					ThreadModel thread = (ThreadModel) extras.getParcelable("thread");
					threads.remove(thread);
					threadsAdapter.setThreads(threads);
					threadsAdapter.notifyDataSetChanged();
				}
			} else if (resultCode == RESULT_THREAD_MARKED_UNREAD) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("thread")) {
					List<ThreadModel> threads = threadsAdapter.getThreads(mCurrentFolder);
					ThreadModel thread = (ThreadModel) extras.getParcelable("thread");
					if (!thread.isUnread())
						addToCallout();
					int index = threads.indexOf(thread);
					thread.setUnread(true);
					threads.set(index, thread);
					threadsAdapter.setThreads(threads);
					threadsAdapter.notifyDataSetChanged();
				}
			}
			break;
		// After the upgrade path, result 1 records the user as premium before opening compose;
		// result 2 opens compose without that change.
		case UPGRADE_REQUEST:
			if (resultCode == 1){
				Utils.setUserPremium(mContext, true);
				startSendMessage();
			} else if (resultCode == 2) {
				startSendMessage();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Dispatches toolbar clicks by view id. The folder and filter handlers record their own click
	 * stats, and the mark and delete buttons act on the current folder's checked threads.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.refresh:
			refreshButtonPressed();
			addClick("Refresh");
			break;
		case R.id.compose:
			addClick("Compose");
			composeButtonPressed();
			break;
		case R.id.filter_button:
			showFilterDialog();
			break;
		case R.id.delete_button:
			deleteButtonPressed(mCurrentFolder);
			break;
		case R.id.mark_unread_button:
			markUnreadButtonPressed(mCurrentFolder);
			break;
		case R.id.folder_button:
			showFolderDialog();
			break;
		case R.id.mark_read_button:
			markReadButtonPressed(mCurrentFolder);
			break;
		default:
			break;
		}
	}
	
	private void matchHistoryButtonClicked() {
		Intent i = new Intent(this, ConnectionsPagerActivity.class);
		startActivity(i);
	}
	
	/**
	 * Lets the user pick a folder. The current folder is preselected, and the chosen row index is
	 * used directly as the folder constant.
	 */
	private void showFolderDialog() {
		addClick("Folder");
		String[] choices = getNameArray(folderTypeParamMap.values());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Choose folder:");
		builder.setSingleChoiceItems(choices, mCurrentFolder, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addStat(which);
				if (which == mCurrentFolder) {
					dialog.dismiss();
				} else {
					int folder = which;
					List<ThreadModel> threadsForFolder = threadsAdapter.getThreads(folder);
					mCurrentFolder = folder;
					// Drafts have no message filter: the filter is reset to all and its button
					// hidden, so getFilteredThreads returns the whole drafts list.
					if (folder == DRAFTS_FOLDER) {
						mCurrentMessageFilter = ALL_FILTER;
						filterButton.setText(messageTypeParamMap.get(mCurrentMessageFilter).button);
						filterButton.setVisibility(View.GONE);
					} else {
						filterButton.setVisibility(View.VISIBLE);
					}
					threadsAdapter.notifyDataSetChanged();
					if (threadsForFolder.isEmpty())
						setLoadingView();
					setShowCheckboxActions();
					if (task != null)
						task.cancel(true);
					// A folder never loaded gets its first page; otherwise every page seen before
					// is refetched in one request, so the list keeps its length. Example:
					// pageNumber 3 asks for 30 threads with no skip, and on success the count
					// stays 3 because the request is not an append.
					int pageNumber = pageNumberMap.get(mCurrentFolder);
					if (pageNumber == 0)
						getDataForFolder(folder);
					else
						getMatchData(pageNumber * NUM_THREADS_PER_PAGE, false);
					
					folderButton.setText(folderTypeParamMap.get(folder).button);
					dialog.dismiss();
				}
			}
			// Records which folder was picked.
			private void addStat(int which) {
				if (which == INBOX_FOLDER)
					addClick("Folder_Inbox");
				else if (which == DRAFTS_FOLDER)
					addClick("Folder_Drafts");
				else if (which == SENT_FOLDER)
					addClick("Folder_Sent");
			};
		});
		builder.show();
	}
	
	
	
	/**
	 * Changes the message filter on the device only. notifyDataSetChanged rebuilds the active list
	 * from the cached folder threads, and no request is sent.
	 */
	private void showFilterDialog() {
		addClick("Filter");
		String[] choices = getNameArray(messageTypeParamMap.values());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Choose filter:");
		builder.setSingleChoiceItems(choices, mCurrentMessageFilter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addStat(which);
				if (which == mCurrentMessageFilter) {
					dialog.dismiss();
				} else {
					mCurrentMessageFilter = which;
					threadsAdapter.notifyDataSetChanged(); // Updates the active list
					filterButton.setText(messageTypeParamMap.get(which).button);
					dialog.dismiss();
				}
			}
			private void addStat(int which) {
				if (which == ALL_FILTER)
					addClick("Filter_All");
				else if (which == MESSAGES_FILTER)
					addClick("Filter_Messages");
				else if (which == WINKS_FILTER)
					addClick("Filter_Winks");
			};
		});
		builder.show();
	}
	
	/**
	 * Builds the list the adapter shows for the current folder. For ALL_FILTER the folder's stored
	 * list object itself is returned, so the active list and the cache are then the same list.
	 * Other filters give a new list of threads whose type equals the first comma part of the
	 * filter's apiParam, ignoring case, with equal threads kept once.
	 */
	private List<ThreadModel> getFilteredThreads(int filter) {
		List<ThreadModel> trimmedList = new ArrayList<ThreadModel>();
		List<ThreadModel> masterList = threadsAdapter.getThreads(mCurrentFolder);
		if(filter != ALL_FILTER) {
			String messageType = messageTypeParamMap.get(filter).apiParam.split(",")[0];
			
			for(ThreadModel thread : masterList) {
				if (thread.getType().equalsIgnoreCase(messageType)
						&& !trimmedList.contains(thread))
					trimmedList.add(thread);
			}
			return trimmedList;
		}
		return masterList;
	}
	
	/**
	 * Premium users go straight to compose; others go through startUpgradePath instead.
	 */
	private void composeButtonPressed() {		
		if (Utils.isUserPremium(mContext)) {
			startSendMessage();
		} else {
			startUpgradePath(null, "compose", false);
		}
	}
	
	private void startSendMessage() {
		Intent i = new Intent(mContext, ComposeMessageActivity.class);
		startActivity(i);
	}
	
	/**
	 * Reloads the current folder from the first page and resets its paging state.
	 */
	private void refreshButtonPressed() {
		setLoadingView();
		refresh();
		pageNumberMap.put(mCurrentFolder, 0);
		// An Integer object is passed so that List.remove removes that folder value; with an int
		// it would remove by index instead.
		Integer toRemove = new Integer(mCurrentFolder);
		threadsAdapter.hasReachedEnd.remove(toRemove); 
	}
	
	private void markReadButtonPressed(int folder) {
		updateThreads(folder, MARK_READ_ACTION); 
	}
	
	private void markUnreadButtonPressed(int folder) {
		updateThreads(folder, MARK_UNREAD_ACTION);
	}
	
	/**
	 * Asks for confirmation before sending the delete action for the checked threads, and adds a
	 * warning when any checked thread belongs to a blocked match. folder is final so the dialog
	 * listener can capture it.
	 */
	private void deleteButtonPressed(final int folder) {
		String copy = "Do you really want to delete these messages?";
		
		if (checkThreadsContainsBlockedUser()) {
			copy += " One of the messages you selected to delete is from a match you blocked. If you delete the message, you will not be able to unblock them.";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(copy);
		builder.setTitle("Delete messages?");
		builder.setPositiveButton("Yep", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateThreads(folder, DELETE_ACTION);
			}
		});
		builder.setNegativeButton("No, go back", null);
		builder.show();
		
	}
	
	/**
	 * Fetches one batch of threads. For an append, threadList is the current folder's cached list
	 * itself, so the new threads land after those already shown; otherwise it is a fresh list that
	 * replaces the cache. UI changes go through publishProgress event codes.
	 */
	private class GetThreadsTask extends AbstractWebRequestTask {
		private static final int SHOW_BAD_PHOTO = 0;
		private static final int SUCCESS = 1;
		private static final int SHOW_PASSWORD_DIALOG = 2;
		private static final int ERROR = 3;
		
		private boolean appendThreads;
		private List<ThreadModel> threadList = new ArrayList<ThreadModel>();
		
		public GetThreadsTask(String urlStub, Map<String, String> args,
				boolean appendThreads) {
			super(urlStub, args);
			this.appendThreads = appendThreads;
			// For an append, the list is taken from the folder that is current when the task is
			// built.
			if (appendThreads)
				threadList = threadsAdapter.getThreads(mCurrentFolder);
		}
		
		@Override
		protected void handleError(String jsonResponse, int errorCode) {
			if (errorCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int apiErrorCode = json.getInt("errorCode");
					
					if (apiErrorCode == 1404 || apiErrorCode == 1406) {
						if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(getLogTag(), "reauthenticating...");
							getMatchData();
						} else {
							MyLogger.info(getLogTag(), "showing bad password dialog");
							publishProgress(SHOW_PASSWORD_DIALOG);
						}
						
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			publishProgress(ERROR);
		}

		@Override
		protected void handleSuccess(String jsonResponse) {
			JSONArray threadArr = null;
			try {
				JSONObject response = new JSONObject(jsonResponse);
				if (response.has("ctl_premium"))
					Utils.setUserPremium(mContext, response.getBoolean("ctl_premium"));
				 threadArr = response.getJSONArray("threads");
			} catch (JSONException e) {}
			if (threadArr != null) {
				// A short page means the server has no more: 7 threads against a page size of 10
				// adds the folder to hasReachedEnd, and onScroll stops loading it until a refresh
				// removes the entry.
				if (threadArr.length() < NUM_THREADS_PER_PAGE)
					threadsAdapter.hasReachedEnd.add(mCurrentFolder);
				for (int i = 0; i < threadArr.length(); i++) {
					JSONObject threadJson = threadArr.optJSONObject(i);
					ThreadModel thread = new ThreadModel(threadJson);
					threadList.add(thread);
					// Each thread's profile is committed through ProfileFacade as it is parsed.
					ProfileFacade.commit((Activity) mContext, thread.getProfile());
				}
			}
			
			footer.findViewById(R.id.loading_container).setVisibility(View.GONE);
			
			// A cancelled task publishes nothing here, so a superseded reload does not overwrite
			// the list.
			if (!isCancelled())
				publishProgress(threadArr != null ? SUCCESS : ERROR);
		}
		
		@Override
		protected void onProgressUpdate(Integer... event) {
			switch(event[0]) {
			case SUCCESS:
				// The page count rises for an append or for a folder's first load, while a
				// multi-page reload keeps its count. Example: the first load goes from 0 to 1,
				// then a scroll append from 1 to 2.
				int pageNumber = pageNumberMap.get(mCurrentFolder);				
				if (appendThreads || pageNumber == 0)
					pageNumberMap.put(mCurrentFolder, ++pageNumber);
				
				// setThreads stores the list under the folder that is current at this moment and
				// rebuilds the filtered active list.
				threadsAdapter.setThreads(threadList);
				threadsAdapter.notifyDataSetChanged();
				setShowCheckboxActions();
				loadingMore = false;
				break;
			case SHOW_PASSWORD_DIALOG:
				setEmptyView();
				Utils.showPasswordDialog((Activity) mContext);
				break;
			// The empty view replaces the loading view only if content is not already shown, so a
			// failed append leaves the list on screen. The toast appears only while this window
			// has focus.
			case ERROR:
				if (mState != SHOW_CONTENT)
					setEmptyView();
				
				if (MessageThreadListActivity.this.hasWindowFocus())
					Toast.makeText(mContext, "There was an error getting your messages. Try again shortly.", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
				
			}
		}
		
		@Override
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);
			if (response != null)
				setShowContentView();
			
			inlineLoading.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			inlineLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}
	
	/**
	 * Routes every toolbar button to onClick.
	 */
	private void setupResponseHandlers() {
		composeButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		markReadButton.setOnClickListener(this);
		markUnreadButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		folderButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
	}
	
	/**
	 * Shows the action bar only while the current folder has checked threads. The inbox offers
	 * mark read, mark unread and Delete; drafts offer only Discard, and sent offers only Delete.
	 */
	private void setShowCheckboxActions() {
		if (checkedThreadIDs.get(mCurrentFolder).size() > 0) {
			if (mCurrentFolder == INBOX_FOLDER) {
				markUnreadButton.setVisibility(View.VISIBLE);
				markReadButton.setVisibility(View.VISIBLE);
				deleteButton.setText("Delete");
			} else if (mCurrentFolder == DRAFTS_FOLDER) {
				markUnreadButton.setVisibility(View.GONE);
				markReadButton.setVisibility(View.GONE);
				deleteButton.setText("Discard");
			} else if (mCurrentFolder == SENT_FOLDER) {
				markUnreadButton.setVisibility(View.GONE);
				markReadButton.setVisibility(View.GONE);
				deleteButton.setText("Delete");
			}
			checkboxActionBar.setVisibility(View.VISIBLE);
		} else {
			checkboxActionBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds the cached thread list of each folder plus the active list for the current folder and
	 * filter; getCount, getItem and getView read only the active list.
	 */
	private class ThreadsAdapter extends BaseAdapter {
		/**
		 * Folders whose last fetch came back short; onScroll loads no further pages for these.
		 */
		private List<Integer> hasReachedEnd = new ArrayList<Integer>();
		private List<ThreadModel> activeList = new ArrayList<ThreadModel>();	
		private Map<Integer, List<ThreadModel>> threadListMap = new HashMap<Integer, List<ThreadModel>>() {{
																							put(INBOX_FOLDER, new ArrayList<ThreadModel>());
																							put(DRAFTS_FOLDER, new ArrayList<ThreadModel>());
																							put(SENT_FOLDER, new ArrayList<ThreadModel>());
																						}};
		/**
		 * Rebuilds the active list first, so every refresh reflects the current folder and filter.
		 */
		@Override
		public void notifyDataSetChanged() {
			updateActiveList();
			super.notifyDataSetChanged();
		}
		
		public List<ThreadModel> getThreads(Integer folder) {
			return threadListMap.get(folder);
		}
		
		/**
		 * Always stores under mCurrentFolder, so callers must pass only the current folder's list.
		 */
		public void setThreads(List<ThreadModel> threadList) {
			threadListMap.put(mCurrentFolder, threadList);
			updateActiveList();
		}

		@Override
		public int getCount() {
			return activeList.size();
		}

		@Override
		public Object getItem(int position) {
			return activeList.get(position);
		}
		
		/**
		 * Removes the thread from one folder's cache and lowers the callout count when a removal
		 * took place.
		 */
		public void deleteThread(Integer folder, ThreadModel thread) {
			if (threadListMap.get(folder).remove(thread)) {
				subtractFromCallout();
			}
		}
		
		/**
		 * Removes the thread by equals from every folder's cache. The callout count is lowered at
		 * most once, and only when the thread is unread and was found in some folder.
		 */
		public void deleteThreadFromAll(ThreadModel thread) {
			boolean subtract = false;
			if (threadListMap.get(INBOX_FOLDER).remove(thread)) {
				subtract = thread.isUnread();
			}
			if (threadListMap.get(DRAFTS_FOLDER).remove(thread)) {
				subtract = thread.isUnread();
			}
			if (threadListMap.get(SENT_FOLDER).remove(thread)) {
				subtract = thread.isUnread();
			}
			
			if (subtract) {
				subtractFromCallout();
			}
		}
		
		/**
		 * Lowers the callout count only when the thread was unread, then replaces its entry in the
		 * folder list with the thread marked read.
		 */
		public void markAsRead(Integer folder, ThreadModel thread) {
			if (thread.isUnread())
				subtractFromCallout();
			
			int index = threadListMap.get(folder).indexOf(thread);
			thread.setUnread(false);
			threadListMap.get(folder).set(index, thread);
		}
		
		/**
		 * Mirror of markAsRead: the count rises only for a thread that was read.
		 */
		public void markAsUnread(Integer folder, ThreadModel thread) {
			if (!thread.isUnread())
				addToCallout();
			
			int index = threadListMap.get(folder).indexOf(thread);
			thread.setUnread(true);
			threadListMap.get(folder).set(index, thread);
		}
		
		/**
		 * Row ids are positions in the active list.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public List<ThreadModel> getActiveList() {
			return activeList;
		}

		public void setActiveList(List<ThreadModel> activeList) {
			this.activeList = activeList;
		}
		
		public void updateActiveList() {
			setActiveList(getFilteredThreads(mCurrentMessageFilter));
		}

		/**
		 * Binds a row using the view holder pattern; a recycled row is reused through the
		 * ViewHolder stored in its tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ThreadModel thread = activeList.get(position);
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_thread_list_item, null);
				holder = new ViewHolder();
				holder.photo = ((ImageView) convertView.findViewById(R.id.match_picture));
				holder.username = ((TextView) convertView.findViewById(R.id.username));
				holder.timestamp = ((TextView) convertView.findViewById(R.id.timestamp));
				holder.subject = ((TextView) convertView.findViewById(R.id.subject));
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.thread_checkbox);
				holder.blockedIcon = convertView.findViewById(R.id.blocked_indicator);
				holder.highlight = convertView.findViewById(R.id.highlight);
				holder.unreadTag = (TextView) convertView.findViewById(R.id.unread_tag);
				convertView.setTag(holder);
			} else {
				holder = ((ViewHolder) convertView.getTag());
			}
			
			holder.highlight.setVisibility(thread.isUnread() ? View.VISIBLE : View.INVISIBLE);
			holder.unreadTag.setVisibility(thread.isUnread() ? View.VISIBLE : View.GONE);
			final ProfileModel match = thread.getProfile();
			// The photo view is tagged with the URI it shows. The old image is cleared only when
			// the row now shows a different URI, so a rebind with the same photo does not blank
			// it.
			Object tag = holder.photo.getTag();
			
			if (tag == null || !((String) tag).equals(match.getPhotoURI())) {
				holder.photo.setImageDrawable(null);
			}
			
			holder.username.setText(match.getUsername());
			holder.blockedIcon.setVisibility(match.getBlocked() ? View.VISIBLE : View.INVISIBLE);
			
			holder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewProfile(match);
				}
			});
			holder.subject.setEllipsize(TextUtils.TruncateAt.END);
			// A wink gets a fixed subject on the thread object itself, which is also written back
			// into the active list.
			if (thread.isWink()) {
				thread.setSubject("I\'m interested in you!");
				activeList.set(position, thread);
			}
			
			holder.subject.setText(thread.getSubject());
			holder.timestamp.setText(format.format(new Date(thread.getTimestamp())));
			
			// The new listener is attached before setChecked, so restoring the state from
			// checkedThreadIDs fires this row's listener, not the one left over from the thread
			// the recycled view showed before. Storing the same state again leaves the map
			// unchanged.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked)
						checkedThreadIDs.get(mCurrentFolder).put(thread, true);
					else
						checkedThreadIDs.get(mCurrentFolder).remove(thread);
					setShowCheckboxActions();
					
				}
			});
			boolean isChecked = checkedThreadIDs.get(mCurrentFolder).containsKey(thread);
			holder.checkbox.setChecked(isChecked);
			
			// The string null also counts as no photo; without a photo, a silhouette is chosen by
			// gender.
			if (match.getPhotoURI() != null
					&& !("null".equalsIgnoreCase(match.getPhotoURI()))) {
				holder.photo.setTag(match.getPhotoURI());
				
				mApp.photoCache.DisplayImage(
						match.getPhotoURI(), MessageThreadListActivity.this, holder.photo, false);
			} else {
				if (match.getGender().equalsIgnoreCase("MALE")) {
					holder.photo.setImageResource(R.drawable.silhouette_male);					
				} else {
					holder.photo.setImageResource(R.drawable.silhouette_female);							
				}
			}
			
			// The row's own click listener opens the thread, capturing the current position.
			convertView.setOnClickListener(new OnItemClickListener(position));

			return convertView;
		}

		/**
		 * Opens the thread at the captured position of the active list as it stands at click time,
		 * after marking it read in memory. It passes position, total and folder so the thread
		 * screen can ask for the previous or next thread.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;

			OnItemClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View v) {
				List<ThreadModel> currentList = getActiveList(); 
				ThreadModel thread = currentList.get(mPosition);
				thread.setUnread(false);
				Intent intent = new Intent(mContext, MessageListActivity.class);
				intent.putExtra("thread", thread);
				intent.putExtra("position", mPosition);
				intent.putExtra("total", currentList.size());
				intent.putExtra("folder", mCurrentFolder);
				startActivityForResult(intent, VIEW_THREAD_REQUEST);
			}
		}
		
	}
	
	/**
	 * Display and request data for one folder or filter. The button label starts with an
	 * eight-character prefix, Folder: or Filter: with its trailing space, and the span from 0 to 8
	 * colors exactly that prefix, as in Folder: Inbox.
	 */
	private static class FolderInfo {
		String name;
		String apiParam;
		SpannableString button;
		
		public FolderInfo(String name, String apiParam, String button, boolean folder) {
			this.name = name;
			this.apiParam = apiParam;
			this.button = new SpannableString((folder ? "Folder: " : "Filter: ") + button);
			this.button.setSpan(new ForegroundColorSpan(Color.parseColor("#babcbe")), 0, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}
	
	/**
	 * Collects the dialog names in the collection's iteration order.
	 */
	private static String[] getNameArray(Collection<FolderInfo> folders) {
		String[] names = new String[folders.size()];
		int i = 0;
		for (FolderInfo folder : folders) {
			names[i++] = folder.name;
		}
		
		return names;
	}
	
	private class ViewHolder{
		ImageView photo;
		TextView username;
		TextView subject;
		TextView timestamp;
		CheckBox checkbox;
		View blockedIcon;
		View highlight;
		TextView unreadTag;
	}
	
	/**
	 * Opens the profile of the thread at this position of the active list.
	 */
	private void viewProfile(int position) {
		Intent intent = new Intent(mContext,
				ViewInboxMatchActivity.class);
		intent.putExtra("match",
				((ThreadModel) threadsAdapter.getItem(position)).getProfile());
		startActivityForResult(intent, VIEW_PROFILE_REQUEST);
	}
	
	private void viewProfile(ProfileModel match) {
		Intent intent = new Intent(mContext,
				ViewInboxMatchActivity.class);
		intent.putExtra("match",
				match);
		startActivityForResult(intent, VIEW_PROFILE_REQUEST);
	}
	
	// The checked thread ids are sent as one comma-separated parameter
	private void updateThreads(final int folder, final String action) {
		StringBuilder urlBuilder = new StringBuilder("https://");
		urlBuilder.append(getString(R.string.api_server));
		urlBuilder.append("/UpdateInboxThreadsService");
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), MODE_PRIVATE);
		
		// Reads the checked threads of the given folder, which need not be the one showing.
		Map<ThreadModel, Boolean> checkedThreads = checkedThreadIDs.get(folder);
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("action", action);
		args.put("threadids", joinThreadIDs(checkedThreads));
		args.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		args.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		args.put("aid", mApp.APP_API_ID);
		args.put("rf", "JSON");
		
		String message = "Loading...";
		
		// The progress text turns plural from two threads up: one checked thread gives Deleting 1
		// thread..., and three give Deleting 3 threads....
		String optionalS = "";
		if (checkedThreads.size() > 1)
			optionalS = "s";
		
		if (action.equals(DELETE_ACTION))
			message = "Deleting " + checkedThreads.size() + " thread" + optionalS + "...";
		else if (action.equals(MARK_UNREAD_ACTION))
			message = "Marking " + checkedThreads.size() + " thread" + optionalS + " as unread...";
		else if (action.equals(MARK_READ_ACTION))
			message = "Marking " + checkedThreads.size() + " thread" + optionalS + " as read...";
		
		// The folder and progress text go to UpdateThreadsTask together with the request.
		new UpdateThreadsTask(urlBuilder.toString(), args, folder, message).execute();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Starts the next page when the last item, with the footer counted in totalItemCount, becomes
	 * visible, unless the folder has reached its end or a fetch is running. Example: 4 visible
	 * items from index 8 out of 12 gives 8 + 4 >= 12.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && 
				!threadsAdapter.hasReachedEnd.contains(mCurrentFolder);
		
		if (loadMore && !loadingMore) {
			footer.findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
			getMatchData(NUM_THREADS_PER_PAGE, true);
		}
	}
	
	/**
	 * Hides the list and the empty view behind the loading container and records LOADING in
	 * mState.
	 */
	@Override
	protected void setLoadingView() {
		loadingContainer.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
		getListView().getEmptyView().setVisibility(View.GONE);
		mState = LOADING;
	}
	
	/**
	 * Shows the list and its empty view; this and setEmptyView differ only in the state recorded,
	 * which the ERROR handler reads.
	 */
	@Override
	protected void setShowContentView() {
		loadingContainer.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		getListView().getEmptyView().setVisibility(View.VISIBLE);
		mState = SHOW_CONTENT;
	}
	
	@Override
	protected void setEmptyView() {
		loadingContainer.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		getListView().getEmptyView().setVisibility(View.VISIBLE);
		mState = NO_MATCHES;
	}
	
	/**
	 * Appends each id followed by a comma, then cuts the last character. Example: ids 12 and 34
	 * give 12,34, and then 12,34. The order follows the map's key iteration.
	 */
	private String joinThreadIDs(Map<ThreadModel, Boolean> threads) {
		StringBuilder ids = new StringBuilder();
		for (ThreadModel thread : threads.keySet()) {
			ids.append(thread.getThreadID()).append(",");
		}
		ids = ids.replace(ids.length() - 1, ids.length(), "");
		MyLogger.info("threads", ids.toString());
		return ids.toString();
	}
	
	/**
	 * True when any checked thread in the current folder belongs to a blocked match.
	 */
	private boolean checkThreadsContainsBlockedUser() {
		for (ThreadModel thread : checkedThreadIDs.get(mCurrentFolder).keySet()) {
			if (thread.getProfile().getBlocked())
				return true;
		}
		return false;
	}
	
	/**
	 * Marks the folder's checked threads read in the cache and refreshes the list if that folder
	 * is showing. It then clears the checks and hides the action bar.
	 */
	@Override
	protected void markThreadsRead(int folder) {
		
		for (ThreadModel thread : checkedThreadIDs.get(folder).keySet()) {
			threadsAdapter.markAsRead(folder, thread);
		}
		if (mCurrentFolder == folder)
			threadsAdapter.notifyDataSetChanged();
		checkedThreadIDs.get(folder).clear();
		setShowCheckboxActions();
	}
	
	/**
	 * Same steps as markThreadsRead, with the threads marked unread.
	 */
	@Override
	protected void markThreadsUnread(int folder) {
		for (ThreadModel thread : checkedThreadIDs.get(folder).keySet()) {
			threadsAdapter.markAsUnread(folder, thread);
		}
		if (mCurrentFolder == folder)
			threadsAdapter.notifyDataSetChanged();
		checkedThreadIDs.get(folder).clear();
		setShowCheckboxActions();
	}
	
	/**
	 * Drafts are removed only from the drafts cache; a thread in any other folder is removed from
	 * every folder's cache.
	 */
	@Override
	protected void deleteThreads(int folder) {
		for (ThreadModel thread : checkedThreadIDs.get(folder).keySet()) {
			if (folder == DRAFTS_FOLDER)
				threadsAdapter.deleteThread(DRAFTS_FOLDER, thread);
			else	
				threadsAdapter.deleteThreadFromAll(thread);
		}
		if (mCurrentFolder == folder)
			threadsAdapter.notifyDataSetChanged();
		checkedThreadIDs.get(folder).clear();
		setShowCheckboxActions();
	}
	
	/**
	 * Lowers the inbox callout count kept on SpringboardActivity and redraws it; any exception is
	 * ignored.
	 */
	private void subtractFromCallout() {
		try {
			SpringboardActivity.mInboxCalloutCount--;
			SpringboardActivity.updateCalloutResultsInUi(mContext);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Raises the shared callout count and redraws it; exceptions are ignored here as well.
	 */
	private void addToCallout() {
		try {
			SpringboardActivity.mInboxCalloutCount++;
			SpringboardActivity.updateCalloutResultsInUi(mContext);
		} catch (Exception e) {
			
		}
	}
}
