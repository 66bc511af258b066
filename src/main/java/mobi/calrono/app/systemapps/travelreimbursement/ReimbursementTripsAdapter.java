/*
 * Shows a mixed list of date headers, recorded trips and manual trips from one JSONArray, and lets
 * the user pick which ones to reimburse. getItemViewType reads each row's "type" so
 * onCreateViewHolder can pick a holder, and each holder's bind fills its views from that row's
 * JSON. The selection lives in selectedTrips, keyed by "_id". The checkbox listener, the row
 * click, the date-row select-all and addTrip all edit it, and every change goes to the fragment
 * through updateSelectedCount. In READ_EXPENSE mode selection and editing are hidden, and a trip
 * row opens its detail screen instead.
 */
package mobi.calrono.app.systemapps.travelreimbursement;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.FieldValueFormatter;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.TripMeterV2DetailActivity;
import mobi.calrono.appsv2.claims.ReimbursingTripsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReimbursementTripsAdapter extends RecyclerView.Adapter<ReimbursementTripsAdapter.BaseHolder> {

	/**
	 * Row order matters: select-all on a date header scans forward from that header, so the
	 * header's trips must follow it directly.
	 */
	public JSONArray trips;
	/**
	 * Insertion order is kept, and a trip is only put when its "_id" is absent, so repeated
	 * selects leave one entry per id.
	 */
	public LinkedHashMap<String, JSONObject> selectedTrips = new LinkedHashMap<>();
	private AppFormActivity activity;
	JSONObject report;
	ReimbursingTripsFragment fragment;
	/**
	 * Only READ_EXPENSE is tested; any other value makes rows selectable and manual trips
	 * editable.
	 */
	TravelHelper.Expense expenseMode;

	@Override
	@NonNull
	public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		BaseHolder holder = null;
		// View type 0 gets the date layout; types 1 and 2 share the trip item layout and differ
		// only in holder class.
		if (viewType == 0) {
			View view = LayoutInflater.from(activity).inflate(R.layout.reimburse_trips_item_date, parent, false);
			holder = new DateHolder(view);
		} else {
			View view = LayoutInflater.from(activity).inflate(R.layout.reimburse_trips_list_item, parent, false);
			if (viewType == 1) {
				holder = new TripHolder(view);
			} else {
				holder = new ManualTripHolder(view);
			}
		}
		return holder;
	}

	/**
	 * fragment must be a ReimbursingTripsFragment or the cast throws ClassCastException. The array
	 * is kept by reference, so later changes to it show on the next notify.
	 */
	public ReimbursementTripsAdapter(AppFormActivity activity, Fragment fragment, JSONArray array, String mode,
									 JSONObject report, TravelHelper.Expense expenseMode, JSONArray manualTripsJson) {
		this.activity = activity;
		this.trips = array;
		this.report = report;
		this.fragment = (ReimbursingTripsFragment)fragment;
		this.expenseMode = expenseMode;
	}

	@Override
	public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
		JSONObject trip = trips.optJSONObject(position);
		holder.bind(trip, position);
	}

	@Override
	public int getItemViewType(int position) {
		// "date" rows map to 0 and "trip" rows to 1; any other or missing type falls to 2, the
		// manual trip holder.
		if (trips.optJSONObject(position).optString("type").equals("date")) {
			return 0;
		} else if (trips.optJSONObject(position).optString("type").equals("trip")) {
			return 1;
		}
		return 2;
	}

	@Override
	public int getItemCount() {
		return trips.length();
	}

	class BaseHolder extends RecyclerView.ViewHolder {

		/**
		 * Empty on the base so bind can be called on any holder; subclasses call it first.
		 */
		void bind(JSONObject erow, int position) {

		}

		BaseHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

	private class DateHolder extends BaseHolder {

		TextView dateView;
		TextView totalTripsView;
		TextView selectAllView;

		/**
		 * One listener instance serves whatever row this holder shows, so the header row and its
		 * position travel in the tags set in bind.
		 */
		private View.OnClickListener selectAllListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject dateObj = (JSONObject) v.getTag(R.id.selectAll);
				int pos = (int) v.getTag(R.id.dateTxt);
				// Starting after the header, trips are added while their "trip_date" equals the
				// header's "date" and they are not invalid; the first mismatch or invalid trip
				// ends the scan. With a header at 3, matching trips at 4 and 5 and an invalid one
				// at 6, only 4 and 5 are added, even if row 7 matches again.
				if (pos < trips.length() -1) {
					for (int i = pos + 1; i < trips.length(); i++) {
						JSONObject trip = trips.optJSONObject(i);
						if (dateObj.optString("date").equals(trip.optString("trip_date")) && !trip.optBoolean("isInvalid")) {
							if (!selectedTrips.containsKey(trip.optString("_id"))) {
								selectedTrips.put(trip.optString("_id"), trip);
							}
						} else {
							break;
						}
					}
				}
				fragment.updateSelectedCount(selectedTrips.size());
				// A full rebind is needed so every visible checkbox shows the new selection.
				ReimbursementTripsAdapter.this.notifyDataSetChanged();
			}
		};

		DateHolder(View view) {
			super(view);
			dateView = view.findViewById(R.id.dateTxt);
			totalTripsView = view.findViewById(R.id.totalTripsTxt);
			selectAllView = view.findViewById(R.id.selectAll);
		}

		@Override
		void bind(JSONObject dateObj, int position) {
			super.bind(dateObj, position);

			// In read mode there is nothing to select, so the select-all link is hidden and gets
			// no tags or listener.
			if (expenseMode.equals(TravelHelper.Expense.READ_EXPENSE)) {
				selectAllView.setVisibility(View.GONE);
			} else {
				selectAllView.setVisibility(View.VISIBLE);
				selectAllView.setTag(R.id.selectAll, dateObj);
				selectAllView.setTag(R.id.dateTxt, position);
				selectAllView.setOnClickListener(selectAllListener);
			}
			// Turns a "dd-MM-yyyy" date into weekday, day, short month, and an apostrophe before a
			// two-digit year. A null result blanks the view so a recycled row shows no stale date.
			String actualDate = CalronoHelper.reformatDateStr(dateObj.optString("date"), "dd-MM-yyyy", "EEE, dd MMM ''yy");
			String totalTripsStr = activity.getResources().getQuantityString(R.plurals.total_trips,
					dateObj.optInt("num_of_trips"), dateObj.optInt("num_of_trips"));
			SpannableStringBuilder totalTripSsb = new SpannableStringBuilder(totalTripsStr);
			// Bolds as many leading characters as the count has digits: a count of 12 bolds the
			// first two characters.
			totalTripSsb.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(dateObj.optInt("num_of_trips")).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (actualDate!= null) {
				dateView.setText(actualDate);
			} else {
				dateView.setText("");
			}
			totalTripsView.setText(totalTripSsb);
		}
	}

	private class BaseTripHolder extends BaseHolder {

		TextView tripNoView;
		CheckBox checkBox;
		TextView distanceView;
		TextView startTimeView;
		TextView endTimeView;
		TextView startPointView;
		TextView endPointView;
		TextView totalAmountView;
		TextView errorView;

		/**
		 * Fires on every setChecked call, including those made in bind, and reads the trip from
		 * the tag, so the tag must be set before any setChecked.
		 */
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				JSONObject trip = (JSONObject) buttonView.getTag();
				if (isChecked) {
					if(!selectedTrips.containsKey(trip.optString("_id"))) {
						selectedTrips.put(trip.optString("_id"), trip);
					}
				} else {
					if(selectedTrips.containsKey(trip.optString("_id"))) {
						selectedTrips.remove(trip.optString("_id"));
					}
				}
				fragment.updateSelectedCount(selectedTrips.size());
			}
		};

		/**
		 * Flips the checkbox rather than editing selectedTrips directly, so checkedListener does
		 * the bookkeeping and the count update.
		 */
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject trip = (JSONObject) v.getTag();
				if (!selectedTrips.containsKey(trip.optString("_id"))) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			}
		};

		/**
		 * Sends the single trip both as a one-element "trips" array and as "data", flagged as a
		 * reimbursement view.
		 */
		View.OnClickListener detailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject trip = (JSONObject)v.getTag();
				JSONArray tripArray = new JSONArray();
				tripArray.put(trip);
				Intent intent = new Intent(activity, TripMeterV2DetailActivity.class);
				intent.putExtra("trips", tripArray.toString());
				intent.putExtra("data", trip.toString());
				intent.putExtra("reimbursement", true);
				intent.putExtra("selectedDate", trip.optString("trip_date"));
				intent.putExtra("trips_count", 0);
				activity.startActivity(intent);
				TransitionUtil.slideRightToCenter(activity);
			}
		};

		BaseTripHolder(View view) {
			super(view);
			checkBox = view.findViewById(R.id.tripCheck);
			tripNoView = view.findViewById(R.id.tripNo);
			distanceView = view.findViewById(R.id.total_distance);
			startTimeView = view.findViewById(R.id.startTime);
			startPointView = view.findViewById(R.id.startPoint);
			endTimeView = view.findViewById(R.id.endTime);
			endPointView = view.findViewById(R.id.endPoint);
			totalAmountView = view.findViewById(R.id.total_amount);
			errorView = view.findViewById(R.id.tv_error_msg);

		}
	}

	private class TripHolder extends BaseTripHolder {

		TripHolder(View view) {
			super(view);
		}

		@Override
		void bind(JSONObject tripObj, int position) {
			super.bind(tripObj, position);
			String startTime = DateUtils2.convertDateFormat(tripObj.optString("start_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a");
			String endTime = DateUtils2.convertDateFormat(tripObj.optString("end_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a");
			// INVISIBLE rather than GONE keeps the space the amount takes in the shared layout.
			totalAmountView.setVisibility(View.INVISIBLE);
			itemView.setTag(tripObj);
			// Both tags are set before setChecked because a recycled holder already has
			// checkedListener attached. It fires with this row's trip, and because the checked
			// state matches selectedTrips membership, its put or remove changes nothing.
			checkBox.setTag(tripObj);
			if (expenseMode.equals(TravelHelper.Expense.READ_EXPENSE)) {
				itemView.setOnClickListener(detailClickListener);
				checkBox.setVisibility(View.GONE);
			} else {
				itemView.setOnClickListener(itemClickListener);
				if (!selectedTrips.containsKey(tripObj.optString("_id"))) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
				}
				checkBox.setOnCheckedChangeListener(checkedListener);
			}

			if (tripObj.optBoolean("isInvalid")) {
				errorView.setText(tripObj.optString("errorMessage"));
			} else {
				errorView.setText("");
			}

			tripNoView.setText(activity.getString(R.string.trip_no_txt, tripObj.optInt("tripNo")));
			distanceView.setText(CalronoHelper.formatDistance(tripObj.optLong("total_distance")));

			if (startTime != null) {
				// A time comes out like "09:05 pm: " after lowercasing; a null conversion clears
				// the view.
				startTimeView.setText(startTime.toLowerCase() + ": ");
			} else {
				startTimeView.setText("");
			}
			// The title is preferred and an empty title falls back to the address. Rows of type
			// trip need start_point and end_point objects here.
			if (!tripObj.optJSONObject("start_point").optString("title").equals("")) {
				startPointView.setText(tripObj.optJSONObject("start_point").optString("title"));
			} else {
				startPointView.setText(tripObj.optJSONObject("start_point").optString("address"));
			}
			if (endTime != null) {
				endTimeView.setText(endTime.toLowerCase() + ": ");
			} else {
				endTimeView.setText("");
			}
			if (!tripObj.optJSONObject("end_point").optString("title").equals("")) {
				endPointView.setText(tripObj.optJSONObject("end_point").optString("title"));
			} else {
				endPointView.setText(tripObj.optJSONObject("end_point").optString("address"));
			}
		}
	}

	private class ManualTripHolder extends BaseTripHolder {

		LinearLayout headerLayout;
		TextView editButton;

		/**
		 * This listener is attached once in the constructor, so it reads the row from the
		 * R.id.selectAll tag that bind sets.
		 */
		View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject selectedManualTrip = (JSONObject)v.getTag(R.id.selectAll);
				// pageStack gets one object parsed from the trip's text, and the form args get
				// another, marked "is_edit".
				activity.pageStack.add(CalronoHelper.parseJson(selectedManualTrip.toString()));
				Bundle args = new Bundle();
				args.putBoolean("composite", true);
				args.putString("fieldId", report.optString("_id"));
				args.putString("title", report.optString("name"));
				JSONObject manualTripCopy = CalronoHelper.parseJson(selectedManualTrip.toString());

				CalronoHelper.putSafe(manualTripCopy, "is_edit", true);
				args.putBoolean("claimsTripsView", true);
				args.putString("travelReimbursement", manualTripCopy.toString());
				activity.openFormPageRequest(args, fragment);
			}
		};

		ManualTripHolder(View view) {
			super(view);
			headerLayout = view.findViewById(R.id.manualTripsHeader);
			editButton = view.findViewById(R.id.editManualTrip);
			editButton.setOnClickListener(editClickListener);
		}

		@Override
		void bind(JSONObject manualTripObj, int position) {
			super.bind(manualTripObj, position);

			// The manual-trips header shows only when this row sits at position 0.
			if (position == 0) {
				headerLayout.setVisibility(View.VISIBLE);
			} else {
				headerLayout.setVisibility(View.GONE);
			}

			editButton.setVisibility(expenseMode.equals(TravelHelper.Expense.READ_EXPENSE) ? View.GONE : View.VISIBLE);
			editButton.setTag(R.id.selectAll, manualTripObj);
			editButton.setTag(R.id.dateTxt, position);
			JSONObject summaryFields = null;
			JSONArray claimField = null;
			// summary_fields maps label slots to field ids, which findField looks up in the
			// report's "fields".
			if (report != null) {
				summaryFields = report.optJSONObject("summary_fields");
				claimField = report.optJSONArray("fields");
			}
			// Everything below, tags and checkbox wiring included, runs only when the report has
			// summary_fields.
			if (summaryFields != null) {
				String value;
				// fields carries over between slots. When a slot's id is absent, the previous
				// slot's text is shown again; it is null when the first slot is absent.
				String fields = null;
				String view = summaryFields.optString("first_label_left", null);
				if (view != null) {
					fields = new FieldValueFormatter(ReimbursementTripsAdapter.this.findField(view, claimField), manualTripObj, true).format();
				}
				startPointView.setText(fields);
				String view1 = summaryFields.optString("first_label_right", null);
				if (view1 != null) {
					fields = new FieldValueFormatter(ReimbursementTripsAdapter.this.findField(view1, claimField), manualTripObj, true).format();
				}
				endPointView.setText(fields);

				String convertView = summaryFields.optString("second_label_left", null);
				if (convertView != null) {
					fields = new FieldValueFormatter(ReimbursementTripsAdapter.this.findField(convertView, claimField), manualTripObj, true).format();
				}
				tripNoView.setText(fields);

				String obj = summaryFields.optString("right_label_bottom", null);
				if (obj != null) {
					fields = new FieldValueFormatter(ReimbursementTripsAdapter.this.findField(obj, claimField), manualTripObj, true).format();
				}
				SpannableStringBuilder distanceText = new SpannableStringBuilder(fields != null ? fields : "");
				// The last two characters stay unbolded; "12.5 km" bolds "12.5 ". Text of two
				// characters or fewer is left unbolded.
				if (distanceText.length() > 2) {
					distanceText.setSpan(new StyleSpan(Typeface.BOLD), 0, distanceText.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				distanceView.setText(distanceText);

				// When right_label_center is absent, the amount shows the text taken from
				// right_label_bottom.
				String fieldObj = summaryFields.optString("right_label_center", null);
				if (fieldObj != null) {
					fields = new FieldValueFormatter(ReimbursementTripsAdapter.this.findField(fieldObj, claimField), manualTripObj, true).format();
					value = fields;
				} else {
					value = fields;
				}
				totalAmountView.setText(value);

				totalAmountView.setVisibility(View.VISIBLE);
				itemView.setTag(manualTripObj);
				checkBox.setTag(manualTripObj);
				if (expenseMode.equals(TravelHelper.Expense.READ_EXPENSE)) {
					checkBox.setVisibility(View.GONE);
				} else {
					if (!selectedTrips.containsKey(manualTripObj.optString("_id"))) {
						checkBox.setChecked(false);
					} else {
						checkBox.setChecked(true);
					}
					itemView.setOnClickListener(itemClickListener);
					checkBox.setOnCheckedChangeListener(checkedListener);
				}
				// Runs on each bind of a manual row, so the fragment's count is refreshed as these
				// rows scroll in.
				fragment.updateSelectedCount(selectedTrips.size());
			}
		}
	}

	/**
	 * Linear scan by "_id" that returns the first match, or null when claimFields is null or no
	 * field matches.
	 */
	private JSONObject findField(String fieldId, JSONArray claimFields) {
		if (claimFields != null) {
			for (int j = 0; j < claimFields.length(); j++) {
				JSONObject field = claimFields.optJSONObject(j);
				if (field.optString("_id").equals(fieldId)) {
					return field;
				}
			}
		}
		return null;
	}

	public JSONArray getTrips() {
		return trips;
	}

	public void setTrips(JSONArray trips) {
		this.trips = trips;
	}

	/**
	 * A non-empty list goes through CalronoHelper.replaceAt at index 0, and an empty one gets the
	 * trip appended. The trip is also marked selected. No notify is issued here.
	 */
	public void addTrip(JSONObject trip) {
		if (trips.length() > 0) {
			trips = CalronoHelper.replaceAt(trips, trip, 0);
		} else {
			trips = trips.put(trip);
		}
		// Selection is keyed by "_id"; an id that is already selected keeps its stored object.
		if (!selectedTrips.containsKey(trip.optString("_id"))) {
			selectedTrips.put(trip.optString("_id"), trip);
		}
	}
}
