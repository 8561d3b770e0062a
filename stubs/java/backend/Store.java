// Part of the stand-in for the app's backend API server: its state. Accounts (the members of
// stubs/data/members.json and the users who sign up through the app), auth tokens, photos.
// Every public method is synchronized; services run while holding this lock (BackendServer).
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class Store {

	/** How long a token from AuthenticationService or registration stays valid. */
	public static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;
	private static final long HOUR = 60L * 60 * 1000;

	private static final class Token {
		final String userId;
		long expiresAt;

		Token(String userId, long expiresAt) {
			this.userId = userId;
			this.expiresAt = expiresAt;
		}
	}

	private final BackendServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final Map<String, Photo> photos = new HashMap<String, Photo>();
	/** The Now intros, the connections (views, favorites, blocks) and the inbox. */
	public final Matches matches = new Matches(this);
	public final Connections connections = new Connections(this);
	public final Messages messages = new Messages();
	private int photoCounter;
	/** The city the members live in; new users start at its centre. */
	public double cityLat;
	public double cityLon;
	public String cityName;

	Store(BackendServer server) {
		this.server = server;
		loadMembers();
	}

	/** Drops every user, token and photo and reloads the members. */
	public synchronized void reset() {
		accounts.clear();
		tokens.clear();
		photos.clear();
		matches.clear();
		connections.clear();
		messages.clear();
		loadMembers();
	}

	// ---------------------------------------------------------------- accounts

	/** A new (non-member) account at the city centre, active now. */
	public synchronized Account createAccount() {
		Account a = new Account(UUID.randomUUID().toString().toUpperCase(Locale.US), false);
		a.lat = cityLat;
		a.lon = cityLon;
		a.lastActive = System.currentTimeMillis();
		accounts.put(a.id, a);
		return a;
	}

	public synchronized Account account(String id) {
		return id == null ? null : accounts.get(id);
	}

	/** Usernames are unique regardless of case. */
	public synchronized Account accountByUsername(String username) {
		for (Account a : accounts.values()) {
			if (a.username != null && a.username.equalsIgnoreCase(username)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account accountByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account accountByFbid(String fbid) {
		for (Account a : accounts.values()) {
			if (a.fbid != null && a.fbid.equals(fbid)) {
				return a;
			}
		}
		return null;
	}

	/** Members and users, in load/sign-up order. */
	public synchronized List<Account> accounts() {
		return new ArrayList<Account>(accounts.values());
	}

	/** Subscribes the account until the given epoch ms (a past time gives an expired subscription, 0 none). */
	public synchronized void setPremium(String userId, long until) {
		accounts.get(userId).premiumUntil = until;
	}

	// ---------------------------------------------------------------- tokens

	/** A fresh token for the account, valid TOKEN_LIFETIME; its chat login is set to it. */
	public synchronized String newToken(String userId) {
		String token = String.format("%032x", new java.math.BigInteger(128, random));
		tokens.put(token, new Token(userId, System.currentTimeMillis() + TOKEN_LIFETIME));
		ChatServer.provision(userId, token);
		return token;
	}

	/** The user id that a token was given to, or null for an unknown token. */
	public synchronized String userOfToken(String token) {
		Token t = tokens.get(token);
		return t == null ? null : t.userId;
	}

	/**
	 * The account that the request's tok (and uid, when sent) belong to; it counts as active now.
	 * An unknown token (or one of another user) gives 1404, an expired one 1406.
	 */
	public synchronized Account authenticate(Request request) {
		Token t = request.param("tok") == null ? null : tokens.get(request.param("tok"));
		if (t == null || accounts.get(t.userId) == null
				|| (request.has("uid") && !t.userId.equalsIgnoreCase(request.param("uid")))) {
			throw new ApiError(ApiError.UNKNOWN_TOKEN, "Unknown authentication token");
		}
		long now = System.currentTimeMillis();
		if (t.expiresAt <= now) {
			throw new ApiError(ApiError.EXPIRED_TOKEN, "Authentication token has expired");
		}
		Account a = accounts.get(t.userId);
		a.lastActive = now;
		return a;
	}

	/** Makes the token expired (requests with it then get 1406). */
	public synchronized void expireToken(String token) {
		tokens.get(token).expiresAt = System.currentTimeMillis() - 1;
	}

	/** Expires every token of the account. */
	public synchronized void expireTokens(String userId) {
		for (Token t : tokens.values()) {
			if (t.userId.equals(userId)) {
				t.expiresAt = System.currentTimeMillis() - 1;
			}
		}
	}

	// ---------------------------------------------------------------- photos

	public synchronized Photo photo(String id) {
		return photos.get(id);
	}

	/** Stores the JPEG as the account's newest photo; the first one becomes the primary. */
	public synchronized Photo addPhoto(Account owner, byte[] jpeg) {
		Photo p = new Photo("p" + (++photoCounter), owner.id, jpeg);
		photos.put(p.id, p);
		owner.photos.add(p);
		if (owner.primaryPhoto() == null) {
			owner.primaryPhotoId = p.id;
		}
		return p;
	}

	public synchronized void deletePhoto(Photo p) {
		photos.remove(p.id);
		accounts.get(p.ownerId).photos.remove(p);
	}

	public String photoUrl(Photo p) {
		return server.baseUrl() + "photos/" + p.id + ".jpg";
	}

	// ---------------------------------------------------------------- profile JSON

	/**
	 * The profile of subject as viewer sees it, in the shape db/ProfileModel(JSONObject) reads:
	 * a, d, g, iuid, photo, pd, the attribute codes, s, sg, u, blocked, favorited, dd, active.
	 */
	public synchronized Map<String, Object> profileJson(Account viewer, Account subject) {
		long now = System.currentTimeMillis();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("iuid", subject.id);
		json.put("u", subject.username == null ? "" : subject.username);
		json.put("g", displayGender(subject.gender));
		json.put("sg", subject.seekingGender);
		json.put("a", subject.age(now));
		Photo primary = subject.primaryPhoto();
		json.put("photo", primary == null ? "" : photoUrl(primary));
		json.put("pd", subject.description);
		json.put("s", subject.status == null || subject.status.isEmpty() ? null : subject.status);
		json.putAll(subject.attributes);
		double miles = distanceMiles(viewer.lat, viewer.lon, subject.lat, subject.lon);
		json.put("d", String.format(Locale.US, "%.1f", miles));
		json.put("dd", String.format(Locale.US, "%.1f miles", miles));
		json.put("blocked", viewer.blocked.contains(subject.id));
		json.put("favorited", viewer.favorites.contains(subject.id));
		json.put("active", Math.max(0, (now - subject.lastActive) / HOUR));
		return json;
	}

	/**
	 * The account's own profile: profileJson plus what the app keeps in its "profile" prefs
	 * (e, b, sa, pmm, the preferences that are set) and premium, ctl_premium, subExpires, xid.
	 */
	public synchronized Map<String, Object> ownProfileJson(Account a) {
		Map<String, Object> json = profileJson(a, a);
		json.put("u", a.username);
		json.put("e", a.email);
		json.put("b", a.birthday);
		json.put("sa", a.seekingMinAge + "," + a.seekingMaxAge);
		json.put("pmm", a.idealMatch);
		json.putAll(a.preferences);
		boolean premium = a.isPremium(System.currentTimeMillis());
		json.put("premium", premium);
		json.put("ctl_premium", premium);
		if (a.premiumUntil > 0) {
			json.put("subExpires", a.premiumUntil);
		}
		json.put("xid", a.xid == null ? "" : a.xid);
		return json;
	}

	/** MALE/FEMALE as the app shows and stores it ("Male"/"Female"). */
	public static String displayGender(String gender) {
		if (gender == null) {
			return null;
		}
		return "MALE".equalsIgnoreCase(gender) ? "Male" : "Female";
	}

	public static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---------------------------------------------------------------- members

	@SuppressWarnings("unchecked")
	private void loadMembers() {
		Map<String, Object> data = (Map<String, Object>) Json.parse(readMembersFile());
		Map<String, Object> city = (Map<String, Object>) data.get("city");
		cityName = (String) city.get("name");
		cityLat = ((Number) city.get("lat")).doubleValue();
		cityLon = ((Number) city.get("lon")).doubleValue();
		long now = System.currentTimeMillis();
		for (Object o : (List<Object>) data.get("members")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Account a = new Account((String) m.get("id"), true);
			a.username = (String) m.get("username");
			a.gender = (String) m.get("gender");
			a.seekingGender = (String) m.get("seeking");
			String[] ages = ((String) m.get("seekingAge")).split(",");
			a.seekingMinAge = Integer.parseInt(ages[0]);
			a.seekingMaxAge = Integer.parseInt(ages[1]);
			a.birthday = (String) m.get("birthday");
			a.lat = ((Number) m.get("lat")).doubleValue();
			a.lon = ((Number) m.get("lon")).doubleValue();
			a.description = (String) m.get("description");
			a.status = (String) m.get("status");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("attributes")).entrySet()) {
				a.attributes.put(e.getKey(), ((Number) e.getValue()).intValue());
			}
			a.lastActive = now - ((Number) m.get("activeHoursAgo")).longValue() * HOUR;
			accounts.put(a.id, a);
			for (Object colour : (List<Object>) m.get("photoColors")) {
				addPhoto(a, solidJpeg(Color.decode((String) colour)));
			}
		}
	}

	private static String readMembersFile() {
		try (InputStream in = Store.class.getResourceAsStream("/stubs/members.json")) {
			if (in != null) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// run from a plain javac build in the project directory
			return new String(Files.readAllBytes(new File("stubs/data/members.json").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("members.json not found", e);
		}
	}

	/** A small portrait-shaped JPEG of one colour. */
	public static byte[] solidJpeg(Color colour) {
		BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[240 * 320];
		java.util.Arrays.fill(pixels, colour.getRGB());
		image.setRGB(0, 0, 240, 320, pixels, 0, 240);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
