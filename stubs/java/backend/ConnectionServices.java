// Part of the stand-in for the app's backend API server: the Connections lists
// (ListConnectionsService): who favorited or viewed the caller, and whom the caller favorited,
// viewed or blocked, newest first, answered from the stored connections (Connections).
package backend;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionServices {

	private ConnectionServices() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/ListConnectionsService", r -> listConnections(store, r));
	}

	/**
	 * type (FavoritedMe, ViewedMe, Favorited, Viewed, Blocked), lim (default 10), off (default 0).
	 * Answer {"connections":[{"type": the type asked for, "timestamp", "profile"}...], "ctl_premium"}.
	 */
	static Response listConnections(Store store, Request r) {
		Account viewer = store.authenticate(r);
		String type = r.param("type") == null ? "" : r.param("type");
		List<Connections.Connection> found;
		boolean toMe = type.endsWith("Me");
		switch (type) {
		case "FavoritedMe":
		case "Favorited":
			found = toMe ? store.connections.madeTo(Connections.FAVORITE, viewer.id)
					: store.connections.madeBy(Connections.FAVORITE, viewer.id);
			break;
		case "ViewedMe":
		case "Viewed":
			found = toMe ? store.connections.madeTo(Connections.VIEW, viewer.id)
					: store.connections.madeBy(Connections.VIEW, viewer.id);
			break;
		case "Blocked":
			found = store.connections.madeBy(Connections.BLOCK, viewer.id);
			break;
		default:
			throw new ApiError(ApiError.FIELDS, "must be FavoritedMe, ViewedMe, Favorited, Viewed or Blocked", "type");
		}
		int off = intParam(r, "off", 0);
		int lim = intParam(r, "lim", 10);
		List<Object> connections = new ArrayList<Object>();
		for (int i = off; i < found.size() && i < (long) off + lim; i++) {
			Connections.Connection c = found.get(i);
			Account other = store.account(toMe ? c.from : c.to);
			connections.add(Json.obj("type", type, "timestamp", c.time, "profile", store.profileJson(viewer, other)));
		}
		return Response.json(Json.obj("connections", connections, "ctl_premium",
				viewer.isPremium(System.currentTimeMillis())));
	}

	private static int intParam(Request r, String name, int fallback) {
		if (!r.has(name)) {
			return fallback;
		}
		try {
			int v = Integer.parseInt(r.param(name).trim());
			if (v >= 0) {
				return v;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new ApiError(ApiError.FIELDS, "must be a whole number, not negative", name);
	}
}
