// Stand-in for the app's backend API server (the real one can't be had). One TCP port answers
// both http:// and https:// (a TLS ClientHello is told apart by its first byte), with a minimal
// HTTP/1.1 server that routes each path to a Service. State lives in the Store; chat logins are
// provisioned on the XMPP server that ChatServer launches.
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class BackendServer {

	public static final int DEFAULT_PORT = 8480;
	private static final String KEYSTORE_PASSWORD = "changeit";

	private static BackendServer instance;

	private final int port;
	private final Store store;
	private final Map<String, Service> routes = new LinkedHashMap<String, Service>();
	private final SSLSocketFactory tlsFactory;
	/** "path userId" of each request that carried an auth token (tok) over plain http, not https. */
	private final Set<String> cleartextTokenPaths = ConcurrentHashMap.newKeySet();
	/** Paths that a test made fail: the status they answer, or 0 to close the connection unanswered. */
	private final Map<String, Integer> failingPaths = new ConcurrentHashMap<String, Integer>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend-worker");
		t.setDaemon(true);
		return t;
	});

	private BackendServer(int port) {
		this.port = port;
		this.store = new Store(this);
		this.tlsFactory = loadTls();
		register("/photos/", this::servePhoto);
	}

	/**
	 * Starts the server once per JVM (port: system property "backend.port", default 8480) and the
	 * chat server beside it. Later calls return the running instance.
	 */
	public static synchronized BackendServer ensureStarted() {
		if (instance == null) {
			BackendServer server = new BackendServer(Integer.getInteger("backend.port", DEFAULT_PORT));
			// Every service family registers here.
			AccountServices.register(server);
			AdHedge.register(server);
			LandingPages.register(server);
			MatchServices.register(server);
			ConnectionServices.register(server);
			MessageServices.register(server);
			InboxServices.register(server);
			YelpProxy.register(server);
			server.listen();
			instance = server;
			ChatServer.ensureStarted();
		}
		return instance;
	}

	/** The state behind the running server (starting it if needed), for tests to set conditions. */
	public static Store store() {
		return ensureStarted().store;
	}

	/** Start command: java -cp <classes> backend.BackendServer [port] */
	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) {
			System.setProperty("backend.port", args[0]);
		}
		BackendServer server = ensureStarted();
		System.out.println("Backend API server on http://localhost:" + server.port + "/ and https://localhost:"
				+ server.port + "/ (chat on localhost:" + ChatServer.PORT + ")");
		Thread.currentThread().join();
	}

	/**
	 * Routes a path to a service. A path ending in "/" is a prefix: it answers every path below
	 * it that has no exact route (the longest such prefix wins).
	 */
	public synchronized void register(String path, Service service) {
		routes.put(path, service);
	}

	public int port() {
		return port;
	}

	/** "http://localhost:<port>/" — the base of URLs this server hands out (photos etc.). */
	public String baseUrl() {
		return "http://localhost:" + port + "/";
	}

	public Store getStore() {
		return store;
	}

	/** True when a request to this path has carried one of the user's auth tokens over plain http. */
	public boolean tokenSentInCleartext(String path, String userId) {
		return cleartextTokenPaths.contains(path + " " + userId);
	}

	/** Makes every request to the path answer this status (0: no answer at all) until null ends it. */
	public void failRequests(String path, Integer status) {
		if (status == null) {
			failingPaths.remove(path);
		} else {
			failingPaths.put(path, status);
		}
	}

	/** GET /photos/<id>.jpg: a stored photo, else a file stubs/<id>.jpg on the class path. */
	private Response servePhoto(Request request) throws IOException {
		String name = request.path.substring("/photos/".length());
		String id = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
		Photo photo = store.photo(id);
		if (photo != null) {
			return new Response(200, "image/jpeg", photo.jpeg);
		}
		if (id.matches("[A-Za-z0-9_-]+")) {
			try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/" + id + ".jpg")) {
				if (in != null) {
					return new Response(200, "image/jpeg", in.readAllBytes());
				}
			}
		}
		return Response.text(404, "No photo " + name);
	}

	// ---------------------------------------------------------------- sockets

	private void listen() {
		final ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new IllegalStateException("Backend API server cannot listen on port " + port
					+ " (another instance running?)", e);
		}
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = serverSocket.accept();
					workers.execute(() -> serve(socket));
				} catch (IOException e) {
					System.err.println("backend: accept failed: " + e);
				}
			}
		}, "backend-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The keystore: system property "backend.keystore", else server.p12 beside the trust store, else target/. */
	private static SSLSocketFactory loadTls() {
		String path = System.getProperty("backend.keystore");
		if (path == null) {
			String trust = System.getProperty("javax.net.ssl.trustStore");
			File beside = trust == null ? null : new File(new File(trust).getAbsoluteFile().getParentFile(), "server.p12");
			path = beside != null && beside.isFile() ? beside.getPath()
					: new File(System.getProperty("basedir", System.getProperty("user.dir")), "target/server.p12").getPath();
		}
		try (InputStream in = new FileInputStream(path)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx.getSocketFactory();
		} catch (Exception e) {
			System.err.println("backend: no TLS (keystore " + path + "): " + e);
			return null;
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream raw = socket.getInputStream();
			int first = raw.read();
			if (first < 0) {
				socket.close();
				return;
			}
			InputStream in;
			OutputStream out;
			if (first == 0x16) {
				if (tlsFactory == null) {
					socket.close();
					return;
				}
				SSLSocket tls = (SSLSocket) tlsFactory.createSocket(socket,
						new ByteArrayInputStream(new byte[] {(byte) first}), true);
				tls.setUseClientMode(false);
				tls.startHandshake();
				socket = tls;
				in = tls.getInputStream();
				out = tls.getOutputStream();
			} else {
				in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), raw);
				out = socket.getOutputStream();
			}
			Response response;
			Request request = null;
			try {
				request = readRequest(in, out);
				if (first != 0x16 && request.has("tok")) {
					cleartextTokenPaths.add(request.path + " " + store.userOfToken(request.param("tok")));
				}
				Integer failure = failingPaths.get(request.path);
				if (failure != null && failure == 0) {
					return;
				}
				response = failure != null ? Response.text(failure, "Failing on purpose") : dispatch(request);
			} catch (IOException e) {
				response = Response.text(400, "Bad request: " + e.getMessage());
			}
			writeResponse(out, response, request == null || !"HEAD".equals(request.method));
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			throw new IOException("connection closed");
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static Request readRequest(InputStream in, OutputStream out) throws IOException {
		String[] requestLine = readLine(in).split(" ");
		if (requestLine.length < 2) {
			throw new IOException("bad request line");
		}
		String method = requestLine[0].toUpperCase();
		String target = requestLine[1];
		// an absolute URI (proxy form) keeps only its path and query
		if (target.startsWith("http://") || target.startsWith("https://")) {
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String line;
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		byte[] body = readBody(in, headers);

		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (q >= 0) {
			parseParams(target.substring(q + 1), params);
		}
		String type = headers.get("content-type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseParams(new String(body, StandardCharsets.UTF_8), params);
		}
		return new Request(method, decode(path), params, headers, body);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			while (true) {
				String sizeLine = readLine(in);
				int semi = sizeLine.indexOf(';');
				int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
				if (size == 0) {
					while (!readLine(in).isEmpty()) {
						// trailers
					}
					return body.toByteArray();
				}
				body.write(readFully(in, size));
				readLine(in);
			}
		}
		String length = headers.get("content-length");
		return length == null ? new byte[0] : readFully(in, Integer.parseInt(length.trim()));
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0) {
				throw new IOException("body cut short");
			}
			read += n;
		}
		return data;
	}

	private static void parseParams(String query, Map<String, String> params) {
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** URL-decodes; a value the app sent unencoded (a stray '%') is kept as it came. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private Response dispatch(Request request) {
		Service service = route(request.path);
		if (service == null) {
			return Response.text(404, "No service at " + request.path);
		}
		try {
			synchronized (store) {
				return service.handle(request);
			}
		} catch (ApiError e) {
			return e.toResponse();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.text(500, "Server error: " + e);
		}
	}

	private synchronized Service route(String path) {
		Service exact = routes.get(path);
		if (exact != null) {
			return exact;
		}
		String best = null;
		for (String prefix : routes.keySet()) {
			if (prefix.endsWith("/") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best == null ? null : routes.get(best);
	}

	private static void writeResponse(OutputStream out, Response response, boolean withBody) throws IOException {
		String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
				+ "Content-Type: " + response.contentType + "\r\n"
				+ "Content-Length: " + response.body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		if (withBody) {
			out.write(response.body);
		}
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		default: return status >= 500 ? "Server Error" : "Status";
		}
	}
}
