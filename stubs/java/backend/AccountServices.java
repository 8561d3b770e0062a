// Part of the stand-in for the app's backend API server: the account services (log in,
// profile, account update, photos). Each answer is what the app's own parsing code reads,
// computed from the request and the Store.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AccountServices {

	private static final String[] MARKETING_KEYS = {"campaign", "secondary", "tertiary", "quaternary", "referrer"};
	private static final String[] REGISTRATION_KEYS = {"b", "g", "sg", "sa"};

	private AccountServices() {
	}

	public static void register(BackendServer server) {
		final Store store = server.getStore();
		server.register("/AuthenticationService", r -> authenticate(store, r));
		server.register("/GetProfileService", r -> getProfile(store, r));
		server.register("/UpdateAccountService", r -> updateAccount(store, r));
		server.register("/UploadPhotoService", r -> uploadPhoto(store, r));
		server.register("/ListPicturesService", r -> listPictures(store, r));
	}

	/**
	 * u + p: the account with that username and (encoded) password. fbid + fbaccess_token: the
	 * account linked to that Facebook id, or an answer without authenticationToken when none is.
	 * Answer: {"authenticationToken","userID","ctl_premium","xid"} with a fresh token.
	 */
	static Response authenticate(Store store, Request r) {
		Account a;
		if (r.has("fbid")) {
			if (!r.has("fbaccess_token")) {
				throw new ApiError(ApiError.FIELDS, "is required", "fbaccess_token");
			}
			a = store.accountByFbid(r.param("fbid"));
			if (a == null) {
				return Response.json(Json.obj("fbid", r.param("fbid")));
			}
		} else {
			if (!r.has("u") || !r.has("p")) {
				throw new ApiError(ApiError.FIELDS, "Username and password are required", "u", "p");
			}
			a = store.accountByUsername(r.param("u").trim());
			if (a == null || a.password == null || !a.password.equals(r.param("p"))) {
				throw new ApiError(ApiError.FIELDS, "Incorrect username or password", "u", "p");
			}
		}
		a.lastActive = System.currentTimeMillis();
		return Response.json(Json.obj("authenticationToken", store.newToken(a.id), "userID", a.id,
				"ctl_premium", a.isPremium(System.currentTimeMillis()), "xid", a.xid == null ? "" : a.xid));
	}

	/** iuid's profile (default: the caller's own, then with account fields and premium). */
	static Response getProfile(Store store, Request r) {
		Account viewer = store.authenticate(r);
		Account subject = subject(store, viewer, r);
		if (subject == viewer) {
			return Response.json(store.ownProfileJson(viewer));
		}
		Map<String, Object> json = store.profileJson(viewer, subject);
		json.put("ctl_premium", viewer.isPremium(System.currentTimeMillis()));
		return Response.json(json);
	}

	/** Changes every account, profile and preference field sent; all or nothing. Answers the own profile. */
	static Response updateAccount(Store store, Request r) {
		Account a = store.authenticate(r);
		ApiError errors = new ApiError(ApiError.FIELDS, new ArrayList<Map<String, Object>>());
		accountFields(store, a, r, errors, false);
		if (!errors.errors.isEmpty()) {
			throw errors;
		}
		accountFields(store, a, r, errors, true);
		if ("true".equalsIgnoreCase(r.param("complete"))) {
			a.infoComplete = true;
		}
		return Response.json(store.ownProfileJson(a));
	}

	/**
	 * Without tok: registration (b, g, sg, sa required; the body is the first photo, made primary).
	 * With tok: pri=<id> makes a photo primary, del=<id> deletes a non-primary photo, else the
	 * body is a new photo.
	 */
	static Response uploadPhoto(Store store, Request r) {
		if (!r.has("tok")) {
			return registerAccount(store, r);
		}
		Account a = store.authenticate(r);
		if (r.has("pri")) {
			Photo p = ownPhoto(store, a, r.param("pri"));
			a.primaryPhotoId = p.id;
			return Response.json(Json.obj("id", p.id, "url", store.photoUrl(p), "primary", true));
		}
		if (r.has("del")) {
			Photo p = ownPhoto(store, a, r.param("del"));
			if (p.id.equals(a.primaryPhotoId)) {
				throw new ApiError(ApiError.FIELDS, "You cannot delete your primary photo", "del");
			}
			store.deletePhoto(p);
			return Response.json(Json.obj("id", p.id, "deleted", true));
		}
		ApiError errors = new ApiError(ApiError.FIELDS, new ArrayList<Map<String, Object>>());
		checkJpeg(r, errors);
		if (!errors.errors.isEmpty()) {
			throw errors;
		}
		Photo p = store.addPhoto(a, r.body);
		return Response.json(Json.obj("id", p.id, "url", store.photoUrl(p)));
	}

	/** iuid's photos (default: the caller's own) in upload order. */
	static Response listPictures(Store store, Request r) {
		Account viewer = store.authenticate(r);
		Account subject = subject(store, viewer, r);
		List<Object> images = new ArrayList<Object>();
		for (Photo p : subject.photos) {
			images.add(Json.obj("imageID", p.id, "imageURL", store.photoUrl(p), "primary", p.id.equals(subject.primaryPhotoId)));
		}
		return Response.json(Json.obj("image", images));
	}

	// ---------------------------------------------------------------- helpers

	private static Response registerAccount(Store store, Request r) {
		ApiError errors = new ApiError(ApiError.FIELDS, new ArrayList<Map<String, Object>>());
		for (String key : REGISTRATION_KEYS) {
			if (!r.has(key)) {
				errors.add("is required", key);
			}
		}
		accountFields(store, null, r, errors, false);
		checkJpeg(r, errors);
		if (!errors.errors.isEmpty()) {
			throw errors;
		}
		Account a = store.createAccount();
		accountFields(store, a, r, errors, true);
		Photo p = store.addPhoto(a, r.body);
		return Response.json(Json.obj("authToken", store.newToken(a.id), "userId", a.id, "id", p.id, "url",
				store.photoUrl(p)));
	}

	private static Account subject(Store store, Account viewer, Request r) {
		if (!r.has("iuid")) {
			return viewer;
		}
		Account subject = store.account(r.param("iuid"));
		if (subject == null) {
			throw new ApiError(ApiError.NOT_FOUND, "No such profile", "iuid");
		}
		return subject;
	}

	private static Photo ownPhoto(Store store, Account a, String id) {
		Photo p = store.photo(id);
		if (p == null || !p.ownerId.equals(a.id)) {
			throw new ApiError(ApiError.NOT_FOUND, "No such photo", "photo");
		}
		return p;
	}

	private static void checkJpeg(Request r, ApiError errors) {
		if (r.body.length == 0) {
			errors.add("A photo is required", "photo");
		} else if (r.body.length < 4 || (r.body[0] & 0xff) != 0xFF || (r.body[1] & 0xff) != 0xD8) {
			errors.add("The photo must be a JPEG image", "photo");
		}
	}

	/**
	 * Checks (apply=false, adding to errors) or stores (apply=true) every field the request
	 * carries. a is null when checking a registration (every other holder of a username, email or
	 * fbid then counts as another account).
	 */
	private static void accountFields(Store store, Account a, Request r, ApiError errors, boolean apply) {
		String v;
		if ((v = r.param("u")) != null) {
			v = v.trim();
			Account other = store.accountByUsername(v);
			if (v.length() < 4 || v.length() > 16) {
				errors.add("must be between 4 and 16 characters long", "u");
			} else if (other != null && other != a) {
				errors.add("is already taken", "u");
			} else if (apply) {
				a.username = v;
			}
		}
		if ((v = r.param("e")) != null) {
			v = v.trim();
			Account other = store.accountByEmail(v);
			if (!v.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
				errors.add("is not a valid address", "e");
			} else if (other != null && other != a) {
				errors.add("is already in use", "e");
			} else if (apply) {
				a.email = v;
			}
		}
		if ((v = r.param("p")) != null) {
			if (v.isEmpty()) {
				errors.add("must not be empty", "p");
			} else if (apply) {
				a.password = v;
			}
		}
		if ((v = r.param("fbid")) != null && !v.isEmpty()) {
			Account other = store.accountByFbid(v);
			if (other != null && other != a) {
				errors.add("This Facebook account already has a profile", "fbid");
			} else if (apply) {
				a.fbid = v;
			}
		}
		if ((v = r.param("g")) != null) {
			if (!v.equalsIgnoreCase("MALE") && !v.equalsIgnoreCase("FEMALE")) {
				errors.add("must be MALE or FEMALE", "g");
			} else if (apply) {
				a.gender = v.toUpperCase();
			}
		}
		if ((v = r.param("sg")) != null) {
			if (!v.matches("(?i)MALE|FEMALE|BOTH")) {
				errors.add("must be MALE, FEMALE or BOTH", "sg");
			} else if (apply) {
				a.seekingGender = v.toUpperCase();
			}
		}
		if ((v = r.param("b")) != null) {
			int[] mdy = Account.parseBirthday(v);
			Account probe = new Account("", false);
			probe.birthday = v;
			if (mdy == null) {
				errors.add("is not a valid date", "b");
			} else if (probe.age(System.currentTimeMillis()) < 18) {
				errors.add("You must be at least 18 years old", "b");
			} else if (apply) {
				a.birthday = mdy[0] + "-" + mdy[1] + "-" + mdy[2];
			}
		}
		if ((v = r.param("sa")) != null) {
			int[] range = intRange(v);
			if (range == null || range[0] < 18 || range[1] > 99) {
				errors.add("must be two ages between 18 and 99", "sa");
			} else if (apply) {
				a.seekingMinAge = range[0];
				a.seekingMaxAge = range[1];
			}
		}
		if ((v = r.param("pd")) != null && apply) {
			a.description = v;
		}
		if ((v = r.param("pmm")) != null && apply) {
			a.idealMatch = v;
		}
		if ((v = r.param("xid")) != null && apply) {
			a.xid = v;
		}
		for (String key : MARKETING_KEYS) {
			if ((v = r.param(key)) != null && apply) {
				a.marketing.put(key, v);
			}
		}
		for (String key : Account.ATTRIBUTE_KEYS) {
			if ((v = r.param(key)) != null) {
				Integer code = parseInt(v);
				if (code == null || code < 0) {
					errors.add("is not a valid choice", key);
				} else if (apply) {
					a.attributes.put(key, code);
				}
			}
		}
		for (String key : Account.PREFERENCE_KEYS) {
			if ((v = r.param(key)) != null) {
				if (!validPreference(key, v)) {
					errors.add("is not a valid value", key);
				} else if (apply) {
					a.preferences.put(key, v);
				}
			}
		}
	}

	private static boolean validPreference(String key, String v) {
		switch (key) {
		case "set":
		case "sed":
		case "sb":
			return v.matches("\\d+(,\\d+)*");
		case "rmp":
			return v.matches("(\\d+(,\\d+)*)?");
		case "sh":
			return v.matches("\\d*,\\d+|\\d+,?");
		case "sr":
			try {
				return Double.parseDouble(v) >= 0;
			} catch (NumberFormatException e) {
				return false;
			}
		case "csr":
			return v.equals("true") || v.equals("false");
		case "pe":
			return v.matches("\\d+");
		case "bid":
			return v.matches("-?\\d+");
		default:
			return true;
		}
	}

	/** "min,max" (either order) as {min, max}; null when not two numbers. */
	private static int[] intRange(String v) {
		String[] parts = v.split(",");
		if (parts.length != 2) {
			return null;
		}
		Integer x = parseInt(parts[0]);
		Integer y = parseInt(parts[1]);
		return x == null || y == null ? null : new int[] {Math.min(x, y), Math.max(x, y)};
	}

	private static Integer parseInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
