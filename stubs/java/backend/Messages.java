// Part of the stand-in for the app's backend API server: the inbox. Threads between two accounts
// (type OfflineMessage, or Wink: one wink thread per pair) and their messages, with drafts, read
// state and per-side deletion. SendMessageService writes here. Use under the Store's lock.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Messages {

	public static final String WINK = "Wink";
	public static final String MESSAGE = "OfflineMessage";
	public static final String SENT = "SENT";
	public static final String DRAFT = "DRAFT";
	public static final String DISCARDED = "DISCARDED";

	public static final class Thread {
		public final String id;
		public final String type;
		public String subject;
		/** The account that started the thread, and the other one. */
		public final String starter;
		public final String other;
		/** Oldest first; drafts are in it too (seen only by their author). */
		public final List<Message> messages = new ArrayList<Message>();
		/** Participants who deleted the thread from their inbox (a new message brings it back). */
		public final Set<String> deletedBy = new HashSet<String>();
		public long lastUpdate;

		Thread(String id, String type, String subject, String starter, String other, long now) {
			this.id = id;
			this.type = type;
			this.subject = subject;
			this.starter = starter;
			this.other = other;
			this.lastUpdate = now;
		}

		public boolean involves(String userId) {
			return starter.equals(userId) || other.equals(userId);
		}

		public String otherThan(String userId) {
			return starter.equals(userId) ? other : starter;
		}

		/** Sent messages, and userId's own drafts. */
		public List<Message> visibleTo(String userId) {
			List<Message> list = new ArrayList<Message>();
			for (Message m : messages) {
				if (m.status.equals(SENT) || m.from.equals(userId)) {
					list.add(m);
				}
			}
			return list;
		}

		/** A message sent to userId that userId has not read. */
		public boolean isUnreadFor(String userId) {
			for (Message m : messages) {
				if (m.status.equals(SENT) && m.to.equals(userId) && m.unread) {
					return true;
				}
			}
			return false;
		}
	}

	public static final class Message {
		public final long id;
		public final Thread thread;
		public final String from;
		public final String to;
		public String body;
		public long timestamp;
		/** SENT or DRAFT (a discarded draft is removed). */
		public String status;
		/** Not yet read by the recipient. */
		public boolean unread;

		Message(long id, Thread thread, String from, String to, String body, long now) {
			this.id = id;
			this.thread = thread;
			this.from = from;
			this.to = to;
			this.body = body;
			this.timestamp = now;
		}
	}

	private final List<Thread> threads = new ArrayList<Thread>();
	private int threadCounter;
	private long messageCounter;

	Messages() {
	}

	void clear() {
		threads.clear();
	}

	public Thread thread(String id) {
		for (Thread t : threads) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** The user's threads (including ones the user deleted), newest change first. */
	public List<Thread> threadsOf(String userId) {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : threads) {
			if (t.involves(userId)) {
				list.add(t);
			}
		}
		list.sort((x, y) -> Long.compare(y.lastUpdate, x.lastUpdate));
		return list;
	}

	/** The wink thread of the two accounts, or null. */
	public Thread winkThread(String userA, String userB) {
		for (Thread t : threads) {
			if (t.type.equals(WINK) && t.involves(userA) && t.involves(userB)) {
				return t;
			}
		}
		return null;
	}

	/** How many threads not deleted by the user hold a message the user has not read. */
	public int unreadThreads(String userId) {
		int n = 0;
		for (Thread t : threads) {
			if (t.involves(userId) && !t.deletedBy.contains(userId) && t.isUnreadFor(userId)) {
				n++;
			}
		}
		return n;
	}

	public Message message(long id) {
		for (Thread t : threads) {
			for (Message m : t.messages) {
				if (m.id == id) {
					return m;
				}
			}
		}
		return null;
	}

	/** A wink from one account to another, in their wink thread. */
	public Message wink(Account from, Account to, long now) {
		Thread t = winkThread(from.id, to.id);
		if (t == null) {
			t = newThread(WINK, "Wink", from, to, now);
		}
		Message m = new Message(++messageCounter, t, from.id, to.id, from.username + " winked at you!", now);
		t.messages.add(m);
		deliver(m, now);
		return m;
	}

	/**
	 * Writes a message: into thread (null: a new thread with this subject), reusing the draft
	 * (null: a new message), as a draft or sent.
	 */
	public Message write(Account from, Account to, Thread thread, String subject, String body, Message draft,
			boolean send, long now) {
		Thread t = thread != null ? thread : draft != null ? draft.thread : newThread(MESSAGE, subject, from, to, now);
		Message m = draft;
		if (m == null) {
			m = new Message(++messageCounter, t, from.id, to.id, body, now);
			t.messages.add(m);
		}
		m.body = body;
		m.timestamp = now;
		m.status = DRAFT;
		if (send) {
			deliver(m, now);
		}
		return m;
	}

	/** Drops a draft (its status becomes DISCARDED). */
	public void discard(Message draft) {
		draft.status = DISCARDED;
		draft.thread.messages.remove(draft);
	}

	private void deliver(Message m, long now) {
		m.status = SENT;
		m.unread = true;
		m.timestamp = now;
		m.thread.lastUpdate = now;
		m.thread.deletedBy.remove(m.to);
	}

	private Thread newThread(String type, String subject, Account from, Account to, long now) {
		Thread t = new Thread("t" + (++threadCounter), type, subject == null ? "" : subject, from.id, to.id, now);
		threads.add(t);
		return t;
	}

	/** A message as inbox/MessageModel reads it, seen by viewerId. */
	public static Map<String, Object> messageJson(Message m, String viewerId) {
		return Json.obj("threadID", m.thread.id, "messageID", m.id, "type", m.thread.type, "subject", m.thread.subject,
				"body", m.body == null ? "" : m.body, "timestamp", m.timestamp, "unread", m.to.equals(viewerId) && m.unread,
				"sentByMe", m.from.equals(viewerId), "status", m.status);
	}
}
