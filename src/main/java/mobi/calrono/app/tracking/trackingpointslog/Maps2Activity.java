/*
 * Shows a list of tracking points on a Google map with a detail panel. onCreate parses the "data"
 * extra as a JSON array of point objects; one point fills the panel with its fields, while two or
 * more show only the start and end date and address. A parse failure leaves an empty array. Once
 * the map is ready, onMapReady adds a marker for each point that has a latitude, moving the camera
 * to each in turn, so the final view is centred on the last such point at zoom 13.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maps2Activity extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap map;

    private JSONArray points;
    private RelativeLayout detailLayout;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_maps2);
        detailLayout = findViewById(R.id.detailLayout);
        try {
            points = new JSONArray(getIntent().getStringExtra("data"));
            if (points.length() == 1)
            {
                // Exactly one point gets full details; an empty array leaves the panel in its
                // layout default.
                showPointDetails(points.optJSONObject(0));
            }
            else if (points.length() > 1) {
                showRouteDetails(
                        points.optJSONObject(0),
                        points.optJSONObject(points.length() - 1)
                );
            }
        } catch (JSONException e) {
            // An empty array lets onMapReady loop zero times instead of reading a null field.
            points = new JSONArray();
            e.printStackTrace();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is requested after points is set, so the callback always sees the parsed or
        // empty array.
        mapFragment.getMapAsync(this);
    }

    /**
     * Both arguments must be non-null, since the string compare and the switch dereference them.
     * The low-confidence summary overrides any activity, so ("walking", "*LOW confidence activity
     * detection") gives black. Otherwise the activity picks the colour, and unknown activities
     * also get black. parseColor accepts both #RRGGBB and #AARRGGBB, so the six-digit walking
     * value is fully opaque.
     */
    public static int getActivityColor(String activity, String eventSummary) {
        if (eventSummary.equalsIgnoreCase("*LOW confidence activity detection")) {
            return Color.parseColor("#000000");
        }

        switch (activity) {
            case "automotive":
                return Color.parseColor("#FFF19F10");
            case "login":
                return Color.parseColor("#FF10B1F1");
            case "logout":
                return Color.parseColor("#FF103DF1");
            case "cycling":
                return Color.parseColor("#FF47AE0B");
            case "running":
                return Color.parseColor("#FF47AE0B");
            case "walking":
                return Color.parseColor("#10b1f1");
            case "stationary":
                return Color.parseColor("#FFF11093");
            default:
                return Color.parseColor("#000000");
        }
    }

    private void showPointDetails(JSONObject detail)
    {
        detailLayout.setVisibility(View.VISIBLE);
        TextView latlongTV = detailLayout.findViewById(R.id.latlong);
        // optString returns an empty string for missing keys, so absent fields show as blank parts
        // rather than failing.
        latlongTV.setText(detail.optString("serial") + ". " + detail.optString("latitude") + ',' + detail.optString("longitude"));
        TextView timeTV = detailLayout.findViewById(R.id.time);
        timeTV.setText(detail.optString("date"));
        TextView activityTV = detailLayout.findViewById(R.id.activity);
        activityTV.setText("Activity- " + detail.optString("activity") + "," + detail.optString("event"));
        // Passing "NA" means the low-confidence rule never applies here; the colour depends only
        // on the activity.
        activityTV.setTextColor(getActivityColor(detail.optString("activity"), "NA"));
        TextView accuracyTV = detailLayout.findViewById(R.id.accuracy);
        accuracyTV.setText("Acc.-"+detail.optString("accuracy"));
        TextView distanceTV = detailLayout.findViewById(R.id.distance);
        distanceTV.setText(detail.optString("distance") + " m");
        TextView addressTv = detailLayout.findViewById(R.id.address);
        addressTv.setText("Address- " + detail.optString("address"));

    }
    /**
     * Only the first and last entries of the array are read; the points in between appear only as
     * markers.
     */
    private void showRouteDetails(JSONObject startPoint, JSONObject endPoint)
    {
        detailLayout.setVisibility(View.VISIBLE);

        TextView startTV = detailLayout.findViewById(R.id.startAddress);
        startTV.setText("Start- " + startPoint.optString("date") + '-'+ startPoint.optString("address"));

        TextView endTV = detailLayout.findViewById(R.id.endAddress);
        endTV.setText("End- " + endPoint.optString("date") + '-'+endPoint.optString("address"));
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            // Points without a latitude are skipped. A point that has one is assumed to have a
            // numeric longitude too, since an empty string makes parseDouble throw
            // NumberFormatException.
            if (point.has("latitude")) {
                LatLng position = new LatLng(
                        Double.parseDouble(point.optString("latitude")),
                        Double.parseDouble(point.optString("longitude"))
                );

                // The camera moves on every marked point, so only the last one stays centred;
                // zoomTo(13.0f) animates to a fixed zoom level each time.
                map.moveCamera(CameraUpdateFactory.newLatLng(position));
                map.animateCamera(CameraUpdateFactory.zoomTo(13.0f));
                map.addMarker(new MarkerOptions()
                         .position(position)
                         .title(point.optString("serial") + " - " + point.optString("activity"))
                         .snippet(point.optString("event") + " " + getString(R.string.and_accuracy_) + point.optString("accuracy")));

            }
        }
    }
}
