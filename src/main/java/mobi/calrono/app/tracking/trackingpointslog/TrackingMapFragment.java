/*
 * Hosts a Google Map in a child SupportMapFragment and draws tracking points on it as markers.
 * onCreateView requests the map once; when it arrives, onMapReady stores it, notifies
 * mapReadyListener and starts recording the zoom on each camera move. showPoints then clears the
 * map, adds a marker for each point with coordinates, centres on the first of them and re-applies
 * either a default zoom or the last recorded one, so redraws keep the zoom the user chose.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;

public class TrackingMapFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Last camera zoom seen; -1 means no camera move has been recorded since the view was first
     * created.
     */
    private float initialZoom;
    /**
     * Must be set before the map is ready, since onMapReady calls it with no null check.
     */
    public MapReadyListener mapReadyListener;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map=googleMap;
        // The listener runs after map is assigned, so it can call showPoints and have the markers
        // drawn.
        mapReadyListener.onMapPrepared();
        // remember the current zoom level so redrawn points keep it
        this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                initialZoom =map.getCameraPosition().zoom;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        // Only the first view creation looks up the child fragment with id map and requests the
        // map, and only then is the zoom reset to -1.
        if(mapFragment==null)
        {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            initialZoom =-1f;
        }
        return v;
    }
    /**
     * Does nothing until onMapReady has stored the map. Any exception is printed and swallowed. A
     * point with no parsed date is drawn with an empty date in its snippet.
     */
    public void showPoints(ArrayList<TrackingPoint> points, boolean zoomSat){
        try {
            if(map != null){
                map.clear();

                // Becomes true once the camera is centred, so only the earliest drawable point
                // positions the view.
                boolean first=false;
                SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM | HH:mm:ss", Locale.getDefault());

                for (int i=0;i<points.size();i++){
                    // A point is skipped only when both coordinates are exactly zero; latitude 0
                    // with longitude 5 is still drawn.
                    if(points.get(i).getLatitude()!=0.0 || points.get(i).getLongitude()!=0.0) {
                        TrackingPoint point=points.get(i);
                        LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
                        if (!first) {
                            map.moveCamera(CameraUpdateFactory.newLatLng(position));
                            first = true;
                        }
                        // Title is serial, a dot, then activity, so serial 7 and activity X give
                        // "7.X"; the snippet joins the formatted date, the event and the localised
                        // accuracy label followed by the accuracy.
                        map.addMarker(new MarkerOptions().position(position).title(point.getSerial() + "." + point.getActivity()).snippet((point.getDateTime() != null ? sdf.format(point.getDateTime()) : "") + ", " + point.getEvent() + ", "+getString(R.string.and_accuracy_) + point.getAccuracy()));
                        // The same listener is set again for each point; returning true consumes
                        // the click, so the map's default marker handling does not run and only
                        // the info window opens.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                marker.showInfoWindow();
                                return true;
                            }
                        });
                    }
                }
                // With zoomSat true the zoom is left as is; otherwise zoom 13 is used until the
                // user has moved the camera, and the recorded zoom after that.
                if (!zoomSat) {
                    if(this.initialZoom == -1f)
                        map.animateCamera(CameraUpdateFactory.zoomTo(13));
                    else
                        map.animateCamera(CameraUpdateFactory.zoomTo(this.initialZoom));
                }

            }
        }catch(Exception ex){ex.printStackTrace();};

    }

}
