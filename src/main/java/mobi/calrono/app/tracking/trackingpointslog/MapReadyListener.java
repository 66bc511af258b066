/*
 * Callback TrackingMapFragment invokes right after it stores the ready map.
 */
package mobi.calrono.app.tracking.trackingpointslog;

public interface MapReadyListener {
        void onMapPrepared();
}
