// Stand-in for the outside venue search behind the backend's /YelpProxyService (a review site's
// business search, which can't be had): it searches the small venue file stubs/data/venues.json
// by the term and near the pair's location, and serves each venue's review page at /venues/<id>.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YelpProxy {

	/** How far from the pair a venue may be, in miles. */
	public static final double RADIUS = 25;
	/** At most this many venues per answer. */
	public static final int LIMIT = 10;

	private static List<Object> venues;

	private YelpProxy() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/YelpProxyService", r -> search(store, server, r));
		server.register("/venues/", YelpProxy::venuePage);
	}

	/**
	 * tok, uid, wid (the chat's workflow id; absent or "null": near the caller alone), term (default
	 * "date"). The venues within RADIUS of the midpoint of the pair whose name or tags hold every
	 * word of the term, nearest first. Answer {"businesses":[{name, rating, review_count, address1,
	 * address2, url}]}. A wid that is not one of the caller's pairs gives 1409.
	 */
	@SuppressWarnings("unchecked")
	static Response search(Store store, BackendServer server, Request r) {
		Account viewer = store.authenticate(r);
		double lat = viewer.lat;
		double lon = viewer.lon;
		String wid = r.param("wid");
		if (wid != null && !wid.isEmpty() && !wid.equals("null")) {
			Matches.Pair p = store.matches.pair(wid);
			if (p == null || !p.involves(viewer.id)) {
				throw new ApiError(ApiError.NOT_FOUND, "No such match", "wid");
			}
			Account other = store.account(p.other(viewer.id));
			lat = (lat + other.lat) / 2;
			lon = (lon + other.lon) / 2;
		}
		String term = r.has("term") ? r.param("term").trim().toLowerCase(Locale.US) : "";
		String[] words = (term.isEmpty() ? "date" : term).split("\\s+");
		final double centreLat = lat;
		final double centreLon = lon;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Object o : venues()) {
			Map<String, Object> v = (Map<String, Object>) o;
			String text = (v.get("name") + " " + String.join(" ", (List<String>) (List<?>) v.get("tags")))
					.toLowerCase(Locale.US);
			boolean matches = true;
			for (String w : words) {
				matches &= text.contains(w);
			}
			if (matches && distance(v, centreLat, centreLon) <= RADIUS) {
				found.add(v);
			}
		}
		found.sort(Comparator.comparingDouble(v -> distance(v, centreLat, centreLon)));
		List<Object> businesses = new ArrayList<Object>();
		for (Map<String, Object> v : found.subList(0, Math.min(LIMIT, found.size()))) {
			businesses.add(Json.obj("name", v.get("name"), "rating", v.get("rating"), "review_count", v.get("review_count"),
					"address1", v.get("address1"), "address2", v.get("address2"), "url",
					server.baseUrl() + "venues/" + v.get("id")));
		}
		return Response.json(Json.obj("businesses", businesses));
	}

	/** GET /venues/<id>: the venue's name, address, rating and reviews. */
	@SuppressWarnings("unchecked")
	static Response venuePage(Request r) {
		String id = r.path.substring("/venues/".length());
		for (Object o : venues()) {
			Map<String, Object> v = (Map<String, Object>) o;
			if (v.get("id").equals(id)) {
				StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
						.append(escape(v.get("name"))).append("</title></head><body>\n<h1>").append(escape(v.get("name")))
						.append("</h1>\n<p>").append(escape(v.get("address1"))).append(", ").append(escape(v.get("address2")))
						.append("</p>\n<p>").append(v.get("rating")).append(" stars, ").append(v.get("review_count"))
						.append(" reviews</p>\n");
				for (Object review : (List<Object>) v.get("reviews")) {
					html.append("<blockquote>").append(escape(review)).append("</blockquote>\n");
				}
				return new Response(200, "text/html; charset=utf-8",
						html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return Response.text(404, "No venue " + id);
	}

	private static double distance(Map<String, Object> v, double lat, double lon) {
		return Store.distanceMiles(lat, lon, ((Number) v.get("lat")).doubleValue(), ((Number) v.get("lon")).doubleValue());
	}

	private static String escape(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@SuppressWarnings("unchecked")
	private static synchronized List<Object> venues() {
		if (venues == null) {
			try (InputStream in = YelpProxy.class.getResourceAsStream("/stubs/venues.json")) {
				String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
						// run from a plain javac build in the project directory
						: new String(Files.readAllBytes(new File("stubs/data/venues.json").toPath()), StandardCharsets.UTF_8);
				venues = (List<Object>) ((Map<String, Object>) Json.parse(text)).get("venues");
			} catch (IOException e) {
				throw new IllegalStateException("venues.json not found", e);
			}
		}
		return venues;
	}
}
