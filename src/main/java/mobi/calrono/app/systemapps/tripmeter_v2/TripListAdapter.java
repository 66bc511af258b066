/*
 * Adapter for a horizontal list of one day's trips. Each row shows the start and end places,
 * 12-hour times, a partly bold trip number, the distance, the duration and a map thumbnail. Rows
 * are read straight from a JSONArray of trip objects, which the owner replaces through the
 * package-visible trips field before notifying. Fonts, strings and navigation come from the
 * TripMeterV2Main passed in. A tap either hands the trip back to main when main.loaded is set, or
 * opens TripMeterV2DetailActivity with the whole list.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.TripMeterV2DetailActivity;

import org.json.JSONArray;

class TripListAdapter extends RecyclerView.Adapter<TripListAdapter.DailyTripHolder> {
    private TripMeterV2Main main;

    /**
     * Replaced directly by TripSummaryAdapter for each day row; its length drives getItemCount.
     */
    JSONArray trips;

    /**
     * Holds one row's views; it is built in onCreateViewHolder and then reused for other
     * positions, so every bind must reset every field.
     */
    class DailyTripHolder extends RecyclerView.ViewHolder {

        ImageView overviewImage;
        TextView startPointText, stopPointText, startTimeText, endTimeText, tripsNumberText,
                distanceText, durationText;

        /**
         * Spacer shown only below the last row.
         */
        View tempView;

        private void applyTypeface() {
            tripsNumberText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            distanceText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            durationText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            startPointText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            stopPointText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            startTimeText.setTypeface(main.themeHelper.themeCache.getRegularFont());
            endTimeText.setTypeface(main.themeHelper.themeCache.getRegularFont());
        }

        private DailyTripHolder(View itemView) {
            super(itemView);

            overviewImage = (ImageView)itemView.findViewById(R.id.tripOverView);
            tripsNumberText = (TextView)itemView.findViewById(R.id.tripsNo);
            distanceText = (TextView)itemView.findViewById(R.id.tripDistance);
            durationText = (TextView)itemView.findViewById(R.id.tripDuration);

            startPointText = (TextView)itemView.findViewById(R.id.startPoint);
            stopPointText = (TextView)itemView.findViewById(R.id.stopPoint);
            startTimeText = (TextView)itemView.findViewById(R.id.startTime);
            endTimeText = (TextView)itemView.findViewById(R.id.endTime);

            tempView = itemView.findViewById(R.id.temp);

            applyTypeface();
        }
    }


    TripListAdapter(JSONArray tripsList, TripMeterV2Main main) {
        this.trips = tripsList;
        this.main = main;
    }

    /**
     * A new listener is set on every bind, so the captured position matches the row's current
     * data. When main.loaded is set, the trip object goes back through returnExpenseResult.
     * Otherwise the detail screen gets the trip's date, the full array as a string and a 1-based
     * count, so position 0 sends trips_count 1.
     */
    private void bindClickListener(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (main.loaded) {
                    main.returnExpenseResult(trips.optJSONObject(position));
                } else {
                    Intent intent = new Intent(main, TripMeterV2DetailActivity.class);
                    intent.putExtra("selectedDate", trips.optJSONObject(position).optString("trip_date"));
                    intent.putExtra("trips", trips.toString());
                    intent.putExtra("trips_count", position + 1);

                    main.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final DailyTripHolder holder, int position) {
        bindClickListener(holder.itemView, position);

        // The title is preferred, with the address used when the title is empty; a trip without
        // start_point gets empty text so a recycled row does not keep an earlier trip's place.
        if (trips.optJSONObject(position).has("start_point")) {
            if (!trips.optJSONObject(position).optJSONObject("start_point").optString("title").equals(""))
                holder.startPointText.setText(trips.optJSONObject(position).optJSONObject("start_point").optString("title"));
            else
                holder.startPointText.setText(trips.optJSONObject(position).optJSONObject("start_point").optString("address"));
        } else {
            holder.startPointText.setText("");
        }

        if (trips.optJSONObject(position).has("end_point")) {
            if (!trips.optJSONObject(position).optJSONObject("end_point").optString("title").equals(""))
                holder.stopPointText.setText(trips.optJSONObject(position).optJSONObject("end_point").optString("title"));
            else
                holder.stopPointText.setText(trips.optJSONObject(position).optJSONObject("end_point").optString("address"));
        } else {
            holder.stopPointText.setText("");
        }

        // The same 24-hour to 12-hour conversion as the detail screen; each time gets a trailing
        // colon, and a null result clears the text.
        String  startTime = DateUtils2.convertDateFormat(trips.optJSONObject(position).optString("start_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a"),
                endTime = DateUtils2.convertDateFormat(trips.optJSONObject(position).optString("end_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a");

        if (startTime != null) {
            holder.startTimeText.setText(startTime.toLowerCase() + ":");
        } else {
            holder.startTimeText.setText("");
        }

        if (endTime != null) {
            holder.endTimeText.setText(endTime.toLowerCase() + ":");
        } else {
            holder.endTimeText.setText("");
        }

        // Everything after the first 8 characters of the label is shown in bold
        SpannableStringBuilder builder = new SpannableStringBuilder(main.getString(R.string.trip_no_text, position + 1));
        builder.setSpan(new StyleSpan(Typeface.BOLD), 8, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.tripsNumberText.setText(builder);

        holder.distanceText.setText(CalronoHelper.formatDistance(trips.optJSONObject(position).optLong("total_distance")));
        holder.durationText.setText(CalronoHelper.formatDuration(trips.optJSONObject(position).optLong("duration")));

        // The null fallback turns a missing key into null; the image is then cleared, so a
        // recycled holder does not show an earlier trip's map.
        String staticImg = trips.optJSONObject(position).optString("static_image", null);

        if (staticImg != null) {
            ImageLoader.loadMedium(staticImg, holder.overviewImage);
        } else {
            holder.overviewImage.setImageDrawable(null);
        }

        // With 5 trips only position 4 shows the spacer; the GONE branch hides it again on
        // recycled holders.
        if (position == (this.getItemCount() - 1))
            holder.tempView.setVisibility(View.VISIBLE);
        else
            holder.tempView.setVisibility(View.GONE);

    }


    @Override
    public int getItemCount() {
        return trips.length();
    }

    @Override
    public DailyTripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_trip_list_item, parent, false);
        return new DailyTripHolder(view);
    }
}
