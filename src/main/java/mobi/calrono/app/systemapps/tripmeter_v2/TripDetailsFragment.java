/*
 * Shows one trip's details: start and end place titles and addresses, 12-hour start and end times,
 * duration and distance, a trip number and a static map image. newInstance stores the trip as a
 * JSON string in the fragment arguments. onCreateView binds the views and applies fonts, then
 * parses those arguments and fills the views in. Fonts come from the hosting
 * TripMeterV2DetailActivity, captured in onAttach, so onAttach must run before onCreateView.
 * Tapping the map opens FullScreenImageDisply with the trip's static image, with a shared-element
 * transition where the platform supports it.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.TripMeterV2DetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripDetailsFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; it supplies the theme fonts and is the context for starting
     * the full-screen image screen.
     */
    private TripMeterV2DetailActivity detailActivity;

    /**
     * Replaced in populateData; it starts as an empty object, so the map click handler reads an
     * empty image string when no arguments were set.
     */
    JSONObject tripData = new JSONObject();
    int position = 0;

    ImageView mapImage;

    TextView startLocationText, stopLocationText, tripDurationText,
            startAddressText, stopAddressText, startTimeText, endTimeText,
            tripsCountText, totalDistanceText, durationValueText,
            tripsLabel, totalDistanceLabel, totalDurationLabel,
            startPointLabel, stopPointLabel;

    /**
     * Caches every view that populateData writes to, applies fonts and wires the map click; it has
     * to run before populateData, which uses these fields.
     */
    private void bindViews(View switcherView) {
        startLocationText = (TextView)switcherView.findViewById(R.id.startDisplayLoc);
        stopLocationText = (TextView)switcherView.findViewById(R.id.stopDisplayLoc);
        tripDurationText = (TextView)switcherView.findViewById(R.id.tripDuration);
        startAddressText = (TextView)switcherView.findViewById(R.id.startAddress);
        stopAddressText = (TextView)switcherView.findViewById(R.id.stopAddress);
        startTimeText = (TextView)switcherView.findViewById(R.id.startTime);

        endTimeText = (TextView)switcherView.findViewById(R.id.endTime);
        tripsCountText = (TextView)switcherView.findViewById(R.id.noOfTrips);
        totalDistanceText = (TextView)switcherView.findViewById(R.id.total_distance);
        durationValueText = (TextView)switcherView.findViewById(R.id.duration);

        tripsLabel = (TextView)switcherView.findViewById(R.id.num_of_trips_txt);
        totalDistanceLabel = (TextView)switcherView.findViewById(R.id.total_distance_txt);
        totalDurationLabel = (TextView)switcherView.findViewById(R.id.total_duration_txt);

        startPointLabel = (TextView)switcherView.findViewById(R.id.startPnt);
        stopPointLabel = (TextView)switcherView.findViewById(R.id.stopPnt);

        applyTypefaces();

        mapImage = (ImageView)switcherView.findViewById(R.id.staticMap);
        mapImage.setOnClickListener(mapClickListener);
    }

    /**
     * Keeps the trip as a JSON string and its position in the arguments bundle, which the
     * framework restores when it recreates the fragment, so populateData can rebuild the trip from
     * it.
     */
    public static TripDetailsFragment newInstance(JSONObject trip, int position) {
        TripDetailsFragment fragment = new TripDetailsFragment();

        Bundle args = new Bundle();
        args.putString("data", trip.toString());
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no arguments the views keep their layout text and the map stays empty.
     */
    private void populateData() {
        Bundle args = getArguments();

        if (args != null) {
            tripData = CalronoHelper.parseJson(args.getString("data"));
            position = args.getInt("position");

            tripsLabel.setText(R.string.trip_no);

            // Each place is filled only when its key exists; a missing point leaves the layout's
            // default text.
            if (tripData.has("start_point")) {
                startLocationText.setText(tripData.optJSONObject("start_point").optString("title"));
                startAddressText.setText(tripData.optJSONObject("start_point").optString("address"));
            }

            if (tripData.has("end_point")) {
                stopLocationText.setText(tripData.optJSONObject("end_point").optString("title"));
                stopAddressText.setText(tripData.optJSONObject("end_point").optString("address"));
            }

            // The patterns read a 24-hour day-month-year stamp and ask for a 12-hour time with an
            // AM/PM marker, which is then lowercased, so a 14:30 time shows as 02:30 pm.
            String  startTime = DateUtils2.convertDateFormat(tripData.optString("start_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a"),
                    endTime = DateUtils2.convertDateFormat(tripData.optString("end_date"), "dd-MM-yyyy HH:mm:ss", "hh:mm a");

            if (startTime != null) {
                startTimeText.setText(startTime.toLowerCase());
            }

            if (endTime != null) {
                endTimeText.setText(endTime.toLowerCase());
            }

            // first entry is the duration text, second the distance text
            ArrayList builders = CalronoHelper.formatDurationAndDistance(tripData);

            // Requires at least two entries. Both are also cast to CharSequence below, so
            // formatDurationAndDistance must return CharSequence items in this order.
            String durationText = builders.get(0) + ", " + builders.get(1);

            tripDurationText.setText(durationText);

            // Shows the position given to newInstance as it is, with no offset added here.
            tripsCountText.setText(String.valueOf(position));
            durationValueText.setText((CharSequence) builders.get(0));
            totalDistanceText.setText((CharSequence) builders.get(1));

            // optString yields an empty string for a missing key, so the empty check below is what
            // skips loading when there is no map.
            String staticImg = tripData.optString("static_image");

            if (staticImg != null && !staticImg.equals("")) {
                ImageLoader.loadMedium(staticImg, mapImage);
            }

        }
    }

    /**
     * Headline values, place titles and times get the bold font; captions, addresses and point
     * labels get the regular one. It reads detailActivity, so it depends on onAttach having run.
     */
    private void applyTypefaces() {
        tripsCountText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        totalDistanceText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        durationValueText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());

        tripsLabel.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());
        totalDistanceLabel.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());
        totalDurationLabel.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());

        startLocationText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        startTimeText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        startAddressText.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());

        stopLocationText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        stopAddressText.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());
        endTimeText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        tripDurationText.setTypeface(detailActivity.tripMeterTheme.themeCache.getBoldFont());
        startPointLabel.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());
        stopPointLabel.setTypeface(detailActivity.tripMeterTheme.themeCache.getRegularFont());
    }

    /**
     * The images go as a JSON array string, with index 0 as the one to show first. From API 21 the
     * tapped view is paired with the transition name "image", and the receiving screen needs a
     * view with that name for the animation to connect. Older versions start the activity without
     * an animation.
     */
    private void openFullScreenImage(JSONArray images, View sharedElement) {
        Intent intent = new Intent(detailActivity, FullScreenImageDisply.class);

        intent.putExtra("images", images.toString());
        intent.putExtra("position", 0);

        if (Build.VERSION.SDK_INT >= 21) {
            Pair<View, String> pair = Pair.create(sharedElement, "image");

            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(detailActivity, pair);

            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Reads tripData at click time, so it shows the map of the trip that populateData last parsed;
     * the array may hold an empty string when the trip has no static_image.
     */
    View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONArray images = new JSONArray();
            images.put(tripData.optString("static_image"));

            openFullScreenImage(images, v);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a TripMeterV2DetailActivity; any other host throws ClassCastException
        // here.
        detailActivity = (TripMeterV2DetailActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View switcherView = inflater.inflate(R.layout.fragment_trip_details, container, false);

        bindViews(switcherView);
        populateData();

        return switcherView;
    }
}
