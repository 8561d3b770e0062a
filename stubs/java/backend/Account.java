// Part of the stand-in for the app's backend API server: one account (a user who signed up
// through the app, or a member loaded from stubs/data/members.json). Fields use the values the
// app sends (see ProfileDetailModel.getWebRequestArgs); change them only under the Store's lock.
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Account {
	/** The profile attribute codes (ProfileDetailModel.ProfileOptionTypes), keyed as the app sends them. */
	public static final String[] ATTRIBUTE_KEYS = {"pb", "ped", "pr", "pi", "pet", "ps", "pdr", "pm", "pp", "ph",
			"ppe", "pms", "pc"};
	/** Matching preferences kept as the app sends them: seeking ethnicity/education/body type
	 * ("10,30" or "0" = all), seeking heights "min,max", radius, custom radius, pause-until ms,
	 * receive-matches periods, browse filter, browse radius index. */
	public static final String[] PREFERENCE_KEYS = {"set", "sed", "sb", "sh", "sr", "csr", "pe", "rmp", "filter",
			"bid"};

	public final String id;
	/** True for the members of the data file. */
	public final boolean member;

	public String username;
	public String email;
	/** The password as the app sends it (already encoded by Utils.encrypt). */
	public String password;
	public String fbid;
	/** The ralnevan user key ("" or null = none). */
	public String xid;
	/** MALE or FEMALE. */
	public String gender;
	/** M-D-YYYY. */
	public String birthday;
	/** MALE, FEMALE or BOTH. */
	public String seekingGender;
	public int seekingMinAge = 18;
	public int seekingMaxAge = 99;
	public String description = "";
	public String idealMatch = "";
	public String status = "";
	public final Map<String, Integer> attributes = new LinkedHashMap<String, Integer>();
	public final Map<String, String> preferences = new LinkedHashMap<String, String>();
	/** campaign, secondary, tertiary, quaternary, referrer as sent at sign-up or later. */
	public final Map<String, String> marketing = new LinkedHashMap<String, String>();

	public double lat;
	public double lon;
	/** Epoch ms of the last request (members: set from the data file). */
	public long lastActive;
	/** Epoch ms until which the subscription runs; 0 = never subscribed. */
	public long premiumUntil;
	/** The "about me" registration step was sent with complete=true. */
	public boolean infoComplete;

	/** Upload order. */
	public final List<Photo> photos = new ArrayList<Photo>();
	public String primaryPhotoId;

	/** Ids this account favorited / blocked (kept by the connection services). */
	public final Set<String> favorites = new HashSet<String>();
	public final Set<String> blocked = new HashSet<String>();

	public Account(String id, boolean member) {
		this.id = id;
		this.member = member;
		for (String key : ATTRIBUTE_KEYS) {
			attributes.put(key, 0);
		}
	}

	public boolean isPremium(long now) {
		return premiumUntil > now;
	}

	public Photo primaryPhoto() {
		for (Photo p : photos) {
			if (p.id.equals(primaryPhotoId)) {
				return p;
			}
		}
		return null;
	}

	/** Whole years since the birthday (0 when it is unknown). */
	public int age(long now) {
		int[] mdy = parseBirthday(birthday);
		if (mdy == null) {
			return 0;
		}
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		int age = today.get(Calendar.YEAR) - mdy[2];
		int month = today.get(Calendar.MONTH) + 1;
		if (month < mdy[0] || (month == mdy[0] && today.get(Calendar.DAY_OF_MONTH) < mdy[1])) {
			age--;
		}
		return age;
	}

	/** "M-D-YYYY" (or with '/') as {month, day, year}; null when it is not a real date. */
	public static int[] parseBirthday(String b) {
		if (b == null) {
			return null;
		}
		String[] parts = b.trim().split("[-/]");
		if (parts.length != 3) {
			return null;
		}
		try {
			int m = Integer.parseInt(parts[0]);
			int d = Integer.parseInt(parts[1]);
			int y = Integer.parseInt(parts[2]);
			Calendar c = Calendar.getInstance();
			c.setLenient(false);
			c.clear();
			c.set(y, m - 1, d);
			c.getTimeInMillis();
			return y < 1900 ? null : new int[] {m, d, y};
		} catch (RuntimeException e) {
			return null;
		}
	}
}
