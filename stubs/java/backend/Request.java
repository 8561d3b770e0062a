// Part of the stand-in for the app's backend API server: one parsed HTTP request.
package backend;

import java.util.Map;

public final class Request {
	public final String method;
	/** The path without the query string, e.g. "/GetProfileService". */
	public final String path;
	/** Query parameters, merged with the form parameters of an x-www-form-urlencoded body. */
	public final Map<String, String> params;
	/** Header names lower-cased. */
	public final Map<String, String> headers;
	/** The body as sent; empty when there is none. */
	public final byte[] body;

	public Request(String method, String path, Map<String, String> params, Map<String, String> headers,
			byte[] body) {
		this.method = method;
		this.path = path;
		this.params = params;
		this.headers = headers;
		this.body = body;
	}

	public String param(String name) {
		return params.get(name);
	}

	/** True when the parameter is present and not empty. */
	public boolean has(String name) {
		String v = params.get(name);
		return v != null && !v.isEmpty();
	}
}
