/*
 * Lets the user pick, view or confirm a location on a Google map and hands it back to the caller
 * as JSON. onCreate binds views, reads intent extras and asks for the map. Once the map is ready
 * the screen does one of three things: it shows a fixed point ("disply"), centers on a passed
 * location, or starts device location updates. Device readings, camera drags (resolved through
 * ReverseGeocodeTask one second after the camera settles) and Places autocomplete picks all end in
 * showLocation, which stores coordinates, address, altitude and the mock flag in shared fields.
 * The done action packs those fields through returnResult with result code 1, and back returns 0.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.location.LocationEnabler;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.systemapps.attendance.LocationTracker;
import mobi.calrono.appsv2.AttendanceLocationCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedMapActivity extends FeedBaseActivity implements
        GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {
    LocationManager locationManager;
    GoogleMap map;
    SupportMapFragment mapFragment;
    TextView addressView;
    ImageView clearButton;
    String action;
    /**
     * Location passed in through the "location" extra. It is null when that extra is absent or not
     * valid JSON, and its "action" key is used only when no "action" extra is given.
     */
    JSONObject locationJson;
    ProgressBar loader;
    /**
     * Place name from an autocomplete pick; showLocation sets it to "" for every other source.
     */
    String placeName;
    /**
     * Address text shown to the user and returned as "location"; the clear button and a failed
     * fallback lookup set it to "".
     */
    String locationText;
    String field;
    String fieldId;
    /**
     * Null before any point is shown and empty after the clear button. Otherwise it holds
     * [latitude, longitude], and the done button only returns a result when it has values.
     */
    JSONArray latLngArray;
    /**
     * The "field" extra parsed as JSON; when non-null, its serialized form is what returnResult
     * sends back under "field".
     */
    JSONObject fieldJson;
    Geocoder geocoder;
    private ImageView marker;
    private LinearLayout searchLayout;
    /**
     * False only in display mode, where the menu shows navigate instead of done.
     */
    private boolean searchEnabled;
    /**
     * Zoom for programmatic camera moves; it starts at 15 and becomes the map's maximum zoom after
     * the first camera idle in create mode.
     */
    private float zoom;
    private Handler handler;
    private LocationTracker locationHelper;
    /**
     * Most recent reverse-geocode task, kept so that a newer request or the start of a camera drag
     * can cancel it.
     */
    private AsyncTask<LatLng, Void, JSONObject> geocodeTask;
    /**
     * From the "myLocOnly" extra: it hides search, clear and the center pin, turns off
     * drag-to-pick, and hides done when the reading is mocked.
     */
    boolean myLocationOnly;
    /**
     * Mock flag and altitude of the Location last passed to showLocation; each call resets them to
     * false and 0 first.
     */
    boolean mockLocation;
    double altitude = 0;

    /**
     * Receives readings from LocationTracker; it uses map, geocoder and zoom, so it relies on
     * onMapReady having set the map and geocoder.
     */
    AttendanceLocationCallback locationListener = new AttendanceLocationCallback() {
        @Override
        public void onAttendanceChanged(LocationData locationData) {

        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // The address is resolved on this thread with the geocoder built in onMapReady.
                // Fake detection is on here, so a mocked reading shows a warning instead of the
                // address.
                String address = getAddressFromLocation(location);
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                showLocation(latLng, address, "", location, true);
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                FeedMapActivity.this.map.moveCamera(update);
                loader.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens Places autocomplete only when a network is reachable; without one it shows a toast and
     * resets the hint. Any exception while building or starting the intent is caught.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                try {
                    // Places has to be initialized in the process before an autocomplete intent
                    // can be built, so this runs only on first use.
                    if (!Places.isInitialized()) {
                        Places.initialize(getApplicationContext(), getString(R.string.dev_places_key));
                    }

                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

                    // Start the autocomplete intent.
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.OVERLAY, fields)
                            .build(getApplicationContext());
                    // Request code 178 is matched in onActivityResult, which reads the chosen
                    // Place.
                    startActivityForResult(intent, 178);
                } catch (Exception e) {
                    // Failures to open the autocomplete screen are ignored.
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_SHORT).show();
                addressView.setHint(R.string.seach_address_hint);
            }
        }
    };

    /**
     * When location services are off, the user is asked to enable them instead of updates being
     * started.
     */
    private void requestLocation() {
        if (CalronoHelper.isLocationEnabled(this)) {
            startLocationUpdates();
        } else
            showLocationDialog();
    }

    private void reverseGeocode(LatLng latLng, Location location) {
        // Lookup is skipped only when both latitude and longitude are 0. Any other point cancels an unfinished
        // task first; a cancelled AsyncTask does not run onPostExecute, so a stale address cannot
        // overwrite a newer one.
        if (latLng.latitude != 0 || latLng.longitude != 0) {
            if (geocodeTask != null) {
                if (geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
                    geocodeTask.cancel(true);
                }
            }
            geocodeTask = new ReverseGeocodeTask(this, latLng, location);
            geocodeTask.execute(latLng);
        }
    }

    /**
     * An explicit "action" extra takes precedence over the "action" key inside the "location"
     * JSON. The raw "field" string is kept alongside its parsed form.
     */
    private void readIntentExtras() {
        fieldJson = CalronoHelper.parseJson(getIntent().getStringExtra("field"));
        fieldId = getIntent().getStringExtra("fieldId");
        field = getIntent().getStringExtra("field");
        myLocationOnly = getIntent().getBooleanExtra("myLocOnly", false);
        try {
            if (getIntent().getStringExtra("action") != null)
                action = getIntent().getStringExtra("action");
            if (getIntent().getStringExtra("location") != null) {
                // A malformed "location" string throws here and leaves locationJson null, so the
                // map then falls through to requesting a device location.
                locationJson = new JSONObject(getIntent().getStringExtra("location"));
                if (action == null) {
                    action = locationJson.optString("action");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    private void startLocationUpdates() {
        locationHelper.startLocationUpdates();
    }

    /**
     * All map wiring waits for getMapAsync to deliver the map. onRequestPermissionsResult runs
     * this again after a grant, which completes the wiring skipped by the early return below.
     */
    private void setupMap() {
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                FeedMapActivity.this.geocoder = new Geocoder(FeedMapActivity.this, Locale.US);
                if (googleMap != null) {
                    FeedMapActivity.this.map = googleMap;
                    if (googleMap == null)
                        getSupportFragmentManager().findFragmentById(R.id.map).getView().setVisibility(View.GONE);
                    if (FeedMapActivity.this.map != null) {
                        // Continues when either fine or coarse location is granted. With neither
                        // granted, it asks for fine location and returns before any listener is
                        // set.
                        if (Build.VERSION.SDK_INT >= 23 &&
                                (ContextCompat.checkSelfPermission(FeedMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(FeedMapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                            return;
                        }
                        FeedMapActivity.this.map.setMyLocationEnabled(true);
                        FeedMapActivity.this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                            @Override
                            public boolean onMyLocationButtonClick() {
                                loader.setVisibility(View.VISIBLE);
                                FeedMapActivity.this.requestLocation();
                                // Returning false lets the map also run its default camera move to
                                // the user's position after the loader is shown.
                                return false;
                            }
                        });
                        // Display mode: a locationJson with action "disply" gets a fixed marker
                        // and its stored "location" text. Editing controls are removed, and the
                        // menu is rebuilt so that navigate replaces done.
                        if (FeedMapActivity.this.locationJson != null && FeedMapActivity.this.locationJson.length() != 0 && FeedMapActivity.this.locationJson.optString("action").equalsIgnoreCase("disply")) {
                            searchEnabled = false;
                            invalidateOptionsMenu();
                            FeedMapActivity.this.searchLayout.setVisibility(View.VISIBLE);
                            FeedMapActivity.this.addressView.setVisibility(View.VISIBLE);
                            FeedMapActivity.this.clearButton.setVisibility(View.GONE);
                            FeedMapActivity.this.loader.setVisibility(View.GONE);
                            FeedMapActivity.this.map.setOnMyLocationButtonClickListener(null);
                            FeedMapActivity.this.addressView.setOnClickListener(null);
                            if (FeedMapActivity.this.map != null) {
                                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(FeedMapActivity.this.locationJson.optDouble("latitude"), FeedMapActivity.this.locationJson.optDouble("longitude")), FeedMapActivity.this.zoom);
                                FeedMapActivity.this.map.moveCamera(update);
                                GoogleMap map = FeedMapActivity.this.map;
                                MarkerOptions options = new MarkerOptions();
                                options.position(new LatLng(FeedMapActivity.this.locationJson.optDouble("latitude"), FeedMapActivity.this.locationJson.optDouble("longitude")));
                                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.map_pointer_vector));
                                options.icon(icon);
                                map.addMarker(options);
                                // The drawn map marker takes over from the center-pin view, which
                                // becomes invisible but keeps its layout space.
                                FeedMapActivity.this.marker.setVisibility(View.INVISIBLE);
                                // With no idle listener, moving the camera here never starts an
                                // address lookup.
                                FeedMapActivity.this.map.setOnCameraIdleListener(null);
                                locationText = FeedMapActivity.this.locationJson.optString("location");
                                FeedMapActivity.this.addressView.setText(locationText);
                            }
                        } else if (FeedMapActivity.this.map != null && FeedMapActivity.this.locationJson != null && !FeedMapActivity.this.locationJson.optString("location").equals("")) {
                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(FeedMapActivity.this.locationJson.optDouble("latitude"), FeedMapActivity.this.locationJson.optDouble("longitude")), FeedMapActivity.this.zoom);
                            FeedMapActivity.this.map.animateCamera(update);
                            showLocation(new LatLng(FeedMapActivity.this.locationJson.optDouble("latitude"), FeedMapActivity.this.locationJson.optDouble("longitude")), locationJson.optString("location"), "", null, false);
                            loader.setVisibility(View.GONE);
                        } else {
                            // With no saved location, a device location is requested either way;
                            // the loader only appears when a network is reachable.
                            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                loader.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_SHORT).show();
                                addressView.setHint(R.string.seach_address_hint);
                            }
                            requestLocation();
                        }
                        if (FeedMapActivity.this.map != null) {
                            FeedMapActivity.this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                }
                            });
                        }
                        if (FeedMapActivity.this.map != null) {
                            FeedMapActivity.this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                }
                            });
                            // Drag-to-pick below is wired only when action is "create" and the
                            // screen is not limited to the user's own location; every other mode
                            // stops here.
                            if (!FeedMapActivity.this.action.equals("create") || myLocationOnly) {
                                return;
                            }
                            // Each camera move start cancels an unfinished lookup and re-registers
                            // the idle listener, which showLocation clears once a point is shown,
                            // so one lookup follows each drag.
                            FeedMapActivity.this.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

                                @Override
                                public void onCameraMoveStarted(int i) {
                                    if (geocodeTask != null) {
                                        if (geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            geocodeTask.cancel(true);
                                            loader.setVisibility(View.GONE);
                                        }
                                    }
                                    FeedMapActivity.this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                                        @Override
                                        public void onCameraIdle() {
                                            // From the first idle on, programmatic moves such as
                                            // autocomplete jumps use the map's maximum zoom
                                            // instead of 15.
                                            zoom = FeedMapActivity.this.map.getMaxZoomLevel();
                                            // The lookup of the center point waits one second
                                            // after the camera settles. A later idle posts another
                                            // runnable, and reverseGeocode cancels the task left
                                            // unfinished by the earlier one.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()) {
                                                        // getMyLocation may return null; showLocation then
                                                        // leaves altitude at 0 and the mock flag false.
                                                        reverseGeocode(FeedMapActivity.this.map.getCameraPosition().target, FeedMapActivity.this.map.getMyLocation());
                                                    }
                                                }
                                            }, 1000);

                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void createLocationHelper() {
        // The tracker is tagged with this class's simple name and the account id, and its readings
        // arrive in locationListener.
        locationHelper = new LocationTracker(this, locationListener, FeedMapActivity.class.getSimpleName(), true, getAccountId());
    }

    private void bindViews() {
        loader = (ProgressBar) findViewById(R.id.gettingLocationLoader);
        addressView = (TextView) findViewById(R.id.searchTextView);
        clearButton = (ImageView) findViewById(R.id.clearAddress);
        searchLayout = (LinearLayout) findViewById(R.id.searchTextlayout);
        marker = (ImageView) findViewById(R.id.marker);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
    }

    /**
     * Every chosen point passes through here: the coordinates are stored, idle-triggered lookups
     * stop, and the address view is updated. With fake detection on and a mocked Location, the
     * warning replaces the address and the menu is rebuilt. A null or empty address shows the
     * coordinates instead, while locationText still takes the given address.
     */
    final void showLocation(LatLng latLng, String address, String placeName, Location location, boolean ISfakeDetectionEnable) {
        mockLocation = false;
        altitude = 0;
        latLngArray = new JSONArray();
        // Clearing the idle listener keeps the camera moves that follow a shown point from
        // starting another lookup; the next drag re-registers it.
        map.setOnCameraIdleListener(null);
        this.placeName = placeName;
        try {
            // Index 0 holds latitude and index 1 holds longitude; returnResult reads them back as latitude and
            // longitude.
            latLngArray.put(latLng.latitude);
            latLngArray.put(latLng.longitude);
            // JSONArray.put throws for NaN or infinite values. In that case this block is skipped,
            // the array stays short, and altitude and the mock flag keep their reset values.
            if (location != null) {
                altitude = location.getAltitude();
                // isFromMockProvider needs API 18, so on older devices mockLocation stays false.
                if (Build.VERSION.SDK_INT >= 18)
                    mockLocation = location.isFromMockProvider();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addressView.setVisibility(View.VISIBLE);
        // The clear button only appears when the user may choose other places.
        if (!myLocationOnly) {
            clearButton.setVisibility(View.VISIBLE);
        }
        locationText = address;
        addressView.setTextColor(getResources().getColor(R.color.grey_text_clr));
        if (ISfakeDetectionEnable && mockLocation) {
            addressView.setText(getString(R.string.fake_location_detected));
            addressView.setTextColor(getResources().getColor(R.color.colorRed));
            invalidateOptionsMenu();
        } else if (address != null && !address.equals(""))
            addressView.setText(address);
        else {
            addressView.setText(getString(R.string.couldnt_fetch_address) + "\n" + getString(R.string.coordinates_, latLng.latitude, latLng.longitude));
        }
    }

    /**
     * Cancel closes the whole screen. Confirm asks LocationEnabler to check location settings with
     * request code 103, whose result onActivityResult handles.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedMapActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        RelativeLayout cancelBTN = (RelativeLayout) dialogView.findViewById(R.id.btn_cancel);
        RelativeLayout doneBTN = (RelativeLayout) dialogView.findViewById(R.id.btDone);
        message.setText(R.string.enable_location_alert);
        dialog.show();
        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        doneBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new LocationEnabler(FeedMapActivity.this).checkLocationSettings(103);
            }
        });
    }

    String getAddressFromLocation(Location location) {
        List<Address> secondary_address = new ArrayList<>();
        String addressText = "";
        if (location != null) {
            try {
                secondary_address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (secondary_address != null && secondary_address.size() != 0) {
                // The bound is inclusive; a max index of -1, meaning no lines, skips the loop and
                // leaves "".
                for (int j = 0; j <= secondary_address.get(0).getMaxAddressLineIndex(); j++) {

                    addressText = addressText + secondary_address.get(0).getAddressLine(j);
                    if (j != secondary_address.get(0).getMaxAddressLineIndex())
                        addressText = addressText + ", ";
                }

            }
        }
        return addressText;
    }

    /**
     * Draws a drawable at its intrinsic size into an ARGB_8888 bitmap, which the display-mode
     * marker icon uses. Below Lollipop the drawable is wrapped and mutated through DrawableCompat
     * first. A drawable whose intrinsic width or height is -1 makes createBitmap throw.
     */
    public Bitmap getBitmapFromDrawable(int drawableId) {
        Drawable anyDrawable = ContextCompat.getDrawable(getApplicationContext(), drawableId);
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(anyDrawable).mutate();
        } else {
            drawable = anyDrawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Packs name, location text, coordinates, mock flag and altitude into a JSON string under
     * "data", with result code 1; the done handler finishes the activity right after. Coordinates
     * are left out while latLngArray is null or empty.
     */
    public void returnResult() {
        JSONObject locationJson = new JSONObject();
        CalronoHelper.putSafe(locationJson, "name", placeName);
        CalronoHelper.putSafe(locationJson, "location", locationText);
        if (latLngArray != null && latLngArray.length() > 0) {
            // Indexes 0 and 1 follow the [latitude, longitude] order that showLocation writes.
            CalronoHelper.putSafe(locationJson, "latitude", latLngArray.optDouble(0));
            CalronoHelper.putSafe(locationJson, "longitude", latLngArray.optDouble(1));
        }
        CalronoHelper.putSafe(locationJson, "mock_location", mockLocation);

        CalronoHelper.putSafe(locationJson, "altitude", altitude);
        Intent data = new Intent();
        data.putExtra("data", locationJson.toString());
        if (fieldId != null && !fieldId.equals("")) {
            data.putExtra("fieldId", fieldId);
        }
        if (field != null && !field.equals("")) {
            data.putExtra("field", field);
        }
        // When the "field" extra parsed as JSON, its serialized form replaces the raw string put
        // just above.
        if (fieldJson != null)
            data.putExtra("field", fieldJson.toString());
        setResult(1, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 178) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                String loc = place.getAddress();
                LatLng latLng = place.getLatLng();
                // A Place without a name passes "" so that returnResult never stores a null name.
                showLocation(latLng, loc, place.getName() == null ? "" : place.getName(), null, false);
                // Without the move-started listener, neither this jump nor later drags start a
                // reverse geocode that would replace the chosen place; only a new run of setupMap
                // restores it.
                map.setOnCameraMoveStartedListener(null);
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                map.moveCamera(update);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("calrono", status.getStatusMessage());
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                startLocationUpdates();
            } else {
                requestLocation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves with result code 0 and no data, unlike the done path's code 1.
        setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Updates that have not yet stopped on a first fix end with the screen.
        locationHelper.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_map_activity);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        bindViews();
        // The location helper has to exist before setupMap, because onMapReady may start updates
        // through it.
        createLocationHelper();
        // Extras are read before the myLocationOnly branch below and before setupMap, whose
        // callback reads locationJson and action.
        readIntentExtras();
        setupToolbar(getString(R.string.location), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Posts the delayed lookups from the camera idle listener; it is created before setupMap
        // wires that listener.
        handler = new Handler();
        searchEnabled = true;
        zoom = 15.0f;
        if (!myLocationOnly) {
            addressView.setOnClickListener(searchClickListener);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loader.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    locationText = "";
                    addressView.setText("");
                    addressView.setHint(R.string.seach_address_hint);
                    // An empty array makes done refuse until a new point is shown.
                    latLngArray = new JSONArray();
                }
            });
        } else {
            clearButton.setVisibility(View.GONE);
            marker.setVisibility(View.GONE);
        }
        mapFragment = (((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)));
        // setupMap runs last, so zoom, handler and the view listeners are already set when the map
        // callback uses them.
        setupMap();
    }

    /**
     * Rebuilt on each invalidateOptionsMenu call, so the done and navigate items follow the
     * current searchEnabled, myLocationOnly and mockLocation values.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_map_menu, menu);
        TextView doneText = (TextView) menu.findItem(R.id.action_done).getActionView();
        TextView navigationText = (TextView) menu.findItem(R.id.action_navigate).getActionView();
        // Done is hidden in display mode, or when a myLocationOnly reading is mocked; navigate
        // then appears only if a location was passed in.
        if (!searchEnabled || (myLocationOnly && mockLocation)) {
            doneText.setVisibility(View.GONE);
            if (locationJson != null) {
                navigationText.setText(getString(R.string.navigate));
                navigationText.setTextColor(themeConfig.primaryTextColor);
                navigationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (locationJson != null) {
                            // Opens a maps directions view to the passed coordinates, which are
                            // read as strings from locationJson.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?daddr=" + locationJson.optString("latitude") + "," + locationJson.optString("longitude")));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                navigationText.setVisibility(View.GONE);
            }
        } else {
            doneText.setText(getString(R.string.done));
            doneText.setTextColor(themeConfig.primaryTextColor);
            doneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Done requires a stored coordinate; otherwise a toast asks for a valid
                    // location and the screen stays open.
                    if (latLngArray != null && latLngArray.length() > 0) {
                        returnResult();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.select_a_valid_location), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            doneText.setVisibility(View.VISIBLE);
            navigationText.setVisibility(View.GONE);
        }
        getContentHelper().setStyledTitle(getString(R.string.location));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are empty when the permission request is cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
            setupMap();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.location_neccessary_msg), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
