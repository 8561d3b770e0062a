// Part of the stand-in for the app's backend API server: one HTTP answer.
package backend;

import java.nio.charset.StandardCharsets;

public final class Response {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** 200 with the value written as JSON (see Json.write). */
	public static Response json(Object value) {
		return json(200, value);
	}

	public static Response json(int status, Object value) {
		return new Response(status, "application/json; charset=utf-8",
				Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	public static Response text(int status, String text) {
		return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
