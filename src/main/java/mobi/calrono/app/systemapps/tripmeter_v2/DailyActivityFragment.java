/*
 * Shows one day's trip-meter activity: the week calendar picks a day, that day's trip chunks are
 * read from the local AppDatabase, and they are summarised into an object that either fills the
 * activity list or leads to the empty screen or the start button. Starting a trip runs startTrip,
 * then a location fix, reverse geocoding and startTracking, which stores a "tracking.started"
 * point, starts TrackingService and records a start chunk. Stopping arrives either through
 * stopTrip and stopListener or through the "tripMeterStopPointBroadcastFilter" broadcast, and both
 * record a stop chunk. processTrips merges stop and logout entries into the preceding trip, stores
 * the result and shows it newest first. tripMeterActivity, fromDate, refreshLayout and emptyLayout
 * come from BaseTripFragment and are shared across these paths.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.attendance.LocationTracker;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.TrackingService;
import mobi.calrono.appsv2.AttendanceLocationCallback;
import mobi.calrono.appsv2.LocationAddressCallback;
import mobi.calrono.appsv2.LocationHelper;
import mobi.calrono.appsv2.TrackingHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import weekcalendar.WeekCalendar;

public class DailyActivityFragment extends BaseTripFragment {
    /**
     * Non-cancelable dialog shown while a start or stop is in progress; enableStartButton,
     * handleStopBroadcast, resetLoading and onDestroy dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Created with an empty JSONArray in bindViews; showSummary later replaces its data with the
     * whole summary object.
     */
    TripMeterAdapter adapter;

    /**
     * Visible only when the selected day is today and no trip-meter tracking is active; clicks are
     * blocked between startTrip and enableStartButton.
     */
    ImageView startTripButton;

    ImageView mapView;

    RecyclerView activityList;

    ProgressBar tripStartProgress;

    /**
     * Pulse rings around the start button; startPulse animates them and clearPulse stops and hides
     * them.
     */
    View pulseView1;

    public DailyActivityFragment() {
        super();
    }

    TextView monthText;

    View pulseView2;

    TextView emptyScreenText;

    /**
     * Must run after bindViews, because monthText and emptyScreenText are null until then.
     */
    private void styleHeader(){
        monthText.setBackgroundResource(R.color.pure_white);

        monthText.setTextColor(ContextCompat.getColor(tripMeterActivity, R.color.black));
        monthText.setTypeface(tripMeterActivity.themeHelper.themeCache.getMediumFont());

        emptyScreenText.setTypeface(tripMeterActivity.themeHelper.themeCache.getMediumFont());
        emptyScreenText.setTextColor(tripMeterActivity.themeHelper.greyTextColor);
    }

    /**
     * First step of the start flow: LocationHelper delivers the fix here, and reverse geocoding
     * then hands the location and its addresses to addressListener.
     */
    AttendanceLocationCallback locationListener = new AttendanceLocationCallback() {
        @Override
        public void onLocationChanged(Location location) {
            // get address for location

            TrackingHelper.reverseGeocode(tripMeterActivity,location, addressListener);
        }

        @Override
        public void onAttendanceChanged(LocationData data) {

        }
    };

    /**
     * Receives the geocoded result and passes both the location and the address list on to
     * startTracking.
     */
    LocationAddressCallback addressListener = new LocationAddressCallback() {
        @Override
        public void onLocationResolved(Location location, List<Address> address) {
            startTracking(location,address);
        }
    };

    /**
     * Location callback for stopTrip, which passes it to LocationTracker to end a trip.
     */
    AttendanceLocationCallback stopListener = new AttendanceLocationCallback() {
        @Override
        public void onLocationChanged(Location location) {

            // A null fix only shows a toast, so the tracking flag and the stored state stay
            // unchanged.
            if(location != null){
                // set tracking false
                TrackingHelper.setTrackingFlag(tripMeterActivity.getAccountId(), tripMeterActivity,"isTracking",
                        false);
                // Unlike the start point, this point records the real network availability at stop
                // time.
                final JSONObject tripStopPoint = TrackingHelper.buildTrackingPointJson(location,"tracking.ended",
                        NetworkUtils.isNetworkAvailable(tripMeterActivity), "stationary","trip_meter",
                        null,false,tripMeterActivity.getApplicationContext());

                // Storing runs off the main thread; onPostExecute runs only after the store step
                // has completed, so the upload and the UI update follow it.
                new AsyncTask<JSONObject, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(JSONObject... trackingPoints) {

                        // temp_id taken from the built point is the key under which the point is
                        // stored.
                        String tempId = trackingPoints[0].optString("temp_id");

                        TrackingHelper.storeCheckInObject(trackingPoints[0], tempId,tripMeterActivity,tripMeterActivity.getAccountId());
                        return trackingPoints[0];
                    }

                    @Override
                    protected void onPostExecute(JSONObject checkInPoint) {
                        super.onPostExecute(checkInPoint);

                        TrackingHelper.sendTrackingPoints(tripMeterActivity,tripMeterActivity.getAccountId());
                        // stop tracking service
                        tripMeterActivity.sendBroadcast(new Intent().setAction("mobi.calrono.stop_tracking_service"));
                        // Re-enables the button and dismisses the dialog before the stop chunk is
                        // written.
                        enableStartButton();
                        // update activity list
                        buildTripPoint(checkInPoint,"stop");
                    }
                }.execute(tripStopPoint);

            } else{
                Toast.makeText(tripMeterActivity, R.string.location_not_available, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAttendanceChanged(LocationData data) {

        }
    };

    /**
     * A broadcast carrying a "data" extra holds the stop point as JSON text and is recorded like a
     * stop from stopListener; without the extra, the screen only leaves its loading state through
     * resetLoading.
     */
    private void handleStopBroadcast(Intent intent){
        if(intent != null && intent.hasExtra("data") ){
            JSONObject stopPoint = CalronoHelper.parseJson(intent.getStringExtra("data"));
            setTracking(false);
            progressDialog.dismiss();
            buildTripPoint(stopPoint,"stop");
        } else{
            resetLoading();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so stop broadcasts sent while the
     * fragment is paused do not reach it.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleStopBroadcast(intent);
        }
    };

    /**
     * Needs bindViews first, because every view it touches is looked up there.
     */
    private void setupListeners(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        startTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrip();
            }
        });

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A click is ignored when it is for the day already shown or for a day after the current
        // moment; for example, a tap two days ahead does nothing.
        tripMeterActivity.weekCalendar.setOnDateClickListener(new WeekCalendar.OnDateClickListener() {
            @Override
            public void onDateClick(DateTime dateTime) {
                DateTime currentDate = new DateTime();

                if(!fromDate.equals(dateTime) && !dateTime.isAfter(currentDate.getMillis())){
                    fromDate = dateTime;
                    // load stored data for this date, then refresh

                    String selectedDate = CalronoHelper.reformatDateStr(fromDate.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd-MM-yyyy HH:mm:ss");
                    // Shows locally stored chunks at once; refresh from the base class is called
                    // after that.
                    loadTrips(selectedDate);
                    refresh();
                }
            }
        });

        tripMeterActivity.weekCalendar.setOnWeekChangeListener(new WeekCalendar.OnWeekChangeListener() {
            @Override
            public void onWeekChange(DateTime firstDayOfTheWeek, boolean forward) {
                if (firstDayOfTheWeek != null) {
                    // The header shows the month name and year of the week's first day, so a week
                    // that starts at the end of a month shows that month's name.
                    monthText.setText(firstDayOfTheWeek.monthOfYear().getAsText() + " " + firstDayOfTheWeek.year().get());

                }
            }
        });
    }

    private void bindViews(View view){
        // The calendar is stored on the activity, and setupListeners and onCreateView configure it
        // through that field.
        tripMeterActivity.weekCalendar = view.findViewById(R.id.weekCalendar);
        monthText = view.findViewById(R.id.monthTxt);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        activityList = view.findViewById(R.id.activityList);
        emptyScreenText = view.findViewById(R.id.emptyScreenTxt);
        startTripButton = view.findViewById(R.id.startTripBtn);
        mapView = view.findViewById(R.id.mapView);
        tripStartProgress = view.findViewById(R.id.tripStartProgress);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        pulseView1 = view.findViewById(R.id.view1);
        pulseView2 = view.findViewById(R.id.view2);

        progressDialog = new ProgressDialog(tripMeterActivity);
        progressDialog.setMessage(tripMeterActivity.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        adapter = new TripMeterAdapter(this,new JSONArray());
        activityList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        activityList.setAdapter(adapter);

        // fromDate must already be set, and onCreateView sets it to now before calling bindViews.
        String formattedDate = fromDate.monthOfYear().getAsText() + " " + fromDate.year().get();
        monthText.setText(formattedDate);
    }

    /**
     * Inserts each chunk for the current account under the given day on a background thread, then
     * reloads that day so the list shows the stored rows. An empty array inserts nothing but still
     * reloads.
     */
    private void saveTripChunks(JSONArray chunks, String day){

        new AsyncTask<Object,Void,Void>(){

            // These fields shadow the method parameters; they are filled in doInBackground and
            // read by onPostExecute.
            JSONArray chunks;
            String day;

            @Override
            protected Void doInBackground(Object... params) {
                chunks = (JSONArray)params[0];
                day = (String)params[1];

                AppDatabase appDatabase = AppDatabase.getInstance(tripMeterActivity.getApplicationContext());

                for(int i=0;i<chunks.length();i++){
                    long id = appDatabase.insertTripMeter(chunks.optJSONObject(i),tripMeterActivity.getAccountId(),day);
                    Log.v("calrono", "inserted row no. : "+ id);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                loadTrips(day);
            }
        }.execute(chunks,day);
    }

    /**
     * Reads the stored rows for a day and shows only the "trips" array of the first row. A null
     * day or an empty result produces an empty summary, which leads to the empty screen or the
     * start button.
     */
    private void loadTrips(String day){
        new AsyncTask<String,Void,JSONArray>(){

            @Override
            protected JSONArray doInBackground(String... params) {
                String day = params[0];

                if(day != null){
                    AppDatabase appDatabase = AppDatabase.getInstance(tripMeterActivity.getApplicationContext());
                    return appDatabase.getTripMeterData(day,"",tripMeterActivity.getAccountId());
                }

                return null;
            }

            @Override
            protected void onPostExecute(JSONArray day) {
                super.onPostExecute(day);

                // An empty JSONObject has no "chunks" key, so showSummary takes its empty branch.
                if(day != null && day.length() > 0){
                    JSONObject d = day.optJSONObject(0);
                    JSONArray trips = d.optJSONArray("trips");

                    showTrips(trips);
                } else{
                    JSONObject summary = new JSONObject();
                    showSummary(summary);
                }
            }
        }.execute(day);
    }

    /**
     * Stores a "tracking.started" point and saves the tracking state under fromDate on a
     * background thread. Back on the main thread it sends the points, re-enables the button,
     * starts the service and records a start chunk, in that order.
     */
    private void startTracking(Location location, List<Address> address){
        final JSONObject checkInPoint = TrackingHelper.buildTrackingPointJson(location,
                "tracking.started", false,
                "stationary", "trip_meter",
                address,false, tripMeterActivity.getApplicationContext());

        new AsyncTask<JSONObject, Void, Void>() {

            // Carries the stored point from doInBackground to onPostExecute.
            JSONObject tripPoint;
            @Override
            protected Void doInBackground(JSONObject... trackingPoint) {

                tripPoint = trackingPoint[0];

                String tempId = trackingPoint[0].optString("temp_id");
                TrackingHelper.storeCheckInObject(trackingPoint[0], tempId, tripMeterActivity, tripMeterActivity.getAccountId());

                String formattedDate = CalronoHelper.reformatDateStr(fromDate.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd-MM-yyyy HH:mm:ss");
                // Saves the state again after the point is stored; startTrip already saved it
                // before the location was fetched.
                TrackingHelper.saveTrackingState(tripMeterActivity.getAccountId(), tripMeterActivity, true, formattedDate, "trip_meter" );
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                TrackingHelper.sendTrackingPoints(tripMeterActivity, tripMeterActivity.getAccountId());
                enableStartButton();
                startTrackingService();
                buildTripPoint(tripPoint,"start");
            }
        }.execute(checkInPoint);
    }

    /**
     * Counts the entries whose type is "trip" and sums their total_distance and duration; optInt
     * gives 0 for missing values. For example, trips of 1200 and 800 distance and 600 and 300
     * duration give trips_count 2, total_distance 2000 and duration 900. When tracking is not
     * enabled, the first element is read, so the list must not be empty then.
     */
    private JSONObject buildTripSummary(JSONArray list){
        int tripCount = 0;
        int totalDistance = 0;
        int totalTime = 0;

        for(int i=0;i<list.length();i++){
            JSONObject tripPoint = list.optJSONObject(i);

            if(tripPoint.optString("type").equals("trip")){
                totalDistance += tripPoint.optInt("total_distance");
                totalTime += tripPoint.optInt("duration");
                tripCount++;
            }

        }

        // add on the move or trip ended here if tracking is not enabled

        if(!CalronoHelper.isTrackingEnabled(tripMeterActivity.getAccountId(), tripMeterActivity)){

            // Callers pass the list newest first, so element 0 is the latest entry.
            String type = list.optJSONObject(0).optString("type");

            // A latest entry of logout or stop becomes "Trip Ended" only when the selected day is
            // today. Any other latest type is replaced with "on the move".
            if(type.equals("logout") || type.equals("stop")){
                // if the date is today, add trip ended

                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(fromDate.getMillis(), new DateTime().getMillis(), DateUtils.DAY_IN_MILLIS);

                // Compares the relative day span between fromDate and now with
                // AppConstants.todayLabel.
                if(relativeDate.equals(AppConstants.todayLabel)){
                    JSONObject stopObject = new JSONObject();
                    CalronoHelper.putSafe(stopObject,"type","Trip Ended");
                    // The replacement happens after the totals are summed, so a replaced trip
                    // entry still counts toward them.
                    list = CalronoHelper.replaceAt(list,stopObject,0);
                }
            } else{
                JSONObject onTheMoveObject = new JSONObject();
                CalronoHelper.putSafe(onTheMoveObject,"type","on the move");
                list = CalronoHelper.replaceAt(list,onTheMoveObject,0);
            }
        }

        // The adapter receives this object through showSummary, and its "chunks" array decides
        // which branch showSummary takes.
        JSONObject tripObject = new JSONObject();
        CalronoHelper.putSafe(tripObject,"chunks",list);
        CalronoHelper.putSafe(tripObject,"trips_count",tripCount);
        CalronoHelper.putSafe(tripObject,"total_distance",totalDistance);
        CalronoHelper.putSafe(tripObject,"duration",totalTime);

        return tripObject;
    }

    private void showTrips(JSONArray list){
        // Reversed so the newest entry comes first, which buildTripSummary relies on.
        JSONArray reverseList = (JSONArray) CalronoHelper.reverseArray(list);
        JSONObject tripObject = buildTripSummary(reverseList);
        showSummary(tripObject);
    }

    /**
     * Clears the trip-meter tracking flag, closes the dialog and refreshes, leaving the start or
     * stop attempt.
     */
    private void resetLoading(){
        setTracking(false);
        progressDialog.dismiss();
        refresh();
    }

    /**
     * Staggers the two rings by 1000 ms, and each animation lasts 2000 ms. The second visibility
     * check runs when the delayed runnable fires, so a clearPulse before then keeps the second
     * ring still.
     */
    private void startPulse(){

        if(pulseView1.getVisibility() == View.VISIBLE){
            TrackingHelper.startPulseAnimation(pulseView1,0.5f, 0.5f, 1, 1, 2000);
        }

        pulseView2.postDelayed( new Runnable(){
            public void run(){
                if(pulseView2.getVisibility() == View.VISIBLE){
                    TrackingHelper.startPulseAnimation(pulseView2,0.5f, 0.5f, 1, 1, 2000);
                }
            }
        }, 1000);
    }

    private void enableStartButton(){
        // enable start button and hide progress dialog
        startTripButton.setClickable(true);
        progressDialog.dismiss();
    }

    /**
     * Hides the start spinner and starts the service with the account and the trip_meter tracking
     * type. From Android O onward startForegroundService is used, as that platform requires for
     * starting a service that way.
     */
    private void startTrackingService(){
        tripStartProgress.setVisibility(View.GONE);
        final Intent intent = new Intent(tripMeterActivity, TrackingService.class);
        intent.putExtra("accountId", tripMeterActivity.getAccountId());
        intent.putExtra("trackingType", "trip_meter");
        intent.putExtra("source", "trip_meter");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tripMeterActivity.startForegroundService(intent);
        }
        else {
           tripMeterActivity.startService(intent);
        }
    }

    private void clearPulse(){
        pulseView1.clearAnimation();
        pulseView2.clearAnimation();

        // INVISIBLE rather than GONE keeps the rings' space in the layout.
        pulseView1.setVisibility(View.INVISIBLE);
        pulseView2.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns a raw tracking point into one chunk. The point needs a "location" object with
     * coordinates and provider, plus "address" and "at". A type of "start" fills start_date and
     * start_point, and any other type fills end_date and end_point. The chunk is then saved under
     * its own date, which reloads the day.
     */
    void buildTripPoint(JSONObject rawData, String type){
        // build start or stop information

        JSONArray trips = new JSONArray();
        JSONObject tripPoint = new JSONObject();
        JSONObject stopPoint = new JSONObject();
        JSONObject location = new JSONObject();

        // rawData must contain a "location" object, because its fields are read without a null
        // check.
        JSONArray coordinates = rawData.optJSONObject("location").optJSONArray("coordinates");
        String locationProvider = rawData.optJSONObject("location").optString("location_provider");
        CalronoHelper.putSafe(location,"coordinates",coordinates);
        CalronoHelper.putSafe(location,"location_provider",locationProvider);

        CalronoHelper.putSafe(stopPoint, "address",rawData.optString("address"));
        CalronoHelper.putSafe(stopPoint, "location",location);

        String tripDate;

        if(type.equals("start")){
            // "at" is expected in "dd-MM-yyyy HH:mm:ss.SSS"; reformatting drops the milliseconds,
            // so "…14:07:09.123" becomes "…14:07:09".
            tripDate = CalronoHelper.reformatDateStr(rawData.optString("at"),"dd-MM-yyyy HH:mm:ss.SSS", "dd-MM-yyyy HH:mm:ss");
            CalronoHelper.putSafe(tripPoint,"start_date",tripDate);
            CalronoHelper.putSafe(tripPoint,"type","start");
            CalronoHelper.putSafe(tripPoint,"start_point",stopPoint);

        } else{
            tripDate = CalronoHelper.reformatDateStr(rawData.optString("at"),"dd-MM-yyyy HH:mm:ss.SSS", "dd-MM-yyyy HH:mm:ss");
            CalronoHelper.putSafe(tripPoint,"end_date",tripDate);
            CalronoHelper.putSafe(tripPoint,"type","stop");
            CalronoHelper.putSafe(tripPoint,"end_point",stopPoint);
        }

        CalronoHelper.putSafe(tripPoint,"trip_date",tripDate);
        trips.put(tripPoint);

        // When the reformatted date is null, nothing is stored and the loading state is reset
        // instead.
        if(tripDate != null){
            saveTripChunks(trips,tripDate);
        } else{
            resetLoading();
        }
    }

    /**
     * A non-empty "chunks" array shows the list and hides the button, empty layout and pulse.
     * Otherwise the start button appears only when the selected day is today, tracking is not
     * enabled and manager is false; in every other case the empty layout is shown.
     */
    public void showSummary(JSONObject tripMeterData){
        if(tripMeterData.has("chunks") && tripMeterData.optJSONArray("chunks").length() > 0) {
            activityList.setVisibility(View.VISIBLE);
            startTripButton.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);

            clearPulse();

            adapter.updateData(tripMeterData);
            adapter.notifyDataSetChanged();
        } else{
            CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(fromDate.getMillis(), new DateTime().getMillis(), DateUtils.DAY_IN_MILLIS);

            // check if start trip button has to be shown
            if (relativeDate.equals(AppConstants.todayLabel) && !CalronoHelper.isTrackingEnabled(tripMeterActivity.getAccountId(), tripMeterActivity) && !tripMeterActivity.manager) {
                startTripButton.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                startPulse();
            } else{
                startTripButton.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                clearPulse();
            }

            activityList.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps manager, which showSummary checks, and the "tracking.started" preference in
     * "trip_meter_pref" in step. TrackingHelper's own tracking flags are not changed here.
     */
    void setTracking(boolean isTracking){
        tripMeterActivity.manager = isTracking;

        SharedPreferences prefs = tripMeterActivity.getSharedPreferences("trip_meter_pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("tracking.started", isTracking).apply();
    }

    /**
     * Refuses to start while TrackingService is already running. Without location permission
     * nothing happens here. Otherwise it disables the button against repeated taps, saves the
     * state and requests a fix that flows through locationListener, addressListener and
     * startTracking.
     */
    void startTrip(){
        if(CalronoHelper.isServiceRunning(tripMeterActivity,TrackingService.class)){
            Toast.makeText(tripMeterActivity, R.string.tracking_already_running, Toast.LENGTH_SHORT).show();
        } else{
            boolean hasPermission = TrackingHelper.checkLocationPermission(tripMeterActivity);

            if(hasPermission){

                // show progress dialog
                progressDialog.show();
                startTripButton.setClickable(false);
                Toast.makeText(tripMeterActivity,R.string.start_trip, Toast.LENGTH_LONG).show();

                // save tracking state before fetching location
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");

                // Uses the same "dd-MM-yyyy HH:mm:ss" format that startTracking uses for the saved
                // state.
                final String trackingDate = formatter.print(fromDate);

                // The account id is read from accountDetails here, while the rest of this code
                // uses getAccountId().
                TrackingHelper.saveTrackingState(tripMeterActivity.accountDetails.optString("accountId"), tripMeterActivity, true,
                        trackingDate, "trip_meter");

                new LocationHelper(tripMeterActivity, locationListener,"trip_meter").startLocationUpdates();
            }
        }
    }

    /**
     * Acts only with location permission. When TrackingHelper reports tracking for this account,
     * it fetches a final fix through LocationTracker into stopListener; otherwise it shows a toast
     * and resets the loading state.
     */
    public void stopTrip(){
        boolean hasPermission = TrackingHelper.checkLocationPermission(tripMeterActivity);

        if(hasPermission){
            boolean isTracking = TrackingHelper.isTracking(tripMeterActivity, tripMeterActivity.getAccountId());

            if(isTracking){
                progressDialog.show();
                Toast.makeText(tripMeterActivity, R.string.stopping_trip,Toast.LENGTH_LONG).show();
                new LocationTracker(tripMeterActivity, stopListener,"trip_meter",true,tripMeterActivity.getAccountId()).startLocationUpdates();
            } else{
                Toast.makeText(tripMeterActivity, "Tracking is not started", Toast.LENGTH_SHORT).show();
                resetLoading();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        View view = inflater.inflate(R.layout.daily_activity_fragment, container, false);
        // fromDate starts as now and must be set before bindViews reads it for the header.
        fromDate = new DateTime();

        bindViews(view);
        styleHeader();
        setupListeners();

        tripMeterActivity.weekCalendar.setStartDate(fromDate);
        tripMeterActivity.weekCalendar.setSelectedDate(fromDate);

        // Reads the stored tracking state off the main thread; today's trips are loaded only after
        // manager and selectedDate have been set.
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences sp = TrackingHelper.getTrackingPrefs(tripMeterActivity.getAccountId(), tripMeterActivity.getApplicationContext());
                // manager becomes true only when the stored tracking type is trip_meter, which is
                // also the default, and isTracking is stored as true.
                tripMeterActivity.manager = sp.getString("trackingType","trip_meter").equals("trip_meter") && sp.getBoolean("isTracking", false);
                String trackingStartedDate = sp.getString("trip_date","");

                // trip_date is stored as "dd-MM-yyyy HH:mm:ss" and is converted to ISO form so the
                // DateTime constructor can parse it.
                String date = CalronoHelper.reformatDateStr(trackingStartedDate,"dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                tripMeterActivity.selectedDate = new DateTime(date);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                String selectedDate = CalronoHelper.reformatDateStr(fromDate.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd-MM-yyyy HH:mm:ss");
                loadTrips(selectedDate);
                refresh();
            }
        }.execute();

        return view;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the fragment is
        // destroyed mid-operation.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        tripMeterActivity.unregisterReceiver(stopReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.registerNotExported(tripMeterActivity, stopReceiver, new IntentFilter("tripMeterStopPointBroadcastFilter"));
    }

    /**
     * Expects the first element to hold "trip_date" as "dd-MM-yyyy" and a "trips" array. It
     * removes untracked entries and folds each logout or stop into the trip or stationary entry
     * just before it. The result is stored under that day, reversed newest first, summarised and
     * shown.
     */
    @Override
    protected void processTrips(JSONArray trips, boolean fromCache) {

        JSONObject summary = new JSONObject();

        if(trips.length() > 0 && trips.optJSONObject(0).has("trips")
                && trips.optJSONObject(0).optJSONArray("trips").length() > 0){

            JSONObject meta = trips.optJSONObject(0);
            JSONArray tripsArray = meta.optJSONArray("trips");
            DateTime tripDate = DateTimeFormat.forPattern("dd-MM-yyyy").parseDateTime(meta.optString("trip_date"));
            List<Integer> idsToRemove = new ArrayList<>();

            for(int i=0;i<tripsArray.length();i++){

                // Indices are only collected here; removal waits until the loop ends so the
                // indices stay valid.
                if(tripsArray.optJSONObject(i).optString("type").equals("untracked")){
                    idsToRemove.add(i);
                }

                // && binds tighter than ||, so this matches non-checkin trips or any stationary
                // entry.
                if(tripsArray.optJSONObject(i).optString("type").equals("trip") &&
                        !tripsArray.optJSONObject(i).optString("activity").equals("checkin")
                        || tripsArray.optJSONObject(i).optString("type").equals("stationary")){

                    // check if the next trip type is logout or stop.
                    if(tripsArray.optJSONObject(i +1) != null && (tripsArray.optJSONObject(i+1).optString("type").equals("logout")
                            || tripsArray.optJSONObject(i+1).optString("type").equals("stop"))){

                        JSONObject stationaryTrip = tripsArray.optJSONObject(i+1);

                        // set isLoggedOut = true
                        CalronoHelper.putSafe(tripsArray.optJSONObject(i),"isLoggedOut",true);
                        CalronoHelper.putSafe(tripsArray.optJSONObject(i),"logout_address",stationaryTrip.optJSONObject("end_point"));
                        CalronoHelper.putSafe(tripsArray.optJSONObject(i),"is_auto_logout",stationaryTrip.optBoolean("is_auto_logout",false));
                        // The follower is still visited on the next pass, but its logout or stop
                        // type does not match the merge condition.
                        idsToRemove.add(i+1);
                    }
                }
            }

            tripsArray = CalronoHelper.excludeIndices(idsToRemove,tripsArray);
            // tripDate was parsed from a day-only string, so the key carries a midnight time such
            // as "… 00:00:00".
            String selectedDate = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(tripDate);

            if (selectedDate != null) {
                new InsertChunksTask(tripMeterActivity, tripMeterActivity.getAccountId()).execute(tripsArray, selectedDate);
            }

            // show latest date first
            tripsArray = (JSONArray) CalronoHelper.reverseArray(tripsArray);
            summary = buildTripSummary(tripsArray);

        } else{
            // An empty "chunks" array makes showSummary take its empty branch.
            CalronoHelper.putSafe(summary,"chunks",new JSONArray());
        }

        showSummary(summary);
    }
}
