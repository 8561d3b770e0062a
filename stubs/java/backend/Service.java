// Part of the stand-in for the app's backend API server: one service (a URL path) of it.
package backend;

public interface Service {
	/**
	 * Answers one request. Runs while holding the Store's lock. An ApiError becomes an HTTP 400
	 * with the error JSON.
	 */
	Response handle(Request request) throws Exception;
}
