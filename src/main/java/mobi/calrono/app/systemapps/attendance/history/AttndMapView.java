/*
 * Opened with the member as a JSON string extra "author" plus an account id extra. onCreate styles
 * the toolbar, asks the map fragment for its map and starts the location request at once. The two
 * calls finish in either order, so each stores its result in a field and calls showPosition. Any
 * failure or missing coordinates is written into the address line and shown as a toast.
 */
package mobi.calrono.app.systemapps.attendance.history;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreyWhiteTheme;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where a team member at work is now: asks the server for the member's last location and shows it
 * on a map with its address and time. Opened from a member's menu in the team's history.
 */
public class AttndMapView extends AttendanceBaseActivity {

    private GoogleMap googleMap;
    private LatLng position;
    private TextView addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attnd_map_view);
        JSONObject author = CalronoHelper.parseJson(getIntent().getStringExtra("author"));
        Toolbar toolbar = findViewById(R.id.tool_bar);
        addressView = findViewById(R.id.address);
        setSupportActionBar(toolbar);
        // styleToolbar reads themeColors, so the theme is set before it is called.
        themeColors = new GreyWhiteTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeColors);
        applyTheme();
        styleToolbar();
        setTitle(author.optString("name"));
        toolbar.setNavigationOnClickListener(v -> finish());
        // This placeholder stays until the request answers, and every outcome replaces it.
        addressView.setText(R.string.feching_location);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> {
            googleMap = map;
            showPosition();
        });
        // The request starts without waiting for the map, so the network call overlaps the map's
        // loading.
        loadLocation(author);
    }

    private void loadLocation(JSONObject author) {
        JSONObject bulkData = CalronoHelper.buildJson("accountId", getIntent().getStringExtra("accountId"), "user", author.optString("_id"));
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        apiService.getAttendanceLocation(AttendanceHistoryActivity.bulkDataBody(bulkData)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                showError(getString(R.string.no_network_conn_available));
            }

            @Override
            public void onFailure(Throwable t) {
                showError(getString(R.string.technical_error));
            }

            @Override
            public void onError(String e) {
                showError(e);
            }

            @Override
            public void onSuccess(ResponseBody body) {
                JSONObject response;
                // An unreadable body is treated as no response, which leads to the no-location
                // message.
                try {
                    response = CalronoHelper.parseJson(body.string());
                } catch (IOException e) {
                    response = null;
                }
                JSONObject result = response != null ? response.optJSONObject("result") : null;
                // A missing result, location object or coordinates array each ends in the
                // no-location message.
                JSONArray coordinates = result != null && result.optJSONObject("location") != null
                        ? result.optJSONObject("location").optJSONArray("coordinates") : null;
                if (coordinates == null) {
                    showError(getString(R.string.no_location_data));
                    return;
                }
                // Coordinates are stored longitude first
                position = new LatLng(coordinates.optDouble(1), coordinates.optDouble(0));
                // optString gives an empty string both for an empty address and for an absent one.
                // Either case falls back to the coordinates, shown latitude first.
                String address = result.optString("address");
                addressView.setText(address.isEmpty()
                        ? getString(R.string.coordinates_, position.latitude, position.longitude) : address);
                // If the map is not ready yet, the map callback draws the marker later from the
                // stored position.
                showPosition();
            }
        });
    }

    /**
     * Called from both the map callback and the response handler. Only the second of the two finds
     * both fields set and draws the marker.
     */
    private void showPosition() {
        if (googleMap != null && position != null) {
            googleMap.addMarker(new MarkerOptions().position(position));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        }
    }

    private void showError(String message) {
        addressView.setText(message);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
