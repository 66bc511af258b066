/*
 * Shows the user's trips over a chosen date range as a summary list. When the view is created, the
 * range defaults to the last seven days, stored trips are read from the local database, and the
 * server timeline is requested. Both results pass through processTrips, which filters each day's
 * chunks, keeps only trip chunks, totals distance, duration and trip count, and hands the summary
 * to the adapter. Days fetched online are also written to the local database before the trip-only
 * filtering. A popup menu sets preset or custom ranges, and each change calls refresh, which only
 * fetches online.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.daterange.DateRangeDialog;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.PopupMenuHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripListFragment extends BaseTripFragment {
    private RecyclerView tripRecyclerView;
    private View dateRangeButton;
    private TextView dateRangeTxt;
    private TripSummaryAdapter tripAdapter;
    private ImageView dateIcon;

    /**
     * Uses tripMeterActivity, so it can only run after onAttach has set it.
     */
    private void applyColors(){
        getDateIcon().setColorFilter(ContextCompat.getColor(tripMeterActivity,R.color.black));
        getDateRangeButton().setBackgroundColor(ContextCompat.getColor(tripMeterActivity,R.color.pure_white));
        getDateRangeTxt().setTextColor(ContextCompat.getColor(tripMeterActivity,R.color.black));
        getDateRangeTxt().setTypeface(tripMeterActivity.themeHelper.themeCache.getMediumFont());
    }

    private void setListeners(){
        // A pull-to-refresh repeats the online fetch for the current range.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        });

        getDateRangeButton().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDateRangeMenu();
            }
        });
    }

    private void initViews(View view){
        // refreshLayout and emptyLayout are base-class fields that refresh, its callback and
        // showTrips rely on.
        refreshLayout = view.findViewById(R.id.swipeRefresh);

        setTripRecyclerView((RecyclerView) view.findViewById(R.id.tripList));
        getTripRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty and receives data only through showTrips.
        setTripAdapter(new TripSummaryAdapter(tripMeterActivity, new JSONArray()));
        getTripRecyclerView().setAdapter(getTripAdapter());
        setDateRangeButton(view.findViewById(R.id.selectDateRange));
        setDateIcon((ImageView) view.findViewById(R.id.dateIcon));
        setDateRangeTxt((TextView) view.findViewById(R.id.dateRangeTxt));
        emptyLayout = view.findViewById(R.id.emptyLayout);
    }

    private void loadTrips() {
        // Reads cached trips in the background and passes them to processTrips on the main thread
        // as offline data, so the list can fill before the server replies.
        new AsyncTask<Void, Void, JSONArray>(){
            @Override
            protected JSONArray doInBackground(Void... results) {
                // The database query takes both ends in dd-MM-yyyy HH:mm:ss form, keeping the time
                // of day of each DateTime.
                String fromStr = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(fromDate);
                String toStr = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(toDate);
                return AppDatabase.getInstance(getContext()).getTripMeterData(fromStr, toStr, tripMeterActivity.getAccountId());
            }

            @Override
            protected void onPostExecute(JSONArray trips) {
                super.onPostExecute(trips);
                processTrips(trips, false);
            }
        }.execute();
    }

    /**
     * Cleans one day's chunks. Untracked chunks are dropped, and a trip or stationary chunk
     * followed by a logout or stop chunk is marked isLoggedOut while that next chunk is dropped.
     * For example, [trip, stop, stationary, untracked] marks the trip and removes indices 1 and 3,
     * giving [trip, stationary]. For offline data it also copies the first trip chunk's trip_date
     * onto the day object.
     */
    private JSONArray filterTrips(JSONArray trips, JSONObject trip, boolean isOnline) {
        boolean foundFirstDate = false;
        List<Integer> indicesToRemove = new ArrayList<Integer>();
        for (int cIndex = 0; cIndex < trips.length(); cIndex++) {
            JSONObject chunk = trips.optJSONObject(cIndex);
            String chunkType = trips.optJSONObject(cIndex).optString("type");
            if (!foundFirstDate && !isOnline && chunkType.equals("trip")) {
                CalronoHelper.putSafe(trip, "trip_date", chunk.optString("trip_date"));
                foundFirstDate = true;
            }
            if (chunkType.equals("untracked")) {
                indicesToRemove.add(cIndex);
            }
            if (chunkType.equals("trip") || chunkType.equals("stationary")) {
                // optJSONObject returns null past the end, so the last chunk has no successor to
                // check.
                JSONObject nextChunk = trips.optJSONObject(cIndex + 1);
                if (nextChunk != null) {
                    if (nextChunk.optString("type").equals("logout")
                            || nextChunk.optString("type").equals("stop")) {
                        CalronoHelper.putSafe(chunk, "isLoggedOut", true);
                        indicesToRemove.add(cIndex + 1);
                    }
                }
            }
        }
        // Removals are collected and applied once after the loop, so indices stay valid while
        // iterating.
        return CalronoHelper.excludeIndices(indicesToRemove, trips);
    }


    /**
     * Preset items count back from the current toDate; the custom item replaces both ends with the
     * dialog's dates.
     */
    private void onDateRangeSelected(MenuItem menuItem){
        switch (menuItem.getItemId()){
            case R.id.sevenDays:
                setDateRangeDays(7);
                break;
            case R.id.fifteenDays:
                setDateRangeDays(15);
                break;
            case R.id.thirtyDays:
                setDateRangeDays(30);
                break;
            case R.id.custom:
                final DateRangeDialog dateDialog = new DateRangeDialog(tripMeterActivity);
                dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's dates are converted through their millisecond values into
                        // Joda DateTimes.
                        fromDate = new DateTime(dateDialog.getFromDate().getTime());
                        toDate = new DateTime(dateDialog.getToDate().getTime());
                        getDateRangeTxt().setText(DateTimeFormat.forPattern("dd-MM-yyyy").print(fromDate)
                                + " - " + DateTimeFormat.forPattern("dd-MM-yyyy").print(toDate));
                        refresh();
                        dialog.dismiss();
                    }
                });
                dateDialog.show();
        }
    }

    private void showEmptyLayout(){
        emptyLayout.setVisibility(View.VISIBLE);
    }

    public ImageView getDateIcon(){ return dateIcon; }

    public TextView getDateRangeTxt(){ return dateRangeTxt; }

    public View getDateRangeButton(){ return dateRangeButton; }

    public TripSummaryAdapter getTripAdapter(){
        return tripAdapter;
    }

    public RecyclerView getTripRecyclerView(){
        return tripRecyclerView;
    }

    /**
     * Whether the empty layout shows depends only on the data array; a summary without one, as
     * built for an empty input, shows it.
     */
    public void showTrips(JSONObject summary){
        JSONArray tripsArray = summary.optJSONArray("data");

        if (tripsArray != null && tripsArray.length() > 0){
            emptyLayout.setVisibility(View.GONE);
        }else{
            showEmptyLayout();
        }

        getTripAdapter().setData(summary);
        getTripAdapter().notifyDataSetChanged();
    }

    public void setDateIcon(ImageView icon){ this.dateIcon = icon; }

    public void setDateRangeTxt(TextView txt){ this.dateRangeTxt = txt; }

    public void setDateRangeButton(View btn){ this.dateRangeButton = btn; }

    public void setTripAdapter(TripSummaryAdapter tripAdapter){
        this.tripAdapter = tripAdapter;
    }

    public void setTripRecyclerView(RecyclerView tripList){
        this.tripRecyclerView = tripList;
    }


    public void showDateRangeMenu(){
        PopupMenuHelper helper = new PopupMenuHelper(tripMeterActivity, getDateIcon());
        final PopupMenu popup = helper.createPopupMenu();

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.date_range_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onDateRangeSelected(item);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.trip_list_fragment,container,false);

        // toDate is the creation time and fromDate is seven days earlier; both must be set before
        // loadTrips and refresh read them.
        toDate = new DateTime();
        fromDate = toDate.minusDays(7);

        // Views are bound before colors and listeners are applied to them, and loading starts last
        // so that refreshLayout and the adapter exist.
        initViews(view);
        applyColors();
        setListeners();
        // Stored data is shown first, then refresh asks the server for the same range.
        loadTrips();
        refresh();
        return view;
    }

    @Override
    protected void processTrips(JSONArray trips, boolean isOnline) {
        JSONArray daysTrip = new JSONArray();
        JSONObject summary = new JSONObject();
        int alltripsCount = 0;
        int totalDuration = 0;
        int totalDistance = 0;
        if (trips.length() > 0) {
            // reverse trips coming from the online api
            if (isOnline){
                trips = (JSONArray) CalronoHelper.reverseArray(trips);
            }
            for(int tIndex=0; tIndex < trips.length(); tIndex++) {
                JSONObject trip = trips.optJSONObject(tIndex);
                JSONArray chunks = trip.optJSONArray("trips");
                if (chunks.length() > 0) {
                    // The date is taken from the first chunk before filtering, because filterTrips
                    // may remove that chunk; a null result skips the database write.
                    String chunkDateFormatted = CalronoHelper.reformatDateStr(chunks.optJSONObject(0).optString("trip_date"), "dd-MM-yyyy", "dd-MM-yyyy HH:mm:ss");
                    chunks = filterTrips(chunks, trip, isOnline);

                    // Insert the online chunks into the local database
                    if (chunks.length() > 0 && chunkDateFormatted != null && isOnline){
                        // The database receives the filtered chunks before non-trip types are
                        // removed, so stationary chunks are stored as well.
                        new InsertChunksTask(tripMeterActivity, tripMeterActivity.getAccountId()).execute(chunks, chunkDateFormatted);
                    }

                    List<Integer> indicesToRemove = new ArrayList<Integer>();
                    for (int cIndex=0; cIndex < chunks.length(); cIndex++){
                        // Only trip chunks remain for display; stationary chunks are dropped here,
                        // after the database write.
                        if (!chunks.optJSONObject(cIndex).optString("type").equals("trip")){
                            indicesToRemove.add(cIndex);
                        }
                    }

                    chunks = CalronoHelper.excludeIndices(indicesToRemove, chunks);

                    // Chunk order within the day is reversed for display.
                    chunks = (JSONArray) CalronoHelper.reverseArray(chunks);

                    // Days left with no trips are dropped, so they neither appear nor count toward
                    // the totals.
                    if (chunks.length() > 0){
                        CalronoHelper.putSafe(trip, "trips", chunks);
                        daysTrip.put(trip);
                    }
                }
            }

            // Totals use each day's own total_distance and duration fields, while the trip count
            // is the number of trip chunks kept. For example, two days with total_distance 12 and
            // 8 and with 3 and 2 kept chunks give a distance of 20 and a count of 5.
            for (int t=0; t < daysTrip.length(); t++){
                JSONObject trip = daysTrip.optJSONObject(t);
                totalDistance += trip.optInt("total_distance");
                totalDuration += trip.optInt("duration");
                alltripsCount += trip.optJSONArray("trips").length();
            }

            CalronoHelper.putSafe(summary, "data", daysTrip);
            CalronoHelper.putSafe(summary, "trips_count", alltripsCount);
            CalronoHelper.putSafe(summary, "duration", totalDuration);
            CalronoHelper.putSafe(summary, "total_distance", totalDistance);
        }
        showTrips(summary);
    }

    /**
     * Moves only the start date; toDate keeps its value, which after a custom range is that
     * range's end. For example, 15 sets fromDate to 15 days before toDate.
     */
    void setDateRangeDays(int days){
        getDateRangeTxt().setText(getString(R.string.last_no_days, days));
        fromDate = toDate.minusDays(days);
        refresh();
    }
}
