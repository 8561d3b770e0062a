// Part of the stand-in for the app's backend API server: an error the app handles, answered as
// HTTP 400 {"errorCode":n,"errors":[{"errorMessage":...,"fields":[...]}]}.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ApiError extends RuntimeException {
	/** Field errors: the request named a bad or missing value. */
	public static final int FIELDS = 1401;
	/** The token is unknown (or belongs to another user). */
	public static final int UNKNOWN_TOKEN = 1404;
	/** The token has expired. */
	public static final int EXPIRED_TOKEN = 1406;
	/** The profile, photo or other item asked for does not exist. */
	public static final int NOT_FOUND = 1409;

	public final int code;
	public final List<Map<String, Object>> errors;

	public ApiError(int code, String message, String... fields) {
		this(code, new ArrayList<Map<String, Object>>());
		add(message, fields);
	}

	/** An error carrying every entry of errors (e.g. one per bad field). */
	public ApiError(int code, List<Map<String, Object>> errors) {
		super(code + (errors.isEmpty() ? "" : " " + errors.get(0).get("errorMessage")));
		this.code = code;
		this.errors = errors;
	}

	public ApiError add(String message, String... fields) {
		errors.add(Json.obj("errorMessage", message, "fields", Arrays.asList(fields)));
		return this;
	}

	public Response toResponse() {
		return Response.json(400, Json.obj("errorCode", code, "errors", errors));
	}
}
