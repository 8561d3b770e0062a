// Part of the stand-in for the app's backend API server: sending winks and messages
// (SendMessageService), stored in Messages. The answer is the message as inbox/MessageModel
// reads it.
package backend;

public final class MessageServices {

	/** Sending a message needs a premium subscription. */
	public static final int PREMIUM_REQUIRED = 1403;
	/** One of the two blocked the other. */
	public static final int BLOCKED = 1405;

	private MessageServices() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/SendMessageService", r -> sendMessage(store, r));
	}

	/**
	 * type=Wink, to: a wink (a=SEND). type=OfflineMessage: a=SEND or DRAFT with to, b (the body), s
	 * (the subject of a new thread), tid (a reply in that thread), mid (the draft to reuse);
	 * a=DISCARD with mid drops the draft. Sending a message needs premium; nothing reaches an
	 * account that blocked the sender or that the sender blocked.
	 */
	static Response sendMessage(Store store, Request r) {
		Account from = store.authenticate(r);
		long now = System.currentTimeMillis();
		String action = r.param("a") == null ? "" : r.param("a").toUpperCase();
		Messages.Message draft = null;
		if (r.has("mid")) {
			try {
				draft = store.messages.message(Long.parseLong(r.param("mid").trim()));
			} catch (NumberFormatException e) {
				draft = null;
			}
			if (draft == null || !draft.from.equals(from.id) || !draft.status.equals(Messages.DRAFT)) {
				throw new ApiError(ApiError.NOT_FOUND, "No such draft", "mid");
			}
		}
		if (action.equals("DISCARD")) {
			if (draft == null) {
				throw new ApiError(ApiError.FIELDS, "is required", "mid");
			}
			store.messages.discard(draft);
			return Response.json(Messages.messageJson(draft, from.id));
		}
		if (!action.equals("SEND") && !action.equals("DRAFT")) {
			throw new ApiError(ApiError.FIELDS, "must be SEND, DRAFT or DISCARD", "a");
		}
		Account to = store.account(r.param("to"));
		if (to == null || to == from) {
			throw new ApiError(ApiError.NOT_FOUND, "No such member", "to");
		}
		if (store.matches.blockedEitherWay(from, to)) {
			throw new ApiError(BLOCKED, "You can't contact this member", "to");
		}
		if (Messages.WINK.equals(r.param("type"))) {
			if (!action.equals("SEND")) {
				throw new ApiError(ApiError.FIELDS, "A wink can only be sent", "a");
			}
			return Response.json(Messages.messageJson(store.messages.wink(from, to, now), from.id));
		}
		if (!Messages.MESSAGE.equals(r.param("type"))) {
			throw new ApiError(ApiError.FIELDS, "must be Wink or OfflineMessage", "type");
		}
		Messages.Thread thread = null;
		if (r.has("tid")) {
			thread = store.messages.thread(r.param("tid"));
			if (thread == null || !thread.involves(from.id) || !thread.involves(to.id)) {
				throw new ApiError(ApiError.NOT_FOUND, "No such thread", "tid");
			}
		}
		boolean send = action.equals("SEND");
		if (send && !from.isPremium(now)) {
			throw new ApiError(PREMIUM_REQUIRED, "Sending messages needs a premium membership", "a");
		}
		if (send && (r.param("b") == null || r.param("b").trim().isEmpty())) {
			throw new ApiError(ApiError.FIELDS, "The message is empty", "b");
		}
		Messages.Message m = store.messages.write(from, to, thread, r.param("s"), r.param("b"), draft, send, now);
		return Response.json(Messages.messageJson(m, from.id));
	}
}
