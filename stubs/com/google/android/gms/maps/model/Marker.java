// Stand-in for the Maps SDK's Marker (play-services-maps can't start without the Play services app): a marker kept on the map until it is removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    /** Made by GoogleMap.addMarker, which keeps it in the map's markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    /** The info window (title and snippet) is drawn by the map, and nothing is drawn here. */
    public void showInfoWindow() {
    }
}
