/*
 * Lets the user choose a location on a map and hands it back to the calling screen as a JSON
 * address. The shared addressData object is filled from three sources: the place picker opened by
 * tapping the location text, a reverse geocode of the map centre each time the camera stops, and
 * device fixes from the network provider. The camera and fix lookups replace the whole object,
 * while the picker writes into it. onCreate binds views before styling the toolbar, and skips the
 * map and location setup when neither location permission is granted. The Apply action returns
 * addressData with the ids and position it was opened with.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedJsonConverter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that the network-provider fixes registered in onCreate arrive in
 * onLocationChanged, and only that callback does anything.
 */
public class MapActivity extends BaseActivity implements LocationListener {
    String parentId;
    int position;
    /**
     * fieldData comes from the "field" extra and is returned unchanged on Apply, while
     * locationData is the saved location from the "location" extra that places the camera first.
     */
    JSONObject fieldData, locationData;
    String itemId;
    Toolbar toolbar;
    DefaultTheme2 theme;
    GoogleMap map;
    TextView locationText;
    Location currentLocation;
    LocationManager locationManager;
    /**
     * The last task of each kind is kept so that starting a new one can cancel it, and a cancelled
     * AsyncTask skips onPostExecute.
     */
    AsyncTask<String, Void, String> cameraTask, lookupTask;
    /**
     * Starts as an empty object, so Apply with no lookup returns "{}". It becomes null when a
     * camera or fix lookup returns null, and Apply then refuses with a toast.
     */
    JSONObject addressData = new JSONObject();
    Geocoder geocoder;
    ProgressBar loader;
    boolean loading;
    /**
     * Shown in onActivityResult while a picked place is being reverse geocoded, and hidden again
     * by that lookup's onPostExecute.
     */
    RelativeLayout patchLayout;
    /**
     * Opens the Places autocomplete overlay. Its result comes back in onActivityResult under
     * request code 1.
     */
    View.OnClickListener placeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                try {
                    // The Places SDK must be initialised before an autocomplete intent is built,
                    // and the check avoids doing it again on every tap.
                    if (!com.google.android.libraries.places.api.Places.isInitialized())
                        com.google.android.libraries.places.api.Places.initialize(getApplicationContext(), getString(R.string.dev_places_key));
                    // onActivityResult reads the name, address and coordinates of the place, so
                    // those fields must be requested here.
                    List<com.google.android.libraries.places.api.model.Place.Field> fields = Arrays.asList(
                            com.google.android.libraries.places.api.model.Place.Field.ID,
                            com.google.android.libraries.places.api.model.Place.Field.NAME,
                            com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
                            com.google.android.libraries.places.api.model.Place.Field.LAT_LNG
                    );
                    Intent intent = new com.google.android.libraries.places.widget.Autocomplete
                            .IntentBuilder(com.google.android.libraries.places.widget.model.AutocompleteActivityMode.OVERLAY, fields)
                            .build(getApplicationContext());
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                }
            } else {
                // Without a network connection the picker is not opened, and the only feedback is
                // this toast.
                Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * "field" is parsed only when present, so otherwise fieldData stays null and Apply leaves the
     * extra out. A missing "pos" gives -1.
     */
    private void readIntent() {
        if (getIntent().hasExtra("field"))
            fieldData = CalronoHelper.parseJson(getIntent().getStringExtra("field"));
        itemId = getIntent().getStringExtra("_id");
        parentId = getIntent().getStringExtra("parentId");
        position = getIntent().getIntExtra("pos", -1);
    }

    /**
     * Must run after setContentView, because each lookup reads the inflated activity_map layout.
     */
    private void bindViews() {
        patchLayout = (RelativeLayout) findViewById(R.id.patch);
        locationText = (TextView) findViewById(R.id.loc);
        loader = (ProgressBar) findViewById(R.id.mapLoader);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
    }

    /**
     * Stores a ToolbarStyler as contentHelper, and onCreateOptionsMenu uses it later for the title
     * and the back arrow. The theme colours set here are also read there.
     */
    public void setupActionBar() {
        setSupportActionBar(toolbar);
        theme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
    }


    /**
     * Fills city, country, postal_code, state and street for a picked place, first from the device
     * Geocoder. Any exception switches to AppUtils.reverseGeocode. An empty address list makes
     * get(0) throw, which also takes that path.
     */
    public void reverseGeocode(final LatLng latLng) {
        // Cancelling the older lookup means that only the newest one reaches onPostExecute and
        // hides patchLayout.
        if (lookupTask != null) lookupTask.cancel(true);
        lookupTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... args) {
                try {
                    loading = true;
                    // Geocoder lookups block, so this runs in doInBackground and asks for one
                    // result at most.
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    CalronoHelper.putSafe(addressData, "city", addresses.get(0).getLocality());
                    CalronoHelper.putSafe(addressData, "country", addresses.get(0).getCountryName());
                    CalronoHelper.putSafe(addressData, "postal_code", addresses.get(0).getPostalCode());
                    CalronoHelper.putSafe(addressData, "state", addresses.get(0).getAdminArea());

                    // Example: with premises null, subThoroughfare "12", thoroughfare "Main St"
                    // and subLocality "Old Town", first is "12, Main St" and second is "12, Main
                    // St, Old Town". With premises set, first is just "Main St". A null or empty
                    // subLocality leaves second equal to first.
                    String houseNo = addresses.get(0).getPremises() == null ? addresses.get(0).getSubThoroughfare() : null;
                    String first = houseNo == null ? addresses.get(0).getThoroughfare() : houseNo + ", " + addresses.get(0).getThoroughfare();
                    String second = addresses.get(0).getSubLocality() != null && !addresses.get(0).getSubLocality().equals("") ?
                            first == null ? addresses.get(0).getSubLocality() :
                                    first + ", " + addresses.get(0).getSubLocality() : first;

                    CalronoHelper.putSafe(addressData, "street", second);
                } catch (Exception ex) {
                    Log.e("IOException", ex.getMessage());
                    // Fall back to the remote lookup when the device geocoder fails
                    final AsyncTask<String, Void, String> self = this;
                    AppUtils.reverseGeocode(getApplicationContext(), latLng.latitude, latLng.longitude,
                            new FeedJsonConverter() {
                                @Override
                                public JSONArray convert(Object response) {
                                    // This path merges into addressData and keeps the keys set
                                    // from the picked place. A superseded lookup or a closed
                                    // screen leaves addressData untouched.
                                    JSONObject result = response == null ? null : CalronoHelper.parseJson(response.toString());
                                    JSONObject target = addressData;
                                    if (self.isCancelled() || MapActivity.this.isFinishing() || result == null || target == null)
                                        return null;
                                    Iterator<String> keys = result.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        if (Arrays.asList("address", "lat", "lon", "name", "house_no").contains(key))
                                            continue;
                                        try {
                                            target.put(key, result.opt(key));
                                        } catch (JSONException ignored) {
                                        }
                                    }
                                    return null;
                                }
                            });
                }
                // The returned string is passed only to the super call in onPostExecute, which
                // does not read it for any purpose.
                return "";
            }

            @Override
            protected void onPostExecute(String addresses) {
                super.onPostExecute(addresses);
                loading = false;
                patchLayout.setVisibility(View.GONE);
            }
        };
        lookupTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted results from the picker count, so a cancelled picker changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            patchLayout.setVisibility(View.VISIBLE);
            // A camera or fix lookup may have set addressData to null, so it is recreated before
            // anything is written.
            if (addressData == null) addressData = new JSONObject();
            com.google.android.libraries.places.api.model.Place place = com.google.android.libraries.places.widget.Autocomplete.getPlaceFromIntent(data);
            String address = place.getAddress().toString();
            LatLng latLng = place.getLatLng();
            CalronoHelper.putSafe(addressData, "address", address);
            CalronoHelper.putSafe(addressData, "lat", latLng.latitude);
            CalronoHelper.putSafe(addressData, "lon", latLng.longitude);
            CalronoHelper.putSafe(addressData, "name", place.getName());
            // house_no also holds the place name, and reverseGeocode later skips this key when it
            // merges the fallback result.
            CalronoHelper.putSafe(addressData, "house_no", place.getName());
            // Starts the lookup that adds city, state, country, postal code and street to these
            // keys.
            reverseGeocode(latLng);
            locationText.setText(place.getName() + ", " + address);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 20);
            if (map != null) {
                // Removing the idle listener keeps the camera lookup from replacing the picked
                // place after this move. The listener is only ever set in onMapReady, so panning
                // stops updating the address for the rest of this screen's life.
                map.setOnCameraIdleListener(null);
                map.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        bindViews();
        setupActionBar();
        locationText.setOnClickListener(placeClickListener);
        readIntent();
        locationData = CalronoHelper.parseJson(getIntent().getStringExtra("location"));
        // When neither fine nor coarse permission is granted, this returns early. The geocoder,
        // location updates and the map callback are then never set up, and map stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) return;

        geocoder = new Geocoder(this, Locale.getDefault());
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Asks for network-provider fixes at most every 2000 ms with no minimum distance. They go
        // to onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, this);

        SupportMapFragment mapFragment =
                (SupportMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so a device fix may already be stored in currentLocation
        // by the time this runs.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                map = googleMap;

                // A saved location (the field's value, with the "lat" and "lon" that Apply
                // returns) takes priority over the device position. An empty "lat" counts as no
                // saved location. parseDouble throws if the saved values are not
                // numeric.
                if (locationData != null && !locationData.optString("lat").equals("")) {
                    locationText.setText(locationData.optString("address"));
                    CameraUpdate cameraUpdate =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locationData.optString("lat")), Double.parseDouble(locationData.optString("lon"))), 20);
                    map.moveCamera(cameraUpdate);
                } else if (currentLocation != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 20);
                    map.moveCamera(cameraUpdate);
                }
                // The idle listener also fires after the moveCamera above, so the starting centre
                // is geocoded at once.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        final LatLng center = map.getCameraPosition().target;
                        loader.setVisibility(View.VISIBLE);
                        // Each task keeps its own result field. Cancelling the older task stops it
                        // from writing addressData or hiding the loader.
                        if (cameraTask != null)
                            cameraTask.cancel(true);
                        cameraTask = new AsyncTask<String, Void, String>() {
                            JSONObject result;

                            @Override
                            protected String doInBackground(String... args) {
                                // The result overwrites addressData in onPostExecute, possibly with
                                // null, which also replaces anything chosen in the place picker.
                                result = CalronoHelper.getAddress(geocoder, center.latitude, center.longitude);
                                if (result != null) {
                                    // Missing keys read as "" through optString. For example,
                                    // {"house_no":"5","city":"Lyon","country":"France"} gives "5,
                                    // Lyon, , France, ".
                                    String address = result.optString("house_no") + ", " + result.optString("city") + ", " + result.optString("state") + ", " + result.optString("country") + ", " + result.optString("postal_code");
                                    return address;
                                }
                                // A null geocode result leaves the text empty.
                                return "";
                            }

                            @Override
                            protected void onPostExecute(String address) {
                                super.onPostExecute(address);
                                // The result is stored even when it is null, and in that case
                                // Apply shows the fetch-failure toast instead of returning.
                                addressData = result;
                                locationText.setText(address);
                                loader.setVisibility(View.INVISIBLE);
                            }
                        };
                        cameraTask.execute();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        // The done item is shown with its title. If it has an action view, that view is relabelled
        // apply and handles the click.
        menu.findItem(R.id.action_done).setVisible(true);
        menu.findItem(R.id.action_done).setTitle(getString(R.string.done));
        contentHelper.setStyledTitle(getString(R.string.select));
        View actionView = menu.findItem(R.id.action_done).getActionView();
        findViewById(R.id.header).setBackgroundColor(theme.backgroundColor);
        if (actionView != null) {
            TextView tw = (TextView) actionView;
            tw.setText(getString(R.string.apply));
            tw.setTextColor(theme.secondaryTextColor);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Apply waits only for the picked-place lookup, so the city and street it adds
                    // are not lost. Camera and fix lookups still running are not checked.
                    if (lookupTask != null && lookupTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        //Still working
                        return;
                    }
                    if (addressData == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.location_fetch_fail_msg), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent returnIntent = new Intent();
                    // The caller receives the address under "data", together with the "_id",
                    // "parentId" and "position" it passed in, and "field" when it was given.
                    returnIntent.putExtra("data", addressData.toString());
                    returnIntent.putExtra("_id", itemId);
                    returnIntent.putExtra("parentId", parentId);
                    returnIntent.putExtra("position", position);
                    if (fieldData != null) returnIntent.putExtra("field", fieldData.toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        // Leaving through the back arrow calls finish without setResult, so the caller receives
        // RESULT_CANCELED.
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The permission check is repeated because the location manager's calls need it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) return;
        currentLocation = location;
        // Updates are removed once the map exists, or when the screen is destroyed. Until then
        // each fix keeps arriving and is only stored and geocoded.
        if (map != null) {
            // The first fix after the map exists stops the updates and moves the camera at zoom
            // 15, which is wider than the zoom 20 used elsewhere.
            locationManager.removeUpdates(this);
            CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
            map.moveCamera(cameraUpdate);
        }
        // The lookup runs in the background, and its result replaces any address picked earlier.
        final Location fix = currentLocation;
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... args) {
                return CalronoHelper.getAddress(geocoder, fix.getLatitude(), fix.getLongitude());
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null result clears addressData but leaves the current text unchanged.
                addressData = result;
                if (addressData != null) {
                    String address = addressData.optString("house_no") + ", " + addressData.optString("city") + ", " + addressData.optString("state") + ", " + addressData.optString("country") + ", " + addressData.optString("postal_code");
                    locationText.setText(address);
                }
            }
        }.execute();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // locationManager is null when onCreate returned early for missing permissions, so there
        // are no updates to remove.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
