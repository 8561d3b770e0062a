// Stand-in for the AdHedge affiliate tracking server (http://adhedge.go2jump.org/SP1M), which
// RegAboutMeActivity tells about a finished registration. The app names that host in its code;
// a run reaches this stand-in instead through the JVM's http proxy setting (http.proxyHost/
// http.proxyPort pointed at this server, which answers proxy-form requests by their path).
// It records the transaction ids it is told, in order.
package backend;

import java.util.ArrayList;
import java.util.List;

public final class AdHedge {

	private static final List<String> transactions = new ArrayList<String>();

	private AdHedge() {
	}

	public static void register(BackendServer server) {
		server.register("/SP1M", r -> {
			if (!r.has("transaction_id")) {
				return Response.text(400, "transaction_id is required");
			}
			synchronized (transactions) {
				transactions.add(r.param("transaction_id"));
			}
			return Response.text(200, "OK");
		});
	}

	/** The transaction ids reported so far. */
	public static List<String> transactions() {
		synchronized (transactions) {
			return new ArrayList<String>(transactions);
		}
	}
}
