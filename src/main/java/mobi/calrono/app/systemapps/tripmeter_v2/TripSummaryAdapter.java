/*
 * Lists trip history as a summary header followed by one row per day, each day row holding a
 * horizontal TripListAdapter of that day's trips. setData takes a summary object whose "data"
 * array holds day objects with trip_date and a trips array. The header shows the summary's
 * trips_count, total_distance and duration. Row 0 is the header, and row n maps to day n-1.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripSummaryAdapter extends RecyclerView.Adapter<TripSummaryAdapter.SummaryHolder> {
    private TripMeterV2Main main;

    private JSONArray trips = new JSONArray();
    /**
     * Shared by getItemViewType, onCreateViewHolder and the holder constructor to choose the
     * layout and which fields get bound.
     */
    private static int headerViewType = 0, itemViewType = 1;
    private JSONObject summary = new JSONObject();

    public TripSummaryAdapter(TripMeterV2Main main, JSONArray trips) {
        this.trips = trips;
        this.main = main;
    }

    /**
     * trips is null when setData got a summary without a "data" array. With 3 days the count is 4;
     * with none it is 0, so the header is not shown either.
     */
    @Override
    public int getItemCount() {
        if (trips == null) return 0;

        // one extra row for the summary header
        return (trips.length() > 0 ? (trips.length() + 1) : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return headerViewType;

        return itemViewType;
    }

    @Override
    public void onBindViewHolder(SummaryHolder holder, int position) {
        // Day rows are offset by one for the header: position 2 reads day index 1.
        if (position != 0) {
            String dateStr = CalronoHelper.reformatDateStr(trips.optJSONObject(position - 1).optString("trip_date")
                , "dd-MM-yyyy", "dd MMM, yyyy");
            holder.dateText.setText(dateStr);

            SpannableStringBuilder builder = new SpannableStringBuilder(main.getString(R.string.trips_, trips.optJSONObject(position -1).optJSONArray("trips").length()));
            // As with the trip label, the formatted text must be at least 8 characters long for
            // this span.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 8, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.totalTripsText.setText(builder);

            // Reuses the holder's nested adapter rather than making a new one and reverses the
            // day's trips first; notifyDataSetChanged then redraws the inner list. The cast
            // assumes reverseArray returns a JSONArray.
            holder.dailyAdapter.trips =
                    (JSONArray) CalronoHelper.reverseArray(trips.optJSONObject(position - 1).optJSONArray("trips"));

            holder.dailyAdapter.notifyDataSetChanged();
        } else {
            // summary is an empty object until setData, so the header then shows empty text and
            // zero values.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(main, R.color.pure_white));

            holder.tripsCountText.setText(summary.optString("trips_count"));
            holder.totalDistanceText.setText(CalronoHelper.formatDistance(summary.optLong("total_distance")));
            holder.durationText.setText(CalronoHelper.formatDuration(summary.optLong("duration")));
        }
    }

    @Override
    public SummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == headerViewType ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_trip_monitor_layout, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
        return new TripSummaryAdapter.SummaryHolder(view, viewType);
    }

    /**
     * Serves both row kinds. Only the fields of its own view type are looked up and the rest stay
     * null, so binding must follow the same type check.
     */
    class SummaryHolder extends RecyclerView.ViewHolder {
        TextView durationText;

        TextView tripsCountText, totalDistanceText;

        TextView dateText, totalTripsText;

        RecyclerView dailyTripList;

        TextView tripsLabel, totalDistanceLabel, totalDurationLabel;

        TripListAdapter dailyAdapter;



        private void applyHeaderTypeface() {
            tripsCountText.setTypeface(main.themeHelper.themeCache.getBoldFont());
            totalDistanceText.setTypeface(main.themeHelper.themeCache.getBoldFont());
            durationText.setTypeface(main.themeHelper.themeCache.getBoldFont());

            tripsLabel.setTypeface(main.themeHelper.themeCache.getRegularFont());
            totalDistanceLabel.setTypeface(main.themeHelper.themeCache.getRegularFont());
            totalDurationLabel.setTypeface(main.themeHelper.themeCache.getRegularFont());
        }

        private void applyItemTypeface() {
            dateText.setTypeface(main.themeHelper.themeCache.getBoldFont());
            totalTripsText.setTypeface(main.themeHelper.themeCache.getRegularFont());
        }

        private SummaryHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == headerViewType) {
                tripsCountText = (TextView) itemView.findViewById(R.id.noOfTrips);
                totalDistanceText = (TextView) itemView.findViewById(R.id.total_distance);
                durationText = (TextView) itemView.findViewById(R.id.duration);

                tripsLabel = (TextView) itemView.findViewById(R.id.num_of_trips_txt);
                totalDistanceLabel = (TextView) itemView.findViewById(R.id.total_distance_txt);
                totalDurationLabel = (TextView) itemView.findViewById(R.id.total_duration_txt);

                applyHeaderTypeface();
            } else {
                dateText = (TextView)itemView.findViewById(R.id.dateTxt);
                totalTripsText = (TextView)itemView.findViewById(R.id.totalTrips);

                dailyTripList = (RecyclerView) itemView.findViewById(R.id.dailyTripList);
                // Each day row gets its own horizontal list and TripListAdapter, created empty
                // once per holder and refilled on every bind.
                dailyTripList.setLayoutManager(new LinearLayoutManager(main, RecyclerView.HORIZONTAL, false));
                dailyAdapter = new TripListAdapter(new JSONArray(), main);
                dailyTripList.setAdapter(dailyAdapter);

                applyItemTypeface();
            }
        }
    }

    /**
     * Swaps the summary and the day list without notifying the adapter; the caller has to do that.
     */
    void setData(JSONObject summary) {
        this.summary = summary;
        this.trips = summary.optJSONArray("data");
    }
}
