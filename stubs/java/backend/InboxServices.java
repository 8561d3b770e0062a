// Part of the stand-in for the app's backend API server: the inbox services (the thread list per
// folder, the messages of a thread, read/unread/delete on threads), over the threads and messages
// that SendMessageService writes into Messages, and the landing server's page for a message the
// app shows only on the web. Each answer is what the app's inbox code reads.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class InboxServices {

	private InboxServices() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/ListInboxThreadsService", r -> listThreads(store, r));
		server.register("/ListMessagesInThreadService", r -> listMessages(store, r));
		server.register("/UpdateInboxThreadsService", r -> updateThreads(store, r));
		server.register("/e/ul/", r -> messagePage(store, r));
	}

	/**
	 * The landing server's page for a message the app shows only on the web:
	 * /e/ul/<Utils.encrypt(userId)>/m/<messageID>, for the sender or the recipient.
	 */
	static Response messagePage(Store store, Request r) {
		String[] segments = r.path.split("/");
		Messages.Message m = null;
		if (segments.length == 6 && segments[4].equals("m") && segments[5].matches("\\d{1,18}")) {
			String userId;
			try {
				userId = new String(Base64.getUrlDecoder().decode(segments[3]), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				userId = "";
			}
			m = store.messages.message(Long.parseLong(segments[5]));
			if (m != null && !(m.status.equals(Messages.SENT) && (m.to.equals(userId) || m.from.equals(userId)))) {
				m = null;
			}
		}
		if (m == null) {
			return Response.text(404, "No such message");
		}
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(m.thread.subject)
				+ "</title></head><body>\n<h1>" + escape(m.thread.subject) + "</h1>\n<p>From "
				+ escape(store.account(m.from).username) + "</p>\n<p id=\"body\">" + escape(m.body) + "</p>\n</body></html>\n";
		return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * f = INBOX (threads with a message sent to the caller), SENT (with one sent by the caller) or
	 * DRAFTS (with a draft of the caller); type = the thread types to list (comma-separated); n, skip.
	 * Threads the caller deleted are left out of INBOX and SENT. Newest first. Answer:
	 * {"ctl_premium", "threads":[{"threadID","type","subject","timestamp","unread","profile"}]}.
	 */
	static Response listThreads(Store store, Request r) {
		Account viewer = store.authenticate(r);
		long now = System.currentTimeMillis();
		String folder = r.param("f") == null ? "INBOX" : r.param("f").toUpperCase();
		if (!Arrays.asList("INBOX", "SENT", "DRAFTS").contains(folder)) {
			throw new ApiError(ApiError.FIELDS, "must be INBOX, SENT or DRAFTS", "f");
		}
		List<String> types = r.has("type") ? Arrays.asList(r.param("type").split(","))
				: Arrays.asList(Messages.MESSAGE, Messages.WINK);
		List<Messages.Thread> listed = new ArrayList<Messages.Thread>();
		for (Messages.Thread t : store.messages.threadsOf(viewer.id)) {
			if (types.contains(t.type) && folderTime(t, viewer.id, folder) >= 0) {
				listed.add(t);
			}
		}
		listed.sort((x, y) -> Long.compare(folderTime(y, viewer.id, folder), folderTime(x, viewer.id, folder)));
		List<Object> threads = new ArrayList<Object>();
		for (Messages.Thread t : MatchServices.page(listed, r, 10)) {
			threads.add(Json.obj("threadID", t.id, "type", t.type, "subject", t.subject, "timestamp",
					folderTime(t, viewer.id, folder), "unread", !folder.equals("DRAFTS") && t.isUnreadFor(viewer.id),
					"profile", store.profileJson(viewer, store.account(t.otherThan(viewer.id)))));
		}
		return Response.json(Json.obj("ctl_premium", viewer.isPremium(now), "threads", threads));
	}

	/** The time of the thread's newest message that puts it in the folder, or -1 when it is not in it. */
	private static long folderTime(Messages.Thread t, String userId, String folder) {
		boolean drafts = folder.equals("DRAFTS");
		if (!drafts && t.deletedBy.contains(userId)) {
			return -1;
		}
		long time = -1;
		for (Messages.Message m : t.messages) {
			boolean in = drafts ? m.status.equals(Messages.DRAFT) && m.from.equals(userId)
					: m.status.equals(Messages.SENT) && (folder.equals("SENT") ? m.from : m.to).equals(userId);
			if (in) {
				time = Math.max(time, m.timestamp);
			}
		}
		return time;
	}

	/**
	 * tid, n, skip. Answer: {"ctl_premium", "messages": the caller's view of the thread, newest
	 * first (own drafts included), "profile": the other member}. The thread is read afterwards.
	 */
	static Response listMessages(Store store, Request r) {
		Account viewer = store.authenticate(r);
		Messages.Thread t = ownThread(store, viewer, r.param("tid"), "tid");
		List<Messages.Message> visible = t.visibleTo(viewer.id);
		List<Object> messages = new ArrayList<Object>();
		for (int i = visible.size() - 1; i >= 0; i--) {
			messages.add(Messages.messageJson(visible.get(i), viewer.id));
		}
		Map<String, Object> json = Json.obj("ctl_premium", viewer.isPremium(System.currentTimeMillis()), "messages",
				MatchServices.page(messages, r, 10), "profile", store.profileJson(viewer, store.account(t.otherThan(viewer.id))));
		markRead(t, viewer.id, true);
		return Response.json(json);
	}

	/**
	 * action = MarkRead, MarkUnread or Delete on threadids (comma-separated, all the caller's).
	 * Delete discards the caller's drafts in a thread that holds some (the Drafts folder's
	 * Discard), else takes the thread out of the caller's folders until a new message arrives.
	 * Answer: {"actionType": 0 MarkRead, 1 MarkUnread, 2 Delete, "count": threads changed}.
	 */
	static Response updateThreads(Store store, Request r) {
		Account viewer = store.authenticate(r);
		int actionType = Arrays.asList("markread", "markunread", "delete")
				.indexOf(r.param("action") == null ? "" : r.param("action").toLowerCase());
		if (actionType < 0) {
			throw new ApiError(ApiError.FIELDS, "must be MarkRead, MarkUnread or Delete", "action");
		}
		if (!r.has("threadids")) {
			throw new ApiError(ApiError.FIELDS, "is required", "threadids");
		}
		List<Messages.Thread> threads = new ArrayList<Messages.Thread>();
		for (String id : r.param("threadids").split(",")) {
			threads.add(ownThread(store, viewer, id.trim(), "threadids"));
		}
		int count = 0;
		for (Messages.Thread t : threads) {
			if (actionType == 2) {
				List<Messages.Message> drafts = new ArrayList<Messages.Message>();
				for (Messages.Message m : t.messages) {
					if (m.status.equals(Messages.DRAFT) && m.from.equals(viewer.id)) {
						drafts.add(m);
					}
				}
				for (Messages.Message m : drafts) {
					store.messages.discard(m);
				}
				if (drafts.isEmpty()) {
					t.deletedBy.add(viewer.id);
				}
				count++;
			} else if (markRead(t, viewer.id, actionType == 0)) {
				count++;
			}
		}
		return Response.json(Json.obj("actionType", actionType, "count", count));
	}

	/** Read: every message to userId is read. Unread: the newest one is unread again. True if anything changed. */
	private static boolean markRead(Messages.Thread t, String userId, boolean read) {
		Messages.Message newest = null;
		boolean changed = false;
		for (Messages.Message m : t.messages) {
			if (m.status.equals(Messages.SENT) && m.to.equals(userId)) {
				newest = m;
				if (read && m.unread) {
					m.unread = false;
					changed = true;
				}
			}
		}
		if (!read && newest != null && !newest.unread) {
			newest.unread = true;
			changed = true;
		}
		return changed;
	}

	private static Messages.Thread ownThread(Store store, Account viewer, String id, String field) {
		Messages.Thread t = id == null ? null : store.messages.thread(id);
		if (t == null || !t.involves(viewer.id)) {
			throw new ApiError(ApiError.NOT_FOUND, "No such thread", field);
		}
		return t;
	}
}
