// Part of the stand-in for the app's backend API server: the match services (Now intros and
// their answers, the match counts, Browse, location, connections). Each answer is what the
// app's own parsing code reads, computed from the request and the Store (Matches, Connections).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MatchServices {

	/** UpdateMatchService: the other side already said Not now or Never. */
	public static final int ALREADY_SAID_NO = 1417;

	private MatchServices() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/ListMatchesInStateService", r -> listMatchesInState(store, r));
		server.register("/UpdateMatchService", r -> updateMatch(store, r));
		server.register("/GetMatchCountsService", r -> matchCounts(store, r));
		server.register("/ListBrowsableMatchesService", r -> listBrowsable(store, r));
		server.register("/UpdateLocationService", r -> updateLocation(store, r));
		server.register("/UpdateConnectionService", r -> updateConnection(store, r));
	}

	/**
	 * s (comma-separated statuses; with NEARBY or WAITING_ON_ME new intros are made first), n,
	 * skip. Answer: {"matches":[NowMatch...], "counts":{status:int for every status},
	 * "ctl_hasValidPhoto", "ctl_premium", "profile": the other side of the newest missed intro
	 * (EXPIRED_NEARBY, YOURE_UNANSWERED, REJECTED) when there is one}.
	 */
	static Response listMatchesInState(Store store, Request r) {
		Account viewer = store.authenticate(r);
		long now = System.currentTimeMillis();
		Set<String> statuses = Matches.statusSet(r.param("s"));
		if (statuses == null || statuses.contains(Matches.NEARBY) || statuses.contains(Matches.WAITING_ON_ME)) {
			store.matches.introduce(viewer, now);
		}
		List<Matches.Pair> pairs = store.matches.pairsOf(viewer.id, statuses, now);
		List<Object> matches = new ArrayList<Object>();
		for (Matches.Pair p : page(pairs, r, pairs.size())) {
			matches.add(nowMatchJson(store, viewer, p, now));
		}
		Map<String, Object> json = Json.obj("matches", matches, "counts", counts(store, viewer, now),
				"ctl_hasValidPhoto", viewer.primaryPhoto() != null, "ctl_premium", viewer.isPremium(now));
		List<Matches.Pair> missed = store.matches.pairsOf(viewer.id,
				Matches.statusSet(Matches.EXPIRED_NEARBY + "," + Matches.YOURE_UNANSWERED + "," + Matches.REJECTED), now);
		if (!missed.isEmpty()) {
			json.put("profile", store.profileJson(viewer, store.account(missed.get(0).other(viewer.id))));
		}
		return Response.json(json);
	}

	/**
	 * a = APPROVE (any case), REJECT or BLOCK on intro wid. Answer {"matches":[the NowMatch]} with
	 * the new status (IM_WAITING, ESTABLISHED, REJECTOR, BLOCKER). Never also blocks the other.
	 * An intro that is not the caller's, or no longer open, gives 1409; one the other side said
	 * no to gives 1417.
	 */
	static Response updateMatch(Store store, Request r) {
		Account viewer = store.authenticate(r);
		long now = System.currentTimeMillis();
		Matches.Pair p = store.matches.pair(r.param("wid"));
		if (p == null || !p.involves(viewer.id)) {
			throw new ApiError(ApiError.NOT_FOUND, "No such intro", "wid");
		}
		String status = p.statusFor(viewer.id, now);
		if (status.equals(Matches.REJECTED) || status.equals(Matches.BLOCKED)) {
			throw new ApiError(ALREADY_SAID_NO, "They already said no", "wid");
		}
		if (!status.equals(Matches.NEARBY) && !status.equals(Matches.WAITING_ON_ME)) {
			throw new ApiError(ApiError.NOT_FOUND, "This intro is no longer open", "wid");
		}
		String action = r.param("a") == null ? "" : r.param("a").toUpperCase();
		Account other = store.account(p.other(viewer.id));
		switch (action) {
		case "APPROVE":
			store.matches.answer(p, viewer.id, Matches.Answer.YES, now);
			break;
		case "REJECT":
			store.matches.answer(p, viewer.id, Matches.Answer.NOT_NOW, now);
			break;
		case "BLOCK":
			store.matches.answer(p, viewer.id, Matches.Answer.NEVER, now);
			store.connections.add(Connections.BLOCK, viewer, other, now);
			break;
		default:
			throw new ApiError(ApiError.FIELDS, "must be APPROVE, REJECT or BLOCK", "a");
		}
		List<Object> matches = new ArrayList<Object>();
		matches.add(nowMatchJson(store, viewer, p, now));
		return Response.json(Json.obj("matches", matches));
	}

	/** {"counts":{"NEARBY","WAITING_ON_ME","ESTABLISHED","INBOX"}}, after making new intros. */
	static Response matchCounts(Store store, Request r) {
		Account viewer = store.authenticate(r);
		long now = System.currentTimeMillis();
		store.matches.introduce(viewer, now);
		Map<String, Object> all = counts(store, viewer, now);
		return Response.json(Json.obj("counts", Json.obj(Matches.NEARBY, all.get(Matches.NEARBY), Matches.WAITING_ON_ME,
				all.get(Matches.WAITING_ON_ME), Matches.ESTABLISHED, all.get(Matches.ESTABLISHED), "INBOX",
				store.messages.unreadThreads(viewer.id))));
	}

	/**
	 * searchType (Best, Near, New, LastActive), n, skip. The accounts the viewer seeks that pass
	 * the viewer's browse filter (Matches.browseFilter), none blocked either way. Best: those who
	 * also seek the viewer first, then by distance; Near: by distance; New: newest account first;
	 * LastActive: most recently active first. Answer {"matches":[profile...], "ctl_premium"}.
	 */
	static Response listBrowsable(Store store, Request r) {
		final Account viewer = store.authenticate(r);
		final long now = System.currentTimeMillis();
		Matches.Filter filter = Matches.browseFilter(viewer);
		final List<Account> accounts = store.accounts();
		List<Account> found = new ArrayList<Account>();
		for (Account a : accounts) {
			if (a != viewer && Matches.seeks(viewer, a) && filter.inRadius(viewer, a) && filter.admits(a, now)
					&& !store.matches.blockedEitherWay(viewer, a)) {
				found.add(a);
			}
		}
		final Comparator<Account> byDistance = Comparator.comparingDouble(
				a -> Store.distanceMiles(viewer.lat, viewer.lon, a.lat, a.lon));
		String type = r.param("searchType") == null ? "Best" : r.param("searchType");
		switch (type) {
		case "Near":
			found.sort(byDistance);
			break;
		case "New":
			found.sort(Comparator.comparingInt(a -> -accounts.indexOf(a)));
			break;
		case "LastActive":
			found.sort(Comparator.comparingLong(a -> -a.lastActive));
			break;
		case "Best":
			found.sort(Comparator.comparing((Account a) -> !Matches.fits(a, viewer, now)).thenComparing(byDistance));
			break;
		default:
			throw new ApiError(ApiError.FIELDS, "must be Best, Near, New or LastActive", "searchType");
		}
		List<Object> matches = new ArrayList<Object>();
		for (Account a : page(found, r, 10)) {
			matches.add(store.profileJson(viewer, a));
		}
		return Response.json(Json.obj("matches", matches, "ctl_premium", viewer.isPremium(now)));
	}

	/** lat, lon: the caller's new location (open intros now out of range end as MISSED). */
	static Response updateLocation(Store store, Request r) {
		Account viewer = store.authenticate(r);
		double lat;
		double lon;
		try {
			lat = Double.parseDouble(r.param("lat"));
			lon = Double.parseDouble(r.param("lon"));
		} catch (RuntimeException e) {
			throw new ApiError(ApiError.FIELDS, "lat and lon must be numbers", "lat", "lon");
		}
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			throw new ApiError(ApiError.FIELDS, "is not a place on earth", "lat", "lon");
		}
		viewer.lat = lat;
		viewer.lon = lon;
		store.matches.moved(viewer, System.currentTimeMillis());
		return Response.json(Json.obj("lat", lat, "lon", lon));
	}

	/** type (View, Favorite, Block), a (ADD, REMOVE), iuid. Answer {"connected": whether it now holds}. */
	static Response updateConnection(Store store, Request r) {
		Account viewer = store.authenticate(r);
		Account other = store.account(r.param("iuid"));
		if (other == null || other == viewer) {
			throw new ApiError(ApiError.NOT_FOUND, "No such profile", "iuid");
		}
		String type = r.param("type");
		if (!Connections.VIEW.equals(type) && !Connections.FAVORITE.equals(type) && !Connections.BLOCK.equals(type)) {
			throw new ApiError(ApiError.FIELDS, "must be View, Favorite or Block", "type");
		}
		long now = System.currentTimeMillis();
		if ("ADD".equalsIgnoreCase(r.param("a"))) {
			store.connections.add(type, viewer, other, now);
		} else if ("REMOVE".equalsIgnoreCase(r.param("a"))) {
			store.connections.remove(type, viewer, other, now);
		} else {
			throw new ApiError(ApiError.FIELDS, "must be ADD or REMOVE", "a");
		}
		return Response.json(Json.obj("connected", store.connections.has(type, viewer.id, other.id)));
	}

	// ---------------------------------------------------------------- helpers

	/** The NowMatch JSON (db/NowMatchModel): workflowID, workflowStatus, timeLeftInMillis, lastUpdate, profile. */
	public static Map<String, Object> nowMatchJson(Store store, Account viewer, Matches.Pair p, long now) {
		return Json.obj("workflowID", p.id, "workflowStatus", p.statusFor(viewer.id, now), "timeLeftInMillis",
				p.timeLeft(viewer.id, now), "lastUpdate", p.lastUpdate, "profile",
				store.profileJson(viewer, store.account(p.other(viewer.id))));
	}

	/** Every workflow status with how many of the viewer's pairs are in it. */
	static Map<String, Object> counts(Store store, Account viewer, long now) {
		Map<String, Object> counts = new LinkedHashMap<String, Object>();
		for (String s : Matches.STATUSES) {
			counts.put(s, 0);
		}
		for (Matches.Pair p : store.matches.pairsOf(viewer.id, null, now)) {
			String s = p.statusFor(viewer.id, now);
			counts.put(s, (Integer) counts.get(s) + 1);
		}
		return counts;
	}

	/** The items from "skip", at most "n" (default: defaultSize). */
	static <T> List<T> page(List<T> items, Request r, int defaultSize) {
		int skip = intParam(r, "skip", 0);
		int n = intParam(r, "n", defaultSize);
		if (skip < 0 || n < 0) {
			throw new ApiError(ApiError.FIELDS, "must not be negative", "skip", "n");
		}
		return items.subList(Math.min(skip, items.size()), (int) Math.min((long) skip + n, items.size()));
	}

	private static int intParam(Request r, String name, int fallback) {
		if (!r.has(name)) {
			return fallback;
		}
		try {
			return Integer.parseInt(r.param(name).trim());
		} catch (NumberFormatException e) {
			throw new ApiError(ApiError.FIELDS, "must be a number", name);
		}
	}
}
