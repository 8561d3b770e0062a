// Part of the stand-in for the app's backend API server: the connections one account makes to
// another (UpdateConnectionService type=View, Favorite, Block), each with the time it was last
// made. Favorites and blocks are mirrored in Account.favorites / Account.blocked, which the
// profile JSON reads. Use under the Store's lock, like the other state.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Connections {

	public static final String VIEW = "View";
	public static final String FAVORITE = "Favorite";
	public static final String BLOCK = "Block";

	/** One connection: from made it to to, last at time (epoch ms). */
	public static final class Connection {
		public final String type;
		public final String from;
		public final String to;
		public final long time;

		Connection(String type, String from, String to, long time) {
			this.type = type;
			this.from = from;
			this.to = to;
			this.time = time;
		}
	}

	private final Store store;
	/** type -> from id -> (to id -> time), in the order they were (last) made. */
	private final Map<String, Map<String, LinkedHashMap<String, Long>>> byType =
			new HashMap<String, Map<String, LinkedHashMap<String, Long>>>();

	Connections(Store store) {
		this.store = store;
	}

	void clear() {
		byType.clear();
	}

	/** Makes (or renews) the connection. A block also drops from's favorite of to. */
	public void add(String type, Account from, Account to, long now) {
		LinkedHashMap<String, Long> made = made(type, from.id);
		made.remove(to.id);
		made.put(to.id, now);
		if (type.equals(FAVORITE)) {
			from.favorites.add(to.id);
		} else if (type.equals(BLOCK)) {
			from.blocked.add(to.id);
			remove(FAVORITE, from, to, now);
		}
	}

	/** Removes the connection (if made). Lifting a block also marks a Never intro as unblocked. */
	public void remove(String type, Account from, Account to, long now) {
		made(type, from.id).remove(to.id);
		if (type.equals(FAVORITE)) {
			from.favorites.remove(to.id);
		} else if (type.equals(BLOCK)) {
			from.blocked.remove(to.id);
			store.matches.unblocked(from.id, to.id, now);
		}
	}

	public boolean has(String type, String fromId, String toId) {
		return made(type, fromId).containsKey(toId);
	}

	/** The connections of this type that fromId made, newest first (e.g. Favorited, Viewed, Blocked). */
	public List<Connection> madeBy(String type, String fromId) {
		List<Connection> list = new ArrayList<Connection>();
		for (Map.Entry<String, Long> e : made(type, fromId).entrySet()) {
			list.add(0, new Connection(type, fromId, e.getKey(), e.getValue()));
		}
		return list;
	}

	/** The connections of this type made to toId, newest first (e.g. FavoritedMe, ViewedMe). */
	public List<Connection> madeTo(String type, String toId) {
		List<Connection> list = new ArrayList<Connection>();
		Map<String, LinkedHashMap<String, Long>> all = byType.get(type);
		if (all != null) {
			for (Map.Entry<String, LinkedHashMap<String, Long>> from : all.entrySet()) {
				Long time = from.getValue().get(toId);
				if (time != null) {
					list.add(new Connection(type, from.getKey(), toId, time));
				}
			}
		}
		list.sort((x, y) -> Long.compare(y.time, x.time));
		return list;
	}

	private LinkedHashMap<String, Long> made(String type, String fromId) {
		return byType.computeIfAbsent(type, t -> new HashMap<String, LinkedHashMap<String, Long>>())
				.computeIfAbsent(fromId, f -> new LinkedHashMap<String, Long>());
	}
}
