/*
 * Shows where a tracked user was last seen. It reads a JSON payload from the launching intent,
 * puts a marker on a Google map at the stored coordinates, and fills text views with a place name,
 * an address and a timestamp shown in the toolbar subtitle. onCreate runs the steps in a fixed
 * order: readIntentData fills user, tracking, location and the address views, then initViews and
 * setupUi style the toolbar and text, then the map is requested and the time and address are
 * shown. The map callback arrives later and uses the location already parsed. The address lookup
 * runs off the main thread and falls back from the device geocoder to a remote reverse geocode and
 * then to raw coordinates.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.graphics.Bitmap;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.feeds.FeedJsonConverter;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.GeneralHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.LightTheme;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLastLocation extends BaseActivity implements OnMapReadyCallback {

    /**
     * Both come from the intent's "data" JSON; tracking must hold a "coordinates" array and may
     * hold "name", "at" or "local_time".
     */
    JSONObject user, tracking;
    /**
     * Holds the single marker on the map so that addMarker can remove it before placing a new one.
     */
    Marker marker;
    LatLng location;
    TextView addressView, addressNameView, elapsedTimeView;
    private LightTheme theme;
    FontProvider fontProvider;

    /**
     * The empty default means showLocation sets blank text rather than null when tracking has no
     * name.
     */
    private String trackingName = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    Toolbar toolbar;


    /**
     * The old marker is removed before the null check, so a null map still clears it. The icon is
     * the "map_location" drawable scaled to 48dp square.
     */
    private void addMarker(LatLng latLng, String name, GoogleMap googleMap) {
        if (marker != null) marker.remove();
        if (googleMap == null) return;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(name);

        Bitmap marker = AppUtils.getBitmapFromDrawableName(getApplicationContext(), "map_location", GeneralHelper.dpToPx(48, getApplicationContext()), GeneralHelper.dpToPx(48, getApplicationContext()));

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(marker));
        markerOptions.position(latLng);

        this.marker = googleMap.addMarker(markerOptions);
    }
    private void setToolbarTitle(){
        // The title is the generic location string when the shown user's id matches the current
        // user's id, otherwise it is that user's name.
        if (user.optString(AppConstants.userIdKey).equals(getUserId())) {
            contentHelper.setStyledTitle(getString(R.string.location));
        } else {
            contentHelper.setStyledTitle(user.optString("name"));
        }
    }
    private void fetchAddress(LatLng latLng) {
        new AsyncTask<LatLng, Void, JSONObject>() {
            // The coordinates are kept in the task so that onPostExecute and the remote callback
            // can use them on the main thread.
            LatLng latLng;
            @Override
            protected JSONObject doInBackground(LatLng... params) {
                latLng = params[0];
                Geocoder coder = new Geocoder(getApplicationContext(), Locale.getDefault());

                return CalronoHelper.getAddress(coder, params[0].latitude, params[0].longitude);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                // optString gives "" for a missing key, so a null response and a response with no
                // address both count as not found.
                if (response != null && !response.optString("address").equals("")) {
                    addressView.setText(response.optString("address"));
                } else {
                    // The device geocoder found nothing, so ask the remote lookup instead
                    AppUtils.reverseGeocode(getApplicationContext(), latLng.latitude, latLng.longitude, new FeedJsonConverter() {
                        @Override
                        public JSONArray convert(Object response) {
                            JSONObject res = (JSONObject) response;
                            if (res != null && !res.optString("address").equals("")) {
                                addressView.setText(res.optString("address"));
                            } else {
                                // This is the last resort: a failure message followed by the raw
                                // coordinates.
                                addressView.setText(getString(R.string.couldnt_fetch_address)+"\n"+getString(R.string.coordinates_, latLng.latitude, latLng.longitude));
                            }
                            return null;
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
    }

    @Override
    public String getScreenName() {
        return "trip meter";
    }



    /**
     * This must run first, since every later step reads these fields. The coordinates array is
     * read as latitude then longitude, so [12.5, 77.6] becomes LatLng(12.5, 77.6); optDouble
     * yields NaN for a missing entry.
     */
    private void readIntentData() {
        addressView = (TextView) findViewById(R.id.address);
        addressNameView = (TextView) findViewById(R.id.address_name);
        JSONObject data = GeneralHelper.parseJson(getIntent().getStringExtra("data"));
        user = data.optJSONObject("user");
        tracking = data.optJSONObject("tracking");
        if (tracking.has("name"))
            trackingName = tracking.optString("name");
        JSONArray loc = tracking.optJSONArray("coordinates");
        location = new LatLng(loc.optDouble(0), loc.optDouble(1));
    }

    /**
     * getMapAsync calls onMapReady later, once the map is ready.
     */
    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        elapsedTimeView = (TextView) findViewById(R.id.elapsedTime);
    }

    private void moveCamera(LatLng latLng, GoogleMap googleMap) {
        if (googleMap == null) return;
        // Zooms to level 14 over 1000 ms with no completion callback.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14), 1000, null);
    }

    private void showLocation() {
        addressNameView.setText(trackingName);
        // When offline, no lookup is made and only the coordinates are shown.
        if (NetworkUtils.isConnected(getApplicationContext())) {
            fetchAddress(location);
        } else {
            addressView.setText(getString(R.string.coordinates_, location.latitude, location.longitude));
        }
    }

    private void applyColors(){
        addressView.setTextColor(theme.primaryTextColor);
        addressNameView.setTextColor(theme.secondaryTextColor);
        elapsedTimeView.setTextColor(theme.secondaryTextColor);
    }

    /**
     * The "at" field, in yyyy-MM-dd'T'HH:mm:ss form, is preferred; if it is empty, "local_time" in
     * dd-MM-yyyy form is tried instead. If neither parses, the subtitle stays unset.
     */
    private void showTime() {
            String timeStr = tracking.optString("at");
            Date time;
            if (timeStr.equals("")) {
                time = GeneralHelper.parseDateString(tracking.optString("local_time"), "dd-MM-yyyy HH:mm:ss");
            } else {
                time = DateUtils2.parseDate(timeStr, "yyyy-MM-dd'T'HH:mm:ss");
            }
            if (null != time) {
                contentHelper.setStyledSubtitle(GeneralHelper.formatDate(time, "dd MMM, yyyy hh:mm a"));
            }
    }
    private void applyTypefaces(){
        addressView.setTypeface(fontProvider.getRegularFont());
        elapsedTimeView.setTypeface(fontProvider.getMediumFont());
        addressNameView.setTypeface(fontProvider.getMediumFont());
    }

    /**
     * This needs the toolbar from initViews and the user from readIntentData. theme and
     * fontProvider must be set before applyTypefaces and applyColors, which run last. Elevation is
     * applied only on API 21 and up, and the light status bar flag, which draws dark icons over
     * the light surface colour, only on API 23 and up.
     */
    public void setupUi() {
        theme = new LightTheme(this);
        contentHelper = new ToolbarStyler(toolbar, theme);
        fontProvider = FontProvider.getInstance(getApplicationContext());
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_black));
        getContentHelper().setNavigationClickListener(backClickListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(GeneralHelper.dpToPx(2, getApplicationContext()));
        }
        setToolbarTitle();
        applyStatusBarStyle(theme.surfaceColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        applyTypefaces();
        applyColors();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The marker title is the user's name, not the tracking name shown in the address card.
        addMarker(location, user.optString("name"), googleMap);
        moveCamera(location, googleMap);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before readIntentData and initViews look up views by id.
        setContentView(R.layout.activity_user_last_location);

        readIntentData();
        initViews();
        setupUi();
        initMap();
        showTime();
        showLocation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This defers to the base class and adds no items of its own.
        return super.onCreateOptionsMenu(menu);
    }

}
