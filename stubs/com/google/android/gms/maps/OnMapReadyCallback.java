// Stand-in for the Maps SDK's OnMapReadyCallback (play-services-maps can't start without the Play services app): told when a map fragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
