package com.sylevia.firstbase;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.sylevia.firstbase.tasks.YelpTask;
import com.sylevia.firstbase.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yelp venues for a date, opened by YelpTask from a chat with the YelpProxyService answer in
 * "json" and the chat's workflow id in "wid". A new search runs YelpTask again, which refills
 * yelpAdapter. Select returns RESULT_OK with "message", the text the chat puts in its input.
 * <p>
 * YelpProxyService answers {"businesses":[{"name","rating","review_count","address1","address2",
 * "url"}]}.
 */
public class YelpListActivity extends ListActivity implements View.OnClickListener {

	private static final String TAG = "YelpListActivity";

	public YelpAdapter yelpAdapter;
	public String jsonInput;
	private String workflowId;
	private EditText searchTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yelp);

		jsonInput = getIntent().getStringExtra("json");
		workflowId = getIntent().getStringExtra("wid");

		searchTerms = (EditText) findViewById(R.id.search_terms);
		findViewById(R.id.search_button).setOnClickListener(this);

		yelpAdapter = new YelpAdapter(this);
		yelpAdapter.setYelpVenues(parseYelpJson(jsonInput));
		setListAdapter(yelpAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			String term = searchTerms.getText().toString().trim();
			if (term.length() == 0) {
				// an empty box runs the default search
				new YelpTask(this, workflowId).execute();
			} else {
				new YelpTask(this, workflowId, term).execute();
			}
			break;
		}
	}

	/**
	 * Reads the "businesses" array of a YelpProxyService answer. Text that is not such an answer
	 * (an error page, or "" after a network failure) gives an empty list.
	 */
	public static List<YelpVenue> parseYelpJson(String json) {
		List<YelpVenue> venues = new ArrayList<YelpVenue>();
		if (json == null || json.length() == 0) {
			return venues;
		}
		try {
			JSONArray businesses = new JSONObject(json).getJSONArray("businesses");
			for (int i = 0; i < businesses.length(); i++) {
				JSONObject b = businesses.getJSONObject(i);
				YelpVenue venue = new YelpVenue();
				venue.name = b.getString("name");
				venue.rating = b.optDouble("rating", 0);
				venue.reviewCount = b.optInt("review_count");
				venue.address1 = b.optString("address1");
				venue.address2 = b.optString("address2");
				venue.url = b.optString("url");
				venues.add(venue);
			}
		} catch (Exception e) {
			MyLogger.error(TAG, "error parsing yelp json", e);
		}
		return venues;
	}

	private void readReviews(YelpVenue venue) {
		if (venue.url.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(venue.url)));
		}
	}

	private void selectVenue(YelpVenue venue) {
		StringBuilder message = new StringBuilder(venue.name);
		if (venue.address1.length() > 0) {
			message.append(", ").append(venue.address1);
		}
		if (venue.address2.length() > 0) {
			message.append(", ").append(venue.address2);
		}
		if (venue.url.length() > 0) {
			message.append(" ").append(venue.url);
		}
		Intent result = new Intent();
		result.putExtra("message", message.toString());
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * One business of a YelpProxyService answer.
	 */
	public static class YelpVenue {
		public String name;
		public double rating;
		public int reviewCount;
		public String address1;
		public String address2;
		public String url;
	}

	/**
	 * One yelp_list_item row per venue, with Read reviews and Select buttons.
	 */
	public class YelpAdapter extends BaseAdapter {
		private List<YelpVenue> venues = new ArrayList<YelpVenue>();
		private LayoutInflater mInflater;

		YelpAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setYelpVenues(List<YelpVenue> venues) {
			this.venues = venues;
		}

		@Override
		public int getCount() {
			return venues.size();
		}

		@Override
		public YelpVenue getItem(int position) {
			return venues.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.yelp_list_item, null);
			}
			final YelpVenue venue = getItem(position);
			((TextView) convertView.findViewById(R.id.name)).setText(venue.name);
			((TextView) convertView.findViewById(R.id.rating)).setText(venue.rating + " stars");
			((TextView) convertView.findViewById(R.id.reviewCount)).setText(venue.reviewCount + " reviews");
			((TextView) convertView.findViewById(R.id.address1)).setText(venue.address1);
			((TextView) convertView.findViewById(R.id.address2)).setText(venue.address2);
			convertView.findViewById(R.id.read_reviews_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readReviews(venue);
				}
			});
			convertView.findViewById(R.id.select_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectVenue(venue);
				}
			});
			return convertView;
		}
	}
}
