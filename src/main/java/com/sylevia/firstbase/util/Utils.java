package com.sylevia.firstbase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sylevia.firstbase.FirstBaseApplication;
import com.sylevia.firstbase.FirstBaseStart;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.billing.model.CatalogEntry;
import com.sylevia.firstbase.browsing.BrowsingFilterActivity;
import com.sylevia.firstbase.models.BrowsingFilterParams;
import com.sylevia.firstbase.models.ProfileDetailModel;
import com.sylevia.firstbase.tasks.AbstractWebRequestTask;
import com.sylevia.firstbase.tasks.PauseMatchesTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers shared across the app: premium and billing state, encodings, HTTP query
 * strings, files, dialogs, display strings, browse filter and empty-screen rules.
 */
public class Utils {

	public static final String TAG = "Utils";

	/** pref_file boolean holding the premium flag (also written by FirstBaseStart). */
	private static final String PREMIUM_KEY = "com.sylevia.firstbase.subscriber";
	/** "profile" key with the epoch ms at which premium ends (from GetProfileService). */
	private static final String SUB_EXPIRES_KEY = "subExpires";
	/** The renewal box is offered during the last week of a subscription. */
	private static final long RESUBSCRIBE_WINDOW = 7 * 24 * FirstBaseConstants.ONE_HOUR;
	private static final String STATS_PREFS = "stats";

	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	private static final String[] MATCH_PERIODS = {"Day", "Night", "Late Night"};

	// ---------------------------------------------------------------- premium and billing

	public static boolean isUserPremium(Context ctx) {
		return getPrefs(ctx).getBoolean(PREMIUM_KEY, false);
	}

	public static void setUserPremium(Context ctx, boolean premium) {
		getPrefs(ctx).edit().putBoolean(PREMIUM_KEY, premium).commit();
	}

	/**
	 * Credit card offers replace Google Checkout once BillingActivity has recorded
	 * "force_creditcard" (billing unsupported, or credit card offers active).
	 */
	public static boolean shouldSeeCreditCard(Context ctx) {
		return getGoogleCheckoutOfferType(ctx) == CatalogEntry.GoogleCheckoutOfferType.CreditCard;
	}

	public static CatalogEntry.GoogleCheckoutOfferType getGoogleCheckoutOfferType(Context ctx) {
		if (getPrefs(ctx).getBoolean("force_creditcard", false)) {
			return CatalogEntry.GoogleCheckoutOfferType.CreditCard;
		}
		return CatalogEntry.GoogleCheckoutOfferType.ControlOffer1;
	}

	/**
	 * @return epoch ms at which the subscription ends, 0 when unknown
	 */
	public static long getSubExpiresDate(Context ctx) {
		try {
			return Long.parseLong(getProfilePrefs(ctx).getString(SUB_EXPIRES_KEY, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Premium that ends within the renewal window. */
	public static boolean canShowResubscriptionUpsell(Context ctx) {
		long expires = getSubExpiresDate(ctx);
		long now = System.currentTimeMillis();
		return isUserPremium(ctx) && expires > now && expires - now <= RESUBSCRIBE_WINDOW;
	}

	/** A subscription that has ended. */
	public static boolean canShowSubscriptionExpiredUpsell(Context ctx) {
		long expires = getSubExpiresDate(ctx);
		return expires > 0 && expires <= System.currentTimeMillis();
	}

	public static String getManageAccountLink(Context ctx) {
		return ctx.getString(R.string.landing_server) + "account/uid/" + encrypt(getUserID(ctx));
	}

	public static String getUserID(Context ctx) {
		return getPrefs(ctx).getString(ctx.getString(R.string.user_id), null);
	}

	/**
	 * Stores every non-null key of a GetProfileService answer in the "profile" prefs, as
	 * PullProfileTask does, and takes over ctl_premium.
	 */
	public static void saveProfile(Context ctx, JSONObject json) {
		try {
			Iterator<String> iter = json.keys();
			Editor prefEditor = getProfilePrefs(ctx).edit();
			while (iter.hasNext()) {
				String key = iter.next();
				if (!json.isNull(key)) {
					prefEditor.putString(key, json.getString(key));
				}
			}
			prefEditor.commit();

			if (json.has("ctl_premium")) {
				setUserPremium(ctx, json.getBoolean("ctl_premium"));
			}
		} catch (Exception e) {
			MyLogger.error(TAG, e.toString(), e);
		}
	}

	// ---------------------------------------------------------------- encoding, joining, HTTP

	/**
	 * URL-safe Base64 (no padding) of the UTF-8 bytes; null stays null.
	 */
	public static String encrypt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), BASE64_FLAGS);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String encryptForDB(String s) {
		return encrypt(s);
	}

	/** Inverse of encryptForDB. */
	public static String decryptForDB(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new String(Base64.decode(s, BASE64_FLAGS), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * @return "?k=v&k2=v2" with URL-encoded keys and values; null values are left out
	 */
	public static String paramMapToString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			sb.append(sb.length() == 0 ? "?" : "&");
			try {
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always present
			}
		}
		return sb.toString();
	}

	public static JSONObject mapToJSON(Map<String, String> map) {
		return new JSONObject(map);
	}

	public static String stringJoin(String separator, Object[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- files, resources, images

	public static String loadResToString(int rawResId, Context ctx) {
		InputStream in = ctx.getResources().openRawResource(rawResId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			MyLogger.error(TAG, e.toString(), e);
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes the stream and writes it as JPEG to getFilesDir()/name.jpg.
	 */
	public static void storeImage(Context ctx, InputStream in, int quality, String name) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null) {
			throw new IOException("Not an image");
		}
		File file = new File(ctx.getFilesDir(), name + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	public static boolean isPhotoUriOk(String uri) {
		return uri != null && uri.length() > 0 && !uri.equals("null");
	}

	// ---------------------------------------------------------------- dialogs

	public static void showPhotoSourceDialog(Context ctx, CharSequence[] items, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx)
				.setTitle("Choose a photo")
				.setItems(items, listener)
				.show();
	}

	/**
	 * The session expired and could not be renewed from the stored login: asks for the password
	 * and logs in again. Cancelling logs the user out.
	 */
	public static void showPasswordDialog(final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.password_dialog, null);
		final EditText passwordText = (EditText) layout.findViewById(R.id.password);

		new AlertDialog.Builder(activity)
				.setTitle("Session expired")
				.setMessage("Please enter your password to log in again.")
				.setView(layout)
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						relogin(activity, passwordText.getText().toString().trim());
					}
				})
				.setNegativeButton("Log out", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logoutToStart(activity);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						logoutToStart(activity);
					}
				})
				.show();
	}

	private static void relogin(final Activity activity, String password) {
		final FirstBaseApplication app = (FirstBaseApplication) activity.getApplication();
		final SharedPreferences prefs = getPrefs(activity);
		final String encryptedPassword = encrypt(password);

		Map<String, String> args = new HashMap<String, String>();
		args.put("u", prefs.getString("com.sylevia.firstbase.username", null));
		args.put("p", encryptedPassword);
		args.put("aid", app.APP_API_ID);
		args.put("rf", "JSON");

		new AbstractWebRequestTask("https://" + activity.getString(R.string.api_server) + "/AuthenticationService", args) {
			@Override
			protected void onPostExecute(Integer result) {
				if (result == null) {
					handleError(jsonResponse, 0);
				} else {
					super.onPostExecute(result);
				}
			}

			@Override
			protected void handleSuccess(String responseString) {
				try {
					JSONObject auth = new JSONObject(responseString);
					String token = auth.getString("authenticationToken");
					String userId = auth.getString("userID");
					prefs.edit()
							.putString(activity.getString(R.string.auth_token), token)
							.putString(activity.getString(R.string.user_id), userId)
							.putString("com.sylevia.firstbase.password", encryptedPassword)
							.commit();
					if (auth.has("ctl_premium")) {
						setUserPremium(activity, auth.getBoolean("ctl_premium"));
					}
					String xid = null;
					if (auth.has("xid") && !auth.getString("xid").equals("") && !auth.getString("xid").equals("null")) {
						xid = auth.getString("xid");
					}
					app.login(userId, token, xid, activity);
				} catch (Exception e) {
					MyLogger.error(TAG, e.toString(), e);
					handleError(responseString, 0);
				}
			}

			@Override
			protected void handleError(String responseString, int responseCode) {
				Toast.makeText(activity, "Login failed. Please check your password.", Toast.LENGTH_LONG).show();
				showPasswordDialog(activity);
			}
		}.execute();
	}

	private static void logoutToStart(Activity activity) {
		FirstBaseApplication app = (FirstBaseApplication) activity.getApplication();
		app.setAuthTokenAndAccountInfoFlag(null, null, true, true, true);
		app.logout();
		if (activity.isChild()) {
			activity.getParent().finish();
		} else {
			activity.finish();
		}
		activity.startActivity(new Intent(activity, FirstBaseStart.class));
	}

	/**
	 * Shows an information dialog once: prefKey remembers that it was shown, unless alwaysShow.
	 */
	public static void showInfoDialog(Activity activity, String title, String message, String button, String prefKey, boolean alwaysShow) {
		SharedPreferences prefs = getPrefs(activity);
		if (!alwaysShow && prefs.getBoolean(prefKey, false)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
		prefs.edit().putBoolean(prefKey, true).commit();
	}

	/**
	 * The user's intros are paused ("profile" pe in the future): offers to unpause them.
	 */
	public static void showPauseDialog(final Activity activity) {
		long pauseUntil = Long.parseLong(getProfilePrefs(activity).getString("pe", "0"));
		new AlertDialog.Builder(activity)
				.setTitle("Intros paused")
				.setMessage("Your intros are paused until " + new SimpleDateFormat("h:mm a").format(new Date(pauseUntil))
						+ ". Would you like to unpause them now?")
				.setPositiveButton("Unpause", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ProfileDetailModel profile = new ProfileDetailModel(activity);
						profile.setPauseExpiresInMillis(new Date(0).getTime());
						new PauseMatchesTask(activity, PauseMatchesTask.MODE_NOTIF_UNPAUSE).execute(profile);
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}

	/**
	 * Asks until what time to pause intros (the next occurrence of the chosen time) and saves it.
	 */
	public static void showPauseTimeDialog(final Activity activity, final Preference pref) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pause_notifications_dialog, null);
		final TimePicker picker = (TimePicker) layout.findViewById(R.id.pauseTimePicker);

		new AlertDialog.Builder(activity)
				.setTitle("Pause intros until")
				.setView(layout)
				.setPositiveButton("Pause", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Calendar until = Calendar.getInstance();
						until.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
						until.set(Calendar.MINUTE, picker.getCurrentMinute());
						until.set(Calendar.SECOND, 0);
						until.set(Calendar.MILLISECOND, 0);
						if (until.getTimeInMillis() <= System.currentTimeMillis()) {
							until.add(Calendar.DAY_OF_MONTH, 1);
						}
						ProfileDetailModel profile = new ProfileDetailModel(activity);
						profile.setPauseExpiresInMillis(until.getTimeInMillis());
						new PauseMatchesTask(activity, PauseMatchesTask.MODE_NOTIF_PAUSE).setPreference(pref).execute(profile);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	// ---------------------------------------------------------------- display strings

	/**
	 * "rmp" codes to words: "10,30" gives "Day, Late Night". A value below 10 is a bit field of
	 * the codes, so "7" gives all three.
	 */
	public static String matchPrefValuesInEnglish(String rmp) {
		boolean[] chosen = new boolean[MATCH_PERIODS.length];
		if (rmp != null) {
			for (String token : rmp.split(",")) {
				try {
					int value = Integer.parseInt(token.trim());
					List<Integer> codes = new ArrayList<Integer>();
					if (value < 10) {
						codes.addAll(BrowsingFilterParams.convertValueToIntegerList(value));
					} else {
						codes.add(value);
					}
					for (Integer code : codes) {
						int index = code / 10 - 1;
						if (index >= 0 && index < chosen.length) {
							chosen[index] = true;
						}
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i]) {
				names.add(MATCH_PERIODS[i]);
			}
		}
		return stringJoin(", ", names.toArray());
	}

	public static String getNowRadiusSummaryString(boolean customRadius, double radius) {
		return customRadius ? new DecimalFormat("#0.0").format(radius) + " miles" : "Auto";
	}

	/**
	 * Countdown text such as "Expires in 1:05:09", or "Expired" when no time is left.
	 */
	public static String expiryStringFromTimeLeft(long millis) {
		if (millis <= 0) {
			return "Expired";
		}
		long seconds = millis / 1000;
		return String.format("Expires in %d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * "Distance" for a distance such as "2.5 miles", "Location" for a place name.
	 */
	public static String getDistanceOrLocationStr(String displayDistance) {
		if (displayDistance != null && displayDistance.length() > 0
				&& (Character.isDigit(displayDistance.charAt(0)) || displayDistance.charAt(0) == '<')) {
			return "Distance";
		}
		return "Location";
	}

	// ---------------------------------------------------------------- browse filter

	public static Integer convertValuesToBitField(List<String> values) {
		return BrowsingFilterParams.convertValuesToBitField(values);
	}

	public static int indexOf(Integer[] array, Integer value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The selectable seeking ages: the whole range 18 to 99.
	 */
	public static Integer[] getSmartAgeRangeWomen(int myAge) {
		Integer[] ages = new Integer[99 - 18 + 1];
		for (int i = 0; i < ages.length; i++) {
			ages[i] = 18 + i;
		}
		return ages;
	}

	/**
	 * Age in whole years today for a birthday (month counted from 0).
	 */
	public static int getAge(int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - year;
		if (now.get(Calendar.MONTH) < month
				|| (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}

	/**
	 * True when no browse filter is stored, or the stored one equals the profile's own seeking
	 * settings (the values BrowsingFilterActivity's "restore defaults" puts back).
	 */
	public static boolean isFilterDefault(Context ctx) {
		SharedPreferences profile = getProfilePrefs(ctx);
		BrowsingFilterParams filter = BrowsingFilterParams.decode(profile.getString("filter", null));
		if (filter == null) {
			return true;
		}

		BrowsingFilterParams defaults = new BrowsingFilterParams();
		try {
			// "bid" is offset by two entries, as in BrowsingFilterActivity.setupRadius
			defaults.setRadius(BrowsingFilterActivity.radiusCodes[2 + Integer.valueOf(profile.getString("bid", "0"))]);
		} catch (Exception e) {
			defaults.setRadius(BrowsingFilterActivity.radiusCodes[2]);
		}

		int[] ages = seekingRange(profile.getString("sa", "18,99"), 18, 99);
		defaults.setAgeLow(ages[0]);
		defaults.setAgeHigh(ages[1]);
		int[] heights = seekingRange(profile.getString("sh", "10,260"), 10, 260);
		defaults.setMinHeight(heights[0]);
		defaults.setMaxHeight(heights[1]);

		defaults.setEthnicity(bitFieldOf(profile.getString("set", "0")));
		defaults.setEducation(bitFieldOf(profile.getString("sed", "0")));
		defaults.setBodyType(bitFieldOf(profile.getString("sb", "0")));

		return filter.isDefault(defaults);
	}

	/**
	 * A "min,max" seeking range as BrowsingFilterActivity sets it up: low and high where it
	 * can't be read or a bound is 0, and clamped to them.
	 */
	private static int[] seekingRange(String range, int low, int high) {
		int min, max;
		try {
			String[] bounds = range.split(",");
			min = Integer.valueOf(bounds[0]);
			max = Integer.valueOf(bounds[1]);
		} catch (Exception e) {
			min = low;
			max = high;
		}
		return new int[] {Math.max(low, min == 0 ? low : min), Math.min(high, max == 0 ? high : max)};
	}

	private static int bitFieldOf(String codes) {
		try {
			List<String> values = new ArrayList<String>();
			for (String code : codes.split(",")) {
				values.add(code.trim());
			}
			return BrowsingFilterParams.convertValuesToBitField(values);
		} catch (NumberFormatException e) {
			return BrowsingFilterParams.ALL_CHOSEN;
		}
	}

	/**
	 * Browse opens directly once the profile holds the details the browse interstitial asks for
	 * (height, body type, education, ethnicity); otherwise the interstitial comes first.
	 */
	public static boolean shouldSeeBrowseInterstitial(Context ctx) {
		return hasProfileDetails(ctx);
	}

	private static boolean hasProfileDetails(Context ctx) {
		SharedPreferences profile = getProfilePrefs(ctx);
		for (String key : new String[] {"ph", "pb", "ped", "pet"}) {
			try {
				if (Integer.parseInt(profile.getString(key, "0")) == 0) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- empty screens
	// The screens are tried in their declared order and the first rule that holds wins:
	// with nothing in the history, an incomplete profile is suggested first, then the
	// preferences; with a history, the history (or the missed matches) is shown.

	public static boolean shouldSeeNoChatsEditProfile(Context ctx, int expiredConnections) {
		return expiredConnections == 0 && !hasProfileDetails(ctx);
	}

	public static boolean shouldSeeNoChatsEditPreferences(Context ctx, int expiredConnections) {
		return expiredConnections == 0;
	}

	public static boolean shouldSeeNoChatsMatchHistory(int expiredConnections) {
		return expiredConnections > 0;
	}

	public static boolean shouldSeeNoMatchesEditProfile(Context ctx, boolean hasSeenNowMatch, int totalMissedMatches) {
		return totalMissedMatches == 0 && !hasSeenNowMatch && !hasProfileDetails(ctx);
	}

	public static boolean shouldSeeNoMatchesEditPreferences(Context ctx, boolean hasSeenNowMatch, int totalMissedMatches) {
		return totalMissedMatches == 0;
	}

	public static boolean shouldSeeNoMatchesSeeMissedMatches(int totalMissedMatches) {
		return totalMissedMatches > 0;
	}

	// ---------------------------------------------------------------- prefs

	/** Separate prefs file for the StatsHelper counters. */
	public static SharedPreferences getStatsPrefs(Context ctx) {
		return ctx.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(ctx.getString(R.string.pref_file), Context.MODE_PRIVATE);
	}

	private static SharedPreferences getProfilePrefs(Context ctx) {
		return ctx.getSharedPreferences("profile", Context.MODE_PRIVATE);
	}
}
