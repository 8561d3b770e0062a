// Part of the stand-in for the app's backend API server: the Now intros and who fits whom.
// A Pair is one intro between two accounts with each side's answer; its workflow status as
// either side sees it follows from the answers and the clock (statusFor). introduce() makes new
// intros for a user from the nearby accounts that fit what each side seeks. Browse uses the same
// fit rules (fitsFilter). Use under the Store's lock, like the other state.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Matches {

	/** How long an intro stays open for answers. */
	public static final long INTRO_LIFETIME = 60L * 60 * 1000;
	/** How long the chat of a pair that both said yes to lasts. */
	public static final long CHAT_LIFETIME = 60L * 60 * 1000;
	/** A closed intro (other than a block) may be made again after this long. */
	public static final long REINTRO_AFTER = 24L * 60 * 60 * 1000;
	/** The intro radius in miles unless the account set its own (csr=true, sr). */
	public static final double DEFAULT_RADIUS = 25;
	/** Browse radius codes (BrowsingFilterActivity.radiusCodes); "bid" indexes them from 2. */
	public static final int[] RADIUS_CODES = {25, 50, 100, 400, 9999};
	public static final int ANYWHERE = 9999;

	// The workflow statuses, as the viewing side sees the pair.
	public static final String NEARBY = "NEARBY";
	public static final String WAITING_ON_ME = "WAITING_ON_ME";
	public static final String IM_WAITING = "IM_WAITING";
	public static final String ESTABLISHED = "ESTABLISHED";
	/** Both said yes and the chat time is over. */
	public static final String EXPIRED = "EXPIRED";
	/** Neither answered in time. */
	public static final String EXPIRED_NEARBY = "EXPIRED_NEARBY";
	public static final String IM_UNANSWERED = "IM_UNANSWERED";
	public static final String YOURE_UNANSWERED = "YOURE_UNANSWERED";
	/** The open intro ended because the two were no longer near each other. */
	public static final String MISSED = "MISSED";
	public static final String REJECTOR = "REJECTOR";
	public static final String REJECTED = "REJECTED";
	public static final String BLOCKER = "BLOCKER";
	public static final String BLOCKED = "BLOCKED";
	public static final String UNBLOCKER = "UNBLOCKER";
	public static final String UNBLOCKED = "UNBLOCKED";
	public static final List<String> STATUSES = Collections.unmodifiableList(Arrays.asList(NEARBY, WAITING_ON_ME,
			IM_WAITING, ESTABLISHED, EXPIRED, EXPIRED_NEARBY, IM_UNANSWERED, YOURE_UNANSWERED, MISSED, REJECTOR,
			REJECTED, BLOCKER, BLOCKED, UNBLOCKER, UNBLOCKED));

	/** One side's answer to an intro (UpdateMatchService a=APPROVE, REJECT, BLOCK). */
	public enum Answer { YES, NOT_NOW, NEVER }

	/** One intro between accounts a and b. Times are epoch ms; 0 = not happened. */
	public static final class Pair {
		public final String id;
		public final String a;
		public final String b;
		public final long created;
		public long expiresAt;
		public Answer answerA;
		public Answer answerB;
		/** When both had said yes (the chat runs CHAT_LIFETIME from here). */
		public long establishedAt;
		/** When the open intro ended because they moved apart. */
		public long missedAt;
		/** The side that said Never later unblocked the other. */
		public boolean unblocked;
		/** The last change (creation, an answer, a move, an unblock). */
		public long lastUpdate;

		Pair(String id, String a, String b, long now) {
			this.id = id;
			this.a = a;
			this.b = b;
			this.created = now;
			this.expiresAt = now + INTRO_LIFETIME;
			this.lastUpdate = now;
		}

		public boolean involves(String userId) {
			return a.equals(userId) || b.equals(userId);
		}

		public String other(String userId) {
			return a.equals(userId) ? b : a;
		}

		public Answer answerOf(String userId) {
			return a.equals(userId) ? answerA : answerB;
		}

		/** The workflow status as userId sees the pair at time now. */
		public String statusFor(String userId, long now) {
			Answer mine = answerOf(userId);
			Answer theirs = answerOf(other(userId));
			if (mine == Answer.NEVER) {
				return unblocked ? UNBLOCKER : BLOCKER;
			}
			if (theirs == Answer.NEVER) {
				return unblocked ? UNBLOCKED : BLOCKED;
			}
			if (mine == Answer.NOT_NOW) {
				return REJECTOR;
			}
			if (theirs == Answer.NOT_NOW) {
				return REJECTED;
			}
			if (mine == Answer.YES && theirs == Answer.YES) {
				return now < establishedAt + CHAT_LIFETIME ? ESTABLISHED : EXPIRED;
			}
			if (missedAt > 0) {
				return MISSED;
			}
			if (now >= expiresAt) {
				return mine == Answer.YES ? IM_UNANSWERED : theirs == Answer.YES ? YOURE_UNANSWERED : EXPIRED_NEARBY;
			}
			return mine == Answer.YES ? IM_WAITING : theirs == Answer.YES ? WAITING_ON_ME : NEARBY;
		}

		/** Still waiting for answers: not expired, not ended, not both answered. */
		public boolean isOpen(long now) {
			String s = statusFor(a, now);
			return s.equals(NEARBY) || s.equals(WAITING_ON_ME) || s.equals(IM_WAITING);
		}

		/** Milliseconds left: of the intro while open, of the chat while established, else 0. */
		public long timeLeft(String userId, long now) {
			String s = statusFor(userId, now);
			if (s.equals(ESTABLISHED)) {
				return establishedAt + CHAT_LIFETIME - now;
			}
			return isOpen(now) ? expiresAt - now : 0;
		}
	}

	private final Store store;
	private final List<Pair> pairs = new ArrayList<Pair>();
	private int counter;

	Matches(Store store) {
		this.store = store;
	}

	void clear() {
		pairs.clear();
	}

	public Pair pair(String id) {
		for (Pair p : pairs) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The pairs of the user whose status is one of statuses (null = all), newest change first. */
	public List<Pair> pairsOf(String userId, Set<String> statuses, long now) {
		List<Pair> result = new ArrayList<Pair>();
		for (Pair p : pairs) {
			if (p.involves(userId) && (statuses == null || statuses.contains(p.statusFor(userId, now)))) {
				result.add(p);
			}
		}
		Collections.sort(result, (x, y) -> Long.compare(y.lastUpdate, x.lastUpdate));
		return result;
	}

	/** The newest pair of the two accounts, or null. */
	public Pair between(String userA, String userB) {
		Pair newest = null;
		for (Pair p : pairs) {
			if (p.involves(userA) && p.involves(userB) && (newest == null || p.created >= newest.created)) {
				newest = p;
			}
		}
		return newest;
	}

	/** A new open intro of the two accounts (whether or not they fit). */
	public Pair introduce(Account x, Account y, long now) {
		Pair p = new Pair("w" + (++counter), x.id, y.id, now);
		pairs.add(p);
		return p;
	}

	/**
	 * Makes an intro of the user with every account nearby (within both sides' intro radius) that
	 * fits what the user seeks and whom the user fits, unless one of them is paused, one blocked the
	 * other, an intro of the two is open, or their last one closed less than REINTRO_AFTER ago (or
	 * ended in a Never).
	 */
	public void introduce(Account user, long now) {
		if (isPaused(user, now) || user.gender == null) {
			return;
		}
		for (Account other : store.accounts()) {
			if (other == user || other.gender == null || isPaused(other, now) || blockedEitherWay(user, other)
					|| !fits(user, other, now) || !fits(other, user, now)) {
				continue;
			}
			double miles = Store.distanceMiles(user.lat, user.lon, other.lat, other.lon);
			if (miles > introRadius(user) || miles > introRadius(other)) {
				continue;
			}
			Pair last = between(user.id, other.id);
			if (last != null && (last.isOpen(now) || last.answerA == Answer.NEVER || last.answerB == Answer.NEVER
					|| closedAt(last) > now - REINTRO_AFTER)) {
				continue;
			}
			introduce(user, other, now);
		}
	}

	/** Records the user's answer; both yes starts the chat. */
	public void answer(Pair p, String userId, Answer answer, long now) {
		if (p.a.equals(userId)) {
			p.answerA = answer;
		} else {
			p.answerB = answer;
		}
		if (p.answerA == Answer.YES && p.answerB == Answer.YES) {
			p.establishedAt = now;
		}
		p.lastUpdate = now;
	}

	/** After the user moved: the open intros of the user with accounts now out of range end as MISSED. */
	public void moved(Account user, long now) {
		for (Pair p : pairs) {
			if (p.involves(user.id) && p.isOpen(now)) {
				Account other = store.account(p.other(user.id));
				double miles = Store.distanceMiles(user.lat, user.lon, other.lat, other.lon);
				if (miles > introRadius(user) || miles > introRadius(other)) {
					p.missedAt = now;
					p.lastUpdate = now;
				}
			}
		}
	}

	/** The user lifted a block: a pair in which the user said Never shows as unblocked. */
	public void unblocked(String userId, String otherId, long now) {
		Pair p = between(userId, otherId);
		if (p != null && p.answerOf(userId) == Answer.NEVER) {
			p.unblocked = true;
			p.lastUpdate = now;
		}
	}

	private static long closedAt(Pair p) {
		return p.missedAt > 0 || p.answerA != null || p.answerB != null ? p.lastUpdate : p.expiresAt;
	}

	// ---------------------------------------------------------------- who fits whom

	public boolean blockedEitherWay(Account x, Account y) {
		return x.blocked.contains(y.id) || y.blocked.contains(x.id);
	}

	/** Intros paused: "pe" (epoch ms) lies ahead. */
	public static boolean isPaused(Account a, long now) {
		try {
			return Long.parseLong(a.preferences.getOrDefault("pe", "0")) > now;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The account's own intro radius (csr=true with sr miles), else DEFAULT_RADIUS. */
	public static double introRadius(Account a) {
		if ("true".equals(a.preferences.get("csr"))) {
			try {
				return Double.parseDouble(a.preferences.get("sr"));
			} catch (RuntimeException e) {
				// no usable radius
			}
		}
		return DEFAULT_RADIUS;
	}

	/**
	 * Whether candidate fits what seeker seeks: gender, age range, and the seeking heights,
	 * ethnicities, educations and body types when they are restricted.
	 */
	public static boolean fits(Account seeker, Account candidate, long now) {
		Map<String, String> prefs = seeker.preferences;
		Filter f = new Filter();
		f.minAge = seeker.seekingMinAge;
		f.maxAge = seeker.seekingMaxAge;
		int[] heights = range(prefs.get("sh"));
		f.minHeight = heights == null ? 0 : heights[0];
		f.maxHeight = heights == null ? 0 : heights[1];
		f.ethnicity = bitField(prefs.get("set"));
		f.education = bitField(prefs.get("sed"));
		f.bodyType = bitField(prefs.get("sb"));
		return seeks(seeker, candidate) && f.admits(candidate, now);
	}

	/** The candidate's gender is one the seeker seeks (BOTH takes either). */
	public static boolean seeks(Account seeker, Account candidate) {
		return seeker.seekingGender != null && candidate.gender != null
				&& (seeker.seekingGender.equalsIgnoreCase("BOTH") || seeker.seekingGender.equalsIgnoreCase(candidate.gender));
	}

	/**
	 * A browse filter: ages, heights (codes, 0 = open), and bit fields of codes (code 10*n is bit
	 * n-1; 0 = all), with the radius in miles (ANYWHERE = no limit).
	 */
	public static final class Filter {
		public int radius = ANYWHERE;
		public int minAge = 18;
		public int maxAge = 99;
		public int minHeight;
		public int maxHeight;
		public int ethnicity;
		public int education;
		public int bodyType;

		public boolean admits(Account c, long now) {
			int age = c.age(now);
			int height = c.attributes.getOrDefault("ph", 0);
			return age >= minAge && age <= maxAge
					&& (minHeight <= 10 || (height != 0 && height >= minHeight))
					&& (maxHeight == 0 || maxHeight >= 260 || (height != 0 && height <= maxHeight))
					&& inBits(ethnicity, c.attributes.getOrDefault("pet", 0))
					&& inBits(education, c.attributes.getOrDefault("ped", 0))
					&& inBits(bodyType, c.attributes.getOrDefault("pb", 0));
		}

		public boolean inRadius(Account viewer, Account c) {
			return radius >= ANYWHERE || Store.distanceMiles(viewer.lat, viewer.lon, c.lat, c.lon) <= radius;
		}
	}

	/**
	 * The viewer's browse filter: the stored "filter" (radius:ageLow:ageHigh:ethnicity:bodyType:
	 * education:minHeight:maxHeight, -1 or 0 = not set), each unset part taken from the viewer's
	 * own seeking preferences (bid, sa, sh, set, sed, sb).
	 */
	public static Filter browseFilter(Account viewer) {
		Map<String, String> prefs = viewer.preferences;
		Filter f = new Filter();
		try {
			f.radius = RADIUS_CODES[2 + Integer.parseInt(prefs.getOrDefault("bid", "0"))];
		} catch (RuntimeException e) {
			f.radius = RADIUS_CODES[2];
		}
		f.minAge = viewer.seekingMinAge;
		f.maxAge = viewer.seekingMaxAge;
		int[] heights = range(prefs.get("sh"));
		if (heights != null) {
			f.minHeight = heights[0];
			f.maxHeight = heights[1];
		}
		f.ethnicity = bitField(prefs.get("set"));
		f.education = bitField(prefs.get("sed"));
		f.bodyType = bitField(prefs.get("sb"));
		String stored = prefs.get("filter");
		String[] parts = stored == null ? new String[0] : stored.split(":");
		if (parts.length >= 8) {
			try {
				int[] v = new int[8];
				for (int i = 0; i < 8; i++) {
					v[i] = Integer.parseInt(parts[i].trim());
				}
				f.radius = v[0] > 0 ? v[0] : f.radius;
				f.minAge = v[1] > 0 ? v[1] : f.minAge;
				f.maxAge = v[2] > 0 ? v[2] : f.maxAge;
				f.ethnicity = v[3] > 0 ? v[3] : f.ethnicity;
				f.bodyType = v[4] > 0 ? v[4] : f.bodyType;
				f.education = v[5] > 0 ? v[5] : f.education;
				f.minHeight = v[6] > 0 ? v[6] : f.minHeight;
				f.maxHeight = v[7] > 0 ? v[7] : f.maxHeight;
			} catch (NumberFormatException e) {
				// a broken filter leaves the preferences in force
			}
		}
		return f;
	}

	/** A valid stored filter string: eight whole numbers separated by ':'. */
	public static boolean isFilter(String v) {
		return v.matches("-?\\d+(:-?\\d+){7}");
	}

	private static boolean inBits(int bits, int code) {
		return bits == 0 || (code >= 10 && (bits & (1 << (code / 10 - 1))) != 0);
	}

	/** "10,30" as a bit field; "0", empty or missing = 0 (all). */
	static int bitField(String codes) {
		int bits = 0;
		if (codes != null) {
			for (String c : codes.split(",")) {
				try {
					int code = Integer.parseInt(c.trim());
					bits |= code >= 10 ? 1 << (code / 10 - 1) : 0;
				} catch (NumberFormatException e) {
					// not a code
				}
			}
		}
		return bits;
	}

	private static int[] range(String v) {
		if (v == null) {
			return null;
		}
		String[] parts = v.split(",");
		try {
			return new int[] {Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0};
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The comma-separated statuses of a request ("s"), upper-cased; null when none given. */
	public static Set<String> statusSet(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		Set<String> set = new HashSet<String>();
		for (String part : s.split(",")) {
			set.add(part.trim().toUpperCase(Locale.US));
		}
		return set;
	}
}
