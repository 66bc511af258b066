/*
 * Runs the attendance screen: it shows the user's position on a Google map, names that position
 * from office geofences, a Places search or reverse geocoding, and lets the user start, pause,
 * resume and stop attendance through page controllers. Location updates from locationListener feed
 * onLocationUpdated, which sets currentLocation and locationInfo; requestAttendanceAction refuses
 * to act until locationInfo exists. performAction stores the action locally, updates tracking,
 * geofences and alarms, then syncs pending actions. refreshAttendanceState rebuilds today's state
 * from the database, running a server sync first when nothing is stored but the account has
 * history. Receivers and location updates run between onResume and onPause.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.geofence.GeofenceManager;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.location.LocationEnabler;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.attendance.history.AttendanceBaseActivity;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmScheduler;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.systemapps.attendance.history.userbreakup.UserBreakup;
import mobi.calrono.app.systemapps.attendance2.AttendanceTracker;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.BatteryOptimizationHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.AttendanceLocationCallback;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.TrackingHelper;
import mobi.calrono.appsv2.theme.GreyWhiteTheme;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import okhttp3.MultipartBody;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map, click, list-item, marker and permission-dialog callbacks itself, so all of
 * these events arrive on the same instance and share its fields.
 */
public class AttendanceMainActivity extends AttendanceBaseActivity implements OnMapReadyCallback, View.OnClickListener,
        AdapterView.OnItemClickListener, GoogleMap.OnMarkerClickListener,
        LocationPermissionDialogFragment.LocationPermissionListener {

    /**
     * Two stacked button backgrounds recoloured by updateButtonState; requestAttendanceAction sets
     * firstLayer's alpha to 0 and updateButtonState sets it back to 1.
     */
    View firstLayer, secondLayer;
    DisplayMetrics displayMetrics;
    /**
     * Page controllers for the start, stop and resume states; handleBroadcastAction moves between
     * pages through them, and timerController and stateController are created in initFields.
     */
    StartPageController timerController;
    StopPageController stateController;
    ResumeState pauseController;

    /**
     * Filled by computeDropDownWidth: dropDownWidth is 70% of the screen width in pixels, rounded.
     */
    float dropDownWidth = 0f, screenWidth = 0f;
    /**
     * searchRadius starts at 100 m and grows by the accuracy of each processed location update; it
     * bounds findNearbyOffices and the Places search and picks the zoom level. locFetchSeconds
     * holds how long the first location took and is stored with each action.
     */
    private int searchRadius = 100, locFetchSeconds = 0;
    private LocationTracker locationTracker;
    // UI references
    private Toolbar toolbar;
    private TextView headerTitleView, leaveAlertView;
    private RelativeLayout pageLayout;
    View circleOne, circleTwo, circleThree, pulseAnimationView, mapFragmentView;
    private PageController activeAction;
    FontProvider typefaces;
    private ImageButton settingsButton;
    private Button checkInButton;

    private JSONObject userDetails;
    /**
     * Overwritten from app metadata by loadAttendanceSettings; the value "biometric" makes
     * requestAttendanceAction refuse swipes.
     */
    String attendanceType = "swipe";
    /**
     * lastActionTimeText uses the yyyy-MM-dd HH:mm:ss form and is the start time passed to
     * getLatestCheckin when the last check-in is looked up.
     */
    private String attendanceSource, lastActionTimeText;
    /**
     * Index into nearbyPlaces of the place chosen in the dropdown; reset to 0 whenever the list is
     * rebuilt and used by buildActionJson to pick the office.
     */
    private int selectedIndex = 0;

    // Boolean values
    boolean firstFixDone;
    /**
     * False while performAction runs, from its onPreExecute until its onPostExecute finishes.
     */
    boolean actionEnabled = true;
    /**
     * swipeAtOfficeOnly comes from the workday profile; checkedInHere is true while the user is
     * within 500 m of the latest check-in; fakeLocation mirrors the mock-provider flag of
     * currentLocation.
     */
    boolean swipeAtOfficeOnly = false, checkedInHere = false, fakeLocation = false;
    /**
     * checkedIn is true between a login and a logout; checkinEnabled comes from app metadata and
     * turns on marker check-ins.
     */
    boolean checkedIn = false, checkinEnabled = false;
    boolean tripMeterEnabled;

    /**
     * Created on the first location by updateLocationInfo; holds coordinates, accuracy and, once a
     * lookup succeeds, the address sent as display_location.
     */
    JSONObject locationInfo = null;
    /**
     * Reference time for measuring how long the first location takes; reset each time location
     * updates are started.
     */
    private DateTime lastActionTime;

    /**
     * Places listed in the dropdown, nearest first: offices within searchRadius, the single
     * matched office when swiping is limited to offices, or one Places result.
     */
    ArrayList<JSONObject> nearbyPlaces = new ArrayList<>();
    private Handler handler = new Handler();
    private AppDatabase attendanceDb;
    /**
     * currentLocation is the position used for actions and markers; choosing a place in the
     * dropdown replaces it with that place's coordinates.
     */
    private Location currentLocation = null, cachedLocation = null;

    // Location cache keys
    private static final String CACHED_LOCATION_KEY = "cached_location";

    /**
     * todayActions holds today's actions in order and is appended to by addPendingAction;
     * officeLocations are the stored geofences searched by findNearbyOffices, and
     * officeLocationsArray the profile offices used by filterOfficesByDistance.
     */
    public JSONArray todayActions = new JSONArray();
    public JSONArray officeLocations = new JSONArray();
    public JSONArray officeLocationsArray = null;

    // Dropdown of nearby places
    private ListView dropDownList;
    private GeofenceListAdapter dropDownAdapter;

    /**
     * Receives positions from locationTracker; null locations are ignored.
     */
    AttendanceLocationCallback locationListener = new AttendanceLocationCallback() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // The first location records how many seconds passed since lastActionTime, hides
                // the searching pulse and is processed.
                if (!firstFixDone) {
                    locFetchSeconds = Seconds.secondsBetween(lastActionTime, new DateTime()).getSeconds();
                    lastActionTime = new DateTime();
                    firstFixDone = true;
                    pulseAnimationView.setVisibility(View.GONE);
                    handleLocation(location);
                } else {
                    // currentLocation was set when the first location was processed, so it is
                    // non-null here. A new position 150 m away is processed again; one 40 m away
                    // only pans the camera.
                    float distanceFromLast = AppUtils.distanceMeters(currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            location.getLatitude(),
                            location.getLongitude());
                    if (distanceFromLast > 100) {
                        handleLocation(location);
                    } else {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        animateCameraTo(latLng);
                    }
                }
            }
        }

        @Override
        public void onAttendanceChanged(LocationData location) {

        }

        // Adds this location's accuracy to searchRadius, so the radius accumulates: 100 m plus
        // accuracies of 20 m and 15 m gives 135 m and zoom 16. Gestures are unlocked here, and the
        // office filter runs before onLocationUpdated because updateNearbyList keeps its result
        // when swiping is limited to offices.
        private void handleLocation(Location location) {
            searchRadius += (int) location.getAccuracy();
            setMapGesturesEnabled(true);
            if (swipeAtOfficeOnly) {
                filterOfficesByDistance(location);
            }
            onLocationUpdated(location, false);
        }
    };
    /**
     * Filters and dialogs built in initFields, bindViews and showHighAccuracyDialog; syncDialog is
     * built by showSyncDialog and dismissed by the sync callbacks.
     */
    private IntentFilter attendanceActionFilter, providersFilter;
    private AlertDialog syncDialog, highAccuracyDialog, batteryDialog;
    private AlertDialog.Builder highAccuracyDialogBuilder;
    private LocationEnabler locationSettingsHelper;
    private InputTextView accountNameView;
    TextView locationTextView;
    private TextView lastCheckinView;
    /**
     * The single marker on the map; showMarker removes it before adding a new one.
     */
    Marker locationMarker = null;
    private LinearLayout tripMeterWarning;
    private PermissionHelper permissionHelper;
    private MenuItem inboxMenuItem;
    private MenuItem historyMenuItem;
    public GoogleMap googleMap;
    /**
     * Tracks login and auto-logout times; its isAutoLoggedOut check in onResume resets the page
     * after an auto logout.
     */
    private AutoLogoutHelper sessionManager;

    /**
     * The call order matters: bindViews must come before applyTheme and setListeners, which use
     * the bound views; initFields creates displayMetrics and the page controllers that
     * computeDropDownWidth and refreshAttendanceState use; checkPermissions creates
     * locationTracker before initMap, whose onMapReady starts location updates through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("calrono", "AttendanceMainActivity.onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attnd_main_layout);

        attendanceDb = AppDatabase.getInstance(getApplicationContext());
        bindViews();

        // activate GreyWhite material design theme
        applyTheme();
        readIntentExtras();
        showHighAccuracyDialog();
        sendHeartbeats();
        loadAccountName();
        initFields();
        checkPermissions();
        computeDropDownWidth();
        setupActionBar();
        setListeners();
        refreshAttendanceState();
        loadLeaveStatus();
        initMap();
        loadWorkdayProfile();
        startGeofenceCheck();
        // Handle attendance sync from tapped notification
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            CalronoHelper.syncAttendance(this, getAccountId(), getUserId());
        }
    }

    // Pulse animation shown while the location is being searched
    private void animateCircles() {
        pulseAnimationView.setVisibility(View.VISIBLE);
        TrackingHelper.startPulseAnimation(circleOne, 0f, 0f, 1f, 1f, 3000);
        // The second and third circles start 1000 ms and 2000 ms after the first with the same
        // arguments, so the rings are staggered.
        circleTwo.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleTwo.setVisibility(View.VISIBLE);
                TrackingHelper.startPulseAnimation(circleTwo, 0f, 0f, 1f, 1f, 3000);
            }
        }, 1000);
        circleThree.postDelayed(new Runnable() {
            @Override
            public void run() {
                circleThree.setVisibility(View.VISIBLE);
                TrackingHelper.startPulseAnimation(circleThree, 0f, 0f, 1f, 1f, 3000);
            }
        }, 2000);
    }

    // Read extras passed via intent
    private void readIntentExtras() {
        getIntent().getBooleanExtra("fromNotification", false);
        // A source of "workflow" makes performAction close the activity after each action.
        attendanceSource = getIntent().getStringExtra("attndSource");
    }

    // Load the account name in the background
    private void loadAccountName() {
        // The name is read off the UI thread and set on the view in onPostExecute;
        // THREAD_POOL_EXECUTOR lets it run alongside the other startup tasks.
        AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return CalronoHelper.getAccountName(getApplicationContext(), getAccountId());
            }

            @Override
            protected void onPostExecute(String accountName) {
                super.onPostExecute(accountName);
                accountNameView.setText(accountName);
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Display the coordinates when no nearby place is available
    private void showCoordinatesText(Location location) {
        // Only when no place is listed, so a place or office name already shown is not replaced by
        // coordinates.
        if (nearbyPlaces.size() == 0) {
            String coordinatesStr = getString(R.string.coordinates_, location.getLatitude(), location.getLongitude());
            locationTextView.setText(coordinatesStr);
        }
    }

    // Cache current location for faster map startup
    private void cacheLocation() {
        // The preferences file name includes the account id, so each account keeps its own cached
        // position; readCachedLocation reads the same file and key.
        JSONObject saveJson = TrackingHelper.locationToJson(currentLocation);
        SharedPreferences sharedPref = getSharedPreferences(CACHED_LOCATION_KEY + "_" + getAccountId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CACHED_LOCATION_KEY, saveJson.toString());
        editor.apply();
    }

    // Show cached position immediately while fresh location loads
    private void restoreLastLocation() {
        // When nothing was cached the camera stays at the default view; the pulse starts either
        // way and is hidden by the first location.
        cachedLocation = readCachedLocation();
        if (cachedLocation != null) {
            moveCameraTo(new LatLng(cachedLocation.getLatitude(), cachedLocation.getLongitude()));
        }
        animateCircles();
    }

    private Location readCachedLocation() {
        SharedPreferences sharedPref = getSharedPreferences(CACHED_LOCATION_KEY + "_" + getAccountId(), Context.MODE_PRIVATE);
        String cachedStr = sharedPref.getString(CACHED_LOCATION_KEY, "");
        // An empty string means nothing was cached for this account.
        if (!cachedStr.equals("")) {
            JSONObject cachedJson = CalronoHelper.parseJson(cachedStr);
            return TrackingHelper.jsonToLocation(cachedJson);
        } else {
            return null;
        }
    }

    // Move camera directly to the coordinate
    private void moveCameraTo(LatLng position) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevelForRadius()));
        }
    }

    // Smoothly animate the camera to a new position
    private void animateCameraTo(LatLng position) {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevelForRadius()), 1000, null);
        }
    }

    // Determine zoom level based on the search radius
    private int zoomLevelForRadius() {
        // Wider searches zoom out: a radius of 600 gives 14, 300 gives 15, 120 gives 16, and
        // exactly 100 gives 17, since each bound is exclusive.
        int zoom;
        if (searchRadius > 500)
            zoom = 14;
        else if (searchRadius > 250)
            zoom = 15;
        else if (searchRadius > 100)
            zoom = 16;
        else
            zoom = 17;
        return zoom;
    }

    // Load attendance configuration: attendance type and whether check-in is enabled
    private void loadAttendanceSettings() {
        // Runs on the background thread of refreshAttendanceState; without metadata the defaults
        // stay, "swipe" with check-in disabled.
        JSONObject metaData = attendanceDb.findAppMetaData("attendance", getApplicationContext(), getAccountId());
        if (metaData != null) {
            attendanceType = metaData.optString("attendanceType");
            checkinEnabled = metaData.optBoolean("checkin_enabled");
        }
    }

    // Calculate drop down list width
    private void computeDropDownWidth() {
        // Example: a 1080 px wide screen gives 1080 * 70 / 100 = 756 px.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        dropDownWidth = screenWidth * 70;
        dropDownWidth = dropDownWidth / 100;
        dropDownWidth = Math.round(dropDownWidth);
    }

    // Move the map's my-location button to the bottom right corner
    private void adjustVerticalCenterMargin() {
        // Both lookups use child view ids inside the map fragment; when the first view is absent
        // nothing is changed.
        if (mapFragmentView != null && mapFragmentView.findViewById(Integer.parseInt("1")) != null) {
            View customMyLoc = (View) mapFragmentView
                    .findViewById(Integer.parseInt("1"))
                    .getParent();
            View square = customMyLoc.findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) square.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Passing 0 removes the top and left alignment rules, leaving only the bottom and
            // right rules in effect.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.setMargins(0, 0, 0, (CalronoHelper.dpToPx(10, this)));
        }
    }

    // Reloads today's attendance actions and restores the page state
    private void refreshAttendanceState() {
        // The background step returns one of three shapes: today's stored actions, a single
        // {action: sync} marker when nothing is stored but the account has history, or an empty
        // array; onPostExecute switches on the last element's action.
        AsyncTask<Void, Void, JSONArray> actionsTask = new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                loadAttendanceSettings();
                if (attendanceDb.hasPendingAttendanceActions(getAccountId())) {
                    JSONArray actions = attendanceDb.getAttendanceActions(getAccountId());
                    if (actions != null && actions.length() > 0) {
                        // resumePausedAction edits the last object inside actions, so a trailing
                        // pause already reads as resume when onPostExecute sees it.
                        resumePausedAction(actions);
                    }
                    AutoLogoutHelper.checkAutoLogout(getApplicationContext(), actions, getAccountId(), getUserId());
                    return actions;
                } else {
                    // The sync marker makes onPostExecute open the sync dialog, which pulls
                    // history from the server and calls this method again on success.
                    if (hasAttendanceHistory()) {
                        JSONObject jsonObject = new JSONObject();
                        CalronoHelper.putSafe(jsonObject, "action", "sync");
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        return jsonArray;
                    } else {
                        return new JSONArray();
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONArray actions) {
                super.onPostExecute(actions);
                JSONObject lastAction = null;
                // todayActions keeps the stored actions only while the day is open and is cleared
                // after a logout; when actions is empty todayActions keeps its previous value.
                if (actions.length() > 0) {
                    lastAction = actions.optJSONObject(actions.length() - 1);
                    if (lastAction != null) {
                        String name = lastAction.optString("action");
                        if (!name.equals("logout")) {
                            todayActions = CalronoHelper.parseJsonArray(actions.toString());
                        } else {
                            todayActions = new JSONArray();
                        }
                    } else {
                        todayActions = new JSONArray();
                    }
                }
                String action = "";
                if (lastAction != null) {
                    action = lastAction.optString("action");
                }

                switch (action) {
                    case "pause":
                    case "resume":
                    case "login":
                        // Any open state shows the stop page; action_time is turned from
                        // dd-MM-yyyy HH:mm:ss.SSS into the yyyy-MM-dd HH:mm:ss form that
                        // lastActionTimeText uses elsewhere.
                        checkedIn = true;
                        lastActionTimeText = CalronoHelper.reformatDateStr(lastAction.optString("action_time"),
                                "dd-MM-yyyy HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss");
                        stateController.showStopPage();
                        stateController.showLoggedInTime(false);
                        break;
                    case "sync":
                        showSyncDialog();
                        break;
                    default:
                        // show default screen if there is no past action data
                        checkedIn = false;
                        timerController.showStartPage();
                        break;
                }
            }
        };

        actionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Turn a trailing pause action into a resume action
    private void resumePausedAction(JSONArray actions) {
        JSONObject lastAction = null;
        if (actions.length() > 0) {
            lastAction = actions.optJSONObject(actions.length() - 1);
        }
        String name = "";
        if (lastAction != null) {
            name = lastAction.optString("action");
        }
        if (name.equals("pause")) {
            // Example: a pause with action_sequence 7 is stored again as resume with sequence 8;
            // the object is changed in place before insertPendingAction, so the caller's array
            // sees the change too.
            int seqNo = lastAction.optInt("action_sequence") + 1;
            CalronoHelper.putSafe(lastAction, "action", Attnd.Action.RESUME.getValue());
            CalronoHelper.putSafe(lastAction, "action_sequence", seqNo);
            attendanceDb.insertPendingAction(lastAction, getAccountId(), false);
        }
    }

    // Show current activity state btn
    void updateButtonState(Attnd.Btn activeBtn) {

        // Restores the alpha that requestAttendanceAction set to 0; firstLayer gets the active
        // state's gradient, and secondLayer gets a second gradient but is left invisible.
        firstLayer.setAlpha(1);
        switch (activeBtn) {
            case START_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_start_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                break;
            case STOP_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_start_gradient);
                break;
            case PAUSE_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_resume_gradient);
                break;
            case RESUME_BTN:
                firstLayer.setBackgroundResource(R.drawable.attnd_resume_gradient);
                secondLayer.setBackgroundResource(R.drawable.attnd_stop_gradient);
                break;
            default:
                break;
        }
        secondLayer.setVisibility(View.INVISIBLE);
    }

    // Updates the page when an attendance action has been reported
    public void handleBroadcastAction(String action) {
        // Action strings are compared against the Attnd.Action values; an unknown string, or null,
        // changes nothing.
        if (Attnd.Action.LOGIN.getValue().equals(action)) {
            // callback when start action is completed
            timerController.hideStartPage();
            stateController.showStopPage();
            stateController.showLoggedInTime(true);
        } else if (Attnd.Action.PAUSE.getValue().equals(action)) {
            // callback when pause action is completed
            stateController.finishStop();
            pauseController.finishResume();
        } else if (Attnd.Action.RESUME.getValue().equals(action)) {
            // callback when resume action is completed
            pauseController.pauseResume();
            stateController.showStopPage();
            pauseController.onServerReport(true);

        } else if (Attnd.Action.LOGOUT.getValue().equals(action)) {
            // callback when stop action is completed
            stateController.finishStop();
            timerController.showStartPage();
            stateController.onServerReport(true);
        }
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "action" extra carries the value matched by handleBroadcastAction; this receiver
            // is registered in onResume with the reverAttendanceActionBroadcastReceiver filter.
            handleBroadcastAction(intent.getStringExtra("action"));
        }
    };

    // Listen for when the user turns location on/off
    BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The mode is rechecked first, so a mode other than high accuracy shows the prompt;
            // then, when a provider is on, lastActionTime is reset and location updates restart.
            if (intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                checkLocationMode();
                if (TrackingHelper.isLocationProviderEnabled(AttendanceMainActivity.this)) {
                    lastActionTime = new DateTime();
                    locationTracker.startLocationUpdates();
                }
            }
        }
    };

    // if swipeAtOffice only, keep the first office whose range, widened by the location accuracy, contains the location
    private void filterOfficesByDistance(Location location) {
        nearbyPlaces = new ArrayList<>();
        for (int i = 0; i < officeLocationsArray.length(); i++) {
            JSONObject officeLocationObject = officeLocationsArray.optJSONObject(i);
            JSONArray coordinatesJsonArray = officeLocationObject.optJSONObject("location").optJSONArray("coordinates");

            // Coordinates are stored longitude first, so index 1 is latitude. Example: a 200 m
            // range and 30 m accuracy accept an office 220 m away, since 220 < 230; the loop stops
            // at the first match, so nearbyPlaces holds at most one office.
            float[] distances = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    coordinatesJsonArray.optDouble(1), coordinatesJsonArray.optDouble(0), distances);
            int geofenceRange = officeLocationObject.optInt("distance");
            if (distances[0] < (geofenceRange + location.getAccuracy())) {
                nearbyPlaces.add(officeLocationObject);
                break;
            }
        }
    }

    /**
     * True when this account's cached entry has no attendance_history_present key or has it set
     * true; false when the key is false or the account is not in the list. saveHistoryPresent
     * writes the key after a sync.
     */
    private boolean hasAttendanceHistory() {
        // Check if this account has attendance history to sync
        boolean historyPresent = false;
        JSONArray accountsList = CacheStore.getJsonArray(getApplicationContext(), "accountDetails");
        for (int i = 0; i < accountsList.length(); i++) {
            if (accountsList.optJSONObject(i).optString("accountId").equals(getAccountId())) {
                if (accountsList.optJSONObject(i).has("attendance_history_present") == false
                        || accountsList.optJSONObject(i).optBoolean("attendance_history_present") == true) {
                    historyPresent = true;
                }
                break;
            }
        }
        return historyPresent;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Without either location permission, setup stops before office loading; onResume still
        // restarts updates later because googleMap is already set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Zoom out the map to show entire India
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.424852, 77.110673), 3));
        // Office geofences load in the background and location updates start only after they are
        // read, so the first location can be matched against them.
        loadOfficeLocations();
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Top padding of 120 dp and bottom padding equal to the page layout's height move the
        // map's controls and camera centre into the area between the overlaid views.
        googleMap.setPadding(0, CalronoHelper.dpToPx(120, this), 0, pageLayout.getHeight());
        googleMap.setOnMarkerClickListener(this);
        // Gestures stay off until handleLocation enables them for a processed location.
        setMapGesturesEnabled(false);
        // move map camera to the cached location
        if (firstFixDone == false) {
            restoreLastLocation();
        }
        adjustVerticalCenterMargin();
    }

    /**
     * Reconnecting clears firstFixDone so the next location is processed in full, including a new
     * locFetchSeconds; the map is requested only if it never became ready. While offline, gestures
     * are locked.
     */
    @Override
    protected void onConnectivityChanged(boolean connected) {
        super.onConnectivityChanged(connected);
        if (connected) {
            firstFixDone = false;
            setMapGesturesEnabled(true);
            if (googleMap == null) {
                ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);
            }
        } else {
            setMapGesturesEnabled(false);
        }
    }

    // Enable or disable map gestures
    private void setMapGesturesEnabled(boolean shouldEnable) {
        // Does nothing before onMapReady; all four gesture kinds change together.
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomGesturesEnabled(shouldEnable);
            googleMap.getUiSettings().setRotateGesturesEnabled(shouldEnable);
            googleMap.getUiSettings().setScrollGesturesEnabled(shouldEnable);
            googleMap.getUiSettings().setTiltGesturesEnabled(shouldEnable);
        }
    }

    // Add marker to map
    private void showMarker(LatLng location, String title, int drawableIcon, boolean pinOnTop) {
        // remove existing marker first
        if (locationMarker != null) {
            locationMarker.remove();
        }
        // If the map is not ready the old marker is still removed and no new one is added.
        if (googleMap != null) {
            MarkerOptions markerOpts = new MarkerOptions();
            markerOpts.title(title);
            markerOpts.icon(TrackingHelper.getMarkerIcon(getApplicationContext(), drawableIcon));
            markerOpts.position(location);
            // The anchor point sits on the coordinate: a pinOnTop marker is anchored near its
            // lower-left corner (0.1, 0.9), others at bottom centre (0.5, 1).
            if (pinOnTop) {
                markerOpts.anchor(0.1f, 0.9f);
            } else {
                markerOpts.anchor(0.5f, 1f);
            }
            locationMarker = googleMap.addMarker(markerOpts);
        }
    }

    // Tapping the marker checks the user in at the current location
    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap checks in only for a real position during open attendance, with check-in on and no
        // check-in within 500 m; returning false leaves the tap to the map's default handling.
        if (checkinEnabled && !checkedInHere && checkedIn && fakeLocation == false) {
            // The flag and marker are updated first; the check-in geofence, the trip-meter event,
            // the local record and the upload follow, all using currentLocation and the address in
            // locationInfo.
            checkedInHere = true;
            showCheckinDetails(currentLocation.getLatitude(), currentLocation.getLongitude(), "", CalronoHelper.formatDate(new Date(), "hh:mm aa"));
            LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            showMarker(location, getString(R.string.you_are_here), R.drawable.checkedin_vector, true);
            TrackingHelper.registerCheckInGeofence(getApplicationContext(), currentLocation, getAccountId(), "attendance");
            if (tripMeterEnabled && AppUtils.hasStoredRecord(getAccountId(), getApplicationContext(), "trip_meter")) {
                performTrackingAction("checkin", getApplicationContext(), currentLocation, getAccountId());
            }
            TrackingHelper.saveLocationRecord(
                    getApplicationContext(),
                    "checkIn",
                    "",
                    currentLocation,
                    new Date(),
                    locationInfo.optString("address"),
                    getAccountId(),
                    "",
                    false
            );
            TrackingHelper.sendCheckIns(getApplicationContext(), getAccountId());
            return true;
        }
        return false;
    }

    // Display pending or approved leave sessions
    private void loadLeaveStatus() {
        AsyncTask<Void, Void, JSONArray> loadTask = new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... voids) {
                return AppDatabase.getInstance(getApplicationContext()).getLeaveSessions(getAccountId());
            }

            @Override
            protected void onPostExecute(JSONArray leaveSessions) {
                super.onPostExecute(leaveSessions);
                if (leaveSessions != null && leaveSessions.length() > 0) {
                    StringBuilder nextLeaveTxt = new StringBuilder();
                    // Each session gives one line. Example: a pending "first" session and an
                    // approved "full" one give the first-half pending text, a line break, then the
                    // on-leave text with no half suffix. With no sessions the view is left
                    // unchanged.
                    for (int i = 0; i < leaveSessions.length(); i++) {
                        JSONObject session = leaveSessions.optJSONObject(i);
                        if (session != null) {
                            String sessionDate = session.optString("session");
                            if (nextLeaveTxt.toString().length() > 0) {
                                nextLeaveTxt.append("\n");
                            }
                            String status = session.optString("status");
                            if ("pending".equals(status)) {
                                if (sessionDate.equals("full")) {
                                    // Full day leave pending approval
                                    nextLeaveTxt.append(getString(R.string.applied_leave_session_text));
                                } else {
                                    if (sessionDate.equals("first")) {
                                        nextLeaveTxt.append(getString(R.string.applied_leave_first_half));
                                    } else {
                                        nextLeaveTxt.append(getString(R.string.applied_leave_second_half));
                                    }
                                }
                            } else if ("approved".equals(status) || "approved-canceled".equals(status)) {
                                // On leave
                                nextLeaveTxt.append(getString(R.string.on_leave_session_text));
                                if (sessionDate.equals("first")) {
                                    nextLeaveTxt.append(" ");
                                    nextLeaveTxt.append(getString(R.string.first_half_session_key));
                                } else if (sessionDate.equals("second")) {
                                    nextLeaveTxt.append(" ");
                                    nextLeaveTxt.append(getString(R.string.second_half_session_key));
                                }
                            }
                        }
                    }
                    leaveAlertView.setText(nextLeaveTxt.toString());
                    leaveAlertView.setVisibility(View.VISIBLE);
                }
            }
        };

        // execute() uses AsyncTask's default executor, unlike the other tasks here, which use
        // THREAD_POOL_EXECUTOR.
        loadTask.execute();
    }

    /**
     * Needs currentLocation and locationInfo to be set; both are set together in
     * onLocationUpdated, and requestAttendanceAction checks locationInfo. The sequence comes from
     * the database so stored actions stay ordered; the office is nearbyPlaces at selectedIndex,
     * and the address is added only when a lookup found one.
     */
    private JSONObject buildActionJson(String action, Date actionTime) {
        JSONObject actionJson = new JSONObject();
        int sequence = AppDatabase.getInstance(getApplicationContext())
                .getNextActionSequence(getAccountId());
        // use mobile timestamp so the order of events is known
        CalronoHelper.putSafe(actionJson, "action", action);
        CalronoHelper.putSafe(actionJson, "action_time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).format(actionTime));
        CalronoHelper.putSafe(actionJson, "action_sequence", sequence);
        CalronoHelper.putSafe(actionJson, "user", getUserId());
        CalronoHelper.putSafe(actionJson, "latitude", currentLocation.getLatitude());
        CalronoHelper.putSafe(actionJson, "longitude", currentLocation.getLongitude());
        CalronoHelper.putSafe(actionJson, "accuracy", currentLocation.getAccuracy());
        CalronoHelper.putSafe(actionJson, "loc_fetch_time", locFetchSeconds);
        // isFromMockProvider exists from API 18; older devices omit mock_location here, and
        // logDeviceState checks the system setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CalronoHelper.putSafe(actionJson, "mock_location", currentLocation.isFromMockProvider());
        }
        if (nearbyPlaces != null && nearbyPlaces.size() > 0) {
            CalronoHelper.putSafe(actionJson, "office", nearbyPlaces.get(selectedIndex));
        }
        if (!locationInfo.optString("address").equals("")) {
            CalronoHelper.putSafe(actionJson, "display_location", locationInfo.optString("address"));
        }
        return actionJson;
    }

    // perform the specified attendance action
    private synchronized void performAction(String action, final PageController controller) {
        // The location is captured before the task starts, so a position arriving meanwhile does
        // not change this action's tracking, geofence or location record.
        final Location location = currentLocation;
        AsyncTask<Void, Void, JSONObject> performAction = new AsyncTask<Void, Void, JSONObject>() {

            // result of the tracking action for login/logout
            JSONObject result = null;

            @Override
            protected JSONObject doInBackground(Void... params) {
                Log.v("Thread testing", "Attendance action handler doInBackground" + action);
                // login and logout also start or stop location tracking
                if (action.equals("login") || action.equals("logout")) {
                    // An error from performTrackingAction returns straight to onPostExecute,
                    // before any attendance row exists.
                    JSONObject res = performTrackingAction(action,
                            getApplicationContext(),
                            location,
                            getAccountId());
                    result = res;
                    // if the tracking action can't be saved simply return to post execute.
                    if (result != null && result.has("error")) {
                        return result;
                    }
                }
                Date actionTime = new Date();
                JSONObject actionJson = buildActionJson(action, actionTime);

                // insert attendance action as a pending action into local db, returns a negative id on error
                long dbid = attendanceDb.insertPendingAction(actionJson, getAccountId(), false);
                // A failed insert also deletes the tracking row written above, so a tracking start
                // or end is not kept without its attendance action.
                if (dbid < 0) {
                    return failedActionResult(result);
                }
                String recordingAction;
                // logout removes the saved geofence; every other action sets lastActionTimeText
                // and creates a new 500 m geofence at the captured location.
                if (action.equals("logout")) {
                    removeGeofence();
                    recordingAction = "stopAtt";
                } else {
                    lastActionTimeText = CalronoHelper.formatDate(actionTime, "yyyy-MM-dd HH:mm:ss");
                    createGeofence(location);
                    recordingAction = "startAtt";
                }

                // The reminders follow the new action (a login is reminded to stop, a logout to
                // start); this runs only when check-in is disabled.
                if (!checkinEnabled) {
                    new AttendanceAlarmScheduler(getApplicationContext(), getAccountId()).refresh();
                }
                TrackingHelper.saveLocationRecord(getApplicationContext(),
                        recordingAction, "", location, actionTime,
                        locationInfo.optString("address"), getAccountId(), "", false);
                // Battery level, battery-optimisation state and mock-location details are logged
                // with each action.
                logDeviceState();
                // The returned object carries the new action and the pending actions, which
                // onPostExecute passes to syncPendingActions.
                return addPendingAction(actionJson);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                // Success is any response without an error key; the error objects from
                // performTrackingAction and failedActionResult take the else branch.
                if (response != null && !response.has("error")) {
                    SwipeController swipeController = controller.getSwipeController(action);
                    if (action.equals("logout")) {
                        // reset flags for next swiping
                        checkedIn = false;
                        // With check-in on, the check-in text is cleared and the marker returns to
                        // the plain icon, since the next day starts without a check-in.
                        if (checkinEnabled) {
                            checkedInHere = false;
                            lastCheckinView.setText("");
                            showMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                    getString(R.string.you_are_here), R.drawable.location_marker_vector, true);
                        }
                        AutoLogoutHelper.cancelAutoLogoutAlarm(getApplicationContext(), getAccountId());
                    } else {
                        // Any other action counts as checked in, refreshes the session times and,
                        // with check-in on, shows the check-in marker.
                        checkedIn = true;
                        if (sessionManager != null) {
                            sessionManager.refreshLoginTime();
                            sessionManager.refreshAutoLogoutTime();
                        }
                        if (checkinEnabled) {
                            showMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                    getString(R.string.you_are_here), R.drawable.checkin_vector, true);
                        }

                        // Schedule auto logout if a cutoff profile exists
                        if (AutoLogoutHelper.hasCutoffProfile(getApplicationContext(), getAccountId())) {
                            AutoLogoutHelper.scheduleAutoLogout(getApplicationContext(), getAccountId(), getUserId());
                        }
                    }

                    if (swipeController != null) {
                        swipeController.completeSwipe();
                        swipeController.notifyServiceStop();
                    }

                    // Pending actions are sent for sync, then check-ins, then the action is
                    // broadcast through the swipe controller.
                    Attnd.syncPendingActions(getApplicationContext(), response.optJSONArray("pendingActions"), getAccountId(), getUserId(), null);
                    TrackingHelper.sendCheckIns(getApplicationContext(), getAccountId());

                    controller.getSwipeController(action)
                            .sendIntentBroadcast(getApplicationContext(), getAccountId(), action);

                    if (result != null) {
                        // handle the tracking event - start tracking/stop tracking
                        TrackingHelper.handleTrackingEvent(getApplicationContext(), result, getAccountId());
                    } else {
                        // No tracking result on login means no tracking row was started; when
                        // tracking and a trip-meter record exist and getOtherTrackingAccountName
                        // returns a name, that name is shown in the couldnt_start_tracking toast
                        // and stored as extra info.
                        if (action.equals("login") && CalronoHelper.isTrackingEnabled(getAccountId(), getApplicationContext())
                                && AppUtils.hasStoredRecord(getAccountId(),
                                getApplicationContext(),
                                "trip_meter")) {
                            String trackingAccountName = TrackingHelper
                                    .getOtherTrackingAccountName(getApplicationContext(), getAccountId());
                            if (trackingAccountName != null) {
                                Toast.makeText(getApplicationContext(),
                                        String.format(getString(R.string.couldnt_start_tracking), trackingAccountName),
                                        Toast.LENGTH_LONG).show();
                                AppDatabase.getInstance(getApplicationContext()).storeExtraInfo(
                                        getString(R.string.tracking_not_started),
                                        BatteryOptimizationHelper.getNowTimestamp()
                                );
                            }
                        }

                    }
                    TrackingHelper.sendTrackingPoints(getApplicationContext(), getAccountId());
                } else {
                    // if there is any problem in saving the attendance action, display toast message .
                    String msg = response != null ? response.optString("error") : getString(R.string.attnd_action_failed);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    // rollback state in UI
                    controller.showPage();
                }

                // Enable button again
                actionEnabled = true;

                // After an action from the stop page, the start page's swipe state is refreshed as
                // well.
                if (controller instanceof StopPageController) {
                    timerController.updateSwipeState();
                }
                // When opened from a workflow the screen closes after each action, whether it
                // succeeded or failed.
                if (attendanceSource != null && attendanceSource.equals("workflow")) {
                    AttendanceMainActivity.this.finish();
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // actionEnabled is cleared on the UI thread before the background work starts.
                actionEnabled = false;
                Log.v("Thread testing", "Attendance action handler onPreExecute" + action);
            }

        };

        performAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The database list is used when it has entries; otherwise a list holding just the new action
     * is sent, so the sync includes the action either way. The action is also appended to
     * todayActions.
     */
    private JSONObject addPendingAction(JSONObject actionJson) {
        JSONObject result = new JSONObject();
        CalronoHelper.putSafe(result, "newAction", actionJson);
        // also add this to pending actions
        JSONArray pendingActions = attendanceDb.getPendingAttendanceActions(getAccountId());
        if (pendingActions != null && pendingActions.length() > 0) {
            CalronoHelper.putSafe(result, "pendingActions", pendingActions);
        } else {
            pendingActions = new JSONArray();
            pendingActions.put(actionJson);
            CalronoHelper.putSafe(result, "pendingActions", pendingActions);
        }
        todayActions.put(actionJson);
        return result;
    }

    /**
     * The error text is what onPostExecute shows in the toast; the tracking row is deleted by the
     * temp_id it was stored under.
     */
    private JSONObject failedActionResult(JSONObject trackingResult) {
        JSONObject result = new JSONObject();
        CalronoHelper.putSafe(result, "error", "Attendance action failed");
        // remove the tracking start/end
        if (trackingResult != null) {
            attendanceDb.deleteContinuousTracking(trackingResult.optString("temp_id"), getAccountId());
        }
        return result;
    }

    /**
     * login starts tracking, logout ends it, checkin records a point through recordCheckOut; other
     * actions return null. A result that cannot be stored is replaced by an error object, which
     * performAction treats as a failed action.
     */
    private JSONObject performTrackingAction(String action, Context appContext, Location location, String accountId) {
        JSONObject result;
        switch (action) {
            case "logout":
                result = AttendanceTracker.endTracking(location, appContext, accountId, false);
                break;
            case "login":
                result = AttendanceTracker.startTracking(appContext, location, accountId);
                break;
            case "checkin":
                result = AttendanceTracker.recordCheckOut(location, appContext, accountId);
                break;
            default:
                result = null;
                break;
        }
        if (result != null) {
            // Save the result into local db
            long rowId = attendanceDb.insertContinuousTracking(result, result.optString("temp_id"), getAccountId());
            if (rowId < 0) {
                // Failed to save into db
                result = new JSONObject();
                CalronoHelper.putSafe(result, "error", "Tracking action insert failed");
            }
        }
        return result;
    }

    /**
     * Entries go to the extra-info table with the current timestamp; the optimisation entry reads
     * "Battery restrictions not enabled" when the app ignores battery optimisations and "Battery
     * restrictions enabled" otherwise. The mock check reads currentLocation.
     */
    private void logDeviceState() {
        int batteryPercentage = AppUtils.getBatteryLevel(getApplicationContext());
        AppDatabase.getInstance(getApplicationContext())
                .storeExtraInfoWithData("battery_percentage", BatteryOptimizationHelper.getNowTimestamp(), batteryPercentage + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                boolean bstatus = powerManager.isIgnoringBatteryOptimizations(getPackageName());

                AppDatabase.getInstance(this).storeExtraInfo(
                        "Battery restrictions" + (bstatus ? " not" : "") + " enabled",
                        BatteryOptimizationHelper.getNowTimestamp()
                );
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (AppUtils.isMockLocationEnabled(getApplicationContext())) {
                AppDatabase.getInstance(getApplicationContext())
                        .storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
            }
        } else {
            if (currentLocation.isFromMockProvider()) {
                AppDatabase.getInstance(getApplicationContext())
                        .storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
            }
        }
    }

    /**
     * A new random id is saved under geo_fence_id before registering, replacing any earlier one,
     * so removeGeofence deletes the latest fence by id. The value after the 500 m radius is 18 *
     * 3600 * 1000 = 64,800,000 ms, which is 18 hours.
     */
    private void createGeofence(Location location) {
        String id = UUID.randomUUID().toString();
        GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext(), task -> {});
        // save the geofence id, use the same id when deleting the geo-fence
        SharedPreferences sharedPref = getSharedPreferences("attndGeofenceSharedPref", MODE_PRIVATE);
        sharedPref.edit()
                .putString("geo_fence_id", id)
                .apply();
        // create geofence with 500m radius
        geofenceManager.addGeofence(id, location.getLatitude(),
                location.getLongitude(), 500, 18 * 3600 * 1000, 3);
        geofenceManager.registerGeofences(getAccountId(), "attendance", "startAttendance");
    }

    // Removes the geofence whose id was saved in shared preferences
    private void removeGeofence() {
        GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext(), task -> {});
        SharedPreferences sharedPref = getSharedPreferences("attndGeofenceSharedPref", MODE_PRIVATE);
        String fenceId = sharedPref.getString("geo_fence_id", null);
        // With no saved id nothing is removed; after removal the id stays in preferences until the
        // next createGeofence overwrites it.
        if (fenceId != null) {
            List<String> geofencesToDel = Collections.singletonList(fenceId);
            geofenceManager.removeGeofences(geofencesToDel, "attendance", getAccountId());
        }
    }

    // Runs the local data cleanup on a background thread
    private void startGeofenceCheck() {
        new Thread(() -> refreshLocalData()).start();
    }

    // Deletes old trip meter data when tracking is enabled
    private void refreshLocalData() {
        if (CalronoHelper.isTrackingEnabled(getAccountId(), getApplicationContext())) {
            attendanceDb.deleteOldTripMeters();
        }
    }


    /**
     * Each pause or logout closes the span that began with the action right before it, so work
     * spans count and breaks (pause to resume) do not. Example: login 09:00, pause 12:00, resume
     * 13:00, logout 17:30 gives 10800 + 16200 = 27000 s, 450 minutes. A pause or logout at index 0
     * has no predecessor; the null lookup throws, is caught and adds nothing.
     */
    public static long totalWorkedMinutes(JSONArray todayActions) {
        long totalSeconds = 0;
        long minutes = 0;
        if (todayActions != null && todayActions.length() > 0) {
            for (int i = 0; i < todayActions.length(); i++) {
                if (todayActions.optJSONObject(i).optString("action").equals("pause")
                        || todayActions.optJSONObject(i).optString("action").equals("logout")) {
                    try {
                        DateTime startTime = new DateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(todayActions.optJSONObject(i - 1).optString("action_time")));
                        DateTime endTime = new DateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(todayActions.optJSONObject(i).optString("action_time")));
                        Duration duration = new Duration(startTime, endTime);
                        totalSeconds += duration.getStandardSeconds();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Seconds are summed before dividing, so partial minutes across spans add up: spans of
            // 90 s and 90 s give 3 minutes, not 2.
            minutes = totalSeconds / 60;
            // last action is login or resume: add the running time until now
            if (todayActions.optJSONObject(todayActions.length() - 1) != null
                    && !todayActions.optJSONObject(todayActions.length() - 1).optString("action").equals("logout")
                    && !todayActions.optJSONObject(todayActions.length() - 1).optString("action").equals("pause")) {
                minutes += minutesSince(todayActions.optJSONObject(todayActions.length() - 1).optString("action_time"));
            }
        }
        return minutes;
    }


    // Minutes between the given timestamp and now
    public static long minutesSince(String lastEventTime) {
        // Returns 0 when the time cannot be parsed; whole minutes are truncated, so 119 seconds
        // count as 1.
        long minutesBetween = 0l;
        try {
            DateTime firstTime = new DateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(lastEventTime));
            DateTime currentTime = DateTime.now();
            Duration duration = new Duration(firstTime, currentTime);
            minutesBetween = duration.getStandardMinutes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minutesBetween;
    }

    /**
     * For logout and resume it returns the day's total; for login and pause it returns only the
     * minutes since that last action, so after a pause this is the length of the current break.
     * Any other status, or an empty list, gives 0.
     */
    public static long workedMinutesForStatus(JSONArray todayActions) {
        long minutes = 0;
        if (todayActions != null && todayActions.length() > 0) {
            JSONObject lastAction = todayActions.optJSONObject(todayActions.length() - 1);
            String status = lastAction.optString("action");
            switch (status) {
                case "logout":
                case "resume":
                    minutes = totalWorkedMinutes(todayActions);
                    break;
                case "login":
                case "pause":
                    String timeLastLogged = lastAction.optString("action_time");
                    minutes = minutesSince(timeLastLogged);
                    break;
            }
        }
        return minutes;
    }

    /**
     * Examples: 450 gives "7h 30m", 45 gives "45m", 60 gives "1h 0m".
     */
    public static String formatMinutes(long minutes) {
        long hours = minutes / 60;
        int mins = (int) (minutes % 60);
        if (hours == 0)
            return String.valueOf(mins) + "m";
        return String.valueOf((int) hours) + "h " + String.valueOf(mins) + "m";
    }

    /**
     * When this is the only activity in its task, the start screen is launched in a cleared task
     * so the user lands there; the activity finishes either way.
     */
    private void exitToStart(View v) {
        if (isAppTopActivity()) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        clearActivityState();
    }

    // Load office geofences, then start location updates
    private void loadOfficeLocations() {

        AsyncTask<Void, Void, Void> findOfficeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                officeLocations = attendanceDb.getGeofences(getAccountId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // lastActionTime is reset just before updates start, so locFetchSeconds measures
                // from here to the first location.
                lastActionTime = new DateTime();
                locationTracker.startLocationUpdates();
            }
        };

        findOfficeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Offices within the search radius, ordered by distance
    private ArrayList<JSONObject> findNearbyOffices(Location location) {
        ArrayList<JSONObject> nearbyLocations = new ArrayList<>();
        for (int i = 0; i < officeLocations.length(); i++) {
            JSONObject officeLocation = officeLocations.optJSONObject(i);
            JSONArray locationArray = officeLocation.optJSONArray("coordinates");

            // Coordinates are longitude first, as elsewhere; offices farther than searchRadius are
            // skipped.
            float distance = AppUtils.distanceMeters(location.getLatitude(), location.getLongitude(), locationArray.optDouble(1), locationArray.optDouble(0));
            if (distance > searchRadius) {
                continue;
            }
            // The stored office objects themselves get dist, a fresh temp_id and type, so each
            // search overwrites these keys.
            CalronoHelper.putSafe(officeLocation, "dist", distance);
            CalronoHelper.putSafe(officeLocation, "temp_id", UUID.randomUUID());
            CalronoHelper.putSafe(officeLocation, "type", "office");
            // Insertion by distance: offices at 80, 30 and 50 m end up as [30, 50, 80]; an office
            // at the same distance as an entry goes after it because the comparison is strict.
            if (!nearbyLocations.isEmpty()) {
                for (int j = 0; j < nearbyLocations.size(); j++) {
                    if (distance < nearbyLocations.get(j).optDouble("dist")) {
                        nearbyLocations.add(j, officeLocation);
                        break;
                    }
                    if (j == nearbyLocations.size() - 1) {
                        nearbyLocations.add(officeLocation);
                        break;
                    }
                }
            } else {
                nearbyLocations.add(officeLocation);
            }
        }
        return nearbyLocations;
    }

    // Setup an action bar for this activity
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setListeners() {
        // The toolbar navigation icon leaves through exitToStart.
        toolbar.setNavigationOnClickListener(view -> exitToStart(view));
        // handle settings options toolbar menu
        settingsButton.setOnClickListener(this);

        // handle click actions for when battery optimizations needs to be fixed
        tripMeterWarning.setOnClickListener(this);
    }

    /**
     * Does nothing when the list is empty; otherwise refreshes the adapter, selects the first
     * place and shows its name.
     */
    private void showFirstNearby() {
        if (nearbyPlaces.size() > 0) {
            dropDownAdapter.setItems(nearbyPlaces);
            dropDownAdapter.notifyDataSetChanged();
            selectedIndex = 0;
            JSONObject firstPlace = nearbyPlaces.get(0);
            locationTextView.setText(nearbyPlaces.get(0).optString("name"));
        }
    }

    // Find nearby places using the Google Places nearby search api
    private void searchNearbyPlaces(Location currentLocation) {
        // The request URL is filled from a string resource with the API key, position, current
        // searchRadius and the establishment and point_of_interest types; onPlacesResult handles
        // the reply.
        String url = getString(R.string.maps_nearbysearch_api, getString(R.string.google_maps_api_key), String.valueOf(currentLocation.getLatitude()),
                String.valueOf(currentLocation.getLongitude()), searchRadius, "establishment|point_of_interest");
        HttpRequestTask task = new HttpRequestTask(getApplicationContext(),
                (response, statusCode) -> onPlacesResult(response, statusCode), 1);
        JSONObject params = CalronoHelper.buildJson("url", url);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private void updateNearbyList(Location location) {
        // With swipeAtOfficeOnly set, nearbyPlaces keeps what filterOfficesByDistance chose;
        // otherwise it is rebuilt from the stored geofences. An empty list falls back to a Places
        // search.
        if (dropDownList.getVisibility() == View.VISIBLE) {
            dropDownList.setVisibility(View.GONE);
        }
        if (!swipeAtOfficeOnly) {
            nearbyPlaces = findNearbyOffices(location);
        }
        dropDownAdapter.setItems(nearbyPlaces);
        dropDownAdapter.notifyDataSetChanged();
        selectedIndex = 0;
        if (nearbyPlaces.size() == 0) {
            searchNearbyPlaces(location);
        } else {
            showFirstNearby();
        }
    }

    private void updateMarkerForState(LatLng latLng) {
        // Icon and anchor follow the state: a mock position gets the fake-location marker, an open
        // day with check-in on compares against the last check-in, and every other case gets the
        // plain marker.
        if (fakeLocation) {
            showMarker(latLng, getString(R.string.fake_location), R.drawable.location_marker_vector, false);

        } else {
            if (checkinEnabled && checkedIn) {
                // confirm if the user is currently within 500m of the last check-in
                JSONObject checkinData = attendanceDb.getLatestCheckin(getAccountId(),
                        lastActionTimeText);
                boolean isCheckedinHere = false;
                if (checkinData != null) {
                    float distFromLastCheckin = AppUtils.distanceMeters(checkinData.optJSONObject("location").optJSONArray("coordinates").optDouble(1),
                            checkinData.optJSONObject("location").optJSONArray("coordinates").optDouble(0),
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                    // The bound is inclusive: 500 m still counts as checked in here, 501 m does
                    // not, which lets the next marker tap check in again.
                    if (!(distFromLastCheckin > 500)) {
                        isCheckedinHere = true;
                    }
                }
                if (!isCheckedinHere) {
                    checkedInHere = false;
                    showMarker(latLng, getString(R.string.you_are_here), R.drawable.checkin_vector, true);
                } else {
                    checkedInHere = true;
                    JSONArray coordinates = checkinData.optJSONObject("location").optJSONArray("coordinates");
                    // The stored check-in time is converted from dd-MM-yyyy HH:mm:ss.SSS to a
                    // 12-hour hh:mm aa label.
                    showCheckinDetails(coordinates.optDouble(1),
                            coordinates.optDouble(0),
                            checkinData.optString("address"),
                            DateUtils2.convertDateFormat(checkinData.optString("at"), "dd-MM-yyyy HH:mm:ss.SSS", "hh:mm aa"));
                    showMarker(latLng, getString(R.string.you_are_here), R.drawable.checkedin_vector, true);
                }
            } else {
                showMarker(latLng, getString(R.string.you_are_here), R.drawable.location_marker_vector, false);
            }
        }
    }

    private void showCheckinDetails(Double latitude, Double longitude, String address, String time) {
        // A stored address other than empty or "NA" is shown at once; otherwise the address is
        // looked up asynchronously and showCheckinAddress writes the text later.
        if (!address.equals("") && !address.equals("NA")) {
            String checkinTxt = getString(R.string.last_checkin_address, time, address);
            lastCheckinView.setText(checkinTxt);
        } else {
            AppUtils.reverseGeocode(getApplicationContext(),
                    latitude,
                    longitude,
                    responseData -> showCheckinAddress(time, latitude, longitude, responseData));
        }
    }

    // Shows the reverse geocoded check-in address, or the coordinates when none was found
    private JSONArray showCheckinAddress(String time, Double latitude, Double longitude, Object responseData) {
        JSONObject addressData = (JSONObject) responseData;
        if (addressData != null && !addressData.optString("address").equals("")) {
            lastCheckinView.setText(getString(R.string.last_checkin_address, time, addressData.optString("address")));
        } else {
            String checkinTxt = getString(R.string.last_checkin_address, time,
                    getString(R.string.coordinates_, latitude, longitude));
            lastCheckinView.setText(checkinTxt);
        }
        return null;
    }

    /**
     * Adds nothing to AttendanceBase; a new instance is handed to AttendanceSettingsDialog when
     * the settings button is tapped.
     */
    private class SettingsOptions extends AttendanceBase {

    }

    // after location update
    private void onLocationUpdated(Location location, boolean forceLocationMove) {
        // currentLocation must be set first, because checkMockLocation and updateMarkerForState
        // read it.
        currentLocation = location;
        checkMockLocation();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        updateMarkerForState(latLng);
        updateLocationInfo(location);
        timerController.updateSwipeState();
        stateController.setupSwipe();
        // Mock positions stop here: they are not cached, the camera does not follow, and no place
        // or address is looked up, so the fake-location text stays.
        if (fakeLocation == false) {
            cacheLocation();
            // forceLocationMove jumps without animation and keeps the current nearby list;
            // otherwise the camera animates and the list is rebuilt.
            if (forceLocationMove) {
                moveCameraTo(latLng);
            } else {
                animateCameraTo(latLng);
                updateNearbyList(location);
            }
            // With no place listed and a connection, the address is looked up; otherwise
            // coordinates are shown, which showCoordinatesText does only when no place is listed.
            if (nearbyPlaces.size() == 0 && NetworkUtils.isOnline(getApplicationContext())) {
                reverseGeocode(location);
            } else {
                showCoordinatesText(location);
            }
        }
    }

    // Flag and show mock locations
    private void checkMockLocation() {
        // Below API 18 fakeLocation is left unchanged. A mock position also turns the place text
        // red and hides the dropdown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (currentLocation.isFromMockProvider()) {
                fakeLocation = true;
                locationTextView.setText(getString(R.string.fake_location_detected));
                locationTextView.setTextColor(getResources().getColor(R.color.colorRed));
                dropDownList.setVisibility(View.GONE);
            } else {
                fakeLocation = false;
                locationTextView.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Must run after setContentView and before applyTheme, which styles these views. The adapter
     * starts with the initial nearbyPlaces list; later lists are passed through setItems.
     */
    private void bindViews() {
        settingsButton = (ImageButton) findViewById(R.id.settings_btn);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        leaveAlertView = (TextView) findViewById(R.id.leave_alert);
        headerTitleView = (TextView) findViewById(R.id.header_title);
        lastCheckinView = (TextView) findViewById(R.id.lastCheckinTxt);
        accountNameView = (InputTextView) findViewById(R.id.account_name);
        findViewById(R.id.view1);
        circleOne = findViewById(R.id.circle1);
        circleTwo = findViewById(R.id.circle2);
        circleThree = findViewById(R.id.circle3);
        pulseAnimationView = findViewById(R.id.pulseAnimationView);
        firstLayer = findViewById(R.id.first_layer);
        secondLayer = findViewById(R.id.second_layer);
        locationTextView = (TextView) findViewById(R.id.geoLocationTxt);
        dropDownList = (ListView) findViewById(R.id.dropDown);
        // set adapter to list view
        dropDownAdapter = new GeofenceListAdapter(this, nearbyPlaces);
        dropDownList.setAdapter(dropDownAdapter);
        locationSettingsHelper = new LocationEnabler(this);
        pageLayout = (RelativeLayout) findViewById(R.id.attnd_page_layout);
        typefaces = FontProvider.getInstance(getApplicationContext());
        locationTextView.setText(R.string.searching_for_location);
        tripMeterWarning = (LinearLayout) findViewById(R.id.ll_tripmetre_warning);

        mapFragmentView = findViewById(R.id.mapFragment);
        checkInButton = findViewById(R.id.checkInBtn);
        checkInButton.setOnClickListener(this);
        locationTextView.setOnClickListener(this);
        dropDownList.setOnItemClickListener(this);

        // userDetails decides in updateMenuVisibility whether the inbox item is shown.
        userDetails = CacheStore.getJsonObject(this, "userDetails_" + getAccountId());
        // The battery dialog's buttons lead to onBatteryAllow and onBatteryDeny.
        batteryDialog = CalronoHelper.buildDialog(this, R.string.enable_battery_restrictions_msg, R.string.take_me_there,
                R.string.cancel, (dialogInterface, i) -> onBatteryAllow(dialogInterface, i), (dialogInterface, i) -> onBatteryDeny(dialogInterface, i), false);

        // tripMeterEnabled gates the trip-meter event sent on a marker check-in.
        tripMeterEnabled = CalronoHelper.isTrackingEnabled(getAccountId(), this);

    }

    /**
     * Called from onResume, so the banner reflects a battery setting changed while the screen was
     * in the background.
     */
    private void updateTripMeterWarning() {
        // shown when trip tracking is enabled while battery restrictions are on
        if (CalronoHelper.isTripTrackingEnabled(getAccountId(), getApplicationContext()) && BatteryOptimizationHelper.isBatteryRestricted(getApplicationContext())) {
            tripMeterWarning.setVisibility(View.VISIBLE);
        } else {
            tripMeterWarning.setVisibility(View.GONE);
        }
    }

    /*
    Checks the location mode: asks to enable location when it is off, shows the high accuracy
    dialog when another mode is used, and dismisses the prompts once high accuracy is on.
     */
    private void checkLocationMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting cannot be read, locationMode stays 0, the value of
                // LOCATION_MODE_OFF, so the enable prompt is shown.
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                // Location is turned off
                locationSettingsHelper.checkLocationSettings(102);
            } else if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                // Location mode is not set to high accuracy
                highAccuracyDialog.show();
            } else {
                // Location mode is high accuracy
                if (highAccuracyDialog != null && highAccuracyDialog.isShowing()) {
                    highAccuracyDialog.dismiss();
                }
                if (locationSettingsHelper.isDialogShowing()) {
                    locationSettingsHelper.dismissDialog();
                }

            }
        } else {
            // before KitKat
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty allowed-providers list counts as location off; any other value shows
            // nothing here.
            if (TextUtils.isEmpty(locationProviders)) {
                locationSettingsHelper.checkLocationSettings(102);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.attnd_main_menu, menu);
        // pass the menu to the base activity's account switcher
        getContentHelper().tintMenuIcons(menu);

        // The items are kept so updateMenuVisibility can change them.
        inboxMenuItem = menu.findItem(R.id.action_inbox);
        historyMenuItem = menu.findItem(R.id.action_history);

        updateMenuVisibility(true);
        return true;
    }

    private void updateMenuVisibility(boolean visibility) {
        // Non-managers, and users with no cached details, do not see the inbox item; the history
        // item is always shown.
        int isManager = userDetails != null ? userDetails.optInt("isManager", 0) : 0;
        if (isManager == 0) {
            // hide the manager option
            inboxMenuItem.setVisible(false);
        } else {
            inboxMenuItem.setVisible(true);
        }
        historyMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case R.id.action_history:
                openDayBreakup();
                result = true;
                break;
            case R.id.action_inbox:
                openUserBreakup();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openUserBreakup() {
        final Intent userBreakupintent = new Intent(this, UserBreakup.class);
        // The account details are passed as JSON text, and resetSession applies the slide-up
        // transition.
        userBreakupintent.putExtra("accountDetailsDto", accountDetails.toString());
        startActivity(userBreakupintent);
        resetSession();
    }

    private void openDayBreakup() {
        final Intent dayBreakupintent = new Intent(this, DayBreakup.class);
        dayBreakupintent.putExtra("accountDetailsDto", accountDetails.toString());
        // The day view opens in user view and is told whether check-in is enabled.
        dayBreakupintent.putExtra("viewType", Attnd.AppViewType.USER_VIEW);
        dayBreakupintent.putExtra("checkIn", checkinEnabled);
        startActivity(dayBreakupintent);
        resetSession();
    }

    @Override
    public void applyTheme() {
        // themeColors is set before applyTextColors reads it, and the toolbar must already be
        // bound, which is why bindViews runs first in onCreate.
        super.applyTheme();
        // activate GreyWhite material design theme
        themeColors = new GreyWhiteTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeColors);

        styleToolbar();
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.main_menu));
        applyTypefaces();
        applyTextColors();
    }


    private void applyTypefaces() {
        headerTitleView.setTypeface(typefaces.getMediumFont());
        lastCheckinView.setTypeface(typefaces.getRegularFont());
        accountNameView.setTypeface(typefaces.getRegularFont());
        locationTextView.setTypeface(typefaces.getMediumFont());
        leaveAlertView.setTypeface(typefaces.getMediumFont());
    }

    private void applyTextColors() {
        headerTitleView.setTextColor(themeColors.primaryTextColor);
        lastCheckinView.setTextColor(themeColors.secondaryTextColor);
        accountNameView.setTextColor(themeColors.primaryTextColor);
    }

    @Override
    public void onBackPressed() {
        // Same as exitToStart, except that super.onBackPressed closes the activity.
        if (isAppTopActivity()) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
        clearActivityState();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.geoLocationTxt) {
            // toggle the nearby places dropdown
            if (nearbyPlaces.size() > 1) {
                // With one place or none there is nothing to choose, so the tap does nothing; the
                // text background switches between the closed and open shapes.
                if (dropDownList.getVisibility() == View.VISIBLE) {
                    dropDownList.setVisibility(View.GONE);
                    locationTextView.setBackgroundResource(R.drawable.attendance_rounded_rect_text_bg);
                } else {
                    dropDownList.setVisibility(View.VISIBLE);
                    locationTextView.setBackgroundResource(R.drawable.attendance_semi_round_text_bg);
                }
            }
        } else if (id == R.id.ll_tripmetre_warning) {
            BatteryOptimizationHelper.showBatteryOptimizationDialog(this);
        } else if (id == R.id.settings_btn) {
            // Each tap builds a new settings dialog with the current account and theme.
            new AttendanceSettingsDialog(this, new SettingsOptions(), getAccountId(), themeColors).show();
        }
    }

    // Check if this activity is the only one in its task
    public boolean isAppTopActivity() {
        boolean isTop = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Looks at the first running task only: it counts when it holds one activity and that
            // activity is this class. Any exception, such as an empty task list, yields false.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
            if (taskInfo.get(0).numActivities == 1 &&
                    taskInfo.get(0).topActivity.getClassName().equals(getClass().getName())) {
                isTop = true;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return isTop;
    }

    private void clearActivityState() {
        TransitionUtil.fadeInSlideRight(this);
    }

    private void resetSession() {
        TransitionUtil.slideBottomToCenter(this);
    }

    /**
     * Sends the two heartbeat broadcasts through the application context, with no extras and no
     * reply expected.
     */
    private void sendHeartbeats() {
        Intent gtalkHeartIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        Intent mcsHeartIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        getApplicationContext().sendBroadcast(gtalkHeartIntent);
        getApplicationContext().sendBroadcast(mcsHeartIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper gets the result with no extra listener; 201 is the request code used by
        // requestMissingPermissions and hasLocationPermission.
        permissionHelper.onRequestPermissionsResult(requestCode, null, permissions, grantResults);
    }

    /**
     * The filter actions must match the broadcasts the receivers expect. Must run before
     * computeDropDownWidth, which fills displayMetrics, and before refreshAttendanceState, which
     * uses the controllers.
     */
    private void initFields() {
        permissionHelper = new PermissionHelper(this);
        displayMetrics = new DisplayMetrics();
        timerController = new StartPageController(this);
        stateController = new StopPageController(this);
        attendanceActionFilter = new IntentFilter("reverAttendanceActionBroadcastReceiver");
        providersFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        sessionManager = new AutoLogoutHelper(this, getAccountId());
    }

    // Ask for missing location permissions; background location goes through an explanation dialog first
    private void checkPermissions() {
        // locationTracker is created even when permissions are missing; onMapReady, onResume and
        // onPause all use it, so it must exist before those run.
        locationTracker = new LocationTracker(this, locationListener, "AttendanceMainActivity", false, getAccountId(), false);
        if (locationTracker.getPermissionsToRequest().size() > 0) {
            if (locationTracker.getPermissionsToRequest().contains("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                LocationPermissionDialogFragment.newInstance().show(getSupportFragmentManager(), "PERM_DIAL");
            } else {
                requestMissingPermissions();
            }
        }
    }

    private void requestMissingPermissions() {
        // Copies the list into the array form that ActivityCompat.requestPermissions takes.
        ArrayList<String> missingPermissions = locationTracker.getPermissionsToRequest();
        String[] permissions = new String[missingPermissions.size()];
        for (int i = 0; i < missingPermissions.size(); i++) {
            permissions[i] = missingPermissions.get(i);
        }
        ActivityCompat.requestPermissions(this, permissions, 201);
    }

    @Override
    public void onPermissionChosen(boolean allowed) {
        // Declining the background-location explanation closes the screen without requesting
        // anything.
        if (allowed) {
            requestMissingPermissions();
        } else {
            finish();
        }
    }

    // Reads the workday profile: office locations apply when swiping is limited to offices
    private void loadWorkdayProfile() {
        // Only the first profile is read. The assignment inside the if both stores
        // swipe_at_office_locations_only and tests it, so office locations are loaded only when it
        // is true. A missing cache entry leaves office-only swiping off.
        JSONArray profiles = CacheStore.getJsonArray(getApplicationContext(), "workdayProfiles_" + getAccountId());
        if (profiles != null) {
            JSONObject profile = profiles.optJSONObject(0);
            if (swipeAtOfficeOnly = profile.optBoolean("swipe_at_office_locations_only")) {
                officeLocationsArray = profile.optJSONArray("office_locations");
            }
        }
    }

    private void initMap() {
        ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);
        // When offline at start, the inherited networkReceiver is called directly with an empty
        // intent so its offline handling runs now rather than on the next change.
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            networkReceiver.onReceive(getApplicationContext(), new Intent());
        }
    }

    // Requires automatic time; otherwise prompts the user
    private boolean checkLocationEnabled() {
        // Checks that automatic time is on; when it is off it shows the auto-time dialog with
        // request code 250 and returns false.
        if (!CalronoHelper.isAutoTimeEnabled(this)) {
            Attnd.showAutoTimeDialog(this, 250);
            return false;
        } else {
            return true;
        }
    }

    public void requestAttendanceAction(String action, PageController controller) {
        // Hides the first button layer until updateButtonState restores it. Biometric-only
        // accounts are refused first; otherwise the action needs an available location, automatic
        // time and locationInfo, which exists only after the first location. Each refusal calls
        // showPage to restore the page and shows a toast.
        firstLayer.setAlpha(0f);
        boolean canProceed = Attnd.isLocationAvailable(this) && checkLocationEnabled();
        if (attendanceType != null && attendanceType.equals("biometric")) {
            controller.showPage();
            Toast.makeText(getApplicationContext(), "Only Biometric enabled for this account", Toast.LENGTH_SHORT).show();
        } else if (canProceed && locationInfo != null) {
            performAction(action, controller);
        } else {
            controller.showPage();
            Toast.makeText(getApplicationContext(), "Location Unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("calrono", "AttendanceMainActivity.onResume()");
        // An auto logout that happened while in the background is applied before anything else.
        if (sessionManager.isAutoLoggedOut()) {
            handleAutoLogout();
        }
        // Receivers are registered here and unregistered in onPause.
        registerReceivers();
        resumeState();
        checkLocationMode();
        updateTripMeterWarning();
        // Before the map is ready, updates are left to onMapReady through loadOfficeLocations.
        if (googleMap != null) {
            lastActionTime = new DateTime();
            locationTracker.startLocationUpdates();
        }
        Attnd.updateAttendanceNotification(getApplicationContext(), getAccountId());
    }

    private void resumeState() {
        // Restarts the timer or ticker that stopActiveState stopped in onPause, for whichever
        // controller setActiveState stored.
        if (activeAction instanceof StopPageController) {
            ((StopPageController) activeAction).showLoggedInTime(false);
        } else if (activeAction instanceof ResumeState) {
            ((ResumeState) activeAction).startResume(false);
        }
    }

    private void registerReceivers() {
        registerReceiver(actionReceiver, attendanceActionFilter);
        registerReceiver(providerChangeReceiver, providersFilter);
        IntentFilter autoLogoutFilter = new IntentFilter("broadcast_attnd_autologout");
        registerReceiver(autoLogoutReceiver, autoLogoutFilter);
    }

    // Check permission again, and display request prompt if allowed
    boolean hasLocationPermission() {
        // Also shows the permission prompt when the permission is missing, with request code 201.
        return permissionHelper.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 201);
    }

    // Selecting a nearby place moves the location to it
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen place's coordinates replace currentLocation. The new Location carries only
        // latitude and longitude, so the next action records accuracy 0 and a mock flag of false;
        // the marker is redrawn but the camera does not move.
        selectedIndex = position;
        JSONObject selectedPlace = nearbyPlaces.get(position);
        locationTextView.setText(selectedPlace.optString("name"));
        dropDownList.setVisibility(View.GONE);
        locationTextView.setBackgroundResource(R.drawable.attendance_rounded_rect_text_bg);
        JSONArray coordArray = selectedPlace.optJSONArray("coordinates");
        Location location = new Location("fused");
        location.setLatitude(coordArray.optDouble(1));
        location.setLongitude(coordArray.optDouble(0));
        currentLocation = location;
        updateMarkerForState(new LatLng(coordArray.optDouble(1), coordArray.optDouble(0)));
    }

    private void reverseGeocode(Location location) {
        // The task shows the result itself and, when the device geocoder finds nothing, falls back
        // to AppUtils.reverseGeocode through AddressCallback.
        ReverseGeocodeTask task = new ReverseGeocodeTask(AttendanceMainActivity.this, location);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);

    }

    /**
     * Called from ReverseGeocodeTask and AddressCallback. The place text is replaced only when no
     * place is listed, while a found address is stored in locationInfo for the next action's
     * display_location. With no address, the coordinates are shown instead.
     */
    final void applyReverseGeocodeResult(JSONObject addressData, Location location) {
        if (addressData != null && !addressData.optString("address").equals("")) {
            if (nearbyPlaces.size() == 0) {
                locationTextView.setText(addressData.optString("address"));
            }
            CalronoHelper.putSafe(locationInfo, "address", addressData.optString("address"));
        } else {
            showCoordinatesText(location);
        }
    }

    // Adds the first Google Places result to the nearby places
    private void onPlacesResult(String response, int statusCode) {
        if (statusCode == 200) {
            JSONObject placesResponse = CalronoHelper.parseJson(response);
            if (placesResponse.optString("status").equals("OK")) {
                JSONArray resultsArray = placesResponse.optJSONArray("results");
                if (resultsArray != null) {
                    // Only the first result is used. Coordinates are stored longitude first,
                    // matching office entries, so onItemClick can read either kind.
                    JSONObject place = resultsArray.optJSONObject(0);
                    JSONObject geometry = place.optJSONObject("geometry");
                    JSONObject location = geometry.optJSONObject("location");

                    JSONObject placeJson = CalronoHelper.buildJson("name", place.optString("name"),
                            "address", place.optString("vicinity"));
                    JSONArray coordinates = new JSONArray();
                    try {
                        coordinates.put(location.optDouble("lng"));
                        coordinates.put(location.optDouble("lat"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CalronoHelper.putSafe(placeJson, "coordinates", coordinates);
                    CalronoHelper.putSafe(placeJson, "_id", place.optString("place_id"));
                    CalronoHelper.putSafe(placeJson, "type", "google_places");
                    CalronoHelper.putSafe(placeJson, "sub_type", place.optJSONArray("types"));
                    nearbyPlaces.add(placeJson);
                }
            }
        }
        // Called for every outcome; when no place was added it does nothing, leaving the address
        // or coordinates already shown.
        showFirstNearby();
    }

    /**
     * Cancels the pending minute tick; setActiveState calls it before scheduling, so only one tick
     * chain runs.
     */
    public void stopRefreshing() {
        handler.removeCallbacks(refreshRunnable);
    }

    public void setActiveState(PageController activeState) {
        activeAction = activeState;
        stopRefreshing();
        handler.postDelayed(refreshRunnable, 60 * 1000);
    }

    /**
     * Ticks the active controller once a minute and schedules itself again until stopRefreshing
     * removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            activeAction.tick();
            handler.postDelayed(refreshRunnable, 60 * 1000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        stopActiveState();
        // Pause location updates
        locationTracker.stopLocationUpdates();
        // unregisterReceiver throws when a receiver is not registered, so failures are caught and
        // logged.
        try {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(providerChangeReceiver);
            unregisterReceiver(autoLogoutReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the stop page's timer when the activity is destroyed.
        stateController.stopTimer();
    }

    /**
     * Created on the first call; only coordinates and accuracy are replaced, so an address from an
     * earlier lookup stays until a new lookup succeeds.
     */
    private void updateLocationInfo(Location location) {
        if (locationInfo == null) {
            locationInfo = new JSONObject();
        }
        CalronoHelper.putSafe(locationInfo, "latitude", location.getLatitude());
        CalronoHelper.putSafe(locationInfo, "longitude", location.getLongitude());
        CalronoHelper.putSafe(locationInfo, "accuracy", location.getAccuracy());
    }

    /**
     * Counterpart of resumeState, called from onPause.
     */
    private void stopActiveState() {
        if (activeAction instanceof StopPageController) {
            ((StopPageController) activeAction).stopTimer();
        } else if (activeAction instanceof ResumeState) {
            ((ResumeState) activeAction).stopTicker();
        }
    }

    /**
     * Applies the screen side of a logout without writing an action: completes the logout swipe,
     * clears checkedIn, removes the saved geofence and, with check-in on, resets the check-in text
     * and marker. The marker is redrawn only when a position is known.
     */
    private void handleAutoLogout() {
        // complete the swipe animation
        stateController.getSwipeController("logout")
                .completeSwipe();
        stateController.getSwipeController("logout").notifyServiceStop();
        // reset flags for next swiping
        checkedIn = false;
        removeGeofence();
        if (checkinEnabled) {
            checkedInHere = false;
            lastCheckinView.setText("");
            if (currentLocation != null) {
                showMarker(new LatLng(currentLocation.getLatitude(),
                                currentLocation.getLongitude()),
                        getString(R.string.you_are_here),
                        R.drawable.location_marker_vector, true);
            }
        }
    }

    // Auto logout callback receiver - Resets attendance state
    BroadcastReceiver autoLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAutoLogout();
        }
    };

    // Builds the dialog prompting to change location mode to High accuracy
    public void showHighAccuracyDialog() {
        // Builds the dialog without showing it; checkLocationMode shows it. The message is bold
        // from the last occurrence of the "under" string to its end, and the dialog is not
        // cancelable, so back does not dismiss it.
        highAccuracyDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.switch_to_high_accuracy_dialog, null);
        Button positiveBtn = (Button) dialogView.findViewById(R.id.positiveBtn);
        Button negativeBtn = (Button) dialogView.findViewById(R.id.negativeBtn);
        TextView messageTv = (TextView) dialogView.findViewById(R.id.message);
        SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.switch_location_mode_txt));
        int under = spannable.toString().lastIndexOf(getString(R.string.under));
        int highAccuracy = spannable.length();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), under, highAccuracy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        highAccuracyDialogBuilder.setView(dialogView);
        messageTv.setText(spannable);
        highAccuracyDialog = highAccuracyDialogBuilder.create();
        if (highAccuracyDialog.getWindow() != null)
            highAccuracyDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        highAccuracyDialog.setCancelable(false);
        positiveBtn.setOnClickListener(view -> openLocationSettings(view));
    }

    private void openLocationSettings(View view) {
        // Opens the system location settings and dismisses the prompt; checkLocationMode in
        // onResume shows it again if the mode is still not high accuracy.
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
        highAccuracyDialog.dismiss();
    }

    /**
     * Logs the cancellation before dismissing.
     */
    private void onBatteryDeny(DialogInterface a, int position) {
        BatteryOptimizationHelper.logPopupCancelled(getApplicationContext());
        dismissBatteryDialog();
    }

    private void dismissBatteryDialog() {
        // Dismisses only while showing and while the activity is not finishing.
        if (batteryDialog != null && batteryDialog.isShowing()) {
            if (!isFinishing()) {
                batteryDialog.dismiss();
            }
        }
    }

    private void onBatteryAllow(DialogInterface a, int position) {
        BatteryOptimizationHelper.openBatteryOptimizationSettings(getApplicationContext());
        dismissBatteryDialog();
    }


    /**
     * The sync dialog's cancel button finishes the activity.
     */
    private void cancelSync(View v) {
        finish();
    }

    /**
     * Posts the user and account as a JSON string in the multipart field bulkData. Every failure
     * path, whether network error, other failure, server error, unsuccessful or incomplete
     * response, shows a toast and closes the screen.
     */
    public void uploadBulkData() {
        JSONObject jsonData = new JSONObject();
        CalronoHelper.putSafe(jsonData, "user", getUserId());
        CalronoHelper.putSafe(jsonData, "accountId", getAccountId());
        CalronoHelper.putSafe(jsonData, "newAttendanceAction", 1);
        MultipartBody.Builder mFormBuilder = new MultipartBody.Builder();
        mFormBuilder.setType(MultipartBody.FORM);
        mFormBuilder.addFormDataPart("bulkData", jsonData.toString());
        MultipartBody reqBody = mFormBuilder.build();
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext())
                .create(ApiService.class);
        apiService.getLastSession(reqBody).enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String serverResponse) {
                Toast.makeText(getApplicationContext(), serverResponse, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onSuccess(okhttp3.ResponseBody res) {
                JSONObject response;
                try {
                    // A body that cannot be read becomes an empty object, which then takes the
                    // failure branch.
                    response = CalronoHelper.parseJson(res.string());
                } catch (Exception e) {
                    response = new JSONObject();
                }
                // With history, the returned break_ups are stored as pending actions and the flag
                // is set true, so refreshAttendanceState then finds stored actions; without
                // history the flag is set false, so the next refresh shows the start page instead
                // of syncing again.
                if (response.optBoolean("success") == true) {
                    if (response.optJSONObject("result") != null && response.optJSONObject("result").optJSONObject("attendance_data") != null) {
                        final JSONObject syncResponse = response;
                        if (response.optJSONObject("result").optBoolean("attendance_history_present") == true) {
                            // save returned break ups in db
                            new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {
                                @Override
                                public Boolean runInBackground(Void... voids) {
                                    AppDatabase.getInstance(getApplicationContext()).insertPendingActions(
                                            syncResponse.optJSONObject("result").optJSONObject("attendance_data").optJSONArray("break_ups"),
                                            syncResponse.optString("accountId"), true
                                    );
                                    // Afterwards save a flag in the account cache
                                    saveHistoryPresent(syncResponse.optString("accountId"), true);

                                    return true;
                                }

                                @Override
                                public void onResult(Boolean result) {
                                    if (syncDialog != null) {
                                        syncDialog.dismiss();
                                    }
                                    refreshAttendanceState();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    if (syncDialog != null) {
                                        syncDialog.dismiss();
                                    }
                                    Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }, new Void[0]);
                        } else {
                            new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {
                                @Override
                                public Boolean runInBackground(Void... voids) {
                                    saveHistoryPresent(syncResponse.optString("accountId"), false);
                                    return true;
                                }

                                @Override
                                public void onResult(Boolean result) {
                                    if (syncDialog != null) {
                                        syncDialog.dismiss();
                                    }
                                    refreshAttendanceState();
                                }

                                @Override
                                public void onError(Throwable error) {

                                }
                            }, new Void[0]);

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Updates this account's entry in the cached accountDetails list and writes the list back;
     * with no matching account nothing is written.
     */
    private void saveHistoryPresent(String accountId, boolean historyPresent) {
        JSONArray accountsList = CacheStore.getJsonArray(getApplicationContext(), "accountDetails");
        if (accountsList != null) {
            for (int i = 0; i < accountsList.length(); i++) {
                if (accountsList.optJSONObject(i).optString("accountId").equals(accountId)) {
                    CalronoHelper.putSafe(accountsList.optJSONObject(i), "attendance_history_present", historyPresent);
                    CacheStore.put(getApplicationContext(), "accountDetails", accountsList);
                    return;
                }
            }
        }
    }

    /**
     * The dialog stays up until an upload callback dismisses it or its cancel button finishes the
     * activity; the upload starts right after it is shown.
     */
    private void showSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // not cancelable, so the user can't dismiss the sync dialog
        builder.setCancelable(false);
        View layout = getLayoutInflater().inflate(R.layout.attendance_sync_dialog, null);
        TextView cancelTv = (TextView) layout.findViewById(R.id.cancelBtn);

        cancelTv.setOnClickListener(view -> cancelSync(view));

        builder.setView(layout);
        syncDialog = builder.create();
        syncDialog.setCanceledOnTouchOutside(false);
        syncDialog.show();
        uploadBulkData();
    }
}
