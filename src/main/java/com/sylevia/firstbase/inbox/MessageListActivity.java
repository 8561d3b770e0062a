/*
 * Shows one message thread as a scrolling list and lets the user reply, save or discard a draft,
 * delete the thread, mark it unread, or step to a neighbouring thread. onCreate reads a full
 * thread or just a thread ID from the intent, then getMatchData starts a GetMessagesTask against
 * ListMessagesInThreadService. The task fills a message list that MessagesAdapter shares and draws
 * in reverse. Scrolling to the top requests older pages, tracked by pageNumber and hasReachedEnd.
 * Replies go through SendMessageTask. Navigation, delete and mark-unread end the activity with a
 * result code for the calling list.
 */
package com.sylevia.firstbase.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sylevia.firstbase.FirstBaseActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.billing.BillingWebActivity;
import com.sylevia.firstbase.db.ProfileFacade;
import com.sylevia.firstbase.db.ProfileModel;
import com.sylevia.firstbase.matches.MatchesPagerActivity;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.util.MyLogger;
import com.sylevia.firstbase.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends AbstractInboxListActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Request code for opening a profile; onActivityResult checks for it when control returns
	 * here.
	 */
	private static final int VIEW_PROFILE_REQUEST = 0;
	
	private static final String WINK = "Wink";
	/**
	 * Sent as the "type" parameter for every message built from the reply form.
	 */
	private static final String OFFLINE_MESSAGE = "OfflineMessage";
		
	/**
	 * Page size, used three ways: as the "n" parameter, as the multiplier for the "skip" offset,
	 * and as the threshold below which a page counts as the last one.
	 */
	private static final int NUM_MESSAGES_PER_PAGE = 10;
	
	/**
	 * The most recent message-loading task; getMatchData checks its status so that only one load
	 * runs at a time.
	 */
	private GetMessagesTask task;
	
	Activity ctx = this;
	private TextView title;
	private Button refreshButton;
	private View unfocusedButtonBar;
	private View focusedButtonBar;
	private Button deleteButton;
	private Button markUnreadButton;
	private Button discardButton;
	private Button saveAsDraftButton;
	private Button sendButton;
	private EditText textArea;
	private Button prevThread;
	private Button nextThread;
	private TextView threadCount;
	private ThreadModel thread;
	
	private MessagesAdapter messagesAdapter;
	private View footer;
	/**
	 * Counts SUCCESS results from GetMessagesTask, empty pages included. onScroll multiplies it by
	 * the page size to get the next offset, so after the first load (pageNumber 1) the next
	 * request skips 10 messages.
	 */
	private int pageNumber = 0;
	/**
	 * Set once a page returns fewer than NUM_MESSAGES_PER_PAGE messages; after that onScroll stops
	 * asking for older pages.
	 */
	private boolean hasReachedEnd = false;
	private View loadingContainer;
	/**
	 * Taken from the "folder" extra and left at 0 when that extra is absent; compared with
	 * INBOX_FOLDER to choose the inbox-only behaviour.
	 */
	private int mCurrentFolder;
	/**
	 * Last message with status DRAFT seen while loading. Its body prefills the text area, and its
	 * ID goes out as "mid". When it is non-null, a successful send or discard also ends the
	 * activity with RESULT_DRAFT_SENT.
	 */
	private MessageModel draft = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listener wiring uses the button fields, so cacheViewHandles must already have filled
		// them. The bottom bar starts in its empty-text state.
		setupResponseHandlers();
		updateBottomBar(false);
		
		Bundle b = getIntent().getExtras();
		
		// The screen needs either a parcelled thread or a bare thread ID; without either it
		// reports RESULT_ERROR and closes at once.
		if(b == null || (!b.containsKey("thread") && !b.containsKey("threadID"))) {
			setResult(MessageThreadListActivity.RESULT_ERROR);
			finish();
			return;
		}
		
		if(b.containsKey("folder")) {
			mCurrentFolder = b.getInt("folder");
		}
		
		// Only inbox threads report back that they were viewed, passing the original intent along;
		// the other folders hide the mark-unread button instead.
		if(mCurrentFolder == MessageThreadListActivity.INBOX_FOLDER) {
			setResult(MessageThreadListActivity.RESULT_INBOX_THREAD_VIEWED, getIntent());
		} else {
			this.markUnreadButton.setVisibility(View.GONE);
		}
		
		if(getIntent().hasExtra("thread")) {

			// A full thread arrives with its profile. If that profile is only a placeholder,
			// pullProfile fetches it in the background and GetProfileTask later replaces it on the
			// thread.
			thread = (ThreadModel)b.getParcelable("thread");
			if(thread.getProfile().getNeedsProfile()) {
				pullProfile(thread.getProfile().getUserID());
			}
			
			boolean isWink = thread.isWink();
			
			// Hide message entry area for winks 
			if (isWink) {
				findViewById(R.id.send_message_container).setVisibility(View.GONE);
				findViewById(R.id.title_bar).setBackgroundColor(Color.parseColor("#5D9732"));
			}
			
			title.setText(thread.getSubject());
		} else if(getIntent().hasExtra("threadID")) {
			// Only the ID is known here. The subject stays unset, and the profile is filled in
			// when GetMessagesTask parses the "profile" object in its response.
			thread = new ThreadModel();
			thread.setThreadID(getIntent().getStringExtra("threadID"));
		}
		if(b.containsKey("position") && b.containsKey("total")) {
			// The extra is zero-based, so it is shifted for display. Example: position 0 of total
			// 5 shows "1 of 5" and hides the previous button; position 4 becomes 5, equals the
			// total, and hides the next button.
			int position = b.getInt("position") + 1;
			int max = b.getInt("total");
			
			if(position == 1) {
				prevThread.setVisibility(View.INVISIBLE);
			}
			if(max == position) {
				nextThread.setVisibility(View.INVISIBLE);
			}
			
			threadCount.setText(position + " of " + max);
		} else {
			// Without both position and total there are no neighbouring threads to move to, so the
			// counter and both arrows are hidden.
			threadCount.setVisibility(View.INVISIBLE);
			prevThread.setVisibility(View.INVISIBLE);
			nextThread.setVisibility(View.INVISIBLE);
		}

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position,
					long id) {
				// The tapped row is ignored; any tap opens the thread's profile, and viewProfile
				// skips this while the profile still needs fetching.
				viewProfile(position);
			}
		});
		this.getListView().setOnCreateContextMenuListener(this);
		
		registerForContextMenu(this.getListView());
		
		// The history footer layout sits at the top of the list as a non-selectable header,
		// because older messages load at the top. Its load-more button is hidden since scrolling
		// triggers loading. Being row 0, it shifts every list position by one.
		footer = View.inflate(this, R.layout.history_footer, null);
		footer.findViewById(R.id.load_more_button).setVisibility(View.GONE);
		
		// Added before setListAdapter, which older ListView versions require for header views.
		this.getListView().addHeaderView(footer, null, false);
		
		this.getListView().setOnScrollListener(this);
		
		messagesAdapter = new MessagesAdapter();
		setListAdapter(messagesAdapter);
		
		FlurryAgent.onPageView();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.message_list;
	}

	@Override
	public void cacheViewHandles() {
		super.cacheViewHandles();
		title 				 	 		= (TextView)		findViewById(R.id.title);
		refreshButton 			 		= (Button) 			findViewById(R.id.refresh);
		unfocusedButtonBar		 		= 					findViewById(R.id.unfocused_button_bar);
		focusedButtonBar		 		= 					findViewById(R.id.focused_button_bar);
		deleteButton			 		= (Button) 			findViewById(R.id.delete_button);
		markUnreadButton		 		= (Button) 			findViewById(R.id.mark_unread_button);
		discardButton			 		= (Button) 			findViewById(R.id.discard_button);
		saveAsDraftButton		 		= (Button) 			findViewById(R.id.save_as_draft_button);
		sendButton				 		= (Button) 			findViewById(R.id.send_button);
		textArea				 		= (EditText)		findViewById(R.id.message_text_area);
		prevThread				 		= (Button)			findViewById(R.id.prev_thread);
		nextThread				 		= (Button)			findViewById(R.id.next_thread);
		this.threadCount		 		= (TextView)		findViewById(R.id.thread_counter);
		this.loadingContainer	 		=					findViewById(R.id.loading_container);
	}
	
	public void setupResponseHandlers() {
		deleteButton.setOnClickListener(this);
		markUnreadButton.setOnClickListener(this);
		discardButton.setOnClickListener(this);
		saveAsDraftButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		textArea.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateBottomBar(s.length() != 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		prevThread.setOnClickListener(this);
		nextThread.setOnClickListener(this);
	}
	
	/**
	 * Exactly one of the two button bars is visible: the send/draft/discard bar while there is
	 * text, otherwise the delete/mark-unread bar.
	 */
	public void updateBottomBar(boolean hasText) {
		focusedButtonBar.setVisibility  (hasText  ? View.VISIBLE : View.GONE);
		unfocusedButtonBar.setVisibility(!hasText ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.discard_button 		: discardMessage(); break;
			case R.id.save_as_draft_button 	: sendMessage(FirstBaseActivity.ActionType.DRAFT); break;
			case R.id.send_button 			: sendMessage(FirstBaseActivity.ActionType.SEND); break;
			case R.id.next_thread 			: 
				getWindow().setWindowAnimations(-1);
				// Returns the original intent with RESULT_NEXT_THREAD so the calling list can open
				// the following thread; prev_thread does the same with RESULT_PREV_THREAD.
				setResult(MessageThreadListActivity.RESULT_NEXT_THREAD, getIntent());
				finish();
				break;
			case R.id.prev_thread 			: 
				getWindow().setWindowAnimations(-1);
				setResult(MessageThreadListActivity.RESULT_PREV_THREAD, getIntent());
				finish();
				break;
			case R.id.delete_button			: deleteButtonPressed(); break;
			case R.id.mark_unread_button	: markUnreadButtonPressed(); break;
		}
	}
	
	

	@Override
	protected void setEmptyView() {
		// Hides the list and the loading indicator alike, leaving neither visible.
		this.getListView().setVisibility(View.GONE);
		loadingContainer.setVisibility(View.GONE);
	}

	@Override
	protected void setLoadingView() {
		this.getListView().setVisibility(View.GONE);
		loadingContainer.setVisibility(View.VISIBLE);
	}	

	@Override
	protected void setShowContentView() {
		this.getListView().setVisibility(View.VISIBLE);
		loadingContainer.setVisibility(View.GONE);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case VIEW_PROFILE_REQUEST:
				// Coming back from a profile opened here clears the inherited
				// refreshMatchesOnResume flag.
				refreshMatchesOnResume = false;
				break;
		}
	}
	
	@Override
	protected void getMatchData() {
		// Initial or refresh load: the newest page of 10 at offset 0, replacing the current
		// contents.
		getMatchData(NUM_MESSAGES_PER_PAGE, 0, false);
	}
	
	protected void getMatchData(Integer numMatches, Integer offset, boolean appendMatches) {
		// Set the server address for the request
		StringBuilder urlStub = new StringBuilder("https://");
		urlStub.append(getString(R.string.api_server));
		urlStub.append("/ListMessagesInThreadService");

		// Get information required to authenticate request
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("tid", thread.getThreadID());
		// The token and user ID come from the shared preference file; if a key is missing, the
		// literal string "NULL" is sent.
		params.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		params.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		params.put("aid", mApp.APP_API_ID);
		params.put("rf", "JSON");
		if(numMatches != null) {
			params.put("n", numMatches.toString());
		}
		if(offset != null) {
			params.put("skip", offset.toString());
		}

		// Make sure we only have one task running
		if(appendMatches && task != null) {
			if (task.getStatus() == AsyncTask.Status.FINISHED) {
				task = new GetMessagesTask(urlStub.toString(), params, appendMatches);
				task.execute();
			}
		}
		else if (task != null) {
			// A non-append load replaces whatever is running. Cancelling the old task, together
			// with the isCancelled check in handleSuccess, keeps a stale response from publishing
			// SUCCESS.
			task.cancel(true);
			task = new GetMessagesTask(urlStub.toString(), params, appendMatches);
			task.execute();
		} else {
			task = new GetMessagesTask(urlStub.toString(), params, appendMatches);
			task.execute();
		}
	}
	
	/**
	 * Loads one page of messages for the thread. It parses the page in handleSuccess into
	 * messageList, the draft field and the entry-field flag, and applies them to the views when
	 * onProgressUpdate receives SUCCESS.
	 */
	private class GetMessagesTask extends AbstractWebRequestTask {
		private final static int SUCCESS = 1;
		private final static int SHOW_BAD_PHOTO = 0;
		private final static int ERROR = 3;
		private final static int SHOW_PASSWORD_DIALOG = 2;
		/**
		 * Starts true and is cleared if any message in this page redirects to the web, is a wink,
		 * or contains the [hideReplyLink] marker; SUCCESS then shows or hides the reply container
		 * to match.
		 */
		private boolean showMessageEntryField = true;
		
		private List<MessageModel> messageList = new ArrayList<MessageModel>();
		
		public GetMessagesTask(String urlStub, Map<String, String> params, boolean appendThreads) {
			super(urlStub, params);
			if(appendThreads) {
				// For appends the task adds to the adapter's own list object, so older messages
				// land after the ones already shown; otherwise a fresh list replaces the adapter's
				// contents on SUCCESS.
				messageList = messagesAdapter.getMessages();
			}
		}
		
		protected void handleError(String jsonResponse, int statusCode) {
			// A 400 response with errorCode 1404 or 1406 tries to reauthenticate and, on success,
			// restarts the first-page load. If reauthentication fails, the password dialog is
			// shown. Any other status, error code or unparsable body reports ERROR.
			if(statusCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int errorCode = json.getInt("errorCode");
					if (errorCode == 1404 || errorCode == 1406) {
						if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(getLogTag(), "reauthenticating...");
							getMatchData();
						} else {
							MyLogger.info(getLogTag(), "showing bad password dialog");
							publishProgress(SHOW_PASSWORD_DIALOG);
						}
					} else {
						publishProgress(ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(ERROR);
				}
			} else {
				publishProgress(ERROR);
			}
		}

		protected void handleSuccess(String jsonResponse) {
			
			int numResults = 0;
			JSONArray messageArr = null;
			try {
				JSONObject json = new JSONObject(jsonResponse);
				
				// The optional ctl_premium flag updates the stored premium state that the wink
				// action buttons check.
				if (json.has("ctl_premium")) {
					Utils.setUserPremium(mContext, json.getBoolean("ctl_premium"));
				}
				
				messageArr 		= json.getJSONArray("messages");				
				thread.setProfile(new ProfileModel(json.getJSONObject("profile")));
			} catch (JSONException e) {
				// A parse failure is only logged. If "messages" was never read, messageArr stays
				// null, no rows are added, and SUCCESS is still published.
				MyLogger.error("handleSuccess()", e.getMessage(), e);
			}
			

			
			if (messageArr != null) {
				numResults = messageArr.length();
				// A short page marks the end. Example: 7 results set hasReachedEnd. A full page of
				// exactly 10 leaves it clear, so the next fetch may come back empty and set it
				// then.
				if (numResults < NUM_MESSAGES_PER_PAGE) {
					hasReachedEnd = true;
				}
				for(int i=0; i<messageArr.length(); i++) {
					JSONObject messageJson = messageArr.optJSONObject(i);
					MessageModel message = new MessageModel(messageJson, thread.getProfile());
					// Drafts are kept out of the visible list, and only the last draft in the
					// array is kept. Each non-wink message overwrites the title, so the title ends
					// up as the subject of the last such message.
					if(!message.getStatus().equalsIgnoreCase("DRAFT")) {
						messageList.add(message);
						if(!message.isWink()) {
							title.setText(message.getSubject());
						}
					} else {
						draft = message;
					}
					
					// Check to see if we should hide message entry field
					if (showMessageEntryField) {
						if (message.shouldRedirectToWeb() || message.isWink() || message.getBody().contains("[hideReplyLink]")) {
							showMessageEntryField = false;
						}
					}
				}
			}
			
			if (!this.isCancelled())
				publishProgress(SUCCESS);
		}
		
		protected void onProgressUpdate(Integer... values) {
			
			// Runs on the UI thread. ERROR drops to the empty view only if the screen is still in
			// its loading state, and shows the toast only when the window has focus.
			switch (values[0]) {
				case ERROR:
					if(mState == LOADING) {
						setEmptyView();
					}
					if(hasWindowFocus())
						Toast.makeText(mContext, "There was an error", Toast.LENGTH_SHORT).show();
					break;
					
				case SHOW_PASSWORD_DIALOG :
					setEmptyView();
					Utils.showPasswordDialog((Activity) mContext);
					break;
					
				case SUCCESS :
					
					if(draft != null) {
						// Filling the text area fires the text watcher, which switches to the
						// send/draft/discard bar.
						textArea.setText(draft.getBody());
					}
					
					pageNumber++;
					
					
					

					findViewById(R.id.send_message_container).setVisibility(showMessageEntryField ? View.VISIBLE : View.GONE);
										
					if(messageList.isEmpty()) {
						setEmptyView();
					} else {
						setShowContentView();
		
						// oldSize assumes every earlier page held exactly 10 messages. Example: on
						// the second load pageNumber is 2, so oldSize is 10. With newSize 20,
						// rowsFromTop is 10 % 11 = 10, and position 11 (the header is 0) is placed
						// one header-height from the top, so the previously topmost message stays
						// just below the header.
						int oldSize = (pageNumber - 1) * NUM_MESSAGES_PER_PAGE;
						int newSize = messageList.size();
													
						messagesAdapter.setMessages(messageList);
						messagesAdapter.notifyDataSetChanged();
			
						footer.findViewById(R.id.loading_container).setVisibility(View.GONE);
											
						// No new rows arrived, so the list jumps back to the header.
						if(oldSize == newSize) {
							getListView().setSelection(0);
						} else {
							int rowsFromTop = (newSize - oldSize) % (NUM_MESSAGES_PER_PAGE + 1);
							int height = footer.getHeight();
							
							getListView().setSelectionFromTop(rowsFromTop + 1, height);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Row views cached in each recycled row's tag. The three button fields are set only when their
	 * optional bars are inflated.
	 */
	private class ViewHolder {
		ImageView photo;
		TextView username;
		TextView timestamp;
		TextView body;
		View blockedIcon;
		Button goToWeb;
		Button sendMessage;
		Button sendWink;
	}
	
	/**
	 * Draws the thread's messages in reverse. Index 0 of messageList is shown as the bottom row,
	 * so pages appended to the end appear above, and a sent message put at index 0 appears at the
	 * bottom.
	 */
	private class MessagesAdapter extends BaseAdapter {
		
		private List<MessageModel> messageList = new ArrayList<MessageModel>();

		public List<MessageModel> getMessages() {
			return messageList;
		}

		public void setMessages(List<MessageModel> messages) {
			// Keeps the passed list itself, which lets GetMessagesTask add to it directly on later
			// appends.
			this.messageList = messages;
		}
		
		public void addMessage(MessageModel message) {
			messageList.add(message);
		}
		
		public void addMessageToFront(MessageModel message) {
			messageList.add(0, message);
		}
		
		private static final String WINK_MUTUAL_INTEREST_TAG           = "WINK_MUTUAL_INTEREST_61114";
		private static final String WINK_MUTUAL_INTEREST_OPEN_TAG      = "<" + WINK_MUTUAL_INTEREST_TAG + ">";
		private static final String WINK_MUTUAL_INTEREST_CLOSE_TAG     = "</" + WINK_MUTUAL_INTEREST_TAG + ">";

		/**
		 * Bodies that begin with the opening mutual-interest tag are treated as web-only content.
		 */
		private boolean containsMutualInterestNotificationTag(String body) {
			return (body != null && body.startsWith(WINK_MUTUAL_INTEREST_OPEN_TAG));
		}

		/**
		 * True when the body has any of the listed markers, or any bracketed segment with a colon
		 * except the two free-trial tags, which are drawn in-app as links. Example: "see [x:y]" is
		 * web-only, while "[freetriallink:Try]" is not, through that last clause. The log line
		 * records only the colon-tag result.
		 */
		private boolean isDisplayableOnWebOnly(String body) {
			
			
			MyLogger.info(getLogTag(), "body with colon: " + (body.matches(".*\\[.*:.*\\].*") && !body.contains("[adhocfreetrial") && !body.contains("[freetriallink")));
			
			return body.contains("[feedbacklink]") ||
					body.contains("[profile_link]") ||
					body.contains("[birthdayGiftImage]") ||
					body.contains("InboxPanel_62461") ||
					containsMutualInterestNotificationTag(body) ||
					(body.matches(".*\\[.*:.*\\].*") && !body.contains("[adhocfreetrial") && !body.contains("[freetriallink"));
		}
		
		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			// Reverses the order: with 3 messages, position 0 draws index 2 and position 2 draws
			// index 0.
			final MessageModel message = messageList.get(getCount() - 1 - position);
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holder = new ViewHolder();
				holder.photo = ((ImageView) convertView.findViewById(R.id.match_picture));
				holder.username = (TextView) convertView.findViewById(R.id.username);
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
				holder.body = (TextView) convertView.findViewById(R.id.message);
				holder.blockedIcon = convertView.findViewById(R.id.blocked_indicator);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ProfileModel match;
			
			// Your own messages show your stored profile, rebuilt from every entry in the
			// "profile" preferences; other messages show the thread's profile.
			if(message.isSentByMe()) {
				//it came from me!
				SharedPreferences prefs = getSharedPreferences("profile", MODE_PRIVATE);
				match = new ProfileModel(new JSONObject(prefs.getAll()));
				
			} else {
				
				match = thread.getProfile();
			}
			
			String uri = (String)holder.photo.getTag();
			
			// When the photo view's tag doesn't match this row's photo URI, the old image is
			// cleared so a recycled row doesn't show a previous sender's picture while the new one
			// loads.
			if (uri == null || !uri.equals(match.getPhotoURI())) {
				holder.photo.setImageDrawable(null);
			}
			
			holder.username.setText(match.getUsername());
			holder.blockedIcon.setVisibility(match.getBlocked()?View.VISIBLE:View.INVISIBLE);
			
			
			// Load image
			if (match.getPhotoURI() == null || "null".equalsIgnoreCase(match.getPhotoURI())) {
				if(match.getGender().equalsIgnoreCase("MALE")) {
					holder.photo.setImageResource(R.drawable.silhouette_male);
				}
				else {
					holder.photo
					.setImageResource(R.drawable.silhouette_female);
				}
			}
			else {
				mApp.photoCache.populateImageViewFromUri(match.getPhotoURI(), holder.photo);
			}
			
			holder.timestamp.setText(format.format(new Date(message.getTimestamp())));
			
			// If a wink, load wink messages 
			if(message.isWink()) {
				String blurb = match.getUsername() + " winked you to let you know that ";
				blurb+=match.getHeOrShe().toLowerCase()+" is interested!";
				holder.body.setText(blurb);
				
				// If in the Inbox, 
				if(mCurrentFolder == MessageThreadListActivity.INBOX_FOLDER) {
					// Use the action buttons, if they were already inflated
					View actionButtons = convertView.findViewById(R.id.wink_action_bar_inflated);
				
					// Otherwise inflate it
					if (actionButtons == null) {
						ViewStub winkActionBarStub = (ViewStub) convertView.findViewById(R.id.wink_action_bar);
						actionButtons = winkActionBarStub.inflate();
					}
					
					// Listeners are rebound on every call because rows are recycled; model
					// captures this row's profile for the clicks.
					holder.sendMessage = (Button) actionButtons.findViewById(R.id.winkAction_sendMessage);
					final ProfileModel model = match;
					holder.sendMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendMessage();
						}
						
						private void sendMessage() {
							// Non-premium users are sent down the upgrade path instead of the
							// compose screen.
							if(Utils.isUserPremium(mContext)) {
								startSendMessage();
							} else {
								startUpgradePath(model, "profile", false);
							}
						}
						
						private void startSendMessage() {
							Intent i = new Intent(mContext, ComposeMessageActivity.class);
							i.putExtra("match", model.getProfile());
							startActivity(i);
						}
	
					});
					
					holder.sendWink = (Button) actionButtons.findViewById(R.id.winkAction_sendWink);
					holder.sendWink.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendWink(model);
						}
					});
				}
			}
			else {
				
				// A recycled row may still carry an inflated wink bar from an earlier wink, so
				// non-wink rows hide it.
				View actionButtons = convertView.findViewById(R.id.wink_action_bar_inflated);
				if(actionButtons != null) {
					actionButtons.setVisibility(View.GONE);
				}
				
				if(isDisplayableOnWebOnly(message.getBody())) {
					SharedPreferences mPrefs = getSharedPreferences("profile", MODE_PRIVATE);
					
					View goToWebButton = convertView.findViewById(R.id.go_to_web_bar_inflated);
					if (goToWebButton == null) {
						ViewStub stub = (ViewStub) convertView.findViewById(R.id.go_to_web_bar);
						goToWebButton = stub.inflate();
					}
					
					holder.goToWeb = (Button) goToWebButton.findViewById(R.id.go_to_web_button);
					// The real body is replaced by a generic go-to-web text built from the stored
					// user name ("there" if none is stored). Showing such a message also hides the
					// reply container for the whole screen.
					holder.body.setText(getResources().getString(R.string.inbox_message_go_to_web,mPrefs.getString("u", "there")));
					// Carries the stored "iuid" value (default "android") and this message's ID
					// for building the landing URL.
					holder.goToWeb.setOnClickListener(new GoToWebListener(mPrefs.getString("iuid", "android"), message.getMessageID() + ""));
					holder.goToWeb.setVisibility(View.VISIBLE);
					findViewById(R.id.send_message_container).setVisibility(View.GONE);
				}
				else {
					View goToWebButton = convertView.findViewById(R.id.go_to_web_bar_inflated);
					if (goToWebButton != null) {
						goToWebButton.setVisibility(View.GONE);
					}
					
					boolean upgradeLink = message.getBody().contains("[upgradeLink]");
					
					upgradeLink = upgradeLink || message.getBody().contains("[UpgradeLink]");
					
					boolean meetLink = message.getBody().contains("[meetLink]");
					boolean upgradeNow = message.getBody().contains("[upgradeNow]");
						
					
					/**
					 *  Freetrial stuff below
					 */
					String freetriallinkString = null;
					String adhocLinkString = null;
					final String[] adhocTokens = new String[1];
					String adhocRawLInkTag = null;
					// Parses an ad hoc free-trial tag. Example: "[adhocfreetrial_a_tok:Click
					// here]" splits on "_", and its last segment "tok:Click here]" splits on ":"
					// into token "tok" and link text "Click here" with the closing bracket
					// removed.
					int adhocIndex = message.getBody().indexOf("[adhocfreetrial_");
					if(adhocIndex != -1) {
						String adHocRaw = message.getBody().substring(adhocIndex);
						
						adhocRawLInkTag = adHocRaw.substring(0, adHocRaw.indexOf(']') + 1);
						
						String[] tagSegments = adhocRawLInkTag.split("_");
						
						String[] toks = tagSegments[tagSegments.length - 1].split(":");

						adhocTokens[0] = toks[0];
						
						adhocLinkString = toks[1].substring(0, toks[1].length() - 1);
					}
					
					// Example: "[freetriallink:Start trial]" yields link text "Start trial"; the
					// whole tag is kept in freeRawTag for replacement later.
					int index = message.getBody().indexOf("[freetriallink:");
					String freeRawTag = null;
					
					if(index != -1) {
						String freeRaw = message.getBody().substring(index);
						
						freeRawTag = freeRaw.substring(0, freeRaw.indexOf(']') + 1);
												
						freetriallinkString = freeRawTag.split(":")[1].replace("]","");
					}
					/**
					 * Freetrial stuff above.
					 */
					
					
					
					
					String statements = message.getBody().replace("[hideReplyLink]", "");
					// The placeholders become fixed phrases, and the later clickify calls search
					// for those same phrases, so the replacement text and the clickify strings
					// must stay identical.
					statements = statements.replace("[upgradeLink]", "upgrade your account");
					statements = statements.replace("[UpgradeLink]", "upgrade your account");
					statements = statements.replace("[upgradeNow]", "Upgrade now.");
					statements = statements.replace("[meetLink]", "Start getting introduced today.");
					statements = statements.replace("[username]", getSharedPreferences("profile", Context.MODE_PRIVATE).getString("u", ""));
					// Line-break markers become "\n\r".
					statements = statements.replace("[br]", "\n\r");
					
					

					if(adhocLinkString != null) {
						// Each raw tag is replaced by its own link text, which is then the text
						// handed to clickify.
						statements = statements.replace(adhocRawLInkTag, adhocLinkString);
					}
					
					if(freetriallinkString != null) {
						statements = statements.replace(freeRawTag, freetriallinkString);
					}
					
					
					holder.body.setText(statements);
				
					if(adhocTokens[0] != null && adhocLinkString != null) {
						// The ad hoc link opens BillingWebActivity with the parsed token as "tt";
						// the token array exists so the anonymous listener can read the value.
						ClickSpan.clickify(holder.body, adhocLinkString, new ClickSpan.OnClickListener() {
							
							@Override
							public void onClick() {
								Intent intent = new Intent();
								intent.setClass(mContext, BillingWebActivity.class);
								intent.putExtra("tt", adhocTokens[0]);
								startActivity(intent);
							}
						});
					}
					if (freetriallinkString != null) {
						ClickSpan.clickify(holder.body, freetriallinkString, new ClickSpan.OnClickListener() {
							public void onClick() {
								Intent myIntent = new Intent();
								myIntent.setClass(mContext, BillingWebActivity.class);
								// The free-trial link opens BillingWebActivity with "ft" set to
								// "startfreetrial".
								myIntent.putExtra("ft", "startfreetrial");
								startActivity(myIntent);
							}
						});
					}
					
					if(upgradeLink) {
						ClickSpan.clickify(holder.body, "upgrade your account", new ClickSpan.OnClickListener() {
	
							@Override
							public void onClick() {
								startUpgradePath(null, "message", false);
							}
						});
					}
					
					if(meetLink) {
						ClickSpan.clickify(holder.body, "Start getting introduced today.", new ClickSpan.OnClickListener() {
							
							@Override
							public void onClick() {
								Intent getMatchesIntent = new Intent(mContext, MatchesPagerActivity.class);
								
								startActivity(getMatchesIntent);
							}
						});					
					}
					
					if(upgradeNow) {
						ClickSpan.clickify(holder.body, "Upgrade now.", new ClickSpan.OnClickListener() {
							
							@Override
							public void onClick() {
								startUpgradePath(null, "message", false);
							}
						});					
					}
				}
			}
			
			
			// The photo always opens the thread's profile, even on rows for messages you sent.
			holder.photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ViewInboxMatchActivity.class);
					intent.putExtra("match", thread.getProfile());
					startActivityForResult(intent, VIEW_PROFILE_REQUEST);
				}
			});
			
			return convertView;
		}
	
		/**
		 * Builds landing_server + "e/ul/" + Utils.encrypt(userID) + "/m/" + messageID and opens it
		 * with ACTION_VIEW.
		 */
		private class GoToWebListener implements View.OnClickListener {
			private String userID;
			private String messageID;
			
			public GoToWebListener(String userID, String messageID) {
				this.userID = userID;
				this.messageID = messageID;
			}
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.landing_server);
				url = url + "e/ul/" + Utils.encrypt(userID);
				url = url + "/m/" + messageID;

				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);		
			}
			
		};
	}
	/**
	 * Fetches the other user's full profile, stores it on the thread and commits it through
	 * ProfileFacade. Only the password-dialog progress value changes the UI; the other values do
	 * nothing here. After reauthentication it reloads messages, not the profile.
	 */
	private class GetProfileTask extends AbstractWebRequestTask {
		private final static int SUCCESS = 1;
		private final static int SHOW_BAD_PHOTO = 0;
		private final static int ERROR = 3;
		private final static int SHOW_PASSWORD_DIALOG = 2;
		
		public GetProfileTask(String urlStub, Map<String, String> params) {
			super(urlStub, params);
		}
		
		protected void handleError(String jsonResponse, int statusCode) {
			if(statusCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int errorCode = json.getInt("errorCode");
					if (errorCode == 1404 || errorCode == 1406) {
						if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(getLogTag(), "reauthenticating...");
							getMatchData();
						} else {
							MyLogger.info(getLogTag(), "showing bad password dialog");
							publishProgress(SHOW_PASSWORD_DIALOG);
						}
					} else {
						publishProgress(ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(ERROR);
				}
			} else {
				publishProgress(ERROR);
			}
		}

		protected void handleSuccess(String jsonResponse) {
			try {
				JSONObject json = new JSONObject(jsonResponse);
				ProfileModel profile = new ProfileModel(json);
				
				thread.setProfile(profile);
				ProfileFacade.commit((Activity)mContext, profile);
			} catch (JSONException e) {
				MyLogger.error("handleSuccess()", e.getMessage(), e);
			}
			
			
			if (!this.isCancelled())
				publishProgress(SUCCESS);
		}
		
		protected void onProgressUpdate(Integer... values) {
			
			switch (values[0]) {
				case SHOW_PASSWORD_DIALOG :
					setEmptyView();
					Utils.showPasswordDialog((Activity) mContext);
					break;
			}
		}
	}
	
	/**
	 * "iuid" carries the other user's ID; the result is handled by GetProfileTask.
	 */
	private void pullProfile(String userID) {
		// Set the server address for the request
		String serverAddr = getString(R.string.api_server);

		// Get information required to authenticate request
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("iuid", userID);
		params.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		params.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		params.put("aid", mApp.APP_API_ID);
		params.put("rf", "JSON");

		// Spawn task to retrieve the profile
		new GetProfileTask("https://" + serverAddr + "/GetProfileService", params).execute();
	}
	
	private void viewProfile(int position) {
		// Does nothing while the profile is still a placeholder waiting for pullProfile.
		if(!thread.getProfile().getNeedsProfile()) {
			Intent intent = new Intent(mContext, ViewInboxMatchActivity.class);
			intent.putExtra("match", thread.getProfile());
			startActivityForResult(intent, VIEW_PROFILE_REQUEST);
		}
	}
	
	private MessageModel buildMessageFromForm() {
		MessageModel m = new MessageModel();
		// The body is trimmed; subject and recipient come from the thread.
		m.setBody(textArea.getText().toString().trim());
		m.setProfile(thread.getProfile());
		m.setThreadID(thread.getThreadID());
		m.setType(OFFLINE_MESSAGE);
		m.setSubject(thread.getSubject());
		
		return m;
	}
	
	private void sendMessage(FirstBaseActivity.ActionType action) {
		MessageModel messageToSend = buildMessageFromForm();
		
		// Set the server address for the request
		StringBuilder urlStub = new StringBuilder("https://");
		urlStub.append(getString(R.string.api_server));
		urlStub.append("/SendMessageService");
		
		// Get information required to authenticate request
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("tid"  , messageToSend.getThreadID());
		params.put("b"    , messageToSend.getBody());
		params.put("to"   , messageToSend.getProfile().getUserID());
		params.put("type" , messageToSend.getType());
		params.put("s"    , messageToSend.getSubject());
		params.put("a"    , action.toString());
		// When a draft was loaded, its message ID is sent as "mid" along with the new body.
		if(draft != null) {
			params.put("mid", draft.getMessageID() + "");
		}
		
		params.put("tok"  , prefs.getString(getString(R.string.auth_token), "NULL"));
		params.put("uid"  , prefs.getString(getString(R.string.user_id), "NULL"));
		params.put("aid"  , mApp.APP_API_ID);
		params.put("rf"   , "JSON");
		
		// Spawn task to send the message
		new SendMessageTask(urlStub.toString(), params, action).execute();
	}
	
	/**
	 * Sends, drafts or discards according to action. A wait dialog covers the request from
	 * onPreExecute to onPostExecute. The reply's status decides what SUCCESS does.
	 */
	private class SendMessageTask extends AbstractWebRequestTask {
		private final static int SUCCESS = 1;
		private final static int SHOW_BAD_PHOTO = 0;
		private final static int ERROR = 3;
		private final static int SHOW_PASSWORD_DIALOG = 2;
		private FirstBaseActivity.ActionType action;
		
		MessageModel message = null;
		
		public SendMessageTask(String urlStub, Map<String, String> params, FirstBaseActivity.ActionType action) {
			super(urlStub, params);
			this.action = action;
		}
		
		protected void handleError(String jsonResponse, int statusCode) {
			if(statusCode == 400) {
				try {
					JSONObject json = new JSONObject(jsonResponse);
					int errorCode = json.getInt("errorCode");
					if (errorCode == 1404 || errorCode == 1406) {
						if (mApp.reauthAndLoginToXMPPSafe(mContext)) {
							MyLogger.info(getLogTag(), "reauthenticating...");
							// Retrying calls sendMessage again, which rebuilds the message from
							// the text area's current contents.
							sendMessage(action);
						} else {
							MyLogger.info(getLogTag(), "showing bad password dialog");
							publishProgress(SHOW_PASSWORD_DIALOG);
						}
					} else {
						publishProgress(ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(ERROR);
				}
			} else {
				publishProgress(ERROR);
			}
			
		}

		protected void handleSuccess(String jsonResponse) {
			try {
				JSONObject json = new JSONObject(jsonResponse);

				message = new MessageModel(json, thread.getProfile());
				
			} catch (JSONException e) {
				// On a parse failure message stays null, so SUCCESS changes nothing beyond the
				// dialog being dismissed.
				MyLogger.error(getLogTag(), "Error parsing json response");
			}
			
			if (!this.isCancelled())
				publishProgress(SUCCESS);
		}
		
		protected void onProgressUpdate(Integer... values) {
			
			switch (values[0]) {
				case ERROR:
					Toast.makeText(mContext, "There was an error sending your message. Try again later.", Toast.LENGTH_LONG).show();
					break;				
				case SHOW_PASSWORD_DIALOG :
					setEmptyView();
					Utils.showPasswordDialog((Activity) mContext);
					break;
					
				case SUCCESS :
					if(message != null) {
						// A saved draft closes the screen without setting a new result; a discard
						// closes it with RESULT_DRAFT_SENT only if an existing draft was
						// discarded.
						if(message.getStatus().equalsIgnoreCase("DRAFT")) {
							Toast.makeText(mContext, "Draft saved.", Toast.LENGTH_LONG).show();
							finish();
						} else if(message.getStatus().equalsIgnoreCase("DISCARDED")) {
							textArea.setText("");
							Toast.makeText(mContext, "Message discarded.", Toast.LENGTH_LONG).show();
							if(draft != null) {
								setResult(MessageThreadListActivity.RESULT_DRAFT_SENT, getIntent());
								finish();
							}
						} else {
							addRawStatWithUnique("MessageSent");
							// Index 0 is drawn as the bottom row, so the sent message appears
							// last.
							messagesAdapter.addMessageToFront(message);
							messagesAdapter.notifyDataSetChanged();
							
							Toast.makeText(mContext, "Message successfully sent to " + message.getProfile().getUsername() + ".", Toast.LENGTH_LONG).show();
							if(draft != null) {
								setResult(MessageThreadListActivity.RESULT_DRAFT_SENT, getIntent());
								finish();
							}
							// The count includes the header row, so count - 1 is the bottom row.
							getListView().setSelection(getListView().getCount() - 1);
						}
						// Runs for every non-null reply: the keyboard is hidden and the text area
						// cleared.
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(textArea.getWindowToken(), 0);
						textArea.setText("");
					}
					
					break;
			}
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is created once and reused; only its text changes with the action.
			if (mWaitDialog == null) {
				mWaitDialog = new ProgressDialog(mContext);
				mWaitDialog.setIndeterminate(true);
			}
			
			if(action == FirstBaseActivity.ActionType.SEND) {
			
				mWaitDialog.setMessage("Sending message...");
			} else if(action == FirstBaseActivity.ActionType.DRAFT) {
				mWaitDialog.setMessage("Saving draft...");
			} else {
				mWaitDialog.setMessage("Discarding message...");
			}
			mWaitDialog.show();
		}
		
		/**
		 * Dismisses the wait dialog after the server responds
		 */
		protected void onPostExecute(Integer response) {
			super.onPostExecute(response);
			mWaitDialog.dismiss();			
		}
	}
	
	private void discardMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you really want to discard this message?");
		builder.setTitle("Discard message?");
		builder.setPositiveButton("Yes, discard it", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no stored draft, discarding is purely local; with one, a DISCARD request
				// removes it on the server.
				if(draft == null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(textArea.getWindowToken(), 0);
					textArea.setText("");
					Toast.makeText(mContext, "Message discarded", Toast.LENGTH_LONG).show();
				} else {
					sendMessage(FirstBaseActivity.ActionType.DISCARD);
				}
			}
		});
		builder.setNegativeButton("No, my bad", null);
		builder.show();		
	}
	
	private void markUnreadButtonPressed() {
		updateThreads("MarkUnread");
	}
	
	private void deleteButtonPressed() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you really want to delete this message?");
		builder.setTitle("Delete message?");
		builder.setPositiveButton("Yes, delete it", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateThreads("Delete");
			}
		});
		builder.setNegativeButton("No, my bad", null);
		builder.show();		
	}
	
	/**
	 * Posts the action for this one thread ID to UpdateInboxThreadsService through
	 * UpdateThreadsTask. The dialog label depends on the action, and any action other than Delete
	 * or MarkUnread uses "Loading...".
	 */
	private void updateThreads(String action) {
		
		// Set the server address for the request
		StringBuilder urlStub = new StringBuilder("https://");
		urlStub.append(getString(R.string.api_server));
		urlStub.append("/UpdateInboxThreadsService");

		// Get information required to authenticate request
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action"	 , action);
		params.put("threadids", thread.getThreadID());
		
		params.put("tok", prefs.getString(getString(R.string.auth_token), "NULL"));
		params.put("uid", prefs.getString(getString(R.string.user_id), "NULL"));
		params.put("aid", mApp.APP_API_ID);
		params.put("rf", "JSON");
		
		String message = "Loading...";
		
		if (action.equals("Delete")) {
			message = "Deleting thread...";
		} else if (action.equals("MarkUnread")) {
			message = "Marking thread as unread...";
		}
		
		// Spawn task to update the thread
		new UpdateThreadsTask(urlStub.toString(), params, message).execute();
	}


	@Override
	protected void deleteThreads(int folder) {
		setResult(MessageThreadListActivity.RESULT_THREAD_DELETED, getIntent());
		finish();
	}

	@Override
	protected void markThreadsRead(int folder) {
		
	}

	@Override
	protected void markThreadsUnread(int folder) {
		setResult(MessageThreadListActivity.RESULT_THREAD_MARKED_UNREAD, getIntent());
		finish();		
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Row 0 is the header, so seeing it means the top is reached. Example: with pageNumber 2
		// the request skips 20. The check runs on every scroll callback, so repeats rely on
		// getMatchData's guard against overlapping appends.
		boolean isAtTop = firstVisibleItem == 0 && totalItemCount != 0 && !hasReachedEnd;
		if(isAtTop) {
			footer.findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
			getMatchData(NUM_MESSAGES_PER_PAGE, pageNumber * NUM_MESSAGES_PER_PAGE, true);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
