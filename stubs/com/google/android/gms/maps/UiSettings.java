// Stand-in for the Maps SDK's UiSettings (play-services-maps can't start without the Play services app): keeps whether the map offers its my-location button.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.showControls();
    }

    /** The placeholder takes no gestures, so these settings change nothing. */
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
