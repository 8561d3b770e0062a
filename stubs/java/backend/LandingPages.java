// Part of the stand-in for the app's servers: the landing web server (R.string.landing_server)
// whose pages BillingWebActivity shows in its WebView (upgrade, free trial) and whose account page
// Utils.getManageAccountLink opens. These pages are stand-ins: they take no payment, start no trial
// and never change anyone's premium status; they only say what the Store reports for the account.
// Their script drives the app's JavaScript bridge ("android") as BillingWebActivity expects.
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class LandingPages {

	private LandingPages() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/appupgrade/", r -> page(store, r, "Premium upgrade"));
		server.register("/appfreetrial/", r -> page(store, r, "Free trial"));
		server.register("/account/", r -> page(store, r, "Your account"));
	}

	/** Path: /<page>/uid/<Utils.encrypt(userId)>[/<key>/<value>]... (iuid, o, w, tt). */
	static Response page(Store store, Request r, String title) {
		String[] segments = r.path.substring(1).split("/");
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 1; i + 1 < segments.length; i += 2) {
			values.put(segments[i], segments[i + 1]);
		}
		Account a = values.containsKey("uid") ? store.account(decode(values.get("uid"))) : null;
		long now = System.currentTimeMillis();
		String status;
		String advance = "window.android.finish();";
		if (a == null) {
			status = "No such account.";
		} else if (a.isPremium(now)) {
			status = "Your Premium Membership runs until "
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.premiumUntil)) + ".";
			advance = "window.android.finishWithPremium();";
		} else {
			status = "Your account is not premium.";
		}
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
				+ " (stand-in)</title></head><body>\n<h1>" + title + "</h1>\n"
				+ "<p>This is the test backend's stand-in page. It takes no payment and changes nobody's membership.</p>\n"
				+ "<p id=\"status\">" + status + "</p>\n"
				+ "<script>\nfunction advance() { if (window.android) " + advance + " }\n"
				+ "if (window.android) { window.android.setContinueButtonText('Close'); window.android.onLoad(); }\n"
				+ "</script>\n</body></html>\n";
		return new Response(a == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The inverse of the app's Utils.encrypt (URL-safe Base64 of the UTF-8 bytes); null if it is not one. */
	private static String decode(String value) {
		try {
			return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
